/*
 * Spring lifecycle hook that, once its two services are injected, starts a trial license if the
 * settings report none has been activated yet; its shutdown callback does nothing.
 */
package com.lanvirio.sso.saml.event;

import com.lanvirio.sso.saml.scheduler.MetadataRefreshScheduler;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@AllArgsConstructor
public class PluginInstallEvent implements InitializingBean, DisposableBean{
    private static final Logger log = LoggerFactory.getLogger(MetadataRefreshScheduler.class);
    private final PluginSettingsService pluginSettingsService;
    private final PluginLicenseService pluginLicenseService;

    @Override
    public void destroy() throws Exception {

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Checked each time the bean initializes, so generateTrial runs again only while the
        // stored flag stays false; nothing here sets that flag.
        boolean trialActivated = pluginSettingsService.getTrialActivated();
        if(!trialActivated) {
            pluginLicenseService.generateTrial();
            log.debug("First installing plugin and then activating trial");
        }

    }
}
