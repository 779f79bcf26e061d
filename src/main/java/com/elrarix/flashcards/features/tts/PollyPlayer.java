/*
 * Main-thread task that plays the file its downloader wrote, using the activity's single
 * MediaPlayer.
 */
package com.elrarix.flashcards.features.tts;

class PollyPlayer implements Runnable {
	final PollyDownloader downloader;
	PollyPlayer(PollyDownloader downloader) { this.downloader = downloader; }
	@Override public void run() { downloader.activity.playFile(downloader.filePath); }
}
