// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.boot.autoconfigure;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Settings of a client session to the broker. */
public class SolaceJavaProperties {
    /**
     * In this stub, host and the other strings start as null and the retry counts and wait start
     * as zero until set, whereas the library's class gives its connection settings defaults.
     */
    private String host;
    private String msgVpn;
    private String clientUsername;
    private String clientPassword;
    private @Nullable String clientName;
    private int connectRetries;
    private int reconnectRetries;
    private int connectRetriesPerHost;
    private int reconnectRetryWaitInMillis;
    /** Further client API settings by name. */
    private Map<String, String> apiProperties = new HashMap<>();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getMsgVpn() {
        return msgVpn;
    }

    public void setMsgVpn(String msgVpn) {
        this.msgVpn = msgVpn;
    }

    public String getClientUsername() {
        return clientUsername;
    }

    public void setClientUsername(String clientUsername) {
        this.clientUsername = clientUsername;
    }

    public String getClientPassword() {
        return clientPassword;
    }

    public void setClientPassword(String clientPassword) {
        this.clientPassword = clientPassword;
    }

    public @Nullable String getClientName() {
        return clientName;
    }

    public void setClientName(@Nullable String clientName) {
        this.clientName = clientName;
    }

    public int getConnectRetries() {
        return connectRetries;
    }

    public void setConnectRetries(int connectRetries) {
        this.connectRetries = connectRetries;
    }

    public int getReconnectRetries() {
        return reconnectRetries;
    }

    public void setReconnectRetries(int reconnectRetries) {
        this.reconnectRetries = reconnectRetries;
    }

    public int getConnectRetriesPerHost() {
        return connectRetriesPerHost;
    }

    public void setConnectRetriesPerHost(int connectRetriesPerHost) {
        this.connectRetriesPerHost = connectRetriesPerHost;
    }

    public int getReconnectRetryWaitInMillis() {
        return reconnectRetryWaitInMillis;
    }

    public void setReconnectRetryWaitInMillis(int reconnectRetryWaitInMillis) {
        this.reconnectRetryWaitInMillis = reconnectRetryWaitInMillis;
    }

    public Map<String, String> getApiProperties() {
        return apiProperties;
    }
}
