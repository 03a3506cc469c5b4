/*
 * Keeps a background thread alive while the service runs. onStart sets a volatile flag and starts
 * a thread that sleeps one second per loop until onDestroy clears the flag. onBind returns null,
 * so the service cannot be bound.
 */
package cn.telneno.wanerqun.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PushService extends Service {         				
                 		
	//是否已经启动
	private volatile boolean isRunning = false;
	private int sleepTime = 1000;
								
	@Override   			 		
	public IBinder onBind(Intent intent) {			
			  		
		return null;   		
	}                 		  		
                 		
	@Override
	public void onStart(Intent intent, int startId) {
		//启动线程
		this.startThread();
							
		Log.e("test", "PushService is start");
	}                 						
                 				
	@Override    				
	public void onDestroy() {		
		//停止线程
		this.stopThread();
							
		super.onDestroy();			
	}                 						
                 					
	//线程是否难在，要控制好
	public void startThread(){
		isRunning = true;
		// Each call starts a new thread that shares the same flag. All such threads exit at their
		// next check after isRunning becomes false, up to sleepTime ms later.
		new Thread(){
			public void run(){	
				
				while(isRunning){
					try{
						Thread.sleep(sleepTime);
						
					}catch (Exception e) {
						
					}
				}
			}
		}.start();
							
	}
	//停止这个线程
	public void stopThread(){
		isRunning = false;				
	}									
}
