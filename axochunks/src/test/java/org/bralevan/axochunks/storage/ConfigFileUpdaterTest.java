/*
 * Tests how ConfigFileUpdater.updateBundledYaml merges the bundled defaults into an existing
 * config.yml in a temporary folder. When the file lacks a default key, the key is added while the
 * user's values and extra sections are kept. When the file already holds every key, it must stay
 * byte for byte as it was. Counting the files in the folder shows whether the updater wrote
 * anything besides config.yml.
 */
package org.bralevan.axochunks.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileUpdaterTest {
    /**
     * This text stands in for the bundled resource, at config version 2.
     */
    private static final String DEFAULTS = """
            config-version: 2
            generation:
              maximum-concurrency: 12
              minimum-concurrency: 1
            """;

    @TempDir
    Path folder;

    @Test
    void currentVersionKeepsOldDefaultValuesAndUserSections() throws Exception {
        // The user's file keeps the same version and a changed maximum, lacks minimum-concurrency,
        // and adds a section of its own.
        Files.writeString(folder.resolve("config.yml"), """
                config-version: 2
                generation:
                  maximum-concurrency: 24
                propio:
                  clave: valor
                """);

        update();
        YamlConfiguration config = new YamlConfiguration();
        config.load(folder.resolve("config.yml").toFile());
        assertEquals(24, config.getInt("generation.maximum-concurrency"));
        assertEquals(1, config.getInt("generation.minimum-concurrency"));
        assertEquals("valor", config.getString("propio.clave"));
        // After a merge the test expects exactly one file besides config.yml.
        assertEquals(2L, filesInFolder());
    }

    @Test
    void completeFileIsLeftAsItIs() throws Exception {
        // The user comment must survive, which only holds if the file is not written again.
        String complete = DEFAULTS + "# comentario del usuario\n";
        Files.writeString(folder.resolve("config.yml"), complete);

        update();
        assertEquals(complete, Files.readString(folder.resolve("config.yml")));
        assertEquals(1L, filesInFolder());
    }

    private void update() {
        // A fresh stream is built on each call, since reading a stream uses it up.
        ConfigFileUpdater.updateBundledYaml(folder, "config.yml",
                new ByteArrayInputStream(DEFAULTS.getBytes(StandardCharsets.UTF_8)), Logger.getAnonymousLogger());
    }

    private long filesInFolder() throws Exception {
        // try-with-resources closes the directory stream that Files.list keeps open.
        try (Stream<Path> files = Files.list(folder)) {
            return files.count();
        }
    }
}
