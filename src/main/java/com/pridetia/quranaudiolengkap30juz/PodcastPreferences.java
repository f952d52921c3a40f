package com.pridetia.quranaudiolengkap30juz;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player type preference, kept in the default SharedPreferences under "player_type".
 */
public class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
