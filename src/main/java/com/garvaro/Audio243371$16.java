package com.garvaro;

/**
 * Track info callback that hands results for one item back to the owning Audio243371.
 */
final class Audio243371$16 implements TrackInfoLoader.TrackCallback
{
	final Audio243371 this$0;
	final AudioItem item;

	Audio243371$16(Audio243371 audio243371, AudioItem audioitem)
	{
		this$0 = audio243371;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackStats trackinfo)
	{
		Audio243371.access$3300(this$0, item, trackinfo);
	}

	@Override
	public final void onResult(String s, int i)
	{
		// Only results with code -3 or -1 store the returned text in lastHtml; other codes leave
		// it unchanged.
		if(i == -3 || i == -1)
			this$0.lastHtml = s;
	}
}
