/*
 * Deletes a configured IdP and its scheduled metadata job on either GET or POST. It then redirects
 * to the listidp page, passing the outcome as a status parameter.
 */
package com.lanvirio.sso.saml.bitbucket.servlet;

import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;
import com.lanvirio.sso.saml.bitbucket.schedulers.MoMetadataJobRunnerImpl;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoDeleteIdpServlet extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoDeleteIdpServlet.class);
	private MoMetadataJobRunnerImpl moMetadataJobRunnerImp;
	/**
	 * Static, so every instance shares the settings assigned by the most recently constructed
	 * servlet.
	 */
	private static MoSAMLSettings settings;
	
	public MoDeleteIdpServlet(MoMetadataJobRunnerImpl moMetadataJobRunnerImp, MoSAMLSettings settings) {
		this.moMetadataJobRunnerImp = moMetadataJobRunnerImp;
		MoDeleteIdpServlet.settings = settings;
		
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoDeleteIdpServlet doGet called ");
		handleDeleteServlet(request, response);
		}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoDeleteIdpServlet doPost called ");
		handleDeleteServlet(request, response);
	}
	
	/**
	 * Status is empty for a blank idpid, and missing when the map is null or lacks the ID. It is
	 * success after removal, where the settings entry is removed before the metadata schedule is
	 * deleted.
	 */
	private void handleDeleteServlet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("handleDeleteServlet called ");
		try {
		String idpID = request.getParameter("idpid");
		String status = "";
		if (StringUtils.isNotBlank(idpID)) {
			HashMap<String,String> idpMap = settings.getIdpMap();
			if(idpMap != null && idpMap.containsKey(idpID)) {
			settings.removeIdp(idpID);
			moMetadataJobRunnerImp.deleteSchedule(idpID);
			status= "success";
			} else {
				status = "missing";
			}
		} else {
			status = "empty";
		}
		// Relative redirect, for example listidp?operation=delete&status=missing.
		response.sendRedirect("listidp?operation=delete&status="+status);
		} catch (Exception e) {
			// Any exception is logged, and no redirect is sent.
			LOGGER.error("Error in handleDeleteServlet" + ExceptionUtils.getMessage(e)+ ExceptionUtils.getStackTrace(e));
		}
		
	}
}
