/*
 * Builds the management-plane security: a sanitizing function for actuator output, a delegating
 * password encoder, an in-memory user store filled from the connector security properties, and the
 * HTTP filter chain. The user store encodes each configured password with the encoder bean. When
 * security is enabled, the filter chain requires a logged-in user for GET requests to any actuator
 * endpoint and the admin role for POST requests to them. CSRF protection is switched off whether
 * security is enabled or not.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.properties.ConnectorSecurityProperties;
import com.jalverex.connector.core.sanitization.EndpointSanitizingFunction;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.boot.actuate.endpoint.SanitizingFunction;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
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
public class SecurityConfig {

	private static final Logger log = LoggerFactory.getLogger(SecurityConfig.class);

	@Bean
	public SanitizingFunction sanitizingFunction() {
		return new EndpointSanitizingFunction();
	}

	@Bean
	public PasswordEncoder passwordEncoder() {
		// The delegating encoder prefixes each hash with the id of its scheme, so a stored
		// password can later be checked against whichever scheme produced it.
		return PasswordEncoderFactories.createDelegatingPasswordEncoder();
	}

	@Bean
	public UserDetailsService userDetailsService(ConnectorSecurityProperties securityProperties, PasswordEncoder passwordEncoder) {
		InMemoryUserDetailsManager manager = new InMemoryUserDetailsManager();
		for (ConnectorSecurityProperties.User userProperties : securityProperties.getUsers()) {
			// Each name is checked before it is created, so a second entry with the same name, for
			// example two users called "ops", stops bean creation with an error that names the
			// user.
			if (manager.userExists(userProperties.getName())) {
				throw new IllegalArgumentException(String.format("User %s already exists", userProperties.getName()));
			}
			manager.createUser(
					User.withUsername(userProperties.getName())
							.password(userProperties.getPassword())
							.passwordEncoder(passwordEncoder::encode)
							.roles(userProperties.getRoles().toArray(new String[0]))
							.build());
		}
		return manager;
	}

	@Bean
	SecurityFilterChain securityFilterChain(HttpSecurity http, ConnectorSecurityProperties securityProperties) throws Exception {
		if (securityProperties.isCsrfEnabled()) {
			log.warn("CSRF Protection is disabled and unsupported. Note that the config option 'solace.connector.security.csrf-enabled' is currently ignored.");
		}
		// TODO CSRF protection for management plane
		http.csrf(AbstractHttpConfigurer::disable);

		if (securityProperties.isEnabled()) {
			// GET requests to any actuator endpoint need an authenticated user, and POST requests
			// to them need the admin role; clients can log in with either HTTP basic or a login
			// form.
			http.authorizeHttpRequests(req ->
							req.requestMatchers(MethodAwareEndpointRequest.to(HttpMethod.GET)).authenticated()
									.requestMatchers(MethodAwareEndpointRequest.to(HttpMethod.POST)).hasRole("admin"))
					.httpBasic(Customizer.withDefaults())
					.formLogin(Customizer.withDefaults());
		} else {
			// With security disabled, every request is permitted and no login mechanism is set up.
			http.authorizeHttpRequests(req -> req.anyRequest().permitAll());
		}
		return http.build();
	}

	static class MethodAwareEndpointRequest {
		/**
		 * Matches a request only if its HTTP method equals the given one and it targets one of the
		 * named actuator endpoints, or any endpoint when no names are given. For example, to(POST)
		 * rejects a GET to the health endpoint before the endpoint matcher runs. Both calls in
		 * this class pass no names.
		 */
		static RequestMatcher to(HttpMethod httpMethod, String... endpoints) {
			EndpointRequest.EndpointRequestMatcher matcher = ArrayUtils.isEmpty(endpoints) ? EndpointRequest.toAnyEndpoint() : EndpointRequest.to(endpoints);
			return request -> {
				// Compares the method name with the raw servlet method string, so "GET" matches
				// HttpMethod.GET but "get" does not.
				if (!httpMethod.toString().equals(request.getMethod())) {
					return false;
				}
				return matcher.matches(request);
			};
		}
	}
}
