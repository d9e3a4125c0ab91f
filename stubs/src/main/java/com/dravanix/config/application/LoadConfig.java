/*
 * Stand-in for the larger server's configuration module: reads dynamic configuration from the
 * Spring properties on every call.
 */
package com.dravanix.config.application;

import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.config.application.dto.ConfigValue;
import com.dravanix.config.application.error.LoadConfigError;
import com.dravanix.domain.commons.model.Result;

import java.time.Duration;
import java.util.Optional;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class LoadConfig {

    private final Environment environment;

    public LoadConfig(Environment environment) {
        this.environment = environment;
    }

    public Result<ConfigValue, LoadConfigError> load(ConfigKey key) {
        String value = environment.getProperty(key.name());
        return value == null ? Result.failure(LoadConfigError.NOT_FOUND) : Result.success(new ConfigValue(value));
    }

    /** The value as whole days; empty when unset or not a number. */
    public Optional<Duration> loadDuration(ConfigKey key) {
        try {
            return Optional.ofNullable(environment.getProperty(key.name()))
                    .map(days -> Duration.ofDays(Long.parseLong(days.strip())));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
