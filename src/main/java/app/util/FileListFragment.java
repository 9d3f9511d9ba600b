/*
 * Lists the files under one directory path and reports a tapped file to the hosting activity,
 * which onAttach requires to implement Callbacks. onCreate takes the path from the "path"
 * argument, or else the external storage root, and builds the adapter. onActivityCreated installs
 * that adapter and starts the loader, and onCreateLoader builds a FileListLoader for currentPath.
 * onLoadFinished fills the adapter and reveals the list.
 */
package app.util;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.jalrilin.wtmobile.R;

import java.io.File;
import java.util.List;

public class FileListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<File>> {

    private static final int LOADER_ID = 0;

    /**
     * The path is stored under the "path" key, which is the key onCreate reads back.
     */
    public static FileListFragment newInstance(String path) {
        FileListFragment fileListFragment = new FileListFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fileListFragment.setArguments(args);
        return fileListFragment;
    }

    public interface Callbacks {
        void onFileSelected(File file);
    }

    private Callbacks callbacks;
    private String currentPath;
    private FileListAdapter adapter;

    @Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        return new FileListLoader(getActivity(), currentPath);
    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader) {
        // Clears the rows built from data the loader no longer holds.
        adapter.clear();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
        if (adapter != null) {
            File file = adapter.getItem(position);
            // currentPath moves to the tapped entry, but the loader that is already running is not
            // restarted here.
            currentPath = file.getAbsolutePath();
            callbacks.onFileSelected(file);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setEmptyText(getString(R.string.empty_directory));
        setListAdapter(adapter);
        // The list stays hidden until onLoadFinished shows it.
        setListShown(false);
        // This relies on the adapter that onCreate has already built.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callbacks = (Callbacks) activity;
        }
        catch (ClassCastException e) {
            // Fails as early as attach, so a later callback cannot find callbacks unset.
            throw new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FileListAdapter(getActivity());
        // With no arguments at all, the root of external storage is listed.
        currentPath = (getArguments() != null) ? getArguments().getString("path") : Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> data) {
        adapter.setData(data);
        // The list animates in only when the fragment is resumed, and appears at once otherwise.
        if (isResumed()) {
            setListShown(true);
        }
        else {
            setListShownNoAnimation(true);
        }
    }

}
