/*
 * Carries an HTTP-style status code and a message; Lombok supplies both constructors and
 * accessors.
 */
package com.lanvirio.sso.saml.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
public class PluginAPIResponse {
    public int statusCode;
    public String message;
}
