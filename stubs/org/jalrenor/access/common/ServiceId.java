/*
 * Stand-in for the sign-in service's client library: the id of one installed service,
 * "<serviceType>@<instanceId>", e.g. "jftpl@01abc".
 */
package org.jalrenor.access.common;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public final class ServiceId {
    /**
     * Both parts are non-empty and hold no "@", "/" or white space ("/" separates the parts of a
     * token subject).
     */
    private static final Pattern FORMAT = Pattern.compile("([^@/\\s]+)@([^@/\\s]+)");

    private final String serviceType;
    private final String instanceId;

    /**
     * Takes the parts as given; only parsing checks the format.
     */
    public ServiceId(String serviceType, String instanceId) {
        this.serviceType = serviceType;
        this.instanceId = instanceId;
    }

    /**
     * @throws IllegalArgumentException when the value is null or not "<serviceType>@<instanceId>"
     */
    public static ServiceId fromFormattedName(String formattedName) {
        Matcher matcher = formattedName == null ? null : FORMAT.matcher(formattedName);
        if (matcher == null || !matcher.matches()) {
            throw new IllegalArgumentException("Invalid service id: " + formattedName);
        }
        return new ServiceId(matcher.group(1), matcher.group(2));
    }

    public static boolean isServiceId(String value) {
        return value != null && FORMAT.matcher(value).matches();
    }

    /**
     * A new id of the given type with a random instance id (32 hex digits).
     */
    public static ServiceId generateUniqueId(String serviceType) {
        return new ServiceId(serviceType, UUID.randomUUID().toString().replace("-", ""));
    }

    public String getFormattedName() {
        return serviceType + "@" + instanceId;
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
