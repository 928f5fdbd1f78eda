/*
 * Builds the waypoint screen in code and runs its two actions. onCreate makes the storage folders,
 * lays out two buttons over a list and fills the list. Download and import work run as background
 * tasks, and their results come back through handler, which is bound to the main looper so posted
 * runnables may touch views. progressDialog and maxProgress are read by
 * ShowProgressDialogRunnable, and wpClient is one connection reused across downloads.
 */
package com.cyratia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.HttpSender;
import task.BackgroundTask;
import ui.ProgressDialog;

/**
 * Screen with the list of the waypoint files in files/WayPoints. "download" asks the server for
 * the user's waypoint file and splits it into one file per waypoint (WayPointDownloadTask);
 * "import" copies .wpt files chosen from the app's external files folder (WayPointImportTask).
 */
public class WayPointListActivity extends FragmentActivity {

	Context dialogContext;
	File tmpDir;
	File wayPointDir;
	HttpSender wpClient = new HttpSender();
	Handler handler = new Handler(Looper.getMainLooper());
	// The import's dialog, shown by ShowProgressDialogRunnable, which starts it at maxProgress.
	ProgressDialog progressDialog;
	int maxProgress = 0;
	/**
	 * Port for every download; it is not read from the preferences.
	 */
	int serverPort = 8888;
	ListView wayPointList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogContext = this;
		tmpDir = new File(getFilesDir(), "tmp");
		// mkdirs returns false when the folder already exists; the result is ignored either way.
		tmpDir.mkdirs();
		wayPointDir = new File(getFilesDir(), "WayPoints");
		wayPointDir.mkdirs();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button downloadButton = new Button(this);
		downloadButton.setText("download");
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				downloadWayPoints();
			}
		});
		layout.addView(downloadButton);
		Button importButton = new Button(this);
		importButton.setText("import");
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				chooseImportFiles();
			}
		});
		layout.addView(importButton);
		wayPointList = new ListView(this);
		layout.addView(wayPointList);
		setContentView(layout);
		// Needs wayPointList set above; ShowWayPointsRunnable calls it again after each import or
		// split.
		showWayPoints();
	}

	static void logStatus(WayPointListActivity activity, String text) {
		Log.v("sTracksLog", text);
	}

	/**
	 * Lists the waypoints of wayPointDir by name, the file name without ".wpt".
	 */
	void showWayPoints() {
		List<String> names = new ArrayList<String>();
		// list returns null when the folder is missing or unreadable, which leaves the list empty.
		String[] files = wayPointDir.list();
		if(files != null) {
			// Sorted by full file name, so "b.wpt", "a.wpt" and "n.txt" show as "a", "b".
			Arrays.sort(files);
			for(String file : files) {
				if(file.endsWith(".wpt")) {
					// Drops the four characters of ".wpt": "home.wpt" gives "home".
					names.add(file.substring(0, file.length() - 4));
				}
			}
		}
		wayPointList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	/**
	 * Connects to the server (server_host of the prefs file, serverPort) on a thread of its own and
	 * sends the request for the user's waypoints; WayPointDownloadTask then receives the answer. A
	 * failed connect is shown in the message dialog and nothing is received.
	 */
	void downloadWayPoints() {
		// Missing keys give empty strings, so connect then gets an empty host.
		SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
		final String host = prefs.getString("server_host", "");
		final String user = prefs.getString("user", "");
		// Host and user are read here on the UI thread and captured as finals for the task.
		new BackgroundTask() {
			@Override
			public void doInBackground() {
				// Drops any earlier connection of the shared client before connecting again.
				wpClient.close();
				if(!wpClient.connect(host, serverPort)) {
					logStatus(WayPointListActivity.this, wpClient.getErrorText());
					// The dialog is posted because this code runs off the UI thread.
					handler.post(new ShowContinueDialogRunnable(WayPointListActivity.this, "Download failed", wpClient.getErrorText()));
					return;
				}
				// With user "u1" the line sent is "u1 get_waypoints".
				wpClient.send(user + " get_waypoints");
				// execute() posts the task to the UI thread, where it shows its dialog.
				new WayPointDownloadTask(WayPointListActivity.this, WayPointListActivity.this, "Waypoints", "Download").execute();
			}
		}.execute();
	}

	/**
	 * Offers the .wpt files of the app's external files folder; the checked ones are imported.
	 */
	void chooseImportFiles() {
		// getExternalFilesDir can return null when shared storage is not available; the list is
		// then empty.
		final File dir = getExternalFilesDir(null);
		final List<File> found = new ArrayList<File>();
		File[] files = dir == null ? null : dir.listFiles();
		if(files != null) {
			for(File file : files) {
				if(file.getName().endsWith(".wpt")) {
					found.add(file);
				}
			}
		}
		// names, checked and found share indexes, so position i in the dialog is found.get(i).
		String[] names = new String[found.size()];
		for(int i = 0; i < names.length; i++) {
			names[i] = found.get(i).getName();
		}
		// All false at start; the listener keeps it in step with the boxes.
		final boolean[] checked = new boolean[names.length];
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("Import from " + dir);
		builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
		builder.setPositiveButton("import", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				List<File> chosen = new ArrayList<File>();
				// Collected in listing order; with nothing checked, an empty array is passed on.
				for(int i = 0; i < checked.length; i++) {
					if(checked[i]) {
						chosen.add(found.get(i));
					}
				}
				importWayPoints(chosen.toArray(new File[0]));
			}
		});
		// Cancel closes the dialog and imports nothing.
		builder.setNegativeButton("cancel", null);
		builder.show();
	}

	/**
	 * Copies the files into wayPointDir on a background thread and shows the new list.
	 */
	void importWayPoints(File[] files) {
		// A new dialog each time, stored where ShowProgressDialogRunnable finds it and also handed
		// to the task.
		progressDialog = new ProgressDialog(this);
		new WayPointImportTask(this, this, "Import", "Importing waypoints ...", files, progressDialog).execute();
	}
}
