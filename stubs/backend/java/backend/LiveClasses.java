package backend;

/**
 * The backend stand-in's paths for live classes: web, video-meeting and YouTube classes with their time windows and meeting details.
 */
final class LiveClasses {

    private LiveClasses() {
    }

    static void register(final Backend backend) {
    }
}
