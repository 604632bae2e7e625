/*
 * Lists the lifecycle states a connection can be in, from New through Connecting and Connected to
 * Failed, Disconnected or Closed.
 */
package app.state;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConnectionState {
    New,
    Connecting,
    Connected,
    Failed,
    Disconnected,
    Closed;

    private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());
}
