/*
 * Upgrades a servlet 3.0 web.xml whose root tag spans several lines and checks the exact text,
 * twice in a row.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebXmlTest {

    @TempDir
    Path dir;

    @Test
    void movesWebAppToServletSixKeepingEntries() throws Exception {
        Path xml = dir.resolve("web.xml");
        // The body after the root tag must come through untouched.
        String body = "\n  <security-constraint><url-pattern>/*</url-pattern></security-constraint>\n</web-app>\n";
        Files.writeString(xml, "<?xml version=\"1.0\"?>\n<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\"\n"
                + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "  xsi:schemaLocation=\"http://java.sun.com/xml/ns/javaee http://java.sun.com/xml/ns/javaee/web-app_3_0.xsd\"\n"
                + "  version=\"3.0\">" + body);
        // Same layout as the input with only the four attribute values changed, since setAttribute
        // replaces values in place.
        String expected = "<?xml version=\"1.0\"?>\n<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\"\n"
                + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "  xsi:schemaLocation=\"https://jakarta.ee/xml/ns/jakartaee https://jakarta.ee/xml/ns/jakartaee/web-app_6_0.xsd\"\n"
                + "  version=\"6.0\">" + body;
        new WebXml(xml).upgrade();
        assertEquals(expected, Files.readString(xml));
        // A second run must give the same text, because existing attributes are replaced and never
        // added again.
        new WebXml(xml).upgrade();
        assertEquals(expected, Files.readString(xml));
    }
}
