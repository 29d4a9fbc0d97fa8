package com.garvaro;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio243371$19 implements Runnable
{
	final Audio243371 this$0;

	Audio243371$19(Audio243371 audio243371)
	{
		this$0 = audio243371;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
