/*
 * Stand-in for the sign-in service's client library: where a client keeps what it got by
 * joining.
 */
package org.jalrenor.access.client.confstore;

import java.security.cert.Certificate;

import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.version.AccessVersion;

public interface AccessClientConfigStore {

    AccessClientBuilder newClientBuilder();

    ServiceId getServiceId();

    String getServiceNodeId();

    void storeRootCertificate(Certificate certificate);

    Certificate getRootCertificate();

    boolean isRootCertificateExists();

    void storeAdminToken(String tokenValue);

    String getAdminToken();

    boolean isAdminTokenExists();

    void revokeAdminToken();

    void discardBootstrapAdminCredentials();

    AccessVersion getAccessClientVersion();

    void storeAccessClientVersion(AccessVersion accessVersion);
}
