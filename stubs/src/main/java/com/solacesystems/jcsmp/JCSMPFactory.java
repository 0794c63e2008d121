// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

import com.solacesystems.jcsmp.impl.sdt.MapImpl;
import com.solacesystems.jcsmp.impl.sdt.StreamImpl;

public final class JCSMPFactory {
    private static final JCSMPFactory INSTANCE = new JCSMPFactory();

    private JCSMPFactory() {
    }

    public static JCSMPFactory onlyInstance() {
        return INSTANCE;
    }

    public SDTMap createMap() {
        return new MapImpl();
    }

    public SDTStream createStream() {
        return new StreamImpl();
    }

    public Queue createQueue(String name) {
        return () -> name;
    }

    /**
     * Creates an in-JVM session (see {@link InJvmSession}).
     *
     * @throws InvalidPropertiesException if the host is blank
     */
    public JCSMPSession createSession(JCSMPProperties properties) throws InvalidPropertiesException {
        Object host = properties.getProperty(JCSMPProperties.HOST);
        if (host == null || host.toString().isBlank()) {
            throw new InvalidPropertiesException("Property \"" + JCSMPProperties.HOST + "\" must not be blank");
        }
        return new InJvmSession(host + "/" + properties.getProperty(JCSMPProperties.VPN_NAME));
    }
}
