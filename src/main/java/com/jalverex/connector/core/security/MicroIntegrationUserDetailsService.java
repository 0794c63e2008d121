/*
 * Keeps the users listed in ConnectorSecurityProperties in memory, each with its configured
 * password encoded by the given encoder and its configured roles. The users are loaded once, in
 * the constructor.
 */
package com.jalverex.connector.core.security;

import com.jalverex.connector.core.properties.ConnectorSecurityProperties;

import java.util.Objects;

import org.springframework.security.core.userdetails.User;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

final class MicroIntegrationUserDetailsService extends InMemoryUserDetailsManager {
    MicroIntegrationUserDetailsService(ConnectorSecurityProperties securityProperties, PasswordEncoder passwordEncoder) {
        super();
        for (var userProperties : securityProperties.getUsers()) {
            // A user without a name stops construction with a NullPointerException.
            var username = Objects.requireNonNull(userProperties.getName());
            // A repeated name fails startup instead of replacing the earlier user.
            if (userExists(username)) {
                throw new IllegalArgumentException("User %s already exists".formatted(username));
            }

            this.createUser(
                    User.withUsername(username)
                            .password(userProperties.getPassword())
                            .passwordEncoder(passwordEncoder::encode)
                            .roles(userProperties.getRoles().toArray(new String[0]))
                            .build()
            );
        }
    }
}
