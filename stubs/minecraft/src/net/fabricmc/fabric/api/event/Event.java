// Stand-in for Fabric API's Event (host stand-in): registered listeners, in order.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    public void register(T listener) { listeners.add(listener); }
    /** The host fires an event by calling each of these. */
    public List<T> listeners() { return listeners; }
}
