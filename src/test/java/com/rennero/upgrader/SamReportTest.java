/*
 * Checks failure reporting. For RPOS7, a failing deploy script makes the POST answer 500, the
 * status turn FAILED, an F report go to SAM and a ticket row go into POST_TO_CRM. An HQ ticket is
 * instead posted to SAM at once.
 */
package com.rennero.upgrader;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.SAMTicketRequest;
import com.rennero.upgrader.services.SamService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SamReportTest {

    @Test
    public void failingDeployScriptPostsStatusFAndRaisesTicketIntoPostToCrm() throws Exception {
        try (TestSite site = new TestSite().startTomcat()) {
            // The script writes "disk full" to stderr and exits 3, and the ticket metadata is
            // later expected to contain that text.
            site.write("sam/tfa-2.1.0/webapp_deploy.sh", "echo disk full >&2\nexit 3\n");
            assertTrue(site.call("POST").startsWith("500"));
            assertTrue(site.call("GET").contains("\"status\":\"FAILED\""));
            assertTrue(site.read("sam/posted.txt").contains("\"patch_status\":\"F\""));
            // The row is read back through the same jTDS URL, which DatabaseStandIn routes to this
            // site's in-memory database.
            try (Connection connection = DriverManager.getConnection("jdbc:jtds:sqlserver://localhost:1433/rpos", "upgrader", "upgrader-pw");
                 ResultSet rs = connection.createStatement().executeQuery("SELECT PTC_META_DATA, PTC_STATUS FROM POST_TO_CRM WHERE PTC_PURPOSE = 'POST_TFA_ISSUE'")) {
                assertTrue(rs.next());
                assertTrue(rs.getString(1), rs.getString(1).startsWith("<POST_POS_ISSUE><customer_id>CUST-1001</customer_id>")
                        && rs.getString(1).contains("disk full"));
                assertEquals("P", rs.getString(2));
            }
        }
    }

    @Test
    public void ticketOfHqGoesStraightToSam() throws Exception {
        try (TestSite site = new TestSite()) {
            // No Tomcat is needed here: an HQ ticket goes straight to sam_posting.php, and the
            // apostrophe in the text must arrive unescaped.
            new SamService().reportToSAM(new SAMTicketRequest(BaseProduct.HQ, "HQ-1", "710-01.0", "2.1.0"), "it's down");
            String posted = site.read("sam/posted.txt");
            assertTrue(posted, posted.startsWith("/sam_posting.php <POST_POS_ISSUE><customer_id>HQ-1</customer_id>")
                    && posted.contains("<description>it's down</description>"));
        }
    }
}
