/*
 * On creation, makes sure the app's working folders exist in internal storage and asks DataService
 * to connect.
 */
package com.cyratia.stracks;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.service.DataService;

import java.io.File;

/**
 * The main screen: makes the app folders that the services use and starts the data service.
 */
public class sTracksActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for(String dir : new String[] {"gps", "log", "tmp", "srtm3", "WayPoints"}) {
			// mkdirs returns false for a folder that already exists, so its result is not checked
			// and repeated creation changes nothing.
			new File(getFilesDir(), dir).mkdirs();
		}
		Intent intent = new Intent(this, DataService.class);
		intent.putExtra("cmd", "connect");
		startService(intent);
	}
}
