/*
 * An immutable value compared by all three fields, so equal formats are interchangeable as set
 * members or map keys.
 */
package com.galridex.reader.spextractor2;

/** The stream format of an SpFile: its format tag (itag), file extension and video height. */
public class Format {

    private final int itag;
    private final String ext;
    private final int height;

    /**
     * Package-private: only code in this package creates formats.
     */
    Format(int itag, String ext, int height) {
        this.itag = itag;
        this.ext = ext;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Format format = (Format) o;

        if (itag != format.itag) return false;
        if (height != format.height) return false;
        // Two null extensions count as equal.
        return ext != null ? ext.equals(format.ext) : format.ext == null;
    }

    @Override
    public int hashCode() {
        int result = itag;
        // For itag 18, ext null and height 360, this gives 31*18+0=558, then 31*558+360=17658.
        result = 31 * result + (ext != null ? ext.hashCode() : 0);
        result = 31 * result + height;
        return result;
    }

    @Override
    public String toString() {
        return "Format{itag=" + itag + ", ext='" + ext + "', height=" + height + '}';
    }
}
