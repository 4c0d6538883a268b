package backend;

/**
 * The backend stand-in's paths for home, wishlist, notifications, the eBook and video libraries, affiliate links and codes, refer and earn, help and contact pages.
 */
final class Library {

    private Library() {
    }

    static void register(final Backend backend) {
    }
}
