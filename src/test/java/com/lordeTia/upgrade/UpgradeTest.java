/*
 * Runs the built upgrade jar as a separate java process against an installation in a temp
 * directory, then checks files, exit codes and the tool's log. The static helpers run, tool and
 * write are shared by the other tests. The main case lays out old files and new files with a war,
 * copies the jar into new/snow-mirror/upgrade and upgrades twice. The other case checks the exit
 * codes for wrong arguments.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeTest {

    @TempDir
    Path dir;

    /** Runs a command with its output in out and returns its exit code. */
    static int run(Path out, String... command) throws Exception {
        // Stdout and stderr go to the same file, and the call blocks until the process ends.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start().waitFor();
    }

    static String tool(String name) {
        // Tools of the JDK that runs the tests, so the child processes use the same Java.
        return Path.of(System.getProperty("java.home"), "bin", name).toString();
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private int upgrade(Path jar, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(tool("java"), "-jar", jar.toString()));
        command.addAll(List.of(args));
        return run(dir.resolve("out.txt"), command.toArray(new String[0]));
    }

    private String read(String file) throws IOException {
        return Files.readString(dir.resolve(file));
    }

    @Test
    void upgradesInstallationFromJarInNewFiles() throws Exception {
        for (String file : List.of("bin/tomcat9.exe", "bin/old.sh", "lib/old.jar", "conf/old.xml", "webapps/sm/old.jsp", "work/w",
                "license/l", "snow-mirror/old.txt", "snow-mirror/data/db.txt", "snow-mirror-themes/t", "old.txt", "uninstall.info")) {
            write(dir.resolve("inst").resolve(file), "old");
        }
        write(dir.resolve("inst/conf/server.xml"), "<Server/>");
        write(dir.resolve("inst/conf/web.xml"), "<web-app version=\"4.0\"></web-app>");
        write(dir.resolve("inst/conf/sslConfig.json"), "{}");
        // A context of /sm/ is expected to place the war's index.html in webapps/sm.
        write(dir.resolve("inst/lordeTia.properties"), "lordeTia.context = /sm/\n");
        for (String file : List.of("lordeTia.properties", "bin/startup.sh", "lib/catalina.jar", "conf/server.xml", "conf/web.xml",
                "conf/logging.properties", "readme.txt", "uninstall.info")) {
            write(dir.resolve("new").resolve(file), "new");
        }
        Files.createDirectories(dir.resolve("new/snow-mirror/webapp"));
        // In this minimal war each entry holds its own name, so a file's text shows which entry it
        // came from.
        try (ZipOutputStream war = new ZipOutputStream(Files.newOutputStream(dir.resolve("new/snow-mirror/webapp/lordeTia.war")))) {
            for (String entry : List.of("index.html", "docs/a.html")) {
                war.putNextEntry(new ZipEntry(entry));
                war.write(entry.getBytes());
            }
        }
        Path jar = dir.resolve("new/snow-mirror/upgrade/snow-mirror-upgrade.jar");
        Files.createDirectories(jar.getParent());
        Files.copy(Path.of("target/snow-mirror-upgrade.jar"), jar);

        // Only the installation directory is passed, and the process output serves as the
        // assertion message.
        assertEquals(0, upgrade(jar, dir.resolve("inst").toString()), read("out.txt"));

        // Expected gone: replaced old files, whole folders such as license and snow-mirror-themes,
        // and any copy of the upgrade jar inside inst.
        for (String gone : List.of("bin/tomcat9.exe", "bin/old.sh", "lib/old.jar", "conf/old.xml", "webapps/sm/old.jsp", "work/w",
                "license", "snow-mirror/old.txt", "snow-mirror-themes", "old.txt", "snow-mirror/upgrade/snow-mirror-upgrade.jar")) {
            assertFalse(Files.exists(dir.resolve("inst").resolve(gone)), gone);
        }
        // These keep their old content even where the new files hold the same name, such as
        // uninstall.info.
        for (String kept : List.of("conf/server.xml", "conf/sslConfig.json", "snow-mirror/data/db.txt", "uninstall.info")) {
            assertNotEquals("new", read("inst/" + kept), kept);
        }
        for (String added : List.of("bin/startup.sh", "lib/catalina.jar", "conf/logging.properties", "readme.txt")) {
            assertEquals("new", read("inst/" + added), added);
        }
        assertTrue(read("inst/conf/web.xml").contains("version=\"6.0\""));
        // The previous lordeTia.properties and server.xml are expected as copies in
        // snow-mirror/data/backup.
        assertEquals("lordeTia.context = /sm/\n", read("inst/snow-mirror/data/backup/lordeTia.properties"));
        assertEquals("<Server/>", read("inst/snow-mirror/data/backup/server.xml"));
        assertEquals("index.html", read("inst/webapps/sm/index.html"));
        // The war's docs entries land in snow-mirror/docs rather than in the web app folder.
        assertEquals("docs/a.html", read("inst/snow-mirror/docs/a.html"));
        assertTrue(read("inst/logs/upgrade-tool.log").contains("Upgrade finished."));

        // A commented-out context is no context: the war goes to webapps/ROOT.
        write(dir.resolve("inst/lordeTia.properties"), "#lordeTia.context = /sm/\n");
        assertEquals(0, upgrade(jar, dir.resolve("inst").toString()), read("out.txt"));
        assertEquals("index.html", read("inst/webapps/ROOT/index.html"));
        assertFalse(Files.exists(dir.resolve("inst/webapps/sm")));
    }

    @Test
    void exitsOnWrongArguments() throws Exception {
        Path jar = Path.of("target/snow-mirror-upgrade.jar");
        String inst = dir.resolve("inst").toString();
        Files.createDirectories(dir.resolve("new"));
        // Three arguments give exit code 2, and the message still reaches inst/logs although inst
        // was never created.
        assertEquals(2, upgrade(jar, inst, "a", "b"));
        assertTrue(read("inst/logs/upgrade-tool.log").contains("Incorrect number of parameters"));
        // A new-files directory that is given but empty gives exit code 3.
        assertEquals(3, upgrade(jar, inst, dir.resolve("new").toString()));
        assertTrue(read("inst/logs/upgrade-tool.log").contains("Failed to find a directory with new files."));
    }
}
