/*
 * Assembles the plugin's Spring context. Host services are pulled in from OSGi as beans, and the
 * plugin's own services, handlers and servlets are built from them by constructor. Two scheduled
 * services are exported back to OSGi as LifecycleAware. PluginSettingsService is the root
 * dependency that nearly every plugin bean receives, and Spring works out creation order from
 * method parameters, so declaration order here does not matter. The one cycle, between
 * PluginConfigService and MetadataRefreshScheduler, is closed by a setter after both exist, not
 * through constructors.
 */
package com.lanvirio.sso.saml.config;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.crowd.service.authentication.ApplicationAuthenticationService;
import com.atlassian.crowd.service.authentication.CrowdApplicationAuthenticationService;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugins.osgi.javaconfig.ExportOptions;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.ModuleFactoryBean;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.PluginAccessorBean;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.event.PluginInstallEvent;
import com.lanvirio.sso.saml.handler.MoPluginConfigurationsHandler;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.scheduler.MetadataRefreshScheduler;
import com.lanvirio.sso.saml.scheduler.UpdateLicenseService;
import com.lanvirio.sso.saml.service.ApplicationServices;
import com.lanvirio.sso.saml.service.CrowdApplicationServices;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginMetadataService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.service.PluginUserService;
import com.lanvirio.sso.saml.service.SAMLAuthenticationService;
import com.lanvirio.sso.saml.service.SAMLService;
import com.lanvirio.sso.saml.servlet.DeleteIdpServlet;
import com.lanvirio.sso.saml.servlet.MoDownloadPluginConfigurationServlet;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.exportOsgiService;
import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

/**
 * Importing ModuleFactoryBean and PluginAccessorBean adds their bean definitions to this context
 * alongside the ones declared here.
 */
@Configuration
@Import({ModuleFactoryBean.class, PluginAccessorBean.class})
public class CrowdSAMLJavaConfig {

    @Bean
    public ApplicationProperties applicationProperties() {
        // Each import method below returns a proxy for a service published by the host through
        // OSGi, not an object made here. These beans are never built with new, and their behaviour
        // comes wholly from the host application.
        return importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public UserManager userManager() {
        return importOsgiService(UserManager.class);
    }

    @Bean
    public ApplicationAuthenticationService tokenAuthenticationManager() {
        return importOsgiService(ApplicationAuthenticationService.class);
    }

    @Bean
    public CrowdApplicationAuthenticationService crowdTokenAuthenticationManager() {
        return importOsgiService(CrowdApplicationAuthenticationService.class);
    }

    @Bean
    public TemplateRenderer templateRenderer() {
        return importOsgiService(TemplateRenderer.class);
    }

    @Bean
    public PluginSettingsFactory pluginSettingsFactory() {
        return importOsgiService(PluginSettingsFactory.class);
    }

    @Bean
    public PluginSettings pluginSettings() {
        // PluginSettings is imported as its own service in addition to PluginSettingsFactory, and
        // PluginSettingsService receives both.
        return importOsgiService(PluginSettings.class);
    }

    @Bean
    public PropertyManager propertyManager() {
        return importOsgiService(PropertyManager.class);
    }

    @Bean
    public DirectoryManager directoryManager() {
        return importOsgiService(DirectoryManager.class);
    }

    @Bean
    public SchedulerService schedulerService() {
        return importOsgiService(SchedulerService.class);
    }

    // A few import methods are package-private; Spring still registers them as beans, and
    // parameters of the same type elsewhere in this class resolve to them.
    @Bean
    ApplicationManager applicationManager() {
        return importOsgiService(ApplicationManager.class);
    }

    @Bean
    CrowdService crowdService() {
        return importOsgiService(CrowdService.class);
    }

    @Bean
    ApplicationService applicationService() {
        return importOsgiService(ApplicationService.class);
    }

    @Bean
    EventPublisher eventPublisher() {
        return importOsgiService(EventPublisher.class);
    }

    @Bean
    LoginUriProvider loginUriProvider() {
        return importOsgiService(LoginUriProvider.class);
    }

    @Bean
    public XsrfTokenAccessor xsrfTokenAccessor() {
        return importOsgiService(XsrfTokenAccessor.class);
    }

    @Bean
    public I18nHelper i18nHelper() {
        return importOsgiService(I18nHelper.class);
    }

    @Bean
    public LicenseHandler licenseHandler() {
        return importOsgiService(LicenseHandler.class);
    }

    // Built once and shared. The export below, PluginConfigHandler, PluginConfigService and
    // DeleteIdpServlet all receive this same singleton.
    @Bean
    public MetadataRefreshScheduler metadataRefreshScheduler(SchedulerService schedulerService,
                                                             PluginConfigService pluginConfigService,
                                                             PluginSettingsService pluginSettingsService) {
        // Construction needs PluginConfigService, which is itself built from PluginSettingsService
        // and PluginMetadataService, so the scheduler is created after those two.
        MetadataRefreshScheduler metadataRefreshScheduler = new MetadataRefreshScheduler(schedulerService, pluginConfigService, pluginSettingsService);
        // PluginConfigService's constructor does not take the scheduler, so the back-reference is
        // set here, once both objects exist. A constructor parameter in each direction would form
        // a cycle Spring cannot resolve, and without this call PluginConfigService gets no
        // scheduler reference from this context.
        pluginConfigService.setMetadataRefreshScheduler(metadataRefreshScheduler);
        return metadataRefreshScheduler;
    }

    @Bean
    public FactoryBean<ServiceRegistration> registerMetadataRefreshScheduler(MetadataRefreshScheduler metadataRefreshScheduler) {
        // Exported under the LifecycleAware interface only, so the host finds it through that type
        // and drives its lifecycle callbacks. Beans in this class still inject it by its concrete
        // type.
        return exportOsgiService(metadataRefreshScheduler, ExportOptions.as(LifecycleAware.class));
    }

    @Bean
    UpdateLicenseService updateLicenseService(SchedulerService schedulerService, PluginLicenseService pluginLicenseService,
                                              PluginSettingsService pluginSettingsService, PluginConfigHandler pluginConfigHandler) {
        // Depends on PluginConfigHandler, which itself needs the metadata scheduler, so this bean
        // is created after that whole chain is in place.
        return new UpdateLicenseService(schedulerService, pluginLicenseService, pluginSettingsService, pluginConfigHandler);
    }

    @Bean
    public FactoryBean<ServiceRegistration> registerUpdateLicenseService(UpdateLicenseService updateLicenseService) {
        // Same export pattern as the metadata scheduler: registered with OSGi as LifecycleAware so
        // the host's lifecycle calls reach it.
        return exportOsgiService(updateLicenseService, ExportOptions.as(LifecycleAware.class));
    }

    @Bean
    public PluginSettingsService pluginSettingsService(ApplicationProperties applicationProperties,
                                                       PluginSettingsFactory pluginSettingsFactory, PluginSettings pluginSettings,
                                                       PropertyManager propertyManager, DirectoryManager directoryManager,
                                                       CrowdService crowdService) {
        // Takes both the settings factory and the direct PluginSettings service, plus Crowd
        // property, directory and user access. Almost every plugin bean below depends on this one
        // instance.
        return new PluginSettingsService(applicationProperties, pluginSettingsFactory, pluginSettings, propertyManager, directoryManager,
                crowdService);
    }

    @Bean
    public PluginLicenseService pluginLicenseService(PluginSettingsService pluginSettingsService) {

        // License state is read through the shared settings service rather than through a host
        // service passed in here.
        return new PluginLicenseService(pluginSettingsService);
    }

    @Bean
    PluginMetadataService pluginMetadataService(PluginSettingsService pluginSettingsService) {
        return new PluginMetadataService(pluginSettingsService);
    }

    @Bean
    public PluginConfigService pluginConfigService(PluginSettingsService pluginSettingsService,
                                                   PluginMetadataService pluginMetadataService) {
        // The scheduler is not a constructor argument here; it is attached by the setter call in
        // metadataRefreshScheduler.
        return new PluginConfigService(pluginSettingsService, pluginMetadataService);
    }

    @Bean
    public PluginUserService pluginUserService(UserManager userManager, ApplicationManager applicationManager,
                                               CrowdService crowdService, DirectoryManager directoryManager) {
        return new PluginUserService(userManager, applicationManager(), crowdService, directoryManager);
    }

    @Bean
    public SAMLAuthenticationService samlAuthenticationService(PluginSettingsService pluginSettingsService,
                                                               ApplicationManager applicationManager,
                                                               PropertyManager propertyManager,
                                                               ApplicationService applicationService,
                                                               DirectoryManager directoryManager,
                                                               ApplicationAuthenticationService applicationAuthenticationService,
                                                               CrowdApplicationAuthenticationService crowdApplicationAuthenticationService) {
        // Receives both the generic and the Crowd-specific application authentication services,
        // imported above as tokenAuthenticationManager and crowdTokenAuthenticationManager, along
        // with the directory and property managers.
        return new SAMLAuthenticationService(pluginSettingsService, applicationManager, propertyManager, applicationService,
                directoryManager,
                applicationAuthenticationService, crowdApplicationAuthenticationService);
    }

    @Bean
    SAMLService samlService(PluginSettingsService pluginSettingsService, TemplateRenderer templateRenderer) {
        return new SAMLService(pluginSettingsService, templateRenderer);
    }

    @Bean
    public MoPluginConfigurationsHandler moPluginConfigurationsHandler(PluginSettingsService pluginSettingsService,
                                                                       PluginConfigService pluginConfigService) {
        // One instance is shared by the download servlet and PluginConfigHandler, so both work
        // through the same configuration handler.
        return new MoPluginConfigurationsHandler(pluginSettingsService, pluginConfigService);
    }

    @Bean
    public MoDownloadPluginConfigurationServlet moDownloadPluginConfigurationServlet(MoPluginConfigurationsHandler moPluginConfigurationsHandler) {
        return new MoDownloadPluginConfigurationServlet(moPluginConfigurationsHandler);
    }

    @Bean
    PluginConfigHandler pluginConfigHandler(XsrfTokenAccessor xsrfTokenAccessor, PluginSettingsService pluginSettingsService,
                                            MetadataRefreshScheduler metadataRefreshScheduler,
                                            MoPluginConfigurationsHandler moPluginConfigurationsHandler) {
        // Holds the same scheduler singleton as DeleteIdpServlet and receives the XSRF token
        // accessor. The admin pages call isValidXsrfToken on this handler.
        return new PluginConfigHandler(xsrfTokenAccessor, pluginSettingsService, metadataRefreshScheduler,
                moPluginConfigurationsHandler);
    }

    @Bean
    CrowdApplicationServices crowdApplicationServices(CrowdService crowdService) {
        return new CrowdApplicationServices(crowdService);
    }

    @Bean
    public ApplicationServices applicationServices(UserManager userManager) {
        return new ApplicationServices(userManager);
    }

    @Bean
    public PluginInstallEvent pluginInstallEvent(PluginSettingsService pluginSettingsService,
                                                 PluginLicenseService pluginLicenseService) {
        return new PluginInstallEvent(pluginSettingsService, pluginLicenseService);
    }

    @Bean
    public DeleteIdpServlet deleteIdpServlet(PluginSettingsService settings, MetadataRefreshScheduler metadataRefreshService) {
        // The parameter names differ from the bean method names, but Spring matches by type, so
        // these resolve to the single PluginSettingsService and MetadataRefreshScheduler beans.
        return new DeleteIdpServlet(settings, metadataRefreshService);
    }
}
