// Stand-in for Paper's API: YAML read and written by SnakeYAML.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Comments and the header of a loaded file are lost on save, while Bukkit's
        // YamlConfiguration keeps them.
        return new Yaml(options).dump(root);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException("Invalid YAML", exception);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        root.clear();
        if (data != null) {
            root.putAll(copy((Map<?, ?>) data));
        }
    }

    private static Map<String, Object> copy(Map<?, ?> section) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : section.entrySet()) {
            Object value = entry.getValue() instanceof Map<?, ?> child ? copy(child) : entry.getValue();
            copy.put(String.valueOf(entry.getKey()), value);
        }
        return copy;
    }
}
