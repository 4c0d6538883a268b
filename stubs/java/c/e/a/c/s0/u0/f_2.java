package c.e.a.c.s0.u0;

import android.net.Uri;

import c.e.a.c.j0;
import c.e.a.c.v0.ParsingLoadable;
import c.e.a.c.v0.k;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.10's DashMediaSource: a DASH stream; preparing loads and parses its manifest. */
public final class f_2 implements c.e.a.c.s0.d0 {

    private final Uri manifestUri;
    private final k.a_2 dataSourceFactory;
    private final ParsingLoadable.Parser<? extends j0> manifestParser;

    private f_2(Uri manifestUri, k.a_2 dataSourceFactory, ParsingLoadable.Parser<? extends j0> manifestParser) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
        this.manifestParser = manifestParser;
    }

    @Override
    public j0 prepareSource() throws IOException {
        return ParsingLoadable.load(dataSourceFactory.createDataSource(), manifestParser, manifestUri);
    }

    /** Stand-in for DashMediaSource.Factory. */
    public static final class d_2 {

        private final k.a_2 dataSourceFactory;
        private ParsingLoadable.Parser<? extends j0> manifestParser = new c.e.a.c.s0.u0.l.c_2();

        public d_2(k.a_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** setManifestParser */
        public d_2 d(ParsingLoadable.Parser<? extends j0> manifestParser) {
            this.manifestParser = manifestParser;
            return this;
        }

        /** createMediaSource */
        public f_2 b(Uri manifestUri) {
            return new f_2(manifestUri, dataSourceFactory, manifestParser);
        }
    }
}
