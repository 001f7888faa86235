// Stand-in for Paper's API: the plug-in only passes chunks on.
package org.bukkit;

public interface Chunk {
}
