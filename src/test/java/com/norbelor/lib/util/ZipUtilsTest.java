/*
 * Robolectric tests for ZipUtils. They cover gzip round trips of strings, zipping a folder tree
 * and unzipping it in full or by path prefix, and skipping archive entries whose path would land
 * outside the target folder. All files live under the app's cache folder. The small read and write
 * helpers both use UTF-8, so compared text matches byte for byte.
 */
package com.norbelor.lib.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static void write(File file, String text) throws Exception {
        // Parent folders are made first so nested paths such as sub/b.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void gzipAndUnGzipGiveTheTextBackAndBadInputIsReturned() {
        String text = "hello hello hello, norbelor";
        String packed = ZipUtils.gzip(text);
        // The packed form must differ from the input, so unGzip really has work to do.
        assertNotEquals(text, packed);
        assertEquals(text, ZipUtils.unGzip(packed));
        // Input that is not gzip data comes back unchanged instead of causing a failure.
        assertEquals("not gzip at all", ZipUtils.unGzip("not gzip at all"));
    }

    @Test
    public void zipThenUnzipRebuildsTheTreeWithEmptyFolders() throws Exception {
        File source = new File(mContext.getCacheDir(), "source");
        write(new File(source, "a.txt"), "A");
        write(new File(source, "sub/b.txt"), "B");
        // The empty folder checks that folders holding no files survive the round trip.
        new File(source, "empty").mkdirs();
        File archive = new File(mContext.getCacheDir(), "archive.zip");

        ZipUtils.zip(source, archive);
        File target = new File(mContext.getCacheDir(), "target");
        ZipUtils.unzip(archive.getPath(), target.getPath());

        assertEquals("A", read(new File(target, "a.txt")));
        assertEquals("B", read(new File(target, "sub/b.txt")));
        assertTrue(new File(target, "empty").isDirectory());

        File part = new File(mContext.getCacheDir(), "part");
        // Only entries under the sub/ prefix are extracted, and they keep their full path inside
        // the target.
        ZipUtils.unzip(archive.getPath(), "sub/", part.getPath());
        assertEquals("B", read(new File(part, "sub/b.txt")));
        assertFalse(new File(part, "a.txt").exists());

        // An empty folder zipped on its own gives an archive with nothing in it
        ZipUtils.zip(new File(source, "empty"), archive);
        File none = new File(mContext.getCacheDir(), "none");
        ZipUtils.unzip(archive.getPath(), none.getPath());
        // When the archive has no entries, not even the target folder is created.
        assertFalse(none.exists());
    }

    @Test
    public void entriesLeavingTheTargetAreSkipped() throws Exception {
        File archive = new File(mContext.getCacheDir(), "evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
        // This entry's path climbs one level above the target, into the cache folder itself.
        out.putNextEntry(new ZipEntry("../evil.txt"));
        out.write('x');
        out.putNextEntry(new ZipEntry("good.txt"));
        out.write('y');
        out.close();
        File target = new File(mContext.getCacheDir(), "out");

        ZipUtils.unzip(archive.getPath(), target.getPath());

        assertEquals("y", read(new File(target, "good.txt")));
        // That entry is skipped, while the valid entry beside it is still extracted.
        assertFalse(new File(mContext.getCacheDir(), "evil.txt").exists());
    }
}
