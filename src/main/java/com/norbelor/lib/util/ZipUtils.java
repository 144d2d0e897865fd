package com.norbelor.lib.util;

import org.apache.commons.codec.binary.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    
    // gzip / un gzip ---------

    public static String gzip(String src) {
        if (src == null) return null;
        ByteArrayOutputStream bos = null;
        OutputStream zipper = null;
        try {
            bos = new ByteArrayOutputStream();
            zipper = new GZIPOutputStream(bos);
            // Bytes use the platform default charset; unGzip decodes with the same default, so
            // both sides must run with the same charset.
            zipper.write(src.getBytes());
            zipper.flush();
            // close() is required before reading the bytes, because flush alone does not write the
            // gzip trailer.
            zipper.close();
            return Base64.encodeBase64String(bos.toByteArray());
        } catch (Exception e) {
            // On any failure the input is returned unchanged, so callers cannot tell compressed
            // output from the original text.
            return src;
        } finally {
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(zipper);
        }
    }

    public static String unGzip(String base64String) {
        if(base64String == null) return null;
        GZIPInputStream zi = null;
        StringWriter sw = null;
        InputStreamReader input = null;
        try {
            byte[] bytes = Base64.decodeBase64(base64String);
            zi = new GZIPInputStream(new ByteArrayInputStream(bytes));
            sw = new StringWriter();
            input = new InputStreamReader(zi);

            char[] buffer = new char[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                sw.write(buffer, 0, n);
            }
            return sw.toString();
        } catch (Exception e) {
            // On any failure (bad Base64, not gzip data) the input is returned as-is, mirroring
            // gzip's fallback.
            return base64String;
        } finally {
            IOUtils.closeQuietly(zi);
            IOUtils.closeQuietly(sw);
            IOUtils.closeQuietly(input);
        }
    }
    
    // unzip ---------

    public static void unzip(String zipFile, String targetDir) throws IOException {
        unzip(zipFile, null, targetDir);
    }
    
    public static void unzip(String zipFile, String startFolder, String targetDir) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(zipFile);
            unzip(is, startFolder, targetDir);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public static void unzip(InputStream zipFile, String targetDir) throws IOException {
        unzip(zipFile, null, targetDir);
    }

    public static void unzip(InputStream zipFile, String startFolder, String targetDir) throws IOException {
        // Closing this stream in the finally block also closes the caller's InputStream.
        ZipInputStream zis = new ZipInputStream(zipFile);
        ZipEntry entry;
        try{
            // The canonical target path ends with a separator so that the prefix check cannot
            // match a sibling. For example, target "/data/out" becomes "/data/out/", so
            // "/data/out2/x" fails the check and an entry "../x" (resolving to "/data/x") is
            // skipped.
            String targetPath = new File(targetDir, ".").getCanonicalPath() + File.separator;
            while ((entry = zis.getNextEntry()) != null) {
                String fileName = entry.getName();
                // The filter is a raw prefix match on the entry name. Matching entries keep their
                // full name, prefix included, under targetDir.
                if(startFolder != null && !fileName.startsWith(startFolder)) continue;

                File entryFile = new File(targetDir, fileName);
                // skip entries whose path would escape the target directory
                if(!entryFile.getCanonicalPath().startsWith(targetPath)) continue;

                if(entry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    if(!entryFile.getParentFile().exists()) entryFile.getParentFile().mkdirs();
                    IOUtils.copyInputStreamToFile(zis, entryFile);
                }
            }
        } finally {
            IOUtils.closeQuietly(zis);
        }
    }
    
    // zip ---------

    /**
     * @see {@link ZipUtils#zip(File, File, File)}
     */
    public static void zip(final File source, final File destination) {
        // -1 is Deflater.DEFAULT_COMPRESSION.
        zip(source, destination, -1);
    }

    /**
     * @see {@link ZipUtils#zip(File, File, File, int)}
     */
    public static void zip(final File source, final File destination, final int level) {
        // With root equal to source, entry names are relative to the source folder itself.
        zip(source, source, destination, level);
    }

    /**
     * @see {@link ZipUtils#zip(File, File, File, int)}
     */
    public static void zip(final File source, final File root, final File destination) {
        zip(source, root, destination, -1);
    }

    /**
     * @param source - the {@link File} a completo da pasta que deve ser zipada
     * @param root - the {@link File} a completo da pasta root que será ignorada no zip
     * @param destination - the {@link File} completo do zip final
     * @param level - nível de compressão
     */
    public static void zip(final File source, final File root, final File destination, final int level) {
        // The archive is built in a temp file inside a fresh UUID-named folder under the app's
        // private temp directory. It is copied to destination only once fully written, and then
        // the file and its folder are removed, also when writing fails.
        File temp = new File(getTempDir(), "temp");
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            handleDir(source, root, out, level);
        } catch (IOException e) {
            temp.delete();
            temp.getParentFile().delete();
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(out);
        }

        FileUtils.copyFile(temp, destination);
        temp.delete();
        temp.getParentFile().delete();
    }

    public static void zipFile(final File file, final File root, final ZipOutputStream out, final int zipLevel) throws IOException{
        FileInputStream in = null;
        try{
            in = new FileInputStream(file);
            // The level applies to this entry and every later one until changed.
            out.setLevel(zipLevel);
            out.putNextEntry(new ZipEntry(purge(file, root)));
            IOUtils.copy(in, out);
            out.closeEntry();
        }finally{
            IOUtils.closeQuietly(in);
        }
    }

    private static File getTempDir(){
        File temp = new File(
                System.getProperty("java.io.tmpdir")
                , UUID.randomUUID().toString());
        temp.mkdirs();
        return temp;
    }

    private static void handleDir(final File dir, final File root, final ZipOutputStream out, int zipLevel) throws IOException{
        File[] files = dir.listFiles();
        if (null == files || files.length == 0){
            // An empty directory gets a name ending in "/" so that it is stored as a directory
            // entry and recreated on unzip. An empty root has no name of its own and no entry.
            if (!dir.equals(root)) {
                out.putNextEntry(new ZipEntry(purge(dir, root) + "/"));
                out.closeEntry();
            }
        }else{
            for (File file : files)	{
                if(file.isDirectory()){
                    handleDir(file, root, out, zipLevel);
                }else{
                    zipFile(file, root, out, zipLevel);
                }
            }
        }
    }

    private static String purge(final File file, final File root) {
        // Precondition: file lies under root. Root's path plus one separator is stripped, and
        // backslashes become '/'. For example, root "/a/b" and file "/a/b/c/d.txt" give "c/d.txt".
        return file.toString().substring(root.toString().length() + 1).replace('\\', '/');
    }
}
