// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.plugins.osgi.javaconfig.configs.beans;

import org.springframework.context.annotation.Configuration;

/** Configuration the plug-in imports; the runner supplies the host beans it stands for. */
@Configuration
public class PluginAccessorBean {
}
