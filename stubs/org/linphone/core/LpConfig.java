// Stand-in for the linphone SIP engine (not served by any registry): the INI-like .linphonerc
// settings file ([section] lines and key=value lines), read at creation and written by sync().
package org.linphone.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

public class LpConfig {
    private final String path;
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

    LpConfig(String path) {
        this.path = path;
        if (path == null || !new File(path).exists()) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            Map<String, String> section = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = sectionFor(line.substring(1, line.length() - 1).trim());
                } else if (section != null && !line.startsWith("#") && line.contains("=")) {
                    int eq = line.indexOf('=');
                    section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Map<String, String> sectionFor(String name) {
        Map<String, String> section = sections.get(name);
        if (section == null) {
            section = new LinkedHashMap<>();
            sections.put(name, section);
        }
        return section;
    }

    public String getString(String section, String key, String defaultValue) {
        Map<String, String> values = sections.get(section);
        if (values == null || !values.containsKey(key)) return defaultValue;
        return values.get(key);
    }

    /**
     * A null value removes the key.
     */
    public void setString(String section, String key, String value) {
        if (value == null) {
            if (sections.containsKey(section)) sections.get(section).remove(key);
        } else {
            sectionFor(section).put(key, value);
        }
    }

    public int getInt(String section, String key, int defaultValue) {
        String value = getString(section, key, null);
        // A value that is not a number makes Integer.parseInt throw NumberFormatException in this
        // stub, while linphone's config reads it without throwing.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, String.valueOf(value));
    }

    /**
     * Booleans are stored as 1 and 0.
     */
    public boolean getBool(String section, String key, boolean defaultValue) {
        return getInt(section, key, defaultValue ? 1 : 0) != 0;
    }

    public void setBool(String section, String key, boolean value) {
        setInt(section, key, value ? 1 : 0);
    }

    public void sync() {
        if (path == null) return;
        try (Writer writer = new FileWriter(path)) {
            for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
                writer.write("[" + section.getKey() + "]\n");
                for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
                    writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
                }
                writer.write("\n");
            }
        } catch (IOException e) {
            // A write failure throws UncheckedIOException in this stub, while linphone's sync
            // raises no Java exception.
            throw new UncheckedIOException(e);
        }
    }
}
