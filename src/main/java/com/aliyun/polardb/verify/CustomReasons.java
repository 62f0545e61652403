/*
 * Loads a comma-separated file of per-object reasons into two lookup maps and answers lookups by
 * schema and object name. A schema-scoped entry wins over a name-only one. Keys are normalised
 * with StructureRecord.upper on both load and lookup so they match.
 */
package com.aliyun.polardb.verify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

final class CustomReasons {
    private final Map<String, String> scoped = new HashMap<String, String>();
    private final Map<String, String> wildcard = new HashMap<String, String>();
    static CustomReasons load(File f) throws IOException {
        CustomReasons out = new CustomReasons();
        // A missing path or a directory gives empty maps rather than an error.
        if (!f.isFile()) return out;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) { for (String line; (line = in.readLine()) != null;) {
            // The limit of 3 lets the last field keep its commas: "HR,EMP,a, b" gives reason "a,
            // b", while "EMP,reason" has two fields and becomes a name-only entry.
            String[] p = line.split(",", 3);
            if (p.length < 2 || p[0].trim().equalsIgnoreCase("SCHEMA") || p[0].trim().startsWith("#")) continue;
            if (p.length == 2) out.wildcard.put(StructureRecord.upper(p[0].trim()), p[1].trim());
            else out.scoped.put(StructureRecord.upper(p[0].trim()) + '\u001f' + StructureRecord.upper(p[1]), p[2].trim());
        } }
        return out;
    }
    String get(String schema, String name) {
        String v = scoped.get(StructureRecord.upper(schema) + '\u001f' + StructureRecord.upper(name));
        return v != null ? v : wildcard.get(StructureRecord.upper(name));
    }
}
