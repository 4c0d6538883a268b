package com.google.android.exoplayer2.util;

import android.util.Pair;

/** Stand-in for ExoPlayer 2.10's ErrorMessageProvider: the message a player view shows for an error. */
public interface ErrorMessageProvider<T extends Throwable> {

    /** An error code and the message. */
    Pair<Integer, String> getErrorMessage(T throwable);
}
