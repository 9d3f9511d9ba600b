package app.util;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the entries of a folder in the background: directories first, then files, each group
 * sorted by name ignoring case.
 */
public class FileListLoader extends AsyncTaskLoader<List<File>> {
    private static final Comparator<File> BY_NAME =
            Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER);

    private final String path;
    private List<File> data;

    public FileListLoader(Context context, String path) {
        super(context);
        this.path = path;
    }

    /**
     * Returns the folder's entries, or an empty list when the folder cannot be read.
     */
    @Override
    public List<File> loadInBackground() {
        List<File> result = new ArrayList<>();
        File[] entries = path == null ? null : new File(path).listFiles();
        if (entries == null) {
            return result;
        }

        List<File> files = new ArrayList<>();
        for (File entry : entries) {
            if (entry.isDirectory()) {
                result.add(entry);
            } else {
                files.add(entry);
            }
        }
        result.sort(BY_NAME);
        files.sort(BY_NAME);
        result.addAll(files);
        return result;
    }

    @Override
    public void deliverResult(List<File> data) {
        // A reset loader keeps and delivers nothing.
        if (isReset()) {
            return;
        }
        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // Cached data is delivered at once; a load runs when there is none or content changed.
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        data = null;
    }
}
