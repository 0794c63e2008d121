// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

public class SDTException extends JCSMPException {
    public SDTException(String message) {
        super(message);
    }
}
