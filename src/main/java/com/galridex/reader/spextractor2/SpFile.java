/*
 * Holds a Format together with its URL, with equality and hashing over both fields, each of which
 * may be null.
 */
package com.galridex.reader.spextractor2;

public class SpFile {

    private Format format;
    private String url = "";

    /**
     * Package-private, so only code in this package can create instances.
     */
    SpFile(Format format, String url) {
        this.format = format;
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpFile ytFile = (SpFile) o;

        if (format != null ? !format.equals(ytFile.format) : ytFile.format != null) return false;
        return url != null ? url.equals(ytFile.url) : ytFile.url == null;

    }

    public Format getFormat() {
        return format;
    }

    /**
     * Deprecated alias that returns the same field as getFormat.
     */
    @Deprecated public Format getMeta() {
        return format;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Standard 31-multiplier hash that matches equals, with 0 for a null field.
     */
    @Override public int hashCode() {
        int result = format != null ? format.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return "YtFile{" +
                "format=" + format +
                ", url='" + url + '\'' +
                '}';
    }
}
