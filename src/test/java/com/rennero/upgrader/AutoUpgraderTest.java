/*
 * Runs the scheduled upgrade once against a test site with Tomcat, then checks that it reported
 * success to SAM, took the COMPATIBLE path and deployed version 2.1.0.
 */
package com.rennero.upgrader;

import com.rennero.upgrader.scheduler.AutoUpgrader;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AutoUpgraderTest {

    @Test
    public void runUpgradesToTheCompatibleVersionAtTheDatabasesPort() throws Exception {
        try (TestSite site = new TestSite().startTomcat()) {
            new AutoUpgrader().run();
            // The upgrade may finish after run returns, so the test polls for up to 30 seconds
            // until the success report appears before it checks anything else.
            TestSite.await(30, () -> site.read("sam/posted.txt").contains("\"patch_status\":\"S\""));
            assertTrue(site.read("sam/posted.txt").contains("UpgradeType - COMPATIBLE"));
            assertEquals("{\"appVersion\": \"2.1.0\"}", site.read("tomcat/webapps/tfa/version"));
        }
    }
}
