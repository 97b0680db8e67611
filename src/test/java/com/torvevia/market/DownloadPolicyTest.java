/*
 * Pins DownloadPolicy's address rules with concrete URLs. appPage accepts only https app paths on
 * the listed hosts, on the default port, with no user info. file accepts only listed public paths
 * on the same hosts and refuses traversal, encoded escapes, overlong input and text that is not a
 * URL. Null input is refused as well.
 */
package com.torvevia.market;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DownloadPolicyTest {
    @Test
    public void appPagesAreTheAppPathsOfTrustedHosts() {
        assertTrue(DownloadPolicy.appPage("https://app-host.example/app/?app=android"));
        assertTrue(DownloadPolicy.appPage("https://preview-host.example/app"));
        assertTrue(DownloadPolicy.appPage("https://app-host.example:443/app/#/cards"));
        assertTrue(DownloadPolicy.appPage("https://mirror-host.example/oneperson-cloud/app/"));
        // The mirror host counts only under its /oneperson-cloud prefix, and a subdomain of it is
        // refused.
        assertFalse(DownloadPolicy.appPage("https://mirror-host.example/app/"));
        assertFalse(DownloadPolicy.appPage("https://alt.mirror-host.example/oneperson-cloud/app/"));
        // "/application" starts with "/app" but is refused, so the match works on whole path
        // segments rather than on a string prefix.
        assertFalse(DownloadPolicy.appPage("https://app-host.example/application"));
        assertFalse(DownloadPolicy.appPage("http://app-host.example/app/"));
        // An explicit 443 is accepted as the default port; any other port is refused.
        assertFalse(DownloadPolicy.appPage("https://app-host.example:8443/app/"));
        assertFalse(DownloadPolicy.appPage("https://user@app-host.example/app/"));
        // A trusted name used as the start of a longer host does not pass.
        assertFalse(DownloadPolicy.appPage("https://app-host.example.other.example/app/"));
        assertFalse(DownloadPolicy.appPage(null));
    }

    @Test
    public void filesAreTheListedPublicPaths() {
        assertTrue(DownloadPolicy.file("https://app-host.example/cards/a/b.png"));
        assertTrue(DownloadPolicy.file("https://app-host.example/api/reading/42"));
        assertTrue(DownloadPolicy.file("https://app-host.example/app/reading-library/7.txt.gz"));
        assertTrue(DownloadPolicy.file("https://app-host.example/api/orders/o-1/files/f_2"));
        assertTrue(DownloadPolicy.file("https://mirror-host.example/oneperson-cloud/downloads/a.zip"));
        assertFalse(DownloadPolicy.file("https://mirror-host.example/downloads/a.zip"));
        // Two digits pass while seven are refused, so the length of a reading id is bounded.
        assertFalse(DownloadPolicy.file("https://app-host.example/api/reading/1234567"));
        assertFalse(DownloadPolicy.file("https://app-host.example/private/a.pdf"));
        assertFalse(DownloadPolicy.file("https://other.example/cards/a.png"));
        assertFalse(DownloadPolicy.file("https://app-host.example:444/cards/a.png"));
    }

    @Test
    public void escapingAndOverlongPathsAreRefused() {
        assertFalse(DownloadPolicy.file("https://app-host.example/cards/../secret.png"));
        // Percent-encoded dots and an encoded backslash are refused just like a literal "..".
        assertFalse(DownloadPolicy.file("https://app-host.example/cards/%2e%2e/secret.png"));
        assertFalse(DownloadPolicy.file("https://app-host.example/cards/a%5Cb.png"));
        // A path of over 4100 characters is refused whatever its prefix.
        assertFalse(DownloadPolicy.file("https://app-host.example/cards/" + "a".repeat(4100)));
        assertFalse(DownloadPolicy.file("not a url"));
    }
}
