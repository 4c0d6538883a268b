package backend;

/**
 * The backend stand-in's paths for the store: home and tabs, sections, categories, search, end-level lists and filters, detail pages, reviews, order tracking.
 */
final class Store {

    private Store() {
    }

    static void register(final Backend backend) {
    }
}
