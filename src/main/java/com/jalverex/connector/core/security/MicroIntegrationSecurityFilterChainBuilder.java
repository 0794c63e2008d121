/*
 * Builds the connector's single Spring Security filter chain from ConnectorSecurityProperties.
 * CSRF protection is always turned off, and a warning is logged if the property asks for it. When
 * security is enabled, GET endpoint requests need any authenticated user and POST endpoint
 * requests need the admin role, with HTTP Basic and form login available. When security is
 * disabled, every request is permitted.
 */
package com.jalverex.connector.core.security;

import com.jalverex.connector.core.properties.ConnectorSecurityProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.web.SecurityFilterChain;

final class MicroIntegrationSecurityFilterChainBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(MicroIntegrationSecurityFilterChainBuilder.class);

    /**
     * Holds only a static method, so it is never instantiated.
     */
    private MicroIntegrationSecurityFilterChainBuilder() {
    }

    static SecurityFilterChain build(HttpSecurity httpSecurity, ConnectorSecurityProperties securityProperties) {
        if (securityProperties.isCsrfEnabled()) {
            LOGGER.warn("CSRF Protection is disabled and unsupported. " +
                    "Note that the config option 'solace.connector.security.csrf-enabled' " +
                    "is currently ignored.");
        }
        // Runs whatever the csrf-enabled property says.
        httpSecurity.csrf(AbstractHttpConfigurer::disable);

        if (securityProperties.isEnabled()) {
            httpSecurity
                    .authorizeHttpRequests(new HttpRequestsAuthorizationCustomizer())
                    .httpBasic(Customizer.withDefaults())
                    .formLogin(Customizer.withDefaults())
            ;
        } else {
            httpSecurity.authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll());
        }
        return httpSecurity.build();
    }

    private static final class HttpRequestsAuthorizationCustomizer implements Customizer<AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry> {
        @Override
        public void customize(AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry authorize) {
            // Matchers are tried in the order declared. hasRole adds the "ROLE_" prefix, which
            // matches the prefix that User.roles adds to each configured role.
            authorize.requestMatchers(MethodAwareEndpointRequest.to(HttpMethod.GET)).authenticated()
                    .requestMatchers(MethodAwareEndpointRequest.to(HttpMethod.POST)).hasRole("admin");
        }
    }
}
