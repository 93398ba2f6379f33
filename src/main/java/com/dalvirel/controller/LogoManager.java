package com.dalvirel.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.Logo;
import com.dalvirel.service.WebService;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.Utils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that rotates logos in one ImageView, showing the next one every logoUpdateFrequency
 * minutes.
 */
public class LogoManager {
    private static LogoManager instance = new LogoManager();
    List<Logo> logos = new ArrayList<Logo>();
    Context mContext;
    ImageView imageLogo;
    int currentLogoIndex = 0;
    /**
     * Minutes. For example, 10 becomes a delay of 10 * 1000 * 60 = 600000 ms.
     */
    int logoUpdateFrequency = 10;

    public static LogoManager getInstance() {
        return instance;
    }

    public int getLogoUpdateFrequency() {
        return logoUpdateFrequency;
    }

    public void setLogoUpdateFrequency(int logoUpdateFrequency) {
        this.logoUpdateFrequency = logoUpdateFrequency;
    }

    /**
     * A new view restarts the rotation from the first logo if logos are already loaded.
     */
    public void setImageLogo(ImageView logo) {
        this.imageLogo = logo;
        if (logos.size() > 0) {
            currentLogoIndex = 0;
            showLogo();
        }
    }

    /**
     * The frequency comes from preferences first and is then refreshed from the server. Both
     * requests are asynchronous and may finish in either order.
     */
    public void setup(Context context, ImageView logo) {
        this.mContext = context;
        this.imageLogo = logo;
        logoUpdateFrequency = Utils.getInstance().getPreferenceInt("logoUpdateFrequency", this.mContext, 10);

        if (imageLogo != null) {
            imageLogo.setVisibility(View.INVISIBLE);
        }

        WebService.getLogo(AppSession.getInstance().getUser(), new WebService.CallBackArray() {

            @Override
            public void onResponse(boolean succeed, JSONArray data, VolleyError error) {
                // On failure the last cached JSON is used. On success the new array is cached, so
                // a later offline start can still show logos.
                String result = "";
                if (!succeed) {
                    result = Utils.getInstance().getPreferenceString("logo", mContext, "");
                } else {
                    result = data.toString();
                }
                if (result.length() > 0) {
                    Utils.getInstance().savePreferenceString("logo", mContext, result);
                    // Parse the data into the list of logos
                    try {
                        JSONArray array = new JSONArray(result);
                        Gson gson = new Gson();
                        logos.clear();
                        for (int i = 0; i < array.length(); i++) {
                            Logo logo = gson.fromJson(array.getString(i), Logo.class);
                            logos.add(logo);
                        }
                        if (logos.size() > 0) {
                            currentLogoIndex = 0;
                            showLogo();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        WebService.getLogoFrequency(AppSession.getInstance().getUser(), new WebService.CallBack() {
            @Override
            public void onResponse(boolean succeed, JSONObject data, VolleyError error) {
                if (succeed) {
                    // set frequency here, and save it!!
                    try {
                        // The saved value only affects delays posted after this point; a rotation
                        // already scheduled keeps its old delay.
                        logoUpdateFrequency = data.getInt("value");
                        Utils.getInstance().savePreferenceInt("logoUpdateFrequency", mContext, logoUpdateFrequency);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    Handler handleShowingAds = new Handler();

    /**
     * Removes the pending rotation; call this when the logo view goes away.
     */
    public void destroy() {
        handleShowingAds.removeCallbacks(showLogoRunable);
    }

    Runnable showLogoRunable = new Runnable() {

        @Override
        public void run() {
            showLogo();
        }
    };

    public void showLogo() {
        Log.d("Logo Frequency", "Logo Frequency: " + logoUpdateFrequency);
        // Requires a non-empty list and a valid index; every caller checks the size first.
        final Logo logo = logos.get(currentLogoIndex);
        if (imageLogo != null) {
            imageLogo.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(logo.getLogo(), imageLogo, ImageUtils.options, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // A successful download is cached as <name>.jpg, which the cancel and failure
                    // handlers load instead.
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // Save image to file!!
                    ImageUtils.saveBitmap(mContext, loadedImage, logo.getName() + ".jpg");
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                    // Load From file
                    ImageUtils.loadImage(mContext, logo.getName() + ".jpg", imageLogo);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    ImageUtils.loadImage(mContext, logo.getName() + ".jpg", imageLogo);
                }

            });
            // The index wraps, so with 3 logos the order is 0, 1, 2, 0.
            currentLogoIndex++;

            if (currentLogoIndex >= logos.size()) {
                currentLogoIndex = 0;
            }

            // Rescheduling happens only while an ImageView is set. Without one, the rotation stops
            // after this call.
            handleShowingAds.postDelayed(showLogoRunable, logoUpdateFrequency * 1000 * 60);
        }

    }
}
