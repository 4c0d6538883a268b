package c.e.a.c;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2.10's DefaultRenderersFactory (extension renderer mode: 0 off, 1 on, 2 preferred). The
 * stand-in player renders nothing, so it makes no renderers from it.
 */
public class i_2 {

    public i_2(Context context, int extensionRendererMode) {
    }
}
