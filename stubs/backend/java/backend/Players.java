package backend;

/**
 * The backend stand-in's paths for the course item players: video, audio, live-stream, web-embedded video, PDF, SCORM and item descriptions.
 */
final class Players {

    private Players() {
    }

    static void register(final Backend backend) {
    }
}
