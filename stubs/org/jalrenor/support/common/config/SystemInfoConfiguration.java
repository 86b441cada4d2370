/*
 * Stand-in for the support-bundle library's system info settings: whether SystemInfoCollector runs.
 */
package org.jalrenor.support.common.config;

public record SystemInfoConfiguration(boolean enabled) {
}
