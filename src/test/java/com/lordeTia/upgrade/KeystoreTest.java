/*
 * Runs both imports of Keystore against an installation made in a temp directory and checks the
 * resulting trust store. It then shows that an unreadable certificate file fails the import. The
 * running JDK's keytool makes the key pairs and the PEM file.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeystoreTest {

    @TempDir
    Path dir;

    /**
     * Prepends the keytool path and fails with keytool's output as the message on a non-zero exit.
     */
    private void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = UpgradeTest.tool("keytool");
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, UpgradeTest.run(dir.resolve("keytool.txt"), command), Files.readString(dir.resolve("keytool.txt")));
    }

    @Test
    void importsCertificatesAndLordeTiaJksIntoInstallationCacerts() throws Exception {
        Path certificates = Files.createDirectories(dir.resolve("snow-mirror/data/certificates"));
        // importToCacerts skips a missing cacerts, so an empty PKCS12 store with the password
        // Keystore uses is created first.
        Path cacerts = Files.createDirectories(dir.resolve("jre/lib/security")).resolve("cacerts");
        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        try (OutputStream out = Files.newOutputStream(cacerts)) {
            empty.store(out, "changeit".toCharArray());
        }
        // A key pair entry: only its certificate is expected to reach cacerts, under the alias
        // lordetia.
        keytool("-genkeypair", "-keystore", dir.resolve("lordeTia.jks").toString(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret",
                "-alias", "lordetia", "-dname", "CN=lordetia", "-keyalg", "RSA");
        keytool("-genkeypair", "-keystore", dir.resolve("other.p12").toString(), "-storepass", "secret",
                "-alias", "other", "-dname", "CN=other", "-keyalg", "RSA");
        // Exported as PEM under the name Partner.pem, which Keystore turns into the alias partner.
        keytool("-exportcert", "-rfc", "-keystore", dir.resolve("other.p12").toString(), "-storepass", "secret",
                "-alias", "other", "-file", certificates.resolve("Partner.pem").toString());

        Keystore keystore = new Keystore(dir);
        keystore.importTrustedCertificates();
        keystore.importLordeTiaJksToCacerts();

        KeyStore trustStore = KeyStore.getInstance(cacerts.toFile(), "changeit".toCharArray());
        assertTrue(trustStore.isCertificateEntry("partner"));
        assertTrue(trustStore.isCertificateEntry("lordetia"));

        // Every regular file in the directory is parsed, so one text file makes the whole import
        // throw.
        Files.writeString(certificates.resolve("notes.txt"), "not a certificate");
        assertThrows(CertificateException.class, keystore::importTrustedCertificates);
    }
}
