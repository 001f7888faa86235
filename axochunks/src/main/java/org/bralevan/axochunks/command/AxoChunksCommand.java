/*
 * Implements /axochunks as a Brigadier basic command. execute dispatches on the first argument to
 * a handler that checks its own permission and argument count, calls ChunkGenerationManager, and
 * sends back the message of the returned TaskOperationResult. Non-player senders pass every
 * permission check, and axochunks.admin grants every subcommand to players. suggest completes
 * subcommands, task names, worlds or shapes depending on the argument being typed. Players create
 * tasks around their own position in their current world, while other senders give the world and
 * centre explicitly.
 */
package org.bralevan.axochunks.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bralevan.axochunks.AxoChunks;
import org.bralevan.axochunks.generation.ChunkGenerationManager;
import org.bralevan.axochunks.generation.ChunkShape;
import org.bralevan.axochunks.generation.ChunkTask;
import org.bralevan.axochunks.generation.ChunkTaskSnapshot;
import org.bralevan.axochunks.generation.TaskOperationResult;
import org.bralevan.axochunks.performance.PerformanceSnapshot;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

public final class AxoChunksCommand implements BasicCommand {
    /**
     * Each name also forms the permission node axochunks.command.<name>, used by suggest and
     * canUse; execute's switch must stay in step with this list, with help handled before the
     * switch.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "create",
            "start",
            "pause",
            "stop",
            "resume",
            "cancel",
            "status",
            "list",
            "delete",
            "reload",
            "help"
    );

    private final AxoChunks plugin;
    private final ChunkGenerationManager manager;

    public AxoChunksCommand(AxoChunks plugin, ChunkGenerationManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // Bare /axochunks and help both show usage; because help is caught here, the switch below
        // needs no help case.
        if (args.length == 0 || equals(args[0], "help")) {
            if (hasPermission(sender, "axochunks.command.help")) {
                sendHelp(sender);
            } else {
                sender.sendMessage("No tienes permiso para usar este comando.");
            }
            return;
        }

        // Lowercased with Locale.ROOT so dispatch ignores case regardless of server locale; every
        // branch does its own permission check, so unknown subcommands are the only path without
        // one.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> executeCreate(sender, args);
            case "start" -> executeTaskOperation(sender, args, "axochunks.command.start", manager::startTask);
            case "pause" -> executeTaskOperation(sender, args, "axochunks.command.pause", manager::pauseTask);
            case "stop" -> executeStop(sender, args);
            case "resume" -> executeTaskOperation(sender, args, "axochunks.command.resume", manager::resumeTask);
            case "cancel" -> executeTaskOperation(sender, args, "axochunks.command.cancel", manager::cancelTask);
            case "status" -> executeStatus(sender, args);
            case "list" -> executeList(sender);
            case "delete" -> executeTaskOperation(sender, args, "axochunks.command.delete", manager::deleteTask);
            case "reload" -> executeReload(sender);
            default -> sender.sendMessage("Subcomando desconocido. Usa /axochunks help.");
        }
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // Zero or one argument means the subcommand itself is being typed; each name is offered
        // only if hasPermission passes for its node, so admins and the console see all of them.
        if (args.length <= 1) {
            return filter(SUBCOMMANDS.stream().filter(command -> hasPermission(sender, "axochunks.command." + command)).toList(), args.length == 0 ? "" : args[0]);
        }

        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // The last argument is the partial word under the cursor, used as the prefix for every
        // list below.
        String current = args[args.length - 1];
        // Task names are offered only in the second position; example: typing /axochunks pause a
        // suggests tasks whose names start with a.
        if (List.of("start", "pause", "resume", "cancel", "status", "delete").contains(subcommand) && args.length == 2) {
            return filter(manager.taskNames(), current);
        }
        // stop also accepts all, so it is offered ahead of the task names.
        if (equals(subcommand, "stop") && args.length == 2) {
            List<String> options = new ArrayList<>();
            options.add("all");
            options.addAll(manager.taskNames());
            return filter(options, current);
        }
        // Position 2 is a free task name, so nothing is suggested there; players then get shapes
        // at position 3, while other senders get world names at 3 and shapes at 4, matching the
        // two create forms.
        if (equals(subcommand, "create")) {
            if (sender instanceof Player) {
                if (args.length == 3) {
                    return filter(List.of("square", "circle"), current);
                }
            } else {
                if (args.length == 3) {
                    return filter(Bukkit.getWorlds().stream().map(WorldInfo::getName).toList(), current);
                }
                if (args.length == 4) {
                    return filter(List.of("square", "circle"), current);
                }
            }
        }
        return List.of();
    }

    @Override
    public boolean canUse(CommandSender sender) {
        // Non-player senders always see the command; players need axochunks.admin or at least one
        // subcommand permission.
        if (!(sender instanceof Player)) {
            return true;
        }
        return sender.hasPermission("axochunks.admin")
                || SUBCOMMANDS.stream().anyMatch(command -> sender.hasPermission("axochunks.command." + command));
    }

    @Override
    public String permission() {
        return null;
    }

    private void executeCreate(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "axochunks.command.create")) {
            sender.sendMessage("No tienes permiso para crear tareas.");
            return;
        }
        if (sender instanceof Player player) {
            createFromPlayer(player, args);
            return;
        }
        createFromConsole(sender, args);
    }

    /**
     * Three arguments mean create <name> <radius> with the configured default shape; four mean
     * create <name> <shape> <radius>.
     */
    private void createFromPlayer(Player player, String[] args) {
        if (args.length != 3 && args.length != 4) {
            player.sendMessage("Uso: /axochunks create <tarea> <radio> o /axochunks create <tarea> circle <radio>");
            return;
        }

        String taskName = args[1];
        ChunkShape shape = plugin.settings().generation().defaultShape();
        int radius;
        if (args.length == 3) {
            // The fallback of -1 turns a non-numeric radius into the radius < 0 error below; a
            // radius of 0 is accepted.
            radius = parseInt(args[2], -1);
        } else {
            // Overrides the default shape; an unknown word becomes null and is reported before the
            // radius is checked.
            shape = ChunkShape.parse(args[2]).orElse(null);
            radius = parseInt(args[3], -1);
        }

        if (shape == null) {
            player.sendMessage("Forma invalida. Usa square o circle.");
            return;
        }
        if (radius < 0) {
            player.sendMessage("El radio debe ser un numero entero positivo.");
            return;
        }

        // The centre is the player's block coordinates, not chunk coordinates; detailed status
        // later shows it as a block centre with the radius in blocks.
        int centerX = player.getLocation().getBlockX();
        int centerZ = player.getLocation().getBlockZ();
        TaskOperationResult result = manager.createTask(taskName, player.getWorld(), shape, radius, centerX, centerZ);
        sendResult(player, result);
    }

    private void createFromConsole(CommandSender sender, String[] args) {
        // Requires exactly seven arguments: subcommand, name, world, shape, radius, centreX and
        // centreZ.
        if (args.length != 7) {
            sender.sendMessage("Uso: axochunks create <tarea> <mundo> <square|circle> <radio> <centroX> <centroZ>");
            return;
        }

        String taskName = args[1];
        World world = Bukkit.getWorld(args[2]);
        if (world == null) {
            sender.sendMessage("Mundo no encontrado: " + args[2] + ".");
            return;
        }
        ChunkShape shape = ChunkShape.parse(args[3]).orElse(null);
        int radius = parseInt(args[4], -1);
        // Integer.MIN_VALUE marks a parse failure, so a literally typed -2147483648 is also
        // rejected as invalid.
        int centerX = parseInt(args[5], Integer.MIN_VALUE);
        int centerZ = parseInt(args[6], Integer.MIN_VALUE);

        if (shape == null) {
            sender.sendMessage("Forma invalida. Usa square o circle.");
            return;
        }
        if (radius < 0 || centerX == Integer.MIN_VALUE || centerZ == Integer.MIN_VALUE) {
            sender.sendMessage("Radio y centro deben ser numeros enteros validos.");
            return;
        }

        TaskOperationResult result = manager.createTask(taskName, world, shape, radius, centerX, centerZ);
        sendResult(sender, result);
    }

    /**
     * Shared path for start, pause, resume, cancel and delete: permission first, then exactly one
     * task name, then the manager method passed in; args[0] appears in the usage message as the
     * user typed it.
     */
    private void executeTaskOperation(CommandSender sender, String[] args, String permission, TaskOperation operation) {
        if (!hasPermission(sender, permission)) {
            sender.sendMessage("No tienes permiso para usar este subcomando.");
            return;
        }
        if (args.length != 2) {
            sender.sendMessage("Uso: /axochunks " + args[0] + " <tarea>");
            return;
        }
        sendResult(sender, operation.execute(args[1]));
    }

    private void executeStop(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "axochunks.command.stop")) {
            sender.sendMessage("No tienes permiso para detener tareas.");
            return;
        }
        if (args.length != 2) {
            sender.sendMessage("Uso: /axochunks stop <tarea|all>");
            return;
        }
        // Checked before any task lookup, so all in any letter case always means every task.
        if (equals(args[1], "all")) {
            sendResult(sender, manager.stopAllTasks());
            return;
        }
        sendResult(sender, manager.stopTask(args[1]));
    }

    private void executeStatus(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "axochunks.command.status")) {
            sender.sendMessage("No tienes permiso para consultar tareas.");
            return;
        }
        // Without a task name, prints one short line per task, or a notice when there are none.
        if (args.length == 1) {
            if (manager.tasks().isEmpty()) {
                sender.sendMessage("No hay tareas registradas.");
                return;
            }
            for (ChunkTask task : manager.tasks()) {
                sender.sendMessage(shortStatus(task));
            }
            return;
        }

        // Only args[1] is used, so any further arguments are ignored.
        manager.findTask(args[1]).ifPresentOrElse(
                task -> sendDetailedStatus(sender, task),
                () -> sender.sendMessage("No existe la tarea " + args[1] + ".")
        );
    }

    private void executeList(CommandSender sender) {
        if (!hasPermission(sender, "axochunks.command.list")) {
            sender.sendMessage("No tienes permiso para listar tareas.");
            return;
        }
        if (manager.tasks().isEmpty()) {
            sender.sendMessage("No hay tareas registradas.");
            return;
        }
        sender.sendMessage("Tareas de AxoChunks:");
        for (ChunkTask task : manager.tasks()) {
            sender.sendMessage("- " + shortStatus(task));
        }
    }

    private void executeReload(CommandSender sender) {
        if (!hasPermission(sender, "axochunks.command.reload")) {
            sender.sendMessage("No tienes permiso para recargar AxoChunks.");
            return;
        }
        sendResult(sender, plugin.reloadPluginSettings());
    }

    private void sendDetailedStatus(CommandSender sender, ChunkTask task) {
        ChunkTaskSnapshot snapshot = task.snapshot(System.currentTimeMillis());
        // Performance figures are the manager's most recent sample, not a new measurement.
        PerformanceSnapshot performance = manager.lastPerformanceSnapshot();
        // Failed chunks count as completed for progress, so a task whose chunks all fail still
        // reaches 100%.
        long completed = snapshot.processedChunks() + snapshot.failedChunks();
        // A total of zero or less shows 100% instead of dividing by zero; example: 1,500 processed
        // plus 500 failed out of 8,000 gives 2,000 completed and 25.00%.
        double percent = snapshot.totalChunks() <= 0L ? 100.0D : (completed * 100.0D / snapshot.totalChunks());

        sender.sendMessage("Tarea: " + snapshot.name());
        sender.sendMessage("Mundo: " + snapshot.worldName() + " | Estado: " + snapshot.status());
        sender.sendMessage("Centro bloque: " + snapshot.centerX() + ", " + snapshot.centerZ()
                + " | Radio bloques: " + snapshot.radius()
                + " | Forma: " + snapshot.shape());
        sender.sendMessage("Progreso: " + number(completed) + " / " + number(snapshot.totalChunks())
                + " chunks (" + decimal(percent) + "%)");
        sender.sendMessage("Fallidos: " + number(snapshot.failedChunks())
                + " | Concurrencia: " + snapshot.currentConcurrency());
        sender.sendMessage("Velocidad: " + decimal(snapshot.currentSpeed())
                + " chunks/s | Promedio: " + decimal(snapshot.averageSpeed())
                + " chunks/s | ETA: " + formatDuration(snapshot.estimatedRemainingMillis()));
        sender.sendMessage("TPS: " + decimal(performance.tps())
                + " | MSPT: " + decimal(performance.mspt())
                + " | Memoria: " + memory(performance));
    }

    /**
     * Uses the same completed and percent rule as the detailed view, giving lines like name |
     * world | status | 25.00% | 2,000/8,000.
     */
    private String shortStatus(ChunkTask task) {
        ChunkTaskSnapshot snapshot = task.snapshot(System.currentTimeMillis());
        long completed = snapshot.processedChunks() + snapshot.failedChunks();
        double percent = snapshot.totalChunks() <= 0L ? 100.0D : (completed * 100.0D / snapshot.totalChunks());
        return snapshot.name() + " | " + snapshot.worldName() + " | " + snapshot.status()
                + " | " + decimal(percent) + "%"
                + " | " + number(completed) + "/" + number(snapshot.totalChunks());
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage("AxoChunks comandos:");
        // Players and other senders see different create syntaxes, matching createFromPlayer and
        // createFromConsole.
        if (sender instanceof Player) {
            sender.sendMessage("/axochunks create <tarea> <radio>");
            sender.sendMessage("/axochunks create <tarea> circle <radio>");
        } else {
            sender.sendMessage("axochunks create <tarea> <mundo> square <radio> <centroX> <centroZ>");
            sender.sendMessage("axochunks create <tarea> <mundo> circle <radio> <centroX> <centroZ>");
        }
        sender.sendMessage("/axochunks start|pause|stop|resume|cancel|status|delete <tarea>");
        sender.sendMessage("/axochunks stop all");
        sender.sendMessage("/axochunks status [tarea]");
        sender.sendMessage("/axochunks list");
        sender.sendMessage("/axochunks reload");
    }

    /**
     * Non-player senders always pass; players pass with either axochunks.admin or the specific
     * node.
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        return !(sender instanceof Player)
                || sender.hasPermission("axochunks.admin")
                || sender.hasPermission(permission);
    }

    private void sendResult(CommandSender sender, TaskOperationResult result) {
        sender.sendMessage(result.message());
    }

    /**
     * Case-insensitive prefix match that returns values in their original case and order; a null
     * or empty input keeps every value, and example input Ci matches circle.
     */
    private static Collection<String> filter(Collection<String> values, String input) {
        String lower = input == null ? "" : input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(value);
            }
        }
        return matches;
    }

    /**
     * Returns the fallback for anything Integer.parseInt rejects, including null, decimals and
     * values outside the int range.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Case-insensitive comparison; left must not be null, while a null right simply gives false.
     */
    private static boolean equals(String left, String right) {
        return left.equalsIgnoreCase(right);
    }

    /**
     * Uses US grouping regardless of server locale; example: 1234567 becomes 1,234,567.
     */
    private static String number(long value) {
        return String.format(Locale.US, "%,d", value);
    }

    /**
     * Always two decimals with a dot; example: 3.14159 becomes 3.14.
     */
    private static String decimal(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String memory(PerformanceSnapshot performance) {
        return performance.memoryPercent() + "% (heap usado "
                + performance.heapUsedPercent() + "%, reservado "
                + performance.heapCommittedPercent() + "%)";
    }

    /**
     * A negative value means no estimate yet and prints calculando; otherwise only the two largest
     * units are shown, so 90,061,000 ms, which is 90,061 s, gives 1d 1h 1m with the last second
     * dropped, and anything under 1,000 ms gives 0s.
     */
    private static String formatDuration(long millis) {
        if (millis < 0L) {
            return "calculando";
        }
        long seconds = Math.max(0L, millis / 1000L);
        long days = seconds / 86_400L;
        seconds %= 86_400L;
        long hours = seconds / 3_600L;
        seconds %= 3_600L;
        long minutes = seconds / 60L;
        seconds %= 60L;

        if (days > 0L) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    @FunctionalInterface
    private interface TaskOperation {
        TaskOperationResult execute(String taskName);
    }
}
