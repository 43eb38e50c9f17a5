package com.lanvirio.sso.saml.utils;

import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;

/** Initialises OpenSAML 2 once per class loader; call {@link #bootstrap()} before any OpenSAML work. */
public final class MoOpenSAMLBootstrap {

    private static boolean done;

    private MoOpenSAMLBootstrap() {
    }

    public static synchronized void bootstrap() {
        if (done) {
            return;
        }
        try {
            DefaultBootstrap.bootstrap();
            done = true;
        } catch (ConfigurationException e) {
            throw new IllegalStateException("OpenSAML could not be initialised", e);
        }
    }
}
