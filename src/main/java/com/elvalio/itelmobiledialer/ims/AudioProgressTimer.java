/*
 * Counts down the note's remaining play time with a tick every 500 ms, and on each tick shows the
 * player's current position in the note's bubble.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.CountDownTimer;

/** While a voice note plays, its time counts up in its bubble, twice a second. */
final class AudioProgressTimer extends CountDownTimer
{
	final SendMessageActivity.AudioPlayer player;
	final SendMessageActivity.AudioMessage audioMessage;

	AudioProgressTimer(SendMessageActivity.AudioPlayer player, long remainingMs, int startMs,
			SendMessageActivity.AudioMessage audioMessage)
	{
		// The total is the remaining play time, so ticks stop near the note's end; 500 ms gives
		// the two updates a second.
		super(remainingMs, 500);
		this.player = player;
		this.audioMessage = audioMessage;
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		audioMessage.updateDurationText(player.getCurrentPosition());
	}

	@Override
	public void onFinish()
	{
	}
}
