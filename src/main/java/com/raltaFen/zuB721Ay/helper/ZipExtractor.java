/*
 * Extracts a zip archive, which may be password protected, into a destination folder using zip4j.
 * Start, per-entry progress and finish are reported to an optional listener by posting runnables
 * to a Handler. Each entry is written only if its resolved path stays inside the destination,
 * which isWithinDir checks. A ZipException is caught and printed, so in that case no finish
 * callback is posted.
 */
package com.raltaFen.zuB721Ay.helper;

import android.os.Handler;
import android.text.TextUtils;

import com.github.megatronking.stringfog.lib.Base64Fog;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * @类名：ZipExtractor
 * @包名：com.raltaFen.zuB721Ay.helper
 * @描述：处理zip或加密压缩包的解码
 */
public final class ZipExtractor {
    /**
     * Listener callbacks are posted through this handler rather than called directly from extract.
     */
    private Handler handler = new ExtractHandler(this);

    /**
     * @param zipPath     需要解压的文件的路径
     * @param unzipPath   文件解压后的存放路径
     * @param password    zip文件密码
     * @param extractListener    解压时回调
     */
    public final void extract(String zipPath,String unzipPath,String password,ExtractListener extractListener){
        // Missing paths or an archive file that does not exist return silently, with no callback.
        if(TextUtils.isEmpty(zipPath)||TextUtils.isEmpty(unzipPath)){
            return;
        }
        File file = new File(zipPath);
        if (!file.exists()) {
            return;
        }

        try {
            ZipFile zipFile = new ZipFile(zipPath);
            // The charset must be set before headers are read, because it decides how entry names
            // are decoded.
            zipFile.setFileNameCharset(Base64Fog.decode("Dycn", "Hello World"));
            if (!zipFile.isValidZipFile()) {
                throw new ZipException(Base64Fog.decode("rvPriNSWs9f/ifTAg9/5Tg==", "Hello World"));
            }
            File destDir  = new File(unzipPath);
            if (!destDir.exists()) {
                // mkdir creates only the last directory level, so the parent of unzipPath must
                // already exist.
                destDir.mkdir();
            }
            if (zipFile.isEncrypted()) {
                // The password is read only for encrypted archives, so it may be null for plain
                // ones.
                zipFile.setPassword(password.toCharArray());
            }

            if(extractListener!=null) {
                handler.post(new StartRunnable(this, extractListener));
            }

            List fileHeaderList = zipFile.getFileHeaders();
            int zipLength = fileHeaderList.size();
            // Progress is posted for every entry, including skipped ones. For 3 entries the
            // listener sees (0,3), (1,3) and (2,3).
            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = (FileHeader) zipFile.getFileHeaders().get(i);
                // Entries whose names resolve outside destDir, such as names containing "../", are
                // skipped without notice.
                if (isWithinDir(destDir, fileHeader.getFileName())) {
                    zipFile.extractFile(fileHeader, unzipPath);
                }
                if(extractListener!=null) {
                    handler.post(new ProgressRunnable(this, extractListener, i, zipLength));
                }
            }

            if(extractListener!=null) {
                handler.post(new FinishRunnable(this,extractListener));
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths are made canonical, so ".." and symlinks are resolved before they are compared.
     * The directory itself, or anything below it, is accepted. Appending the separator keeps a
     * sibling such as /data/outX from matching the base /data/out. A null name or an IOException
     * rejects the entry.
     */
    private static boolean isWithinDir(File dir, String entryName) {
        if (entryName == null) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, entryName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


}
