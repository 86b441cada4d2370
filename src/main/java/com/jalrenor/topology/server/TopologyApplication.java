/*
 * Starts the Spring Boot application with its own configuration file name and the topology context
 * initializer, with the banner and startup info logging turned off. Any exception during startup
 * is logged and ends the process with exit code 1.
 */
package com.jalrenor.topology.server;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

@Slf4j
@SpringBootApplication
public class TopologyApplication {
    public static final String SERVICE_NAME = "topology";
    public static final String SERVICE_ID_PREFIX = "jftpl";

    private static final int STARTUP_ERROR_EXIT_CODE = 1;
    /**
     * In key:value form, this sets spring.config.name, so Spring loads property files with this
     * base name instead of the default "application".
     */
    private static final String SPRING_CONFIG_NAME = "spring.config.name:server.hidden.node";

    public static void main(String[] args) {
        try {
            SpringApplication springApplication = new SpringApplicationBuilder(TopologyApplication.class)
                    .properties(SPRING_CONFIG_NAME)
                    .initializers(new TopologyApplicationContextInitializer())
                    .build();
            springApplication.setBannerMode(Banner.Mode.OFF);
            springApplication.setLogStartupInfo(false);
            springApplication.run(args);
        } catch (Exception e) {
            log.error("Fatal error during startup: {}. Exit now!", e.getMessage(), e);
            System.exit(STARTUP_ERROR_EXIT_CODE);
        }
    }
}
