/*
 * Flyway callback that logs one line before and one after each individual migration, giving its
 * version and description, and ignores all other events.
 */
package com.jalrenor.topology.server.changelogs;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.callback.BaseCallback;
import org.flywaydb.core.api.callback.Context;
import org.flywaydb.core.api.callback.Event;

@Slf4j
@NoArgsConstructor
public class MigrationCallback extends BaseCallback {

    private String getVersion(MigrationInfo info) {
        MigrationVersion version = info.getVersion();
        return version == null ? "<none>" : version.toString();
    }

    @Override
    public void handle(Event event, Context context) {
        MigrationInfo info = context.getMigrationInfo();
        switch (event) {
            case BEFORE_EACH_MIGRATE:
                log.info("Applying changelog: {} ({})", getVersion(info), info.getDescription());
                break;
            case AFTER_EACH_MIGRATE:
                log.info("Applied changelog: {} ({})", getVersion(info), info.getDescription());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean supports(Event event, Context context) {
        // Every event except schema creation is accepted, but handle acts only on the two
        // per-migration events.
        return (event != Event.CREATE_SCHEMA);
    }
}
