/*
 * Stand-in for the security library: tells whether the JVM runs with a FIPS security provider.
 */
package org.jalrenor.security.util;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public final class FipsMode {

    private FipsMode() {
    }

    /**
     * True when an installed security provider has "FIPS" in its name.
     */
    public static boolean isFipsModeEnabled() {
        return fipsProvider().isPresent();
    }

    /**
     * The name and version of the first FIPS provider in java.security order, or null without one.
     */
    public static String getFipsMode() {
        return fipsProvider().map(p -> p.getName() + " " + p.getVersionStr()).orElse(null);
    }

    private static Optional<Provider> fipsProvider() {
        return Arrays.stream(Security.getProviders())
                .filter(p -> p.getName().toUpperCase(Locale.ROOT).contains("FIPS"))
                .findFirst();
    }
}
