/*
 * Stand-in for the larger server's security: HTTP Basic for every request outside the SIEM paths,
 * with the users of the settings dravanix.server.users.NAME=PASSWORD:ROLE,ROLE.
 */
package com.dravanix.server;

import java.util.Map;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@Configuration(proxyBeanMethods = false)
public class ServerSecurityConfiguration {

    @Bean
    SecurityFilterChain serverFilterChain(HttpSecurity http) throws Exception {
        http.authorizeHttpRequests(registry -> registry
                        .requestMatchers("/v3/api-docs/**").permitAll()
                        .anyRequest().authenticated())
                .httpBasic(Customizer.withDefaults())
                .csrf(configurer -> configurer.disable());
        return http.build();
    }

    @Bean
    UserDetailsService users(Environment environment) {
        var users = Binder.get(environment)
                .bind("dravanix.server.users", Bindable.mapOf(String.class, String.class))
                .orElse(Map.of());
        return new InMemoryUserDetailsManager(users.entrySet().stream()
                .map(user -> {
                    var passwordAndRoles = user.getValue().split(":", 2);
                    return User.withUsername(user.getKey())
                            .password("{noop}" + passwordAndRoles[0])
                            .authorities(passwordAndRoles[1].split(","))
                            .build();
                })
                .toList());
    }
}
