package com.pridetia.quranaudiolengkap30juz;

/**
 * How the player gets remote tracks (the player type preference, see PodcastPreferences).
 */
public enum PlayerType {
    STREAM
}
