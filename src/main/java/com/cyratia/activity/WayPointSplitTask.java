package com.cyratia.activity;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import net.HttpSender;
import task.BackgroundTask;
import ui.ProgressDialog;

// receive file and split_file into one waypoint file per line
class WayPointSplitTask extends BackgroundTask {
	
	final WayPointListActivity activity;
	final File file;
	final ProgressDialog progress;
	
	WayPointSplitTask(WayPointListActivity activity_, File file_, ProgressDialog progress_) {
		super();
		activity = activity_;
		file = file_;
		progress = progress_;
	}  
	
	@Override
	public void doInBackground() {
		try {
			// Short pause before the receive starts.
			Thread.sleep(500);
		}
		catch(InterruptedException e) {}
		
		Log.v("sTracksLog","receive_wp: file = " + file.getName());
		HttpSender receiver = new HttpSender();
		// With no dialog a plain HttpSender is used, so no progress is posted.
		if(progress != null) {
			receiver = new WayPointReceiveListener(activity, progress); 
		}
		
		activity.wpClient.setListener(receiver);
		// If the client already reports an error, nothing is received, but the split below still
		// reads whatever is in the file.
		if(activity.wpClient.getErrorCode() != 0) {
			Log.v("sTracksLog",activity.wpClient.getErrorText());
		}
		else {  
    		activity.wpClient.receiveFile(file);
    	}
		
		try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line = "";
			while ((line = reader.readLine())!= null) {
    			// A line needs at least three space-separated fields; the third, with '~' turned
    			// into spaces, becomes the file name, e.g. "a b My~Point" gives "My Point.wpt".
    			// Blank and shorter lines are no waypoints and are skipped.
    			String[] fields = line.split(" ");
    			if(fields.length < 3) {
    				continue;
    			}
    			String name = fields[2].replaceAll("~", " ")+".wpt";
    			File wayPointFile = new File(activity.wayPointDir, name);
    			// Names that resolve outside wayPointDir, such as "../x", are skipped.
    			if(!isInsideDir(new File(activity.wayPointDir, "."), wayPointFile)) {
    				continue;
    			}
    			BufferedWriter writer = new BufferedWriter(new FileWriter(wayPointFile));
    			writer.write(line);
    			writer.newLine();
    			writer.close();
    		}
		}
		catch(Exception e) {}
		
		try {
			Thread.sleep(1000);
		}
		catch(InterruptedException e) {}
	        
		// ShowWayPointsRunnable is posted only after the pause, whether or not the receive or the
		// split worked.
		activity.handler.post(new ShowWayPointsRunnable(WayPointSplitTask.this));
	}

	private static boolean isInsideDir(File dir, File f) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = f.getCanonicalPath();
		// The separator is appended so that "/wp" does not match a file in "/wpx".
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(prefix);
	}
   
}
