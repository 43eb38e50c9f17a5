// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;

/** Renders a template text with Velocity. */
public final class VelocityUtils {
    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
        ENGINE.init();
    }

    private VelocityUtils() {
    }

    @SuppressWarnings("unchecked")
    public static String getRenderedContent(CharSequence template, Map context) {
        StringWriter out = new StringWriter();
        ENGINE.evaluate(new VelocityContext(context), out, "template", String.valueOf(template));
        return out.toString();
    }
}
