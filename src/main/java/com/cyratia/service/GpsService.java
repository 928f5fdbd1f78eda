/*
 * Foreground service that hosts a GpsPlayer. onCreate creates the notification channel and a
 * custom notification with a stop button, then enters the foreground with ID 9662. onStartCommand
 * reads the "cmd", "file", "speed", "start", "accuracy" and "skip" extras. For "play" it checks
 * the mock-location permission, sets up the player and starts it. For "stop" it stops the player,
 * drops it and stops the service. The notification's stop button sends "stop" back to this same
 * method.
 */
package com.cyratia.service;

import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyratia.stracks.R;

import util.AppInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GpsService extends Service {
	
	/**
	 * Callers use log("") to write a separator line, so an empty message is logged as a single
	 * space.
	 */
	void log(String msg) {
		if(msg.equals("")) {
			msg = " ";
		}
		Log.v("GpsService",msg);
	}

	/**
	 * Bound to the main looper, so posted toasts run on the UI thread whatever thread posts them.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

    NotificationManagerCompat notificationManager;
    NotificationCompat.Builder  notificationBuilder;

    File filesDir;
    File gpsDir;
    GpsPlayer gpsPlayer;

    /**
     * Rebuilds the custom view on every call and notifies with 9662, the ID that startForeground
     * uses, so it replaces the foreground notification.
     */
    void updateNotification(String title, String message) {
        NotificationCompat.DecoratedCustomViewStyle style = new NotificationCompat.DecoratedCustomViewStyle();
        // notification layout with title, text and cancel button
        RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.gps_player_notification);
        // Text is black on API 17 and up and white below that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            contentView.setTextColor(R.id.gps_player_title, Color.BLACK);
            contentView.setTextColor(R.id.gps_player_text, Color.BLACK);
        }
        else {
            contentView.setTextColor(R.id.gps_player_title, Color.WHITE);
            contentView.setTextColor(R.id.gps_player_text, Color.WHITE);
        }
        Intent stopIntent = new Intent(this, GpsService.class);
        stopIntent.putExtra("cmd", "stop");
        // The fixed request code and FLAG_UPDATE_CURRENT make every call update the same stop
        // intent. FLAG_IMMUTABLE is required for PendingIntents on API 31 and up.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 12745, stopIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.gps_player_stop, stopPendingIntent);
        contentView.setTextViewText(R.id.gps_player_title, title);
        contentView.setTextViewText(R.id.gps_player_text, message);
        notificationBuilder.setCustomContentView(contentView);
		notificationBuilder.setStyle(style);
        notificationManager.notify(9662, notificationBuilder.build());
    }
	
	@Override
	public void onCreate() {
		super.onCreate();

        AppInfo.init(this);

        filesDir = getFilesDir();
        gpsDir = new File(filesDir,"gps");
		File currentTrack = new File(gpsDir,"current_track.gps");
		// A restart is detected by current_track.gps existing in the gps directory. Here it only
		// changes what is logged.
		boolean restarted = currentTrack.exists();
		// The GpsPlayer constructor deletes any leftover play file, so the player starts idle.
		gpsPlayer = new GpsPlayer(this);
		
		if(restarted) {
			log("onCreate (RESTART)");
		}
		else {
			log("onCreate");
		}
		log("");

        log("start notification");
        String channelID = "GPS_Service_ID";
        notificationManager = NotificationManagerCompat.from(this);
        // Both branches use the same channel ID. Only API 26 and up needs the channel to be
        // created first.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, channelID);
        }
        else {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationChannel notificationChannel = new NotificationChannel(channelID, "sTracks GPS Service", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(this, channelID);
        }
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // VISIBILITY_SECRET keeps the notification off the lock screen.
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        } 
		notificationBuilder.setSmallIcon(R.drawable.ic_gps_player);
		notificationBuilder.setOngoing(true);

        updateNotification("GPS Player", "");
		startForeground(9662, notificationBuilder.build());

		if(restarted) {
			log("Service Restart");
		}
		log("onCreate finished");
		log("");
	}
	
	@Override
	public void onConfigurationChanged(Configuration c) {
		log("onConfigurationChanged: " + c.toString());
		super.onConfigurationChanged(c);
	}
	
	@Override
	public void onDestroy() {
		log("onDestroy");
		// The player is null after a "stop" command.
		if(gpsPlayer != null) {
			gpsPlayer.stopPlayer();
		}
		notificationManager.cancel(9662);
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		log("onLowMemory");
		super.onLowMemory();
	}
	
	@Override
	public IBinder onBind(Intent i) {
		log("onBind");
		// Binding is not supported; the service is driven only by start intents.
		return null;
	}

	@Override
	public void onTaskRemoved(Intent i) {
		log("onTaskRemoved");
		super.onTaskRemoved(i);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Extras that are missing keep these defaults: speed 1, accuracy 5, start 0, skip on. A
		// sticky restart can deliver a null intent, which leaves the command empty, so nothing is
		// done.
		Date now = new Date();
		String command = "";
		String fname = null;
		float speed = 1;
		float accuracy = 5;
		int start = 0;
		boolean skip = true;
		if(intent != null) {
			if(intent.hasExtra("cmd")) {
				command = intent.getStringExtra("cmd");
			}
			if(intent.hasExtra("skip")) {
				skip = intent.getBooleanExtra("skip", skip);
			}
			if(intent.hasExtra("file")) {
				fname = intent.getStringExtra("file");
			}
			if(intent.hasExtra("speed")) {
				speed = intent.getFloatExtra("speed", speed);
			}
			if(intent.hasExtra("start")) {
				start = intent.getIntExtra("start", start);
			}
			if(intent.hasExtra("accuracy")) {
				accuracy = intent.getFloatExtra("accuracy", accuracy);
			}
		}
		log("");
		log("onStartCommand " + new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(now));
		log("command = " + command);
		log("fname  = " + fname);
		log("speed  = "+ speed);
		log("start  = "+ start);		
		
		boolean sensorReady = false;
		if(command.equals("play")) {
			// A stop drops the player, so a later play in this instance makes a new one.
			if(gpsPlayer == null) gpsPlayer = new GpsPlayer(this);
			try {
				// Below API 23, any value of the ALLOW_MOCK_LOCATION setting other than "0" counts
				// as enabled. From API 23 on, the mock-location app-op must be MODE_ALLOWED. Any
				// exception, such as a null setting string, counts as not ready.
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					String mockLocationSetting = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ALLOW_MOCK_LOCATION);
					if (!mockLocationSetting.equals("0")) {
						sensorReady = true;
					}
	            }
	            else {
	            	AppOpsManager opsManager = (AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
	            	int check = opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(),getPackageName());
	            	sensorReady = (check == AppOpsManager.MODE_ALLOWED);
	            }
			}
			catch (Exception e) {
				sensorReady = false;
			}
			
			if(!sensorReady) {
				// Without the mock-location permission the service stops itself after the toast.
				handler.post(new ToastRunnable(gpsPlayer, "Mock Location not enabled"));
				this.stopSelf();
			}
			else if(sensorReady) {
				File file = new File(fname);
				// Example: a speed of 1.5 gives the title "GPS Player  1.5 x".
				updateNotification(String.format(Locale.US, "GPS Player  %.1f x", speed), file.getName());
				// With skip on, recorded pauses are capped at 2000 ms. With skip off, 0 disables
				// the cap in GpsPlayerTask.
				gpsPlayer.skipLimit = skip? 2000 : 0;
				gpsPlayer.speed = speed; 
				gpsPlayer.startOffset = start;
				gpsPlayer.accuracy = accuracy;
				gpsPlayer.start(file);
			}
		}
	
		if(command.equals("stop")) {
			if(gpsPlayer != null) {
				gpsPlayer.stopPlayer();
			}
			// After stop the player is gone; a later "play" in this instance makes a new one.
			gpsPlayer = null;
			this.stopSelf();
		}
		// START_STICKY asks the system to recreate the service after it is killed. The intent may
		// then be null, which the extras parsing handles.
		return START_STICKY;
	}
}
