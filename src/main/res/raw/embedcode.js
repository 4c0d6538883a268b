// Script of the page that shows a course item's own embed code. The page tells the app's
// "VideoPlayerJSInterFace" bridge it is ready; a plain <video> or <audio> in the embed also reports playback.
(function () {
    var app = window.VideoPlayerJSInterFace;
    var media = document.querySelectorAll("video, audio");
    for (var i = 0; i < media.length; i++) {
        media[i].addEventListener("playing", function () { app.onStartPlayback(); });
        media[i].addEventListener("pause", function () { app.onPlaybackPaused(); });
        media[i].addEventListener("ended", function () { app.onPlaybackEnded(); });
        media[i].addEventListener("error", function () { app.onError(); });
    }
    app.onPlayerReady();
})();
