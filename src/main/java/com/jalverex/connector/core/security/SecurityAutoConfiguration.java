/*
 * Binds ConnectorSecurityProperties and wires three beans: a password encoder, the in-memory user
 * store built from the properties with that encoder, and the filter chain from
 * MicroIntegrationSecurityFilterChainBuilder. Because the user store and the filter chain read the
 * same properties, user roles line up with the role checks in the chain.
 */
package com.jalverex.connector.core.security;

import com.jalverex.connector.core.properties.ConnectorSecurityProperties;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;

@AutoConfiguration
@EnableWebSecurity
@EnableConfigurationProperties(ConnectorSecurityProperties.class)
final class SecurityAutoConfiguration {

    @Bean
    PasswordEncoder passwordEncoder() {
        // Encodes new passwords with its default scheme and recognises stored hashes by their
        // "{id}" prefix.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    @Bean
    UserDetailsService userDetailsService(ConnectorSecurityProperties securityProperties, PasswordEncoder passwordEncoder) {
        return new MicroIntegrationUserDetailsService(securityProperties, passwordEncoder);
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http, ConnectorSecurityProperties securityProperties) {
        return MicroIntegrationSecurityFilterChainBuilder.build(http, securityProperties);
    }
}
