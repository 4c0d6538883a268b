package app.reader.core.extractor;

/** Stand-in for the stream extractor's failure: why no stream could be had for a video. */
public class ExtractionException extends Exception {

    public ExtractionException(String message) {
        super(message);
    }
}
