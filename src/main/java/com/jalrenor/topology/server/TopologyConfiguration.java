/*
 * Declares shared infrastructure beans: JSON mapping, response header values, JDBC transaction
 * management and a JDBC helper, tracing, a clock and a task scheduler. The DataSource bean is used
 * by both the transaction manager and the JDBC helper.
 */
package com.jalrenor.topology.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.config.ServiceIdProvider;
import com.jalrenor.topology.server.topology.db.TimeoutJdbcHelper;
import com.jalrenor.topology.server.tracing.Tracer;
import com.jalrenor.topology.server.utils.ObjectMapperUtils;

import java.time.Clock;
import java.time.Duration;

import javax.sql.DataSource;

import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.JdbcHelper;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
public class TopologyConfiguration {

    @Bean
    public ObjectMapper objectMapper() {
        return ObjectMapperUtils.createObjectMapper();
    }

    @Bean
    public TopologyHeadersProvider topologyHeadersProvider(ConfigurationProvider configurationProvider,
            ServiceIdProvider serviceIdProvider) {
        // The version is read once here, so the headers keep the value from startup.
        return new TopologyHeadersProvider(configurationProvider.getVersion(), serviceIdProvider);
    }

    @Bean
    public PlatformTransactionManager platformTransactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public Tracer tracer() {
        return new Tracer();
    }

    /**
     * Clock.tick truncates each reading, so an instant of 10:00:00.123456 reads as 10:00:00.123.
     */
    @Bean
    public Clock clock() {
        // UTC clock truncated to millisecond precision
        return Clock.tick(Clock.systemUTC(), Duration.ofMillis(1));
    }

    // TaskScheduler is useful for more complex tasks and can also handle interruptions and task cancellations
    @Bean
    public TaskScheduler taskScheduler() {
        // All scheduled tasks share three threads, so long-running tasks can delay the others;
        // thread names start with the given prefix.
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setPoolSize(3);
        threadPoolTaskScheduler.setThreadNamePrefix("topology-scheduler-");
        return threadPoolTaskScheduler;
    }

    @Bean
    public JdbcHelper jdbcHelper(DataSource dataSource, ConfigurationProvider configurationProvider) {
        // The cast throws ClassCastException at startup if the DataSource bean is of another type.
        // The configured timeout, in seconds, is handed to the helper.
        return new TimeoutJdbcHelper((JFrogDataSource) dataSource, configurationProvider.getDatabaseTimeoutSeconds());
    }
}
