/*
 * Supplies the TrustManager that MagentaHttpClient hands to its HTTPS socket factory.
 */
package com.valmelia.booking.lib.network.http;

import javax.net.ssl.TrustManager;

public interface MagentaTrustManagerFactory {
    public TrustManager getManager();
}
