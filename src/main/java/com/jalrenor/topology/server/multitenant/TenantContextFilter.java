package com.jalrenor.topology.server.multitenant;

import com.jalrenor.topology.server.TenantContextService;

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

/**
 * Binds the tenant named in the X-JFrog-Tenant-Id header for the rest of the filter chain.
 */
@Slf4j
@Component
@Priority(900)
@RequiredArgsConstructor
public class TenantContextFilter extends OncePerRequestFilter {

    private final TenantContextService tenantContextService;

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                    @Nonnull FilterChain filterChain) throws ServletException, IOException {
        try {
            String tenantID = request.getHeader("X-JFrog-Tenant-Id");
            log.trace("Intercepting REST call {} {} with tenant ID: '{}'",
                    request.getMethod(), request.getRequestURI(), tenantID);
            // Without the header the request goes on with no tenant bound. An unknown id throws
            // before the chain runs.
            if (null != tenantID) {
                tenantContextService.setTenantContext(tenantID);
            }
            filterChain.doFilter(request, response);
        } finally {
            // Runs even when binding or the chain throws, so a reused thread never carries this
            // tenant into the next request.
            tenantContextService.clearTenantContext();
        }
    }
}
