/*
 * Registers a dedicated Spring Security chain for the SIEM paths. A request-logging filter runs
 * first, then the bearer-token filter, which grants the feed authority or answers directly;
 * requests left unauthenticated fail authorization and reach the SIEM entry point.
 */
package com.dravanix.audit.domain.infrastructure.siem;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.application.CheckSiemAccess;
import com.dravanix.server.security.SecurityHeadersPort;

import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.savedrequest.NullRequestCache;

/**
 * The SIEM API security boundary: the {@code /siem/v1/...} paths are token-authenticated and
 * stateless, and the security headers port hardens every response of this chain.
 *
 * <p>A {@link NullRequestCache} keeps the chain from ever saving a request.
 *
 * <p>With no pull token hash configured, the chain is still registered but the token filter answers
 * every request with a 404.
 */
@Configuration(proxyBeanMethods = false)
@SecurityScheme(name = SiemTokenAuthenticationFilter.OPENAPI_SECURITY_SCHEME, type = SecuritySchemeType.HTTP,
        scheme = "bearer", description = "The SIEM pull token configured for the export")
public class SiemApiSecurityConfiguration {

    /**
     * The position of this chain among the security filter chains; lower orders are consulted first.
     */
    private static final int SIEM_API_ORDER = -2;

    /**
     * With order -2 this chain is consulted before chains of higher order, so the SIEM paths are
     * matched here and not by a more general chain.
     */
    @Bean
    @Order(SIEM_API_ORDER)
    public SecurityFilterChain siemApiFilterChain(HttpSecurity http, CheckSiemAccess checkSiemAccess,
            Audit audit, SecurityHeadersPort securityHeaders) throws Exception {
        // The matcher confines every setting below to the SIEM paths; other requests fall through
        // to later chains.
        http.securityMatcher("/siem/v1/**")
                // Every request needs the SIEM feed authority
                .authorizeHttpRequests(registry -> registry.anyRequest()
                        .hasAuthority(SiemTokenAuthenticationFilter.SIEM_FEED_AUTHORITY))
                .sessionManagement(configurer -> configurer.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                // Never save a request
                .requestCache(configurer -> configurer.requestCache(new NullRequestCache()))
                // No session-based or interactive authentication mechanisms
                .csrf(configurer -> configurer.disable())
                .formLogin(configurer -> configurer.disable())
                .httpBasic(configurer -> configurer.disable())
                .logout(configurer -> configurer.disable())
                .addFilterBefore(new SiemTokenAuthenticationFilter(checkSiemAccess, audit),
                        UsernamePasswordAuthenticationFilter.class)
                // Runs ahead of the token filter
                .addFilterBefore(new SiemRequestLoggingFilter(), SiemTokenAuthenticationFilter.class)
                .exceptionHandling(configurer -> configurer //
                        .authenticationEntryPoint(new SiemAuthenticationEntryPoint()));
        // Headers must be configured before build(), which freezes the chain.
        securityHeaders.configureHeadersWithoutUnsafeInline(http);
        return http.build();
    }
}
