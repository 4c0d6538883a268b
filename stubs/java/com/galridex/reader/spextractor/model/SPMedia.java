package com.galridex.reader.spextractor.model;

/** Stand-in for the stream extractor's media stream entry: its URL, format tag (itag) and video height. */
public class SPMedia {

    private final String url;
    private final int itag;
    private final int height;

    public SPMedia(String url, int itag, int height) {
        this.url = url;
        this.itag = itag;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getItag() {
        return itag;
    }

    public int getHeight() {
        return height;
    }
}
