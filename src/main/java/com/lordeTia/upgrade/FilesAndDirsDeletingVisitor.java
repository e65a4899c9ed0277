/*
 * Meant for Files.walkFileTree over dir. preVisitDirectory skips each exception directory whole,
 * visitFile deletes every other file, and postVisitDirectory then removes each directory left
 * empty. The root is visited but never deleted, and a directory that still holds a kept entry
 * survives because it is not empty.
 */
package com.lordeTia.upgrade;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.stream.Stream;

/**
 * Deletes every file and directory under dir, except dir itself, each exception (with all it
 * holds) and the directories that lead to an exception. The exceptions must exist.
 */
public class FilesAndDirsDeletingVisitor extends SimpleFileVisitor<Path> {

    private final Path dir;
    private final List<Path> exceptions;

    public FilesAndDirsDeletingVisitor(Path dir, List<Path> exceptions) {
        this.dir = dir;
        this.exceptions = exceptions;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) throws IOException {
        // SKIP_SUBTREE also skips postVisitDirectory for that directory, so neither it nor
        // anything inside it is touched.
        return isException(d) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (!isException(file)) {
            Files.delete(file);
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
        // A failure while reading the directory's entries is rethrown, which ends the walk.
        if (e != null) {
            throw e;
        }
        // Everything else in it is gone by now, so a directory that is not empty leads to an exception.
        try (Stream<Path> children = Files.list(d)) {
            if (!d.equals(dir) && children.findAny().isEmpty()) {
                Files.delete(d);
            }
        }
        return FileVisitResult.CONTINUE;
    }

    private boolean isException(Path path) throws IOException {
        for (Path exception : exceptions) {
            // isSameFile compares the files themselves, so an exception given through another path
            // still matches. For paths that differ it reads both from disk, which is why the
            // exceptions must exist.
            if (Files.isSameFile(path, exception)) return true;
        }
        return false;
    }
}
