package backend;

/**
 * The backend stand-in's paths for the eBook readers: samples, downloaded books, tables of contents, bookmarks, highlights and the last-read position.
 */
final class Reader {

    private Reader() {
    }

    static void register(final Backend backend) {
    }
}
