/*
 * Walks a Jackson JSON tree in place and replaces each scalar leaf with what Spring Boot's
 * Sanitizer returns for it, keyed by a flattened path such as "db.hosts[0].password". sanitize
 * starts at the root with an empty key. sanitizeContainer recurses through arrays and objects,
 * building the path as it goes, and hands each leaf to getSanitizedValue. getSanitizedValue turns
 * the node into a plain Java value, runs it through the sanitizing functions and turns the result
 * back into a node. The root must be an object or an array, or an IllegalArgumentException is
 * thrown.
 */
package com.jalverex.connector.core.sanitization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.endpoint.SanitizableData;
import org.springframework.boot.actuate.endpoint.Sanitizer;
import org.springframework.boot.actuate.endpoint.SanitizingFunction;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

public final class JsonNodeSanitizer {
    /**
     * Built once from the sanitizing functions given to the constructor and reused for every leaf.
     */
    private final Sanitizer sanitizer;
    private final ObjectMapper objectMapper;

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonNodeSanitizer.class);

    public JsonNodeSanitizer(ObjectMapper objectMapper, Iterable<SanitizingFunction> sanitizingFunctions) {
        this.objectMapper = objectMapper;
        this.sanitizer = new Sanitizer(sanitizingFunctions);
    }

    public void sanitize(JsonNode node) {
        sanitizeContainer("", node);
    }

    private void sanitizeContainer(String flattenedKey, JsonNode node) {
        if (!node.isContainer()) {
            throw new IllegalArgumentException(String.format("(key: %s) Expected a container node, node is %s", flattenedKey, node.getNodeType()));
        }

        // An empty array or object has no leaves to rewrite, so it is left unchanged.
        if (node.isEmpty()) {
            LOGGER.trace("(key: {}) Skipping empty {} container node", flattenedKey, node.getNodeType());
            return;
        }

        switch (node.getNodeType()) {
            case ARRAY:
                for (int i = 0; i < node.size(); i++) {
                    // Index suffixes are appended directly, so an array at the root gives keys
                    // like "[0]", and the second item under "hosts" gives "hosts[1]".
                    var flattenedChildKey = flattenedKey + "[" + i + "]";
                    JsonNode childNode = node.get(i);
                    if (childNode.isContainer()) {
                        sanitizeContainer(flattenedChildKey, childNode);
                    } else if (childNode.isValueNode()) {
                        ((ArrayNode) node).set(i, getSanitizedValue(flattenedChildKey, childNode));
                    } else {
                        throw new IllegalArgumentException(String.format("(key: %s) Unsupported node type %s", flattenedChildKey, childNode.getNodeType()));
                    }
                }
                break;
            case OBJECT:
                node.asObject().forEachEntry((key, childNode) -> {
                    // Top-level keys get no leading dot, so "password" under root stays
                    // "password", and under "db" it becomes "db.password".
                    var flattenedChildKey = flattenedKey.isEmpty() ? key : flattenedKey + "." + key;
                    if (childNode.isContainer()) {
                        sanitizeContainer(flattenedChildKey, childNode);
                    } else if (childNode.isValueNode()) {
                        ((ObjectNode) node).replace(key, getSanitizedValue(flattenedChildKey, childNode));
                    } else {
                        throw new IllegalArgumentException(String.format("(key: %s) Unsupported node type %s", flattenedChildKey, childNode.getNodeType()));
                    
                    }
                });
                break;
            default:
                break;
        }
    }

    private JsonNode getSanitizedValue(String flattenedKey, JsonNode node) {
        // POJO nodes are value nodes too, but they are rejected here because they do not wrap a
        // plain JSON scalar.
        if (node.isValueNode() && !node.isPojo()) {
            LOGGER.trace("Sanitizing key: {}", flattenedKey);
            // No property source is attached; the value is converted to its plain Java form
            // (String, Number, Boolean or null) so the sanitizing functions see ordinary objects.
            var sanitizableData = new SanitizableData(null, flattenedKey, objectMapper.convertValue(node, Object.class));
            // Passing true leaves a value unmasked unless some sanitizing function changes it; the
            // result is converted back into a JSON node.
            return objectMapper.valueToTree(sanitizer.sanitize(sanitizableData, true));
        }
        throw new IllegalArgumentException(String.format("(key: %s) Unsupported node type %s", flattenedKey, node.getNodeType()));
    }
}
