// Stand-in for Paper's API: only the members the plug-in calls.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Set;

public interface Commands {
    /**
     * Returns the labels that were registered.
     */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}
