// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

public interface Destination {
    String getName();
}
