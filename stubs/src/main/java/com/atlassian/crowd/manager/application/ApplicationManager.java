// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.manager.application;

import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.model.application.Application;

import java.util.List;

public interface ApplicationManager {
    List<Application> findAll();

    Application findByName(String name) throws ApplicationNotFoundException;
}
