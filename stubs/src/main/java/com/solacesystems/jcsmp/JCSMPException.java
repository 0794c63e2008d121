// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

public class JCSMPException extends Exception {
    public JCSMPException(String message) {
        super(message);
    }
}
