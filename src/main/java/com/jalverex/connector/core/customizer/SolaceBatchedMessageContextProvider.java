/*
 * Solace binder view of batched messages: a message counts as batched when its headers contain the
 * solace_scst_batchedHeaders key, which holds the list of per-message header maps.
 */
package com.jalverex.connector.core.customizer;

import java.util.List;
import java.util.Map;

import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageHeaderAccessor;

public class SolaceBatchedMessageContextProvider implements BatchedMessageContextProvider {

  @Override
  public String binderType() {
    return "solace";
  }

  @Override
  @Nullable
  public List<Map<String, Object>> getBatchedHeaders(Message<?> batchedMessage) {
    //noinspection unchecked
    return (List<Map<String, Object>>) batchedMessage.getHeaders().get("solace_scst_batchedHeaders", List.class);
  }

  @Override
  public void setBatchedHeaders(MessageHeaderAccessor messageHeaderAccessor, @Nullable List<Map<String, Object>> batchedHeaders) {
    // MessageHeaderAccessor removes a header set to null, so passing null here makes
    // isBatchedMessage return false afterwards.
    messageHeaderAccessor.setHeader("solace_scst_batchedHeaders", batchedHeaders);
  }

  @Override
  public boolean isBatchedMessage(Message<?> message) {
    return message.getHeaders().containsKey("solace_scst_batchedHeaders");
  }

}
