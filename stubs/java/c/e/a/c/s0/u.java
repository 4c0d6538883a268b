package c.e.a.c.s0;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for ExoPlayer 2.10's ConcatenatingMediaSource: the windows of its sources, one after another. */
public class u implements d0 {

    private final d0[] sources;

    public u(d0... sources) {
        this.sources = sources.clone();
    }

    @Override
    public c.e.a.c.j0 prepareSource() throws IOException {
        List<c.e.a.c.j0> parts = new ArrayList<>();
        for (d0 source : sources) {
            parts.add(source.prepareSource());
        }
        return new c.e.a.c.j0(parts);
    }
}
