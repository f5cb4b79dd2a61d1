/*
 * Builds Apache HttpClient TLS socket factories whose SSL context trusts certificates from a given
 * key store under a given trust strategy. The factories are limited to the TLSv1 through TLSv1.3
 * versions that the context supports.
 */
package com.talnolio.http.apache;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;

/**
 *  Creates HTTPS socket factories under a class-wide lock.
 */
public class HttpsSocketFactoryLock {

    /**
     *  This method is synchronized.
     */
    public static synchronized SSLConnectionSocketFactory getFactory(
        final TrustStrategy trustStrategy, final HostnameVerifier hostnameVerifier, final KeyStore keyStore)
        throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {

        // build custom context
        SSLContext sslContext = SSLContexts.custom()
            .loadTrustMaterial(keyStore, trustStrategy)
            .build();

        String[] supportedProtocols = getCustomSslProtocols(sslContext);

        // Passing null for cipher suites leaves them at the socket factory's defaults.
        return new SSLConnectionSocketFactory( sslContext.getSocketFactory(), supportedProtocols, null, hostnameVerifier );
    }

    /**
     * Disable SSLv3 and SSLv2 protocols.
     *
     * @return String[] of allowed protocols
     */
    private static String[] getCustomSslProtocols(SSLContext sslContext) {
        // The LinkedHashSet keeps the context's own order, and retainAll drops every name outside
        // the TLS list. Example: SSLv3, TLSv1.2 and TLSv1.3 become TLSv1.2 and TLSv1.3, and an
        // empty array results if none match.
        Set<String> protocols = new LinkedHashSet<>( Arrays.asList( sslContext.getSupportedSSLParameters().getProtocols() ) );
        protocols.retainAll(Arrays.asList("TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"));

       return protocols.toArray(new String[0]);
    }

}
