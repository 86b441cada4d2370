/*
 * Servlet filter that binds the tenant named in the request's tenant header to the handling thread
 * for the rest of the chain and unbinds it when the request ends. A RequiredTenantException from
 * binding or from the chain becomes a 401 response with a JSON error body.
 */
package com.jalrenor.topology.server.multitenant;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.topology.server.JerseyFilterPriority;
import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.exceptionmapper.ErrorDto;
import com.jalrenor.topology.server.exceptionmapper.ResponseWrapper;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
@Component
@Priority(JerseyFilterPriority.TENANT_PRIORITY)
@RequiredArgsConstructor
public class TenantContextFilter extends OncePerRequestFilter {

    private final TenantContextService tenantContextService;
    private final ObjectMapper objectMapper;

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                    @Nonnull FilterChain filterChain) throws ServletException, IOException {
        try {
            String tenantID = request.getHeader("X-JFrog-Tenant-Id");
            log.trace("Intercepting REST call {} {} with tenant ID: '{}'",
                    request.getMethod(), request.getRequestURI(), tenantID);
            // Without the header the request goes on with no tenant bound. An unknown id is answered
            // here, before the chain runs.
            if (null != tenantID) {
                tenantContextService.setTenantContext(tenantID);
            }
            filterChain.doFilter(request, response);
        } catch (RequiredTenantException e) {
            // Thrown outside of Jersey, so the answer of RequiredTenantExceptionMapper is written here
            log.debug("Processing of request {} {} failed", request.getMethod(), request.getRequestURI(), e);
            // This covers both a failed lookup above and a missing tenant found further down the
            // chain, as long as that exception propagates out to here.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json");
            objectMapper.writeValue(response.getOutputStream(), new ResponseWrapper(ErrorDto.exception(e.getMessage())));
        } finally {
            // Runs on every path, including success and the 401 branch, so a reused thread never
            // carries this tenant into its next request.
            tenantContextService.clearTenantContext();
        }
    }
}
