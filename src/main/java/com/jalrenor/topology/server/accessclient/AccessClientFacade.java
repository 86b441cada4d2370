/*
 * Wraps a library Access client provider for token verification, token creation, admin checks and
 * per-node service version lookup. Each token call asks the provider for its current client and
 * passes the call straight through. isAdmin first decides from the token's own scopes, and
 * consults a permissions cache only when user or group scopes make a remote answer necessary. That
 * cache is built lazily from the same client on first need and then reused by all later calls.
 * Version lookups are handed to ServiceVersionFetcher.
 */
package com.jalrenor.topology.server.accessclient;

import com.jalrenor.topology.server.security.TokenPrincipal;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.permission.PermissionsCache;
import org.jalrenor.access.client.permission.PermissionsCacheImpl;
import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.util.TokenScopeUtils;

@Slf4j
public class AccessClientFacade {
    /**
     * Scope strings starting with this mark the token as carrying group permissions; for example
     * "applied-permissions/groups:ops" makes hasGroupScope true.
     */
    private static final String GROUPS_SCOPE_PREFIX = "applied-permissions/groups:";
    private final org.jalrenor.access.client.AccessClientProvider accessClientProvider;
    private final ServiceVersionFetcher serviceVersionFetcher;
    private final Object permissionsCacheLock = new Object();
    /**
     * Volatile so that a cache published by getPermissionsCache under the lock is seen fully built
     * by threads that skip the lock.
     */
    private volatile PermissionsCache permissionsCache;

    public AccessClientFacade(
            org.jalrenor.access.client.AccessClientProvider accessClientProvider, ServiceVersionFetcher serviceVersionFetcher) {
        this.accessClientProvider = accessClientProvider;
        this.serviceVersionFetcher = serviceVersionFetcher;
    }

    /**
     * Package-private; a cache passed here is used as-is, so getPermissionsCache never builds its
     * own.
     */
    AccessClientFacade(org.jalrenor.access.client.AccessClientProvider accessClientProvider,
                       ServiceVersionFetcher serviceVersionFetcher,
                       PermissionsCache permissionsCache) {
        this(accessClientProvider, serviceVersionFetcher);
        this.permissionsCache = permissionsCache;
    }

    public TokenVerifyResult verifyToken(@Nonnull String tokenValue) {
        return accessClientProvider.getAccessClient().token().verify(tokenValue);
    }

    public TokenVerifyResult verifyTokenUsingAccessServiceId(@Nonnull String tokenValue) {
        return accessClientProvider.getAccessClient().token().verifyWithAccessAudience(tokenValue);
    }

    public TokenResponse createToken(@Nonnull TokenRequest tokenRequest) {
        return accessClientProvider.getAccessClient().token().create(tokenRequest);
    }
    public boolean isAdmin(TokenPrincipal principal) {
        var scopes = principal.getScopes();
        var scopeContainer = TokenScopeUtils.scopeToScopeContainer(scopes);
        if (scopeContainer.isAdmin()) {
            return true;
        }

        // If token has user or group scopes, an access call is needed.
        // Otherwise, it means the token is not admin and doesn't have user or group scopes, so no need to access call
        if (!scopeContainer.hasUserPermission() && !hasGroupScope(scopes)) {
            return false;
        }

        // Reached only with user or group scopes. Empty groups are sent as null rather than as an
        // empty list; for example, scopes granting user permission but no groups send (name, null)
        // to the cache.
        var groups = scopeContainer.getGroups();
        List<String> groupListOrNull = groups.isEmpty() ? null : new ArrayList<>(groups);
        return getPermissionsCache().isAdmin(principal.getName(), groupListOrNull);
    }

    /**
     * Passes the service id's formatted name, which ServiceVersionFetcher compares with each
     * cached node version's service id.
     */
    public Optional<NodeVersion> getVersion(ServiceId serviceId, String nodeId) {
        return serviceVersionFetcher.getVersion(serviceId.getFormattedName(), nodeId);
    }

    private boolean hasGroupScope(List<String> scopes) {
        return scopes.stream().anyMatch(scope -> scope.startsWith(GROUPS_SCOPE_PREFIX));
    }

    /**
     * Double-checked initialisation: the unlocked read avoids locking once the cache exists, and
     * the second check under the lock stops two first callers from each creating a cache.
     */
    private PermissionsCache getPermissionsCache() {
        if (permissionsCache == null) {
            synchronized (permissionsCacheLock) {
                if (permissionsCache == null) {
                    log.info("Initializing Access Client Permissions Cache");
                    permissionsCache = new PermissionsCacheImpl(accessClientProvider.getAccessClient());
                }
            }
        }
        return permissionsCache;
    }

    /**
     * Package-private shutdown step; a missing provider or client ends quietly, and any exception
     * from close is logged rather than thrown, so shutdown continues.
     */
    void close() {
        log.debug("Closing access client");
        if (accessClientProvider == null || accessClientProvider.getAccessClient() == null) {
            return;
        }
        try {
            accessClientProvider.getAccessClient().close();
        } catch (Exception e) {
            log.warn("Error occurred while closing Access Client", e);
        }
    }
}
