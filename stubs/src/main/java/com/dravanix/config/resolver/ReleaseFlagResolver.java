/*
 * Stand-in for the larger server's configuration module: a release flag is the boolean Spring
 * property of its key, off when unset.
 */
package com.dravanix.config.resolver;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ReleaseFlagResolver {

    private final Environment environment;

    public ReleaseFlagResolver(Environment environment) {
        this.environment = environment;
    }

    public boolean isReleaseFlagEnabled(String key) {
        return environment.getProperty(key, Boolean.class, false);
    }
}
