/*
 * Runs the periodic license check. execute takes the service, settings and plugin handler from the
 * job data map and verifies the stored customer license key. It cancels the job through the
 * service when verification or the license condition fails.
 */
package com.lanvirio.sso.saml.crowd.scheduler;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateLicenseTaskHandler implements PluginJob{

	private static Log LOGGER = LogFactory.getLog(UpdateLicenseTaskHandler.class);

	public UpdateLicenseTaskHandler() {

	}

	@Override
	public void execute(Map<String, Object> jobDataMap) {
		try
		{
		LOGGER.debug("Executing update License Task");
		UpdateLicenseService service = (UpdateLicenseService) jobDataMap.get(UpdateLicenseService.KEY);
		MoSAMLSettings settings = (MoSAMLSettings) jobDataMap.get(UpdateLicenseService.SETTINGS_KEY);
		MoPluginHandler pluginHandler =(MoPluginHandler) jobDataMap.get(UpdateLicenseService.PLUGIN_HANDLER_KEY);
		
		
		if(service!=null)
		{
		
			   // Any exception here, including one from a missing map entry, is caught below and
			   // logged at debug level.
			   Boolean verified = pluginHandler.verifyLicense(settings, settings.getCustomerLicenseKey());
			   
			   if(!verified)
			   {
				   LOGGER.debug("License Verification Failed!!");
				   //If license verification failed, deactivate and remove the customer account
				   pluginHandler.deactivateAndRemoveCustomerAccount();
				   service.unschedule();
			   }
			   // This check runs even after a failed verification, so unschedule can be called
			   // twice; any error from the second call is caught inside unschedule.
			   if(!pluginHandler.checkLicenseCondition())
			   {
				   LOGGER.debug("License condition failed-No. of user exceeded");
				   service.unschedule();
			   }
			   
			   LOGGER.debug("Completed update License Task");
		
			
			}
		
		
		}
		catch (Exception e)
		{
			LOGGER.debug("An error occurred while executing update license task"+e);
		}
	}
}
