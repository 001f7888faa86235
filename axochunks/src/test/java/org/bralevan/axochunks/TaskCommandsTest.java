/*
 * Drives the command layer through console and player senders: creating tasks with their
 * validation, cancel, delete, status, list, help, tab completion and permission checks. A fresh
 * TestServer is started before each test and closed after it, so no test sees another's tasks.
 */
package org.bralevan.axochunks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;

class TaskCommandsTest {
    @TempDir
    Path folder;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(folder);
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    @Test
    void consoleCreatesTaskFileAndRefusesBadInput() {
        // A 16-block radius is one chunk each way, so 3 × 3 = 9 chunks.
        assertEquals(List.of("Tarea creada: Spawn (9 chunks, radio 16 bloques)."),
                server.run("axochunks create Spawn world square 16 0 0"));
        // The file is keyed by the lower-cased name while the stored name keeps its case.
        assertEquals("Spawn", server.taskFile("spawn").getString("name"));

        assertEquals(List.of("El nombre solo puede usar letras, numeros, _ y - (maximo 48)."),
                server.run("axochunks create mal.nombre world_nether square 16 0 0"));
        assertEquals(List.of("Mundo no encontrado: nada."), server.run("axochunks create b nada square 16 0 0"));
        assertEquals(List.of("Forma invalida. Usa square o circle."), server.run("axochunks create b world_nether hexagon 16 0 0"));
        assertEquals(List.of("Radio y centro deben ser numeros enteros validos."), server.run("axochunks create b world_nether square 16 x 0"));
        // Names are compared without case, so "spawn" clashes with "Spawn" even though it targets
        // another world.
        assertEquals(List.of("Ya existe una tarea llamada spawn."), server.run("axochunks create spawn world_nether square 16 0 0"));
        // A new name is still refused when the world already has an incomplete task.
        assertEquals(List.of("El mundo world ya tiene una tarea incompleta: Spawn."), server.run("axochunks create b world square 16 0 0"));
        // Too few arguments gives the usage line.
        assertEquals(List.of("Uso: axochunks create <tarea> <mundo> <square|circle> <radio> <centroX> <centroZ>"),
                server.run("axochunks create b world"));
    }

    @Test
    void playerCreatesTaskAroundItsBlockWithDefaultOrGivenShape() {
        // This player holds only the create and status nodes, while the second has the admin node.
        StandInPlayer nether = new StandInPlayer("ana", Bukkit.getWorld("world_nether"), 100, -40, "axochunks.command.create", "axochunks.command.status");
        StandInPlayer end = new StandInPlayer("bea", Bukkit.getWorld("world_the_end"), -5, 7, "axochunks.admin");

        // With no shape given the player's task is a square around its own block; 32 blocks is 2
        // chunks each way, so 5 × 5 = 25.
        assertEquals(List.of("Tarea creada: p (25 chunks, radio 32 bloques)."), server.run(nether, "/axochunks create p 32"));
        // A circle of chunk radius 2 keeps the positions with dx² + dz² ≤ 4: 5 + 3 + 3 + 1 + 1 =
        // 13.
        assertEquals(List.of("Tarea creada: q (13 chunks, radio 32 bloques)."), server.run(end, "/axochunks create q circle 32"));

        assertTrue(server.run(nether, "/axochunks status p").containsAll(List.of(
                "Mundo: world_nether | Estado: READY",
                "Centro bloque: 100, -40 | Radio bloques: 32 | Forma: SQUARE")));
        assertTrue(server.run(end, "/axochunks status q").contains("Centro bloque: -5, 7 | Radio bloques: 32 | Forma: CIRCLE"));
        assertEquals(List.of("Forma invalida. Usa square o circle."), server.run(end, "/axochunks create r cube 32"));
        assertEquals(List.of("El radio debe ser un numero entero positivo."), server.run(end, "/axochunks create r -3"));
    }

    @Test
    void cancelMarksTaskCancelledAndSavesIt() {
        // 160 blocks is 21 × 21 = 441 chunks, so the task is still running when it is cancelled.
        server.run("axochunks create c world square 160 0 0");
        server.run("axochunks start c");

        assertEquals(List.of("Tarea cancelada: c."), server.run("axochunks cancel c"));
        assertTrue(server.savedStatus("c", "CANCELLED"));
        // CANCELLED is final: a second cancel and a later start are both refused.
        assertEquals(List.of("La tarea c ya esta en estado CANCELLED."), server.run("axochunks cancel c"));
        assertEquals(List.of("La tarea c no se puede iniciar desde estado CANCELLED."), server.run("axochunks start c"));
    }

    @Test
    void deleteIsRefusedWhileActiveThenRemovesFiles() {
        server.run("axochunks create d world square 160 0 0");
        server.run("axochunks start d");

        // Delete is refused while the task runs.
        assertEquals(List.of("Pausa o cancela la tarea antes de eliminarla."), server.run("axochunks delete d"));
        server.run("axochunks pause d");
        // Pausing leaves a .bak.yml next to the task file, and the delete below removes both.
        assertTrue(Files.exists(server.path("plugins/AxoChunks/tasks/d.bak.yml")));

        assertEquals(List.of("Tarea eliminada: d."), server.run("axochunks delete d"));
        assertFalse(Files.exists(server.path("plugins/AxoChunks/tasks/d.yml")));
        assertFalse(Files.exists(server.path("plugins/AxoChunks/tasks/d.bak.yml")));
        assertEquals(List.of("No hay tareas registradas."), server.run("axochunks list"));
    }

    @Test
    void statusShowsOneLineEachOrTheDetailedView() {
        assertEquals(List.of("No hay tareas registradas."), server.run("axochunks status"));
        server.run("axochunks create b world square 16 0 0");
        // A circle of radius 0 covers a single chunk.
        server.run("axochunks create a world_nether circle 0 0 0");

        // Lines are ordered by name, so a comes before b even though b was created first.
        assertEquals(List.of("a | world_nether | READY | 0.00% | 0/1", "b | world | READY | 0.00% | 0/9"), server.run("axochunks status"));
        // The task lookup ignores case, so B finds b.
        List<String> detail = server.run("axochunks status B");
        assertEquals(7, detail.size());
        assertEquals("Progreso: 0 / 9 chunks (0.00%)", detail.get(3));
        // With no progress yet the speeds are 0.00 and the ETA has no value.
        assertEquals("Velocidad: 0.00 chunks/s | Promedio: 0.00 chunks/s | ETA: calculando", detail.get(5));
        assertTrue(detail.get(6).matches("TPS: \\d+\\.\\d\\d \\| MSPT: \\d+\\.\\d\\d \\| Memoria: \\d+% \\(heap usado \\d+%, reservado \\d+%\\)"));
        assertEquals(List.of("No existe la tarea z."), server.run("axochunks status z"));
    }

    @Test
    void listShowsOneLineEachTask() {
        server.run("axochunks create uno world square 16 0 0");
        // achunks is accepted as another name for the command.
        assertEquals(List.of("Tareas de AxoChunks:", "- uno | world | READY | 0.00% | 0/9"), server.run("achunks list"));
    }

    @Test
    void helpForConsoleAndPlayerAndUnknownSubcommand() {
        List<String> help = server.run("axochunks");
        assertEquals(help, server.run("axochunks help"));
        assertEquals("axochunks create <tarea> <mundo> square <radio> <centroX> <centroZ>", help.get(1));
        // A bare command shows the same 8 help lines as help, and the console sees the form that
        // names a world and centre.
        assertEquals(8, help.size());

        StandInPlayer player = new StandInPlayer("ana", Bukkit.getWorld("world"), 0, 0, "axochunks.command.help");
        List<String> playerHelp = server.run(player, "/axochunks help");
        // Players see the short create forms that take only a name and radius.
        assertEquals(List.of("/axochunks create <tarea> <radio>", "/axochunks create <tarea> circle <radio>"), playerHelp.subList(1, 3));
        assertEquals(List.of("Subcomando desconocido. Usa /axochunks help."), server.run("axochunks bogus"));
    }

    @Test
    void tabCompletionOffersAllowedSubcommandsTasksWorldsAndShapes() {
        server.run("axochunks create Alpha world square 16 0 0");

        // Suggestions filter by prefix and keep the order start, stop, status.
        assertEquals(List.of("start", "stop", "status"), List.copyOf(server.server.suggest(server.console, "axochunks st")));
        // stop offers all before the task names.
        assertEquals(List.of("all", "Alpha"), List.copyOf(server.server.suggest(server.console, "axochunks stop ")));
        // Task names match without case, so a finds Alpha.
        assertEquals(List.of("Alpha"), List.copyOf(server.server.suggest(server.console, "axochunks resume a")));
        assertEquals(List.of("world", "world_nether", "world_the_end"), List.copyOf(server.server.suggest(server.console, "axochunks create x ")));
        assertEquals(List.of("square", "circle"), List.copyOf(server.server.suggest(server.console, "axochunks create x world ")));
        // Nothing is suggested for the radius.
        assertEquals(List.of(), List.copyOf(server.server.suggest(server.console, "axochunks create x world square ")));

        StandInPlayer player = new StandInPlayer("ana", Bukkit.getWorld("world"), 0, 0, "axochunks.command.create", "axochunks.command.start");
        // A player is offered only the subcommands it has nodes for.
        assertEquals(List.of("create", "start"), List.copyOf(server.server.suggest(player, "axochunks ")));
        assertEquals(List.of("circle"), List.copyOf(server.server.suggest(player, "axochunks create x c")));
    }

    @Test
    void playersNeedAdminOrTheSubcommandNode() {
        StandInPlayer nobody = new StandInPlayer("nadie", Bukkit.getWorld("world"), 0, 0);
        StandInPlayer lister = new StandInPlayer("lista", Bukkit.getWorld("world"), 0, 0, "axochunks.command.list");
        StandInPlayer admin = new StandInPlayer("admin", Bukkit.getWorld("world"), 0, 0, "axochunks.admin");

        // A player with no node at all gets the server's unknown-command reply and no suggestions.
        assertEquals(List.of("Unknown command: axochunks"), server.run(nobody, "/axochunks list"));
        assertEquals(List.of(), List.copyOf(server.server.suggest(nobody, "axochunks ")));
        assertEquals(List.of("No hay tareas registradas."), server.run(lister, "/axochunks list"));
        assertEquals(List.of("No tienes permiso para crear tareas."), server.run(lister, "/axochunks create a 16"));
        assertEquals(List.of("No tienes permiso para usar este subcomando."), server.run(lister, "/axochunks start a"));
        // The bare command with only the list node gives a third, general denial message.
        assertEquals(List.of("No tienes permiso para usar este comando."), server.run(lister, "/axochunks"));
        assertEquals(List.of("Tarea creada: a (9 chunks, radio 16 bloques)."), server.run(admin, "/axochunks create a 16"));
    }
}
