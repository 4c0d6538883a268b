package c.e.a.c.u0;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for ExoPlayer 2.10's DefaultTrackSelector. The stand-in player has no renderers to select tracks for,
 * so the track selection factory is not used.
 */
public class c_2 extends c.e.a.c.u0.e_2 {

    private d_2 parameters = new d_2();

    public c_2(h_2.a_2 trackSelectionFactory) {
    }

    /** setParameters */
    public void J(d_2 parameters) {
        this.parameters = parameters;
    }

    /** getParameters */
    public d_2 v() {
        return parameters;
    }

    /**
     * Stand-in for DefaultTrackSelector.Parameters: the track preferences, kept across activity recreation. The
     * stand-in selects no tracks, so it holds the preferences only.
     */
    public static final class d_2 implements Parcelable {

        public static final Creator<d_2> CREATOR = new Creator<d_2>() {
            @Override
            public d_2 createFromParcel(Parcel source) {
                return new d_2(source.readString());
            }

            @Override
            public d_2[] newArray(int size) {
                return new d_2[size];
            }
        };

        /** The preferred language of text tracks (captions), or null for none. */
        final String preferredTextLanguage;

        d_2() {
            this(null);
        }

        d_2(String preferredTextLanguage) {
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
    public static final class e_2 {

        private String preferredTextLanguage;

        public e_2 setPreferredTextLanguage(String language) {
            this.preferredTextLanguage = language;
            return this;
        }

        /** build */
        public d_2 a() {
            return new d_2(preferredTextLanguage);
        }
    }
}
