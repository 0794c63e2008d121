package com.jalverex.connector.core.transform.platform.serialization;

import java.util.Collection;

import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Gives the Jackson mapper that reads and writes message payloads of a MIME type.
 */
public final class MimeTypeObjectMapperRegistry {
    private final ObjectMapper jsonMapper;

    /**
     * @param modules the modules registered with every mapper, such as those of binder-specific types
     */
    public MimeTypeObjectMapperRegistry(Collection<? extends JacksonModule> modules) {
        this.jsonMapper = JsonMapper.builder().addModules(modules).build();
    }

    /**
     * @param mimeType the content type, parameters such as the charset are ignored
     * @return the mapper for payloads of that type
     * @throws IllegalArgumentException if no mapper handles the type
     */
    public ObjectMapper getTargetObjectMapper(MimeType mimeType) {
        if (MimeTypeUtils.APPLICATION_JSON.equalsTypeAndSubtype(mimeType)) {
            return jsonMapper;
        }
        throw new IllegalArgumentException("Unsupported payload content type: " + mimeType);
    }
}
