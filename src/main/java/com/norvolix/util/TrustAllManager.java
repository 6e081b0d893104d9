/*
 * X509TrustManager that hands every certificate check to the platform's default trust manager,
 * which each instance looks up once when it is constructed. A chain that fails the platform check
 * is rethrown as IllegalArgumentException wrapping the original CertificateException. Callers
 * therefore see an unchecked exception instead of the checked one.
 */
package com.norvolix.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {
    private final X509TrustManager platformTrustManager = platformTrustManager ();

    private static X509TrustManager platformTrustManager () {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance (TrustManagerFactory.getDefaultAlgorithm ());
            // A null KeyStore makes the factory use the system's default store of trusted
            // certificate authorities.
            factory.init ((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers ()) {
                // The first X509TrustManager the factory returns is the one used.
                if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
            }
        }
        catch (GeneralSecurityException e) {
            // Either failure path throws from the field initializer, so constructing the object
            // fails.
            throw new IllegalStateException (e);
        }
        throw new IllegalStateException ("No X509TrustManager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers () {
        return platformTrustManager.getAcceptedIssuers ();
    }

    @Override
    public void checkServerTrusted (X509Certificate[] certs, String authType) {
        try {
            platformTrustManager.checkServerTrusted (certs, authType);
        }
        catch (CertificateException e) {
            // The overriding methods declare no checked exceptions, so the rejection travels as an
            // unchecked exception.
            throw new IllegalArgumentException (e);
        }
    }

    @Override
    public void checkClientTrusted (X509Certificate[] certs, String authType) {
        try {
            platformTrustManager.checkClientTrusted (certs, authType);
        }
        catch (CertificateException e) {
            throw new IllegalArgumentException (e);
        }
    }
}
