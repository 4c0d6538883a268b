package c.e.a.c.n0;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer 2.10's DefaultDrmSessionManager: opens DRM sessions for the player with a MediaDrm and a
 * license callback. The stand-in player decrypts nothing, so it opens none.
 */
public final class l<T> {

    private final UUID uuid;
    private final t mediaDrm;
    private final u callback;
    private final boolean multiSession;

    public l(UUID uuid, t mediaDrm, u callback, HashMap<String, String> optionalKeyRequestParameters,
             boolean multiSession) {
        this.uuid = uuid;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
        this.multiSession = multiSession;
    }
}
