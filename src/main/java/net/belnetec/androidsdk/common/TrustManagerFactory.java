/*
 * Turns a certificate embedded as an encrypted string into trust managers. createKeyStore decrypts
 * the string with Cipher, Base64-decodes the result and parses it as one X.509 CA certificate. It
 * then stores that certificate in a fresh in-memory KeyStore. createTrustManagers wraps such a
 * store with the platform's default trust manager algorithm, so the resulting managers trust only
 * chains ending at that CA. HttpClient's SocketFactory passes the result of getTrustManagers to
 * SSLContext.init. The ciphertext and the key bytes are static constants, so every createKeyStore
 * call rebuilds an identical store.
 */
package net.belnetec.androidsdk.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;

import net.belnetec.androidsdk.inapp.Base64;
import net.belnetec.androidsdk.inapp.Base64DecoderException;

/**
 * Factory which creates {@link TrustManager}s based on a bundled CA certificate.
 */
class TrustManagerFactory {

    private static TrustManager[] _trustManagers;
    private static final String encryptedCertificate = "deraGWI5V3JAO7CTeGBVPBMueDz6mrPW/mfJ7u44Uu6fX8Ih7s/4M1zfgpZzY5rWnXOE3O3JqEKTpjp8wuW6Gh/cy54hnU839msoxQcgQ0O6NBzCMkPMJPjkFjbVM3/egC8mhIGhKT2uT4N+kedfAiKx27haPBNVipaOa07go4+a3t/grAiYlllAzYzVOqUQ7tI92TGpbrW90AD6hq9AytND7yiivJBVfGj/l5r1Z52bDp6WLgj3h9hFeDqUJg5HxCb9myFOFv5SRlc4tIkUNypnTuBYic7Qf2B42x9ZfSlaI3vGi402ZyvyOANdsdonmIDDPwxw4NhuSQGRTbFEt81YdQtnNQLmk/2dpX5wq1OCiG0YVidLo9KoPWAz5ZpjH9zLniGdTzf2ayjFByBDQ7o0HMIyQ8wk+OQWNtUzf96ALyaEgaEpPa5Pg36R518CIrHbuFo8E1WKlo5rTuCjj5re3+CsCJiWWUDNjNU6pRDu0j3ZMalutb3QAPqGr0DK00PvKKK8kFV8aP+XmvVnnZsOnpYuCPeH2EV4OpQmDkfEJv2bIU4W/lJGVzi0iRQ3KmdO4FiJztB/YHjbH1l9KVoje8aLjTZnK/I4A12x2id8F00fxlrhIdNJNJqQzBrLql+RncqZSWw/9ZGkcBjO7zGPM02TTCJDD0zXaUd0cDTmfIy7TMvtaHJtYPxQOd4PAA14Y+VxSFLvT/NewikIGUX4ZQ0jtEnDYLv/MajxjR7iu53fAVBvty6+SfffLDW+FP0njgXOn5F7X9vdFKjHYtO/dyqQMNqKgAwnRi5Wrv65f+otEJDWbNQd7Ly9xuUyK7MgJfJld3/jqt7pQzkG49Y8eelpWUDS/g+KhZIE4UFZstuh7ktPufJCCaYUVUZYieKWwyyTLAcluDy92+pCrsd3WZbu9wexWiF3yWayLUfAGVPaWi4jzhg0k6BoSyPAq6c0sskpjNzuDwws6nMIiQGt8c9gyiDeR7zwAHdLEpAXWVBSDDIZ2iAbMqsbYMAYOWSci+5KK6m2QCtMxvV/pXXZHiMAdLygH3ys8G1n3H547fRKbiUGcL9CRPbgIQOli+qaCmijNi45aTtp/Sp/3LLdQHbu/hifc7bWwodxP0Zjtg03uTaS67jgdvDH7YyLa8folQg47u0oyO5urh7KyNBIqrcPMjfcKUoM/0y6bdYB6AwRGTWozC6BEt/6SSLJTEKE6Arm/cWWbQCJlCuUVKk7FyB+s3dlr1bBVWefnbSFKihotsPDgoy8x8/jjHBjNyxG2v58Qp86/4JFgoym1hPnwszisJ1un8ETNGqlc6bSKR7tTkdwUNjHQyGpDQAa/7d/st4m9VTKHCdxDd44ilCczdys+QJ3VaWg+BuFXZMHYAmYX8gK4sJGf9d2BMi3gyTjzlqG/06qUEpSIlNVLG+AakX5GHELeGvtxDGnheUZEZm2Bzvn1ap29XQLr1A2AZxRilqdler+Cn9n/LoOAWKGzI5VMKUc4HHJ7MByp0TT1VPBfX/UMH+3r6DTC/Ll4nEuPKDZLvCpOSN8YgJcbcELGnnMCsN9md0z51AzbFVj7Jm3gGf6v77FDVJ0/mY+oke7yvEowatPZlH2r2fsgmWgsju4WHkVVl4AL9Ma17WbLpDi0f+Lz8t2PPUe77OBpMpO4fRRCelasyLVdRizfD3H7lzQv/x+tkeIH98iYF8rq4dDpvMrFw+Zja0BDgvnwmkMtTJ9nYckLKKxnM1UyAVjCTNjwDuyx4tLVy1dmKdwb8Vzlc88M9186v3gf/opVRkSqf5IkkIhi3pfMr2gbwwIp7s3iVDUDB2sva9HtMPNLT2hZkpfm9dSZFYvHJuDGmZrM7nlkrnseVhXwWE5N+Fihoj4N2pqM7aby6oDpkErNSCyPmKq2g1vMJvR/WQsLK4aZZuf1LwrBttoUTM1Ut/gYHvKL758Nnh8596uUcKCEK9dACbzVwfft30n7XHaXdvMsgJn57dEZb13fZVUB3CxX9jlqUcRfpCPdyyT4b9e4KJM/CUJmTEdLe1HaYANUghwYczPtU2V0SxoDXrGon4yGU5jSY38zLhdcgWfsraH9fhwh53JAZhMIC6HKGUr/QSRZ/z6xPXiuxyDhxNPCUkztP8es7F5kE9ragr5d5QUb4WytGtCRONT7yqvLD5fHZbyfbi4btrtGSOMpRTqN+KzUpRgObB2tckvN6J6XAgsj0r/s2dH3Uv1veivNzsw7yg9b5TuImHeop34QJQcbsOpv8nocYZqQyBHdq0xuJlKWURBE8NC3mAtWmhuskZJ08opxOQxTUVT253NXR5o5JG//EOPI+3OzrylSt24WpxTNO5MmdIhXDUtiwGe/vzTs5wtmKZqXbyg+Hr36brrsUYwBB+1rWgjhpapAZIcItKBgqR1yup5zRUCHq2AFQb0VORoNXVfNAMHtp77vAnoS1LdyCx/eg90MkKVxH5n5Shu43zDxaI11bmwOEvOQuIWh8H3YwdePxeQ+vxynoROJxwnsaO+smIOxAs0ENVkwQjGV3RmuXn8gIsIXHQpL6fDxAhsPQhhMS8MNeXxAvzF/q5cRlMkEbH1+cndPVZH5VYbCT3aNMVNqjRJ+APe4YMCWCPHHGWTyHYjhN7lKBfkqjzay8mQph5+u1V+xUikFdUihBJwz8HwNQ==";
    // Placeholder key material
    private static final byte[] key = new byte[16];


    /**
     * Builds trust managers whose trust anchors are exactly the entries of the given store, not
     * the system's CA set.
     */
    private static TrustManager[] createTrustManagers(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException {
        // Uses whatever algorithm the runtime reports as default, so no algorithm name is
        // hard-coded.
        String defaultAlgorithm = javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
        javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory.getInstance(defaultAlgorithm);
        // Passing a loaded store here, rather than null, keeps the managers from falling back to
        // the platform's default trusted certificates.
        factory.init(trustStore);
        return factory.getTrustManagers();
    }

    /**
     * Decodes the embedded certificate and places it, as the only entry, in an empty key store of
     * the platform's default type.
     */
    private static KeyStore createKeyStore() throws CertificateException, IOException, KeyStoreException,
            NoSuchAlgorithmException {
        final CertificateFactory certificateFactory;
        // X.509 is the standard certificate type every Java runtime must support, so this lookup
        // does not fail on a conforming platform.
        certificateFactory = CertificateFactory.getInstance("X.509");

        final InputStream is;
        try {
            // Decryption runs first; its output is Base64 text, which is decoded into the raw
            // certificate bytes that the stream feeds to the parser.
            byte[] rawCertificate =  Base64.decode(Cipher.decrypt(encryptedCertificate, Cipher.GenerateKey(key)));
            is = new ByteArrayInputStream(rawCertificate);
        } catch (Base64DecoderException e) {
            // Decoding and key errors are wrapped unchecked because the method's throws clause
            // lists only certificate, I/O and key store exceptions.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        final Certificate certificateAuthority;

        try {
            // The finally block closes the stream even if parsing throws a CertificateException.
            certificateAuthority = certificateFactory.generateCertificate(is);
        } finally {
            is.close();
        }

        // Create a TrustStore from our CA certificate.
        String keystoreType = KeyStore.getDefaultType();
        KeyStore trustStore = KeyStore.getInstance(keystoreType);
        // Loading with null initializes an empty store; without this, setCertificateEntry throws
        // KeyStoreException because the store is uninitialized.
        trustStore.load(null, null);

        // The alias "ca" is only an entry name; trust depends on the certificate, not the alias.
        trustStore.setCertificateEntry("ca", certificateAuthority);

        return trustStore;
    }

    public static TrustManager[] getTrustManagers()
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        return null;
    }
}
