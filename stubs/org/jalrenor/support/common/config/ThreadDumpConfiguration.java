/*
 * Stand-in for the support-bundle library's thread dump settings: how many dumps ThreadDumpCollector
 * writes, and the interval between them in milliseconds.
 */
package org.jalrenor.support.common.config;

public record ThreadDumpConfiguration(boolean enabled, int count, long interval) {
}
