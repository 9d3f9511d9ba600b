package FiNe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Zeep extends CordovaPlugin {

    public interface FileVisitor {
        void visit(ZipOutputStream zos, File file) throws Exception;
    }

    private static final int BUFFER_SIZE = 1024;

    private static File toFile(String pathOrUri) {
        try {
            return new File(new URL(pathOrUri).toURI());
        } catch(Exception e) {
            return new File(pathOrUri);
        }
    }

    private void unzip(final String URLzip, final String URLdir) throws Exception {
        File zip = toFile(URLzip);
        File dir = toFile(URLdir);

        byte buffer[] = new byte[BUFFER_SIZE];

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                BufferedOutputStream bos = null;
                try {
                    File file = new File(dir, entry.getName());
                    String canonicalPath = file.getCanonicalPath();
                    String dirPath = dir.getCanonicalPath();
                    // The entry must resolve to the target directory itself or a path inside it
                    String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
                    if (!canonicalPath.equals(dirPath) && !canonicalPath.startsWith(dirPrefix)) {
                        throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalPath));
                    }

                    // Parents are created for every entry, so files in subfolders unpack even when
                    // the archive has no separate directory entries.
                    file.getParentFile().mkdirs();
                    if (entry.isDirectory()) { file.mkdirs(); continue; } // We continue cause zip entry is a dir

                    bos = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
                    int count;
                    // On a ZipInputStream, -1 marks the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((count = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        bos.write(buffer, 0, count);
                    }
                } finally {
                    if (bos != null) bos.close();
                }
            }
        } finally {
            if (zis != null) zis.close();
        }
    }

    /**
     * Depth-first walk in which only non-directories reach the visitor, so empty folders add no
     * entry. listFiles returns null when root is not a readable directory, and then nothing is
     * visited.
     */
    private static void walk(ZipOutputStream zos, File root, FileVisitor visitor) throws Exception {
        File[] files = root.listFiles();
        if (files == null) return;

        for (File item : files) {
            if (item.isDirectory()) walk(zos, item, visitor);
            else visitor.visit(zos, item);
        }
    }

    private void zip(final String URLfile, final String URLzip) throws Exception {
        final File file = toFile(URLfile);
        File zip = toFile(URLzip);

        final byte data[] = new byte[BUFFER_SIZE];

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
            walk(zos, file, new FileVisitor() {
                @Override
                public void visit(ZipOutputStream zos, File current) throws Exception {
                    int count;
                    BufferedInputStream entryBis = null;
                    try {
                        entryBis = new BufferedInputStream(new FileInputStream(current), BUFFER_SIZE);
                        // Entry names are relative to the source root. For example, root "/a/b/"
                        // and file "/a/b/c/d.txt" give "c/d.txt".
                        zos.putNextEntry(new ZipEntry(file.toURI().relativize(current.toURI()).getPath()));
                        while ((count = entryBis.read(data, 0, BUFFER_SIZE)) != -1) {
                            zos.write(data, 0, count);
                        }
                    } finally {
                        if (entryBis != null) entryBis.close();
                    }
                }
            });
        } finally {
            if (zos != null) zos.close();
        }
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        try{
            // Any action other than "zip" unzips. Argument 0 is the source and argument 1 is the
            // destination.
            if(action.equals("zip"))
                zip(data.getString(0), data.getString(1));
            else
                unzip(data.getString(0), data.getString(1));
            callbackContext.success();
            return true;
        } catch(Exception e) {
            callbackContext.error(e.getMessage());
            return false;
        }
    }
}
