// autoBlockUserAd(tid, tn, src, href, cotent): hides the elements of an ad the user marked before.
// blockAdByUrl(url): hides the image or link with this url and stores it through adBlocker.blockAd.
(function () {
    function is(el, attr, value) {
        return el.getAttribute(attr) === value || el[attr] === value;
    }
    window.autoBlockUserAd = function (tid, tn, src, href, cotent) {
        if (!tid && !src && !href && !cotent) return;
        var els = tid ? [document.getElementById(tid)] : document.getElementsByTagName(tn || '*');
        for (var i = 0; i < els.length; i++) {
            var el = els[i];
            if (!el) continue;
            if (tn && el.tagName.toLowerCase() !== tn.toLowerCase()) continue;
            if (src && !is(el, 'src', src)) continue;
            if (href && !is(el, 'href', href)) continue;
            if (!tid && !src && !href && (el.textContent || '').trim() !== cotent) continue;
            el.style.display = 'none';
        }
    };
    window.blockAdByUrl = function (url) {
        var els = document.querySelectorAll('img,a');
        for (var i = 0; i < els.length; i++) {
            var el = els[i];
            if (!is(el, 'src', url) && !is(el, 'href', url)) continue;
            el.style.display = 'none';
            if (window.adBlocker) window.adBlocker.blockAd(JSON.stringify({
                domain: location.hostname,
                tid: el.id || '',
                tn: el.tagName.toLowerCase(),
                src: el.getAttribute('src') || '',
                href: el.getAttribute('href') || '',
                cotent: el.id || el.getAttribute('src') || el.getAttribute('href') ? '' : (el.textContent || '').trim()
            }));
            return;
        }
    };
})();
