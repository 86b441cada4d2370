/*
 * Checked exception for a rejected support bundle parameter, with a formatted message such as
 * "Invalid parameter nodeId: ../x".
 */
package com.jalrenor.topology.server.system.support;

public class SupportBundleParametersException extends Exception {

    private static final String ILLEGAL_PARAMETERS_MESSAGE_FORMAT = "Invalid parameter %s: %s";

    public SupportBundleParametersException(String parameterName, String parameterValue) {
        super(String.format(ILLEGAL_PARAMETERS_MESSAGE_FORMAT, parameterName, parameterValue));
    }
}
