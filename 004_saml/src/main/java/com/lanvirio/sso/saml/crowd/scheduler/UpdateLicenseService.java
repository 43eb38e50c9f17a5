/*
 * Schedules a weekly license check job and cancels it. On plugin start it looks at the stored
 * license state and either schedules UpdateLicenseTaskHandler or cancels the job. The job's data
 * map carries the plugin handler, the settings and this service. onStop always cancels the job,
 * and the task uses the service reference to cancel its own job when a check fails.
 */
package com.lanvirio.sso.saml.crowd.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.inject.Named;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * It's a scheduler wrapper service using which scheduler can be started from
 * anywhere in the module
 */

@Scanned
@Named
public class UpdateLicenseService implements LifecycleAware{

	private static Log LOGGER = LogFactory.getLog(UpdateLicenseService.class);
	
	/**
	 * UpdateLicenseTaskHandler reads its data through these same constants, so both sides change
	 * together.
	 */
	public static final String KEY = UpdateLicenseTaskHandler.class.getName()+":"+"instance";
	public static final String SETTINGS_KEY = UpdateLicenseTaskHandler.class.getName()+":"+"settings";
	public static final String PLUGIN_HANDLER_KEY = UpdateLicenseTaskHandler.class.getName()+":"+"pluginHandler";
	private static final String JOB_NAME = UpdateLicenseTaskHandler.class.getName()+":"+"job";
	
	
	//pluginHandler Service
	private MoPluginHandler pluginHandler;
	//settings to hold all metadata related details
	private MoSAMLSettings settings;
	//pluginscheduler for the scheduling functionality
	@ComponentImport
	private final PluginScheduler pluginScheduler;
	//reset interval
	private int resetIntervalInHours = 168; //Weekly
	
	@Autowired
	public UpdateLicenseService(MoSAMLSettings settings,PluginScheduler pluginScheduler,MoPluginHandler pluginHandler) {
		this.pluginScheduler = pluginScheduler;
		this.settings = settings;
		this.pluginHandler = pluginHandler;
	}

	//function to start the scheduler
	public void schedule() {
		LOGGER.debug("Scheduling License service");
		
		String jobName = JOB_NAME;

		final Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// The first check runs one minute after scheduling.
		cal.add(Calendar.MINUTE,1);
	
		
		// 168 hours * 60 * 60 * 1000 is 604,800,000 ms, computed in int. That fits under
		// Integer.MAX_VALUE, and toUnsignedLong leaves a positive value unchanged.
		long resetIntervalInMiliseconds = Integer.toUnsignedLong(resetIntervalInHours*60*60*1000);
	
		pluginScheduler.scheduleJob(jobName, UpdateLicenseTaskHandler.class,
				new HashMap<String, Object>() {{
			put(PLUGIN_HANDLER_KEY, pluginHandler);
			put(SETTINGS_KEY, settings);
			put(KEY,UpdateLicenseService.this);
		}},                          //Map<String, Object> data
				cal.getTime(),       //Date startTime
				resetIntervalInMiliseconds     //long repeatInterval (in msecs)
				);
		
	
	}
	//function to stop the scheduler
	public void unschedule () {
		LOGGER.debug("Unscheduling License service");
		String jobName = JOB_NAME;
		try {      
			// IllegalArgumentException is taken to mean no job of that name exists; any other
			// throwable is printed and swallowed.
			pluginScheduler.unscheduleJob(jobName);
		}
		catch(IllegalArgumentException t) {
			LOGGER.error("No JOB exist. Can't unschedule.");
		}
		catch(Throwable t) {
			t.printStackTrace();          
		}
	}

	@Override
	public void onStart() {

		LOGGER.debug("License Scheduler on start called");

		try
		{

		// getLicenseVerified() is already true in the second part, so the test reduces to:
		// verified and not both trial and expired. For example, verified, trial and expired leads
		// to unschedule, while verified, trial and not expired leads to schedule.
		if ((settings.getLicenseVerified())&&(!settings.getLicenseVerified()||!settings.isTrialLicense()||!settings.isLicenseExpired()))
		{
			this.schedule();

		}
		else
		{
			this.unschedule();
		}}
		catch (Exception e)
		{
			// Failures are logged at debug level only, without the exception itself.
			LOGGER.debug("An error occurred while Starting the scheduler service");
		}
	}

	@Override
	public void onStop() {
		LOGGER.info("Scheduler onStop Called");
		try {
			this.unschedule();
		}
		catch (Exception e) {
			LOGGER.error("An error occurred while unscheduling : "+e.getMessage());
		}
	}
}
