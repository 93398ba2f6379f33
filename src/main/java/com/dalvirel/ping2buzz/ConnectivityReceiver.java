/*
 * Turns a broadcast whose boolean "state" extra is true into a notification that invites the user
 * to chat. The notification opens an app screen with its parent back stack.
 */
package com.dalvirel.ping2buzz;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.quamedor.flightchat.R;

public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra counts as false, so nothing is shown.
		boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);
		if (isAirplaneModeOn) {
			// This path always passes false, so the notification opens SplashScreenActivity.
			createAirplaneModeNotification(context, false);
		} 
	}
	
	public void createAirplaneModeNotification(Context context, boolean background){
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		String content = " Start chatting with Flightchat on Airplane mode";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon).setContentTitle("Stuck on a plane?")
        		.setContentText(content).setVibrate(new long[]{1000,1000}).setAutoCancel(true)
        		.setTicker(content);
		Intent resultIntent;
        
        if (background) {
	        resultIntent = new Intent(context, MainActivity.class);
	        resultIntent.putExtra("com.parse.Data.onPush", true);
	        resultIntent.putExtra("from_background", true);
        } else {
			resultIntent = new Intent(context, SplashScreenActivity.class);
			resultIntent.putExtra("heremode", true);
		}
        
        // The parent stack lets Back from the opened screen go to its declared parents.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        if (background) {
        	stackBuilder.addParentStack(MainActivity.class);
        } else {
        	stackBuilder.addParentStack(SplashScreenActivity.class);
        }
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its
        // extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
		// The fixed id 10 replaces an earlier notification instead of adding another.
		mNotificationManager.notify(10, mBuilder.getNotification());
		
	}

}
