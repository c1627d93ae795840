/*
 * Called by the media player when a voice note ends. It stops the note through the shared
 * AudioPlayer, then resets the note's stored position to 0 so the next play starts over.
 */
package com.elvalio.itelmobiledialer.ims;

import android.media.MediaPlayer;

/** A voice note played to its end: it stops and starts over from the beginning next time. */
final class AudioCompletionListener implements MediaPlayer.OnCompletionListener
{
	final SendMessageActivity.AudioPlayer player;
	final SendMessageActivity.AudioMessage audioMessage;

	AudioCompletionListener(SendMessageActivity.AudioPlayer player, SendMessageActivity.AudioMessage audioMessage)
	{
		this.player = player;
		this.audioMessage = audioMessage;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		player.stopPlayback(audioMessage);
		audioMessage.setPosition(0);
	}
}
