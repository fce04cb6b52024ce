/*
 * Builds the payment server endpoints once, when the class loads, by appending fixed paths to the
 * service URL. A later change to that URL does not reach these constants.
 */
package app.iab;

import app.iab.event.ServerConfig;

class PayUrls {

    static final String initUrl =
            ServerConfig.getServiceUrl() + "/pay/init";

    static final String keyUrl =
            ServerConfig.getServiceUrl() + "/pay/key";

    static final String receiptUrl =
            ServerConfig.getServiceUrl() + "/pay/receipt";

    static final String subscriptionCheckUrl =
            ServerConfig.getServiceUrl() + "/pay/subscription/check";

    static final String restoreFailUrl = ServerConfig.getServiceUrl() + "/pay/fail/restore";
}
