// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Arrays;
import java.util.List;

/** The interfaces a service is exported under. */
public final class ExportOptions {
    private final List<Class<?>> interfaces;

    private ExportOptions(List<Class<?>> interfaces) {
        this.interfaces = interfaces;
    }

    public static ExportOptions as(Class<?>... interfaces) {
        return new ExportOptions(Arrays.asList(interfaces));
    }

    public List<Class<?>> getInterfaces() {
        return interfaces;
    }
}
