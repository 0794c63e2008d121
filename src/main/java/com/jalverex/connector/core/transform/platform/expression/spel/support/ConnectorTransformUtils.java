package com.jalverex.connector.core.transform.platform.expression.spel.support;

import org.springframework.util.MimeType;

/**
 * Constants of message transforms.
 */
public final class ConnectorTransformUtils {
    /**
     * Payload content type that leaves the payload as it is: it is neither parsed nor written.
     */
    public static final MimeType MIME_TYPE_SOLACE_MI_UNSPECIFIED = new MimeType("application", "vnd.mi.unspecified");

    private ConnectorTransformUtils() {
    }
}
