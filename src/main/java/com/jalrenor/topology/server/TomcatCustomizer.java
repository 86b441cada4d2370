/*
 * Spring Boot passes the embedded Tomcat factory to `customize` before the server is created. The
 * context path and HTTP port therefore come from ConfigurationProvider rather than from Spring
 * properties.
 */
package com.jalrenor.topology.server;

import com.jalrenor.topology.environment.ConfigurationProvider;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.Shutdown;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class TomcatCustomizer implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

    private final ConfigurationProvider configurationProvider;

    @Override
    public void customize(TomcatServletWebServerFactory factory) {
        factory.setContextPath(configurationProvider.getTopologyContextPath());
        factory.setPort(configurationProvider.getHttpPort());
        // Graceful shutdown lets in-flight requests finish before the server stops.
        factory.setShutdown(Shutdown.GRACEFUL);
    }
}
