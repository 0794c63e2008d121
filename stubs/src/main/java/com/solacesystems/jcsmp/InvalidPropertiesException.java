// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

public class InvalidPropertiesException extends JCSMPException {
    public InvalidPropertiesException(String message) {
        super(message);
    }
}
