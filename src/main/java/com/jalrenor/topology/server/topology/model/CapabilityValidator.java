package com.jalrenor.topology.server.topology.model;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Validates and sanitizes capabilities declared by services.
 * <p>
 * Invalid capabilities (empty fields, invalid role format, fields exceeding length limits, too many
 * total) are filtered out or truncated, without affecting other capabilities. Roles must be lowercase
 * alphanumeric with hyphens only. A warning is logged for each skipped or truncated item.
 */
@Slf4j
@UtilityClass
public class CapabilityValidator {

    static final int MAX_ROLE_LENGTH = 256;
    static final int MAX_PATH_LENGTH = 2048;
    static final int MAX_DESCRIPTION_LENGTH = 512;
    static final int MAX_CAPABILITIES_COUNT = 256;
    private static final Pattern ROLE_PATTERN = Pattern.compile("^[a-z0-9-]+$");

    /**
     * Validates and normalizes a list of capabilities. Invalid items are removed, overly long
     * descriptions are truncated, and if the total count exceeds {@value #MAX_CAPABILITIES_COUNT},
     * only the first {@value #MAX_CAPABILITIES_COUNT} are kept. A warning is logged for each
     * skipped or truncated item.
     *
     * @param capabilities raw declared capabilities (may be null)
     * @param serviceId    for logging context
     * @return non-null, sanitized immutable list
     */
    public static List<Capability> validate(List<Capability> capabilities, String serviceId) {
        if (capabilities == null || capabilities.isEmpty()) {
            return Collections.emptyList();
        }

        List<Capability> source = capabilities;
        // Truncation happens before validation, so invalid items among the first 256 still use up
        // slots and the kept list can be shorter than 256. Items past 256 are never examined, even
        // if earlier ones are dropped.
        if (source.size() > MAX_CAPABILITIES_COUNT) {
            log.warn("Service '{}' declared {} capabilities, exceeding the maximum of {}. Truncating to {}.",
                    serviceId, source.size(), MAX_CAPABILITIES_COUNT, MAX_CAPABILITIES_COUNT);
            source = source.subList(0, MAX_CAPABILITIES_COUNT);
        }

        // Null items and items failing validation are dropped without affecting the others.
        // toList() returns an unmodifiable list in the original order.
        return source.stream()
                .map(c -> normalize(c, serviceId))
                .filter(Objects::nonNull)
                .toList();
    }

    private static Capability normalize(Capability capability, String serviceId) {
        if (capability == null) {
            return null;
        }

        String path = capability.getPath();
        String role = capability.getRole();
        String description = capability.getDescription();

        if (path == null || path.isEmpty()) {
            log.warn("Service '{}' declared a capability with empty path. Skipping.", serviceId);
            return null;
        }
        if (path.length() > MAX_PATH_LENGTH) {
            log.warn("Service '{}' declared a capability with path exceeding {} chars (actual: {}). Skipping.",
                    serviceId, MAX_PATH_LENGTH, path.length());
            return null;
        }
        if (role == null || role.isEmpty()) {
            log.warn("Service '{}' declared a capability with empty role. Skipping.", serviceId);
            return null;
        }
        if (role.length() > MAX_ROLE_LENGTH) {
            log.warn("Service '{}' declared a capability with role exceeding {} chars (actual: {}). Skipping.",
                    serviceId, MAX_ROLE_LENGTH, role.length());
            return null;
        }
        // Runs after the length check, so the regex never sees more than 256 chars. A role like
        // "My_Role" fails here and the whole capability is skipped.
        if (!ROLE_PATTERN.matcher(role).matches()) {
            log.warn("Service '{}' declared a capability with invalid role '{}'. " +
                    "Only lowercase letters (a-z), digits (0-9), and hyphens (-) are allowed. Skipping.", serviceId, role);
            return null;
        }

        // Path and role are valid so we're keeping the capability. Normalize description if needed.
        String normalizedDescription = description;
        if (description != null) {
            // A whitespace-only description becomes null rather than an empty string.
            if (description.isBlank()) {
                normalizedDescription = null;
            } else {
                normalizedDescription = description.trim();
                // Length is measured after trimming. For example, 600 chars of text padded with
                // spaces keeps its first 512 trimmed chars.
                if (normalizedDescription.length() > MAX_DESCRIPTION_LENGTH) {
                    log.warn("Service '{}' declared a capability with description exceeding {} chars (actual: {}). Truncating.",
                            serviceId, MAX_DESCRIPTION_LENGTH, normalizedDescription.length());
                    normalizedDescription = normalizedDescription.substring(0, MAX_DESCRIPTION_LENGTH);
                }
            }
        }

        // Avoid unnecessary builder allocation
        if (Objects.equals(normalizedDescription, description)) {
            // The same instance is returned when the description was null or already trimmed and
            // within the limit.
            return capability;
        }
        return capability.toBuilder()
                .description(normalizedDescription)
                .build();
    }
}
