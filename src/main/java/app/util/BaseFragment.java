package app.util;

import android.app.ListFragment;

/**
 * Base class of the app's list fragments.
 */
public class BaseFragment extends ListFragment {
}
