/*
 * During a file-tree walk, deletes each visited file whose name matches the regular expression and
 * always continues the walk; directories themselves are never tested.
 */
package com.elrorio.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

final class RegexFileVisitor extends SimpleFileVisitor<Path> {

    final String regexp;

    RegexFileVisitor(String inRegexp) {
        this.regexp = inRegexp;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // String.matches requires the whole file name to match, not just part of it.
        if (file.getFileName().toString().matches(regexp)) {
            FileUtil.deleteQuietly(file);
        }
        return FileVisitResult.CONTINUE;
    }

}
