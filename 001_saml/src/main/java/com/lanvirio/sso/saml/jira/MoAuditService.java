/*
 * Contract for storing, listing and pruning audit log rows; @Transactional has Active Objects run
 * each call in a transaction.
 */
package com.lanvirio.sso.saml.jira;

import com.atlassian.activeobjects.tx.Transactional;
import com.lanvirio.sso.saml.jira.entity.MoLogEntity;

import java.util.List;

@Transactional
public interface MoAuditService {

    void add(String user, String ipAddress, String dateTime, String action, String type, String message,
            String errorCode, String details, String resolution);

    List<MoLogEntity> all();

    void delete();

    void deleteExcessLogs(Integer excessCount);
}
