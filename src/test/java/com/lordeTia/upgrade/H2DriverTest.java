/*
 * Builds a small installation whose H2 database is created by a jar from target/h2, then runs
 * H2Driver with new.jar as the new driver. The result is checked through H2's shell in a separate
 * JVM. One case migrates from old.jar; the other uses the same jar on both sides and expects
 * nothing to change.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H2DriverTest {

    @TempDir
    Path dir;

    /** Runs SQL on the installation's database through the H2 shell of target/h2/jar. */
    private String sql(String jar, String sql) throws Exception {
        Path out = dir.resolve("out.txt");
        // The shell's exit code is not checked; callers read its printed output instead.
        UpgradeTest.run(out, UpgradeTest.tool("java"), "-cp", "target/h2/" + jar, "org.h2.tools.Shell", "-user", "sa",
                "-url", "jdbc:h2:" + dir.resolve("inst/snow-mirror/data/lordeTia"), "-sql", sql);
        return Files.readString(out);
    }

    private void layOut(String oldJar) throws Exception {
        Files.createDirectories(dir.resolve("inst/webapps/ROOT/WEB-INF/lib"));
        Files.createDirectories(dir.resolve("new/snow-mirror/upgrade"));
        // h2-old.jar matches the h2*.jar search, and new/snow-mirror/upgrade/h2.jar matches the
        // name H2Driver looks for.
        Files.copy(Path.of("target/h2", oldJar), dir.resolve("inst/webapps/ROOT/WEB-INF/lib/h2-old.jar"));
        Files.copy(Path.of("target/h2/new.jar"), dir.resolve("new/snow-mirror/upgrade/h2.jar"));
        sql(oldJar, "CREATE TABLE T(NAME VARCHAR(9)); INSERT INTO T VALUES ('row1'), ('row2')");
    }

    @Test
    void migratesDatabaseToNewDriver() throws Exception {
        layOut("old.jar");
        new H2Driver(dir.resolve("inst"), dir.resolve("new")).handle();
        String rows = sql("new.jar", "SELECT NAME FROM T");
        assertTrue(rows.contains("row1") && rows.contains("row2"), rows);
        assertTrue(Files.exists(dir.resolve("inst/snow-mirror/data/backup/lordeTia.mv.db")));
    }

    @Test
    void leavesDatabaseOfSameVersion() throws Exception {
        layOut("new.jar");
        Path db = dir.resolve("inst/snow-mirror/data/lordeTia.mv.db");
        byte[] before = Files.readAllBytes(db);
        new H2Driver(dir.resolve("inst"), dir.resolve("new")).handle();
        assertArrayEquals(before, Files.readAllBytes(db));
        // The backup directory is created only after the version check, so its absence shows that
        // no migration began.
        assertFalse(Files.exists(dir.resolve("inst/snow-mirror/data/backup")));
    }
}
