package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Stand-in for ExoPlayer 2.10's MappingTrackSelector: maps the track groups of the playing window to renderer
 * types. The stand-in player has no renderers, so it selects no tracks; the mapped track info says which renderer
 * types have tracks.
 */
public abstract class MappingTrackSelector {

    private MappedTrackInfo currentMappedTrackInfo;

    /** Null until the player has tracks. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /** The player hands over the track groups of the window it plays. */
    public final TrackSelectionArray selectTracks(TrackGroupArray trackGroups) {
        currentMappedTrackInfo = new MappedTrackInfo(trackGroups);
        return new TrackSelectionArray();
    }

    /** Stand-in for MappingTrackSelector.MappedTrackInfo. */
    public static final class MappedTrackInfo {

        private final TrackGroupArray trackGroups;

        MappedTrackInfo(TrackGroupArray trackGroups) {
            this.trackGroups = trackGroups;
        }

        /**
         * For a track type (1 audio, 2 video, 3 text): 3 (playable tracks) when the window has tracks
         * of that type, else 0 (no tracks).
         */
        public int getTypeSupport(int trackType) {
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
