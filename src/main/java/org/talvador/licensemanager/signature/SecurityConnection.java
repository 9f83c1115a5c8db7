/*
 * Holds one process-wide SSLContext that MethodsHTTPS applies to every connection after
 * loadCertificate has run. Before any loadCertificate call, getSSLContext returns null and
 * connections use default trust.
 */
package org.talvador.licensemanager.signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/*
 * Builds an SSL context that trusts only the loaded server certificate
 */
public class SecurityConnection
{
    private static SSLContext sslContext;

    public static void loadCertificate(InputStream inputStream)
    {
        try
        {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate certificate;
            try
            {
                certificate = certificateFactory.generateCertificate(inputStream);
            }
            finally
            {
                // The stream is closed here even when parsing fails, so callers need not close it.
                inputStream.close();
            }

            /*
             * Create an empty KeyStore
             */
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initializes an empty store, which setCertificateEntry requires.
            keyStore.load(null, null);

            /*
             * Put the certificate into the KeyStore
             */
            keyStore.setCertificateEntry("ca", certificate);

            /*
             * Create a TrustManager that trusts the certificates in the KeyStore
             */
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is presented, and null
            // randomness uses the default source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        }
        catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException ignored)
        {
            return;
        }

    }

    public static SSLContext getSSLContext()
    {
        return sslContext;
    }
}
