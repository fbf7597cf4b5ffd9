/*
 * Builds a one-entry settings screen in code and offers a static reader for its value, so other
 * screens get the chosen PlayerType without opening this screen. Both sides meet in the default
 * shared preferences under KEY_PLAYER_TYPE.
 */
package com.ixlerel.dev33120.app971323;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * The podcasts' settings screen: how an episode that is not downloaded yet is played (streamed, or
 * downloaded first).
 */
public class PodcastPreferences extends PreferenceActivity {

    static final String KEY_PLAYER_TYPE = "player_type";

    /** The player type chosen on this screen; STREAM until one is chosen. */
    public static PlayerType getPlayerType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // A stored name that is not a PlayerType constant makes valueOf throw, and the reader
            // then falls back to STREAM.
            return PlayerType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        ListPreference playerType = new ListPreference(this);
        playerType.setKey(KEY_PLAYER_TYPE);
        playerType.setTitle(R.string.pref_player_type);
        playerType.setDialogTitle(R.string.pref_player_type);
        playerType.setEntries(R.array.pref_player_type_names);
        // The values are enum names so that getPlayerType can parse them; their order must match
        // pref_player_type_names.
        playerType.setEntryValues(new CharSequence[]{PlayerType.STREAM.name(), PlayerType.DOWNLOAD.name()});
        playerType.setDefaultValue(PlayerType.STREAM.name());
        // ListPreference replaces %s in the summary with the name of the chosen entry.
        playerType.setSummary("%s");
        screen.addPreference(playerType);
        setPreferenceScreen(screen);
    }
}
