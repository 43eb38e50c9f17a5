// On the host's login page, from the plug-in's login-page settings at /plugins/servlet/saml/getconfig: when single
// sign-on is configured, licensed and enabled for the issue tracker, one button per IdP that signs in through it,
// and the password form hidden when the default login is disabled or hidden, unless the page was opened with the
// backdoor parameter.
(function () {
    var base = document.currentScript.src.split('/download/resources/')[0];
    var query = new URLSearchParams(location.search);
    fetch(base + '/plugins/servlet/saml/getconfig').then(function (response) {
        return response.json();
    }).then(function (config) {
        if (!config.configured || !config.licenseDefinedAndValid || !config.enableForSoftware) {
            return;
        }
        var form = document.querySelector('input[name=os_password]').form;
        var backdoor = config.backdoorEnabled && query.get(config.backdoorKey) === config.backdoorValue;
        (config.showLoginButtons ? config.ssoEnabledForSoftwareIdpList : []).forEach(function (id) {
            var button = document.createElement('a');
            button.href = base + '/plugins/servlet/saml/auth?idp=' + encodeURIComponent(id)
                + (query.has('os_destination') ? '&return_to=' + encodeURIComponent(query.get('os_destination')) : '');
            button.textContent = config.loginButtonText + ' (' + config.idpMap[id] + ')';
            form.parentNode.insertBefore(document.createElement('p'), form).appendChild(button);
        });
        if ((config.disableDefaultLogin || config.hideDefaultLogin) && !backdoor) {
            form.style.display = 'none';
        }
    });
})();
