package com.google.android.exoplayer2.trackselection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for ExoPlayer 2.10's DefaultTrackSelector. The stand-in player has no renderers to select tracks for,
 * so the track selection factory is not used.
 */
public class DefaultTrackSelector extends com.google.android.exoplayer2.trackselection.MappingTrackSelector {

    private Parameters parameters = new Parameters();

    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * Stand-in for DefaultTrackSelector.Parameters: the track preferences, kept across activity recreation. The
     * stand-in selects no tracks, so it holds the preferences only.
     */
    public static final class Parameters implements Parcelable {

        public static final Creator<Parameters> CREATOR = new Creator<Parameters>() {
            @Override
            public Parameters createFromParcel(Parcel source) {
                return new Parameters(source.readString());
            }

            @Override
            public Parameters[] newArray(int size) {
                return new Parameters[size];
            }
        };

        /** The preferred language of text tracks (captions), or null for none. */
        final String preferredTextLanguage;

        Parameters() {
            this(null);
        }

        Parameters(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(preferredTextLanguage);
        }
    }

    /** Stand-in for DefaultTrackSelector.ParametersBuilder. */
    public static final class ParametersBuilder {

        private String preferredTextLanguage;

        public ParametersBuilder setPreferredTextLanguage(String language) {
            this.preferredTextLanguage = language;
            return this;
        }

        public Parameters build() {
            return new Parameters(preferredTextLanguage);
        }
    }
}
