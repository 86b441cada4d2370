/*
 * Tests the authorization service's role and scope checks on principals parsed from real signed
 * tokens. A node subject with the admin scope counts as service admin. A Mission Control node
 * subject counts as Mission Control internal whatever its scopes. A scope check passes only if the
 * token carries that scope. A null principal fails every check.
 */
package com.jalrenor.topology.server.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalrenor.topology.server.TestServer;
import com.jalrenor.topology.server.accessclient.AccessClientFacade;
import com.jalrenor.topology.server.accessclient.AccessClientProvider;

import jakarta.ws.rs.ForbiddenException;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.junit.jupiter.api.Test;

/**
 * The role and scope rules on principals of real tokens.
 */
class AuthorizationServiceTest {
    private static final String ADMIN = "applied-permissions/admin";

    /**
     * The provider gives a facade built on nulls and no bypass client, and every check here still
     * gives its expected answer.
     */
    private final AuthorizationService auth = new AuthorizationService(new AccessClientProvider() {
        @Override
        public AccessClientFacade getAccessClient() {
            return new AccessClientFacade(null, null);
        }

        @Override
        public Optional<AccessClient> getServerBypassClient() {
            return Optional.empty();
        }
    });

    @Test
    void serviceAdminIsAnAdminTokenOfAServiceNode() {
        TokenPrincipal userAdmin = principal("jfrt@01t/users/u", ADMIN);
        // A user token with the admin scope passes the plain admin check but not the service-admin
        // one.
        auth.assertAdmin(userAdmin);
        auth.assertServiceAdmin(principal("jfrt@01t/nodes/n", ADMIN));
        assertThatThrownBy(() -> auth.assertServiceAdmin(userAdmin)).isInstanceOf(ForbiddenException.class);
        assertThatThrownBy(() -> auth.assertAdmin(principal("jfrt@01t/users/u"))).isInstanceOf(ForbiddenException.class);
        assertThatThrownBy(() -> auth.assertServiceAdmin(principal("jfrt@01t/nodes/n"))).isInstanceOf(ForbiddenException.class);
    }

    @Test
    void missionControlInternalIsAnyServiceTokenOfMissionControl() {
        // A jfmc node passes without any scope, while a jfrt node needs the admin scope.
        auth.assertServiceAdminOrMcInternal(principal("jfmc@01t/nodes/n"));
        auth.assertServiceAdminOrMcInternal(principal("jfrt@01t/nodes/n", ADMIN));
        // A Mission Control user, even with the admin scope, is neither service admin nor
        // internal.
        assertThat(auth.isServiceAdminOrMcInternal(principal("jfmc@01t/users/u", ADMIN))).isFalse();
        assertThatThrownBy(() -> auth.assertServiceAdminOrMcInternal(principal("jfrt@01t/nodes/n")))
                .isInstanceOf(ForbiddenException.class);
    }

    @Test
    void scopeCheckReadsTheTokenScopes() {
        // The scope must be among the token's scopes; holding other scopes does not help.
        auth.assertHasScope(principal("jfrt@01t/users/u", "a", "b"), "b");
        assertThatThrownBy(() -> auth.assertHasScope(principal("jfrt@01t/users/u", "a"), "b")).isInstanceOf(ForbiddenException.class);
    }

    @Test
    void anonymousFailsEveryCheck() {
        assertThatThrownBy(() -> auth.assertHasScope(null, "a")).isInstanceOf(ForbiddenException.class);
        assertThatThrownBy(() -> auth.assertAdmin(null)).isInstanceOf(ForbiddenException.class);
        assertThatThrownBy(() -> auth.assertServiceAdmin(null)).isInstanceOf(ForbiddenException.class);
        assertThatThrownBy(() -> auth.assertServiceAdminOrMcInternal(null)).isInstanceOf(ForbiddenException.class);
    }

    /**
     * Signs a token for the subject with the given scopes and any audience, valid for 60 s, and
     * parses it back as the checks would see it.
     */
    private static TokenPrincipal principal(String subject, String... scopes) {
        return new TokenPrincipal(JwtAccessTokenImpl.parseTokenValue(
                TestServer.token(subject, List.of(scopes), "*@*", Instant.now().plusSeconds(60))));
    }
}
