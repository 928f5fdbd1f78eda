/*
 * Stores only the service; subclasses implement onInit, which TextToSpeech calls once its engine
 * is set up.
 */
package com.cyratia.service;

import android.speech.tts.TextToSpeech;

/**
 * Init listener of the service's TextToSpeech; TtsProgressListener reaches the service through it.
 */
abstract class TtsHolder implements TextToSpeech.OnInitListener {
	final DataService service;

	TtsHolder(DataService service_) {
		service = service_;
	}
}
