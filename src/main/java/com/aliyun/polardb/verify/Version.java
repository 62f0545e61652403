/*
 * Builds a one-line version banner from the package metadata, which is replaced by the
 * Build-Commit and Build-Time manifest attributes when the class is loaded from a jar.
 */
package com.aliyun.polardb.verify;

import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.Attributes;

final class Version {

    private Version() {
    }

    static String banner() {
        Package pkg = Version.class.getPackage();
        String version = value(pkg.getImplementationVersion());
        String commit = value(pkg.getImplementationTitle());
        String buildTime = value(pkg.getSpecificationVersion());

        Attributes attrs = attributes();
        if (attrs != null) {
            // When the manifest can be read, its values replace the package ones outright, and a
            // missing attribute becomes "unknown".
            commit = value(attrs.getValue("Build-Commit"));
            buildTime = value(attrs.getValue("Build-Time"));
        }

        return "polardb-schema-verification version: v" + version
                + " (commit " + commit + ", build time " + buildTime + ")";
    }

    private static Attributes attributes() {
        try {
            // The class file's own resource URL has protocol "jar" only when it is loaded from a
            // packaged jar. From a classes directory, null is returned.
            URL url = Version.class.getResource("/" + Version.class.getName().replace('.', '/') + ".class");
            if (url == null || !"jar".equals(url.getProtocol())) {
                return null;
            }
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            return connection.getManifest().getMainAttributes();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String value(String text) {
        // Null or blank text, such as "  ", becomes "unknown".
        return text == null || text.trim().isEmpty() ? "unknown" : text.trim();
    }
}
