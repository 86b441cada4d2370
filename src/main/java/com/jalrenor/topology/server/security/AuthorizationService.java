package com.jalrenor.topology.server.security;

import com.jalrenor.topology.server.accessclient.AccessClientProvider;

import jakarta.ws.rs.ForbiddenException;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jalrenor.access.common.SubjectFQN;
import org.springframework.stereotype.Service;

/**
 * Role and scope checks on an authenticated principal. Every assertion throws ForbiddenException
 * (HTTP 403) when it fails, also for a null (anonymous) principal.
 */
@Service
@RequiredArgsConstructor
public class AuthorizationService {
    private static final String MISSION_CONTROL_SERVICE_TYPE = "jfmc";

    private final AccessClientProvider accessClientProvider;

    /**
     * Passes when the token's scopes hold the scope.
     */
    public void assertHasScope(TokenPrincipal principal, String scope) {
        if (principal == null || !principal.getScopes().contains(scope)) {
            throw new ForbiddenException("Missing scope: " + scope);
        }
    }

    public void assertAdmin(TokenPrincipal principal) {
        if (!isAdmin(principal)) {
            throw new ForbiddenException("Admin permission required");
        }
    }

    public void assertServiceAdmin(TokenPrincipal principal) {
        if (!isServiceAdmin(principal)) {
            throw new ForbiddenException("Service admin permission required");
        }
    }

    public void assertServiceAdminOrMcInternal(TokenPrincipal principal) {
        if (!isServiceAdminOrMcInternal(principal)) {
            throw new ForbiddenException("Service admin or Mission Control permission required");
        }
    }

    public boolean isServiceAdminOrMcInternal(TokenPrincipal principal) {
        return isServiceAdmin(principal) || isMcInternal(principal);
    }

    /**
     * Admin is what the Access client says: the token's admin scope (the stand-in keeps no users
     * or groups).
     */
    private boolean isAdmin(TokenPrincipal principal) {
        return principal != null && accessClientProvider.getAccessClient().isAdmin(principal);
    }

    /**
     * A service admin is an admin token whose subject is a service node, not a user.
     */
    private boolean isServiceAdmin(TokenPrincipal principal) {
        // the subject is read first, so user tokens never wait for the Access client
        return serviceSubject(principal).isPresent() && isAdmin(principal);
    }

    /**
     * MC internal is a service token of Mission Control ("jfmc@..." service id).
     */
    private boolean isMcInternal(TokenPrincipal principal) {
        return serviceSubject(principal)
                .filter(subject -> MISSION_CONTROL_SERVICE_TYPE.equals(subject.getServiceId().getServiceType()))
                .isPresent();
    }

    /**
     * The subject of a service token ("<serviceId>/nodes/<nodeId>"); empty for users and
     * anonymous callers.
     */
    private static Optional<SubjectFQN> serviceSubject(TokenPrincipal principal) {
        return Optional.ofNullable(principal)
                .flatMap(p -> SubjectFQN.tryParse(p.getSubject()))
                .filter(SubjectFQN::isService);
    }
}
