/*
 * Prepares the Spring context before refresh: it sets up Logback, logs startup details, creates
 * the service's directories and pushes derived properties into the environment ahead of every
 * other property source. Tomcat settings come from a free-text block in ConfigurationProvider,
 * which is parsed line by line into server.tomcat.* keys. The multitenancy flag is exposed as
 * resolved.mt.enabled.
 */
package com.jalrenor.topology.server;

import static com.jalrenor.topology.server.TopologyApplication.SERVICE_ID_PREFIX;
import static com.jalrenor.topology.server.TopologyApplication.SERVICE_NAME;
import static java.lang.String.format;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.spi.ConfigurationEvent;

import com.jalrenor.sysconf.SysConfig;
import com.jalrenor.topology.common.utils.StringUtils;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.environment.LogbackConfigurator;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.security.util.FipsMode;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;

@Slf4j
public class TopologyApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    @Override
    public void initialize(@Nonnull ConfigurableApplicationContext applicationContext) {
        // Logging is configured first so every later message in this method goes through the
        // service's Logback setup. The listener only logs when a reload ends successfully.
        LoggerContext loggerContext = LogbackConfigurator.configureLogback();
        loggerContext.addConfigurationEventListener(configurationEvent -> {
            if (configurationEvent.getEventType() == ConfigurationEvent.EventType.CONFIGURATION_ENDED_SUCCESSFULLY) {
                log.info("Logback configuration file has changed and is being reloaded");
            }
        });

        // Built directly because beans do not exist yet while the context is being initialized.
        ConfigurationProvider configurationProvider = new ConfigurationProvider();

        logBanner(configurationProvider);
        log.info("Topology service deployment type: {}", configurationProvider.isSaas() ? "SaaS" : "OnPrem");

        if (FipsMode.isFipsModeEnabled()) {
            log.info("Running in FIPS mode {}", FipsMode.getFipsMode());
        }

        // Directories are created here so they exist before any bean starts.
        configurationProvider.getTopologyFileSystemLayout().createDirectoriesIfNeeded();

        Map<String, Object> tomcatProperties = buildTomcatConfigMap(configurationProvider);
        if (!tomcatProperties.isEmpty()) {
            logAdditionalProperties(tomcatProperties);
            // addFirst gives these entries precedence over application property files and any
            // other existing source.
            applicationContext.getEnvironment().getPropertySources().addFirst(
                    new MapPropertySource("custom-tomcat-properties", tomcatProperties));
        }

        // This source is always added, with the value false when multitenancy is off. It is also
        // added with addFirst after the Tomcat source, so it ends up ahead of it; its key differs,
        // so neither overrides the other.
        applicationContext.getEnvironment().getPropertySources().addFirst(
                new MapPropertySource("custom-mt-properties",
                        Map.of("resolved.mt.enabled", configurationProvider.isMultitenantEnabled())));

        log.info(configurationProvider.getPrintableConfig());
    }

    void logAdditionalProperties(Map<String, Object> tomcatProperties) {
        log.info("Adding tomcat configuration: {}",
                tomcatProperties.entrySet().stream()
                        .map(entry -> format("%s=%s", entry.getKey(), entry.getValue()))
                        .collect(Collectors.joining(", ")));
    }

    Map<String, Object> buildTomcatConfigMap(ConfigurationProvider configurationProvider) {
        String tomcatConfig = configurationProvider.getTomcatConfig();
        Map<String, Object> result = new HashMap<>();
        if (StringUtils.isBlank(tomcatConfig)) {
            return result;
        }

        // Example: the block "max-threads = 200\nconnection-timeout:5000" yields
        // server.tomcat.max-threads=200 and server.tomcat.connection-timeout=5000.
        for (String prop : tomcatConfig.split("\\n+")) {
            // The split happens at the first '=' or ':' only, so "a=b:c" keeps "b:c" as the value
            // and "a=" keeps an empty value. A line with no separator, or with a blank key like
            // "=5", is logged and skipped.
            String[] kv = prop.trim().split("[=:]", 2);
            if (kv.length == 2 && StringUtils.isNotBlank(kv[0])) {
                result.put(format("server.tomcat.%s", kv[0].trim()), kv[1].trim());
            } else {
                log.warn("Ignoring invalid tomcat property: {}", prop);
            }
        }
        return result;
    }

    private void logBanner(ConfigurationProvider configurationProvider) {
        log.info("{} ({}) service initialization started. Version: {} Revision: {} PID: {} Home: {}",
                SERVICE_NAME, SERVICE_ID_PREFIX, configurationProvider.getVersion(), configurationProvider.getRevision(),
                getPid(), SysConfig.detectAbsoluteHomeDir());
    }

    /**
     * pid() can throw UnsupportedOperationException where process information is unavailable; the
     * banner then shows UNKNOWN.
     */
    private String getPid() {
        try {
            return String.valueOf(ProcessHandle.current().pid());
        } catch (UnsupportedOperationException e) {
            log.warn(e.getMessage(), e);
            return "UNKNOWN";
        }
    }
}
