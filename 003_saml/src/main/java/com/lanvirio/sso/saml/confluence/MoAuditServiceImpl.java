/*
 * Implements the audit-log storage on Active Objects, with one MoLogEntityAo row per entry. add
 * creates and saves a row directly, while all, delete and deleteExcessLogs run their queries
 * inside executeInTransaction callbacks. Rows are ordered by ascending ID, so the lowest IDs count
 * as the oldest entries.
 */
package com.lanvirio.sso.saml.confluence;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.lanvirio.sso.saml.confluence.entity.MoLogEntityAo;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MoAuditServiceImpl implements MoAuditService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoAuditServiceImpl.class);

    private MoSAMLSettings settings;

    @ConfluenceImport
    public ActiveObjects ao;

    @Autowired
    public MoAuditServiceImpl(ActiveObjects ao, MoSAMLSettings settings) {
        this.settings = settings;
        this.ao = ao;
    }

    @Override
    public void add(final String user, final String ipAddress, final String dateTime, final String action, final String type, final String message, final String errorCode, final String details, final String resolution) {
        // ao.create inserts the row, and the setter values below reach the database only through
        // the single save() at the end.
        MoLogEntityAo moLogEntity = ao.create(MoLogEntityAo.class);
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
    public List<MoLogEntityAo> all() {
        LOGGER.debug("Getting records from the lanviRio SAML plugin's Audit Table");
        return ao.executeInTransaction(new TransactionCallback<List<MoLogEntityAo>>() {
            @Override
            public List<MoLogEntityAo> doInTransaction() {
                // Returns every row, lowest ID first, as a fixed-size list over the array from
                // find; an empty table gives an empty list.
                return Arrays.asList(ao.find(MoLogEntityAo.class, Query.select().order("ID ASC")));
            }
        });
    }

    @Override
    public void delete() {
        try {
            ao.executeInTransaction(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction() {
                    LOGGER.debug("Deleting records from the lanviRio SAML plugin's Audit Table");
                    // Finds and removes every audit row within this one transaction.
                    ao.delete(ao.find(MoLogEntityAo.class));
                    LOGGER.debug("lanviRio SAML plugin's audit records deleted");
                    return null;
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void deleteExcessLogs(final Integer excessCount){
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // Removes the excessCount rows with the lowest IDs, so the argument is the number
                // to remove, not the number to keep; with IDs 1 to 10 and excessCount 3, rows 1, 2
                // and 3 go.
                ao.delete(ao.find(MoLogEntityAo.class, Query.select().order("ID ASC").limit(excessCount)));
                return null;
            }
        });
    }
}
