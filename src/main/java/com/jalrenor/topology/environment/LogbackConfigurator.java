package com.jalrenor.topology.environment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.LoggerContextListener;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter2;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.experimental.UtilityClass;

import org.slf4j.LoggerFactory;

/**
 * Configures logback for the service from the product home's var/etc/topology/logback.xml when
 * there is one, else from the bundled topology-logback.xml (not named logback.xml, so Spring Boot
 * does not load it on its own). Logback re-reads the file when it changes (the scan attribute).
 */
@UtilityClass
public class LogbackConfigurator {
    /**
     * The context property that the configuration reads as the folder of the log files.
     */
    static final String LOG_DIR_PROPERTY = "topology.logDir";
    static final String BUNDLED_CONFIGURATION = "/topology-logback.xml";

    /**
     * Replaces what Spring Boot set up with the service's configuration. The initial load has
     * finished when this returns.
     */
    public static LoggerContext configureLogback() {
        ConfigurationProvider configurationProvider = new ConfigurationProvider();
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // A reset clears the context properties, also the reset that precedes each reload, so the
        // log folder is put back after every one.
        context.addListener(new LogDirRestorer(configurationProvider.getTopologyFileSystemLayout().getLogDir()));
        context.reset();

        URL configuration = findConfiguration(configurationProvider.getSysConfig().getEtcDir());
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        long start = System.currentTimeMillis();
        try {
            configurator.doConfigure(configuration);
        } catch (JoranException e) {
            throw new UnprocessableConfigurationException("Unable to configure logback from " + configuration, e);
        }
        // Problems of this load only, not those of the configuration Spring Boot did before.
        new StatusPrinter2().printInCaseOfErrorsOrWarnings(context, start);
        return context;
    }

    /**
     * The home's file wins over the bundled resource.
     */
    private static URL findConfiguration(Path etcDir) {
        Path homeConfiguration = etcDir.resolve("topology").resolve("logback.xml");
        if (!Files.isRegularFile(homeConfiguration)) {
            return LogbackConfigurator.class.getResource(BUNDLED_CONFIGURATION);
        }
        try {
            return homeConfiguration.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new UnprocessableConfigurationException("Invalid logback configuration path " + homeConfiguration, e);
        }
    }

    /**
     * Survives resets and sets the log folder property again on each one.
     */
    @RequiredArgsConstructor
    private static final class LogDirRestorer implements LoggerContextListener {
        private final Path logDir;

        @Override
        public boolean isResetResistant() {
            return true;
        }

        @Override
        public void onReset(LoggerContext context) {
            context.putProperty(LOG_DIR_PROPERTY, logDir.toString());
        }

        @Override
        public void onStart(LoggerContext context) {
            // nothing to do
        }

        @Override
        public void onStop(LoggerContext context) {
            // nothing to do
        }

        @Override
        public void onLevelChange(Logger logger, Level level) {
            // nothing to do
        }
    }
}
