/*
 * Tracks per-product deployment polling in static synchronized maps shared by every instance. init
 * grants a budget of 30 checks and marks the product INITIATING. shouldContinueChecking spends one
 * check per call and records TIMEOUT when the budget runs out. clear ends polling with a
 * caller-supplied status. The static methods lock deployCheckCounter, while setDeployStatus locks
 * lastDeployStatus.
 */
package com.rennero.upgrader.repo;

import com.rennero.upgrader.models.DeployStatus;
import com.rennero.upgrader.models.Product;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

public class DeployState {

    private static Logger logger = Logger.getLogger(DeployState.class.getName());
    private static Map<Product, Integer> deployCheckCounter = Collections.synchronizedMap(new HashMap<>());
    /**
     * Seeded with SUCCESS for every Product, so getDeployStatus returns a status even for products
     * never deployed.
     */
    private static Map<Product, DeployStatus> lastDeployStatus = Collections.synchronizedMap(new HashMap<Product, DeployStatus>() {{
        Stream.of(Product.values()).forEach(product -> put(product, new DeployStatus(DeployStatus.Status.SUCCESS)));
    }});

    public static final int TIMES_TO_CHECK_DEPLOY_STATUS = 30;

    public static boolean init(Product product) {
        synchronized (deployCheckCounter) {
            // A product already being polled returns false, so a second init cannot reset its
            // remaining count.
            if (!deployCheckCounter.containsKey(product)) {
                deployCheckCounter.put(product, TIMES_TO_CHECK_DEPLOY_STATUS);
                lastDeployStatus.put(product, new DeployStatus(DeployStatus.Status.INITIATING));
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean shouldContinueChecking(Product product) {
        synchronized (deployCheckCounter) {
            // The product is absent if it was never initialised, was cleared or has timed out;
            // false is returned and its status is left untouched.
            if (!deployCheckCounter.containsKey(product)) {
                return false;
            }
            // After init the counter is 30. The first call stores 29 and returns true, and the
            // 29th stores 1 and returns true. The 30th computes 0, removes the entry, records
            // TIMEOUT and returns false.
            int pendingCheckCount = deployCheckCounter.get(product) - 1;
            logger.info(String.format("%s pending %d retries", LOG_TAG, pendingCheckCount));
            if (pendingCheckCount > 0) {
                deployCheckCounter.put(product, pendingCheckCount);
                return true;
            } else {
                deployCheckCounter.remove(product);
                lastDeployStatus.put(product, new DeployStatus(DeployStatus.Status.TIMEOUT));
                return false;
            }
        }
    }

    public static void clear(Product product, DeployStatus status) {
        synchronized (deployCheckCounter) {
            // Removing the counter makes later shouldContinueChecking calls return false and lets
            // init start a fresh budget.
            deployCheckCounter.remove(product);
            lastDeployStatus.put(product, status);
        }
    }

    /**
     * This changes only the status, not the counter, so polling for the product continues.
     */
    public void setDeployStatus(Product product, DeployStatus status) {
        synchronized (lastDeployStatus) {
            lastDeployStatus.put(product, status);
        }
    }

    public DeployStatus getDeployStatus(Product product) {
        return lastDeployStatus.get(product);
    }
}
