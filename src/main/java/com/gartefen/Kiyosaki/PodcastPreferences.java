/*
 * Settings screen built from the podcast_prefs XML, plus a static reader for the default play mode
 * kept in the app's default shared preferences. onCreate loads the screen and keeps a reference to
 * the DEFAULT_PLAY_MODE list. onResume shows that list's chosen entry as its summary and starts
 * listening for changes, and onStop stops listening, so list summaries follow edits only between
 * those two calls.
 */
package com.gartefen.Kiyosaki;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    public static  PlayMode getDefaultPlayMode(Context context) {
        // STREAM is used when no value is stored; a stored name that matches no PlayMode constant
        // makes valueOf throw.
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultPreferences != null) {
            playMode = PlayMode.valueOf(defaultPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }

    @Override // com.actionbarsherlock.app.SherlockPreferenceActivity, android.preference.PreferenceActivity
    protected  void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.podcast_prefs);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActionBarHelper.configure(bar, true, false);
            ActionBarHelper.setTitle(bar, getString(R.string.app_name));
            bar.setHomeButtonEnabled(false);
        }
        PreferenceScreen prefScreen = getPreferenceScreen();
        // This key must match the ListPreference in the XML and the key that getDefaultPlayMode
        // reads.
        this.playModePreference = (ListPreference) prefScreen.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override // android.preference.PreferenceActivity, android.app.Activity
    protected  void onResume() {
        super.onResume();
        // Refreshed on every resume, because changes made while the listener was unregistered
        // would otherwise leave an old summary.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public  void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // Only list preferences get their displayed entry as the summary; other keys are
            // ignored.
            pref.setSummary(listPref.getEntry());
        }
    }

    @Override // android.preference.PreferenceActivity, android.app.Activity
    protected  void onStart() {
        super.onStart();
    }

    @Override // android.preference.PreferenceActivity, android.app.Activity
    protected  void onStop() {
        super.onStop();
        // Unregistering here matches the registration in onResume.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        ActivityHooks.onStop(this);
    }
}
