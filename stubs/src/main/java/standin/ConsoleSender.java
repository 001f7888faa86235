// Stand-in server part: the console sender; its messages go to standard output and are kept.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;

public final class ConsoleSender implements CommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(String message) {
        System.out.println(message);
        messages.add(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    public List<String> messages() {
        return messages;
    }
}
