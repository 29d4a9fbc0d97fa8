package com.garvaro;

/**
 * Fills the track info fields for one item from fetched details, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio243371$17 implements DetailsCallback
{
	final Audio243371 this$0;
	final AudioItem item;

	Audio243371$17(Audio243371 audio243371, AudioItem audioitem)
	{
		this$0 = audio243371;
		item = audioitem;
	}

	@Override
	public final void onDetails(AudioInfo trackdetails)
	{
		this$0.removeDialog(3);
		Audio243371.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		// Missing details leave artist, album and year empty rather than holding values from an
		// earlier track.
		if(trackdetails != null)
		{
			this$0.trackInfoArtist = trackdetails.artist;
			this$0.trackInfoAlbum = trackdetails.album;
			this$0.trackInfoYear = trackdetails.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared here because this path has no value to show in it.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio243371.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio243371.access$5500(this$0);
		this$0.showDialog(2);
	}
}
