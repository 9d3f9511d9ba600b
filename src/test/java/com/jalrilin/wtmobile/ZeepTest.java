package com.jalrilin.wtmobile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Zeep (config.xml, loaded on first call) through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ZeepTest {

    private AppHarness app;
    private File dir;

    @Before
    public void start() throws Exception {
        app = new AppHarness();
        dir = app.activity.getFilesDir();
    }

    @After
    public void stop() {
        app.close();
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private File archive(String name, String... entries) throws Exception {
        File zip = new File(dir, name);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                zos.putNextEntry(new ZipEntry(entry));
                zos.write(entry.getBytes("UTF-8"));
            }
        }
        return zip;
    }

    @Test
    public void zipGivesEntriesRelativeToTheFolder() throws Exception {
        File src = new File(dir, "src");
        write(new File(src, "a.txt"), "A");
        write(new File(src, "sub/deeper/c.txt"), "C");
        File zip = new File(dir, "out.zip");

        AppHarness.Answer answer = app.call("Zeep", "zip", src.getPath(), zip.getPath());

        assertTrue(answer.toString(), answer.ok);
        List<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Collections.list(zipFile.entries()).forEach(e -> names.add(e.getName()));
            assertEquals("C", new String(zipFile.getInputStream(zipFile.getEntry("sub/deeper/c.txt")).readAllBytes(), "UTF-8"));
        }
        Collections.sort(names);
        assertEquals("[a.txt, sub/deeper/c.txt]", names.toString());
    }

    @Test
    public void unzipOfFileUrlsCreatesTheSubfolders() throws Exception {
        File zip = archive("in.zip", "top.txt", "sub/deeper/c.txt");
        File out = new File(dir, "out");

        AppHarness.Answer answer = app.call("Zeep", "unzip", zip.toURI().toString(), out.toURI().toString());

        assertTrue(answer.toString(), answer.ok);
        assertEquals("top.txt", new String(Files.readAllBytes(new File(out, "top.txt").toPath()), "UTF-8"));
        assertEquals("sub/deeper/c.txt", new String(Files.readAllBytes(new File(out, "sub/deeper/c.txt").toPath()), "UTF-8"));
    }

    @Test
    public void unzipRefusesEntriesOutsideTheFolderAndAMissingArchive() throws Exception {
        File out = new File(dir, "out");
        // A parent step, and a sibling whose name starts with the target's.
        for (String entry : new String[]{"../evil.txt", "../outside/evil.txt"}) {
            AppHarness.Answer answer = app.call("Zeep", "unzip", archive("bad.zip", entry).getPath(), out.getPath());
            assertFalse(answer.toString(), answer.ok);
            assertEquals("Found Zip Path Traversal Vulnerability with " + new File(out, entry).getCanonicalPath(), answer.value);
        }
        assertFalse(new File(dir, "evil.txt").exists() || new File(dir, "outside/evil.txt").exists());

        File missing = new File(dir, "missing.zip");
        AppHarness.Answer answer = app.call("Zeep", "unzip", missing.getPath(), out.getPath());
        assertFalse(answer.toString(), answer.ok);
        assertTrue(answer.value, answer.value.startsWith(missing.getPath()));
    }
}
