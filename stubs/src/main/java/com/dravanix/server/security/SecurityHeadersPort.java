/*
 * Stand-in for the larger server's security headers: a Content-Security-Policy that allows no
 * inline script or style.
 */
package com.dravanix.server.security;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.stereotype.Component;

@Component
public class SecurityHeadersPort {

    public void configureHeadersWithoutUnsafeInline(HttpSecurity http) throws Exception {
        http.headers(headers -> headers.contentSecurityPolicy(csp -> csp.policyDirectives("default-src 'self'")));
    }
}
