package us.zoom.androidlib.util;

// Stand-in for the video-meeting SDK's IListener (us.zoom.androidlib, not served here): the marker type every
// SDK listener extends, so ListenerList can hold them.

public interface IListener {
}
