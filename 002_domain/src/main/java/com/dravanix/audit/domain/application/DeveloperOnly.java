package com.dravanix.audit.domain.application;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Profile;

/** Marks a component that must never run outside a developer profile. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Profile({"dev-spa-mysql", "dev-tomcat-mysql"})
public @interface DeveloperOnly {
}
