/*
 * Stores image bytes as entries of a DiskStore in an "icon" cache directory, keyed by
 * CacheKeys.toKey(url). The constructor prunes old files before opening the store. get reads a
 * snapshot's whole stream; put writes through an editor, committing and flushing on every write.
 * Exceptions are printed and become a miss or a dropped write.
 */
package com.zendalia.ssp.base.core.image.cache;

import android.text.TextUtils;

import com.zendalia.ssp.base.util.CacheKeys;
import com.zendalia.ssp.base.util.FileUtils;
import com.zendalia.ssp.base.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;

final class DiskCache implements ImageCache {
    private DiskStore diskStore;

    /**
     * If the directory cannot be created or opening fails, diskStore stays null. get then
     * always misses and put does nothing.
     */
    DiskCache() {
        try {
            // The mount state is passed to createCacheDir, which chooses the directory; an empty
            // result skips both pruning and opening.
            final boolean sdCardMounted = FileUtils.isSdCardMounted();
            final String cacheDir = FileUtils.createCacheDir(sdCardMounted, "icon");
            if (!TextUtils.isEmpty(cacheDir)) {
                // Pruning runs before the store is opened.
                this.deleteExpiredFiles(new File(cacheDir));
                this.diskStore = DiskStore.open(new File(cacheDir));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Recursively deletes cached files older than seven days
    private void deleteExpiredFiles(final File file) {
        if (file == null) {
            Logger.debug("\u4f20\u5165\u6587\u4ef6\u4e3a\u7a7a");
            return;
        }
        if (file.isDirectory()) {
            // listFiles returns null when the directory cannot be read, and then that subtree is
            // skipped.
            final File[] listFiles = file.listFiles();
            if (listFiles == null) {
                Logger.warn("files == null");
                return;
            }
            for (File child : listFiles) {
                this.deleteExpiredFiles(child.getAbsoluteFile());
            }
        } else if (System.currentTimeMillis() - file.lastModified() > 604800000L) {
            // A failed delete is only logged, and the walk continues with the next file.
            if (file.delete()) {
                Logger.debug("\u5220\u9664\u56fe\u7247\u7f13\u5b58\u6210\u529f");
                return;
            }
            Logger.error("\u5220\u9664\u56fe\u7247\u7f13\u5b58\u5931\u8d25");
        }
    }

    /**
     * Leaves every file in place, so the OOM path in ImageLoader frees only memory.
     */
    @Override
    public final void clear() {
    }

    @Override
    public final byte[] get(final String url) {
        if (this.diskStore == null) {
            return null;
        }
        InputStream inputStream = null;
        byte[] allBytes;
        try {
            final DiskStore.Snapshot snapshot = this.diskStore.get(CacheKeys.toKey(url));
            // A null snapshot means there is no entry for this key.
            if (snapshot == null) {
                return null;
            }
            allBytes = FileUtils.readAllBytes(inputStream = snapshot.getInputStream());
        } catch (Exception ex) {
            ex.printStackTrace();
            allBytes = null;
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
        return allBytes;
    }

    @Override
    public final void put(final String url, final byte[] data) {
        if (this.diskStore == null) {
            return;
        }
        DiskStore.Editor editor = null;
        OutputStream outputStream = null;
        try {
            editor = this.diskStore.edit(CacheKeys.toKey(url));
            // A null editor skips the write without any error.
            if (editor != null) {
                outputStream = editor.newOutputStream();
                outputStream.write(data, 0, data.length);
                editor.commit();
                this.diskStore.flush();
            }
        } catch (Exception ex) {
            // On failure the edit is aborted, and an error from the abort is printed as well.
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException abortEx) {
                    abortEx.printStackTrace();
                }
            }
            ex.printStackTrace();
        } finally {
            FileUtils.closeQuietly(outputStream);
        }
    }
}
