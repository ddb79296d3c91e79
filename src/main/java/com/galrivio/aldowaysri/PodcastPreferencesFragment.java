/*
 * Shows the preference screen from podcast_preferences and keeps each list preference's summary
 * set to its chosen entry, listening for preference changes only while resumed.
 */
package com.galrivio.aldowaysri;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment
  extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePref;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Inflate the preference screen and install it.
    setPreferencesFromResource(R.xml.podcast_preferences, rootKey);

    // The screen must contain a ListPreference under this key, since onResume uses it without a
    // null check.
    playModePref =
      (ListPreference) findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();

    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(getActivity());

    if (prefs != null) {
      // Pairs with the registration in onResume, so the listener is active only between resume and
      // pause.
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Refreshed on each resume because changes made while paused reach no listener.
    playModePref.setSummary (playModePref.getEntry().toString());

    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(getActivity());

    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener (this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // A key not on this screen gives null, which fails the instanceof check and is ignored.
    Preference preference = findPreference(key);

    if (preference instanceof ListPreference) {
      preference.setSummary (((ListPreference)preference).getEntry());
    }
  }
}
