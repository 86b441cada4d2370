/*
 * Stand-in for the sign-in service's client library: a parsed JSON Web Token.
 */
package org.jalrenor.access.token;

import java.security.cert.Certificate;
import java.util.Collection;
import java.util.List;

public interface JwtAccessToken {

    String getSubject();

    /**
     * The scopes of the "scp" claim; empty when there is none.
     */
    List<String> getScope();

    /**
     * The "aud" claim; empty when there is none.
     */
    Collection<String> getAudience();

    String getTokenId();

    /**
     * Whether the token is signed by the key of the certificate.
     */
    boolean verify(Certificate certificate);
}
