package us.zoom.internal;

// Stand-in for the video-meeting SDK's RTCConference (us.zoom.internal, not served here): the media engine's
// settings for where raw audio/video/share data is kept (heap or native memory).

public class RTCConference {

    private static RTCConference instance;

    private boolean audioRawDataHeap;
    private boolean videoRawDataHeap;
    private boolean shareRawDataHeap;

    public static synchronized RTCConference getInstance() {
        if (instance == null) {
            instance = new RTCConference();
        }
        return instance;
    }

    public void setAudioRawDataMemoryModeHeap(boolean heap) {
        audioRawDataHeap = heap;
    }

    public void setVideoRawDataMemoryModeHeap(boolean heap) {
        videoRawDataHeap = heap;
    }

    public void setShareRawDataMemoryModeHeap(boolean heap) {
        shareRawDataHeap = heap;
    }
}
