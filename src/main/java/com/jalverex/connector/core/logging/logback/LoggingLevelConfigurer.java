/*
 * After the application is ready, raises every logger with an explicitly configured level below
 * WARN up to WARN, through Spring Boot's LoggingSystem.
 */
package com.jalverex.connector.core.logging.logback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.event.EventListener;

final class LoggingLevelConfigurer {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoggingLevelConfigurer.class);

	private final LoggingSystem loggingSystem;

	LoggingLevelConfigurer(LoggingSystem loggingSystem) {
		this.loggingSystem = loggingSystem;
	}

	/**
	 * Runs once startup has finished, so it overrides levels applied from configuration during
	 * startup.
	 */
	@EventListener(ApplicationReadyEvent.class)
	void setLoggingLevels() {
		LOGGER.info("Overriding logging levels to WARN.");

		// Loggers without a configured level are skipped, since they follow their parent's level.
		loggingSystem.getLoggerConfigurations().stream()
				.filter(loggerConfiguration -> loggerConfiguration.getConfiguredLevel() != null)
				.forEach(loggerConfiguration -> {
					// LogLevel is declared TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF, so a
					// smaller ordinal is more verbose; for example DEBUG is raised, while ERROR
					// and OFF are kept.
					if (loggerConfiguration.getConfiguredLevel().ordinal() < LogLevel.WARN.ordinal()) {
						LOGGER.info("Setting logging level for {} to WARN", loggerConfiguration.getName());
						loggingSystem.setLogLevel(loggerConfiguration.getName(), LogLevel.WARN);
					}
				});
	}
}
