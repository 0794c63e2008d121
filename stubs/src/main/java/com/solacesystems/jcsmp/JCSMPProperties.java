// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** Session settings by name; a null value removes the setting. */
public final class JCSMPProperties {
    public static final String HOST = "host";
    public static final String VPN_NAME = "vpn_name";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String CLIENT_NAME = "client_name";
    public static final String CLIENT_CHANNEL_PROPERTIES = "client_channel";

    private final Map<String, Object> values = new HashMap<>();

    private JCSMPProperties() {
        values.put(CLIENT_CHANNEL_PROPERTIES, new JCSMPChannelProperties());
    }

    /** Takes every entry whose key starts with {@code jcsmp.}, without that prefix. */
    public static JCSMPProperties fromProperties(Properties properties) {
        JCSMPProperties result = new JCSMPProperties();
        properties.forEach((key, value) -> {
            if (key instanceof String name && name.startsWith("jcsmp.")) {
                result.setProperty(name.substring("jcsmp.".length()), value);
            }
        });
        return result;
    }

    public void setProperty(String name, Object value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    public Object getProperty(String name) {
        return values.get(name);
    }
}
