/*
 * Stand-in for the larger server's configuration module: the key of a configuration value.
 */
package com.dravanix.config.application.dto;

public record ConfigKey(String name) {

    public static ConfigKey of(String name) {
        return new ConfigKey(name);
    }
}
