/*
 * Sends one data string to the service's server host and port over an HttpSender with a 5000
 * timeout. It then reads the reply. Replies other than "ok" or empty are logged.
 */
package com.cyratia.service;

import net.HttpSender;
import task.BackgroundTask;

// sends tracking data to the server
class SendTrackingDataTask extends BackgroundTask {
	
	final DataService service;
	final String data;
	
	SendTrackingDataTask(DataService service_, String data_) {
		super();
		service = service_;
		data = data_;
	}
	
	@Override
	public void doInBackground() {
		HttpSender connection = new HttpSender();
		connection.setTimeout(5000);
		// A failed connect returns without logging anything.
		if(!connection.connect(service.serverHost, service.serverPort)) {
			return;
		}
    	connection.send(data);
    	String response = connection.readResponse();
	    // "ok" and an empty reply both count as success and are not logged.
	    if(!response.equals("ok") && ! response.equals("")) {
	    	service.logLine("send_tracking_data: " + response);	
	    }
	    connection.close();
	}
}
