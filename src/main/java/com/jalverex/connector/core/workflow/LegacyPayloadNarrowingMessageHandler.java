/*
 * Converts a message payload to the data type its producer accepts when the newer message
 * transforms are off. narrow classifies the payload as OBJECT, ARRAY, STRING or BINARY and asks
 * the producer's policy which type it should become. Strings and bytes are converted with UTF-8;
 * other payloads are serialized to JSON with the mapper the registry holds for application/json.
 * createIfNecessary skips creation when transforms are enabled or when the policy equals one that
 * supports every type.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.io.provider.PayloadDataType;
import com.jalverex.connector.core.io.provider.PayloadDataTypePolicy;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MimeTypeUtils;

import tools.jackson.databind.ObjectMapper;

/**
 * Aligns the payload data type of a message with capacity of its producing binder.
 *
 * @deprecated legacy payload narrowing, not used when message transforms are enabled
 */
@Deprecated(since = "4.0.0", forRemoval = true)
final class LegacyPayloadNarrowingMessageHandler {
  private final PayloadDataTypePolicy producerPayloadDataTypePolicy;
  /**
   * Used only when a Map or Collection payload has to become text or bytes; string and byte
   * conversions never touch it.
   */
  private final ObjectMapper jsonMapper;

  private static final Logger LOGGER = LoggerFactory.getLogger(LegacyPayloadNarrowingMessageHandler.class);

  private LegacyPayloadNarrowingMessageHandler(
      PayloadDataTypePolicy producerPayloadDataTypePolicy,
      ObjectMapper jsonMapper) {
    this.producerPayloadDataTypePolicy = producerPayloadDataTypePolicy;
    this.jsonMapper = jsonMapper;
  }

  /**
   * Narrows the payload into the data type resolved by the producer's payload data type policy.
   * Strings and binaries are converted using UTF-8; other payloads are serialized as JSON.
   *
   * @param payload message payload
   */
  Object narrow(Object payload) {
    final var source = classify(payload);
    final var target = this.producerPayloadDataTypePolicy.resolve(source);
    // An unchanged type returns the same payload object without any conversion.
    if (target == source) {
      return payload;
    }
    // Examples: a byte[] payload resolved to STRING becomes a UTF-8 decoded String, a Map resolved
    // to BINARY becomes its JSON bytes, and a String resolved to BINARY becomes its UTF-8 bytes.
    return switch (target) {
      case STRING -> source == PayloadDataType.BINARY ? new String(
          (byte[]) payload, StandardCharsets.UTF_8) : this.jsonMapper.writeValueAsString(payload);
      case BINARY -> source == PayloadDataType.STRING ? ((String) payload).getBytes(StandardCharsets.UTF_8) : this.jsonMapper.writeValueAsBytes(payload);
      // Any change into OBJECT or ARRAY throws, since nothing here says how to parse the source
      // payload into a structure.
      case OBJECT, ARRAY -> throw new IllegalArgumentException(
          "Cannot narrow a %s payload into %s without a source content-type".formatted(source, target));
    };
  }

  /**
   * Checks run in this order, so a Map wins over the later types; any other payload type, such as
   * a Number, throws.
   */
  private static PayloadDataType classify(Object payload) {
    if (payload instanceof Map<?, ?>) {
      return PayloadDataType.OBJECT;
    }
    if (payload instanceof Collection<?>) {
      return PayloadDataType.ARRAY;
    }
    if (payload instanceof String) {
      return PayloadDataType.STRING;
    }
    if (payload instanceof byte[]) {
      return PayloadDataType.BINARY;
    }
    throw new IllegalArgumentException("Failed to classify payload of type %s".formatted(payload.getClass()));
  }

  private static @Nullable LegacyPayloadNarrowingMessageHandler createIfNecessary(
      MessagePipeBlueprint blueprint,
      PayloadDataTypePolicy producerPayloadDataTypePolicy,
      MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry) {
    if (blueprint.transformProperties().isEnabled()) {
      LOGGER.trace("Message transforms is enabled for message pipe {}, skipping legacy payload narrowing...",
          blueprint.id());
      return null;
    }

    // Compares by equality with a freshly built supportAll policy; an equal policy is treated as
    // narrowing nothing, so no handler is created.
    if (producerPayloadDataTypePolicy.equals(PayloadDataTypePolicy.supportAll().build())) {
      LOGGER.trace("Producer for message pipe {} narrows no payload data types, skipping legacy payload narrowing...",
          blueprint.id());
      return null;
    }

    LOGGER.trace("Creating legacy payload narrowing handler for message pipe {}", blueprint.id());
    // The JSON mapper is fetched once here and kept for the handler's lifetime.
    return new LegacyPayloadNarrowingMessageHandler(producerPayloadDataTypePolicy,
        mimeTypeObjectMapperRegistry.getTargetObjectMapper(MimeTypeUtils.APPLICATION_JSON));
  }

  /**
   * Keeps the mapper registry so callers pass only the blueprint and the producer's policy.
   */
  final static class Factory {
    private final MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry;

    Factory(MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry) {
      this.mimeTypeObjectMapperRegistry = mimeTypeObjectMapperRegistry;
    }

    @Nullable
    LegacyPayloadNarrowingMessageHandler createIfNecessary(
        MessagePipeBlueprint blueprint,
        PayloadDataTypePolicy producerPayloadDataTypePolicy) {
      return LegacyPayloadNarrowingMessageHandler.createIfNecessary(blueprint, producerPayloadDataTypePolicy, mimeTypeObjectMapperRegistry);
    }
  }
}
