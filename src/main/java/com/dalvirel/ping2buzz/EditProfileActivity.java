/*
 * Shows and edits the signed-in user's profile held by AppSession: name, birthday, about text,
 * relationship, four avatar pictures, a preferred age range and a target gender. onCreate fills
 * the widgets from the session user and wires their listeners, and onPause writes the form back
 * into that user, saves the session and hands the change to BackendService. Each avatar slot opens
 * CameraActivity under its own request code, and onActivityResult maps that code back to the slot,
 * shows the picture, stores its path and starts the upload. DatePickerFragment writes the picked
 * date into the birthday text, which onPause then parses. Logout sets a flag so that onPause skips
 * saving after the session user is cleared.
 */
package com.dalvirel.ping2buzz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvirel.controller.PBSync;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.element.RangeBar;
import com.dalvirel.element.RangeBar.OnRangeBarChangeListener;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.User;
import com.dalvirel.service.BackendService;
import com.dalvirel.service.P2BService;
import com.dalvirel.util.GlobalConstants;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;
import com.facebook.Session;
import com.quamedor.flightchat.R;
import com.torrovo.utils.DateTimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class EditProfileActivity extends FragmentActivity{
    
    
    private static final String TAG = "EDIT_PROFILE";
    
    final GlobalConstants constants = GlobalConstants.getInstance();
    final Utils util = Utils.getInstance();
    
    EditText txtEditProfileName;
    TextView txtEditProfileBirthday;
    EditText txtEditProfileAboutMe;
    Spinner spProfileRelationship;
    TextView tvLogout;
    
    public static final String CAPTURE_CODE = "capture_code";
    public static final String CROP_TYPE = "crop_type";
    
    private ImageView imgEditProfileAvatar1;
    private ImageView imgEditProfileAvatar2;
    private ImageView imgEditProfileAvatar3;
    private ImageView imgEditProfileAvatar4;
    /**
     * Capture codes are the odd numbers 1, 3, 5 and 7, one per avatar slot. onActivityResult turns
     * them back into slot numbers 1 to 4, so each code must stay distinct from the others.
     */
    public static final int CAPTURE_REQUEST_CODE_1 = 1;
    public static final int CAPTURE_REQUEST_CODE_2 = 3;
    public static final int CAPTURE_REQUEST_CODE_3 = 5;
    public static final int CAPTURE_REQUEST_CODE_4 = 7;
    /**
     * Slider indices are shifted by AGE_DISTANCE to give ages. Index 1 shows 17 and index 49 shows
     * 65, so the labels, and the ages saved from them, run from 17 to 65.
     */
    private static int MIN_AGE_SLIDE = 1;
    private static int MAX_AGE_SLIDE = 49;
    private static int AGE_DISTANCE = 16;
    public static final int CROP_REQUEST_CODE_1 = 2;
    public static final int CROP_REQUEST_CODE_2 = 4;
    public static final int CROP_REQUEST_CODE_3 = 6;
    public static final int CROP_REQUEST_CODE_4 = 8;
    
    public static final int CROP_AVATAR = 1;
    public static final int CROP_PROFILE_1 = 2;
    public static final int CROP_PROFILE_2 = 3;
    public static final int CROP_PROFILE_3 = 4;
    
    private RangeBar rangebar;
    private TextView leftIndexValue;
    private TextView rightIndexValue ;
    
    Button btnMale ; 
    Button btnFemale;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.e(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.edit_profile_screen);
        txtEditProfileName = (EditText)findViewById(R.id.txtEditProfileName);
        txtEditProfileBirthday = (TextView)findViewById(R.id.txtEditProfileBirthday);
        txtEditProfileAboutMe = (EditText)findViewById(R.id.txtEditProfileAboutMe);
        tvLogout = (TextView) findViewById(R.id.tvLogout);
        
        spProfileRelationship = (Spinner)findViewById(R.id.spEditProfileRelationship);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.relationship, R.layout.item_profile_relationship);
        spProfileRelationship.setAdapter(adapter);
        
        // indexOf returns -1 when the stored relationship is not one of the array entries, for
        // example when it is empty. The check below then falls back to the first entry, so
        // setSelection always gets a valid position.
        int index = Arrays.asList(getResources().getStringArray(R.array.relationship)).indexOf(Utils.getString(AppSession.getInstance().getUser().getRelationship()));
        if(index<0)
        {
            index = 0;
        }
        spProfileRelationship.setSelection(index);
        
        final String birthday = DateTimeUtils.changeFormat( AppSession.getInstance().getUser().getBirthdate(), "y-M-d", "MMM d, yyyy");
        txtEditProfileBirthday.setText(birthday);
        txtEditProfileBirthday.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getSupportFragmentManager(), "datePicker");
            }
        });
        
        txtEditProfileName.setText(Utils.getString( AppSession.getInstance().getUser().getName()));
        txtEditProfileAboutMe.setText( Utils.getString( AppSession.getInstance().getUser().getStatus()));
        
        
     // set hint for status
        txtEditProfileAboutMe.setHint(R.string.profile_content);
        
      // limit the status text field to 3 lines
        txtEditProfileAboutMe.addTextChangedListener(new TextWatcher() {

             @Override
             public void onTextChanged(CharSequence s, int start, int before,
                       int count) {

             }

             @Override
             public void beforeTextChanged(CharSequence s, int start, int count,
                       int after) {

             }

             @Override
             public void afterTextChanged(Editable s) {
                // getLayout() is null until the view has been laid out, so the line check is
                // skipped for changes made before that, such as the setText above.
                if (txtEditProfileAboutMe .getLayout() != null) {
                    // The check runs after each edit. When the text wraps onto a fourth line, the
                    // last character of the whole text is cut, not the one at the cursor. The
                    // cursor then moves to the end, because setText resets it. The shortened text
                    // calls this watcher again, so a paste that adds several lines is trimmed one
                    // character per pass until it fits in three lines.
                    if (txtEditProfileAboutMe.getLayout().getLineCount() > 3) {

                            // drop the last character that caused the extra line
                            int selEndIndex = Math.max(0, txtEditProfileAboutMe.length());
                            txtEditProfileAboutMe.setText(s.subSequence(0, selEndIndex - 1));
                            txtEditProfileAboutMe.setSelection(txtEditProfileAboutMe.length());

                    }
               }
           }
      });
      
        
        final TextView tvBackToProfile = (TextView)findViewById(R.id.tvBackToProfile);
        tvBackToProfile.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                EditProfileActivity.this.finish();
            }
        });
        
        tvLogout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Set first so that the onPause caused by finish() below returns early, instead of
                // saving the form into a session whose user is cleared further down.
                isLogout = true;
             // logout
                Session session = Session.getActiveSession();
                if (session != null) {
                    if (!session.isClosed()) {
                        session.closeAndClearTokenInformation();
                    }
                } else {
                    session = new Session(EditProfileActivity.this);
                    Session.setActiveSession(session);
                    session.closeAndClearTokenInformation();
                }
                util.savePreferenceBoolean("is_logged_in", EditProfileActivity.this, false);
                Utils.getInstance().clearApplicationData(EditProfileActivity.this);
                // logout p2b
                P2BService.getInstance().disconnect(getApplicationContext());
                MainApplication application=(MainApplication) getApplication();
                // This reads the user ID from the session user, so it has to run before
                // setUser(null) below.
                application.unSubcribeChanel(EditProfileActivity.this, Utils.getString( AppSession.getInstance().getUser().getUserID()));
                util.deleteProfile(getApplicationContext());
                // The next sign-in, in this same process, then stores the user it signs in as.
                AppSession.getInstance().setUser(null);
                // disconnect the chat service
                P2BService.getInstance().getChatService().disconnect(EditProfileActivity.this);
                
                Intent intent = new Intent(EditProfileActivity.this, LoginActivity.class);
                // CLEAR_TOP brings an existing LoginActivity to the front and removes the
                // activities above it in the task, and SINGLE_TOP reuses that instance instead of
                // creating a new one. MainActivity is also finished by hand afterwards, so no
                // profile screen is left behind.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                
                UserListManager.getInstance().destroy();
                 startActivity(intent);
                 finish();
                 MainActivity.getInstance().finish();
            }
        });
        
        imgEditProfileAvatar1 = (ImageView)findViewById(R.id.imgEditProfileAvatar1);
        // Each slot gets its file name from User.getAvatarName with its slot number. The matching
        // CaptureOnClick passes the same name on to the camera screen.
        loadImage(imgEditProfileAvatar1, User.getAvatarName(1));
        imgEditProfileAvatar1.setOnClickListener(new CaptureOnClick(CAPTURE_REQUEST_CODE_1, User.getAvatarName(1)));
        
        imgEditProfileAvatar2 = (ImageView)findViewById(R.id.imgEditProfileAvatar2);
        loadImage(imgEditProfileAvatar2, User.getAvatarName(2));
        imgEditProfileAvatar2.setOnClickListener(new CaptureOnClick(CAPTURE_REQUEST_CODE_2, User.getAvatarName(2)));
        
        imgEditProfileAvatar3 = (ImageView)findViewById(R.id.imgEditProfileAvatar3);
        loadImage(imgEditProfileAvatar3, User.getAvatarName(3));
        imgEditProfileAvatar3.setOnClickListener(new CaptureOnClick(CAPTURE_REQUEST_CODE_3, User.getAvatarName(3)));
        
        imgEditProfileAvatar4 = (ImageView)findViewById(R.id.imgEditProfileAvatar4);
        loadImage(imgEditProfileAvatar4, User.getAvatarName(4));
        imgEditProfileAvatar4.setOnClickListener(new CaptureOnClick(CAPTURE_REQUEST_CODE_4, User.getAvatarName(4)));
        
        rangebar = (RangeBar)findViewById(R.id.rangebar);
        leftIndexValue = (TextView)findViewById(R.id.leftIndexValue);
        rightIndexValue = (TextView)findViewById(R.id.rightIndexValue);
        
        rangebar.setOnRangeBarChangeListener(new OnRangeBarChangeListener() {
            
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int indexLeftNew,
                    int indexRightNew) {
                // The else-if chain applies only the first rule that matches in each call. For
                // example, left 0 with right 60 only raises left to 1 here. Each correction moves
                // the thumbs with setThumbIndices, and the labels show the corrected index plus
                // 16.
                if(indexLeftNew<MIN_AGE_SLIDE)
                {
                    indexLeftNew = MIN_AGE_SLIDE;
                    rangebar.setThumbIndices(indexLeftNew, indexRightNew);
                } else if(indexLeftNew>MAX_AGE_SLIDE)
                {
                    indexLeftNew = MAX_AGE_SLIDE;
                    rangebar.setThumbIndices(indexLeftNew, indexRightNew);
                } else if(indexRightNew> MAX_AGE_SLIDE)
                {
                    indexRightNew = MAX_AGE_SLIDE;
                    rangebar.setThumbIndices(indexLeftNew, indexRightNew);
                } else if(indexRightNew < MIN_AGE_SLIDE)
                {
                    indexRightNew = MIN_AGE_SLIDE;
                    rangebar.setThumbIndices(indexLeftNew, indexRightNew);
                } else if(indexLeftNew>indexRightNew)
                {
                    indexLeftNew = indexRightNew;
                    rangebar.setThumbIndices(indexLeftNew, indexRightNew);
                }
                
                leftIndexValue.setText((indexLeftNew+AGE_DISTANCE)+"");
                rightIndexValue.setText((indexRightNew+AGE_DISTANCE)+"");
            }
        });  
        
        // setValue sets the thumbs from the stored ages. It runs after the listener is attached,
        // so the listener above also gets the values it sets.
        setValue();
        
        btnMale = (Button) findViewById(R.id.genderMale);
        btnFemale = (Button) findViewById(R.id.genderFemale);
        
        btnMale.setOnClickListener(new OnClickListener()   {
			@Override
			public void onClick(View v) {
				// The male button toggles only while the female button is selected, and the female
				// handler mirrors this. At least one of the two therefore stays selected once the
				// start-up code below has selected one.
				if (btnFemale.isSelected()){
					btnMale.setSelected(!btnMale.isSelected());
					setAlpha();
				}
			}
		});
        
        btnFemale.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(btnMale.isSelected()){
					btnFemale.setSelected(!btnFemale.isSelected());
					setAlpha();
				}
			}
		});
        
        // target gender: 0 = female, 1 = male, otherwise both
        if(AppSession.getInstance().getUser().getTargetGender()==0)
        {
            btnFemale.setSelected(true);
        }else if(AppSession.getInstance().getUser().getTargetGender()==1)
        {
            btnMale.setSelected(true);
        }else
        {
            btnFemale.setSelected(true);
            btnMale.setSelected(true);
        }
        setAlpha();
    }
    
    /**
     * Selected buttons are fully opaque and unselected ones are drawn at 35% opacity. This is the
     * only visual sign of which gender is chosen.
     */
    public void setAlpha(){
    	if (btnMale.isSelected()){
			btnMale.setAlpha(1.0f);
		} else {
			btnMale.setAlpha(0.35f);
		}
		if (btnFemale.isSelected()){
			btnFemale.setAlpha(1.0f);
		} else {
			btnFemale.setAlpha(0.35f);
		}
    }
    
    /**
     * Converts the stored ages into slider indices by subtracting 16. For example, a minimum of 25
     * gives left 9 and a maximum of 40 gives right 24. The left index never goes below 1. A
     * maximum of 16 or less, such as 0 when it is unset, leaves right at 49, which shows as 65. A
     * maximum above 65 also stays at 49.
     */
    private void setValue(){
        
        int left = MIN_AGE_SLIDE;
        User user = AppSession.getInstance().getUser();
        if(left <user.getMinAge()-AGE_DISTANCE)
        {
        	left = user.getMinAge()-AGE_DISTANCE;
        	
        }
        
        int right = MAX_AGE_SLIDE;
        if(right>user.getMaxAge()-AGE_DISTANCE && user.getMaxAge()-AGE_DISTANCE>0)
        {
        	 right = user.getMaxAge()-AGE_DISTANCE;
        }
        
         rangebar.setThumbIndices(left, right);
    }
    
    
    // save again profile change
    
    private boolean isLogout =false;
    
    @Override
    protected void onPause() {
        super.onPause();
        MyLog.e(TAG, "onPause");
        // After logout the session user is already cleared, so nothing is saved. The early return
        // also skips setResult(RESULT_OK).
        if(isLogout)
        {
            return;
        }
        User user = AppSession.getInstance().getUser();
        if(user!=null)
        {
            user.setName(txtEditProfileName.getText().toString());
            user.setStatus(txtEditProfileAboutMe.getText().toString());
            // The displayed "MMM d, yyyy" text is stored back in the year-month-day form read in onCreate.
            user.setBirthdate(Utils.changeFormatDate(txtEditProfileBirthday.getText().toString(), "MMM d, yyyy", "yyyy-MM-dd"));
            user.setRelationship(spProfileRelationship.getSelectedItem().toString());
            // The labels hold the age itself, that is the slider index plus 16, so the values
            // stored are ages in years.
            user.setMinAge(Integer.parseInt(leftIndexValue.getText().toString()));
            user.setMaxAge(Integer.parseInt(rightIndexValue.getText().toString()));
            // Both buttons selected gives 2, female alone gives 0 and male alone gives 1. The
            // start-up code in onCreate reads any value other than 0 or 1 as both. The value -1
            // would mean neither is selected, which the button handlers do not allow.
            int targetGender = -1;
            if(btnFemale.isSelected() && btnMale.isSelected()){
            	targetGender = 2;
            }else if (btnFemale.isSelected()){
            	targetGender = 0;
            }else if (btnMale.isSelected()){
            	targetGender = 1;
            }
            user.setTargetGender(targetGender);
            AppSession.getInstance().saveSession(this);
            
            
            // hand the saved profile over to the backend service
            Intent intent = new Intent(getApplicationContext(), BackendService.class);
            intent.putExtra("service_type", BackendService.SERVICE_EDIT_PROFILE);
            // The service is started every time the screen pauses with a user present, even when
            // nothing changed.
            startService(intent);
        }
        setResult(Activity.RESULT_OK);

    }
    
    /**
     * The same request code is sent as an extra and used as the startActivityForResult code, so
     * the camera screen and onActivityResult both know which slot the picture is for.
     */
    private class CaptureOnClick implements OnClickListener
    {
        private final int requestCode;
        String fileName;
        
        public CaptureOnClick(int requestCode, String fileNameInput)
        {
            this.requestCode = requestCode;
            this.fileName= fileNameInput;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(EditProfileActivity.this, CameraActivity.class);
            intent.putExtra(CAPTURE_CODE, requestCode);
            intent.putExtra("filename", fileName);
            intent.putExtra("CROP", true);
            startActivityForResult(intent, requestCode);
        }
    }
    
    
    /**
     * Shows the saved picture for a slot, or the upload_pic placeholder when no file exists at the
     * location that ImageUtils gives for this name. The stream is closed in finally on both paths.
     */
    private void loadImage(ImageView imgAvatar,String fileName)
    {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(ImageUtils.getCurrentImageLocation(this, fileName));
            Drawable d=Drawable.createFromStream(fis, fileName);
            imgAvatar.setImageDrawable(d);
        } catch (FileNotFoundException e) {
            MyLog.p( e);
            imgAvatar.setImageResource(R.drawable.upload_pic);
        }finally{
            if(fis!=null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.e(TAG, "onActivityResult");
        // A cancelled or failed capture returns before data is read, so data is only read for
        // RESULT_OK.
        if(resultCode != RESULT_OK)
        {
            Log.e(TAG, "RESULT_CANCELED");
            return;
        }
        Log.e(TAG, "Back from capture");
        String path = data.getStringExtra("path");
        FileInputStream fis = null;
        Drawable d = null;
        String fileName ="";
        int avatarNumber = -1;//which avatar file
        switch(requestCode)
        {
        case CAPTURE_REQUEST_CODE_1:
        case CAPTURE_REQUEST_CODE_2:
        case CAPTURE_REQUEST_CODE_3:
        case CAPTURE_REQUEST_CODE_4:
            
            // The outer cases guarantee a match here, so avatarNumber is always between 1 and 4 by
            // the time getAvatarName and uploadAvatar use it.
            switch (requestCode) {
                case CAPTURE_REQUEST_CODE_1:
                    avatarNumber = 1;
                    break;
                case CAPTURE_REQUEST_CODE_2:
                    avatarNumber = 2;
                    break;
                case CAPTURE_REQUEST_CODE_3:
                    avatarNumber = 3;
                    break;
                case CAPTURE_REQUEST_CODE_4:
                    avatarNumber = 4;
                    break;

                default:
                    break;
            }
            fileName = User.getAvatarName(avatarNumber);
            try {
                fis = new FileInputStream(new File(path));
                d=Drawable.createFromStream(fis, fileName);
                // The new path is recorded in the session user before any view changes. If opening
                // the file fails, the exception skips this step and the view updates below.
                AppSession.getInstance().getUser().setAvatarLocationPath(avatarNumber,path);
                switch(requestCode)
                {
                case CAPTURE_REQUEST_CODE_1:
                    Log.d(TAG, "Capture Request Code 1");
                    imgEditProfileAvatar1.setImageDrawable(null);
                    imgEditProfileAvatar1.setImageDrawable(d);
                    
                    // Only the first slot sets this preference and sends a broadcast with
                    // BACKEND_SYNC_AVATAR_FINISHED on the "com.dalvirel.ping2buzz.backend" action.
                    // The other slots only change their image.
                    util.savePreferenceBoolean("has_not_updated_avatar", getApplicationContext(), true);
                    
                    Intent bcIntentAvatar = new Intent("com.dalvirel.ping2buzz.backend");
                    bcIntentAvatar.putExtra("TYPE", GlobalConstants.BACKEND_SYNC_AVATAR_FINISHED);
                    sendBroadcast(bcIntentAvatar);
                    
                    break;
                case CAPTURE_REQUEST_CODE_2:
                    Log.e(TAG, "Capture Request Code 2");
                    imgEditProfileAvatar2.setImageDrawable(null);
                    imgEditProfileAvatar2.setImageDrawable(d);
                    break;
                case CAPTURE_REQUEST_CODE_3:
                    Log.e(TAG, "Capture Request Code 3");
                    imgEditProfileAvatar3.setImageDrawable(null);
                    imgEditProfileAvatar3.setImageDrawable(d);
                    break;
                case CAPTURE_REQUEST_CODE_4:
                    Log.e(TAG, "Capture Request Code 4");
                    imgEditProfileAvatar4.setImageDrawable(null);
                    imgEditProfileAvatar4.setImageDrawable(d);
                    break;
                }
                fis.close();
            } catch (FileNotFoundException e) {
               MyLog.p( e);
            } catch (IOException e) {
               MyLog.p( e);
            }
            // upload the new avatar
            PBSync.getInstance().uploadAvatar(getApplicationContext(), avatarNumber);
            break;
        default:
            break;
        }
    }
    
    
   /**
    * The fragment has no arguments and keeps no state across re-creation. It finds the birthday
    * view in its host activity each time the dialog is built, so it only works when hosted by this
    * screen.
    */
   @SuppressLint("ValidFragment")
public static class DatePickerFragment extends DialogFragment
                        implements DatePickerDialog.OnDateSetListener {
        
       private Activity activity;
       private String[] months;
       private TextView txtEditProfileBirthday;
       
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the shown birthday, or else the current date, as the default date in the picker
            activity = getActivity();
            txtEditProfileBirthday = (TextView)activity.findViewById(R.id.txtEditProfileBirthday);
            months = activity.getResources().getStringArray(R.array.months);
            
            // If the shown text does not parse in the "MMM d, yyyy" pattern, dateBirthday is null
            // and the picker opens on the current date.
            Date dateBirthday = Utils.dateFromString(txtEditProfileBirthday.getText().toString(), "MMM d, yyyy");
            Calendar c = Calendar.getInstance();
            if(dateBirthday!=null)
                c.setTime(dateBirthday);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePicker = new DatePickerDialog(getActivity(), this, year, month, day);
            int year2 = c.get(Calendar.YEAR);
            c.set(year2-1, 11, 31); // dec 31, one year ago
            c.set(year2-99, 0, 1); // jan 1, 99 years ago
            
            return datePicker;
            
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based, so month 0 picks the first entry of the months
            // array. The text is built as month, day, comma, year, the same order as the pattern
            // onCreateDialog and onPause parse.
            String strDate = months[month] +" "+ day +", "+ year;
            txtEditProfileBirthday.setText( strDate );
        }
    }

}
