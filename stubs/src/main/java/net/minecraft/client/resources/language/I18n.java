// Stand-in for Minecraft's I18n (the game is not available here): en_us strings from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.client.resources.language;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class I18n {
    private static Map<String, String> strings;

    private I18n() {}

    public static String get(String key, Object... args) {
        String format = table().get(key);
        if (format == null) return key;
        try {
            return String.format(Locale.ROOT, format, args);
        } catch (IllegalFormatException e) {
            // Minecraft's I18n prefixes a malformed format with "Format error: "; this stub
            // returns it bare.
            return format;
        }
    }


    /**
     * Only en_us strings are read, once, from the classpath, unlike Minecraft, which loads the
     * selected language through the resource manager.
     */
    private static synchronized Map<String, String> table() {
        if (strings != null) return strings;
        Map<String, String> map = new HashMap<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    File[] namespaces = new File(root.toURI()).listFiles(File::isDirectory);
                    if (namespaces == null) continue;
                    for (File ns : namespaces) {
                        File lang = new File(ns, "lang/en_us.json");
                        if (lang.isFile()) read(lang.toURI().toURL().openStream(), map);
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    JarFile file = jar.getJarFile();
                    for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements(); ) {
                        String name = e.nextElement().getName();
                        if (name.matches("assets/[^/]+/lang/en_us\\.json")) read(file.getInputStream(file.getJarEntry(name)), map);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the lang files", e);
        }
        strings = map;
        return map;
    }

    private static void read(InputStream in, Map<String, String> map) throws java.io.IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            json.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
        }
    }
}
