/*
 * Handles a PUT that builds a support bundle for this node and returns it as a zip download. The
 * caller is authorized by scope and the request is refused in SaaS mode. The JSON body is then
 * parsed into a bundle config, and any missing id, creation time or parameters are filled in
 * before SupportBundleService generates the archive. Parameter errors map to 400 and I/O errors to
 * 500, and the archive is deleted in a finally block whatever the outcome.
 */
package com.jalrenor.topology.server.system.support;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.topology.common.utils.StringUtils;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.security.AuthorizationService;
import com.jalrenor.topology.server.security.TokenPrincipal;

import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.io.IOException;
import java.time.Clock;
import java.time.ZonedDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleParameters;
import org.springframework.stereotype.Component;

/**
 * A resource for generating and retrieving support bundles.
 */
@Path("v1/system/support")
@Component
@Slf4j
@RequiredArgsConstructor
public class SupportBundleResource {

    /**
     * The path id, not the config id, fills this placeholder: path id abc gives attachment;
     * filename="abc.zip".
     */
    private static final String CONTENT_DISPOSITION = "attachment; filename=\"%s.zip\"";
    private static final String ZIP_CONTENT_TYPE = "application/zip";
    private final ConfigurationProvider configurationProvider;
    private final AuthorizationService authorizationService;
    private final SupportBundleService supportBundleService;
    private final ObjectMapper objectMapper;
    private final Clock clock;

    @PUT
    @Path("bundle/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response generateSupportBundle(@Context SecurityContext securityContext,
                                          @PathParam("id") @NotBlank String bundleId,
                                          @NotBlank String rawSupportBundleConfig,
                                          @HeaderParam("X-JFrog-Service-Id") @NotBlank String artifactoryServiceId,
                                          @HeaderParam("X-Jfrog-Node-Id") @NotBlank String nodeId) {
        // A request without a principal gets 403 here, before the SaaS check or any parsing of the
        // body.
        var tokenPrincipal = getTokenPrincipal(securityContext);
        authorizationService.assertHasScope(tokenPrincipal, "system:supportbundle:x");

        if (configurationProvider.isSaas()) {
            throw new ForbiddenException("Resource is not available in SaaS");
        }

        log.debug("Bundle Id: {}, ServiceId: {}, NodeId: {}, Configuration: {}", bundleId, artifactoryServiceId, nodeId,
                rawSupportBundleConfig);
        // Both conversions throw BadRequestException, so malformed JSON or an unparseable service
        // id header returns 400 before anything is written to disk.
        var supportBundleConfig = unmarshalBundleConfig(rawSupportBundleConfig);
        var convertedArtifactoryServiceId = convertToServiceId(artifactoryServiceId);
        // A non-blank id in the body takes precedence for generation and cleanup. The path id is
        // only a fallback here, but it is still used for the response filename.
        if (StringUtils.isBlank(supportBundleConfig.getId())) {
            supportBundleConfig.setId(bundleId);
        }
        if (supportBundleConfig.getCreated() == null) {
            // Uses the injected clock, and this timestamp becomes the created field of the node
            // manifest.
            supportBundleConfig.setCreated(ZonedDateTime.now(clock));
        }
        // Collection dereferences getParameters() for the system, logs and thread dump settings,
        // so parameters must be non-null before generation.
        if (supportBundleConfig.getParameters() == null) {
            supportBundleConfig.setParameters(new SupportBundleParameters()); // Collecting all defaults
        }
        try {
            var supportBundle = supportBundleService.generateBundle(supportBundleConfig, convertedArtifactoryServiceId,
                    nodeId);
            // The entity is the archive's InputStream, and the headers mark it as a zip attachment
            // named after the path id.
            return Response.ok(supportBundle)
                    .header(HttpHeaders.CONTENT_DISPOSITION, String.format(CONTENT_DISPOSITION, bundleId))
                    .header(HttpHeaders.CONTENT_TYPE, ZIP_CONTENT_TYPE)
                    .build();

        } catch (SupportBundleParametersException sbpe) {
            // The service raises this when the bundle id or node id would resolve outside its base
            // directory; the caller gets 400 with the formatted parameter message.
            throw new BadRequestException(sbpe.getMessage(), sbpe);
        } catch (IOException e) {
            throw new InternalServerErrorException(String.format("Error creating Support Bundle '%s'", bundleId), e);
        } finally {
            // Uses the config id, because the archive was created under that id, which may differ
            // from the path id. Runs on success and failure alike.
            deleteBundle(supportBundleConfig.getId());
        }
    }

    /**
     * Rejects requests with no principal as 403. Any principal present is cast to TokenPrincipal,
     * so a principal of another type fails with a ClassCastException.
     */
    private TokenPrincipal getTokenPrincipal(SecurityContext securityContext) {
        var principal = securityContext.getUserPrincipal();
        if (principal == null) {
            throw new ForbiddenException("Anonymous access is forbidden.");
        }
        return (TokenPrincipal) principal;
    }

    /**
     * ServiceId.fromFormattedName reports a bad format with IllegalArgumentException, which is
     * mapped to 400 with the rejected value in the message.
     */
    private ServiceId convertToServiceId(String serviceId) {
        try {
            return ServiceId.fromFormattedName(serviceId);
        } catch (IllegalArgumentException exception) {
            throw new BadRequestException(String.format("Invalid service Id '%s'", serviceId), exception);
        }
    }

    /**
     * Parses the raw body string with the shared ObjectMapper, and any JSON syntax or mapping
     * error becomes 400 rather than 500.
     */
    private SupportBundleConfig unmarshalBundleConfig(String rawConfig) {
        try {
            return objectMapper.readValue(rawConfig, SupportBundleConfig.class);
        } catch (JsonProcessingException e) {
            throw new BadRequestException("Error processing the provided configuration", e);
        }
    }

    /**
     * Any cleanup failure, including an id rejected by the path check, is only logged. It
     * therefore never replaces the response or an exception already propagating from generation.
     */
    private void deleteBundle(String bundleId) {
        try {
            supportBundleService.delete(bundleId);
        } catch (Exception e) {
            log.warn("Unable to delete support bundle {}", bundleId, e);
        }
    }
}
