package com.mivorio.dev603083.app934728;

import android.os.AsyncTask;

/**
 * Common type of the background tasks that look up track or stream info for the track info
 * dialog, so a screen can keep and cancel whichever one is running.
 */
abstract class InfoLoaderTask<P, R> extends AsyncTask<P, Void, R> {
}
