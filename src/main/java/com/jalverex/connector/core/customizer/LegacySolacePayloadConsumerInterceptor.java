/*
 * Applies only to messages consumed through the binder type "solace" in workflows without
 * transform. The conversion goes through the layout-aware handler. It walks nested maps and
 * streams recursively, turns ByteArray values into byte[] and destinations into their names, and
 * rethrows SDT read errors unchecked. A payload of any other type is returned unchanged.
 */
package com.jalverex.connector.core.customizer;

import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.service.WorkflowContext;
import com.solacesystems.common.util.ByteArray;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.stream.binder.Binding;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * Converts {@link SDTMap} and {@link SDTStream} payloads of messages consumed by the solace binder
 * into plain {@link Map}s and {@link List}s, unless the workflow has transformation enabled.
 */
@Deprecated
public class LegacySolacePayloadConsumerInterceptor implements ConsumerBindingMessageInterceptor {

	private final MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler;
	private final WorkflowContext workflowContext;
	private final ConnectorProperties connectorProperties;

	public LegacySolacePayloadConsumerInterceptor(MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler,
												  WorkflowContext workflowContext,
												  ConnectorProperties connectorProperties) {
		this.mutableMessageLayoutAwareHandler = mutableMessageLayoutAwareHandler;
		this.workflowContext = workflowContext;
		this.connectorProperties = connectorProperties;
	}

	@Override
	public Message<?> after(Message<?> message, Binding<?> binding, MessageChannel messageChannel) {
		// The binder type is compared exactly with "solace"; bindings of any other type skip all
		// of the work below.
		if (!binding.getBinderType().equals("solace")) {
			return message;
		}
		String workflowId = workflowContext.getWorkflowIdForBinding(binding.getBindingName());
		// As with the other consumer interceptors, a binding that belongs to no configured
		// workflow fails with NullPointerException on the next line.
		WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);
		if (workflowProperties.getTransform().isEnabled()) {
			return message;
		}
		return mutableMessageLayoutAwareHandler.mutate(message, binding.getBinderType(), (payload, headerAccessor) -> {
			// Strings and byte arrays are already plain Java values, so they are returned before
			// the SDT type checks.
			if (payload instanceof String
					|| payload instanceof byte[]) {
				return payload;
			}
			if (payload instanceof SDTMap sdtMap) {
				return convertToMap(sdtMap);
			}
			if (payload instanceof SDTStream sdtStream) {
				return convertToList(sdtStream);
			}
			return payload;
		});
	}

	private Object convertToMap(SDTMap sdtMap) {
		Map<String, Object> map = new HashMap<>();
		// Each value is read by its key and converted the same way, so a map holding a stream that
		// holds a map becomes a HashMap holding an ArrayList that holds a HashMap.
		for (String key : sdtMap.keySet()) {
			Object value;
			try {
				value = sdtMap.get(key);
			} catch (SDTException e) {
				// SDTException is checked, so it is wrapped to fit the mutate callback.
				throw new RuntimeException(e);
			}
			if (value instanceof SDTMap nestedSDTMap) {
				map.put(key, convertToMap(nestedSDTMap));
			} else if (value instanceof SDTStream nestedSDTStream) {
				map.put(key, convertToList(nestedSDTStream));
			} else if (value instanceof ByteArray byteArray) {
				map.put(key, byteArray.asBytes());
			} else if (value instanceof Destination destination) {
				map.put(key, destination.getName());
			} else {
				map.put(key, value);
			}
		}
		return map;
	}

	private Object convertToList(SDTStream sdtStream) {
		List<Object> list = new ArrayList<>();
		// Rewinding first makes reading start at the first element wherever the stream was left.
		// The rewind in finally returns it to the start even if a read fails, so the same stream
		// can be read again.
		sdtStream.rewind();
		try {
			while (sdtStream.hasRemaining()) {
				Object value;
				try {
					// A failed read ends the loop, and the finally block still rewinds the stream.
					value = sdtStream.read();
				} catch (SDTException e) {
					throw new RuntimeException(e);
				}
				if (value instanceof SDTMap nestedSDTMap) {
					list.add(convertToMap(nestedSDTMap));
				} else if (value instanceof SDTStream nestedSDTStream) {
					list.add(convertToList(nestedSDTStream));
				} else if (value instanceof ByteArray byteArray) {
					list.add(byteArray.asBytes());
				} else if (value instanceof Destination destination) {
					list.add(destination.getName());
				} else {
					list.add(value);
				}
			}
		} finally {
			sdtStream.rewind();
		}
		return list;
	}
}
