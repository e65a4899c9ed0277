/*
 * Collects certificates into an alias-to-certificate map, either from the files of
 * snow-mirror/data/certificates or from the entries of lordeTia.jks. The map goes to
 * importToCacerts, which writes the certificates into jre/lib/security/cacerts as trusted
 * certificate entries. Each import reads all its sources before cacerts is opened, so a source
 * that fails to read leaves cacerts as it was. A missing certificates directory, keystore or
 * cacerts is only logged.
 */
package com.lordeTia.upgrade;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports certificates into the trust store of the installation's own Java, jre/lib/security/cacerts.
 */
public class Keystore {

    private static final Logger logger = LoggerFactory.getLogger(Keystore.class);
    private static final char[] CACERTS_PASSWORD = "changeit".toCharArray();

    private final Path cacerts;
    private final Path certificatesDir;
    private final Path lordeTiaJks;

    public Keystore(Path rootDir) {
        this.cacerts = rootDir.resolve("jre").resolve("lib").resolve("security").resolve("cacerts");
        this.certificatesDir = rootDir.resolve("snow-mirror").resolve("data").resolve("certificates");
        this.lordeTiaJks = rootDir.resolve("lordeTia.jks");
    }

    /**
     * Imports each certificate of each file (PEM or DER) in snow-mirror/data/certificates, under
     * an alias made from the file's name.
     */
    public void importTrustedCertificates() throws IOException, GeneralSecurityException {
        if (!Files.isDirectory(certificatesDir)) {
            logger.info("Not importing trusted certificates. {} does not exist.", certificatesDir);
            return;
        }
        // Insertion order keeps the files' order for import and logging. A later file with the
        // same alias replaces the earlier certificate in the map.
        Map<String, Certificate> certificates = new LinkedHashMap<>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        try (DirectoryStream<Path> files = Files.newDirectoryStream(certificatesDir, Files::isRegularFile)) {
            for (Path file : files) {
                try (InputStream in = Files.newInputStream(file)) {
                    // Copied into a list so the certificates can be taken by index; one file may
                    // hold several, such as a PEM chain.
                    List<Certificate> fileCertificates = new ArrayList<>(factory.generateCertificates(in));
                    if (fileCertificates.isEmpty()) {
                        // An empty result and a parse error inside generateCertificates both end
                        // the whole import as a CertificateException.
                        throw new CertificateException("No certificate in " + file);
                    }
                    // The last extension is cut and the rest lowercased: Partner.pem gives partner
                    // and a.b.pem gives a.b. A ca.crt holding three certificates gives ca, ca-1
                    // and ca-2.
                    String alias = file.getFileName().toString().replaceFirst("\\.[^.]*$", "").toLowerCase();
                    for (int i = 0; i < fileCertificates.size(); i++) {
                        certificates.put(i == 0 ? alias : alias + "-" + i, fileCertificates.get(i));
                    }
                }
            }
        }
        importToCacerts(certificates);
    }

    /**
     * Imports the certificate of each entry of lordeTia.jks under the entry's alias.
     */
    public void importLordeTiaJksToCacerts() throws IOException, GeneralSecurityException {
        if (!Files.exists(lordeTiaJks)) {
            logger.info("Not importing {}. It does not exist.", lordeTiaJks);
            return;
        }
        KeyStore jks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(lordeTiaJks)) {
            // Without a password only the certificates can be read, and they are all that is needed.
            jks.load(in, null);
        }
        Map<String, Certificate> certificates = new LinkedHashMap<>();
        for (String alias : Collections.list(jks.aliases())) {
            // For a key pair entry this is the first certificate of its chain, so key pairs
            // contribute their public certificate.
            certificates.put(alias, jks.getCertificate(alias));
        }
        importToCacerts(certificates);
    }

    private void importToCacerts(Map<String, Certificate> certificates) throws IOException, GeneralSecurityException {
        if (!Files.exists(cacerts)) {
            logger.info("Not importing certificates {}. {} does not exist.", certificates.keySet(), cacerts);
            return;
        }
        // The store type is taken from the file's content, and the fixed password is used to load
        // it.
        KeyStore trustStore = KeyStore.getInstance(cacerts.toFile(), CACERTS_PASSWORD);
        for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
            logger.info("Importing certificate {} to {}", entry.getKey(), cacerts);
            // An existing trusted certificate entry under the same alias is overwritten.
            trustStore.setCertificateEntry(entry.getKey(), entry.getValue());
        }
        // The whole store is written back over cacerts with the same password, after the stream
        // has truncated the file.
        try (OutputStream out = Files.newOutputStream(cacerts)) {
            trustStore.store(out, CACERTS_PASSWORD);
        }
    }
}
