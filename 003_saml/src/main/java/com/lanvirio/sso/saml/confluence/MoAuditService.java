/*
 * Declares audit-log storage operations: add one entry, list all entries, delete all entries, or
 * delete the oldest ones. @Transactional has Active Objects wrap each call in a transaction.
 */
package com.lanvirio.sso.saml.confluence;

import com.atlassian.activeobjects.tx.Transactional;
import com.lanvirio.sso.saml.confluence.entity.MoLogEntityAo;

import java.util.List;

@Transactional
public interface MoAuditService {
    public void add(String user, String ipAddress, String dateTime, String action, String type, String message, String errorCode, String details, String resolution);

    public List<MoLogEntityAo> all();

    public void delete();

    public void deleteExcessLogs(Integer excessCount);
}
