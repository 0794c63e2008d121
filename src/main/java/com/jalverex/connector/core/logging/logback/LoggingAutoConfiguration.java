/*
 * Registers a bean that raises verbose logger levels to WARN once the application is ready, but
 * only when the solaceCloud profile is active.
 */
package com.jalverex.connector.core.logging.logback;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;

@AutoConfiguration
final class LoggingAutoConfiguration {

	@Bean
	@Profile("solaceCloud")
	LoggingLevelConfigurer loggingLevelConfig(LoggingSystem loggingSystem) {
		return new LoggingLevelConfigurer(loggingSystem);
	}

}
