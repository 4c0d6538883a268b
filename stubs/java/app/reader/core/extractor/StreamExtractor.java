package app.reader.core.extractor;

import android.os.Handler;
import android.os.Looper;

import com.galridex.reader.spextractor.model.SPMedia;
import com.galridex.reader.spextractor.model.SPMeta;
import com.galridex.reader.spextractor.model.SPSubtitles;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the stream extractor that reads a video site's pages for a video's stream URLs. That site can't be
 * had here, so every extraction reports failure through the callback (on the main looper, as the extractor
 * delivers its results), and the caller takes its own fallback. Only a test's own call to answerNextForTest() gives
 * the next extraction streams (as the site would list a live class's stream); nothing in the app calls it.
 */
public class StreamExtractor {

    public interface Callback {
        void onExtracted(List<SPMedia> videoStreams, List<SPMedia> muxedStreams, List<SPSubtitles> subtitles,
                         SPMeta meta);

        void onFailed(ExtractionException exception);
    }

    private static List<SPMedia> nextStreams;

    private final Callback callback;
    private Handler handler;

    /** Test-only switch: the next extraction answers these streams (video with audio, each with its height). */
    public static synchronized void answerNextForTest(List<SPMedia> streams) {
        nextStreams = streams;
    }

    private static synchronized List<SPMedia> takeNextStreams() {
        List<SPMedia> streams = nextStreams;
        nextStreams = null;
        return streams;
    }

    public StreamExtractor(Callback callback) {
        this.callback = callback;
    }

    /** Prepares the extractor: its results are delivered on the main looper. */
    public void initialize() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void extract(final String videoId) {
        if (handler == null) {
            initialize();
        }
        final List<SPMedia> streams = takeNextStreams();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (streams != null) {
                    callback.onExtracted(new ArrayList<SPMedia>(), streams, new ArrayList<SPSubtitles>(), new SPMeta());
                    return;
                }
                callback.onFailed(new ExtractionException("No stream extraction here for video " + videoId));
            }
        });
    }
}
