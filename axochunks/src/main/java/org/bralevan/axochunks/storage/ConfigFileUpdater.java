/*
 * Keeps a YAML file in the data directory in step with bundled defaults read from a stream. A
 * missing file is written from the bundled bytes. An existing one is migrated by config-version
 * and then gains any leaf keys it lacks. Only when something changed is a timestamped backup
 * copied beside it and the result saved through a temp file and a move. Failures are logged rather
 * than thrown, so callers go on with whatever file is on disk.
 */
package org.bralevan.axochunks.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigFileUpdater {
    /**
     * Version stamped by migrateConfig; files without config-version are treated as version 1.
     */
    private static final int CURRENT_CONFIG_VERSION = 2;
    /**
     * Backup stamps use local time with one-second resolution, so two updates within the same
     * second rely on the counter in uniqueBackup.
     */
    private static final DateTimeFormatter BACKUP_TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneId.systemDefault());

    private ConfigFileUpdater() {
    }

    public static void updateBundledYaml(Path dataDirectory, String fileName, InputStream bundledDefaults, Logger logger) {
        if (bundledDefaults == null) {
            logger.warning("No se encontro el recurso interno " + fileName + ".");
            return;
        }

        // Try-with-resources on the parameter closes the caller's stream on every path, including
        // the early return below.
        try (bundledDefaults) {
            Files.createDirectories(dataDirectory);
            byte[] defaultBytes = bundledDefaults.readAllBytes();
            Path target = dataDirectory.resolve(fileName);

            if (Files.notExists(target)) {
                // A new file gets the bundled bytes verbatim, so its comments and layout survive
                // and no migration is needed.
                Files.write(target, defaultBytes);
                logger.info("Archivo " + fileName + " creado con los valores por defecto.");
                return;
            }

            YamlConfiguration defaults = load(defaultBytes);
            YamlConfiguration current = load(target);
            // Migration runs before defaults are filled, so a file without config-version reads as
            // 1 and gets migrated and stamped 2. Migration only rewrites keys that hold the old
            // default. Absent keys read as null, match nothing, and are left to
            // addMissingDefaults.
            boolean changed = migrateConfig(current);
            changed |= addMissingDefaults(current, defaults);
            if (!changed) {
                return;
            }

            // The unmodified file is copied to a backup before the save, so a failed save still
            // leaves the previous contents recoverable.
            Path backup = uniqueBackup(target);
            Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING);
            saveAtomically(current, target);
            logger.info("Archivo " + fileName + " actualizado automaticamente. Copia: " + backup.getFileName() + ".");
        } catch (IOException | InvalidConfigurationException exception) {
            logger.log(Level.SEVERE, "No se pudo actualizar automaticamente " + fileName + ".", exception);
        }
    }

    /**
     * Walks every nested key path and skips sections, so only leaves are copied. A missing leaf
     * inside an existing section is added without replacing the section's other keys.
     */
    private static boolean addMissingDefaults(YamlConfiguration current, YamlConfiguration defaults) {
        boolean changed = false;
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key) || current.contains(key)) {
                continue;
            }
            current.set(key, defaults.get(key));
            changed = true;
        }
        return changed;
    }

    private static boolean migrateConfig(YamlConfiguration config) {
        int version = config.getInt("config-version", 1);
        boolean changed = false;

        if (version < 2) {
            changed |= migrateDefaults(config, version2DefaultChanges());
            config.set("config-version", CURRENT_CONFIG_VERSION);
            // Set unconditionally because the version stamp is itself a change, so any file below
            // version 2 is rewritten even if every value was user-edited.
            changed = true;
        }

        return changed;
    }

    /**
     * Old-to-new default pairs for version 2; each key is checked independently.
     */
    private static Map<String, DefaultChange> version2DefaultChanges() {
        Map<String, DefaultChange> changes = new LinkedHashMap<>();
        changes.put("generation.initial-concurrency", new DefaultChange(4, 2));
        changes.put("generation.maximum-concurrency", new DefaultChange(24, 12));
        changes.put("generation.urgent-requests-when-empty", new DefaultChange(true, false));
        changes.put("adaptive-performance.memory.reduce-at-percent", new DefaultChange(80, 70));
        changes.put("adaptive-performance.memory.pause-at-percent", new DefaultChange(90, 82));
        changes.put("adaptive-performance.memory.resume-below-percent", new DefaultChange(75, 60));
        changes.put("adaptive-performance.stability.seconds-before-increase", new DefaultChange(10, 20));
        return changes;
    }

    private static boolean migrateDefaults(YamlConfiguration config, Map<String, DefaultChange> changes) {
        boolean changed = false;

        for (Map.Entry<String, DefaultChange> entry : changes.entrySet()) {
            String key = entry.getKey();
            DefaultChange change = entry.getValue();
            Object value = config.get(key);

            // Only values still at the old default are replaced; user-edited values are kept.
            if (sameValue(value, change.oldDefault())) {
                config.set(key, change.newDefault());
                changed = true;
            }
        }

        return changed;
    }

    private static boolean sameValue(Object left, Object right) {
        if (left == null || right == null) {
            return left == right;
        }
        // Numbers compare by double value, so a file holding 80.0 still matches the old default
        // 80; booleans and other values use equals.
        if (left instanceof Number leftNumber && right instanceof Number rightNumber) {
            return Double.compare(leftNumber.doubleValue(), rightNumber.doubleValue()) == 0;
        }
        return left.equals(right);
    }

    private static YamlConfiguration load(Path path) throws IOException, InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        config.load(path.toFile());
        return config;
    }

    private static YamlConfiguration load(byte[] bytes) throws InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(new String(bytes, StandardCharsets.UTF_8));
        return config;
    }

    /**
     * Saves to a unique temp sibling and moves it over the target. On failure the temp is deleted
     * and the exception is rethrown for the caller to log.
     */
    private static void saveAtomically(YamlConfiguration config, Path target) throws IOException {
        Path temp = uniqueSibling(target, ".tmp");
        try {
            config.save(temp.toFile());
            moveAtomically(temp, target);
        } catch (IOException exception) {
            Files.deleteIfExists(temp);
            throw exception;
        }
    }

    /**
     * For config.yml this yields config.yml.<stamp>.bak, then config.yml.<stamp>-1.bak, -2 and so
     * on until a free name is found.
     */
    private static Path uniqueBackup(Path target) throws IOException {
        String fileName = target.getFileName().toString();
        String stamp = BACKUP_TIME_FORMAT.format(Instant.now());
        Path backup = target.resolveSibling(fileName + "." + stamp + ".bak");
        int counter = 1;
        while (Files.exists(backup)) {
            backup = target.resolveSibling(fileName + "." + stamp + "-" + counter + ".bak");
            counter++;
        }
        return backup;
    }

    private static Path uniqueSibling(Path target, String suffix) {
        String fileName = target.getFileName().toString();
        // Thread id plus nanoTime keeps temp names from concurrent or repeated saves apart.
        String unique = fileName + "." + Thread.currentThread().threadId() + "." + System.nanoTime() + suffix;
        return target.resolveSibling(unique);
    }

    /**
     * Prefers an atomic replace and falls back to a plain replacing move on filesystems that
     * refuse it.
     */
    private static void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private record DefaultChange(Object oldDefault, Object newDefault) {
    }
}
