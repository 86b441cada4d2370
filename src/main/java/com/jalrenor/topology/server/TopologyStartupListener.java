/*
 * On context refresh, runs startup in order: master-key initialization from the sys config in
 * single-tenant mode, then database migrations, then an uptime log line, then the start of the
 * context's lifecycle beans, and finally TopologyReadyEvent. Migrations are therefore invoked
 * before lifecycle beans start and before readiness is announced.
 */
package com.jalrenor.topology.server;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.changelogs.DatabaseMigrationExecutor;
import com.jalrenor.topology.server.singletenant.SingleTenantMasterKeyInitializer;

import java.lang.management.ManagementFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
public class TopologyStartupListener implements ApplicationListener<ContextRefreshedEvent> {

    private final ConfigurationProvider configurationProvider;
    private final DatabaseMigrationExecutor databaseMigrationExecutor;
    private final ApplicationEventPublisher eventPublisher;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // The cast is needed because start() is declared on ConfigurableApplicationContext, not on
        // ApplicationContext.
        ConfigurableApplicationContext applicationContext = (ConfigurableApplicationContext) event.getApplicationContext();
        afterStartup();
        // Starts Lifecycle beans only after afterStartup has returned, and the ready event
        // follows.
        applicationContext.start();
        //fire ready event
        this.eventPublisher.publishEvent(new TopologyReadyEvent());
    }

    private void afterStartup() {
        if (configurationProvider.isSingletenantEnabled()) {
            initializeMasterKey();
        }
        databaseMigrationExecutor.executeOnStartup();
        // Uptime is in milliseconds since JVM start; for example, 12345 ms becomes "12.345".
        String startUpTime = String.format("%.3f", ManagementFactory.getRuntimeMXBean().getUptime() / 1000D);
        log.info("{} ({}) service initialization completed in {} seconds. Listening on port: {}", "topology", "jftpl", startUpTime, configurationProvider.getHttpPort());
    }

    private void initializeMasterKey() {
        SingleTenantMasterKeyInitializer.init(configurationProvider.getSysConfig());
    }
}
