/*
 * Reads sslConfig.json into a JSONObject and finds each comment and Connector element of
 * server.xml by regex. For each connector whose start tag has SSLEnabled true, every SSLHostConfig
 * start tag inside gets one setAttribute call per JSON key. upgrade requires server.xml while
 * upgradeConnectorsIfExists tolerates its absence; both leave the file untouched when the JSON is
 * missing.
 */
package com.lordeTia.upgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the TLS settings of conf/sslConfig.json on the SSLHostConfig of each SSL connector of a
 * server.xml. The file is edited as text, so everything else in it stays as it is.
 */
public class ServerXml {

    private static final Logger logger = LoggerFactory.getLogger(ServerXml.class);
    // A comment is matched too, so that the connectors inside it are left alone.
    private static final Pattern CONNECTOR = Pattern.compile("<!--.*?-->|<Connector\\b[^>]*?(/>|>.*?</Connector>)", Pattern.DOTALL);
    /**
     * Anchored at the start, so a matched comment never passes and is returned unchanged; [^>]*
     * keeps the search inside the Connector start tag.
     */
    private static final Pattern SSL_ENABLED = Pattern.compile("^<Connector\\b[^>]*\\sSSLEnabled\\s*=\\s*[\"']true[\"']");
    private static final Pattern SSL_HOST_CONFIG = Pattern.compile("<SSLHostConfig\\b[^>]*>");

    private final Path xml;
    private final Path sslConfigJson;

    public ServerXml(Path xml, Path sslConfigJson) {
        this.xml = xml;
        this.sslConfigJson = sslConfigJson;
    }

    public void upgrade() throws IOException {
        if (!Files.exists(xml)) {
            throw new IOException("File does not exist: " + xml);
        }
        upgradeConnectors();
    }

    public void upgradeConnectorsIfExists() throws IOException {
        if (!Files.exists(xml)) {
            logger.info("Not upgrading {}. It does not exist.", xml);
            return;
        }
        upgradeConnectors();
    }

    private void upgradeConnectors() throws IOException {
        if (!Files.exists(sslConfigJson)) {
            logger.info("Not upgrading the connectors of {}. {} does not exist.", xml, sslConfigJson);
            return;
        }
        logger.info("Upgrading the connectors of {} with {}", xml, sslConfigJson);
        JSONObject sslConfig = new JSONObject(Files.readString(sslConfigJson));
        Files.writeString(xml, replaceAll(CONNECTOR, Files.readString(xml), connector ->
                SSL_ENABLED.matcher(connector).find() ? replaceAll(SSL_HOST_CONFIG, connector, tag -> {
                    for (String key : sslConfig.keySet()) {
                        // Non-string JSON values are written as their text, so a number 3 becomes
                        // "3".
                        tag = setAttribute(tag, key, sslConfig.get(key).toString());
                    }
                    return tag;
                }) : connector));
        logger.info("Finished.");
    }

    static String replaceAll(Pattern pattern, String text, UnaryOperator<String> replacer) {
        // quoteReplacement is needed because a replacement string otherwise treats $ and \ as
        // group references and escapes.
        return pattern.matcher(text).replaceAll(m -> Matcher.quoteReplacement(replacer.apply(m.group())));
    }

    /**
     * Sets an attribute of a start tag, replacing its value when the attribute is there.
     */
    static String setAttribute(String tag, String name, String value) {
        // & is escaped first so the entities added after it are not escaped again: HIGH:!aNULL&"
        // becomes "HIGH:!aNULL&amp;&quot;".
        String quoted = "\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"";
        Matcher m = Pattern.compile("(\\s" + Pattern.quote(name) + "\\s*=\\s*)(\"[^\"]*\"|'[^']*')").matcher(tag);
        if (m.find()) {
            // Only group 2, the quoted value, is replaced, so the spacing around the equals sign
            // stays: protocols='TLSv1' becomes protocols="TLSv1.2+TLSv1.3".
            return tag.substring(0, m.start(2)) + quoted + tag.substring(m.end(2));
        }
        // A new attribute goes before /> or >, after trailing whitespace is trimmed: <A x="1"/>
        // with y gives <A x="1" y="v"/>.
        int end = tag.endsWith("/>") ? tag.length() - 2 : tag.length() - 1;
        return tag.substring(0, end).stripTrailing() + " " + name + "=" + quoted + tag.substring(end);
    }
}
