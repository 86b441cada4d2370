/*
 * Registers the REST layer with Jersey inside Spring: exception mappers, filters and resources are
 * registered by class, and JSON is read and written with the ObjectMapper bean, so API payloads
 * share the application's Jackson settings. Resources sit under the "api" application path, below
 * whatever servlet context path the server is given.
 */
package com.jalrenor.topology.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.topology.server.exceptionmapper.AccessClientExceptionMapper;
import com.jalrenor.topology.server.exceptionmapper.AccessClientHttpExceptionMapper;
import com.jalrenor.topology.server.exceptionmapper.BadRequestExceptionMapper;
import com.jalrenor.topology.server.exceptionmapper.CatchAllExceptionMapper;
import com.jalrenor.topology.server.exceptionmapper.ForbiddenExceptionMapper;
import com.jalrenor.topology.server.exceptionmapper.JakartaValidationExceptionMapper;
import com.jalrenor.topology.server.exceptionmapper.JaxRsExceptionMapper;
import com.jalrenor.topology.server.exceptionmapper.NotSupportedExceptionMapper;
import com.jalrenor.topology.server.exceptionmapper.RequiredTenantExceptionMapper;
import com.jalrenor.topology.server.exceptionmapper.ServiceNotReadyExceptionMapper;
import com.jalrenor.topology.server.exceptionmapper.UnauthorizedExceptionMapper;
import com.jalrenor.topology.server.logback.RequestLogFilter;
import com.jalrenor.topology.server.metrics.MetricsResource;
import com.jalrenor.topology.server.multitenant.TenantContextFilter;
import com.jalrenor.topology.server.security.TokenAuthenticationFilter;
import com.jalrenor.topology.server.system.HealthResource;
import com.jalrenor.topology.server.system.support.SupportBundleResource;
import com.jalrenor.topology.server.topology.resource.TopologyResource;
import com.jalrenor.topology.server.tracing.TraceIdFilter;

import jakarta.ws.rs.ApplicationPath;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@ApplicationPath("api")
public class JerseyConfig extends ResourceConfig {
    /**
     * Set.of throws IllegalArgumentException on a duplicate entry, so listing a class twice fails
     * class initialization. Its iteration order is unspecified, so any ordering between the
     * filters cannot rely on their position in this list.
     */
    private static final Set<Class<?>> JAXRS_CLASSES_TO_REGISTER = Set.of(
            // Exception mappers
            ServiceNotReadyExceptionMapper.class,
            RequiredTenantExceptionMapper.class,
            BadRequestExceptionMapper.class,
            NotSupportedExceptionMapper.class,
            CatchAllExceptionMapper.class,
            ForbiddenExceptionMapper.class,
            JaxRsExceptionMapper.class,
            UnauthorizedExceptionMapper.class,
            JakartaValidationExceptionMapper.class,
            AccessClientExceptionMapper.class,
            AccessClientHttpExceptionMapper.class,
            // Filters
            TenantContextFilter.class,
            TokenAuthenticationFilter.class,
            RequestLogFilter.class,
            TraceIdFilter.class,
            TopologyHeadersFilter.class,
            // Topology resources
            TopologyResource.class,
            HealthResource.class,
            // Metrics resource
            MetricsResource.class,
            SupportBundleResource.class
    );

    /**
     * Spring supplies the ObjectMapper bean, so this configuration is only built after that bean
     * exists.
     */
    public JerseyConfig(ObjectMapper objectMapper) {
        registerClasses(JAXRS_CLASSES_TO_REGISTER);
        // Bean-validation failures on resource results are returned as a response body instead of
        // a bare status.
        property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", true);
        // Disables Jersey's check that rejects @ValidateOnExecution placed on overriding methods.
        property("jersey.config.beanValidation.disable.validateOnExecutableCheck.server", true);
        // No WADL description of the API is generated or served.
        property("jersey.config.server.wadl.disableWadl", true);

        // Registering a provider instance that holds the shared mapper replaces Jersey's default
        // Jackson mapping for JSON bodies. Without it, the serialization settings from the bean
        // would not apply to API payloads.
        JacksonJaxbJsonProvider provider = new JacksonJaxbJsonProvider();
        provider.setMapper(objectMapper);
        register(provider);
    }
}
