/*
 * Deletes every bin/tomcat*.exe of the installation one at a time, retrying each until it is
 * removed or ATTEMPTS runs out. A missing bin directory means there is nothing to do.
 */
package com.lordeTia.upgrade;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Tomcat service binary, bin/tomcat*.exe, which cannot be deleted while Tomcat runs.
 */
public class TomcatBinary {

    private static final Logger logger = LoggerFactory.getLogger(TomcatBinary.class);
    private static final int ATTEMPTS = 7;
    private static final long WAIT_MILLIS = 5000;

    private final Path binDir;

    public TomcatBinary(Path rootDir) {
        this.binDir = rootDir.resolve("bin");
    }

    /**
     * Deletes the binary, retrying for about half a minute, so that the upgrade only starts on a
     * stopped Tomcat.
     */
    public void deleteAndRetryIfNotAccessible() throws IOException, InterruptedException {
        if (!Files.isDirectory(binDir)) {
            return;
        }
        try (DirectoryStream<Path> binaries = Files.newDirectoryStream(binDir, "tomcat*.exe")) {
            for (Path binary : binaries) {
                delete(binary);
            }
        }
    }

    private void delete(Path binary) throws InterruptedException {
        // Up to 7 attempts with 6 waits of 5000 ms between them, so about 30 seconds per binary.
        for (int attempt = 1; ; attempt++) {
            try {
                logger.info("Deleting {}", binary);
                // A binary that is already gone counts as deleted.
                Files.deleteIfExists(binary);
                return;
            } catch (IOException e) {
                logger.warn("Failed to delete {} (attempt {} of {}): {}", binary, attempt, ATTEMPTS, e.toString());
                if (attempt == ATTEMPTS) {
                    // The last IOException is kept as the cause of this unchecked exception.
                    throw new RuntimeException("Failed to delete " + binary + ". Tomcat must be stopped first.", e);
                }
                Thread.sleep(WAIT_MILLIS);
            }
        }
    }
}
