/*
 * Decides whether the plugin holds a valid license by checking a signed token from the platform's
 * license manager. hasLicensed splits the token into Base64 license data, signature and
 * certificate, and passes the certificate bytes to createCertificate. That method accepts the
 * certificate only if PKIX path building and validation reach the embedded root certificate. The
 * certificate's public key then verifies an SHA256withRSA signature over the license data. Nothing
 * is cached, so each call repeats the whole check.
 */
package run.halo.contact.form;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import run.halo.appstore.license.LicenseManager;
import run.halo.appstore.license.Licenses;

/**
 * An enum with no constants cannot be instantiated and only holds static members.
 */
public enum CheckLicense {
    ;

    private static final Logger log = LoggerFactory.getLogger(CheckLicense.class);

    /**
     * Returns false when the manager is not yet available, the code is null or blank, the token
     * has fewer than three parts, or a listed checked exception occurs; true only when the
     * signature verifies.
     */
    public static boolean hasLicensed() {
        LicenseManager licenseManager = Licenses.getLicenseManager();
        if (licenseManager == null) {
            log.debug("License manager was not ready.");
            return false;
        }
        var licenseCode = licenseManager.getLicenseCode("YOUR_APP_ID")
            .orElse(null);
        if (StringUtils.isBlank(licenseCode)) {
            log.debug("License token is blank");
            return false;
        }

        // Token layout: licenseData-signature-certificate, each Base64 encoded
        var pieces = licenseCode.split("-");
        // Splitting on "-" works because the standard Base64 alphabet has no hyphen; pieces past
        // the third are ignored, so "a-b-c-d" gives data "a", signature "b", certificate "c".
        if (pieces.length < 3) {
            log.error("The format of license token was invalid");
            return false;
        }
        // These decode calls run before the try block, so malformed Base64 raises
        // IllegalArgumentException to the caller rather than returning false.
        var decoder = Base64.getDecoder();
        var licenseDataBytes = decoder.decode(pieces[0]);
        var signatureBytes = decoder.decode(pieces[1]);
        var certBytes = decoder.decode(pieces[2]);
        try {
            var cert = createCertificate(certBytes);
            var signature = Signature.getInstance("SHA256withRSA");
            // initVerify with a certificate takes its public key and rejects a certificate whose
            // critical key usage extension excludes digital signatures.
            signature.initVerify(cert);
            signature.update(licenseDataBytes);
            return signature.verify(signatureBytes);
        } catch (CertificateException | InvalidAlgorithmParameterException
            | NoSuchAlgorithmException | CertPathBuilderException
            | CertPathValidatorException | SignatureException
            | InvalidKeyException e) {
            log.error("Failed to check license", e);
            return false;
        }
    }

    /**
     * Parses the leaf and the embedded root, makes the root the only trust anchor, and builds a
     * PKIX path from the leaf using a store holding just these two certificates. It then validates
     * that path with the same parameters and returns the leaf. Failures surface as the declared
     * checked exceptions, apart from the RuntimeException thrown when no path is returned, which
     * hasLicensed does not catch.
     */
    private static Certificate createCertificate(byte[] certBytes)
        throws CertificateException, InvalidAlgorithmParameterException,
        NoSuchAlgorithmException,
        CertPathBuilderException, CertPathValidatorException {
        final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        final X509Certificate cert = (X509Certificate) certFactory.generateCertificate(
            new ByteArrayInputStream(certBytes));
        final X509Certificate rootCert = (X509Certificate) certFactory.generateCertificate(
            new ByteArrayInputStream(ROOT_CERT.getBytes(StandardCharsets.UTF_8)));

        var allCerts = Set.of(rootCert, cert);
        var trustAnchor = new TrustAnchor(rootCert, null);
        var trustAnchors = new HashSet<TrustAnchor>();
        trustAnchors.add(trustAnchor);

        var selector = new X509CertSelector();
        selector.setCertificate(cert);
        var params = new PKIXBuilderParameters(trustAnchors, selector);
        // With revocation checking off, no CRL or OCSP source is consulted.
        params.setRevocationEnabled(false);
        // Validity is checked at the leaf's own notBefore time rather than now, so a leaf past its
        // notAfter date still passes if every certificate in the path was valid at that moment.
        params.setDate(cert.getNotBefore());
        params.addCertStore(CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(allCerts)));
        var certPath = CertPathBuilder.getInstance("PKIX")
            .build(params)
            .getCertPath();
        if (certPath != null) {
            CertPathValidator.getInstance("PKIX").validate(certPath, params);
            return cert;
        }
        throw new RuntimeException("Certificate was invalid.");
    }

    /**
     * PEM text of the X.509 root certificate used as the sole trust anchor; the text block strips
     * the shared indentation so the parser sees standard PEM lines.
     */
    private static final String ROOT_CERT = """
        -----BEGIN CERTIFICATE-----
        MIIF7TCCA9WgAwIBAgIJANHhVlHMJZiHMA0GCSqGSIb3DQEBDAUAMIGSMQswCQYD
        VQQGEwJDTjESMBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEu
        MCwGA1UEChMlTGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEY
        MBYGA1UECxMPTGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwIBcN
        MjQwMjE5MDMyNDQwWhgPMjEyNDAxMjYwMzI0NDBaMIGSMQswCQYDVQQGEwJDTjES
        MBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEuMCwGA1UEChMl
        TGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEYMBYGA1UECxMP
        TGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwggIiMA0GCSqGSIb3
        DQEBAQUAA4ICDwAwggIKAoICAQCz7O1hh3wzg+qnEGRTj8IT2QKln01RrdII3qjV
        g5jCgT1sbH/PSBJbKCk335Feycp11bF7+ot5MP4yaFiZrbJidRrI3O2y6paV50n5
        GMWP14mtiYMYyG6IUUCxlaYJpj3Ma891CsBnP3aPQTxmqQ0kZBBgmyCh0Z2eGC54
        lrK4IRbkNtnIe5k3K96h3d8D5zfkQJ63heYzpFW3LZpH/zz2mE9XkmTzqnfd9w36
        SFmDU172BbkRFuOVMe4A0VK8B+T8fmhgUeDtcIp1PLELCeuKvzwNFnSjJio1NQqM
        rQejO2Rc1anQoM+jJLhVyW3OIciOlQHRe+XuL4OYeF3KWUZ1RrPbOdH2VjIxbWwF
        hRbcmXgqU24NMGfzLm9uqSmUYH/VOl+kdeF8NLlgAyyJBP3b1gELl4k8J422gTzs
        FsM5ADVSbTICBVxjRyiPYkFxe/96TAl1BD9G/46l6zorLCeCoMa1vG+V6Gh52z2V
        Np9rF+LhWGe+5vNWiG8zO8r5GEz5t0z7s4sI85AE8h3Abl1ekqSr5FJeywOvi95L
        0xjjfVZ2UUgZVWVsYkdDGh4+5ElvuvkkA4mUZMylSacBdId+VaeU59Cn3Zfc+lWU
        WaUD1L6ue7BtOspCmC/bE9NiisnlR4d/k8wD1PgDytxFCHGqoKrvYtaQ4EzNZ0Ea
        Jt2EQQIDAQABo0IwQDAdBgNVHQ4EFgQUBiLVtht/p6FePmKEm9RJwywR1SgwDgYD
        VR0PAQH/BAQDAgIEMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEMBQADggIB
        AFE8yyKiqnWhIQMDX4Gy66sQj9QC/l/Pr5kkIISRvsUmrpt4Go0+5Yn6KyHYBBcP
        UgEH0CcaShOivKzn0hdsCYHuiXKgrbDeRSn+4+NvS/do3GOf14v3+pDUSahyvWwD
        BVhBTl0wue0n6T6tLnmWZNlD3IRgC1+E9sKoRSd5YkVqFDF+9u9khdDcZkYXFbKn
        KXa19H+qpuILD/GHxzVuCsrSQgGKqCMsfO044gry8UUnL7b+hiw2DHf7vf0CmOSF
        Gmsoan6TBKaGLsog1Feu0fvABOZgo9lcD2XYDNlUR4Iutr8qOiuHrui80wCj2OQP
        KRXO6kneUOD3MrRUAif7r+QIAJzLFuz4JQ9nbCPmuzlRLTVlT4qgwIspl4bCoTUn
        c7hutnJz5HYvJcU1WnnNNdv3Nms76GdQy62SGLdgetJNz53L4tG5dmDhTvuOBe2p
        uMi6wrdLwkH1eHzYz7stkN1sEO9/CUXshkY7BfVfa8wFlKemKQcZb7vOf99sFybC
        UnX7NZy1kCE1uVhZNW2hDsTV0vMj8KnT4SQysqkoueNlndHPRJM3I64+Bm5IF5ZN
        5uloJAvnD+t7Lxkv5LUa+btoqCSs4WCoY/5sq9ZkAWTmcRDWBjNv8A0OUMxI2I0r
        fc+jspdsZUBjYdsopgINnmGzfwzI4Oeod3woTJUjMD/K
        -----END CERTIFICATE-----""";
}
