/*
 * Stand-in for the sign-in service's client library: the version of the sign-in service that a
 * client store keeps.
 */
package org.jalrenor.access.version;

public record AccessVersion(String version) {
}
