package com.galridex.reader.spextractor.model;

/** Stand-in for the stream extractor's subtitle track entry; the app reads none of its members. */
public class SPSubtitles {
}
