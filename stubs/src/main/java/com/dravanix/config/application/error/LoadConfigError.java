/*
 * Stand-in for the larger server's configuration module: why a configuration value was not loaded.
 */
package com.dravanix.config.application.error;

public enum LoadConfigError {
    NOT_FOUND
}
