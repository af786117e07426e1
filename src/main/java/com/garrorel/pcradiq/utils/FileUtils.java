/*
 * Static helpers for text file reading and writing, directory creation, recursive deletion and zip
 * extraction through zip4j. Each method opens and closes its own streams inside finally blocks, so
 * nothing is held between calls, and readFile returns an empty string for a missing file instead
 * of throwing.
 */
package com.garrorel.pcradiq.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import net.lingala.zip4j.core.ZipFile;

public final class FileUtils {

    /**
     * Overwrites the file with data in the platform default charset; osw is closed before fOut
     * because closing the writer flushes into the underlying stream.
     */
    public static final void writeFile(String data, String filePath) throws Exception {
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;
        try {
            fOut = new FileOutputStream(filePath);
            osw = new OutputStreamWriter(fOut);
            osw.write(data);
            osw.flush();
        } finally {
            if (osw != null) osw.close();
            if (fOut != null) fOut.close();
        }
    }

    public static final boolean checkDir(String dir) {
        File f = new File(dir);
        // For a path that is already a directory, mkdirs is called on it; otherwise the parent
        // chain is created, so a/b/c.txt creates a/b. Returns the mkdirs result, which is false
        // when nothing new was made.
        return f.isDirectory() ? f.mkdirs() : (new File(f.getParent())).mkdirs();
    }

    public static final boolean checkFile(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

    public static final boolean deleteFile(String filePath) {
        File f = new File(filePath);
        if (f.isDirectory()) {
            String[] children = f.list();
            // Subdirectories are emptied recursively before the final delete, because File.delete
            // fails on a non-empty directory; results for the children are ignored.
            for (int i = 0; i < children.length; i++) {
                File temp = new File(filePath, children[i]);
                if (temp.isDirectory()) {
                    deleteFile(temp.getAbsolutePath());
                } else {
                    temp.delete();
                }
            }
            return f.delete();
        } else {
            // A path that does not exist returns false without any deletion attempt.
            return f.exists() ? f.delete() : false;
        }
    }

    public static final String readFile(String filePath) throws Exception {
        if (!checkFile(filePath))
            return "";

        BufferedReader br = null;
        StringBuilder data = new StringBuilder();
        String UTF8 = "utf8";
        int BUFFER_SIZE = 1024;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), UTF8), BUFFER_SIZE);
            String str;
            while ((str = br.readLine()) != null) {
                // readLine strips line terminators, so each line gets '\n' back: a non-empty file
                // always comes back ending in a newline, and CRLF files come back with plain LF.
                data.append(str).append('\n');
            }
        } finally {
            if (br != null) br.close();
        }

        return data.toString();
    }

    public static void unpackZipFiles(String archiveFile, String destination, String password) throws Exception {
        try {
            ZipFile zipFile = new ZipFile(archiveFile);
            // The password is applied only when the archive reports itself as encrypted.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }
            zipFile.extractAll(destination);

        } catch (Exception e) {
            // Any exception is printed and rethrown, so the caller does not go on without the
            // extracted files.
            e.printStackTrace();
            throw e;
        }
    }

}
