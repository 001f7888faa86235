// Stand-in for Paper's API: only the members the plug-in calls.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R> {
    R registrar();
}
