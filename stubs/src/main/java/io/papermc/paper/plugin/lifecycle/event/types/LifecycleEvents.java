// Stand-in for Paper's API: only the event the plug-in uses.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>() {
    };

    private LifecycleEvents() {
    }
}
