/*
 * Plays a recorded track file back as mock GPS fixes. start copies the file to gps_player.trk,
 * registers a "gps" test provider and runs a LeConnectTask, which drives a GpsPlayerTask over the
 * copy. That file's existence marks the player as busy. stopPlayer deletes the file, sets stopped
 * and removes the provider. GpsPlayerTask reads speed, accuracy, skipLimit, startOffset and
 * stopped on every fix, and calls stopPlayer when the track ends.
 */
package com.cyratia.service;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import task.BackgroundTask;

public class GpsPlayer {
	File filesDir;
	File playFile;
	Handler handler;
	float speed;
	/**
	 * Accuracy set on every replayed fix, replacing the recorded one.
	 */
	float accuracy = 5;
	LocationManager locationManager;
	
	/**
	 * Longest pause in milliseconds replayed between two fixes. A value of 0 turns the cap off.
	 */
	long skipLimit;
	Context context;
	
	/**
	 * Fixes whose alt_calib value is below this are skipped without a pause.
	 */
	int startOffset = 0;
	/**
	 * Checked by GpsPlayerTask on each fix and makes it return false. It is also the guard that
	 * makes a repeated stopPlayer a no-op.
	 */
	boolean stopped = false;
	
	BackgroundTask task = null;
	
	
	public GpsPlayer(Context context_) {
		context = context_;
		// Handler() binds to the looper of the constructing thread, so toasts run on that thread.
		handler = new Handler();
		filesDir = context.getFilesDir();
		playFile = new File(filesDir,"gps_player.trk");
		// A play file left over from an earlier run would make start report "busy", so it is
		// removed here.
		if(playFile.exists()) {
			handler.post(new ToastRunnable(this, "GPS-Player: delete play file."));
			playFile.delete();
		}
		
		speed = 1;
		skipLimit = 2000;
		
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	void showToast(String message) {
		handler.post(new ToastRunnable(this, message));
	}
		
	void stopPlayer() {
		if(stopped) {
			return;
		}
		// No play file means nothing is playing, so only a toast is shown.
		if(!playFile.exists()) {
			handler.post(new ToastRunnable(this, "GPS-Player not running."));
			return;
		}
		
		// Deleting the file first frees the busy check in start for the next play.
		playFile.delete();
		stopped = true;
		try {
    		// A failure to remove the provider is only logged; the player still counts as stopped.
    		locationManager.removeTestProvider("gps");
    	} 
    	catch (Exception e) {
    		Log.v("GpsPlayer",e.toString());
    	}
		handler.post(new ToastRunnable(this, "GpsPlayer stopped."));
	}
	
	void start(File file) {
		// an existing play-file means the player is running
		if(playFile.exists()) {
			showToast("GPS-Player is busy.");
			return;
		}
		
		FileInputStream input = null;
        FileOutputStream output = null;
        // copy the file to be played-back
        try {
            input = new FileInputStream(file);
            output = new FileOutputStream(playFile);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, bytesRead);
            }
            input.close();
            output.close();
	    }
        catch (IOException e) {
        	Log.v("GpsPlayer", "copy_file: " + e.toString());
        	// Nothing is played from a missing or partial copy, and no play file is left behind.
        	try { if(input != null) input.close(); if(output != null) output.close(); } catch (IOException ignored) {}
        	playFile.delete();
        	showToast("GpsPlayer: " + e.toString());
        	return;
	    }
        
        
        showToast("GpsPlayer: " + file.getName() + "  speed: " + speed);
    	
        // setup gps_player
	    try {
	    	// If registering the provider fails, only a toast is shown; the play task below still
	    	// starts.
	    	locationManager.addTestProvider("gps", false, false, false, false, true, true, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
	    	locationManager.setTestProviderEnabled("gps", true);
	    	locationManager.setTestProviderStatus("gps", LocationProvider.AVAILABLE, null, System.currentTimeMillis());
	    }
	    catch (Exception e) {
	    	showToast(e.toString());
		}
	    
	    // start the play-task
	    stopped = false;
	    task = new LeConnectTask(this);
	    task.execute();
	}
}
