// Stand-in for Paper's API: only the members the plug-in calls.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public interface LifecycleEventManager<O> {
    <E> void registerEventHandler(LifecycleEventType<E> eventType, LifecycleEventHandler<? super E> eventHandler);
}
