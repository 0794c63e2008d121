// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder.properties;

/** Binder-specific producer settings ({@code spring.cloud.stream.solace.bindings.<name>.producer.*}). */
public class SolaceProducerProperties {
    private boolean transacted;

    public boolean isTransacted() {
        return transacted;
    }

    public void setTransacted(boolean transacted) {
        this.transacted = transacted;
    }
}
