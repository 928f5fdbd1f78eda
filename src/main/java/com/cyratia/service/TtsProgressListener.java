package com.cyratia.service;

import android.annotation.SuppressLint;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Iterator;
import java.util.Set;

class TtsProgressListener extends UtteranceProgressListener {

	final TtsHolder holder;
	int speakVolume;

    TtsProgressListener(TtsHolder holder_) {
    	super();
    	holder = holder_;
		// TTS volume: 95% of the maximum
    	speakVolume = (int)(0.95f * holder.service.audioManager.getStreamMaxVolume(
				holder.service.soundStream));
    }
   
	public void onDone(String id) {
		// Only the second utterance ends the sequence (also when it fails), so volume and TTS are
		// kept between the two.
		if(id.equals("tts_text2_id")) {
			// restore volume and release TTS
			holder.service.audioManager.setStreamVolume(holder.service.soundStream, holder.service.savedVolume, 0);   
			holder.service.tts.shutdown();
			holder.service.tts = null;
		} 
	}
	
	public void onError(String id) {
		holder.service.logLine("TEXTOSPEECH ERROR: id = " + id);
		// A failed second utterance ends the sequence too.
		onDone(id);
	}
	
	public void onStart(String id) {
		// Volume is raised only when the first utterance starts.
		if(id.equals("tts_text1_id")) {
			holder.service.audioManager.setStreamVolume(holder.service.soundStream, speakVolume, 0);
		}
	}

	/**
	 * Voice and getVoices exist only from API 21.
	 */
	@SuppressLint("NewApi")
	public void onError(String id, int error) {
		holder.service.logLine("");
		holder.service.logLine("TEXTOSPEECH ERROR: id = "+id+" code = "+error);
		holder.service.logWithTime("Available Voices");
		Set<Voice> voices = holder.service.tts.getVoices();
		Iterator<Voice> itr = voices.iterator();
		while(itr.hasNext()){
			Voice v = itr.next();   
			String name = v.getName();
			holder.service.logLine(name);
	    }
		holder.service.logLine("");
		onDone(id);
	}
}
