package c.e.a.c.n0;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.util.UUID;

/** Stand-in for ExoPlayer 2.10's FrameworkMediaDrm: the framework's MediaDrm for a DRM scheme. */
public final class t {

    private final MediaDrm mediaDrm;

    private t(MediaDrm mediaDrm) {
        this.mediaDrm = mediaDrm;
    }

    /** newInstance: fails with reason 1 when the device lacks the scheme, 2 when MediaDrm can't be made. */
    public static t w(UUID uuid) throws x {
        try {
            return new t(new MediaDrm(uuid));
        } catch (UnsupportedSchemeException e) {
            throw new x(1, e);
        } catch (Exception e) {
            throw new x(2, e);
        }
    }

    /** release */
    public void x() {
        mediaDrm.release();
    }
}
