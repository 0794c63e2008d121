// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

/** Identifies a message across replication groups; only its string form is used. */
public interface ReplicationGroupMessageId {
}
