package com.cyratia.service;

import android.annotation.SuppressLint;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Iterator;
import java.util.Set;

class TtsProgressListener extends UtteranceProgressListener {

	final TtsHolder outer;
	int speakVolume;

    TtsProgressListener(TtsHolder outer_) {
    	super();
    	outer = outer_;
		// TTS volume: 95% of the maximum
    	speakVolume = (int)(0.95f * outer.service.audioManager.getStreamMaxVolume(
				outer.service.soundStream));
    }
   
	public void onDone(String id) {
		// Only the second utterance ends the sequence (also when it fails), so volume and TTS are
		// kept between the two.
		if(id.equals("tts_text2_id")) {
			// restore volume and release TTS
			outer.service.audioManager.setStreamVolume(outer.service.soundStream, outer.service.savedVolume, 0);   
			outer.service.tts.shutdown();
			outer.service.tts = null;
		} 
	}
	
	public void onError(String id) {
		outer.service.logLine("TEXTOSPEECH ERROR: id = " + id);
		// A failed second utterance ends the sequence too.
		onDone(id);
	}
	
	public void onStart(String id) {
		// Volume is raised only when the first utterance starts.
		if(id.equals("tts_text1_id")) {
			outer.service.audioManager.setStreamVolume(outer.service.soundStream, speakVolume, 0);
		}
	}

	/**
	 * Voice and getVoices exist only from API 21.
	 */
	@SuppressLint("NewApi")
	public void onError(String id, int error) {
		outer.service.logLine("");
		outer.service.logLine("TEXTOSPEECH ERROR: id = "+id+" code = "+error);
		outer.service.logWithTime("Available Voices");
		Set<Voice> voices = outer.service.tts.getVoices();
		Iterator<Voice> itr = voices.iterator();
		while(itr.hasNext()){
			Voice v = itr.next();   
			String name = v.getName();
			outer.service.logLine(name);
	    }
		outer.service.logLine("");
		onDone(id);
	}
}
