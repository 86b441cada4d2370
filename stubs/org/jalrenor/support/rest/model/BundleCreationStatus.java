/*
 * Stand-in for the support-bundle library's bundle status, as the node manifest reports it.
 */
package org.jalrenor.support.rest.model;

public enum BundleCreationStatus {
    SUCCESS
}
