/*
 * Handles upgrade requests over HTTP. A POST starts an upgrade for the product named in the
 * "product" parameter, a GET reports that product's status, and servlet shutdown tears down the
 * upgrade service. Every call goes through the same UpgradeService.INSTANCE.
 */
package com.rennero.upgrader;

import com.rennero.upgrader.models.Product;
import com.rennero.upgrader.models.UpgradeType;
import com.rennero.upgrader.services.UpgradeService;
import com.rennero.upgrader.utils.HttpUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpgraderServlet extends HttpServlet {

    private UpgradeService upgradeService = UpgradeService.INSTANCE;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Product product = Product.fromName(request.getParameter("product"));
        // The upgrade runs only when initiate accepts the product, and this method writes nothing
        // to the response either way.
        if (upgradeService.initiate(product)) {
            upgradeService.upgrade(product, HttpUtils.getBaseUrl(request), UpgradeType.MINIMUM);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        upgradeService.getUpgradeStatus(Product.fromName(request.getParameter("product")), response);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Runs after the servlet's own teardown, so the service is destroyed last.
        upgradeService.destroy();
    }
}
