/*
 * Keeps the Access client's join state (root certificate, admin token and client version) in
 * fields of this object, so none of it outlives the process. Service and node ids are fixed at
 * construction. Admin token reads and writes share one lock. Storing a new root certificate first
 * drops any admin token that the new certificate does not verify.
 */
package com.jalrenor.topology.server.accessclient;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.cert.Certificate;
import java.util.NoSuchElementException;

import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.client.confstore.AccessClientConfigStore;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.access.version.AccessVersion;

public class InMemoryAccessConfigStore implements AccessClientConfigStore {

    private final ServiceId serviceId;
    private final String nodeId;
    /**
     * Guards every read and write of adminToken, including the check-and-clear in
     * revokeAdminTokenIfNonMatch.
     */
    private final Object adminTokenLock = new Object();
    private String adminToken;
    private Certificate rootCertificate;
    private AccessVersion accessVersion;

    public InMemoryAccessConfigStore(@Nonnull ServiceId serviceId, @Nonnull String nodeId) {
        this.serviceId = serviceId;
        this.nodeId = nodeId;
    }

    @Nonnull
    @Override
    public AccessClientBuilder newClientBuilder() {
        return AccessClientBuilder.newBuilder();
    }

    @Nonnull
    @Override
    public ServiceId getServiceId() {
        return serviceId;
    }

    @Nonnull
    @Override
    public String getServiceNodeId() {
        return nodeId;
    }

    @Override
    public void storeRootCertificate(@Nonnull Certificate certificate) {
        // Revoking before storing means a token that fails verification against the new root is
        // gone by the time that root is stored; a token that still verifies is kept.
        revokeAdminTokenIfNonMatch(certificate);
        this.rootCertificate = certificate;
    }

    @Nonnull
    @Override
    public Certificate getRootCertificate() {
        // Absence raises an exception instead of returning null; callers can check
        // isRootCertificateExists first to avoid it.
        if (this.rootCertificate == null) {
            throw new NoSuchElementException("root certificate does not exist in the config store");
        }
        return this.rootCertificate;
    }

    @Override
    public boolean isRootCertificateExists() {
        return this.rootCertificate != null;
    }

    @Override
    public void storeAdminToken(@Nonnull String tokenValue) {
        synchronized (adminTokenLock) {
            adminToken = tokenValue;
        }
    }

    @Nonnull
    @Override
    public String getAdminToken() {
        synchronized (adminTokenLock) {
            if (this.adminToken == null) {
                throw new NoSuchElementException("admin token does not exist in the config store");
            }
            return this.adminToken;
        }
    }

    @Override
    public boolean isAdminTokenExists() {
        synchronized (adminTokenLock) {
            return this.adminToken != null;
        }
    }

    @Override
    public void revokeAdminToken() {
        synchronized (adminTokenLock) {
            this.adminToken = null;
        }
    }

    /**
     * The store keeps no bootstrap credentials apart from its fields, so there is nothing to
     * discard.
     */
    @Override
    public void discardBootstrapAdminCredentials() {
        // do nothing
    }


    @Nullable
    @Override
    public AccessVersion getAccessClientVersion() {
        // Null until storeAccessClientVersion has been called.
        return this.accessVersion;
    }

    @Override
    public void storeAccessClientVersion(@Nonnull AccessVersion accessVersion) {
        this.accessVersion = accessVersion;
    }

    /**
     * With no token nothing happens; a null certificate clears the token; otherwise the token is
     * parsed and kept only if it verifies against the given certificate.
     */
    private void revokeAdminTokenIfNonMatch(Certificate rootCertificate) {
        synchronized (adminTokenLock) {
            if (this.adminToken == null) {
                return;
            }

            if (rootCertificate == null) {
                this.adminToken = null;
            } else {
                JwtAccessToken accessToken = JwtAccessTokenImpl.parseTokenValue(this.adminToken);
                if (!accessToken.verify(rootCertificate)) {
                    this.adminToken = null;
                }
            }
        }
    }
}
