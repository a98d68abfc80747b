// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit.event;

public abstract class Event {

    public Event() {
    }

    /** The server stand-in fires every event on its main thread, so isAsync changes nothing. */
    public Event(boolean isAsync) {
    }
}
