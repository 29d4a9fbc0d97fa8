package com.garvaro;

/**
 * Shows dialog 2 with only the item's own title and description, and every fetched field left
 * empty.
 */
final class Audio243371$18 implements Runnable
{
	final Audio243371 this$0;
	final AudioItem item;

	Audio243371$18(Audio243371 audio243371, AudioItem audioitem)
	{
		this$0 = audio243371;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio243371.access$5300(this$0);
		Audio243371.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio243371.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
