/*
 * Stand-in for the sign-in service's client library: joins a client to the sign-in service.
 * With no sign-in server, joining means taking the join key that tokens are signed with.
 */
package org.jalrenor.access.client;

import com.jalrenor.sysconf.SysConfig;

import java.util.function.Supplier;

import org.jalrenor.access.client.confstore.AccessClientConfigStore;

/**
 * The stand-in keeps no admin token or root certificate, so the config store is not used.
 */
public class AccessClientBootstrap {
    private static final String JOIN_KEY = "shared.security.joinKey";

    private final AccessClient accessClient;

    /**
     * Joins at once.
     *
     * @throws AccessClientException when the join key is missing or blank
     */
    public AccessClientBootstrap(AccessClient joinClient, Supplier<AccessClientConfigStore> configStoreSupplier,
                                 Supplier<String> joinKeySupplier) {
        String joinKey = joinKeySupplier.get();
        if (joinKey == null || joinKey.isBlank()) {
            throw new AccessClientException("The join key is missing");
        }
        this.accessClient = joinClient.withJoinKey(joinKey);
    }

    /**
     * Joins with the join key of system.yaml (shared.security.joinKey).
     */
    public AccessClientBootstrap(AccessClient joinClient, Supplier<AccessClientConfigStore> configStoreSupplier) {
        this(joinClient, configStoreSupplier, () -> new SysConfig().get(JOIN_KEY));
    }

    /**
     * The joined client: it checks tokens with the join key.
     */
    public AccessClient getAccessClient() {
        return accessClient;
    }
}
