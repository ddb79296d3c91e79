/*
 * Takes the result of a TrackInfoTask for one AudioItem and copies the item's title and
 * description, plus any fetched artist, album and year, into the owning Audio152728 before showing
 * dialog 2.
 */
package com.galrivio.aldowaysri;

final class Audio152728_FileTagsListener implements TrackInfoTask.Listener {
	Audio152728_FileTagsListener(Audio152728 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	private final Audio152728 owner;
	private final AudioItem item;

	@Override
	public final void onTrackInfoReady(String path, final AudioInfo meta) {
		owner.removeDialog( 3 );
		owner.cancelTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null meta gives empty strings rather than null for artist, album and year, the same
		// values Audio152728_ItemInfoDisplay sets.
		if( meta != null ) {
        	owner.trackInfoArtist = meta.artist;
        	owner.trackInfoAlbum = meta.album;
        	owner.trackInfoYear = meta.year;
        }
        else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
        }
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// All the track-info fields are set before the cached copies are cleared and dialog 2 is
		// shown.
		owner.clearCachedTrackInfo();
		owner.showingTrackInfo = true;
		owner.clearCachedLoadingTrackInfo();
		owner.showDialog( 2 );
	}
	
}
