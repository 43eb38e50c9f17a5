/*
 * Stores audit rows in the Active Objects table for MoLogEntity. add writes one row per call, all
 * returns every row, delete removes every row, and deleteExcessLogs prunes rows. all and
 * deleteExcessLogs share ascending ID order, so pruning removes rows from the front of the list
 * that all returns.
 */
package com.lanvirio.sso.saml.jira;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.lanvirio.sso.saml.jira.entity.MoLogEntity;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoAuditServiceImpl implements MoAuditService {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(MoAuditServiceImpl.class);
	
    private MoSAMLSettings settings;

	public ActiveObjects ao;

    public MoAuditServiceImpl(ActiveObjects ao, MoSAMLSettings settings) {
        this.settings = settings;
        this.ao = ao;
    }

    @Override
    public void add(String user, String ipAddress, String dateTime, String action, String type, String message,
            String errorCode, String details, String resolution) {
        // create inserts the row at once; the setters change it in memory only, and save writes
        // them.
        MoLogEntity moLogEntity = ao.create(MoLogEntity.class);
        moLogEntity.setUser(user);
        moLogEntity.setIpAddress(ipAddress);
        moLogEntity.setDateTime(dateTime);
        moLogEntity.setAction(action);
        moLogEntity.setType(type);
        moLogEntity.setMessage(message);
        moLogEntity.setErrorCode(errorCode);
        moLogEntity.setDetails(details);
        moLogEntity.setResolution(resolution);
        moLogEntity.save();
    }

    @Override
    public List<MoLogEntity> all() {
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove rows.
        return Arrays.asList(ao.find(MoLogEntity.class, Query.select().order("ID ASC")));
    }

    @Override
    public void delete() {
        LOGGER.debug("Deleting records from the lanviRio SAML plugin's Audit Table");
        ao.delete(ao.find(MoLogEntity.class));
        LOGGER.debug("lanviRio SAML plugin's audit records deleted");
    }

    @Override
    public void deleteExcessLogs(Integer excessCount) {
        ao.executeInTransaction(new TransactionCallback<Void>() {
            public Void doInTransaction() {
            	// With 12 rows and excessCount 5, the five smallest IDs are deleted and seven rows
            	// remain; excessCount is unboxed to an int, so it must be non-null.
            	ao.delete(ao.find(MoLogEntity.class, Query.select().order("ID ASC").limit(excessCount)));
            	return null;
            }
        });
    }
}
