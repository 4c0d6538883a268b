package backend;

/**
 * The backend stand-in's paths for my courses, course contents and reports, items, files and assignments, item discussions, offline course downloads.
 */
final class Courses {

    private Courses() {
    }

    static void register(final Backend backend) {
    }
}
