/*
 * Document-start script on app pages (MainActivity.installPageBridge). It asks the app, through
 * FuelDetailsNative.postMessage, for what a WebView can't do by itself: window.print() sends
 * t=print; a download link to blob: or data: sends its bytes as t=save (t=save-failed when they
 * can't be read); a download link to an app URL sends t=download. It does nothing else.
 */
(function () {
    /** The message listener's object; without it the page keeps the WebView's own behaviour. */
    var bridge = window.FuelDetailsNative;
    if (!bridge || window.__fdShim) return;
    window.__fdShim = true;

    function send(message) {
        bridge.postMessage(JSON.stringify(message));
    }

    window.print = function () {
        send({ t: 'print', title: document.title });
    };

    /** Sends the link's download to the app; false when the link is none of ours to handle. */
    function download(a) {
        var href = a.href;
        var name = a.getAttribute('download') || '';
        if (/^(blob|data):/i.test(href)) {
            fetch(href).then(function (r) { return r.blob(); }).then(function (blob) {
                var reader = new FileReader();
                reader.onload = function () {
                    var url = String(reader.result);
                    send({ t: 'save', data: url.slice(url.indexOf(',') + 1), name: name, mime: blob.type });
                };
                reader.onerror = function () { send({ t: 'save-failed' }); };
                reader.readAsDataURL(blob);
            }).catch(function () { send({ t: 'save-failed' }); });
            return true;
        }
        if (new URL(href, location.href).origin === location.origin) {
            send({ t: 'download', url: href, name: name });
            return true;
        }
        return false;
    }

    document.addEventListener('click', function (e) {
        var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;
        if (a && download(a)) e.preventDefault();
    }, true);

    // A link made by script and clicked without being added to the document never reaches the
    // listener above.
    var click = HTMLAnchorElement.prototype.click;
    HTMLAnchorElement.prototype.click = function () {
        if (!this.isConnected && this.hasAttribute('download') && download(this)) return;
        click.call(this);
    };
})();
