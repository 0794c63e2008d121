package com.jalverex.connector.core.validation;

import java.io.File;

/**
 * Util class to configure stuff at start-up.
 */
public final class StartupUtil {

    private StartupUtil() { }

    /**
     * If the solace jar has pubsubplus in its name, then change the default banner to reflect name change.
     *
     * @param clazz Reference class
     */
    public static void setBanner(Class<?> clazz) {
        try {
            // Everything from the first '!' onward is dropped so that only the outer archive path
            // is checked, e.g. "/app/x.jar!/BOOT-INF/classes!/" becomes "/app/x.jar".
            String path = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
            int bangIndex = path.indexOf('!');
            if (bangIndex != -1) {
                path = path.substring(0, bangIndex);
            }
            File file = new File(path);
            String jarName = file.getName();
            if (jarName.contains("pubsubplus")) {
                // This only takes effect if it is set before Spring reads the banner location
                // during startup.
                System.setProperty("spring.banner.location", "classpath:/banner_rebranding_notice.txt");
            }
        } catch (Exception e) {
            // ignore, just leave banner as is
        }
    }

}
