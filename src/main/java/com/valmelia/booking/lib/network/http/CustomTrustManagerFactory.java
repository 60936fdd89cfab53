/*
 * Builds a trust manager that pins the first server certificate it sees. On each server check it
 * loads a keystore file from the app's files directory. If the file has no entry under the alias,
 * the leaf certificate is saved and the handshake goes on. Otherwise the handshake fails unless
 * the leaf's public key equals the saved one. Failures to read or write the file are logged rather
 * than thrown, except for an alias lookup on an unusable store.
 */
package com.valmelia.booking.lib.network.http;

import android.content.Context;

import com.google.inject.Inject;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManagerFactory implements MagentaTrustManagerFactory {

	private static final String TAG = StringUtilities.tag(CustomTrustManagerFactory.class);

	/**
	 * The single saved entry lives under this file name and alias; changing either loses the saved
	 * certificate, and the next handshake saves a new one.
	 */
	private static final String KEYSTORE_FILENAME = "local_keystore";
	private static final String KEYSTORE_PASSWORD = "password";
	private static final String KEYSTORE_ALIAS = "alias";


	private TrustManager manager;

	@Inject
	private CustomTrustManagerFactory(final Context context) {

		// Built once, with the context captured so each check can find the files directory.
		this.manager = new X509TrustManager() {

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// The leaf certificate is chain[0], the first element of the server's chain.
				X509Certificate cert = getCert(chain);
				if (cert != null) {
					// The store is read from the file on every check, so a certificate saved by an
					// earlier handshake is seen.
					KeyStore localKeyStore = loadLocalKeyStore(context);
					try {
						// KeyStore throws KeyStoreException here if loading failed and left the
						// store uninitialized; the catch below turns that into a failed handshake.
						if (localKeyStore.containsAlias(KEYSTORE_ALIAS)) {
							Certificate localCert = localKeyStore.getCertificate(KEYSTORE_ALIAS);
							ApplicationLog.i(TAG, "certificate loaded");
							try {
								// The saved certificate is pinned by its key: the server must present the same key.
								if (!localCert.getPublicKey().equals(cert.getPublicKey())) {
									throw new CertificateException("server key differs from the saved one");
								}
								ApplicationLog.i(TAG, "certificate is ok");
							} catch (Exception ex) {
								// The whole chain is logged before rethrowing, so the presented
								// certificates can be compared with the saved one.
								StringBuilder builder = new StringBuilder();
								builder.append("trust manager error:");
								for (int i = 0; i < chain.length; i++) {
									builder.append("\nCertificate ");
									builder.append(i);
									builder.append(":\n");
									builder.append(chain[i].toString());
								}
								ApplicationLog.e(TAG, builder.toString(), ex);
								throw new CertificateException("wrong certificate " + ex.getMessage());
							}
						} else {
							ApplicationLog.i(TAG, "no saved certificate");
							// First contact: the presented certificate is stored and accepted.
							saveToStore(localKeyStore, cert, context);
						}
					} catch (KeyStoreException e) {
						ApplicationLog.w(TAG, e);
						throw new CertificateException("local key store unavailable", e);
					}
				} else {
					ApplicationLog.w(TAG, "server certificate is null");
				}
			}
		};
	}

	/**
	 * Adds the entry, then writes the whole store to the file. Every failure is only logged, so
	 * the handshake still succeeds with nothing saved, and the next handshake saves again.
	 */
	private void saveToStore(KeyStore store, X509Certificate cert, Context context) {
		try {
			store.setCertificateEntry(KEYSTORE_ALIAS, cert);
			File rootDir = context.getFilesDir();
			File localTrustStoreFile = new File(rootDir, KEYSTORE_FILENAME);
			FileOutputStream out = new FileOutputStream(localTrustStoreFile);
			store.store(out, KEYSTORE_PASSWORD.toCharArray());
			ApplicationLog.i(TAG, "certificate saved");
		} catch (KeyStoreException e) {
			ApplicationLog.w(TAG, e);
		} catch (FileNotFoundException e) {
			ApplicationLog.w(TAG, e);
		} catch (NoSuchAlgorithmException e) {
			ApplicationLog.w(TAG, e);
		} catch (CertificateException e) {
			ApplicationLog.w(TAG, e);
		} catch (IOException e) {
			ApplicationLog.w(TAG, e);
		}
	}

	private X509Certificate getCert(X509Certificate[] chain) {
		if (chain != null) {
			int count = chain.length;
			if (count > 0) {
				return chain[0];
			}
		}
		return null;
	}

	/**
	 * Returns a store filled from the file if it exists, otherwise an empty one. Load errors are
	 * only logged, so the store may come back uninitialized.
	 */
	private KeyStore loadLocalKeyStore(Context context) {

		KeyStore keyStore = null;
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			File rootDir = context.getFilesDir();
			File storeFile = new File(rootDir, KEYSTORE_FILENAME);
			if (storeFile.exists()) {
				loadKeyStoreFromFile(keyStore, storeFile);
				ApplicationLog.i(TAG, "local key store loaded");
			} else {
				// Loading from a null stream initializes a new, empty store.
				loadKeyStore(keyStore, null);
			}
		} catch (KeyStoreException e) {
			ApplicationLog.w(TAG, e);
		}
		return keyStore;
	}

	private void loadKeyStore(KeyStore keyStore, InputStream fis) {
		try {
			keyStore.load(fis, KEYSTORE_PASSWORD.toCharArray());
		} catch (IOException e) {
			ApplicationLog.w(TAG, e);
		} catch (NoSuchAlgorithmException e) {
			ApplicationLog.w(TAG, e);
		} catch (CertificateException e) {
			ApplicationLog.w(TAG, e);
		}
	}

	private void loadKeyStoreFromFile(KeyStore keyStore, File storeFile) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(storeFile);
			loadKeyStore(keyStore, fis);
		} catch (FileNotFoundException e) {
			ApplicationLog.w(TAG, e);
		} finally {
			// Closing in finally releases the file even when loading fails.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					ApplicationLog.w(TAG, e);
				}
			}
		}
	}

	public TrustManager getManager() {
		return manager;
	}

}
