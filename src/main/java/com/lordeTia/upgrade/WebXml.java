/*
 * Rewrites the xmlns, xmlns:xsi, xsi:schemaLocation and version attributes of each web-app start
 * tag through ServerXml's text helpers. The rest of the file stays as it is. Missing attributes
 * are appended and present ones are replaced in place, so a second run gives the same text.
 */
package com.lordeTia.upgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the web-app root of conf/web.xml to the Jakarta EE namespace and servlet schema 6.0 of
 * the new Tomcat. The file is edited as text, so everything else in it stays as it is.
 */
public class WebXml {

    private static final Logger logger = LoggerFactory.getLogger(WebXml.class);
    private static final Pattern WEB_APP = Pattern.compile("<web-app\\b[^>]*>");
    private static final String NAMESPACE = "https://jakarta.ee/xml/ns/jakartaee";

    private final Path webXml;

    public WebXml(Path webXml) {
        this.webXml = webXml;
    }

    public void upgrade() throws IOException {
        // A missing file is an error here, while ServerXml.upgradeConnectorsIfExists only logs it.
        if (!Files.exists(webXml)) {
            throw new IOException("File does not exist: " + webXml);
        }
        logger.info("Upgrading {} to servlet schema 6.0", webXml);
        Files.writeString(webXml, ServerXml.replaceAll(WEB_APP, Files.readString(webXml), tag -> {
            tag = ServerXml.setAttribute(tag, "xmlns", NAMESPACE);
            tag = ServerXml.setAttribute(tag, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            tag = ServerXml.setAttribute(tag, "xsi:schemaLocation", NAMESPACE + " " + NAMESPACE + "/web-app_6_0.xsd");
            // Example: version="3.0" becomes version="6.0" in the same place, keeping the line
            // breaks between attributes.
            return ServerXml.setAttribute(tag, "version", "6.0");
        }));
        logger.info("Finished.");
    }
}
