package com.lanvirio.sso.saml.utils;

/** The program's name for the shared {@link MoSAMLUtils}. */
public class SAMLUtils extends MoSAMLUtils {
}
