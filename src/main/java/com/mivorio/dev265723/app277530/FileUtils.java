/*
 * Static file and path helpers: storage-state checks, file-URL handling, joining a relative path
 * to a base file's folder, and reading a file fully or partly into memory. openFileStream reads
 * through readBytes, and both turn an IOException into an unchecked throw via rethrowUnchecked.
 */
package com.mivorio.dev265723.app277530;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils
{

    /**
     * Returns true if external storage is available for reading
     */
    public static boolean isExternalStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts as available for reading.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean fileExists(String filePath)
    {
        if (filePath != null && filePath.length() > 0)
        {
            filePath = filePath.replaceFirst("file://", "/");
            File file = new File(filePath);
            return file.exists();
        }
        else
        {
            return false;
        }
    }

    public static String resolvePath(final String filePath, final String basePath)
    {
        String result = "";

        if (filePath != null)
        {
            if (isFileUrl(filePath) == true)
            {
                result = filePath;
            }
            else
            {
                String basePathWithoutFilename = "";

                if (basePath != null)
                {
                    // Strip off last filename from base path
                    int lastSlashIdx = basePath.lastIndexOf(File.separator);

                    // An index of 0 or -1, as with "/list.m3u" or "list.m3u", leaves the folder
                    // empty and the result "".
                    if (lastSlashIdx > 0)
                    {
                        basePathWithoutFilename = basePath.substring(0, 0 + lastSlashIdx);
                    }
                }

                if (basePathWithoutFilename != null && basePathWithoutFilename.length() > 0)
                {
                    // "b.mp3" with base "/music/list.m3u" gives "/music/b.mp3"; file URLs skip
                    // this and are returned as given.
                    result = basePathWithoutFilename + File.separator + filePath;
                }
            }
        }

        return result;
    }

    public static boolean isFileUrl(final String filePath)
    {
        // The length check keeps substring(0, 5) in range; the prefix test ignores case, so
        // "FILE:" counts.
        return (filePath != null && filePath.length() > 4 && "file:".equalsIgnoreCase(filePath.substring(0, 5)));
    }

    public static String withTrailingSeparator(String folderPath)
    {
        // Null becomes the bare separator; "a/b" becomes "a/b/"; an empty string stays empty
        // because -1 equals length - 1.
        if (folderPath == null)
        {
            folderPath = File.separator;
        }
        else
            if (folderPath.lastIndexOf(File.separatorChar) != folderPath.length() - 1)
            {
                folderPath = folderPath + File.separator;
            }

        return folderPath;
    }

    /*package*/ static ByteArrayInputStream openFileStream(String filePath, int maxByteCount)
    {
        // A null path yields null; a missing or unreadable file throws its IOException unchecked.
        ByteArrayInputStream result = null;

        if (filePath != null)
        {
            try
            {
                InputStream is = new FileInputStream(filePath);

                try
                {
                    byte[] bytes = readBytes(is, maxByteCount);

                    result = new ByteArrayInputStream(bytes);
                }
                finally
                {
                    // The stream is closed even when reading throws.
                    is.close();
                }
            }
            catch (IOException e)
            {
                throw FileUtils.<RuntimeException>rethrowUnchecked(e);
            }
        }

        return result;
    }

    private static byte[] readBytes(InputStream in, int maxByteCount)
    {
        try {
            ByteArrayOutputStream fileBuf = new ByteArrayOutputStream();

            byte[] readBuf = new byte[8192];
            int bytesRead;

            do
            {
                bytesRead = in.read(readBuf);

                if (bytesRead != -1)
                {
                    fileBuf.write(readBuf, 0, bytesRead);

                    // A maxByteCount of zero or less reads to the end. The limit is checked after
                    // each chunk of up to 8192 bytes, so with a limit of 10000 the second chunk
                    // can bring the total to 16384.
                    if (maxByteCount > 0 && fileBuf.size() >= maxByteCount)
                    {
                        break;

                    }
                }
            }
            while (bytesRead != -1);

            return fileBuf.toByteArray();
        }
        catch (IOException e)
        {
            throw FileUtils.<RuntimeException>rethrowUnchecked(e);
        }

    }

    /**
     * Rethrows a checked exception without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown)
        throws T
    {
        // Erasure makes the cast unchecked, so the checked exception propagates undeclared; the
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
