// formFind(account, pwd): fills the page's login form with a saved account.
window.formFind = function (account, pwd) {
    if (!account || !pwd) return;
    var pw = document.querySelector('input[type=password]');
    if (!pw) return;
    var user = null, inputs = (pw.form || document).querySelectorAll('input');
    for (var i = 0; i < inputs.length && inputs[i] !== pw; i++) {
        var t = (inputs[i].type || 'text').toLowerCase();
        if (t === 'text' || t === 'email' || t === 'tel') user = inputs[i];
    }
    function set(el, v) {
        el.value = v;
        el.dispatchEvent(new Event('input', {bubbles: true}));
    }
    if (user) set(user, account);
    set(pw, pwd);
};
