/*
 * Runs an automatic upgrade for each Product flagged as auto-upgrade compatible. run starts one
 * retrying asynchronous task per product on a static single-thread scheduler. Each attempt
 * discovers the base product and reads the peer-group port to build a localhost base URL. It then
 * asks UpgradeService to initiate and perform a COMPATIBLE upgrade. A failed attempt is logged and
 * rethrown so the retry executor schedules another one after 5 minutes.
 */
package com.rennero.upgrader.scheduler;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.Product;
import com.rennero.upgrader.models.UpgradeType;
import com.rennero.upgrader.repo.BaseProductRepo;
import com.rennero.upgrader.services.UpgradeService;
import com.nurkiewicz.asyncretry.AsyncRetryExecutor;
import com.nurkiewicz.asyncretry.RetryExecutor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.servlet.ServletException;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

public class AutoUpgrader implements Runnable, AutoCloseable {

    private static final Logger logger = Logger.getLogger(AutoUpgrader.class.getName());
    /**
     * Static and single-threaded, so all instances share it and attempts for different products
     * run one after another.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private static final RetryExecutor executor = getRetryExecutor();
    private final UpgradeService upgradeService = UpgradeService.INSTANCE;
    private final BaseProductRepo baseProductRepo = new BaseProductRepo();

    @Override
    public void run() {
        CompletableFuture[] futures = Stream.of(Product.values())
                                            .filter(Product::getAutoUpgradeCompatible)
                                            .map(this::initiateUpgrade)
                                            .toArray(CompletableFuture[]::new);
        try {
            // allOf only builds a combined future and nothing waits on it, so run returns while
            // the upgrades go on in the background.
            CompletableFuture.allOf(futures);
        } catch (CompletionException ex) {
            logger.log(Level.SEVERE, String.format("Exception encountered while checking for Completion of CompletableFuture - %s", ex.getMessage()), ex);
        }
    }

    private CompletableFuture<Void> initiateUpgrade(Product product) {
        // The context's retry count is passed along only for logging.
        return executor.getWithRetry((ctx) -> {
            initiateUpgrade(product, ctx.getRetryCount());
            return null;
        });
    }

    private void initiateUpgrade(Product product, int retryAttempt) throws ServletException {
        try {
            // The base product and its port are looked up again on every attempt, so a missing
            // port property fails that attempt and causes a retry.
            BaseProduct baseProduct = BaseProduct.discover();
            logger.log(Level.INFO, String.format("%s : Starting AutoUpgrade Job for Product %s, BaseProduct %s, retryAttempt %d ...", LOG_TAG, product, baseProduct, retryAttempt));

            String proto = "http";
            String host = "localhost";
            String port = baseProductRepo.getWRPort(baseProduct);
            String baseUrl = String.format("%s://%s:%s", proto, host, port);
            logger.log(Level.INFO, String.format("%s : Executing AutoUpgrade Job for Product %s, BaseProduct %s, baseUrl %s, retryAttempt %d ...", LOG_TAG, product, baseProduct, baseUrl, retryAttempt));
            // When initiate returns false, no upgrade runs, but the attempt still logs completion
            // and counts as a success, so it is not retried.
            if (upgradeService.initiate(product)) {
                upgradeService.upgrade(product, baseUrl, UpgradeType.COMPATIBLE);
            }
            logger.log(Level.INFO, String.format("%s : Completed AutoUpgrade Job for Product %s, BaseProduct %s, baseUrl %s, retryAttempt %d !!!", LOG_TAG, product, baseProduct, baseUrl, retryAttempt));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, String.format("%s : Encountered error while Auto Upgrading for Product %s, retryAttempt %d - %s", LOG_TAG, product, retryAttempt, ex.getMessage()), ex);
            // Rethrowing marks the attempt as failed, so retryOn(Exception.class) schedules the
            // next try.
            throw ex;
        }
    }

    /**
     * Attempts are spaced by a fixed 300000 ms backoff, and retries are capped at 6.
     */
    private static AsyncRetryExecutor getRetryExecutor() {
        return new AsyncRetryExecutor(scheduler)
                .retryOn(Exception.class)
                .withFixedBackoff(TimeUnit.MINUTES.toMillis(5))
                .withMaxRetries(6);
    }

    /**
     * The scheduler is static, so closing any one instance stops retries for every instance, and
     * the shared executor can no longer schedule work.
     */
    @Override
    public void close() throws Exception {
        // Stops the shared scheduler, pending retries included, then blocks for up to 5 seconds
        // waiting for it to terminate.
        scheduler.shutdownNow();
        scheduler.awaitTermination(5, TimeUnit.SECONDS);
    }
}
