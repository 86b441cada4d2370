package com.jalrenor.topology.server.changelogs.flyway;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lombok.experimental.UtilityClass;

import org.jalrenor.access.common.ServiceId;

/**
 * Creates Service Id record in the db
 */
@UtilityClass
public class CreateServiceIdHelper {
    /**
     * Must equal ConfigurationRepository.SERVICE_ID_KEY, or the lookup after migration finds no
     * row.
     */
    private static final String SERVICE_ID_KEY = "service.id";

    /**
     * Create service id and add it to the db
     *
     * @param connection Flyway connection
     */
    public static void createServiceId(Connection connection) throws SQLException {
        // A fresh id is generated on every call, so this must run only once per database.
        String generatedServiceId = ServiceId.generateUniqueId("jftpl").getFormattedName();
        String insert = "INSERT INTO tpl_configuration(property_key, property_value) VALUES (?, ?)";
        // Only the statement is closed; the connection belongs to the caller.
        try (PreparedStatement ps = connection.prepareStatement(insert)) {
            ps.setObject(1, SERVICE_ID_KEY);
            ps.setObject(2, generatedServiceId);
            ps.executeUpdate();
        }
    }
}
