package com.cyratia.stracks;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.service.DataService;

/**
 * The main screen: starts the data service.
 */
public class sTracksActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, DataService.class);
		intent.putExtra("cmd", "connect");
		startService(intent);
	}
}
