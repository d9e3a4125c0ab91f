/*
 * Servlet filter that turns the Authorization header into a SIEM access decision. It extracts a
 * bearer token, asks CheckSiemAccess, and then either sets an authenticated context and continues,
 * ends the request with a status, or records a denial and continues unauthenticated. A granted
 * request carries the single feed authority that the chain's authorization rule checks for, so the
 * filter and the rule must agree on that constant.
 */
package com.dravanix.audit.domain.infrastructure.siem;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.application.CheckSiemAccess;
import com.dravanix.audit.domain.application.InternalAuditColumn;
import com.dravanix.audit.domain.application.InternalAuditEventType;
import com.dravanix.audit.domain.model.AuditDetails;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Reads the {@code Authorization: Bearer} header and delegates the gate decision to
 * {@link CheckSiemAccess}. Only a rejected token is audited, as
 * {@link InternalAuditEventType#SIEM_ACCESS_DENIED}; all other outcomes go unrecorded. The outcome
 * then maps to the response: an unconfigured feed answers 404, an unreadable configuration 500, and
 * a rejected token passes on unauthenticated to the SIEM authentication entry point.
 */
@Log4j2
@RequiredArgsConstructor
@SuppressWarnings("java:S110") // Allow inheritance depth
public class SiemTokenAuthenticationFilter extends OncePerRequestFilter {

    /** The single authority behind {@code hasAuthority(SIEM_FEED)}. */
    public static final String SIEM_FEED_AUTHORITY = "SIEM_FEED";

    /** The OpenAPI security scheme name of the feed. */
    public static final String OPENAPI_SECURITY_SCHEME = "siemPullToken";

    /**
     * Includes the trailing space, so the token starts right after it.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    /** The authenticated principal has no identity to carry; the filter's label stands in. */
    private static final String PRINCIPAL = "siem";

    /**
     * Written as the denial reason in the audit details.
     */
    private static final String TOKEN_REJECTED_REASON = "TOKEN_REJECTED";

    private final CheckSiemAccess checkSiemAccess;
    private final Audit audit;

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response,
            @NonNull FilterChain filterChain) throws ServletException, IOException {
        // The check runs on every request; a missing or non-Bearer header passes null.
        var decision = checkSiemAccess.check(bearerToken(request));
        switch (decision) {
            // The authority list must contain SIEM_FEED_AUTHORITY, or the chain's hasAuthority
            // rule rejects even a granted request.
            case GRANTED -> {
                var authentication = new UsernamePasswordAuthenticationToken(
                        PRINCIPAL, null, AuthorityUtils.createAuthorityList(SIEM_FEED_AUTHORITY));
                SecurityContextHolder.getContext().setAuthentication(authentication);
                filterChain.doFilter(request, response);
            }
            // The chain is not continued, so no later filter or controller runs and the response
            // is just the status.
            case NOT_CONFIGURED -> {
                // Same response for every request until a token hash is configured
                SecurityContextHolder.clearContext();
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
            // A configuration read failure ends the request with 500 instead of being treated as
            // no feed.
            case CONFIGURATION_UNREADABLE -> {
                SecurityContextHolder.clearContext();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            // Continues with a cleared context, so authorization finds no authentication and the
            // SIEM entry point writes the response.
            case TOKEN_REJECTED -> {
                SecurityContextHolder.clearContext();
                recordDenial(request);
                filterChain.doFilter(request, response);
            }
        }
    }

    /**
     * Records the denial best-effort: the response matters more than the record, so an audit
     * failure is logged and swallowed rather than turning into a 500.
     */
    private void recordDenial(HttpServletRequest request) {
        // Catches RuntimeException only; checked exceptions cannot come from this call.
        try {
            audit.record(InternalAuditEventType.SIEM_ACCESS_DENIED, AuditDetails.builder() //
                    // Loggable form only, so arbitrary request paths never reach the audit record
                    .with(InternalAuditColumn.REQUEST_PATH, SiemPaths.loggablePath(request.getRequestURI())) //
                    .with(InternalAuditColumn.DENIAL_REASON, TOKEN_REJECTED_REASON) //
                    .build());
        } catch (RuntimeException e) {
            log.warn("Rejected SIEM request was not audited, will continue.", e);
        }
    }

    private static @Nullable String bearerToken(HttpServletRequest request) {
        // The header is read as sent, with no trimming.
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // The prefix check ignores case: "bearer abc" yields abc, while "Basic abc" or a missing
        // header yields null. Spaces after the prefix stay part of the token.
        return header != null && header.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length()) //
                ? header.substring(BEARER_PREFIX.length())
                : null;
    }
}
