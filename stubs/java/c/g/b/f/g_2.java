package c.g.b.f;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/**
 * Stand-in for the data source factory the app makes for the video player with a transfer listener (the shape of
 * ExoPlayer 2.10's DefaultDataSourceFactory(context, listener, baseFactory)).
 */
public class g_2 extends DefaultDataSourceFactory {

    public g_2(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        super(context, listener, baseDataSourceFactory);
    }
}
