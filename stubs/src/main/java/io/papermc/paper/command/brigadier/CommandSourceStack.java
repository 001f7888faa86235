// Stand-in for Paper's API: only the members the plug-in calls.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
