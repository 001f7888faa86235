// Stand-in for Paper's API: only the members the plug-in calls. The world and height are not kept.
package org.bukkit;

public class Location {
    private final double x;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.x = x;
        this.z = z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }
}
