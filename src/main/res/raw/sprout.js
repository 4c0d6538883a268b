// Script of the SproutVideo player page. The app puts "var spVideoId = ..." before it; the SproutVideo player
// API (loaded before this script) watches that video, and its events are passed to the app's
// "VideoPlayerJSInterFace" bridge.
(function () {
    var app = window.VideoPlayerJSInterFace;
    if (typeof SV === "undefined") {
        app.onError();
        return;
    }
    var player = new SV.Player({ videoId: spVideoId });
    player.bind("ready", function () { app.onPlayerReady(); });
    player.bind("play", function () { app.onStartPlayback(); });
    player.bind("pause", function () { app.onPlaybackPaused(); });
    player.bind("completed", function () { app.onPlaybackEnded(); });
})();
