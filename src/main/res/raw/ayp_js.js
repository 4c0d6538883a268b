// Script of the YouTube player page: Plyr (loaded before this script) wraps the #player embed, and its events
// are passed to the app's "VideoPlayerJSInterFace" bridge.
(function () {
    var app = window.VideoPlayerJSInterFace;
    if (typeof Plyr === "undefined") {
        app.onError();
        return;
    }
    var player = new Plyr("#player", {
        fullscreen: { enabled: true, fallback: true, iosNative: true }
    });
    player.on("ready", function () { app.onPlayerReady(); });
    player.on("play", function () { app.onPlayButtonClicked(); });
    player.on("playing", function () { app.onStartPlayback(); });
    player.on("pause", function () { app.onPlaybackPaused(); });
    player.on("ended", function () { app.onPlaybackEnded(); });
    player.on("error", function () { app.onError(); });
    player.on("enterfullscreen", function () { app.enterFullscreen(); });
    player.on("exitfullscreen", function () { app.exitFullScreen(); });
})();
