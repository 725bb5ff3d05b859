/*
 * Static helpers for the app's file storage: cache directory paths are built either under external
 * storage's Android/data/<package> folder or under /data/data/<package>/cache, and ensureDirectory
 * makes sure they exist, deleting a plain file that sits at the path. Stream helpers read a whole
 * stream into memory and close resources while only printing close errors, and computeMd5 hashes a
 * file through a read-only memory map. Instances of the class also serve as a singly linked node
 * holding a bitmap, an int delay and a next link.
 */
package com.zendalia.ssp.base.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * 文件工具类
 *
 */
public final class FileUtils {

    /**
     * 判断sd卡是否挂载到系统中
     *
     * @return true:挂载成功  false：挂载失败
     */
    public static boolean isSdCardMounted() {
        String sdcardState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(sdcardState);
    }

    /**
     * Returns the directory path with a trailing separator, or null on failure. Example: dirName
     * "video" on internal storage gives /data/data/<package>/cache/video/. If the external path
     * cannot be created it retries once with isOnSDCard false; that branch never recurses, so
     * recursion stops there, and an internal failure falls through to null. Exceptions, such as a
     * missing context, are logged and also give null.
     */
    public static String createCacheDir(boolean isOnSDCard, String dirName) {
        try {
            StringBuilder cacheDir = new StringBuilder();

            if (isOnSDCard)
                cacheDir.append(getAppDirOnSdCard());
            else
                cacheDir.append(File.separator + "data" + File.separator + "data" + File.separator + SdkUtil.getContext().getPackageName() + File.separator + "cache" + File.separator);

            cacheDir.append(dirName).append(File.separator);

            String originPath = cacheDir.toString();
            //路径已存在或创建成功时直接返回该路径
            if (ensureDirectory(originPath)) {
                Logger.debug("   创建SD卡路径  :  " + originPath);
                return originPath;
            }
            //在SD卡上创建失败时改用应用内部缓存目录
            else {
                if (isOnSDCard) {
                    Logger.debug("   在SD上创建目录失败" + originPath);
                    return createCacheDir(false, dirName);
                }
            }
        } catch (Exception e) {
            Logger.error("   获取SD卡路径失败  :  " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取SD卡上的应用目录
     *
     * @return SD卡上的应用目录
     */
    public static String getAppDirOnSdCard() {

        // Nothing here checks isSdCardMounted; whether the path is usable is only found out later,
        // when ensureDirectory tries to create it.
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        sb.append(File.separator + "Android");
        sb.append(File.separator + "data");
        sb.append(File.separator + SdkUtil.getContext().getPackageName());
        sb.append(File.separator);

        Logger.debug("SD下的应用目录   :   " + sb.toString());
        return sb.toString();
    }

    /**
     * 检查一个文件夹是否存在，如果不存在则创建之
     *
     * @param dirPath 路径
     * @return true：创建成功或该目录已存在 false：其他情况
     */
    public static boolean ensureDirectory(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) return false;
        File dir = new File(dirPath);
        // A plain file at the path would make mkdirs fail, so it is deleted first; if that
        // deletion fails, mkdirs below fails too and false is returned.
        if (dir.exists() && !dir.isDirectory()) {//如果不是路径
            if (dir.delete()) Logger.debug("文件删除成功");
            else Logger.warn("文件删除失败");
        }
        // Reached both for an existing directory and after a file was removed; mkdirs also creates
        // any missing parent folders.
        if (dir.isDirectory()) return true;
        if (dir.mkdirs()) {
            Logger.debug("创建" + dirPath + "   成功");
            return true;
        }
        Logger.debug("创建" + dirPath + "   失败");
        return false;
    }

    /**
     * 从文件流中获取byte[]
     *
     * @param is 输入流，读取后关闭
     * @return 读取到的字节
     */
    public static byte[] readAllBytes(InputStream is) {
        // Bytes collect in memory; on an IOException the bytes read so far are returned instead of
        // an error, so a short result can come from a failed read.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            //读取大文件，分段读取防止内存溢出
            byte[] buff = new byte[1024];
            int read;
            while ((read = is.read(buff)) != -1) {
                byteArrayOutputStream.write(buff, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the caller's stream as well; closing a ByteArrayOutputStream has no effect,
            // so toByteArray still works afterwards.
            closeQuietly(byteArrayOutputStream, is);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * 关闭资源流
     *
     * @param closeables 要关闭的资源，可包含null
     */
    public static void closeQuietly(Closeable... closeables) {
        // Null entries are skipped and each close failure is only printed, so one failing resource
        // does not stop the rest from closing.
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null is ignored and any exception from close is printed, not thrown.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 得到文件的md5编码
     *
     * @param file 文件
     * @return md5的十六进制字符串，失败时返回随机UUID
     */
    public static String computeMd5(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Maps the whole file read-only rather than streaming it; a zero-length file maps an
            // empty buffer and yields the digest of empty input.
            MappedByteBuffer byteBuffer = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.update(byteBuffer);
            // The 16-byte digest becomes text through CacheKeys.bytesToHexString.
            return CacheKeys.bytesToHexString(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing file or a mapping error, returns a fresh random UUID,
            // so two calls on the same unreadable file give different values and failure is never
            // signalled by null.
            return UUID.randomUUID().toString();
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * Per-instance node fields, separate from the static helpers; next stays null until another
     * node is linked to this one.
     */
    public Bitmap bitmap;
    public int delay;
    public FileUtils next = null;

    public FileUtils(Bitmap b, int delay) {
        this.bitmap = b;
        this.delay = delay;
    }
}
