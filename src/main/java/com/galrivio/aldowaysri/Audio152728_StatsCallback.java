package com.galrivio.aldowaysri;

/**
 * Hands loaded track info to the owner.
 */
final class Audio152728_StatsCallback implements TrackInfoFetcher.LoadCallback {
	Audio152728_StatsCallback(Audio152728 owner, AudioItem item) {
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
		// The user is told in every case. Only an HTTP error or a page that is no stats page keeps the returned html in lastHtml. Other errors are dropped.
		if ( (error == TrackInfoFetcher.ERROR_HTTP) || (error == TrackInfoFetcher.ERROR_NOT_STATS) )
			owner.lastHtml = html;
		owner.cancelTrackInfoTask();
		new Audio152728_InfoFailedNotice( owner ).run();
	}
	
}
