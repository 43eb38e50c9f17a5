// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    /** A fresh context for VelocityUtils.getRenderedContent. */
    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<>();
    }
}
