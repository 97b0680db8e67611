/*
 * Static URL checks for CloudActivity: appPage decides whether a page URL is the cloud app, and
 * file decides whether a URL may be downloaded. Both require trusted, apply the mirror prefix and
 * return false on any exception, including a null or unparsable input.
 */
package com.torvevia.market;

import java.net.URI;

final class DownloadPolicy {
    static boolean appPage(String value) {
        try {
            URI uri = new URI(value);
            return trusted(uri) && (
                    uri.getPath().startsWith(prefix(uri) + "/app/")
                            || uri.getPath().equals(prefix(uri) + "/app"));
        } catch (Exception error) {
            return false;
        }
    }

    static boolean file(String value) {
        try {
            URI uri = new URI(value);
            if (!trusted(uri) || value.length() > 4096) return false;
            String path = uri.getPath();
            if (!path.startsWith(prefix(uri) + "/")) return false;
            String publicPath = path.substring(prefix(uri).length());
            // The path is checked for these characters before the patterns run, so /cards/x/../y
            // is rejected.
            if (publicPath.contains("..")
                    || publicPath.contains("\\")
                    || publicPath.contains("%")) return false;
            // /api/reading/123 matches, while /api/reading/1234567 has too many digits.
            return publicPath.matches("/(downloads|cards|art-clean)/[a-zA-Z0-9_./-]+")
                    || publicPath.matches("/api/orders/[a-zA-Z0-9_-]+/files/[a-zA-Z0-9_-]+")
                    || publicPath.matches("/api/reading/[0-9]{1,6}")
                    || publicPath.matches("/app/reading-library/[0-9]{1,6}\\.txt(\\.gz)?");
        } catch (Exception error) {
            return false;
        }
    }

    // The mirror host serves the cloud app under a sub-path.
    private static String prefix(URI uri) {
        return "mirror-host.example".equals(uri.getHost()) ? "/oneperson-cloud" : "";
    }

    private static boolean trusted(URI uri) {
        String host = uri.getHost();
        // Accepts https only, with no user info, the default or 443 port, and exactly one of the
        // four listed hosts.
        return "https".equals(uri.getScheme())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && (
                "app-host.example".equals(host)
                        || "mirror-host.example".equals(host)
                        || "alt.mirror-host.example".equals(host)
                        || "preview-host.example".equals(host)
        );
    }
}
