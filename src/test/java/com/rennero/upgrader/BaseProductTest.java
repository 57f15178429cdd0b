/*
 * Checks how the base product is discovered from the site's ini files and how its version and
 * customer id are read. The cases are HQ over Oracle, DE, and the switch to encrypted credentials.
 * Each test edits a fresh site copy before calling info.
 */
package com.rennero.upgrader;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.BaseProductInfo;
import com.rennero.upgrader.repo.BaseProductRepo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class BaseProductTest {

    /**
     * The tests replace the rpos7 value in the example site's ini to steer BaseProduct.discover to
     * another product.
     */
    private static final String INI = "WebReporter/dev_help/db_config.ini";

    private static String info() {
        BaseProduct baseProduct = BaseProduct.discover();
        BaseProductInfo info = new BaseProductRepo().getBaseProductInfo(baseProduct);
        // For the unedited site this returns "RPOS7 7.0.0.RC5 CUST-1001".
        return baseProduct.name() + " " + info.getBaseProductVersion() + " " + info.getCustomerId();
    }

    @Test
    public void hqReadsItsPropertiesFileOverOracle() throws Exception {
        try (TestSite site = new TestSite()) {
            // With the RPOS7 ini no longer naming rpos7, the HQ ini written next is expected to be
            // the one discovered.
            site.write(INI, site.read(INI).replace("rpos7", "none"));
            // The [backup] section repeats IPAddress with another host, so the read has to take
            // the [dbconfig] value to reach the database. The spaces around = check that keys and
            // values are trimmed.
            site.write("RenneRoHQ/dev_help/db_config.ini", "[dbconfig]\nPRODUCT_NAME = hq\nDatabase_Driver=oracle\nIPAddress=localhost\n"
                    + "PortNo=1521\nTns_Name=HQDB\nUser_Name = upgrader\nPassword=upgrader-pw\nds_enabled=\n[backup]\nIPAddress=backup-host\n");
            // The HQ version and customer id come from this table, which is appended to the seed
            // before any connection creates the database.
            site.write("database.sql", site.read("database.sql") + "CREATE TABLE view_gst_customer_details (customer_id VARCHAR(20),"
                    + " product_version VARCHAR(20));\nINSERT INTO view_gst_customer_details VALUES ('HQ-1', '3.2');\n");
            assertEquals("HQ 3.2 HQ-1", info());
        }
    }

    @Test
    public void deJoinsItsProductConfig() throws Exception {
        try (TestSite site = new TestSite()) {
            // DE shares the RPOS7 database and its customer, but its version comes from
            // gft_product_config.
            site.write(INI, site.read(INI).replace("rpos7", "de"));
            site.write("database.sql", site.read("database.sql") + "CREATE TABLE gft_product_config (gpc_crnt_verid VARCHAR(20));\n"
                    + "INSERT INTO gft_product_config VALUES ('6.0.12');\n");
            assertEquals("DE 6.0.12 CUST-1001", info());
        }
    }

    @Test
    public void dsEnabledTakesTheEncryptedCredentialsAndAWrongPasswordIsRefused() throws Exception {
        try (TestSite site = new TestSite()) {
            String ini = site.read(INI);
            // With ds_enabled=true and a wrong plain password, the test expects the secured pair
            // to be accepted by the database.
            site.write(INI, ini.replace("upgrader-pw", "wrong").replace("ds_enabled=false", "ds_enabled=true\n"
                    + "secured_user_name=wCUikjkAMQg9WJMPG0YYbg==\nsecured_password=wCClahaSBFjSqP8C3yVkBv=="));
            assertEquals("RPOS7 7.0.0.RC5 CUST-1001", info());

            // Removing the plain user and password lines altogether shows they are not read when
            // ds_enabled is true.
            site.write(INI, site.read(INI).replace("User_Name=upgrader\nPassword=wrong\n", ""));
            assertEquals("RPOS7 7.0.0.RC5 CUST-1001", info());

            // Back at ds_enabled=false with the wrong plain password, the seeded database refuses
            // the login and info throws.
            site.write(INI, ini.replace("upgrader-pw", "wrong"));
            assertThrows(RuntimeException.class, () -> info());
        }
    }
}
