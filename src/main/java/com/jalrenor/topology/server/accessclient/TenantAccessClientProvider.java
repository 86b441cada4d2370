package com.jalrenor.topology.server.accessclient;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.TopologyAsyncExecutor;
import com.jalrenor.topology.server.metrics.CacheMetricsService;
import com.jalrenor.topology.server.utils.ServiceNotReadyException;

import jakarta.annotation.PreDestroy;

import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientBootstrap;

@RequiredArgsConstructor
@Slf4j
public class TenantAccessClientProvider implements AccessClientProvider {

    private final AccessJoiner accessJoiner;
    private final Object lock = new Object();
    private final TopologyAsyncExecutor joinExecutor;
    private final ConfigurationProvider configurationProvider;
    private final CacheMetricsService cacheMetricsService;
    private volatile Future<AccessClientFacade> accessClientFuture;

    /**
     * Returns access client after join can take a long time to achieve.
     * <p>
     * Can be called concurrently multiple times, even if join hasn't begun yet.
     * - In this case only one of the calls will actually result in sending join request.
     * - If join is in progress it will be re-used.
     * - If join was done it will be immediately returned.
     * - If join has failed it will be re-attempted
     *
     * @return Access Client.
     * @throws RuntimeException if failure occurred while joining or we've failed to get access client in
     *                          configured amount of time ({@link com.jalrenor.topology.environment.AccessClientConfiguration#getWaitForAccessClientJoinMillis()}
     */
    @Override
    public AccessClientFacade getAccessClient() {
        // Waits at most the configured join time. On timeout the same join stays in place, so the
        // next call waits on it again.
        Future<AccessClientFacade> joinFuture = scheduleAccessJoinIfNeeded();
        try {
            return joinFuture.get(configurationProvider.getAccessClientConfiguration().getWaitForAccessClientJoinMillis(),
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to an unchecked exception.
            Thread.currentThread().interrupt();
            throw new TopologyAccessClientException("Access Join interrupted", e);
        } catch (ExecutionException e) {
            // A failed join is cleared so the next call submits a new one.
            rescheduleAccessJoin(joinFuture);
            Throwable cause = e.getCause();
            String reason = Optional.ofNullable(cause).map(Throwable::getMessage).orElse("Unknown reason");
            throw new ServiceNotReadyException("Failure occurred while joining Access, please try again later: " + reason, cause);
        } catch (TimeoutException e) {
            throw new ServiceNotReadyException("Timed out waiting for Access Join, please try again later");
        }
    }

    @Override
    public Optional<AccessClient> getServerBypassClient() {
        return Optional.empty();
    }

    /**
     * Double-checked under lock so concurrent first callers submit only one join. Returns the join
     * read here, which a concurrent reset of the field does not take away.
     */
    private Future<AccessClientFacade> scheduleAccessJoinIfNeeded() {
        Future<AccessClientFacade> joinFuture = accessClientFuture;
        if (joinFuture == null) {
            synchronized (lock) {
                if (accessClientFuture == null) {
                    log.info("Scheduling Access join...");
                    accessClientFuture = joinExecutor.submit(this::joinAccess);
                    log.debug("Access join is scheduled");
                }
                joinFuture = accessClientFuture;
            }
        }
        return joinFuture;
    }


    /**
     * Only the failed join is cleared; a newer join that another caller scheduled stays.
     */
    private void rescheduleAccessJoin(Future<AccessClientFacade> failedJoin) {
        synchronized (lock) {
            if (accessClientFuture == failedJoin) {
                log.warn("Access Join failed, reset for trying again next time");
                accessClientFuture = null;
            }
        }
    }

    private AccessClientFacade joinAccess() {
        AccessClientBootstrap accessClientBootstrap = accessJoiner.joinAccess();
        // Both objects resolve the client through the bootstrap on every call rather than holding
        // one instance.
        ServiceVersionFetcher serviceVersionFetcher = new ServiceVersionFetcher(
                configurationProvider, accessClientBootstrap::getAccessClient, cacheMetricsService);
        return new AccessClientFacade(accessClientBootstrap::getAccessClient, serviceVersionFetcher);
    }

    @PreDestroy
    public void stop() {
        // Runs under the same lock as scheduling, so no join is submitted while stopping.
        synchronized (lock) {
            if (accessClientFuture == null) {
                return;
            }
            try {
                // If the join is still running, cancel succeeds and get throws
                // CancellationException. Only an already finished join yields a facade to close.
                accessClientFuture.cancel(true);
                AccessClientFacade clientFacade = accessClientFuture.get(configurationProvider.getAccessClientConfiguration()
                        .getWaitForAccessClientJoinMillis(), TimeUnit.MILLISECONDS);
                clientFacade.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (CancellationException e) {
                log.debug("Failed to close Access Client", e);
            } catch (ExecutionException | TimeoutException e) {
                log.warn("Failed to close Access Client", e);
            }
        }
    }
}
