/*
 * Checks the Jackson module for SDT types and the legacy mapping from plain Java values into SDT
 * containers. A JsonMapper with JCSMPJacksonModule writes SDTMap as a JSON object and SDTStream as
 * a JSON array, then reads them back. LegacyTransformTypeMappingUtils.mapToSolace turns Maps and
 * Lists into SDT containers, and the mapper's JSON is used to compare their structure.
 */
package com.jalverex.connector.core.jcsmp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.solacesystems.common.util.ByteArray;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class JCSMPPayloadConversionTest {
    /**
     * One mapper per test instance; without the module, SDT types would have no JSON form of this
     * shape.
     */
    private final JsonMapper mapper = JsonMapper.builder().addModule(new JCSMPJacksonModule()).build();

    @Test
    void sdtPayloadRoundTripsThroughJson() throws SDTException {
        var factory = JCSMPFactory.onlyInstance();
        SDTMap nested = factory.createMap();
        nested.putBoolean("x", false);
        SDTStream stream = factory.createStream();
        stream.writeInteger(1);
        stream.writeString("two");
        stream.writeMap(nested);
        SDTMap map = factory.createMap();
        map.putString("s", "text");
        map.putLong("l", 12345678901L);
        map.putDouble("d", 1.5);
        // A null entry stays an explicit JSON null instead of being dropped.
        map.putObject("n", null);
        map.putBytes("bytes", new byte[] {1, 2});
        // A queue destination is written as its name, "q1".
        map.putObject("dest", factory.createQueue("q1"));
        map.putStream("st", stream);

        // Keys keep the order they were put in, the bytes become a JSON string, and the stream
        // becomes an array whose nested map is an object.
        String json = mapper.writeValueAsString(map);
        assertThat(json).isEqualTo(
                "{\"s\":\"text\",\"l\":12345678901,\"d\":1.5,\"n\":null,\"bytes\":\"AQI=\",\"dest\":\"q1\",\"st\":[1,\"two\",{\"x\":false}]}");

        SDTMap read = mapper.readValue(json, SDTMap.class);
        // 12345678901 is larger than the int maximum of 2147483647, so it must come back as a
        // Long. The array comes back as an SDTStream, and writing the result again gives identical
        // JSON, so the round trip loses nothing.
        assertThat(read.get("l")).isEqualTo(12345678901L);
        assertThat(read.get("st")).isInstanceOf(SDTStream.class);
        assertThat(mapper.writeValueAsString(read)).isEqualTo(json);
    }

    @Test
    void javaPayloadMapsToSdtContainers() throws SDTException {
        // A LinkedHashMap fixes the key order that the expected JSON string follows.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("bytes", new byte[] {1, 2});
        payload.put("nested", Map.of("n", 1));
        payload.put("list", List.of(1, Map.of("k", "v"), List.of(true)));

        // Maps and Lists are converted at every depth, including a map inside a list and a list
        // inside a list.
        SDTMap sdtMap = (SDTMap) LegacyTransformTypeMappingUtils.mapToSolace(payload);

        // A byte[] is stored as a ByteArray holding the same bytes.
        assertThat(((ByteArray) sdtMap.get("bytes")).asBytes()).containsExactly(1, 2);
        assertThat(sdtMap.get("nested")).isInstanceOf(SDTMap.class);
        assertThat(mapper.writeValueAsString(sdtMap))
                .isEqualTo("{\"bytes\":\"AQI=\",\"nested\":{\"n\":1},\"list\":[1,{\"k\":\"v\"},[true]]}");
        // A top-level List yields an SDTStream rather than an SDTMap.
        assertThat(LegacyTransformTypeMappingUtils.mapToSolace(List.of("a"))).isInstanceOf(SDTStream.class);
    }

    @Test
    void valueOfUnsupportedTypeIsRejected() {
        // Instant has no SDT mapping; the exception thrown carries an SDTException as its cause.
        assertThatThrownBy(() -> LegacyTransformTypeMappingUtils.mapToSolace(Map.of("when", Instant.EPOCH)))
                .hasCauseInstanceOf(SDTException.class);
    }
}
