/*
 * Wraps the platform's default X509 trust manager, which checks server chains against the system
 * trust anchors. Accepted issuers come from it as well. A rejected chain is logged in full and
 * rethrown as a CertificateException with the original message. If building the default manager
 * fails, the error is logged and getManager returns null.
 */
package com.valmelia.booking.lib.network.http;

import com.google.inject.Inject;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DefaultTrustManagerFactory implements MagentaTrustManagerFactory {

	private static final String TAG = StringUtilities.tag(DefaultTrustManagerFactory.class);

	private TrustManager manager;

	@Inject
	private DefaultTrustManagerFactory() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trust anchors.
			tmf.init((KeyStore) null);
			// Takes the first manager the factory returns and casts it to X509TrustManager.
			final X509TrustManager defaultManager = (X509TrustManager) tmf.getTrustManagers()[0];
			this.manager = new X509TrustManager() {

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return defaultManager.getAcceptedIssuers();
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					try {
						defaultManager.checkServerTrusted(chain, authType);
                    } catch (Exception ex) {
						StringBuilder builder = new StringBuilder();
						builder.append("trust manager error:");
						for (int i = 0; i < chain.length; i++) {
							builder.append("\nCertificate ");
							builder.append(i);
							builder.append(":\n");
							builder.append(chain[i].toString());
						}
						ApplicationLog.e(TAG, builder.toString(), ex);
						throw new java.security.cert.CertificateException("wrong certificate " + ex.getMessage());
					}
				}
			};
		} catch (Exception ex) {
			// Setup failed, so the manager field stays null.
			ApplicationLog.w(TAG, ex);
		}
	}

	public TrustManager getManager() {
		return manager;
	}

}
