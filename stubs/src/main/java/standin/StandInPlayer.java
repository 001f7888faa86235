// Stand-in server part: an online player with a world, a block position and the permission nodes
// granted to it; it keeps the messages sent to it.
package standin;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class StandInPlayer implements Player {
    private final String name;
    private final World world;
    private final Location location;
    private final Set<String> permissions;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public StandInPlayer(String name, World world, int blockX, int blockZ, String... permissions) {
        this.name = name;
        this.world = world;
        this.location = new Location(world, blockX, 64, blockZ);
        this.permissions = Set.of(permissions);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return world;
    }

    public List<String> messages() {
        return messages;
    }

    @Override
    public String toString() {
        return name;
    }
}
