package backend;

/**
 * The backend stand-in's paths for my assessments, chapters, goals, tests, the test player's answers, grading, reports and leaderboards, question bookmarks.
 */
final class Assessments {

    private Assessments() {
    }

    static void register(final Backend backend) {
    }
}
