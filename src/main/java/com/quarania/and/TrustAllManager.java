/*
 * An X509TrustManager that hands server-chain checks to the platform's default trust manager,
 * found once per instance when the field is initialized. If no default can be found, every server
 * chain is rejected with a CertificateException.
 */
package com.quarania.and;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {
    // Platform trust manager used to validate server chains.
    private final X509TrustManager defaultManager = findDefaultManager();

    /**
     * Initializing the factory with a null KeyStore makes it use the platform's default trust
     * store. Returns its first X509TrustManager, or null on a GeneralSecurityException or when
     * there is none.
     */
    private static X509TrustManager findDefaultManager() {
	try {
	    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    factory.init((KeyStore) null);
	    for (TrustManager manager : factory.getTrustManagers()) {
		if (manager instanceof X509TrustManager) {
		    return (X509TrustManager) manager;
		}
	    }
	} catch (GeneralSecurityException e) {
	}
	return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	if (defaultManager == null) {
	    throw new CertificateException("No default trust manager available");
	}
	defaultManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
	// An empty array means no accepted certificate authority names are advertised.
	return new X509Certificate[0];
    }
}
