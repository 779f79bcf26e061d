/*
 * Runs on a worker thread and fetches a sample clip for an iSpeech language into filePath, with
 * the deck speed converted through TtsManager.mapVoiceIndex.
 */
package com.elrarix.flashcards.features.tts;

class ISpeechDownloader implements Runnable {
	final TtsActivity activity;
	final TtsManager.TtsLanguage language;
	final int speed;
	final String sentence;
	final String filePath, fileName;
	
	ISpeechDownloader(TtsActivity activity, TtsManager.TtsLanguage iSpeech, int speed, String sentence, String filePath, String fileName) {
		this.activity = activity;
		this.language = iSpeech;
		this.speed = speed;
		this.sentence = sentence;
		this.filePath = filePath;
		this.fileName = fileName;
	}
	
	@Override
	public void run() {
		boolean success = TtsManager.downloadIspeech(language.voiceId, TtsManager.mapVoiceIndex(speed), sentence, filePath);
		// Playback is posted to the main handler only if the fetch succeeded and the activity's
		// currentFileName still names this file, so a newer sample request keeps this stale one
		// silent.
		if (success && fileName.equals(activity.currentFileName)) TtsActivity.globals.helper.getHandler().post(new ISpeechPlayer(this));
	}
}
