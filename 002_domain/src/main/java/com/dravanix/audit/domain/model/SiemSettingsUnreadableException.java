/*
 * Unchecked exception signalling that stored SIEM settings could not be read.
 */
package com.dravanix.audit.domain.model;

/**
 * Thrown when the SIEM settings cannot be read.
 */
public class SiemSettingsUnreadableException extends RuntimeException {

    public SiemSettingsUnreadableException(String message) {
        super(message);
    }
}
