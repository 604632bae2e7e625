package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Unpacks entries of a downloaded book archive. */
public class ZipUtils {

    /** Writes one entry under destFolder (targetFolder is its path), creating the folders it needs. */
    public static void extractEntry(ZipFile zipFile, ZipEntry entry, File destFolder, String targetFolder) throws IOException {
        File target = new File(targetFolder, entry.getName());
        if (entry.isDirectory()) {
            target.mkdirs();
            return;
        }
        destFolder.mkdirs();
        target.getParentFile().mkdirs();
        try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
