package c.e.a.c.w0;

import android.util.Pair;

/** Stand-in for ExoPlayer 2.10's ErrorMessageProvider: the message a player view shows for an error. */
public interface k<T extends Throwable> {

    /** getErrorMessage: an error code and the message. */
    Pair<Integer, String> a(T throwable);
}
