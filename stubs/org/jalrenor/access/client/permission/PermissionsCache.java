/*
 * Stand-in for the sign-in service's client library: answers permission questions about users.
 */
package org.jalrenor.access.client.permission;

import java.util.List;

public interface PermissionsCache {

    /**
     * @param groups the user's groups, or null for none
     */
    boolean isAdmin(String username, List<String> groups);
}
