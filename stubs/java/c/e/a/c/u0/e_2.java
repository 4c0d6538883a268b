package c.e.a.c.u0;

import c.e.a.c.s0.q0;

/**
 * Stand-in for ExoPlayer 2.10's MappedTrackSelector: maps the track groups of the playing window to renderer
 * types. The stand-in player has no renderers, so it selects no tracks; the mapped track info says which renderer
 * types have tracks.
 */
public abstract class e_2 {

    private a_2 currentMappedTrackInfo;

    /** getCurrentMappedTrackInfo: null until the player has tracks. */
    public final a_2 g() {
        return currentMappedTrackInfo;
    }

    /** The player hands over the track groups of the window it plays. */
    public final i_2 selectTracks(q0 trackGroups) {
        currentMappedTrackInfo = new a_2(trackGroups);
        return new i_2();
    }

    /** Stand-in for MappedTrackSelector.MappedTrackInfo. */
    public static final class a_2 {

        private final q0 trackGroups;

        a_2(q0 trackGroups) {
            this.trackGroups = trackGroups;
        }

        /**
         * getTypeSupport for a track type (1 audio, 2 video, 3 text): 3 (playable tracks) when the window has tracks
         * of that type, else 0 (no tracks).
         */
        public int j(int trackType) {
            String prefix = trackType == 1 ? "audio/" : trackType == 2 ? "video/" : trackType == 3 ? "text/" : null;
            for (int i = 0; prefix != null && i < trackGroups.length; i++) {
                if (trackGroups.getMimeType(i).startsWith(prefix)) {
                    return 3;
                }
            }
            return 0;
        }
    }
}
