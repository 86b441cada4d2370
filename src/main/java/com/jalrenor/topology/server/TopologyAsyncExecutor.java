/*
 * Runs work on another thread while carrying over the submitter's trace span and tenant. `submit`
 * captures the active span and tenant id on the calling thread, wraps the task in
 * ContextAwareCallable and hands it to the Runner. On the worker thread the wrapper activates the
 * span and opens a tenant context around the task, then closes both afterwards.
 */
package com.jalrenor.topology.server;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.topology.server.multitenant.ClosableContext;
import com.jalrenor.topology.server.tracing.ScopeContext;
import com.jalrenor.topology.server.tracing.Tracer;

import io.opentelemetry.api.trace.Span;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ExecutionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * To run tasks and callables asynchronously, make sure to submit them using this class in order to keep a valid tracing context.
 */
@Slf4j
@Component
public class TopologyAsyncExecutor {
    private final Tracer tracer;
    private final TenantContextService tenantContextService;
    private final Runner runner;

    @Autowired
    public TopologyAsyncExecutor(Tracer tracer, TenantContextService tenantContextService) {
        // The public constructor delegates to ExecutionUtils.submit; the package-private one lets
        // another Runner be supplied.
        this(tracer, tenantContextService, ExecutionUtils::submit);
    }

    TopologyAsyncExecutor(Tracer tracer, TenantContextService tenantContextService, Runner runner) {
        this.tracer = tracer;
        this.tenantContextService = tenantContextService;
        this.runner = runner;
    }

    /**
     * The returned Future is dropped, so the caller gets no handle on the runnable's completion.
     */
    public void submit(Runnable runnable) {
        submit(new CallableRunnable(runnable));
    }

    public <T> Future<T> submit(Callable<T> callable) {
        // Both values are read now, on the submitting thread, because the worker thread does not
        // carry them; absent values are passed on as null.
        Optional<Span> span = tracer.activeSpan();
        Optional<String> tenantId = tenantContextService.getTenantContext().map(TenantContext::getId);
        return runner.run(new ContextAwareCallable<>(callable, span.orElse(null), tenantId.orElse(null)));
    }

    public interface Runner {
        <T> Future<T> run(Callable<T> callable);
    }

    private final class ContextAwareCallable<T> implements Callable<T> {
        private final Callable<T> callable;
        @Nullable
        private final Span originalSpan;
        @Nullable
        private final String tenantId;

        public ContextAwareCallable(Callable<T> callable, @Nullable Span originalSpan, @Nullable String tenantId) {
            this.callable = callable;
            this.originalSpan = originalSpan;
            this.tenantId = tenantId;
        }

        @Override
        public T call() throws Exception {
            Span span = originalSpan;
            boolean mustFinishSpan = false;
            // When the submitter had no span, a new server span is started and named from the
            // task's toString. Only that span is ended here; a captured span belongs to the
            // submitter and stays open.
            if (span == null) {
                span = tracer.startServerSpan("asyncTask:" + callable);
                mustFinishSpan = true;
            }
            // Try-with-resources closes in reverse order, so the tenant context closes before the
            // span scope, and both close before the finally block ends any span created here.
            try (ScopeContext ignoredScope = tracer.activate(span);
                    ClosableContext ignoredContext = new ClosableContext(tenantContextService, tenantId)) {
                return callable.call();
            } finally {
                if (mustFinishSpan) {
                    span.end();
                }
            }
        }
    }

    @RequiredArgsConstructor
    private static final class CallableRunnable implements Callable<Void> {
        private final Runnable runnable;

        @Override
        public Void call() {
            runnable.run();
            return null;
        }

        @Override
        public String toString() {
            return runnable.toString();
        }
    }
}
