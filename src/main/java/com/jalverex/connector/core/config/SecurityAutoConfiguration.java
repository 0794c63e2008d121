/*
 * Configures Spring Security for the connector with an actuator sanitizing function, a delegating
 * password encoder, an in-memory user store filled from the configured users, and one filter
 * chain. When security is enabled, requests that MethodAwareEndpointRequest matches for GET need
 * any authenticated user, and those it matches for POST need the admin role, using HTTP Basic or
 * form login. When security is disabled, every request is permitted. CSRF protection is off in
 * both cases, and the csrf-enabled option only triggers a warning.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.properties.ConnectorSecurityProperties;
import com.jalverex.connector.core.sanitization.EndpointSanitizingFunction;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.endpoint.SanitizingFunction;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.security.autoconfigure.actuate.web.servlet.EndpointRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.util.matcher.RequestMatcher;

@AutoConfiguration
@EnableWebSecurity
@EnableConfigurationProperties(ConnectorSecurityProperties.class)
final class SecurityAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(SecurityAutoConfiguration.class);

    @Bean
    SanitizingFunction sanitizingFunction() {
        return new EndpointSanitizingFunction();
    }

    /**
     * The userDetailsService bean runs each configured password through this encoder. Configured
     * passwords are therefore treated as raw values and stored in encoded form with an id prefix.
     */
    @Bean
    PasswordEncoder passwordEncoder() {
        // Required Password Prefix for DelegatingPasswordEncoder - use bcrypt as default
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    @Bean
    UserDetailsService userDetailsService(ConnectorSecurityProperties securityProperties,
            PasswordEncoder passwordEncoder) {
        InMemoryUserDetailsManager manager = new InMemoryUserDetailsManager();

        // Users are added in list order. A second entry with a name already added throws
        // IllegalArgumentException and fails context startup. An empty list leaves the manager
        // with no users, so no one can log in while security is enabled.
        for (ConnectorSecurityProperties.User userProperties : securityProperties.getUsers()) {
            if (manager.userExists(userProperties.getName())) {
                throw new IllegalArgumentException(
                        "User %s already exists".formatted(userProperties.getName()));
            }
            // The builder applies passwordEncoder::encode to the raw password when build() is
            // called, so the manager never holds the configured plaintext.
            manager.createUser(User.withUsername(userProperties.getName())
                    .password(userProperties.getPassword())
                    .passwordEncoder(passwordEncoder::encode)
                    .roles(userProperties.getRoles().toArray(String[]::new))
                    .build());
        }
        return manager;
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http,
            ConnectorSecurityProperties securityProperties) throws Exception {
        // The option is read only to log a warning; it changes nothing in the filter chain.
        if (securityProperties.isCsrfEnabled()) {
            log.warn("CSRF Protection is disabled and unsupported. Note that the config option 'solace.connector.security.csrf-enabled' is currently ignored.");
        }
        // CSRF is disabled whether or not security is enabled. This lets POST requests
        // authenticated with HTTP Basic succeed without a CSRF token.
        http.csrf(AbstractHttpConfigurer::disable);
        if (securityProperties.isEnabled()) {
            // GET requests need authentication only, while POST requests need the admin role. The
            // user builder's roles() call adds the ROLE_ prefix, so configured users need the role
            // name "admin" to pass the POST rule.
            http.authorizeHttpRequests(authorize -> authorize
                            .requestMatchers(MethodAwareEndpointRequest.to(HttpMethod.GET)).authenticated()
                            .requestMatchers(MethodAwareEndpointRequest.to(HttpMethod.POST)).hasRole("admin"))
                    .httpBasic(Customizer.withDefaults())
                    .formLogin(Customizer.withDefaults());
        } else {
            // With security disabled, every request, actuator or not, passes without
            // authentication.
            http.authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll());
        }
        return http.build();
    }
}
