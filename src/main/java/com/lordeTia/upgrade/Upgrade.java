/*
 * Upgrades an existing installation in place from a directory of new files; it runs as a
 * command-line program whose first argument is the installation directory and whose optional
 * second argument is the new-files directory. main sets the logging system properties before it
 * creates the logger, then checks the arguments and resolves the new-files directory. It then
 * backs up selected config files into snow-mirror/data/backup, deletes old directories and files
 * except listed keepers, and copies the new bin, lib, conf and snow-mirror trees plus top-level
 * files. Finally it unpacks the war into webapps and its docs into snow-mirror, and hands the
 * config and keystore updates to helper classes. The static logger is shared by every method that
 * logs, so those methods must run after main assigns it. Failures exit with code 1, a wrong
 * argument count with 2, and a new-files directory without lordeTia.properties with 3.
 */
package com.lordeTia.upgrade;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Upgrade {

    /**
     * Stays null until main assigns it, after the log system properties are set.
     */
    private static Logger logger = null;

	public static void main(String[] args) {
		try {
			// Both properties are set before the first getLogger call, because Log4j 2 chooses its
			// configuration file when the first logger is created. For example, "/opt/app" as
			// args[0] gives "/opt/app/logs/upgrade-tool.log".
			System.setProperty("lordeTia.logPath", getLogPath(args));
            System.setProperty("log4j2.configurationFile", "log4j2-upgrade.xml");
            logger = LoggerFactory.getLogger(Upgrade.class);
			logLogo();
            logger.info("Upgrading LordeTia.");
			if (args == null || args.length == 0 || args.length > 2) {
                logger.error("Failed to upgrade LordeTia. Incorrect number of parameters");
                logger.info("Expected parameters: 1. Installation directory (mandatory), 2. Directory with new files (optional).");
                System.exit(2);
            }
            String root = args[0];
            logger.info("LordeTia path: {}", root);
            String newFilesDirArg = args.length > 1 ? args[1] : null;
            Path newFilesDir = getNewFilesDir(newFilesDirArg);
            logger.info("Directory with new files: {}", newFilesDir);
            Path rootDirPath = Path.of(root);
            // These paths are built by string concatenation with "/" separators, so they assume
            // args[0] has no trailing separator issues beyond a doubled slash.
            Path serverXmlPath = Path.of(root + "/conf/server.xml");
            Path sslConfigJsonPath = Path.of(root + "/conf/sslConfig.json");
            Path webXmlPath = Path.of(root + "/conf/web.xml");
            TomcatBinary tomcatBinary = new TomcatBinary(rootDirPath);
            Keystore keystore = new Keystore(rootDirPath);
            Upgrade upgrade = new Upgrade();
            tomcatBinary.deleteAndRetryIfNotAccessible();
            H2Driver h2Driver = new H2Driver(rootDirPath, newFilesDir);
            h2Driver.handle();
            // The backup must run before the deletions below. readContextName later prefers the
            // backed-up lordeTia.properties, and the backup lives under snow-mirror/data, which
            // the cleanAll on snow-mirror keeps.
            upgrade.backupSelectedFiles(rootDirPath);
            upgrade.deleteOldDirs(rootDirPath);
            upgrade.deleteDirectory(Path.of(root + "/snow-mirror-themes"));
            // Only server.xml, web.xml and sslConfig.json survive in conf. copyFiles later skips
            // the new server.xml and web.xml, so the kept files are the ones ServerXml and WebXml
            // rewrite below.
            upgrade.cleanAll(Path.of(root + "/conf"), List.of(serverXmlPath, webXmlPath, sslConfigJsonPath));
            upgrade.cleanAll(Path.of(root + "/snow-mirror"), List.of(Path.of(root + "/snow-mirror/data")));
            // Only regular files directly under the root are removed here; directories at the root
            // level are left to the steps above.
            upgrade.cleanFiles(rootDirPath, List.of("lordeTia.properties", "lordeTia.jks", "lordeTia-https.jks", "uninstall.info"));
            // Files.createDirectory fails if the directory exists, which works here only because
            // deleteOldDirs removed work and webapps just before.
            List.of(rootDirPath.resolve("work"), rootDirPath.resolve("webapps")).forEach(upgrade::createEmptyDir);
            upgrade.copyFiles(rootDirPath, newFilesDir);
            // This must run after copyFiles, because it reads snow-mirror/webapp/lordeTia.war
            // from the installation, not from the new files directory.
            upgrade.extractWar(rootDirPath);
            upgrade.extractDocs(rootDirPath);
            new ServerXml(serverXmlPath, sslConfigJsonPath).upgrade();
            new ServerXml(rootDirPath.resolve("conf").resolve("server-https.xml"), sslConfigJsonPath).upgradeConnectorsIfExists();
            new ServerXml(rootDirPath.resolve("conf").resolve("server-http.xml"), sslConfigJsonPath).upgradeConnectorsIfExists();
            new WebXml(webXmlPath).upgrade();
            keystore.importTrustedCertificates();
            keystore.importLordeTiaJksToCacerts();
			logger.info("Upgrade finished.");
		} catch (Exception e) {
			logger.error("Failure.", e);
			System.out.println("Upgrade failed: " + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		} finally {
			// Shutting down Log4j flushes its appenders. Any error it throws is ignored so that it
			// cannot replace the upgrade's own outcome.
			try {LogManager.shutdown();} catch (Exception ignore) {}
		}
	}

	/**
	 * bin and lib are merged in whole. conf omits server.xml and web.xml so that the kept copies
	 * are not overwritten, and snow-mirror omits snow-mirror-upgrade.jar and h2.jar. The name
	 * checks ignore case.
	 */
	private void copyFiles(Path rootDir, Path newVersionDir) throws IOException {
        copyDir(rootDir, newVersionDir, "bin");
        copyDir(rootDir, newVersionDir, "lib");
        copyDir(rootDir, newVersionDir, "conf", p -> !"server.xml".equalsIgnoreCase(p.getName()) && !"web.xml".equalsIgnoreCase(p.getName()));
        copyDir(rootDir, newVersionDir, "snow-mirror", p -> !"snow-mirror-upgrade.jar".equalsIgnoreCase(p.getName()) && !"h2.jar".equalsIgnoreCase(p.getName()));
        logger.info("Copying files from {} to {}", newVersionDir, rootDir);
        // Top-level files are copied only when absent. lordeTia.properties, lordeTia.jks and the
        // other files kept by cleanFiles therefore keep their installed contents.
        try(Stream<Path> listStream = Files.list(newVersionDir)) {
				listStream
					.filter(Files::isRegularFile)
					.forEach(file -> {
						try {
							Path destPath = rootDir.resolve(file.getFileName());
							if (!Files.exists(destPath)) {
								logger.info("Copying {} to {}.", file, destPath);
								Files.copy(file, destPath);
							} else {
								logger.info("Not copying {} to {}: it already exists.", file, destPath);
							}
						} catch (IOException e) {
							// Lambdas cannot throw checked exceptions, so the first failed copy is
							// wrapped, stops the stream and reaches main's catch block.
							throw new RuntimeException(e);
						}
					});
		}
		logger.info("Finished.");
	}

	private void extractWar(Path rootDir) throws IOException {
        // The context from lordeTia.properties becomes the webapp directory name, for example
        // "lordeTia.context = /sm/" gives webapps/sm, and an empty or missing value gives
        // webapps/ROOT.
        Path targetDir = rootDir.resolve("webapps").resolve(readContextName(rootDir)).normalize();
        // A null prefix extracts every entry of the war into the context directory.
        extractFromWar(rootDir, targetDir, null);
    }

    /**
     * Extracts documentation from the war file to snow-mirror dir.
     */
    private void extractDocs(Path rootDir) {
        // Failures are logged as a warning and not rethrown, so a war without usable docs does not
        // stop the upgrade.
        try {
            // Entry names keep their "docs/" prefix. For example, "docs/index.html" lands at
            // snow-mirror/docs/index.html.
            extractFromWar(rootDir, rootDir.resolve("snow-mirror").normalize(), "docs/");
        } catch (Exception e) {
            logger.warn("Failed to extract documentation from the war file to snow-mirror/docs.", e);
        }
    }

    /**
     * Entries are read one after another from a single stream. A non-null prefix keeps only
     * entries whose names start with it, and the full entry name is resolved under targetDir.
     */
    private void extractFromWar(Path rootDir, Path targetDir, String entryPrefix) throws IOException {
        Path warPath = rootDir.resolve("snow-mirror").resolve("webapp").resolve("lordeTia.war");
        if (!Files.exists(warPath)) {
            throw new IOException("War file does not exist: " + warPath);
        }

        logger.info("Extracting {} to {}{}", warPath, targetDir, entryPrefix == null ? "" : " (only " + entryPrefix + ")");
        // createDirectories does nothing if targetDir already exists, so repeated runs do not fail
        // here.
        Files.createDirectories(targetDir);

        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(warPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entryPrefix != null && !entry.getName().startsWith(entryPrefix)) {
                    continue;
                }
                Path entryPath = targetDir.resolve(entry.getName()).normalize();
                // Callers pass a normalized targetDir, so this prefix check compares like with
                // like. An entry such as "../x" normalizes outside targetDir and aborts the
                // extraction.
                if (!entryPath.startsWith(targetDir)) {
                    throw new IOException("Illegal entry in war file: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    // Zip files may list a file without a separate entry for its directory, so the
                    // parent is created for each file.
                    Files.createDirectories(entryPath.getParent());
                    // Files.copy reads from the ZipInputStream only up to the end of the current
                    // entry, and REPLACE_EXISTING overwrites files from an earlier extraction.
                    Files.copy(zis, entryPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        logger.info("Finished.");
    }

    /**
     * Only the first line matching the pattern is used. The pattern allows whitespace around the
     * key and '=', and a line starting with '#' never matches. For example, "  lordeTia.context =
     * /sm/ " gives group "/sm/ ", which is trimmed to "/sm/" and stripped to "sm".
     */
    private String readContextName(Path rootDir) throws IOException {
        Path backup = rootDir.resolve("snow-mirror").resolve("data").resolve("backup").resolve("lordeTia.properties");
        Path propertiesPath = Files.exists(backup) ? backup : rootDir.resolve("lordeTia.properties");

        String context = "";

        if (Files.exists(propertiesPath)) {
            Pattern pattern = Pattern.compile("^\\s*lordeTia\\.context\\s*=\\s*(.*)$");
            for (String line : Files.readAllLines(propertiesPath)) {
                Matcher matcher = pattern.matcher(line);
                if (!matcher.matches()) continue;
                context = matcher.group(1).trim();
                break;
            }
        }

        // Remove leading/trailing slashes
        context = context.replaceAll("^/+", "").replaceAll("/+$", "");

        // A value of "/" or a missing key both strip to an empty string, which maps to Tomcat's
        // ROOT directory name.
        String name = context.isEmpty() ? "ROOT" : context;

        logger.info("Context directory name: {} (read from {})", name, propertiesPath);
        return name;
    }

    /**
     * FileUtils.copyDirectory merges into the destination, overwrites files with the same name and
     * leaves other destination files in place. It throws if the source directory does not exist.
     */
    private void copyDir(Path rootDir, Path newVersionDir, String dir) throws IOException {
        File srcDir = newVersionDir.resolve(dir).toFile();
        File destDir = rootDir.resolve(dir).toFile();
        logger.info("Copying {} to {}", srcDir.getAbsolutePath(), destDir.getAbsolutePath());
        FileUtils.copyDirectory(srcDir, destDir);
        logger.info("Finished.");
    }

    /**
     * This overload does the same merge with the filter applied to each file and subdirectory, but
     * without logging.
     */
    private void copyDir(Path rootDir, Path newVersionDir, String dir, FileFilter filter) throws IOException {
        FileUtils.copyDirectory(newVersionDir.resolve(dir).toFile(), rootDir.resolve(dir).toFile(), filter);
    }

    /**
     * Each stale backup is deleted first, for two reasons. Files.copy without REPLACE_EXISTING
     * would fail on an existing target, and a source that no longer exists must not leave an older
     * backup behind.
     */
    private void backupSelectedFiles(Path rootDir) throws IOException {
        Path backupDirPath = rootDir.resolve("snow-mirror").resolve("data").resolve("backup");
        Path backupServerXml = backupDirPath.resolve("server.xml");
        Path backupWebXml = backupDirPath.resolve("web.xml");
        FileUtils.forceMkdir(backupDirPath.toFile());
        Map<Path, Path> backups = Map.of(
                rootDir.resolve("conf").resolve("server.xml"), backupServerXml,
                rootDir.resolve("conf").resolve("web.xml"), backupWebXml,
                rootDir.resolve("lordeTia.properties"), backupDirPath.resolve("lordeTia.properties")
        );
        for (Map.Entry<Path, Path> e : backups.entrySet()) {
            Files.deleteIfExists(e.getValue());
            if (!Files.exists(e.getKey())) {
                logger.info("Not backing up {}. It does not exist.", e.getKey());
                continue;
            }
            Files.copy(e.getKey(), e.getValue());
        }
    }

    /**
     * Of these, only work and webapps are recreated by main. bin and lib come back through
     * copyFiles.
     */
    private void deleteOldDirs(Path rootDir) {
        deleteDirectory(rootDir.resolve("bin"));
        deleteDirectory(rootDir.resolve("lib"));
        deleteDirectory(rootDir.resolve("license"));
        deleteDirectory(rootDir.resolve("work"));
        deleteDirectory(rootDir.resolve("webapps"));
    }

    private void createEmptyDir(Path dir) {
        try {
            logger.info("Creating directory: {}", dir);
            Files.createDirectory(dir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void deleteDirectory(Path dir) {
        // A missing directory is treated as already deleted.
        if (!Files.exists(dir)) {
            return;
        }
        logger.info("Deleting directory: {}", dir);
        // Reverse order visits children before their parents, so each directory is empty when it
        // is deleted. A file that cannot be deleted stops the upgrade.
        try (Stream<Path> pathStream = Files.walk(dir)) {
            pathStream
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(file -> {
                        if (!file.delete()) throw new RuntimeException("Failed to delete " + file);
                    });
        } catch (IOException e) {
            // Errors from walking the tree are wrapped so that they stop the upgrade like a failed
            // single delete does.
            throw new RuntimeException("Failed to delete a directory: " + dir, e);
        }
        logger.info("Finished.");
    }

    /**
     * The exceptions are copied into an ArrayList because List.of gives an immutable list and the
     * loop below removes entries through its iterator.
     */
    private void cleanAll(Path dir, List<Path> exceptions) {
        try {
            List<Path> mutableExceptions = new ArrayList<>(exceptions);
            logger.info("Deleting all directories and files from '{}' except for: {}", dir, mutableExceptions.stream()
                .map(Path::toString).collect(Collectors.joining(", ")));
            Iterator<Path> exceptionsIterator = mutableExceptions.iterator();
            while (exceptionsIterator.hasNext()) {
                Path exceptionPath = exceptionsIterator.next();
                // Exception paths that do not exist are dropped before the walk, so the visitor
                // only receives paths that are present.
                if (!Files.exists(exceptionPath)) {
                    logger.info("Skipping non-existing exception path: {}", exceptionPath);
                    exceptionsIterator.remove();
                }
            }
            if (Files.exists(dir)) {
                // The visitor receives the directory being cleaned together with the remaining
                // exception paths.
                Files.walkFileTree(dir, new FilesAndDirsDeletingVisitor(dir, mutableExceptions));
            } else {
                logger.info("Directory does not exists: {}", dir);
            }
            logger.info("Finished.");
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete a directory: " + dir, e);
        }
    }

    /**
     * Names are turned into paths under dir and matched with Files.isSameFile. That call needs
     * both paths to exist, so each exception is checked for existence first.
     */
    private void cleanFiles(Path dir, List<String> exceptions) {
        try {
            logger.info("Deleting all files from '{}' except for: {}", dir, String.join(", ", exceptions));
            List<Path> exceptionPaths = exceptions.stream().map(it -> Path.of(dir + "/" + it)).collect(Collectors.toList());
            try(Stream<Path> stream = Files.list(dir)) {
                // Files.list is not recursive, so subdirectories and their contents are never
                // touched here.
                stream
                        .filter(Files::isRegularFile)
                        .filter(path -> {
                            try {
                                for (Path p: exceptionPaths) {
                                    if (Files.exists(p) && Files.isSameFile(path, p)) return false;
                                }
                            } catch (IOException e) {
                                throw new RuntimeException("Failed to clean files in directory: " + dir, e);
                            }
                            return true;
                        })
                        .forEach(path ->{
                            try {
                                Files.deleteIfExists(path);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        });
            }
            logger.info("Finished.");
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete a directory: " + dir, e);
        }
    }

    public static void logLogo() {
		// The banner is passed as a placeholder argument, so its backslashes and braces reach the
		// log unchanged.
		logger.info("{}", "\n\n" +
            "   _____                              __  __   _                                        \n" +
            "  / ____|                            |  \\/  | (_)                                      \n" +
            " | (___    _ __     ___   __      __ | \\  / |  _   _ __   _ __    ___    _ __          \n" +
            "  \\___ \\  | '_ \\   / _ \\  \\ \\ /\\ / / | |\\/| | | | | '__| | '__|  / _ \\  | '__| \n" +
            "  ____) | | | | | | (_) |  \\ V  V /  | |  | | | | | |    | |    | (_) | | |            \n" +
            " |_____/  |_| |_|  \\___/    \\_/\\_/   |_|  |_| |_| |_|    |_|     \\___/  |_|         \n" +
            " ______________________________________________________________________________         \n" +
            "              LordeTia - Data Replication Tool for ServiceNow                         \n" +
            " ______________________________________________________________________________         \n");
	}

	/**
	 * A trailing "/" or "\" is kept as is; otherwise "/" is added. For example, "C:\app\" gives
	 * "C:\app\logs/upgrade-tool.log". With no arguments the empty prefix becomes "/", giving
	 * "/logs/upgrade-tool.log".
	 */
	private static String getLogPath(String[] args) {
		String path = (args != null && args.length >= 1) ? args[0] : "";
		if (!path.endsWith("/") && !path.endsWith("\\")) {
			path += "/";
		}
		path += "logs/upgrade-tool.log";
		return path;
	}

    /**
     * Without an argument, the directory three levels above the running jar is used. For example,
     * .../new/snow-mirror/x/upgrade.jar gives .../new. In both cases, lordeTia.properties must
     * be present there or the process exits with code 3.
     */
    private static Path getNewFilesDir(String newFilesDirArg) throws IOException {
        Path newFilesDirPath;
        if (newFilesDirArg != null) {
            newFilesDirPath = Path.of(newFilesDirArg);
        } else {
            Path thisFilePath = getThisFilePath();
            Path upgradeDirPath = getParent(thisFilePath);
            Path lordeTiaDirPath = getParent(upgradeDirPath);
            newFilesDirPath = getParent(lordeTiaDirPath);
        }
        Path lordeTiaProperties = newFilesDirPath.resolve("lordeTia.properties");
        // The candidate properties path is logged before the check, so a failed lookup shows where
        // it searched.
        logger.info(lordeTiaProperties.toAbsolutePath().toString());
        if (!Files.exists(lordeTiaProperties)) {
            logger.info("Failed to find a directory with new files.");
            // System.exit does not return, so callers never receive a directory that lacks
            // lordeTia.properties.
            System.exit(3);
        }
        return newFilesDirPath;
    }

    /**
     * getParent returns null at a filesystem root. That case, or a parent that does not exist,
     * raises a RuntimeException in place of a null result.
     */
    public static Path getParent(Path path) {
        Path parent = path.getParent();
        checkPathExists(parent);
        return parent;
    }

    private static void checkPathExists(Path path) {
    	if (path == null || !Files.exists(path)) {
    		throw new RuntimeException("Failed to find a directory with new files.");
		}
	}

    private static Path getThisFilePath() {
        // The code source location is a URL path, so characters such as spaces appear
        // percent-encoded, for example "%20". Decoding turns them back, and if decoding fails the
        // raw path is used.
        String path = Upgrade.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            path = URLDecoder.decode(path, StandardCharsets.UTF_8);
        } catch (Exception ignore) {
        }
        File jarFile = new File(path);
        String absolutePath = jarFile.getAbsolutePath();
        logger.info("This file path: {}", absolutePath);
        return Path.of(absolutePath);
    }
}
