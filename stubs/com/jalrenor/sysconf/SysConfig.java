/*
 * Stand-in for the product's system configuration library: finds the product home and reads the
 * settings of its var/etc/system.yaml.
 */
package com.jalrenor.sysconf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.yaml.snakeyaml.Yaml;

/**
 * Settings are addressed by dotted keys into system.yaml, e.g. "shared.database.type". A missing
 * file or key gives the caller's default.
 */
@Slf4j
public class SysConfig {
    /**
     * The product home comes from this system property, else from the environment variable below,
     * else it is the working directory.
     */
    public static final String HOME_PROPERTY = "topology.home";
    public static final String HOME_ENV = "TOPOLOGY_HOME";

    private final Path homeDir;
    private final Map<String, Object> values = new HashMap<>();
    private final Helper helper = new Helper();

    public SysConfig() {
        this(detectAbsoluteHomeDir());
    }

    public SysConfig(Path homeDir) {
        this.homeDir = homeDir;
        Path systemYaml = getSystemYamlFile();
        if (Files.isRegularFile(systemYaml)) {
            try (InputStream in = Files.newInputStream(systemYaml)) {
                Object root = new Yaml().load(in);
                if (root instanceof Map<?, ?> map) {
                    flatten("", map);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read " + systemYaml, e);
            }
        } else {
            log.debug("No system configuration at {}, defaults apply", systemYaml);
        }
    }

    public static Path detectAbsoluteHomeDir() {
        String home = System.getProperty(HOME_PROPERTY);
        if (home == null || home.isBlank()) {
            home = System.getenv(HOME_ENV);
        }
        if (home == null || home.isBlank()) {
            home = ".";
        }
        return Path.of(home).toAbsolutePath().normalize();
    }

    public Path getHomeDir() {
        return homeDir;
    }

    public Path getEtcDir() {
        return homeDir.resolve("var").resolve("etc");
    }

    public Path getSystemYamlFile() {
        return getEtcDir().resolve("system.yaml");
    }

    public String get(String key) {
        Object value = values.get(key);
        if (value instanceof Collection<?> list) {
            return String.join(",", list.stream().map(String::valueOf).toList());
        }
        return value == null ? null : String.valueOf(value);
    }

    public String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    public int getInt(String key, int defaultValue) {
        String value = get(key);
        return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
    }

    public long getLong(String key, long defaultValue) {
        String value = get(key);
        return value == null || value.isBlank() ? defaultValue : Long.parseLong(value.trim());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * A YAML list or a comma-separated string; blank entries are dropped.
     */
    public List<String> getList(String key) {
        String value = get(key);
        if (value == null) {
            return List.of();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    public Helper helper() {
        return helper;
    }

    private void flatten(String prefix, Map<?, ?> map) {
        map.forEach((k, v) -> {
            String key = prefix + k;
            if (v instanceof Map<?, ?> child) {
                flatten(key + ".", child);
            } else {
                values.put(key, v);
            }
        });
    }

    /**
     * Access to the keys kept beside system.yaml.
     */
    public class Helper {
        /**
         * How long a start waits for the master key, shared.security.bootstrapKeysReadTimeoutSecs.
         */
        public long getBootstrapKeyReadTimeoutMs() {
            return getLong("shared.security.bootstrapKeysReadTimeoutSecs", 60) * 1000L;
        }

        /**
         * The content of var/etc/security/master.key, or null while there is none.
         */
        public String getMasterKey() {
            Path keyFile = getEtcDir().resolve("security").resolve("master.key");
            try {
                return Files.isRegularFile(keyFile) ? Files.readString(keyFile).trim() : null;
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read " + keyFile, e);
            }
        }
    }
}
