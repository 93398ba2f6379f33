/*
 * Runs backend sync jobs one intent at a time on the IntentService worker thread, choosing the job
 * from the int SERVICE_TYPE extra. Avatar sync walks slots 1 to 4. It uploads any slot marked
 * pending in preferences, then downloads any slot whose per-file synced flag is false, then
 * broadcasts that it has finished. Profile edits and credit updates send JSON built from the
 * session user through WebService.updateProfile. Their results come back in callbacks. Preference
 * booleans hold the state between runs: "pending_upload_avatarN", "pending_edit_profile" and one
 * flag per avatar file name.
 */
package com.dalvirel.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.User;
import com.dalvirel.util.GlobalConstants;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendService extends IntentService {
    public static final String TAG = "MAIN_SERVICE";
    public static final String RESPONSE = "response";
    public static final String SERVICE_TYPE = "service_type";
    public static final String RESPONSE_USER_PROFILE = "user_profile";
    public static final String RESPONSE_META = "meta";
    public static final String SUCCESS = "success";
    /**
     * The SERVICE_* codes are compared against the SERVICE_TYPE extra. Any other value, including
     * a missing extra, reaches the default branch and does nothing.
     */
    public static final int SERVICE_SYNC_AVATAR = 1;
    public static final int SERVICE_GET_PROFILE = 2;
    public static final int SERVICE_EDIT_PROFILE = 3;
    public static final int SERVICE_UPLOAD_AVATAR = 4;
    public static final int SERVICE_UPDATE_CREDITS = 10;
    public static final int SERVICE_SYNC_CREDITS = 11;
    public static final String PARAM_IMAGE_INDEX = "index";
    public static final String PARAM_USER_ID = "user_id";
    public static final String PARAM_UPDATE_DB_ONLY = "update_db_only";
    /**
     * Set to the service itself in the constructor. getAvatar uses it for both preference access
     * and the image file location.
     */
    private Context mContext ;
    final GlobalConstants constants = GlobalConstants.getInstance();
    final Utils util = Utils.getInstance();

    public BackendService() {
        // The string given to the IntentService constructor names its worker thread.
        super(BackendService.class.getName());
        mContext = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // -1 is returned when the extra is absent, and no case matches it.
        int type = intent.getIntExtra(BackendService.SERVICE_TYPE, -1);
        switch (type) {
            case SERVICE_SYNC_AVATAR:
            {
                MyLog.d(TAG, "Start Sync Data");
                try {

                    // Slots 1 to 4 inclusive. A slot with a pending local change is uploaded
                    // before the download check for that slot. The download happens only if that
                    // slot's synced flag is false.
                    for (int i = 1; i <= 4; i++) {
                        if (util.getPreferenceBoolean("pending_upload_avatar" + i, this, false)) {
                            //Upload Avatar to server first
                            uploadAvatar(i);
                        }
                        downloadAvatar(i);
                    }

                    //Send broadcast to refresh
                    Intent bcIntent = new Intent("com.dalvirel.ping2buzz.backend");
                    bcIntent.putExtra("TYPE", GlobalConstants.BACKEND_SYNC_AVATAR_FINISHED);
                    sendBroadcast(bcIntent);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }

            case SERVICE_EDIT_PROFILE:
            {
                // Set before the request is built and cleared only in the success branch of the
                // callback. A JSON failure or a failed request therefore leaves the profile marked
                // pending.
                util.savePreferenceBoolean("pending_edit_profile", this.getApplicationContext(), true);
                User user = AppSession.getInstance().getUser();
                try {
                    JSONObject jobject = new JSONObject();
                    jobject.put("first_name", user.getFirstName());
                    jobject.put("relationship_status", user.getRelationship());
                    jobject.put("last_name", user.getLastName());
                    jobject.put("gender", user.getGender());
                    jobject.put("about", user.getStatus());
                    jobject.put("min_age", user.getMinAge());
                    jobject.put("max_age", user.getMaxAge());

                    if (user.getTargetGender() == 2) {
                        jobject.put("target_gender", 2);
                    } else {
                        jobject.put("target_gender", user.getTargetGender());
                    }

                    // A non-empty birthdate is converted from "MMM dd, yyyy" to "yyyy-MM-dd", so
                    // "Mar 05, 1990" becomes "1990-03-05". An empty string is sent unchanged as
                    // "dob".
                    String str = Utils.getString(user.getBirthdate());
                    if (str.length() > 0) {
                        str = Utils.changeFormatDate(str, "MMM dd, yyyy", "yyyy-MM-dd");
                    }
                    jobject.put("dob", str);

                    WebService.updateProfile(user, jobject, new WebService.CallBack() {

                        @Override
                        public void onResponse(boolean request, JSONObject result, VolleyError error) {

                            if (request) {
                                MyLog.d("Profile", "Update Successful " + result.toString());
                                util.savePreferenceBoolean("pending_edit_profile", getApplicationContext(), false);

                            } else {
                                if (error.getMessage() != null) {
                                    MyLog.d("Profile", error.getMessage());

                                }
                            }
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                    MyLog.p(e);
                }
                break;
            }
            case SERVICE_UPLOAD_AVATAR: {
                int imageIndex = intent.getIntExtra(PARAM_IMAGE_INDEX, -1);
                uploadAvatar(imageIndex);
                break;
            }

            // Both codes run the same job: only the "credits" field is sent, using the session
            // user's value.
            case SERVICE_UPDATE_CREDITS:
            case SERVICE_SYNC_CREDITS: {	//update credits
                User user = AppSession.getInstance().getUser();
                try {
                    JSONObject jobject = new JSONObject();
                    jobject.put("credits", user.getCredits() );

                    WebService.updateProfile(user, jobject, new WebService.CallBack() {

                        @Override
                        public void onResponse(boolean request, JSONObject result,
                                               VolleyError error) {
                            // The finish broadcast goes out only on success. A failed request is
                            // neither logged nor broadcast.
                            if(request) {
                                Intent bcIntent = new Intent("com.dalvirel.ping2buzz.backend");
                                bcIntent.putExtra("TYPE", GlobalConstants.BACKEND_SYNC_CREDITS_FINISHED);
                                sendBroadcast(bcIntent);
                            }
                        }
                    });
                } catch (Exception e) {
                    MyLog.p(e);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears the synced flag before downloading and sets it again only after the JPEG is written.
     * A failed or null download therefore leaves the slot unsynced, and the next sync tries it
     * again. A null or empty URL returns before the flag is touched.
     */
    private void getAvatar(String url, String file) {
        MyLog.d(TAG, "Sync " + url + ":" + file);
        if (url == null || url.isEmpty()) {
            return;
        }

        util.savePreferenceBoolean(file, mContext, false);
        try {
            Bitmap bitmap = WebService.downloadFile(url);

            if (bitmap != null) {
                //Save avatar file
                FileOutputStream out = new FileOutputStream(ImageUtils.getCurrentImageLocation(mContext, file));
                // Encodes the bitmap as JPEG at quality 75 into the file that ImageUtils resolves
                // for this avatar name.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                out.close();
                util.savePreferenceBoolean(file, mContext, true);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            MyLog.p(e);
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.p(e);
        }
    }

    /**
     * The preference keyed by the avatar file name acts as the slot's synced flag. A missing key
     * counts as not synced, so the download is attempted.
     */
    public void downloadAvatar(int avatarIndex ) {
        String avatarFile = User.getAvatarName(avatarIndex);
        boolean isSynced = Utils.getInstance().getPreferenceBoolean(avatarFile, this.getApplicationContext(), false);

        if (!isSynced) {
            MyLog.d(TAG, "Sync " + avatarFile);
            getAvatar(AppSession.getInstance().getUser().getAvatarUrl(avatarIndex), avatarFile);
        }
    }

    /**
     * Marks the slot pending before uploading and clears the mark only when a response comes back.
     * A null response leaves it set, so the next SERVICE_SYNC_AVATAR run retries the upload. The
     * form field name is "avatar" plus the index, for example "avatar2".
     */
    public void uploadAvatar( int avatarIndex ) {

        String fileName = User.getAvatarName(avatarIndex);
        String path = AppSession.getInstance().getUser().getAvatarLocationPath(avatarIndex);
        MyLog.d("Avatar path", "path:" + path);
        String avatar = "avatar" + avatarIndex;
        util.savePreferenceBoolean("pending_upload_avatar"+avatarIndex, this.getApplicationContext(), true);
        JSONObject responseUpload = WebService.uploadAvatar(AppSession.getInstance().getUser(), fileName, avatar, path);
        if (responseUpload != null) {
            // Upload done, clear the pending flag
            util.savePreferenceBoolean("pending_upload_avatar"+avatarIndex, this.getApplicationContext(), false);
        }
    }

}
