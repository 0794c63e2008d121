/*
 * Warns during environment preparation when the running Java feature version is below the minimum
 * a future release will demand. onApplicationEvent reads the version from currentVersionSupplier
 * and passes it to shouldWarn, which compares it against FUTURE_MIN_JDK_VERSION.
 */
package com.jalverex.connector.core.event.listener;

import java.util.function.IntSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;

/**
 * Log a warning if the JDK version is lower than the minimum version a future release will require.
 */
final class JdkVersionWarningListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent>, Ordered {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdkVersionWarningListener.class);
    static final int FUTURE_MIN_JDK_VERSION = 25;

    /**
     * Non-final and package-visible so the version source can be replaced. The default takes the
     * feature number, for example 21 from 21.0.2.
     */
    IntSupplier currentVersionSupplier = () -> Runtime.version().feature();

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        var currentVersion = currentVersionSupplier.getAsInt();
        if (shouldWarn(currentVersion)) {
            LOGGER.warn(
                    "Running on JDK/JRE {}. A future release will require a minimum of JDK/JRE {}. Please plan your"
                            + " upgrade.",
                    currentVersion,
                    FUTURE_MIN_JDK_VERSION);
        }
    }

    boolean shouldWarn(int currentVersion) {
        // The comparison is strictly less: 21 warns, while 25 and above do not.
        return currentVersion < FUTURE_MIN_JDK_VERSION;
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }

}
