/*
 * Keeps a concurrent registry of named suppliers of Guava cache statistics. Each snapshot call
 * invokes every supplier, so the stats it returns are current.
 */
package com.jalrenor.topology.server.metrics;

import com.google.common.cache.CacheStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class CacheMetricsService {
    private final ConcurrentMap<String, Supplier<CacheStats>> cacheStats = new ConcurrentHashMap<>();

    public void register(String name, Supplier<CacheStats> cacheStatsSupplier) {
        // putIfAbsent keeps the first supplier registered under a name, and a later registration
        // with the same name is silently ignored.
        cacheStats.putIfAbsent(name, cacheStatsSupplier);
    }

    public Map<String, CacheStats> getAllStats() {
        return cacheStats.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        c -> c.getValue().get()));
    }
}
