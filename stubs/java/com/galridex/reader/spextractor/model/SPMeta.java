package com.galridex.reader.spextractor.model;

/** Stand-in for the stream extractor's video details; the app reads none of them. */
public class SPMeta {
}
