/*
 * Edits a server.xml text in a temp directory and compares the result with the exact expected
 * text. The fixture holds a commented-out SSL connector, a self-closing connector, a connector
 * with SSLHostConfig but no SSLEnabled, and a multi-line SSL connector. Only the last one may
 * change.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerXmlTest {

    private static final String SERVER_XML = "<Server>\n"
            + "  <!-- <Connector SSLEnabled=\"true\"><SSLHostConfig protocols=\"TLSv1\"/></Connector> -->\n"
            + "  <Connector port=\"8080\"/>\n"
            + "  <Connector port=\"8081\"><SSLHostConfig protocols=\"TLSv1\"/></Connector>\n"
            + "  <Connector port=\"8443\"\n      SSLEnabled=\"true\">\n"
            + "    <SSLHostConfig protocols='TLSv1' certificateVerification=\"none\">\n    </SSLHostConfig>\n  </Connector>\n"
            + "</Server>\n";

    @TempDir
    Path dir;

    @Test
    void setsSslConfigOnSslConnectors() throws IOException {
        Path xml = dir.resolve("server.xml");
        Path json = dir.resolve("sslConfig.json");
        Files.writeString(xml, SERVER_XML);
        // sslConfig.json does not exist yet, so the file must come back unchanged.
        new ServerXml(xml, json).upgrade();
        assertEquals(SERVER_XML, Files.readString(xml));

        // In JSON the ciphers value is HIGH:!aNULL&", which tests the escaping of & and ".
        // protocols replaces a single-quoted value, and ciphers is appended.
        Files.writeString(json, "{\"protocols\": \"TLSv1.2+TLSv1.3\", \"ciphers\": \"HIGH:!aNULL&\\\"\"}");
        new ServerXml(xml, json).upgrade();
        assertEquals(SERVER_XML.replace("protocols='TLSv1' certificateVerification=\"none\">",
                "protocols=\"TLSv1.2+TLSv1.3\" certificateVerification=\"none\" ciphers=\"HIGH:!aNULL&amp;&quot;\">"), Files.readString(xml));
    }

    @Test
    void missingFile() throws IOException {
        Path xml = dir.resolve("server-https.xml");
        new ServerXml(xml, dir.resolve("sslConfig.json")).upgradeConnectorsIfExists();
        assertFalse(Files.exists(xml));
        // The same missing file that upgradeConnectorsIfExists passes over is an error for
        // upgrade.
        assertThrows(IOException.class, () -> new ServerXml(xml, dir.resolve("sslConfig.json")).upgrade());
    }
}
