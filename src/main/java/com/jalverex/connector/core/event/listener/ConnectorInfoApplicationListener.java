/*
 * Logs the project's artifact id, group id and version, plus the connector framework version, once
 * the environment is prepared, but only when one of two specific profiles is active.
 * onApplicationEvent checks the active profiles, calls getBuildProperties to read the build
 * properties file, then logs the values.
 */
package com.jalverex.connector.core.event.listener;

import com.jalverex.connector.core.meta.ConnectorFrameworkVersion;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.info.ProjectInfoProperties;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Log information about the project and connector-framework on startup on solaceCloud & selfManagedInsights profiles.
 */
final class ConnectorInfoApplicationListener
        implements ApplicationListener<ApplicationEnvironmentPreparedEvent>, Ordered {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectorInfoApplicationListener.class);

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        var activeProfiles = List.of(event.getEnvironment().getActiveProfiles());
        // If neither profile is active, nothing is read or logged; either one alone is enough.
        if (!activeProfiles.contains("solaceCloud") && !activeProfiles.contains("selfManagedInsights")) {
            return;
        }

        Properties buildInfo;
        try {
            buildInfo = getBuildProperties();
        } catch (FileNotFoundException e) {
            LOGGER.warn("Cannot find build.properties", e);
            return;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to retrieve build.properties", e);
        }
        // A key that is absent from the file makes getProperty return null, and the logger prints
        // it as null.
        LOGGER.info(
                "artifactId:{},groupId:{},version:{},connectorFrameworkVersion:{}",
                buildInfo.getProperty("build.artifact"),
                buildInfo.getProperty("build.group"),
                buildInfo.getProperty("build.version"),
                ConnectorFrameworkVersion.getVersion());
    }

    /**
     * Loads the build properties from the default project info location.
     */
    Properties getBuildProperties() throws IOException {
        // A fresh Build settings object carries Spring Boot's default location and encoding, so no
        // bound configuration overrides are consulted.
        var buildProperties = new ProjectInfoProperties.Build();
        return PropertiesLoaderUtils.loadProperties(
                new EncodedResource(buildProperties.getLocation(), buildProperties.getEncoding()));
    }

    @Override
    public int getOrder() {
        // Lowest precedence places this listener after any higher-priority listeners of the same
        // event.
        return Ordered.LOWEST_PRECEDENCE;
    }

}
