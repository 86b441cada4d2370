/*
 * Stand-in for the storage library's migration utilities: how MigrationUtil.initSchemas runs.
 */
package org.jalrenor.storage.util.migration;

import java.util.function.Consumer;

import lombok.Builder;
import lombok.Value;

/**
 * By default the tenants are migrated one at a time and the results go nowhere.
 */
@Value
@Builder
public class MigrationConfiguration {
    @Builder.Default
    Consumer<MigrationFinishedEvent> onMigrationFinish = event -> {
    };
    @Builder.Default
    int numberOfParallelMigrations = 1;
}
