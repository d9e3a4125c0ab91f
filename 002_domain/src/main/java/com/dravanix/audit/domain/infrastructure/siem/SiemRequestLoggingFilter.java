/*
 * Logs each SIEM request with its method, the loggable form of its path and the response status;
 * the query string and the headers, which may carry the cursor or the token, are never logged.
 */
package com.dravanix.audit.domain.infrastructure.siem;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.web.filter.OncePerRequestFilter;

@Log4j2
@SuppressWarnings("java:S110") // Allow inheritance depth
public class SiemRequestLoggingFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response,
            @NonNull FilterChain filterChain) throws ServletException, IOException {
        try {
            filterChain.doFilter(request, response);
        } finally {
            log.info("SIEM request {} {} answered {}", request.getMethod(),
                    SiemPaths.loggablePath(request.getRequestURI()), response.getStatus());
        }
    }
}
