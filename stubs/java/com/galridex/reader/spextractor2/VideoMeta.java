package com.galridex.reader.spextractor2;

/** Stand-in for the second extractor's video details; the app reads none of them. */
public class VideoMeta {
}
