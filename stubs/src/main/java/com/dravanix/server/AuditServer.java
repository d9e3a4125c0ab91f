/*
 * Stand-in for the larger server that hosts the audit module: starts the real classes of both
 * parts with the clock, the executor and the scheduling the server would provide.
 */
package com.dravanix.server;

import java.time.Clock;
import java.util.concurrent.Executor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBooleanProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;

@SpringBootApplication(scanBasePackages = "com.dravanix")
@EnableMethodSecurity
public class AuditServer {

    public static void main(String[] args) {
        SpringApplication.run(AuditServer.class, args);
    }

    @Bean
    Clock clock() {
        return Clock.systemUTC();
    }

    /** The executor of RecordAuditEvent.recordEvenOnRollback, named RecordAuditEvent.EXECUTOR. */
    @Bean("auditTaskExecutor")
    Executor auditTaskExecutor() {
        var executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix("audit-");
        return executor;
    }

    /** Tests switch the schedules off and call them directly. */
    @Configuration(proxyBeanMethods = false)
    @EnableScheduling
    @ConditionalOnBooleanProperty(name = "dravanix.server.scheduling.enabled", matchIfMissing = true)
    static class Scheduling {
    }
}
