package com.galrivio.aldowaysri;

/**
 * Hands loaded track info to the owner.
 */
final class Audio152728$16 implements TrackInfoFetcher.LoadCallback {
	Audio152728$16(Audio152728 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio152728 owner;
	private final AudioItem item;

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackInfoError(String html, int error) {
		// The user is told in every case. Only errors -3 and -1 keep the returned html in lastHtml. Other errors are dropped.
		if ( (error == -3) || (error == -1) )
			owner.lastHtml = html;
		owner.cancelTrackInfoTask();
		new Audio152728$19( owner ).run();
	}
	
}
