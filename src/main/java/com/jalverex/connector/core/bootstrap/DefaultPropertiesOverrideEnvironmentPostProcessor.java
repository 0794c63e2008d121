/*
 * Appends classpath YAML files of default properties to the environment at the lowest precedence,
 * so any other property source overrides them. There is one file per active profile that has one,
 * plus a profile-less file. Profile files are appended before the plain file. loadYaml turns each
 * existing resource into a property source.
 */
package com.jalverex.connector.core.bootstrap;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.boot.logging.DeferredLogFactory;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

final class DefaultPropertiesOverrideEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

  private final Log logger;
  private final YamlPropertySourceLoader yamlLoader = new YamlPropertySourceLoader();
  /**
   * Formatted with "-" plus the profile name or with an empty string, so profile dev maps to
   * default-dev.yml and the plain file to default.yml in the same classpath folder.
   */
  private static final String CLASSPATH_TEMPLATE = "com/jalverex/connector/core/properties/override/default%s.yml";

  private static final int ORDER = Ordered.HIGHEST_PRECEDENCE + 25;

  @Override
  public int getOrder() {
    return ORDER;
  }

  DefaultPropertiesOverrideEnvironmentPostProcessor(DeferredLogFactory logFactory) {
    // The deferred log buffers these trace messages until the logging system is initialised.
    this.logger = logFactory.getLog(DefaultPropertiesOverrideEnvironmentPostProcessor.class);
  }

  @Override
  public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
    // Start with the last active profile because active profiles are applied first (giving priority to the first overrides)
    // Active profiles will always be used before our default profile.
    for (int profileIdx = environment.getActiveProfiles().length - 1; profileIdx >= 0; profileIdx--) {
      final var profile = environment.getActiveProfiles()[profileIdx];
      final Resource resource = new ClassPathResource(CLASSPATH_TEMPLATE.formatted("-" + profile));
      logger.trace("Default properties override for profile '%s' from '%s' found? %s".formatted(profile, resource, resource.exists()));
      if (resource.exists()) {
        final var propertySource = loadYaml(resource);
        // Each addLast ranks below every source added before it, so with active profiles [a, b]
        // the lookup order becomes b's file, then a's file, then the plain default file.
        environment.getPropertySources().addLast(propertySource);
      }
    }

    final Resource defaultResource = new ClassPathResource(CLASSPATH_TEMPLATE.formatted(""));
    logger.trace("Default properties override from '%s' found? %s".formatted(defaultResource, defaultResource.exists()));
    if (defaultResource.exists()) {
      final var propertySource = loadYaml(defaultResource);
      environment.getPropertySources().addLast(propertySource);
    }
  }

  private PropertySource<?> loadYaml(Resource resource) {
    Assert.isTrue(resource.exists(), () -> "Resource %s does not exist".formatted(resource));
    try {
      // Only the first YAML document becomes the property source, and its name includes the
      // resource so the source can be recognised in diagnostics.
      return yamlLoader.load("Default config resource '%s'".formatted(resource), resource).get(0);
    } catch (IOException ex) {
      // The checked IOException is rethrown unchecked because postProcessEnvironment cannot
      // declare it.
      throw new IllegalStateException("Failed to load yaml configuration from " + resource, ex);
    }
  }
}
