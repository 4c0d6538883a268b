package com.google.android.exoplayer2.drm;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer 2.10's DefaultDrmSessionManager: opens DRM sessions for the player with a MediaDrm and a
 * license callback. The stand-in player decrypts nothing, so it opens none.
 */
public final class DefaultDrmSessionManager<T> {

    private final UUID uuid;
    private final FrameworkMediaDrm mediaDrm;
    private final HttpMediaDrmCallback callback;
    private final boolean multiSession;

    public DefaultDrmSessionManager(UUID uuid, FrameworkMediaDrm mediaDrm, HttpMediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters,
             boolean multiSession) {
        this.uuid = uuid;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
        this.multiSession = multiSession;
    }
}
