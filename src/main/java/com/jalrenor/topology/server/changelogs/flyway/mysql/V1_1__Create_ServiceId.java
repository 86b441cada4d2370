/*
 * Flyway Java migration, versioned 1.1 by its class name, that uses CreateServiceIdHelper to write
 * a freshly generated service id row.
 */
package com.jalrenor.topology.server.changelogs.flyway.mysql;

import com.jalrenor.topology.server.changelogs.flyway.CreateServiceIdHelper;

import java.sql.Connection;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class V1_1__Create_ServiceId extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        // Only the helper's statement is closed; Flyway keeps this connection open.
        Connection connection = context.getConnection();
        CreateServiceIdHelper.createServiceId(connection);
    }
}
