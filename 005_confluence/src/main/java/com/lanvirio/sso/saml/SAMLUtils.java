package com.lanvirio.sso.saml;

import com.lanvirio.sso.saml.utils.MoSAMLUtils;

/** The older name of the shared {@link MoSAMLUtils}. */
public class SAMLUtils extends MoSAMLUtils {
}
