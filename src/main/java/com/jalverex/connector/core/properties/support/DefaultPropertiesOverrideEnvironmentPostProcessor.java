/*
 * Adds packaged YAML files from the classpath as property sources placed after every source
 * already in the environment, so they have the lowest precedence. Active profiles are walked from
 * last to first, and a profile-specific file is appended when it exists; the profile-less file is
 * appended after all of them. Because addLast places each new source below the previous one, the
 * file for a later-listed profile overrides the file for an earlier one. The profile-less file is
 * consulted only when none of the profile files has the key.
 */
package com.jalverex.connector.core.properties.support;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.boot.logging.DeferredLogFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

/**
 * Checks the classpath for default property overrides. For every active Spring profile (starting with the last one),
 * a resource matching {@code com/jalverex/connector/core/properties/override/default}<i>-%profile%</i>{@code .yml}, if
 * present, is appended as a lowest-precedence property source. Afterwards, a
 * {@code com/jalverex/connector/core/properties/override/default.yml}, if present, is appended as well.
 */
final class DefaultPropertiesOverrideEnvironmentPostProcessor implements EnvironmentPostProcessor {
	private final Log logger;
	private final YamlPropertySourceLoader yamlLoader;

	private static final String CLASSPATH_TEMPLATE = "com/jalverex/connector/core/properties/override/default%s.yml";

	DefaultPropertiesOverrideEnvironmentPostProcessor(DeferredLogFactory logFactory) {
		// The deferred log holds trace messages until the logging system is set up, since
		// environment post-processing runs before that.
		this.logger = logFactory.getLog(DefaultPropertiesOverrideEnvironmentPostProcessor.class);
		this.yamlLoader = new YamlPropertySourceLoader();
	}

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		// Example: active profiles [a, b] append default-b.yml, then default-a.yml, then
		// default.yml at the tail of the source list, which is also their order of precedence.
		for (int profileIdx = environment.getActiveProfiles().length - 1; profileIdx >= 0; profileIdx--) {
			String profile = environment.getActiveProfiles()[profileIdx];
			Resource resource = new ClassPathResource(CLASSPATH_TEMPLATE.formatted("-" + profile));
			logger.trace("Default properties override for profile '%s' from '%s' found? %s".formatted(profile, resource, resource.exists()));
			if (resource.exists()) {
				PropertySource<?> propertySource = loadYaml(resource);
				environment.getPropertySources().addLast(propertySource);
			}
		}

		Resource defaultResource = new ClassPathResource(CLASSPATH_TEMPLATE.formatted(""));
		logger.trace("Default properties override from '%s' found? %s".formatted(defaultResource, defaultResource.exists()));
		if (defaultResource.exists()) {
			PropertySource<?> propertySource = loadYaml(defaultResource);
			environment.getPropertySources().addLast(propertySource);
		}
	}

	private PropertySource<?> loadYaml(Resource resource) {
		// Both callers check existence first, so this only guards against a missing resource
		// reaching the loader.
		Assert.isTrue(resource.exists(), () -> "Resource %s does not exist".formatted(resource));
		try {
			// Only the first YAML document in the file becomes the property source, and any later
			// documents are not added. I/O failures are rethrown unchecked with the resource named
			// in the message.
			return yamlLoader.load("Default config resource '%s'".formatted(resource), resource).get(0);
		} catch (IOException ex) {
			throw new IllegalStateException("Failed to load yaml configuration from " + resource, ex);
		}
	}
}
