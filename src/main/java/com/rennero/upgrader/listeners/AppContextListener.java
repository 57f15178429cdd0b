/*
 * Runs a background auto-upgrade job while the web application is up. On startup it discovers the
 * installed base product, and only if that product supports auto-upgrade does it schedule an
 * AutoUpgrader on a single-thread scheduler. The executor and the job are kept in fields so that
 * shutdown can reach them. Shutdown stops the scheduler before it closes the job.
 */
package com.rennero.upgrader.listeners;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.scheduler.AutoUpgrader;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

public class AppContextListener implements ServletContextListener {

    private static Logger logger = Logger.getLogger(AppContextListener.class.getName());
    private ScheduledExecutorService executorService;
    private AutoUpgrader autoUpgrader;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        try {
            // Throws when no base product can be discovered; the catch below logs it, so
            // deployment goes on without the job.
            BaseProduct baseProduct = BaseProduct.discover();
            if (!baseProduct.isAutoUpgradeSupported()) {
                logger.log(Level.INFO, String.format("%s : AutoUpgrade not supported for BaseProduct %s, Skipping..!!",
                        LOG_TAG, baseProduct));
                return;
            }

            executorService = Executors.newSingleThreadScheduledExecutor();
            //Running every two hours
            TimeUnit timeUnit = TimeUnit.SECONDS;
            // With seconds as the unit, the first run starts 120 seconds after startup, and each
            // later run starts 7200 seconds after the previous one ends.
            long initialDelay = timeUnit.convert(2, TimeUnit.MINUTES);
            long delay = timeUnit.convert(2, TimeUnit.HOURS);
            logger.log(Level.INFO, String.format("%s : Scheduling AutoUpgrade job with initialDelay - %d, delay - %d, timeUnit - %s",
                    LOG_TAG, initialDelay, delay, timeUnit));
            autoUpgrader = new AutoUpgrader();
            // Under the scheduleWithFixedDelay contract, a run that throws cancels all later runs.
            executorService.scheduleWithFixedDelay(autoUpgrader, initialDelay, delay, timeUnit);
            logger.log(Level.INFO, String.format("%s : Scheduled AutoUpgrade job", LOG_TAG));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, String.format("%s : Encountered error while scheduling AutoUpgrader job - %s", LOG_TAG, ex.getMessage()), ex);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Nothing was scheduled where the base product does not support auto-upgrade.
        if (executorService == null) {
            return;
        }
        try {
            executorService.shutdown();
            // Waits at most five seconds for a running job; the job is closed below whether or not
            // it finished.
            executorService.awaitTermination(5, TimeUnit.SECONDS);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, String.format("%s : Error terminating AppContextListener executorService - %s", LOG_TAG, ex.getMessage()), ex);
        }
        try {
            autoUpgrader.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, String.format("%s : Error terminating AutoUpgrader job - %s", LOG_TAG, ex.getMessage()), ex);
        }
    }
}
