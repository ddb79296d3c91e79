/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.galrivio.aldowaysri;

import android.widget.Toast;

final class Audio152728_InfoFailedNotice implements Runnable {
	Audio152728_InfoFailedNotice(Audio152728 owner) {
		this.owner = owner;
	}
	
	private final Audio152728 owner;

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
	
}
