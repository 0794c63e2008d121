/*
 * Converts outbound payloads into Solace structured data types: strings and byte arrays pass
 * through unchanged, maps become SDTMap, lists become SDTStream, and any other object is returned
 * as is. The two static converters call each other, so nested maps and lists at any depth are
 * rebuilt as nested SDT containers.
 */
package com.jalverex.connector.core.service;

import com.jalverex.connector.core.function.MapPayloadsFunctions;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.util.Collection;
import java.util.List;
import java.util.Map;

@Deprecated
public abstract class SimpleToSolaceBinderAwarePayloadMapper implements MapPayloadsFunctions.BinderAwarePayloadMapper {

	@Override
	public Object mapping(Object payload) {
		if (payload instanceof String || payload instanceof byte[]) {
			return payload;
		}
		if (payload instanceof Map<?, ?> map) {
			return convertToSDTMap(map);
		}
		if (payload instanceof List<?> list) {
			return convertToSDTStream(list);
		}
		return payload;
	}

	@Deprecated
	public static SDTMap convertToSDTMap(Map<?, ?> map) {
		SDTMap sdtMap = JCSMPFactory.onlyInstance().createMap();

		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Any non-string key rejects the whole map, because SDTMap entries are put by string
			// key.
			if (!(entry.getKey() instanceof String key)) {
				throw new IllegalArgumentException("Map keys must be strings");
			}

			try {
				if (map.get(key) instanceof Map<?, ?>) {
					sdtMap.putMap(key, convertToSDTMap((Map<?, ?>) map.get(key)));
				} else if (map.get(key) instanceof List<?>) {
					sdtMap.putStream(key, convertToSDTStream((List<?>) map.get(key)));
				} else {
					sdtMap.putObject(key, entry.getValue());
				}
			} catch (SDTException e) {
				// SDTException is checked, so it is rethrown unchecked to keep these signatures
				// free of it.
				throw new RuntimeException(e);
			}
		}

		return sdtMap;
	}

	@Deprecated
	public static SDTStream convertToSDTStream(Collection<?> list) {
		SDTStream sdtStream = JCSMPFactory.onlyInstance().createStream();

		for (Object e : list) {
			if (e instanceof Map<?, ?>) {
				sdtStream.writeMap(convertToSDTMap((Map<?, ?>) e));
			} else if (e instanceof List<?>) {
				sdtStream.writeStream(convertToSDTStream((List<?>) e));
			} else {
				// Anything that is not a map or list, such as a number or string, is written as a
				// single stream element.
				sdtStream.writeObject(e);
			}
		}

		return sdtStream;
	}
}
