/*
 * Main-thread task that plays the file its downloader wrote, using the activity's single
 * MediaPlayer.
 */
package com.elrarix.flashcards.features.tts;

class ISpeechPlayer implements Runnable {
	final ISpeechDownloader downloader;
	ISpeechPlayer(ISpeechDownloader downloader) { this.downloader = downloader; }
	@Override public void run() { downloader.activity.playFile(downloader.filePath); }
}
