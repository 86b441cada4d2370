/*
 * Stand-in for the sign-in service's client library: the subject of a token,
 * "<serviceId>/users/<username>" for a user or "<serviceId>/nodes/<nodeId>" for a service node.
 */
package org.jalrenor.access.common;

import java.util.Optional;

import lombok.Getter;

public final class SubjectFQN {
    private static final String USERS = "users";
    private static final String NODES = "nodes";

    @Getter
    private final ServiceId serviceId;
    private final String kind;
    private final String name;

    private SubjectFQN(ServiceId serviceId, String kind, String name) {
        this.serviceId = serviceId;
        this.kind = kind;
        this.name = name;
    }

    /**
     * Empty when the subject is not "<serviceId>/users/<name>" or "<serviceId>/nodes/<name>"
     * (the name may itself hold "/").
     */
    public static Optional<SubjectFQN> tryParse(String subject) {
        String[] parts = subject == null ? new String[0] : subject.split("/", 3);
        if (parts.length != 3 || parts[2].isEmpty() || !ServiceId.isServiceId(parts[0])
                || !(USERS.equals(parts[1]) || NODES.equals(parts[1]))) {
            return Optional.empty();
        }
        return Optional.of(new SubjectFQN(ServiceId.fromFormattedName(parts[0]), parts[1], parts[2]));
    }

    /**
     * The username of a user subject; empty for a service subject or anything else.
     */
    public static Optional<String> tryExtractUsername(String subject) {
        return tryParse(subject).filter(fqn -> USERS.equals(fqn.kind)).map(fqn -> fqn.name);
    }

    /**
     * True for a service node subject ("<serviceId>/nodes/<nodeId>").
     */
    public boolean isService() {
        return NODES.equals(kind);
    }
}
