/*
 * File helpers for recursive delete, writing a stream or byte array to a file, channel copy and
 * rename-based move. Each method opens and closes its own handles. The two writeToFile methods
 * pass IOException to the caller, while copyFile only logs failures, and deleteDir and moveFile
 * report through their boolean result.
 */
package com.meizu.atlas.utils;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class FileTools {


    /**
     * Wraps the string path and delegates; false means some entry could not be removed.
     */
    public static boolean deleteDir(String dir) {
        return deleteDir(new File(dir));
    }


    /**
     * Deletes depth-first and returns false at the first child that cannot be removed, leaving the
     * rest. A plain file, or a directory that can't be listed, goes straight to delete().
     */
    public static boolean deleteDir(File path) {
        if (path.isDirectory()) {
            String[] children = path.list();
            for (int i = 0; children != null && i < children.length; i++) {
                boolean success = deleteDir(new File(path, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // Children were removed first because delete() fails on a non-empty directory.
        return path.delete();
    }

    /**
     * Copies in 1024-byte chunks until end of stream. The file is closed even when copying fails;
     * the input stream is left open for the caller.
     */
    public static void writeToFile(InputStream inputStream, File file) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        try {
            int len;
            byte[] buffer = new byte[1024];
            while ((len = inputStream.read(buffer, 0, 1024)) != -1) {
                bos.write(buffer, 0, len);
            }
        } finally {
            bos.close();
        }
    }

    /**
     * Opening the FileOutputStream truncates any existing file. transferFrom is then asked to copy
     * data.length bytes to position 0, and all handles are closed in the finally block.
     */
    public static void writeToFile(byte[] data, File file) throws IOException {
        ReadableByteChannel src = null;
        FileOutputStream fout = null;
        FileChannel dest = null;
        try {
            src = Channels.newChannel(new ByteArrayInputStream(data));
            fout = new FileOutputStream(file);
            dest = fout.getChannel();
            dest.transferFrom(src, 0, data.length);
        } finally {
            if(fout != null){
                fout.close();
            }
            if (src != null) {
                src.close();
            }
            if(dest != null){
                dest.close();
            }
        }
    }


    /**
     * Copies the source's full current size with transferTo. Any IOException, including a missing
     * source file, is logged and not rethrown.
     */
    public static void copyFile(File src, File dest) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel destinationChannel = null;
        FileChannel sourceChannel = null;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);
            sourceChannel = fis.getChannel();
            destinationChannel = fos.getChannel();
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
        } catch (IOException e) {
            Log.w("copyFile", e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (sourceChannel != null) {
                    sourceChannel.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (destinationChannel != null) {
                    destinationChannel.close();
                }
            } catch (IOException e) {
                Log.w("copyFile", e);
            }
        }
    }


    /**
     * An existing destination is deleted first and that result is ignored. The return value is
     * renameTo's alone, and renameTo might not move a file between file systems.
     */
    public static boolean moveFile(String src, String dest){

        File destFile = new File(dest);
        File srcFile = new File(src);
        if(destFile.exists()){
            destFile.delete();
        }
        return srcFile.renameTo(destFile);
    }

}
