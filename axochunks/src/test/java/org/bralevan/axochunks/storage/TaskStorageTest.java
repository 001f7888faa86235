/*
 * Tests how TaskStorage saves and loads task files under a tasks folder next to a .bak.yml backup.
 * It covers falling back to the backup when the main file cannot be parsed. It also covers
 * migrating a file with no version, whose centre is in chunks, and refusing a bad snapshot without
 * touching either file. The last case is a save over a corrupt main file that must leave the
 * backup as it was. Each test works in its own temporary folder.
 */
package org.bralevan.axochunks.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bralevan.axochunks.generation.ChunkShape;
import org.bralevan.axochunks.generation.ChunkTask;
import org.bralevan.axochunks.generation.ChunkTaskSnapshot;
import org.bralevan.axochunks.generation.ChunkTaskStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskStorageTest {
    private static final UUID WORLD = UUID.randomUUID();

    @TempDir
    Path folder;

    private final Logger logger = Logger.getAnonymousLogger();

    @Test
    void corruptMainFileFallsBackToBackup() throws Exception {
        TaskStorage storage = new TaskStorage(folder, logger);
        ChunkTask task = new ChunkTask("Copia", "world", WORLD, 7L, 0, 0, 16, ChunkShape.SQUARE, 3, 1L);
        // The first save is followed by a second one after markRunning, and the main file is then
        // corrupted.
        storage.saveTask(task);
        task.markRunning(2L);
        storage.saveTask(task);
        // An unclosed flow sequence makes the main file unreadable as YAML. The name "Copia" is
        // stored as copia.yml.
        Files.writeString(folder.resolve("tasks/copia.yml"), "name: [sin cerrar");

        List<ChunkTask> loaded = storage.loadTasks(1);
        assertEquals(1, loaded.size());
        assertEquals("Copia", loaded.getFirst().name());
        // The task comes back from the backup with status READY rather than RUNNING.
        assertEquals(ChunkTaskStatus.READY, loaded.getFirst().status());
    }

    @Test
    void versionOneChunkCentreBecomesBlockCentre() throws Exception {
        Files.createDirectories(folder.resolve("tasks"));
        // This file has no version key, stores its centre in chunks and has a total that does not
        // match the shape.
        Files.writeString(folder.resolve("tasks/vieja.yml"), """
                name: vieja
                world:
                  name: world
                  uuid: %s
                center:
                  x: 3
                  z: -1
                radius: 16
                shape: CIRCLE
                chunks:
                  total: 999
                status: PAUSED
                """.formatted(WORLD));

        ChunkTask task = new TaskStorage(folder, logger).loadTasks(2).getFirst();
        // Chunk 3 becomes block 3 * 16 + 8 = 56, and chunk -1 becomes -16 + 8 = -8, the middle
        // block of each chunk.
        assertEquals(56, task.centerX());
        assertEquals(-8, task.centerZ());
        // The stored total of 999 is ignored and counted again from the shape and radius.
        assertEquals(ChunkTask.countChunks(ChunkShape.CIRCLE, 16), task.totalChunks());
        // The file has no concurrency, so the value passed to loadTasks, 2, is used.
        assertEquals(2, task.currentConcurrency());
    }

    @Test
    void rejectedSaveLeavesTaskFileAndBackup() throws Exception {
        TaskStorage storage = new TaskStorage(folder, logger);
        ChunkTask task = new ChunkTask("t", "world", WORLD, 7L, 0, 0, 16, ChunkShape.SQUARE, 3, 1L);
        storage.saveTask(task);
        // The second save is expected to create t.bak.yml next to t.yml.
        storage.saveTask(task);
        Path main = folder.resolve("tasks/t.yml");
        Path backup = folder.resolve("tasks/t.bak.yml");
        byte[] mainBefore = Files.readAllBytes(main);
        byte[] backupBefore = Files.readAllBytes(backup);

        ChunkTaskSnapshot good = task.snapshotForStorage(2L);
        // This copies a valid snapshot but puts -1 and zeros into several numeric fields.
        // saveSnapshot must refuse it by returning false.
        assertFalse(storage.saveSnapshot(new ChunkTaskSnapshot(good.name(), good.worldName(), good.worldUuid(), good.worldSeed(),
                good.centerX(), good.centerZ(), good.radius(), good.shape(), -1L, 0L, 0L, 0L, good.status(),
                good.createdAtMillis(), 0L, 0L, 0.0D, 0.0D, -1L, 3)));
        assertArrayEquals(mainBefore, Files.readAllBytes(main));
        // A refused save must leave both files exactly as they were.
        assertArrayEquals(backupBefore, Files.readAllBytes(backup));

        // A corrupt main file is replaced by the new save; it never becomes the backup.
        Files.writeString(main, "status: sin nombre");
        assertTrue(storage.saveTask(task));
        // The backup must still hold the bytes from before, while the main file holds the new
        // save.
        assertArrayEquals(backupBefore, Files.readAllBytes(backup));
        assertTrue(Files.readString(main).contains("name: t\n"));
        try (var files = Files.list(folder.resolve("tasks"))) {
            // Only the main file and the backup may remain, with no extra file left behind.
            assertEquals(2L, files.count());
        }
    }
}
