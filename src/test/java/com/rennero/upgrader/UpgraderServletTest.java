/*
 * Drives the servlet over HTTP. One test upgrades TFA through a background POST while polling GET
 * for each stage. The other covers ending early when the app already meets the minimum or the base
 * product is too old.
 */
package com.rennero.upgrader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpgraderServletTest {

    @Test
    public void postUpgradesTfaWhileGetShowsEachStage() throws Exception {
        try (TestSite site = new TestSite().startTomcat()) {
            // The POST is expected to block until the upgrade ends, so it runs on its own thread
            // while the main thread polls.
            Thread post = new Thread(() -> {
                try {
                    site.call("POST");
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            post.start();
            List<String> stages = new ArrayList<>();
            TestSite.await(60, () -> {
                // substring(4) drops the three-digit code and the space that call prepends.
                String status = new JSONObject(site.call("GET").substring(4)).getString("status");
                // A stage is recorded only when it differs from the last one, so repeated polls of
                // the same stage collapse into one entry.
                if (stages.isEmpty() || !stages.get(stages.size() - 1).equals(status)) {
                    stages.add(status);
                }
                if (status.equals("DOWNLOADING")) {
                    // a POST while one runs starts nothing
                    assertEquals("200 ", site.call("POST"));
                }
                return stages.contains("DOWNLOADING") && status.equals("SUCCESS");
            });
            // The test requires an INITIATING entry after DOWNLOADING in the recorded sequence.
            assertTrue(stages.toString(), stages.indexOf("DOWNLOADING") < stages.lastIndexOf("INITIATING"));
            assertEquals("{\"appVersion\": \"2.1.0\"}", site.read("tomcat/webapps/tfa/version"));
            String posted = site.read("sam/posted.txt");
            // Exactly one patch_status in the posted log shows that the POST sent during
            // DOWNLOADING reported nothing.
            assertEquals(posted, 1, posted.split("patch_status", -1).length - 1);
            assertTrue(posted, posted.startsWith("/service/handle_json_request.php ") && posted.contains("\"patch_status\":\"S\""));
        }
    }

    @Test
    public void alreadyOnMinimumOrBaseProductTooOldEndsWithoutDownload() throws Exception {
        try (TestSite site = new TestSite().startTomcat()) {
            String releases = site.read("sam/releases.json");
            // Every "2.1.0" in SAM's releases becomes "2.0.0", so the deployed app already meets
            // the minimum and nothing is downloaded.
            site.write("sam/releases.json", releases.replace("\"2.1.0\"", "\"2.0.0\""));
            site.call("POST");
            assertEquals("200 {\"message\":\"You're already on latest version\",\"status\":\"SUCCESS\"}", site.call("GET"));

            // SAM now needs base version RC6 while the site has RC5, so the upgrade ends FAILED
            // with a message naming the needed version.
            site.write("sam/releases.json", releases.replace("7.0.0.RC5", "7.0.0.RC6"));
            site.call("POST");
            assertEquals("200 {\"message\":\"Please update base product version to 7.0.0.RC6 before proceeding.\",\"status\":\"FAILED\"}",
                    site.call("GET"));
            // Neither early end posts a status report or a ticket to SAM.
            assertEquals("", site.read("sam/posted.txt"));
        }
    }
}
