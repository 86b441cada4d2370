/*
 * Reads the service id that the V1_1 migrations store in tpl_configuration and parses it into a
 * ServiceId, turning SQL errors and a missing row into TopologyConfigurationException.
 */
package com.jalrenor.topology.server.config;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.AllArgsConstructor;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.storage.JdbcHelper;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class ConfigurationRepository {
    /**
     * Must match the key CreateServiceIdHelper writes, or the lookup finds no row.
     */
    static final String SERVICE_ID_KEY = "service.id";
    private final JdbcHelper jdbcHelper;

    public ServiceId getServiceId() {
        String select = "SELECT property_value FROM tpl_configuration WHERE property_key = ?";
        try (ResultSet rs = jdbcHelper.executeSelect(select, SERVICE_ID_KEY)) {
            // Only the first matching row is read; any further rows are ignored.
            if(rs.next()) {
                String serviceIdString = rs.getString(1);
                return ServiceId.fromFormattedName(serviceIdString);
            }
        } catch (SQLException e) {
            throw new TopologyConfigurationException("Exception thrown while fetching the serviceId", e);
        }

        // Reached when the query returns no row at all.
        throw new TopologyConfigurationException("Service Id not found");
    }
}
