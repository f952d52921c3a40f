package com.pridetia.quranaudiolengkap30juz;

import android.os.AsyncTask;

/**
 * A background lookup of one track's details for the info dialog: StreamInfoTask for a live
 * stream, AssetMetadataTask for an asset and FileMetadataTask for a file. Screens keep the one
 * that runs in a field of this type, so that closing the dialog can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
