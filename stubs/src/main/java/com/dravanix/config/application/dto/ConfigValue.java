/*
 * Stand-in for the larger server's configuration module: a loaded configuration value, whose one
 * conversion here is to text.
 */
package com.dravanix.config.application.dto;

public record ConfigValue(String value) {

    public ConfigValue convert() {
        return this;
    }

    public String asString() {
        return value;
    }
}
