/*
 * Runs on a worker thread and synthesizes a Polly sample for one voice's language and gender codes
 * into filePath, with the speed converted through TtsManager.toPollyRate.
 */
package com.elrarix.flashcards.features.tts;

import polly.PollyApi;

class PollyDownloader implements Runnable {
	final TtsActivity activity;
	final TtsManager.TtsVoice voice;
	final int speed;
	final String sentence;
	final String filePath, fileName;
	
	PollyDownloader(TtsActivity activity, TtsManager.TtsVoice voice, int speed, String sentence, String filePath, String fileName) {
		this.activity = activity;
		this.voice = voice;
		this.speed = speed;
		this.sentence = sentence;
		this.filePath = filePath;
		this.fileName = fileName;
	}
	
	@Override
	public void run() {
		boolean success = PollyApi.synthesize(voice.languageCode, voice.genderCode, TtsManager.toPollyRate(speed), sentence, filePath);
		// Playback is posted to the main handler only on success and only while currentFileName
		// still matches, so a later sample request silences this one, though its file stays
		// cached.
		if (success && fileName.equals(activity.currentFileName)) TtsActivity.globals.helper.getHandler().post(new PollyPlayer(this));
	}
}
