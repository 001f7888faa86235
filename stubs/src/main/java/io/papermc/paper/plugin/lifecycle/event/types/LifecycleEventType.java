// Stand-in for Paper's API: a marker for one kind of lifecycle event.
package io.papermc.paper.plugin.lifecycle.event.types;

public interface LifecycleEventType<E> {
}
