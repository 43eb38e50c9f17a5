/*
 * Serves the administrator page that lists audit log entries and saves the audit log settings. On
 * each request, doValidation first enforces websudo and the admin check, and checks the form token
 * only when settings were submitted. doExecute then issues a fresh token, sends users without a
 * valid license to the add-on management page, and stores any submitted settings. It reloads the
 * stored values into the fields, takes all log entries newest first, and works out the pagination
 * indexes. Finally it turns the 20 entries of the requested page into maps for the view.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.jira.MoAuditService;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.jira.entity.MoLogEntity;
import com.lanvirio.sso.saml.jira.schedulers.MoAuditLogRefreshService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both methods are accepted; whether settings get saved depends on auditLogSettingsSubmitted, not
 * on the request method.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class MoAuditLogsAction extends JiraWebActionSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoAuditLogsAction.class);

	private MoSAMLSettings settings;

	private MoPluginHandler pluginHandler;

	private I18nHelper i18nHelper;

	private MoAuditService moAuditService;

	private MoAuditLogRefreshService moAuditLogRefreshService;

	private List<MoLogEntity> moLogEntities;

	// A null value counts as false through BooleanUtils.toBoolean. This flag gates both the token
	// check and the saving of settings.
	private Boolean auditLogSettingsSubmitted;

	// On a submission this holds the requested cycle until it is saved; initializeSAMLConfig then
	// replaces it with the stored value for display.
	private Integer refreshCycleDays;

	private Boolean enableSuccessLogs;

	// Holds one map per entry on the current page only, keyed by field name for the view.
	private List<HashMap> moLogEntititesHashMap;

	// The page number starts at 1 and stays 1 when the request does not set it.
	private Integer currentIndex = 1;

	private Integer startIndex;

	private Integer prevIndex;

	private Integer nextIndex;

	private Integer endIndex;

	private Integer lastIndex;

	// On a submission this carries the token posted with the form, which doValidation checks;
	// doExecute then replaces it with a new token for the next form.
	private String atl_token;
	
	private MoOfflineLicenseSettings licenseSettings;

	private boolean isOfflineLicensevalid = false;
	
	private boolean isDatacenter;

	public MoAuditLogsAction(MoSAMLSettings settings, MoPluginHandler pluginHandler, I18nHelper i18nHelper,
			MoAuditService moAuditService, MoAuditLogRefreshService moAuditLogRefreshService,MoOfflineLicenseSettings licenseSettings) {

		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.i18nHelper = i18nHelper;
		this.moAuditService = moAuditService;
		this.moAuditLogRefreshService = moAuditLogRefreshService;
		this.licenseSettings = licenseSettings;
	}

	protected void doValidation() {
		final MoPluginHandler pluginHandler = this.pluginHandler;
		// Websudo is enforced before the other checks.
		MoPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());
		LOGGER.info("MoAuditLogsAction: doValidate called.");

		// The error is recorded, but validation carries on so that any token error is added as
		// well.
		if (!isSystemAdministrator()) {
			addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
		}

		// A plain page view has no token to check; the token is checked only when settings were
		// posted.
		if (!BooleanUtils.toBoolean(auditLogSettingsSubmitted)) {
			return;
		}

		final XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
		if (!xsrfTokenGenerator.validateToken(getHttpRequest(), this.atl_token)) {
			addErrorMessage(this.i18nHelper.getText("samlsso.error.config.token"));
		}

	}

	protected String doExecute() throws Exception {
		try {
			final XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
			// The token is generated first so that every rendered form carries a current token,
			// including the error views.
			this.atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());

			// Returning null after the redirect means no view is rendered. If sendRedirect throws,
			// the error is logged and the page is built anyway.
			if (!settings.isLicenseValid()) {
				try {
					getHttpResponse().sendRedirect(this.settings.getManageAddOnURL());
					return null;
				} catch (IOException e) {
					LOGGER.error("No valid License found");
					e.printStackTrace();
				}
			}
			if (BooleanUtils.toBoolean(auditLogSettingsSubmitted)) {
				// The cycle is stored before reschedule() is called. The success-log flag below is
				// stored on every submission.
				if (this.refreshCycleDays != this.settings.getAuditLogRefreshCycle()) {
					this.settings.setAuditLogRefreshCycle(this.refreshCycleDays);
					this.moAuditLogRefreshService.reschedule();
				}
				this.settings.setEnableSuccessLogs(this.enableSuccessLogs);

			}
			// This runs after saving, so the page shows the stored values rather than the raw
			// request values.
			initializeSAMLConfig();
			this.moLogEntities = this.moAuditService.all();
			// newest entries first
			Collections.reverse(moLogEntities);
			// The pagination links are based on the full entry count, not on the page slice.
			setAuditIndexes(this.currentIndex, this.moLogEntities.size());
			// 20 entries per page
			Integer start = (this.currentIndex - 1) * 20, end = Math.min(start + 20, this.moLogEntities.size());

			this.moLogEntititesHashMap = new ArrayList();

			for (int i = start; i < end; i++) {
				MoLogEntity moLogEntity = this.moLogEntities.get(i);
				// Null entries are skipped, so a page can show fewer rows than its index range.
				if (moLogEntity != null) {
					HashMap moLogEntityHash = new HashMap<String, String>();

					moLogEntityHash.put("dateTime", moLogEntity.getDateTime());
					moLogEntityHash.put("user", moLogEntity.getUser());
					moLogEntityHash.put("ipAddress", moLogEntity.getIpAddress());
					moLogEntityHash.put("action", moLogEntity.getAction());
					moLogEntityHash.put("message", moLogEntity.getMessage());
					moLogEntityHash.put("type", moLogEntity.getType());
					moLogEntityHash.put("details", moLogEntity.getDetails());
					moLogEntityHash.put("errorCode", moLogEntity.getErrorCode());
					moLogEntityHash.put("resolution", moLogEntity.getResolution());
					this.moLogEntititesHashMap.add(moLogEntityHash);
				}
			}

			return "success";
		} catch (final MoPluginException e) {
			MoAuditLogsAction.LOGGER.error("An error occurred while saving your details." + e);
			this.addErrorMessage(e.getMessage());
			return "error";
		} catch (final Exception e) {
			MoAuditLogsAction.LOGGER.error("An error occurred while saving your details." + e);
			this.addErrorMessage(this.i18nHelper.getText("samlsso.error.config"));
			return "error";
		}
	}

	// Copies the stored settings and the license state into the fields the view reads.
	private void initializeSAMLConfig() {
		this.refreshCycleDays = this.settings.getAuditLogRefreshCycle();
		this.enableSuccessLogs = this.settings.getEnableSuccessLogs();
		this.isOfflineLicensevalid = this.licenseSettings.isOfflineLicenseValid();
		this.isDatacenter = this.licenseSettings.isDatacenter();
	}

	// pagination links are shown in blocks of 5 pages
	private void setAuditIndexes(Integer currentIndex, Integer tableSize) {
		// For 45 entries this is (45 + 19) / 20 = 3. With no entries it is 1, so there is always at
		// least one page.
		lastIndex = Math.max(1, (tableSize + 19) / 20);
		// prevIndex stays at 1 on the first page, and nextIndex below stays at lastIndex on the
		// last page.
		prevIndex = (currentIndex == 1) ? 1 : (currentIndex - 1);
		nextIndex = (currentIndex.intValue() == lastIndex.intValue()) ? lastIndex : (currentIndex + 1);
		// startIndex is the first page of the block of 5 that holds currentIndex: page 7 gives 7 -
		// (2 - 1) = 6, and page 10 gives 10 - 4 = 6.
		startIndex = (currentIndex % 5 == 0) ? (currentIndex - 4) : (currentIndex - ((currentIndex % 5) - 1));
		// endIndex is the end of that block, capped at lastIndex: page 7 with lastIndex 8 gives
		// min(8, 7 + 3) = 8.
		endIndex = Integer.min(lastIndex, (currentIndex % 5 == 0) ? currentIndex : (currentIndex + (5 - (currentIndex % 5))));

	}

	// These accessors expose the fields to the view, and the setters receive the request
	// parameters of the same names.
	public MoSAMLSettings getSettings() {
		return settings;
	}

	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	public MoPluginHandler getPluginHandler() {
		return pluginHandler;
	}

	public void setPluginHandler(MoPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}

	public List<MoLogEntity> getMoLogEntities() {
		return moLogEntities;
	}

	public void setMoLogEntities(List<MoLogEntity> moLogEntities) {
		this.moLogEntities = moLogEntities;
	}

	public Boolean getAuditLogSettingsSubmitted() {
		return auditLogSettingsSubmitted;
	}

	public void setAuditLogSettingsSubmitted(Boolean auditLogSettingsSubmitted) {
		this.auditLogSettingsSubmitted = auditLogSettingsSubmitted;
	}

	public Integer getRefreshCycleDays() {
		return refreshCycleDays;
	}

	public void setRefreshCycleDays(Integer refreshCycleDays) {
		this.refreshCycleDays = refreshCycleDays;
	}

	public Boolean getEnableSuccessLogs() {
		return enableSuccessLogs;
	}

	public void setEnableSuccessLogs(Boolean enableSuccessLogs) {
		this.enableSuccessLogs = enableSuccessLogs;
	}

	public String getAtl_token() {
		return atl_token;
	}

	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}

	public List<HashMap> getMoLogEntititesHashMap() {
		return moLogEntititesHashMap;
	}

	public void setMoLogEntititesHashMap(List<HashMap> moLogEntititesHashMap) {
		this.moLogEntititesHashMap = moLogEntititesHashMap;
	}

	public Integer getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(Integer endIndex) {
		this.endIndex = endIndex;
	}

	public Integer getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(Integer currentIndex) {
		this.currentIndex = currentIndex;
	}

	public Integer getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(Integer startIndex) {
		this.startIndex = startIndex;
	}

	public Integer getPrevIndex() {
		return prevIndex;
	}

	public void setPrevIndex(Integer prevIndex) {
		this.prevIndex = prevIndex;
	}

	public Integer getNextIndex() {
		return nextIndex;
	}

	public void setNextIndex(Integer nextIndex) {
		this.nextIndex = nextIndex;
	}

	public Integer getLastIndex() {
		return lastIndex;
	}

	public void setLastIndex(Integer lastIndex) {
		this.lastIndex = lastIndex;
	}
	
	// The getIsDatacenter and getIsOfflineLicensevalid names let the view read them as
	// isDatacenter and isOfflineLicensevalid.
	public boolean getIsDatacenter() {
        return isDatacenter;
    }

    public void setIsDatacenter(boolean datacenter) {
        isDatacenter = datacenter;
    }

    public boolean getIsOfflineLicensevalid() {
        return isOfflineLicensevalid;
    }

    public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
        this.isOfflineLicensevalid = isOfflineLicensevalid;
    }
}
