package c.e.a.c.s0.w0;

import android.net.Uri;

import c.e.a.c.j0;
import c.e.a.c.v0.ParsingLoadable;
import c.e.a.c.v0.k;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.10's SsMediaSource: a SmoothStreaming stream; preparing loads and parses its manifest
 * (an .ism/.isml URI gets "/Manifest" appended, as ExoPlayer does).
 */
public final class e_2 implements c.e.a.c.s0.d0 {

    private final Uri manifestUri;
    private final k.a_2 dataSourceFactory;
    private final ParsingLoadable.Parser<? extends j0> manifestParser;

    private e_2(Uri manifestUri, k.a_2 dataSourceFactory, ParsingLoadable.Parser<? extends j0> manifestParser) {
        String path = manifestUri.getPath();
        this.manifestUri = path != null && path.toLowerCase(java.util.Locale.US).matches(".*\\.isml?")
                ? manifestUri.buildUpon().appendPath("Manifest").build() : manifestUri;
        this.dataSourceFactory = dataSourceFactory;
        this.manifestParser = manifestParser;
    }

    @Override
    public j0 prepareSource() throws IOException {
        return ParsingLoadable.load(dataSourceFactory.createDataSource(), manifestParser, manifestUri);
    }

    /** Stand-in for SsMediaSource.Factory. */
    public static final class b_2 {

        private final k.a_2 dataSourceFactory;
        private ParsingLoadable.Parser<? extends j0> manifestParser = new c.e.a.c.s0.w0.f.b_2();

        public b_2(k.a_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** setManifestParser */
        public b_2 d(ParsingLoadable.Parser<? extends j0> manifestParser) {
            this.manifestParser = manifestParser;
            return this;
        }

        /** createMediaSource */
        public e_2 b(Uri manifestUri) {
            return new e_2(manifestUri, dataSourceFactory, manifestParser);
        }
    }
}
