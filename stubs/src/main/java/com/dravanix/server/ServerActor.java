/*
 * Stand-in for the larger server's actor resolution: the named process, else the signed-in user or
 * the unauthenticated caller of the current request, else an unspecified system.
 */
package com.dravanix.server;

import com.dravanix.audit.AuditedProcess;
import com.dravanix.audit.RetrieveActor;
import com.dravanix.audit.domain.model.AuditActor;
import com.dravanix.audit.domain.model.RequestClient;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class ServerActor implements RetrieveActor {

    /** The header in which a client names itself, as a RequestClient name. */
    static final String CLIENT_HEADER = "X-Client";

    @Override
    public AuditActor retrieve() {
        var process = AuditedProcess.current();
        if (process != null) {
            return new AuditActor.System(process);
        }
        if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes)) {
            return new AuditActor.System("UNSPECIFIED");
        }
        var request = attributes.getRequest();
        var ipAddress = request.getRemoteAddr();
        var userAgent = request.getHeader(HttpHeaders.USER_AGENT);
        var header = request.getHeader(CLIENT_HEADER);
        var client = header == null ? null : RequestClient.of(header).name();
        var authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()
                || authentication instanceof AnonymousAuthenticationToken) {
            return new AuditActor.Unauthenticated(ipAddress, userAgent, client);
        }
        return new AuditActor.User(authentication.getName(), authentication.getName(), ipAddress, userAgent, client);
    }
}
