package uk.org.dradafen.cast.castLocal.fileChoose;

import java.util.Comparator;

/**
 * A comparator implementation for comparing two FileEntry objects: directories come
 * before files, otherwise they are ordered by name ignoring the cases.
 */
public final class FileNameComparator implements Comparator<FileLister.FileEntry> {

    @Override
    public final int compare(FileLister.FileEntry f1, FileLister.FileEntry f2) {
        // Directories sort before files; within each group names compare case-insensitively. For
        // example, dir "b", file "A", file "c" gives b, A, c.
        if (f1.file.isDirectory() && !f2.file.isDirectory()) {
            return -1;
        } else if (!f1.file.isDirectory() && f2.file.isDirectory()) {
            return 1;
        } else {
            // Names equal apart from case compare as 0.
            return f1.file.getName().compareToIgnoreCase(f2.file.getName());
        }
    }
}
