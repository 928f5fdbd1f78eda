/*
 * Replays fixes from a track file through the player's "gps" test provider. TrackFilePlayer calls
 * onLocation per fix, onError on errors and onFinished at the end. onFinished stops the player.
 * Each fix is paced by the recorded time gap, divided by the speed factor, and re-stamped with the
 * current time.
 */
package com.cyratia.service;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

import track.TrackFilePlayer;

class GpsPlayerTask extends TrackFilePlayer {
	
	final GpsPlayer player;
	/**
	 * Zero marks the first fix, which is sent with no pause.
	 */
	long lastTime = 0;
	
	GpsPlayerTask(GpsPlayer player_, File f) {
		super(f);
		player = player_; 
	}
	
	@Override
	public void onFinished() {
		player.stopPlayer();
	}

	@Override
	public void onError(String name, String message) {
		player.showToast("Error: "+message);
	}
	
	@Override
	public boolean onLocation(int len, Location l, double alt_calib, double speed, double accuracy, int sats, int lock, int sentences, int count) {
		if(alt_calib < player.startOffset) {
			return true;
		}
		if(player.stopped) {
			return false;
		}
		long time = l.getTime();
		double lon = l.getLongitude();
		double lat = l.getLatitude();
		double alt = l.getAltitude();
		
		// skip time ?
		if(lastTime != 0) {
			// Example: recorded times 1000 and 4000 give 2990 ms, which is capped to 2000 when
			// skipLimit is 2000. At speed 2 this sleeps (int)(2000/2 + 0.5) = 1000 ms.
			long msec = time - lastTime - 10;
			if(player.skipLimit > 0 && msec > player.skipLimit) {
				msec = player.skipLimit;
			}
			if(msec > 0) {   
				try {
					Thread.sleep((int)(msec/player.speed + 0.5f));
				}
				catch(InterruptedException e) {}
			}
		}
		
				
		// The recorded speed is scaled by the playback factor, so 3 m/s at speed 2 is sent as 6.
		float locspeed = (float)speed * player.speed;
		accuracy = player.accuracy;
		
		// The fix gets the current time rather than the recorded one, so it appears fresh to
		// location listeners.
		long playTimestamp = System.currentTimeMillis();
		Location loc = new Location("gps");
		loc.setTime(playTimestamp);
		loc.setLongitude(lon);
		loc.setLatitude(lat);
		loc.setAltitude(alt);
		loc.setAccuracy((float)accuracy); 
		loc.setSpeed(locspeed);
           
        // The elapsed-realtime timestamp is only set where the API has it (17 and up).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    	    loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); 
        }

        try {
			player.locationManager.setTestProviderLocation("gps", loc);            
		}
        catch(Exception e) {
			Log.v("GpsPlayer",e.toString());
		}
		// Set only for fixes that were actually sent, so skipped fixes don't take part in the
		// pacing.
		lastTime = time;
		return true;
	}
	
}
