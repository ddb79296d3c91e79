package com.galrivio.aldowaysri;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
  extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePref;

  @Override
  public final void a() {

    if (a == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }

    // Inflate the preference screen and install it if it changed.
    //
    PreferenceScreen screen =
      a.a (d_3, b());

    PreferenceManager prefManager = a;

    boolean screenChanged;

    // Only a different screen replaces the installed one. Re-inflating the same screen leaves
    // screenChanged false and posts nothing.
    if (screen != prefManager.c) {
      if (prefManager.c != null) {
        prefManager.c.l();
      }

      prefManager.c = screen;

      screenChanged = true;
    } else {
      screenChanged = false;
    }

    if (screenChanged && screen != null) {
      b = true;

      // The hasMessages check keeps at most one message 1 pending.
      if (c && !e.hasMessages(1)) {
        e.obtainMessage(1).sendToTarget();
      }
    }

    // onResume dereferences this, so the screen must contain a ListPreference keyed
    // DEFAULT_PLAY_MODE.
    playModePref =
      (ListPreference) b().c("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();

    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(getActivity());

    if (prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The listener is off while paused, so the play-mode display is refreshed here to catch
    // changes made meanwhile.
    playModePref.a ((CharSequence) playModePref.f().toString());

    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(getActivity());

    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener (this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // Only ListPreferences are updated. Other keys, and keys not on this screen, are ignored.
    Preference preference = a(key);

    if (preference instanceof ListPreference) {
      preference.a (((ListPreference)preference).f());
    }
  }
}
