/*
 * Runs a product upgrade from start to finish. It reads the installed base product, asks SAM for
 * the target version, download URL and file hash, and compares the target with the version the
 * running app reports. If an upgrade is needed and the base product is compatible, it downloads,
 * unpacks and deploys the archive. Progress is written to DeployState, which getUpgradeStatus
 * returns as JSON, and the outcome is posted back to SAM. Completion is checked later by a task on
 * the shared single-thread executor, which runs every 20 seconds until the app reports a version
 * or DeployState says to stop.
 */
package com.rennero.upgrader.services;

import com.rennero.connectplus.lang.exec.CommandHelper;
import com.rennero.connectplus.lang.exec.CommandResult;
import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.BaseProductInfo;
import com.rennero.upgrader.models.Database;
import com.rennero.upgrader.models.DeployStatus;
import com.rennero.upgrader.models.Product;
import com.rennero.upgrader.models.SAMTicketRequest;
import com.rennero.upgrader.models.SAMVersionInfo;
import com.rennero.upgrader.models.UpgradeInfo;
import com.rennero.upgrader.models.UpgradeType;
import com.rennero.upgrader.models.UpgradingAppVersion;
import com.rennero.upgrader.repo.BaseProductRepo;
import com.rennero.upgrader.repo.DeployState;
import com.rennero.upgrader.utils.ArchiveUtils;
import com.rennero.upgrader.utils.FileUtils;
import com.rennero.upgrader.utils.HttpUtils;
import com.rennero.upgrader.utils.Locations;
import com.rennero.upgrader.utils.PlatformUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

/**
 * Singleton, reached through INSTANCE. All products share one executor, deploy state and set of
 * collaborators.
 */
public class UpgradeService {

    private static Logger logger = Logger.getLogger(UpgradeService.class.getName());

    private UpgradeService() {
    }

    /**
     * Creating the instance runs the instance initializer below, so the collaborators exist by the
     * time INSTANCE is assigned.
     */
    public static final UpgradeService INSTANCE = new UpgradeService();

    private AsyncScheduledExecutor executor;
    private DeployState deployState;
    private SamService samService;
    private BaseProductRepo baseProductRepo;
    private UpgradingAppGateway upgradingAppGateway;

    {
        // One thread for all products, so status checks for different products queue behind each
        // other.
        this.executor = new AsyncScheduledExecutor();
        this.deployState = new DeployState();
        this.samService = new SamService();
        this.baseProductRepo = new BaseProductRepo();
        this.upgradingAppGateway = new UpgradingAppGateway();
    }

    /**
     * Any failure marks the product FAILED with the exception's message and is rethrown wrapped in
     * a ServletException. The early returns (already latest, incompatible base product) set a
     * final status and throw nothing.
     */
    public void upgrade(Product product, String baseUrl, UpgradeType upgradeType) throws ServletException {
        try {
            BaseProductInfo baseProductInfo = baseProductRepo.getBaseProductInfo(BaseProduct.discover());
            logger.info(String.format("%s currently installed base product information %s", LOG_TAG, baseProductInfo));
            BaseProduct baseProduct = baseProductInfo.getBaseProduct();

            logger.info(String.format("%s Base Product %s", LOG_TAG, baseProduct));

            // The upgrade type receives everything either getVersionFromSAM overload needs, so it
            // decides how SAM is queried.
            SAMVersionInfo samVersionInfo = upgradeType.getSAMVersionInfo(samService, product, baseProduct, baseProductInfo.getBaseProductVersion());
            logger.info(String.format("%s version information from SAM %s", LOG_TAG, samVersionInfo));

            String minAppVersionFromSAM = baseProduct.getAppVersionFromSAM(samVersionInfo);
            logger.info(String.format("%s min version information from SAM %s", LOG_TAG, minAppVersionFromSAM));

            String appDownloadURL = baseProduct.getAppDownloadURL(samVersionInfo);
            logger.info(String.format("%s app download url information from SAM %s", LOG_TAG, appDownloadURL));

            UpgradingAppVersion upgradingAppVersion = upgradingAppGateway.getProductVersion(product, baseUrl);
            logger.info(String.format("%s version of deployed application %s", LOG_TAG, upgradingAppVersion));

            String md5ReceivedFromSAM = baseProduct.getFileHashValue(samVersionInfo);

            // A null version, meaning the app did not answer with 200, counts as not latest, so an
            // upgrade is tried.
            if (upgradingAppVersion != null && upgradingAppVersion.isLatest(minAppVersionFromSAM)) {
                // Already up to date: the status becomes SUCCESS and nothing is posted to SAM.
                DeployState.clear(product, new DeployStatus(DeployStatus.Status.SUCCESS, "You're already on latest version"));
            } else {
                logger.info(String.format("%s minimum required version of application not deployed!", LOG_TAG));

                if (baseProductInfo.isNotCompatible(samVersionInfo)) {
                    logger.info(String.format("%s base product is not compatible for the minimum required app version. Force base product patch", LOG_TAG));
                    // No download takes place and no upgrade status goes to SAM; the message names
                    // the base product version that SAM expects.
                    DeployState.clear(product, new DeployStatus(DeployStatus.Status.FAILED, String.format("Please update base product version to %s before proceeding.", baseProductInfo.getVersionInSAM(samVersionInfo))));

                } else {

                    SAMTicketRequest samTicketRequest = new SAMTicketRequest(baseProduct, baseProductInfo.getCustomerId(), product.getProductCode(), minAppVersionFromSAM);
                    // Taken before the download so that both the success report and the failure
                    // report carry the start time of the run.
                    ZonedDateTime runDateTime = ZonedDateTime.now();
                    try {
                        downloadAndInitiateDeploy(product, baseUrl, minAppVersionFromSAM, samTicketRequest, appDownloadURL, md5ReceivedFromSAM);
                    } catch(Exception ex) {

                        // When there is no separate root cause, the stack trace of ex itself goes
                        // into the remarks.
                        Throwable rootCause = ExceptionUtils.getRootCause(ex);

                        String remarks = String.format(" UpgradeType - %s \n ErrorMessage - %s \n RootCauseMessage - %s \n  RootCauseStackTrace - %s",
                                upgradeType,
                                ExceptionUtils.getMessage(ex),
                                ExceptionUtils.getRootCauseMessage(ex),
                                rootCause == null ? ExceptionUtils.getStackTrace(ex): ExceptionUtils.getStackTrace(rootCause));

                        // An app that reported no version is recorded with an empty current
                        // version.
                        UpgradeInfo upgradeInfo = new UpgradeInfo(product,
                                upgradingAppVersion == null ? "": upgradingAppVersion.getAppVersion(),
                                minAppVersionFromSAM,
                                runDateTime,
                                UpgradeInfo.PatchStatus.F,
                                remarks);

                        samService.postUpgradeStatusToSAM(baseProduct, upgradeInfo);

                        // Rethrown after the F status is posted, so the outer catch still marks
                        // the product FAILED.
                        throw ex;
                    }

                    // Sent as soon as the deploy is started and the check is scheduled, before the
                    // check confirms that the new version runs.
                    String remarks = String.format("UpgradeType - %s", upgradeType);

                    UpgradeInfo upgradeInfo = new UpgradeInfo(product,
                            upgradingAppVersion == null ? "": upgradingAppVersion.getAppVersion(),
                            minAppVersionFromSAM,
                            runDateTime,
                            UpgradeInfo.PatchStatus.S,
                            remarks);

                    samService.postUpgradeStatusToSAM(baseProduct, upgradeInfo);

                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, String.format("%s : Encountered error while upgrading product %s", LOG_TAG, product), ex);
            // The status text is the exception's message, which may be null.
            DeployState.clear(product, new DeployStatus(DeployStatus.Status.FAILED, ex.getMessage()));
            throw new ServletException(ex);
        }
    }

    public boolean initiate(Product product) {
        return DeployState.init(product);
    }

    public void getUpgradeStatus(Product product, HttpServletResponse response) {
        response.setContentType("application/json");
        // The content type is set on the response and also passed to writeResponse.
        HttpUtils.writeResponse(response, deployState.getDeployStatus(product).getAsJson(), HttpServletResponse.SC_OK, "application/json");
    }

    /**
     * The steps run in a fixed order: download, unpack, run the deploy script, set INITIATING,
     * then schedule the check. A failure in any step skips the steps after it.
     */
    protected void downloadAndInitiateDeploy(Product product, String baseUrl, String minAppVersionFromSAM, SAMTicketRequest samTicketRequest, String appDownloadURL, String md5ReceivedFromSAM) {
        Path targetFolder = Locations.workingDirectory(product);

        try {
            Path targetFilePath = Paths.get(targetFolder.toString(), product.getArtifactName());

            download(product, appDownloadURL, targetFilePath, md5ReceivedFromSAM);

            ArchiveUtils.unTar(targetFilePath, targetFolder, samTicketRequest);

            initiateDeploy(product, samTicketRequest);

            deployState.setDeployStatus(product, new DeployStatus(DeployStatus.Status.INITIATING, "Waiting for patch installation to complete"));

            checkForSuccessfulUpgrade(product, baseUrl, minAppVersionFromSAM);
        } finally {
            // The working folder is deleted on success and on failure alike; the scheduled check
            // does not read it.
            FileUtils.deleteDir(targetFolder.toFile());
        }
    }

    private void download(Product product, String appDownloadURL, Path targetFilePath, String md5ReceivedFromSAM) {
        // The status shows 0% before the first progress callback arrives.
        deployState.setDeployStatus(product, new DeployStatus(DeployStatus.Status.DOWNLOADING, "0%"));

        FileUtils.downloadFile(appDownloadURL, targetFilePath, md5ReceivedFromSAM, (progressPercent) -> {
            // %% is a literal percent sign, so a progress of 45 shows as "45%".
            deployState.setDeployStatus(product, new DeployStatus(DeployStatus.Status.DOWNLOADING, String.format("%d%%", progressPercent)));
        });
    }

    private void initiateDeploy(Product product, SAMTicketRequest samTicketRequest) {
        deployState.setDeployStatus(product, new DeployStatus(DeployStatus.Status.INSTALLING, "Cleaning up existing patch files"));

        logger.info(String.format("%s initiating application deployment", LOG_TAG));

        // The script name depends on the platform: the .sh file on Linux, the bare name otherwise.
        String command = PlatformUtils.linuxPlatform() ? "webapp_deploy.sh" : "webapp_deploy";

        // The script runs inside the product's working folder, where the archive was unpacked,
        // with the product name and "tomcat_running" as its arguments.
        CommandResult commandResult = CommandHelper.executeCommand(
                command,
                Locations.workingDirectory(product).toFile(),
                PlatformUtils.windowsPlatform(),
                new String[]{product.getName(), "tomcat_running"}
        );

        // A failed script is reported twice: first as a SAM ticket here, then as an F upgrade
        // status once the exception reaches upgrade.
        if (commandResult.failed()) {
            samService.reportToSAM(samTicketRequest,
                    String.format("%s installation of %s failed with ERROR: %s and with OUTPUT: %s",
                            LOG_TAG,
                            product,
                            commandResult.getError(),
                            commandResult.getOutput()));
            throw new RuntimeException(String.format("%s : Encountered error while initiating deploy for product %s\nERROR: %s\nOUTPUT: %s", LOG_TAG, product, commandResult.getError(), commandResult.getOutput()));
        }

        // Error and output are logged even on success, since a script can write to its error
        // stream without failing.
        logger.log(Level.INFO, String.format("%s : product %s installation initiated without error! \nERROR: %s\nOUTPUT: %s", LOG_TAG, product, commandResult.getError(), commandResult.getOutput()));
    }

    private void checkForSuccessfulUpgrade(Product product, String serverURL, String minAppVersionFromSAM) {
        // Each call schedules one check 20 seconds later. Example: if the app first answers on the
        // third check, the final status is set about 60 seconds after deploy.
        executor.schedule(() -> {
            logger.info(String.format("%s checking deployment status", LOG_TAG));

            UpgradingAppVersion upgradingAppVersion = upgradingAppGateway.getProductVersion(product, serverURL);

            // Any returned version ends the polling with SUCCESS or FAILED. If polling stops
            // without a version, this method sets no final status.
            if (upgradingAppVersion != null) {
                logger.info(String.format("%s received deployed app version %s", LOG_TAG, upgradingAppVersion));
                if (upgradingAppVersion.isLatest(minAppVersionFromSAM)) {
                    logger.info(String.format("%s received deployed app version, matches minimum version in SAM", LOG_TAG));
                    DeployState.clear(product, new DeployStatus(DeployStatus.Status.SUCCESS));
                } else {
                    logger.info(String.format("%s received deployed app version, does not matche the minimum version in SAM! Marking as failed", LOG_TAG));
                    DeployState.clear(product, new DeployStatus(DeployStatus.Status.FAILED));
                }
            } else if (DeployState.shouldContinueChecking(product)) {
                // Schedules a new task rather than recursing, so the call stack does not grow
                // across retries.
                checkForSuccessfulUpgrade(product, serverURL, minAppVersionFromSAM);
            }
        }, 20, TimeUnit.SECONDS);
    }

    public void destroy() {
        // Checks already scheduled are dropped, so that no thread outlives the web app.
        executor.shutdown();
        // The executor is shut down before the database is cleaned up, so a queued check cannot
        // start during cleanup.
        Database.cleanup();
    }

}
