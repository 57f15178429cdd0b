/*
 * Checks that stopping Tomcat ends every non-daemon thread the web app started, after a POST has
 * left a version check pending and the scheduler has been started.
 */
package com.rennero.upgrader;

import com.rennero.upgrader.scheduler.AutoUpgrader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StopTest {

    @Test
    public void stopLeavesNoThreadOfTheWebAppRunning() throws Exception {
        try (TestSite site = new TestSite()) {
            // Threads alive before Tomcat starts are excluded, so only threads created afterwards
            // count, and daemon threads are ignored.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            site.startTomcat();
            site.call("POST"); // leaves a version check pending
            new AutoUpgrader().run(); // starts the retry scheduler
            // The sleeps give the app time to start its threads and then to end them, so a slow
            // machine can fail this test.
            Thread.sleep(1000);
            site.stopTomcat();
            Thread.sleep(500);
            List<String> left = new ArrayList<>();
            Thread.getAllStackTraces().keySet().stream()
                    .filter(thread -> !thread.isDaemon() && !before.contains(thread) && thread.isAlive())
                    .forEach(thread -> left.add(thread.getName()));
            assertEquals(new ArrayList<String>(), left);
        }
    }
}
