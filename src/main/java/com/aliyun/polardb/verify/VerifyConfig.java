/*
 * Reads verification settings from one file, which holds either Java properties text or a JSON
 * document, and turns the JSON sections into dotted property keys so that both formats are read
 * through the same accessors. load picks the format and fills a Properties object. get trims the
 * stored values. schemas splits the comma-separated schema list, and the source accessors try a
 * chain of alternative keys in a fixed order.
 */
package com.aliyun.polardb.verify;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Locale;
import java.util.Properties;

final class VerifyConfig {
    final Properties p;

    VerifyConfig(Properties properties) {
        this.p = properties;
    }

    static VerifyConfig load(File f) throws IOException {
        Properties properties = new Properties();
        String text = read(f);
        // Leading whitespace is ignored, so text like "  {\"source\":{...}}" takes the JSON path,
        // and any other text is parsed as properties.
        if (text.trim().startsWith("{")) {
            loadMigrationJson(text, properties);
        } else {
            try (Reader reader = new StringReader(text)) {
                properties.load(reader);
            }
        }
        return new VerifyConfig(properties);
    }

    private static String read(File f) throws IOException {
        StringBuilder out = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                out.append(buffer, 0, n);
            }
        }
        return out.toString();
    }

    private static void loadMigrationJson(String text, Properties properties) throws IOException {
        try {
            // A top-level array or scalar makes getAsJsonObject throw, and the catch below reports
            // that, like any other runtime parse error, as an IOException.
            JsonObject root = new JsonParser().parse(text).getAsJsonObject();
            copy(root, "source", properties, "source");
            // The destination section is stored under the "polar" prefix, so destination.url
            // becomes polar.url, which is also the last fallback in sourceUrl.
            copy(root, "destination", properties, "polar");
            JsonObject log = object(root, "log");
            if (log != null) {
                put(log, "dir", properties, "log.dir");
            }
            JsonObject report = object(root, "report");
            if (report != null) {
                put(report, "dir", properties, "report.dir");
            }
            JsonObject check = object(root, "check");
            if (check != null) {
                putSchemas(check.get("schemas"), properties);
            }
            // The top-level "check.schemas" key is applied after the nested check.schemas, so it
            // overwrites the nested one when both are present.
            putSchemas(root.get("check.schemas"), properties);
        } catch (RuntimeException ex) {
            throw new IOException("Invalid JSON configuration: " + ex.getMessage(), ex);
        }
    }

    private static void copy(JsonObject root, String section, Properties properties, String prefix) {
        JsonObject o = object(root, section);
        if (o == null) {
            return;
        }
        put(o, "url", properties, prefix + ".url");
        put(o, "username", properties, prefix + ".username");
        put(o, "password", properties, prefix + ".password");
    }

    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root.get(key);
        // A missing key or a non-object value gives null, so a section written as a string or an
        // array is skipped without error.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static void put(JsonObject o, String key, Properties properties, String target) {
        JsonElement value = o.get(key);
        // An absent or JSON-null value leaves the property unset so that get falls back.
        // getAsString turns numbers and booleans into text.
        if (value != null && !value.isJsonNull()) {
            properties.setProperty(target, value.getAsString());
        }
    }

    private static void putSchemas(JsonElement element, Properties properties) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        // An array such as ["hr","sales"] is joined to "hr,sales", and a plain string is stored
        // unchanged, so "hr,sales" written as one string works too.
        if (element.isJsonArray()) {
            StringBuilder out = new StringBuilder();
            for (JsonElement item : element.getAsJsonArray()) {
                if (out.length() > 0) {
                    out.append(',');
                }
                out.append(item.getAsString());
            }
            properties.setProperty("check.schemas", out.toString());
        } else {
            properties.setProperty("check.schemas", element.getAsString());
        }
    }

    String get(String key, String fallback) {
        String v = p.getProperty(key);
        // Only stored values are trimmed. The fallback is returned as given.
        return v == null ? fallback : v.trim();
    }

    String[] schemas() {
        String v = get("check.schemas", "");
        if (v == null || v.length() == 0) {
            return new String[0];
        }
        // For example " hr, sales " gives ["HR","SALES"]. A single "*" is returned as an empty
        // array, the same as an unset list, but "hr,*" keeps "*" as an element.
        String[] parts = v.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim().toUpperCase(Locale.ROOT);
        }
        if (parts.length == 1 && "*".equals(parts[0])) {
            return new String[0];
        }
        return parts;
    }

    boolean sourceIsPolar() {
        String url = sourceUrl().toLowerCase(Locale.ROOT);
        // The URL prefix is checked first, and source.type is read only when no prefix matches. So
        // source.type=polardb marks an Oracle-style URL as PolarDB.
        if (url.startsWith("jdbc:polardb:") || url.startsWith("jdbc:postgresql:") || url.startsWith("jdbc:postgres:")) {
            return true;
        }
        String type = get("source.type", "").toLowerCase(Locale.ROOT);
        return "polar".equals(type) || "polardb".equals(type) || "postgres".equals(type) || "postgresql".equals(type);
    }

    String sourceUrl() {
        // The first key that is present wins, even when its value trims to "". So an empty
        // source.url gives "" and never reaches oracle.url.
        return get("source.url", get("source.polar.url", get("polar.source.url", get("oracle.url", get("polar.url", "")))));
    }

    String sourceUsername() {
        return get("source.username", get("source.polar.username", get("polar.source.username", get("oracle.username", get("polar.username", "")))));
    }

    String sourcePassword() {
        return get("source.password", get("source.polar.password", get("polar.source.password", get("oracle.password", get("polar.password", "")))));
    }

    String sourceLabel() {
        return sourceIsPolar() ? "Source PolarDB" : "Oracle";
    }
}
