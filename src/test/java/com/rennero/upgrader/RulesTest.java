/*
 * Checks the rules that need no running web app: version formatting for SAM, base product
 * compatibility, the deploy-state timeout, ini parsing, database names, download checksums and
 * HTTP errors, archive extraction and version comparison. Only the download test builds a site,
 * for its SAM server and releases.
 */
package com.rennero.upgrader;

import com.rennero.upgrader.exceptions.CheckSumMisMatchException;
import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.BaseProductInfo;
import com.rennero.upgrader.models.Database;
import com.rennero.upgrader.models.DeployStatus;
import com.rennero.upgrader.models.Product;
import com.rennero.upgrader.models.SAMTicketRequest;
import com.rennero.upgrader.models.SAMVersionInfo;
import com.rennero.upgrader.models.UpgradingAppVersion;
import com.rennero.upgrader.repo.DeployState;
import com.rennero.upgrader.utils.ArchiveUtils;
import com.rennero.upgrader.utils.FileUtils;
import com.rennero.upgrader.utils.IniUtils;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class RulesTest {

    /**
     * Builds a one-entry SAM answer with an empty download_path and no file_hash, which is enough
     * for checks that never download.
     */
    private static SAMVersionInfo sam(String baseProductCode, String compatibleVersion) {
        return new SAMVersionInfo(new JSONObject().put("product_details", new JSONArray().put(new JSONObject()
                .put("product_code", baseProductCode).put("compatible_version", compatibleVersion)
                .put("minimum_version", "2.1.0").put("download_path", ""))));
    }

    @Test
    public void samVersionFormatOfRpos6AndRpos7() {
        // As the asserts show, RPOS6 turns "65.2" into "6.5_2" and "65" into "6.5", and leaves an
        // already dotted value unchanged. RPOS7 appends the input to "7.0.0.RC", so "5" becomes
        // "7.0.0.RC5".
        assertEquals("6.5_2", BaseProduct.RPOS6.samVersionFormat("65.2"));
        assertEquals("6.5", BaseProduct.RPOS6.samVersionFormat("65"));
        assertEquals("6.5.2", BaseProduct.RPOS6.samVersionFormat("6.5.2"));
        assertEquals("7.0.0.RC5", BaseProduct.RPOS7.samVersionFormat("5"));
    }

    @Test
    public void shouldUpdateBaseProductWithAParserAndWithoutOne() {
        BaseProductInfo rpos7 = new BaseProductInfo(BaseProduct.RPOS7, new BaseProductInfo("7.0.0.RC5", "C"));
        // RC10 must count as newer than RC5, so the RC part is compared as a number, not as text.
        assertTrue(rpos7.isNotCompatible(sam("500-07.0", "7.0.0.RC10")));
        assertFalse(rpos7.isNotCompatible(sam("500-07.0", "7.0.0.RC5")));
        BaseProductInfo hq = new BaseProductInfo(BaseProduct.HQ, new BaseProductInfo("3.9", "C"));
        // Likewise, hqbuild-3.10 must be newer than a site at 3.9.
        assertTrue(hq.isNotCompatible(sam("300-03.0", "hqbuild-3.10")));
        assertFalse(hq.isNotCompatible(sam("300-03.0", "hqbuild-3.9")));
    }

    @Test
    public void deployStateRefusesASecondInitAndTimesOutOnTheThirtiethCheck() {
        // DeployState is shared statically: the second init is refused while the first is active,
        // and a new DeployState() sees the same status.
        assertTrue(DeployState.init(Product.TFA));
        assertFalse(DeployState.init(Product.TFA));
        // With the limit at 30, checks 1 to 29 continue, and the 30th stops and marks the deploy
        // TIMEOUT.
        for (int check = 1; check < DeployState.TIMES_TO_CHECK_DEPLOY_STATUS; check++) {
            assertTrue(DeployState.shouldContinueChecking(Product.TFA));
        }
        assertFalse(DeployState.shouldContinueChecking(Product.TFA));
        assertEquals(new DeployStatus(DeployStatus.Status.TIMEOUT).getAsJson(), new DeployState().getDeployStatus(Product.TFA).getAsJson());
        // After a timeout, a new init is accepted again.
        assertTrue(DeployState.init(Product.TFA));
    }

    @Test
    public void iniUtilsReadsAPropertiesStyleFile() throws Exception {
        Path file = Files.createTempFile("db_config", ".ini");
        // secured_password is present but not asked for and must not appear in the result;
        // Password=pw=1 shows that only the first = splits the key from the value.
        Files.write(file, "[dbconfig]\nPRODUCT_NAME=hq\nUser_Name=upgrader\nsecured_password=YWJj\nPassword=pw=1\n".getBytes());
        Map<String, String> values = IniUtils.readAsProperties(file, "User_Name", "PRODUCT_NAME", "Password");
        assertEquals("{PRODUCT_NAME=hq, Password=pw=1, User_Name=upgrader}", new java.util.TreeMap<>(values).toString());
        assertEquals("pw=1", IniUtils.safeGetProperty(file, "Password"));
        assertEquals("hq", IniUtils.getAsProperty(file, "PRODUCT_NAME"));
        // A missing key throws from getAsProperty but gives null from safeGetProperty.
        assertThrows(RuntimeException.class, () -> IniUtils.getAsProperty(file, "ds_enabled"));
        assertNull(IniUtils.safeGetProperty(file, "ds_enabled"));
    }

    @Test
    public void databaseParseKnowsOnlyMssqlAndOracle() {
        // Matching ignores case, and any name other than the two known ones throws.
        assertEquals(Database.MSSQL, Database.parse("MsSql"));
        assertThrows(RuntimeException.class, () -> Database.parse("postgres"));
    }

    @Test
    public void downloadFileRefusesAnMd5MismatchAndANon200Answer() throws Exception {
        try (TestSite site = new TestSite()) {
            Path target = site.dir.resolve("download/tfa.tar.gz");
            String release = "http://localhost:18092/releases/tfa-2.1.0.tar.gz";
            // A null expected MD5 skips verification, so the first download only fetches the file
            // and its checksum is taken from it.
            FileUtils.downloadFile(release, target, null, percent -> { });
            String md5 = FileUtils.getFileChecksum(target.toFile());
            FileUtils.downloadFile(release, target, md5, percent -> { });
            assertThrows(CheckSumMisMatchException.class,
                    () -> FileUtils.downloadFile(release, target, md5.replace(md5.charAt(0), md5.charAt(0) == 'a' ? 'b' : 'a'), percent -> { }));
            // A 404 arrives wrapped, with the cause's message carrying "response_code - [404]".
            RuntimeException notFound = assertThrows(RuntimeException.class,
                    () -> FileUtils.downloadFile("http://localhost:18092/releases/none.tar.gz", target, md5, percent -> { }));
            assertTrue(notFound.getCause().getMessage(), notFound.getCause().getMessage().contains("response_code - [404]"));
        }
    }

    @Test
    public void unTarRefusesAnEntryOutsideItsFolder() throws Exception {
        Path folder = Files.createTempDirectory("tfa");
        Path archive = folder.resolve("tfa.tar.gz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(archive.toFile())))) {
            // The name climbs out of the extraction folder, so unTar must refuse it with an
            // IllegalStateException cause and leave nothing beside the folder.
            TarArchiveEntry entry = new TarArchiveEntry("../escaped.sh");
            entry.setSize(2);
            tar.putArchiveEntry(entry);
            tar.write("ok".getBytes());
            tar.closeArchiveEntry();
        }
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> ArchiveUtils.unTar(archive, folder, new SAMTicketRequest(BaseProduct.HQ, "C", "710-01.0", "2.1.0")));
        assertTrue(refused.getCause() instanceof IllegalStateException);
        assertFalse(Files.exists(folder.resolve("../escaped.sh")));
    }

    @Test
    public void isLatestWhenTheDeployedVersionReachesTheMinimum() {
        assertTrue(new UpgradingAppVersion("2.1.0").isLatest("2.1.0"));
        assertTrue(new UpgradingAppVersion("2.2.0").isLatest("2.1.0"));
        assertFalse(new UpgradingAppVersion("2.0.9").isLatest("2.1.0"));
        // Parts compare as numbers: 2.1.10 falls short of 2.2.0, while 2.10 reaches 2.9.1 even
        // though it sorts lower as text.
        assertFalse(new UpgradingAppVersion("2.1.10").isLatest("2.2.0"));
        assertTrue(new UpgradingAppVersion("2.10").isLatest("2.9.1"));
    }
}
