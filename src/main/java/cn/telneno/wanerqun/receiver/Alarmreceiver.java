/*
 * Handles two kinds of broadcast, told apart by their action string. The exact receiver action
 * checks whether PushService is among the running services and starts it if it is not. Any action
 * that begins with the notification_ prefix posts a status-bar notification showing the intent's
 * message extra. Other actions do nothing.
 */
package cn.telneno.wanerqun.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import cn.telneno.wanerqun.service.PushService;

import java.util.Random;

/**
 * 启动推送服务，或在notification bar上显示通知
 * 
 */

public class Alarmreceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
    	//check push service
    	if("cn.telneno.wanerqun.receiver.Alarmreceiver".equals(intent.getAction())){
    		
    		// define run state
    		boolean workRunning = false;
    		ActivityManager manager = (ActivityManager) context
	                .getSystemService(Context.ACTIVITY_SERVICE);
    		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	            // The match uses a literal class name, so renaming or moving PushService requires
	            // changing this string as well.
	            if ("cn.telneno.wanerqun.service.PushService".equals(service.service.getClassName())) {
	            	workRunning = true;                 
	            }
	        }
    		
    		if(!workRunning){
    			Intent serviceIntent = new Intent(context, PushService.class);
    			context.startService(serviceIntent);
    		}
    	}else if(intent.getAction().startsWith("cn.telneno.wanerqun.receiver.Alarmreceiver.notification_")) {
    		
        	String message = intent.getStringExtra("message");

	    	Notification notification = new Notification();
	
	    	Resources resources = context.getResources();

	    	// The icon and app name are looked up by name at runtime in the current package, not
	    	// through the generated R fields.
	    	int icon = resources.getIdentifier("ic_launcher","drawable",context.getPackageName());
	    	
			int app_nameId = resources.getIdentifier("app_name","string",context.getPackageName());
			
			String app_name = context.getString(app_nameId);
					
	        notification.icon = icon;
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.flags|= Notification.FLAG_AUTO_CANCEL;
	        // Sets the timestamp one second ahead of now.
	        notification.when = System.currentTimeMillis() + 1000;
	        notification.tickerText = message;
	        
	        // The received intent itself becomes the PendingIntent, with app_nameId as the request
	        // code. FLAG_UPDATE_CURRENT updates the extras of any matching existing PendingIntent.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context,app_nameId,intent,PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        //在状态栏上显示
	        notification.setLatestEventInfo(context, app_name, message, pendingIntent);
	        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        // A random id from 0 to 9999 lets successive notifications usually stack rather than
	        // replace each other. Two equal draws replace the earlier notification.
	        notificationManager.notify(new Random().nextInt(10000), notification);
        }
    }
}
