/*
 * Stand-in for the sign-in service's client library: reads the permission scopes of a token.
 */
package org.jalrenor.access.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TokenScopeUtils {
    private static final String ADMIN_SCOPE = "applied-permissions/admin";
    private static final String USER_SCOPE = "applied-permissions/user";
    private static final String GROUPS_SCOPE_PREFIX = "applied-permissions/groups:";

    /**
     * "applied-permissions/admin" makes an admin, "applied-permissions/user" a user, and
     * "applied-permissions/groups:a,b" names groups a and b (several such scopes add up).
     */
    public static ScopeContainer scopeToScopeContainer(List<String> scopes) {
        Set<String> groups = new LinkedHashSet<>();
        scopes.stream()
                .filter(scope -> scope.startsWith(GROUPS_SCOPE_PREFIX))
                .flatMap(scope -> Arrays.stream(scope.substring(GROUPS_SCOPE_PREFIX.length()).split(",")))
                .map(String::trim)
                .filter(group -> !group.isEmpty())
                .forEach(groups::add);
        return new ScopeContainer(scopes.contains(ADMIN_SCOPE), scopes.contains(USER_SCOPE), Set.copyOf(groups));
    }

    public static final class ScopeContainer {
        private final boolean admin;
        private final boolean userPermission;
        private final Set<String> groups;

        private ScopeContainer(boolean admin, boolean userPermission, Set<String> groups) {
            this.admin = admin;
            this.userPermission = userPermission;
            this.groups = groups;
        }

        public boolean isAdmin() {
            return admin;
        }

        public boolean hasUserPermission() {
            return userPermission;
        }

        public Set<String> getGroups() {
            return groups;
        }
    }
}
