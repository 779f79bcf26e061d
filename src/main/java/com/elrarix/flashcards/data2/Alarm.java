/*
 * Schedules a one-shot local reminder and turns it into a "Flashcards are due" notification.
 * scheduleAlarm puts an ID and a tap flag into a broadcast intent aimed back at this receiver and
 * registers it with AlarmManager. When the alarm fires, onReceive reads those extras and posts a
 * notification that reopens AppActivity. cancelAlarm removes a pending broadcast and, on Android O
 * and later, clears the app's posted notifications.
 */
package com.elrarix.flashcards.data2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BaseBundle;
import android.util.Log;

import app.settings.AppSettings;

import com.elrarix.flashcards.R;
import com.elrarix.flashcards.activity.AppActivity;

public class Alarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.v("ept", "onReceive");
        BaseBundle bundle = intent.getExtras();
        if (bundle != null) {
        	// getInt returns 0 for a missing key, so an intent without TapFlag is handled like a
        	// scheduled alarm. The ID becomes the notification ID, so a second alarm with the same
        	// ID replaces the earlier notification instead of adding another one.
        	int id = bundle.getInt("ID");
        	int flag = bundle.getInt("TapFlag");
            if (flag == 0) {
            	Intent castIntent = new Intent(context, Alarm.class);
 	            Intent actionIntent = new Intent(context, AppActivity.class);
	            // NEW_TASK is needed because this activity is launched from a receiver context
	            // rather than from an activity; REORDER_TO_FRONT brings a running instance forward
	            // instead of stacking a new one.
	            actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  
	            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
	            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    		Bitmap origLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
	    		// The notification is only built on API 26 and later; on older versions the
	    		// broadcast is received but nothing is posted.
	    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	    			String notificationChannelId = "FCD Channel";
	    			NotificationChannel channel = new NotificationChannel(notificationChannelId, "Due Flashcards", NotificationManager.IMPORTANCE_DEFAULT);
	    	        Notification.Builder notification = new Notification.Builder(context, notificationChannelId)
    	                .setContentTitle("Flashcards Deluxe")
    		            .setContentText("Flashcards are due.")
    	                .setSmallIcon(R.drawable.general_fcd_library)
    	                .setLargeIcon(origLargeIcon)
    	                .setNumber(1)
    		            .setContentIntent(contentIntent)
    		          .setAutoCancel(true);
	    	        // The channel must exist before notify on API 26 and later; creating a channel
	    	        // that already exists does not change it.
	    	        notificationManager.createNotificationChannel(channel);
	    	        notificationManager.notify(id, notification.build());
	    		}
            }
        }
    }

    public void scheduleAlarm(double when, String message, int tagId) {
    	AppSettings appSettings = AppSettings.getInstance();
    	Context context = appSettings.getApplication();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, Alarm.class);
            intent.putExtra("ID", tagId);
            intent.putExtra("Message", message);
            intent.putExtra("TapFlag", 0);
            int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE;
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context,tagId,intent,flag);
            // when is in seconds since the epoch and AlarmManager expects milliseconds, so
            // 1700000000.5 becomes 1700000000500. RTC uses wall-clock time and does not wake the
            // device.
            long time = (long)(when * 1000);
        	alarmManager.set(AlarmManager.RTC, time, alarmIntent);
        	// Doze mode appears in API 23; setAndAllowWhileIdle lets the alarm fire while the
        	// device is idle, and older versions use plain set.
        	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
	            alarmManager.set(AlarmManager.RTC, time, alarmIntent);
	        } else {
	              alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, time, alarmIntent);
	        }
        }
    }

    public void cancelAlarm() {
    	AppSettings appSettings = AppSettings.getInstance();
    	Context context = appSettings.getApplication();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, Alarm.class);
            int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
	        // A PendingIntent is matched by its request code and its intent, not by its extras, so
	        // this lookup reaches the broadcast that was scheduled with tagId 1.
	        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1, intent, flag);
            alarmManager.cancel(alarmIntent);
        }
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
    		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	notificationManager.cancelAll();
		}
    }

}
