/*
 * Serves a Confluence admin page that lists the plugin's audit log twenty entries at a time. When
 * its settings form is posted, the page also stores the log refresh cycle and the success-log
 * flag. On a submission, execute checks the XSRF token itself, writes both settings, then reloads
 * them so the form shows stored values. It then fetches every entry from the audit service,
 * reverses the list, derives the pager fields from currentIndex and copies only the current page
 * into string maps for the view. The pager and form fields are bound to request parameters and
 * read back by the view through their getters.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.confluence.MoAuditService;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.confluence.entity.MoLogEntityAo;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoAuditLogsAction extends ConfluenceActionSupport
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MoAuditLogsAction.class);

    private List<MoLogEntityAo> moLogEntities;

    /**
     * One map per audit entry on the current page, keyed by field name (dateTime, user, ipAddress
     * and so on), rebuilt on every execute.
     */
    private List<HashMap> moLogEntititesHashMap;

    /**
     * Set from the request when the settings form is posted; while null or false, execute only
     * reads and pages the log and validate skips its checks.
     */
    private Boolean auditLogSettingsSubmitted;

    /**
     * On a submission these hold the posted values; after execute they hold the stored values
     * re-read from settings.
     */
    private Integer refreshCycleDays;
    private Boolean enableSuccessLogs;
    /**
     * One-based page number from the request; defaults to the first page when the parameter is
     * absent.
     */
    private Integer currentIndex = 1;
    /**
     * Pager output from setAuditIndexes: the first and last page of the five-link window, the
     * neighbouring pages and the total page count.
     */
    private Integer startIndex;
    private Integer prevIndex;
    private Integer nextIndex;
    private Integer endIndex;
    private Integer lastIndex;
    private String atl_token;

    private MoAuditService moAuditService;
    private MoSAMLSettings settings;
    private MoSAMLUserManager moSAMLUserManager;
    private MoPluginHandler moPluginHandler;

    private Collection<String> successMessages;
    private Collection<String> errorMessages;

    @Autowired
    public MoAuditLogsAction(MoSAMLSettings settings, MoSAMLUserManager samlUserManager, MoPluginHandler moPluginHandler, MoAuditService moAuditService)
    {
        this.settings           = settings;
        this.moSAMLUserManager  = samlUserManager;
        this.moPluginHandler    = moPluginHandler;
        this.moAuditService     = moAuditService;
    }

    @Override
    public void validate()
    {
        LOGGER.info("MoAuditLogsAction: doValidate called.");

        // Framework validation runs only for settings submissions; plain page views skip it.
        if(!BooleanUtils.toBoolean(auditLogSettingsSubmitted))
            return;

        super.validate();
    }

    @Override
    @XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String execute() throws Exception
    {
        try
        {
            // The framework's XSRF check is turned off for this action, so submissions are checked
            // here against the posted token, while page views pass without one.
            final XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();

            if(BooleanUtils.toBoolean(auditLogSettingsSubmitted)
                    && !tokenGenerator.validateToken(getCurrentRequest(), atl_token))
            {
                LOGGER.error("Audit log settings request has no valid XSRF token.");
                // A new token is set before returning ERROR so the redisplayed form can be
                // submitted again.
                atl_token = tokenGenerator.generateToken(getCurrentRequest());
                addActionError(getText("samlsso.error.config"));
                return ERROR;
            }

            // Generate a new token for the current request and session.
            atl_token = tokenGenerator.generateToken(getCurrentRequest());

            if(BooleanUtils.toBoolean(auditLogSettingsSubmitted))
            {
                // The refresh cycle is written only when it differs from the stored value, while
                // the success-log flag is written on every submission.
                if(!(refreshCycleDays == settings.getAuditLogRefreshCycle()))
                {
                    settings.setAuditLogRefreshCycle(refreshCycleDays);
                }
                settings.setEnableSuccessLogs(enableSuccessLogs);
            }

            // Overwrites both form fields with what settings now holds, so the page reflects
            // stored values after a save and is filled on a plain view.
            initializeSAMLConfig();
            moLogEntities = moAuditService.all();
            // Collections.reverse reorders the returned list in place, so the audit service must
            // return a modifiable list. Otherwise the exception lands in the generic catch and the
            // page shows the configuration error. Rows appear in the reverse of the service's
            // order.
            Collections.reverse(moLogEntities);
            setAuditIndexes(currentIndex, moLogEntities.size());
            // Page size is fixed at 20. Example: 45 entries and currentIndex 3 give start 40 and
            // end min(60, 45) = 45, so that last page holds five rows.
            Integer start = (currentIndex - 1) * 20;
            Integer end = Math.min(start + 20, moLogEntities.size());
            moLogEntititesHashMap = new ArrayList<>();

            for (int i = start; i < end; i++)
            {
                MoLogEntityAo moLogEntity = moLogEntities.get(i);
                // Null entries are skipped, so a page can hold fewer than twenty rows.
                if (moLogEntity != null)
                {
                    // Each row becomes a map of the nine entity fields under fixed keys, which the
                    // view looks up by name.
                    HashMap<String, String> moLogEntityHash = new HashMap<>();
                    moLogEntityHash.put("dateTime", moLogEntity.getDateTime());
                    moLogEntityHash.put("user", moLogEntity.getUser());
                    moLogEntityHash.put("ipAddress", moLogEntity.getIpAddress());
                    moLogEntityHash.put("action", moLogEntity.getAction());
                    moLogEntityHash.put("message", moLogEntity.getMessage());
                    moLogEntityHash.put("type", moLogEntity.getType());
                    moLogEntityHash.put("details", moLogEntity.getDetails());
                    moLogEntityHash.put("errorCode", moLogEntity.getErrorCode());
                    moLogEntityHash.put("resolution", moLogEntity.getResolution());

                    moLogEntititesHashMap.add(moLogEntityHash);
                }
            }

            return SUCCESS;
        }
        catch (MoPluginException e)
        {
            // Plugin exceptions show their own message; any other failure shows the generic
            // configuration error text.
            LOGGER.error("An error occurred while saving your details." + e);
            addActionError(e.getMessage());
            return ERROR;
        }
        catch (Exception e)
        {
            LOGGER.error("An error occurred while saving your details." + e);
            addActionError(getText("samlsso.error.config"));
            return ERROR;
        }
    }

    private void initializeSAMLConfig()
    {
        refreshCycleDays    = settings.getAuditLogRefreshCycle();
        enableSuccessLogs   = settings.getEnableSuccessLogs();
    }

    /**
     * lastIndex is the page count rounded up and never below 1: 45 entries give (45+19)/20 = 3,
     * and an empty log gives 1. prevIndex and nextIndex stop at the first and last page. The link
     * window is the block of five that holds the page: page 7 gives start 7-(2-1) = 6 and end
     * min(last, 7+3) = 10, page 10 also gives 6 to 10, and end is capped at lastIndex.
     */
    private void setAuditIndexes(Integer currentIndex, Integer tableSize)
    {
        lastIndex = Math.max(1, (tableSize + 19) / 20);
        prevIndex = currentIndex == 1 ? 1 : (currentIndex - 1);
        nextIndex = currentIndex.intValue() == lastIndex.intValue() ? lastIndex : (currentIndex + 1);
        startIndex = (currentIndex % 5 == 0) ? currentIndex - 4 : currentIndex - ((currentIndex % 5) - 1);
        endIndex = Integer.min(lastIndex, (currentIndex % 5 == 0) ? currentIndex : (currentIndex + (5 - currentIndex % 5)));
    }

    // getters and setters

    public MoSAMLSettings getSettings() {
        return settings;
    }
    @StrutsParameter
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }
    @StrutsParameter
    public List<MoLogEntityAo> getMoLogEntities() {
        return moLogEntities;
    }
    @StrutsParameter
    public void setMoLogEntities(List<MoLogEntityAo> moLogEntities) {
        this.moLogEntities = moLogEntities;
    }
    @StrutsParameter
    public Boolean getAuditLogSettingsSubmitted() {
        return auditLogSettingsSubmitted;
    }
    @StrutsParameter
    public void setAuditLogSettingsSubmitted(Boolean auditLogSettingsSubmitted) {
        this.auditLogSettingsSubmitted = auditLogSettingsSubmitted;
    }
    @StrutsParameter
    public Integer getRefreshCycleDays() {
        return refreshCycleDays;
    }
    @StrutsParameter
    public void setRefreshCycleDays(Integer refreshCycleDays) {
        this.refreshCycleDays = refreshCycleDays;
    }
    @StrutsParameter
    public Boolean getEnableSuccessLogs() {
        return enableSuccessLogs;
    }
    @StrutsParameter
    public void setEnableSuccessLogs(Boolean enableSuccessLogs) {
        this.enableSuccessLogs = enableSuccessLogs;
    }
    @StrutsParameter
    public List<HashMap> getMoLogEntititesHashMap() {
        return moLogEntititesHashMap;
    }
    @StrutsParameter
    public void setMoLogEntititesHashMap(List<HashMap> moLogEntititesHashMap) {
        this.moLogEntititesHashMap = moLogEntititesHashMap;
    }
    @StrutsParameter
    public Integer getEndIndex() {
        return endIndex;
    }
    @StrutsParameter
    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }
    @StrutsParameter
    public Integer getCurrentIndex() {
        return currentIndex;
    }
    @StrutsParameter
    public void setCurrentIndex(Integer currentIndex) {
        this.currentIndex = currentIndex;
    }
    @StrutsParameter
    public Integer getStartIndex() {
        return startIndex;
    }
    @StrutsParameter
    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }
    @StrutsParameter
    public Integer getPrevIndex() {
        return prevIndex;
    }
    @StrutsParameter
    public void setPrevIndex(Integer prevIndex) {
        this.prevIndex = prevIndex;
    }
    @StrutsParameter
    public Integer getNextIndex() {
        return nextIndex;
    }
    @StrutsParameter
    public void setNextIndex(Integer nextIndex) {
        this.nextIndex = nextIndex;
    }
    @StrutsParameter
    public Integer getLastIndex() {
        return lastIndex;
    }
    @StrutsParameter
    public void setLastIndex(Integer lastIndex) {
        this.lastIndex = lastIndex;
    }
    public MoSAMLUserManager getMoSAMLUserManager() {
        return moSAMLUserManager;
    }
    @StrutsParameter
    public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
        this.moSAMLUserManager = moSAMLUserManager;
    }
    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }
    @StrutsParameter
    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }
    public MoAuditService getMoAuditService() {
        return moAuditService;
    }
    @StrutsParameter
    public void setMoAuditService(MoAuditService moAuditService) {
        this.moAuditService = moAuditService;
    }
    @StrutsParameter
    public String getAtl_token() {
        return atl_token;
    }
    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }
    /**
     * Builds a new list on each call from the framework's action messages, HTML-encoding each one
     * before the view prints it.
     */
    @StrutsParameter
    public Collection<String> getSuccessMessages() {

        Collection<String> successMessages = getActionMessages();
        Collection<String> encodedSuccessMessages = new ArrayList<>();

        for(String message : successMessages)
        {
            encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedSuccessMessages;
    }
    /**
     * Action errors, including those added by execute, are encoded the same way.
     */
    @StrutsParameter
    public Collection<String> getErrorMessages() {

        Collection<String> errorMessages = getActionErrors();
        Collection<String> encodedErrorMessages = new ArrayList<>();

        for(String message : errorMessages)
        {
            encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedErrorMessages;
    }
}
