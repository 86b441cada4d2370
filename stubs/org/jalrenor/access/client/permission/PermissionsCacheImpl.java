/*
 * Stand-in for the sign-in service's client library: the permissions of users and groups.
 */
package org.jalrenor.access.client.permission;

import java.util.List;

import org.jalrenor.access.client.AccessClient;

/**
 * The stand-in keeps no users or groups, so nobody is an admin through them; admin rights come
 * only from a token's admin scope.
 */
public class PermissionsCacheImpl implements PermissionsCache {

    public PermissionsCacheImpl(AccessClient accessClient) {
        // no users or groups to fetch through the client
    }

    @Override
    public boolean isAdmin(String username, List<String> groups) {
        return false;
    }
}
