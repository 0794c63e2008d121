// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

/** Connection retry settings of a session. */
public final class JCSMPChannelProperties {
    private int connectRetries;
    private int reconnectRetries;
    private int connectRetriesPerHost;
    private int reconnectRetryWaitInMillis;

    public void setConnectRetries(int connectRetries) {
        this.connectRetries = connectRetries;
    }

    public void setReconnectRetries(int reconnectRetries) {
        this.reconnectRetries = reconnectRetries;
    }

    public void setConnectRetriesPerHost(int connectRetriesPerHost) {
        this.connectRetriesPerHost = connectRetriesPerHost;
    }

    public void setReconnectRetryWaitInMillis(int reconnectRetryWaitInMillis) {
        this.reconnectRetryWaitInMillis = reconnectRetryWaitInMillis;
    }
}
