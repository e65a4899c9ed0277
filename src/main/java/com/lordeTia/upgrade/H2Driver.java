/*
 * Migrates only when three things are found: .mv.db databases directly in snow-mirror/data, an old
 * h2*.jar under webapps or lib, and an h2.jar among the new files. Their drivers must also differ
 * in major.minor version. Each jar gets its own class loader, so both drivers live side by side
 * and are called directly. Every database is exported to an SQL script with the old driver, its
 * file is moved into data/backup, and the script is run with the new driver at the same URL.
 */
package com.lordeTia.upgrade;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the installation's H2 databases to the format of the H2 driver that the new files bring.
 */
public class H2Driver {

    private static final Logger logger = LoggerFactory.getLogger(H2Driver.class);
    private static final String DB_SUFFIX = ".mv.db";

    private final Path rootDir;
    private final Path newFilesDir;

    public H2Driver(Path rootDir, Path newFilesDir) {
        this.rootDir = rootDir;
        this.newFilesDir = newFilesDir;
    }

    public void handle() throws Exception {
        Path dataDir = rootDir.resolve("snow-mirror").resolve("data");
        // Depth 1 takes only files directly in data, so nothing under data/backup is found again.
        List<Path> databases = find(dataDir, 1, name -> name.endsWith(DB_SUFFIX));
        // webapps is searched before lib and each list is sorted, so findFirst takes the first
        // match by path in webapps when there is one.
        Optional<Path> oldJar = Stream.of(rootDir.resolve("webapps"), rootDir.resolve("lib"))
                .flatMap(dir -> find(dir, Integer.MAX_VALUE, name -> name.startsWith("h2") && name.endsWith(".jar")).stream())
                .findFirst();
        Optional<Path> newJar = find(newFilesDir.resolve("snow-mirror"), Integer.MAX_VALUE, "h2.jar"::equals).stream().findFirst();
        if (databases.isEmpty() || oldJar.isEmpty() || newJar.isEmpty()) {
            logger.info("Not migrating the H2 database. Databases: {}, old driver: {}, new driver: {}", databases, oldJar, newJar);
            return;
        }
        try (URLClassLoader oldLoader = loader(oldJar.get()); URLClassLoader newLoader = loader(newJar.get())) {
            Driver oldDriver = driver(oldLoader);
            Driver newDriver = driver(newLoader);
            // Only major and minor are compared: drivers reporting 1.4 and 2.1 migrate, while two
            // that both report 2.1 do not.
            String oldVersion = oldDriver.getMajorVersion() + "." + oldDriver.getMinorVersion();
            String newVersion = newDriver.getMajorVersion() + "." + newDriver.getMinorVersion();
            if (oldVersion.equals(newVersion)) {
                logger.info("Not migrating the H2 database. Both drivers have version {}", oldVersion);
                return;
            }
            Path backupDir = Files.createDirectories(dataDir.resolve("backup"));
            for (Path database : databases) {
                String name = database.getFileName().toString();
                // Example: data/lordeTia.mv.db gives the URL jdbc:h2:<absolute data dir>/lordeTia
                // and the script backup/lordeTia.sql.
                String url = "jdbc:h2:" + database.toAbsolutePath().toString().replace(DB_SUFFIX, "");
                Path script = backupDir.resolve(name.replace(DB_SUFFIX, ".sql")).toAbsolutePath();
                logger.info("Migrating {} from H2 {} to H2 {} through {}", database, oldVersion, newVersion, script);
                execute(oldDriver, url, "SCRIPT TO ?", script);
                // The database file is moved before the new driver connects, so the new driver
                // finds no file at that URL for the script to run into. REPLACE_EXISTING lets a
                // later run overwrite an earlier backup.
                Files.move(database, backupDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                // FROM_1X is added only when the old driver's major version is 1.
                execute(newDriver, url, "RUNSCRIPT FROM ?" + (oldDriver.getMajorVersion() == 1 ? " FROM_1X" : ""), script);
            }
        }
        logger.info("Finished.");
    }

    private static void execute(Driver driver, String url, String sql, Path script) throws Exception {
        Properties credentials = new Properties();
        credentials.setProperty("user", "sa");
        credentials.setProperty("password", "");
        try (Connection connection = driver.connect(url, credentials);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, script.toString());
            statement.execute();
        }
    }

    private static URLClassLoader loader(Path jar) throws IOException {
        // With the platform class loader as parent, the application's class path is left out, so
        // each loader resolves org.h2.Driver from its own jar.
        return new URLClassLoader(new URL[]{jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
    }

    private static Driver driver(ClassLoader loader) throws Exception {
        return (Driver) loader.loadClass("org.h2.Driver").getDeclaredConstructor().newInstance();
    }

    private static List<Path> find(Path dir, int depth, Predicate<String> name) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // Only regular files pass, which also drops the start directory itself. Sorting gives a
        // stable order.
        try (Stream<Path> paths = Files.find(dir, depth, (p, a) -> a.isRegularFile() && name.test(p.getFileName().toString()))) {
            return paths.sorted().collect(Collectors.toList());
        } catch (IOException e) {
            // Unchecked, because find is called inside a stream lambda.
            throw new RuntimeException("Failed to search " + dir, e);
        }
    }
}
