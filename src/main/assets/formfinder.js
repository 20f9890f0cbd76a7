// Reports a filled login form (account and password) of this page to formFinder.onFind, with the cookies.
(function () {
    var data = '';
    var pws = document.querySelectorAll('input[type=password]');
    for (var i = 0; i < pws.length && !data; i++) {
        var pw = pws[i], account = '';
        if (!pw.value) continue;
        var inputs = (pw.form || document).querySelectorAll('input');
        for (var j = 0; j < inputs.length && inputs[j] !== pw; j++) {
            var t = (inputs[j].type || 'text').toLowerCase();
            if ((t === 'text' || t === 'email' || t === 'tel') && inputs[j].value) account = inputs[j].value;
        }
        if (account) data = JSON.stringify({host: location.hostname, account: account, pwd: pw.value});
    }
    if (window.formFinder) window.formFinder.onFind(document.cookie, data);
})();
