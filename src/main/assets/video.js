// Hands a page video to the app's floating player (KingWeb's kingWeb.toPlay) when it starts playing.
(function () {
    if (window.__kingVideo) return;
    window.__kingVideo = true;
    function srcOf(v) {
        if (v.currentSrc) return v.currentSrc;
        if (v.src) return v.src;
        var s = v.querySelector('source[src]');
        return s ? s.src : '';
    }
    document.addEventListener('play', function (e) {
        var v = e.target;
        if (!v || v.tagName !== 'VIDEO' || (v.autoplay && v.muted) || !window.kingWeb) return;
        var src = srcOf(v);
        if (!src || src.indexOf('blob:') === 0) return;
        v.pause();
        window.kingWeb.toPlay(JSON.stringify({videoSrc: src, title: document.title || src}));
    }, true);
})();
