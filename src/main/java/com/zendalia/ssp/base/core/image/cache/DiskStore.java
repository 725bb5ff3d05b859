package com.zendalia.ssp.base.core.image.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Entries stored as one file per key in a directory. An edit writes a temporary file that commit
 * renames into place, so a reader never sees a partial entry.
 */
final class DiskStore {
    private final File dir;

    private DiskStore(File dir) {
        this.dir = dir;
    }

    static DiskStore open(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        return new DiskStore(dir);
    }

    /** The entry of key, or null when there is none. */
    Snapshot get(String key) throws IOException {
        File file = new File(dir, key);
        return file.isFile() ? new Snapshot(file) : null;
    }

    Editor edit(String key) {
        return new Editor(new File(dir, key));
    }

    /** Entries reach the disk on commit, so nothing is left to write. */
    void flush() throws IOException {
    }

    static final class Snapshot {
        private final File file;

        private Snapshot(File file) {
            this.file = file;
        }

        InputStream getInputStream() throws IOException {
            return new FileInputStream(file);
        }
    }

    static final class Editor {
        private final File target;
        private final File temp;

        private Editor(File target) {
            this.target = target;
            this.temp = new File(target.getPath() + ".tmp");
        }

        OutputStream newOutputStream() throws IOException {
            return new FileOutputStream(temp);
        }

        void commit() throws IOException {
            if (!temp.renameTo(target)) {
                throw new IOException("Can't commit " + target);
            }
        }

        void abort() throws IOException {
            if (temp.exists() && !temp.delete()) {
                throw new IOException("Can't abort " + target);
            }
        }
    }
}
