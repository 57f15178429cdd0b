/*
 * Reads values from INI-style config files in two ways: through ini4j by section and key, or by
 * scanning raw lines as key=value pairs while ignoring section headers. The line-based readers go
 * through FileUtils.safeLines. When a key repeats across sections they take its first occurrence.
 * Read failures surface as RuntimeException.
 */
package com.rennero.upgrader.utils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.ini4j.Ini;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;
import static java.lang.String.format;

public class IniUtils {

    public static Map<String, String> get(Path filePath, String section, String... names){
        try {
            Ini ini = new Ini(filePath.toFile());
            // Every requested name becomes a key in the map, whatever value ini4j returns for it.
            return Arrays.stream(names)
                    .collect(HashMap::new, (values, n) -> values.put(n, ini.get(section, n)), HashMap::putAll);
        } catch (IOException e) {
            throw new RuntimeException(
                    format("%s : Encountered error while reading ini file from path %s", LOG_TAG, filePath.toString()));
        }
    }

    public static String get(Path filePath, String section, String name){
        try {
            Ini ini = new Ini(filePath.toFile());
            return ini.get(section, name);
        } catch (IOException e) {
            throw new RuntimeException(
                    format("%s : Encountered error while reading ini file from path %s", LOG_TAG, filePath.toString()));
        }
    }

    /**
     * Throws when the key is absent; safeGetProperty is the variant that returns null instead.
     */
    public static String getAsProperty(Path filePath, String name) {
        Optional<String[]> propOptional = getPropOptional(filePath, name);
        if(propOptional.isPresent()) return propOptional.get()[1];
        throw new RuntimeException("Encountered error while reading property from malfarmed db config file");
    }

    public static String safeGetProperty(Path filePath, String name) {
        Optional<String[]> propOptional = getPropOptional(filePath, name);
        return propOptional.isPresent() ? propOptional.get()[1] : null;
    }

    private static Optional<String[]> getPropOptional(Path filePath, String name) {
        return FileUtils.safeLines(filePath)
                .filter(line -> !line.trim().matches("^\\[.+\\]=*$"))
                .map(line -> line.trim().split("\\s*=\\s*", 2))
                .filter(prop -> name.equals(prop[0].trim()))
                .findFirst();
    }

    public static Map<String, String> readAsProperties(Path filePath, String... names) {
        // Names are trimmed before matching. The merge function keeps the first value of a
        // duplicated key, and names never found are simply absent from the map.
        List<String> formattedNames = Arrays.stream(names).map(name -> name.trim()).collect(Collectors.toList());
            return FileUtils.safeLines(filePath)
                    .filter(line -> !line.trim().matches("^\\[.+\\]=*$"))
                    .map(line -> line.trim().split("\\s*=\\s*", 2))
                    .filter(prop -> formattedNames.contains(prop[0].trim()))
                    .collect(Collectors.toMap(x -> x[0], x -> x[1], (first, later) -> first));
    }
}
