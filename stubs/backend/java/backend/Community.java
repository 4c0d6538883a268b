package backend;

/**
 * The backend stand-in's paths for discussions, comments, hashtags, reports of abuse, blogs and their RSS items, bookmarks and the help pages.
 */
final class Community {

    private Community() {
    }

    static void register(final Backend backend) {
    }
}
