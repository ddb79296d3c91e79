/*
 * Hosts the preferences fragment in an activity with a toolbar whose up arrow closes it, and gives
 * other code the stored default play mode.
 */
package com.galrivio.aldowaysri;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  protected Toolbar toolbar;

  /**
   * Reads DEFAULT_PLAY_MODE from the default shared preferences and falls back to STREAM when
   * unset; a stored value must name a PlayMode constant, or valueOf throws.
   */
  public static PlayMode getDefaultPlayMode(Context context) {
    PlayMode playMode =
      PlayMode.STREAM;

    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(context);

    if (prefs != null) {
      playMode =
        PlayMode.valueOf(
          prefs.getString(
            "DEFAULT_PLAY_MODE", PlayMode.STREAM.name()
          )
        );
    }

    return playMode;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.podcast_preferences_layout);

    // The fragment fills the podcast_pref_content container; replace swaps out any fragment
    // already there.
    getSupportFragmentManager()
      .beginTransaction()
      .replace (R.id.podcast_pref_content, new PodcastPreferencesFragment())
      .commit();

    // If the layout has no toolbar, the action bar set up below is whichever one the theme
    // provides, if any.
    toolbar = findViewById(R.id.toolbar);

    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.show();

      actionBar.setDisplayShowCustomEnabled (false);
      actionBar.setDisplayShowTitleEnabled (true);

      actionBar.setDisplayShowHomeEnabled (true);
      actionBar.setDisplayHomeAsUpEnabled (true);
      actionBar.setTitle (R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // The up arrow finishes the activity, and the item is still passed to super.
    if (menuItem.getItemId() == android.R.id.home) {
      finish();
    }

    return super.onOptionsItemSelected (menuItem);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();

    // AdHelper is told each time the activity stops.
    AdHelper.onActivityStop(this);
  }
}
