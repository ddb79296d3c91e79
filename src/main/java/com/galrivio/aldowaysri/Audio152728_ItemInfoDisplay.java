/*
 * Shows an AudioItem's own title and description in dialog 2 without fetched tags. It closes
 * dialog 3, cancels any track-info task and sets artist, album, year and shoutcast to empty
 * strings before showing the dialog.
 */
package com.galrivio.aldowaysri;

final class Audio152728_ItemInfoDisplay implements Runnable {
	Audio152728_ItemInfoDisplay(Audio152728 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	private final Audio152728 owner;
	private final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		owner.cancelTrackInfoTask();
		owner.clearCachedLoadingTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.clearCachedTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
	
}
