// Script of the Vimeo player page: the Vimeo player API (loaded before this script) watches the page's iframe,
// and its events are passed to the app's "VideoPlayerJSInterFace" bridge.
(function () {
    var app = window.VideoPlayerJSInterFace;
    if (typeof Vimeo === "undefined") {
        app.onError();
        return;
    }
    var player = new Vimeo.Player(document.querySelector("iframe"));
    player.ready().then(function () { app.onPlayerReady(); }, function () { app.onError(); });
    player.on("play", function () { app.onStartPlayback(); });
    player.on("pause", function () { app.onPlaybackPaused(); });
    player.on("ended", function () { app.onPlaybackEnded(); });
    player.on("error", function () { app.onError(); });
    player.on("fullscreenchange", function (data) {
        if (data.fullscreen) app.enterFullscreen(); else app.exitFullScreen();
    });
})();
