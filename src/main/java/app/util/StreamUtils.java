/*
 * Wraps response streams according to a Content-Encoding value, reads them as UTF-8 text, and
 * turns throwables into stack-trace strings. A stream from openDecodedStream is meant to be passed
 * to readToString, which consumes and closes it. closeQuietly is shared by readToString and
 * callers that close streams themselves.
 */
package app.util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * 用以解压返回的数据流，并统一编码
 */
public class StreamUtils {

    static {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            //得到一个信息摘要器
            MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Ex");
        }
    }

    /**
     * 这个方法的作用是：根据编码方式去解码
     *
     * @param inputStream  输入的链接
     * @param contentEncoding 所使用的编码，一般情况下为空，或者是GZIP、deflate类型
     * @return 如果成功则返回一个解码过后的输入流，否则返回原数据
     * @throws IOException
     */
    public static BufferedInputStream openDecodedStream(InputStream inputStream
            , String contentEncoding) throws IOException {
        //如果没有压缩的话，编码方式就是空的，这时候只要执行bufferedInputStream处理就ok
        if (TextUtils.isEmpty(contentEncoding)) {
            // A null or empty encoding means the body is not compressed.
            return new BufferedInputStream(inputStream);
        }

        // Matching ignores case, and any unrecognised encoding passes through undecoded.
        // GZIPInputStream reads the gzip header on construction, so a body that is not gzip throws
        // IOException here.
        if (contentEncoding.toLowerCase().equals("gzip")) {
            return new BufferedInputStream(new GZIPInputStream(inputStream));
        } else if (contentEncoding.toLowerCase().equals("deflate")) {
            return new BufferedInputStream(new InflaterInputStream(inputStream));
        } else {
            return new BufferedInputStream(inputStream);
        }
    }


    /**
     * 这个方法的作用是：读取输入流的数据，生成一串字符串回传
     *
     * @param bufferedInputStream 输入流
     * @return 输入流的字符串数据
     */
    public static String readToString(BufferedInputStream bufferedInputStream) {
        if (null != bufferedInputStream) {
            String results;
            BufferedReader bufferedReader = null;
            try {
                StringBuilder sb = new StringBuilder();
                // readLine drops line terminators, so a body of "a\nb" is returned as "ab". Each
                // line is also logged at info level.
                bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream, "UTF-8"));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    Logger.info(line);
                    sb.append(line);
                }

                results = new String(sb);
                return results;
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                // Returns null on a read error, as it does for a null stream.
                return null;
            } catch (IOException ie) {
                ie.printStackTrace();
                return null;
            } finally {
                // Both the stream and the reader are closed on every path, so the caller's stream
                // cannot be reused afterwards.
                closeQuietly(bufferedInputStream);
                closeQuietly(bufferedReader);
            }
        }
        return null;
    }

    /**
     * Null input is ignored. An IOException from close is printed, not thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取error的具体信息字符串
     *
     * @param e 传入的error
     * @return 字符串信息
     */
    public static String getStackTraceString(Throwable e) {
        StringBuffer sb = new StringBuffer();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Prints the top-level trace. The loop below then prints each cause down the chain again
        // as its own full trace.
        e.printStackTrace(pw);

        Throwable inner = e.getCause();
        // Print children of wrapping exception as well.
        while (inner != null) {
            inner.printStackTrace(pw);
            inner = inner.getCause();
        }
        // Closing flushes the PrintWriter into the StringWriter before its text is read.
        pw.close();

        sb.append(sw.toString());

        return sb.toString();
    }
}
