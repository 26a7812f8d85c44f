package com.selneno;

import android.app.Fragment;

public class BaseFragment extends Fragment
{
    protected final FragmentEvents listener = new FragmentEvents();

    /**
     * Asked by the activity when the back key is pressed on this screen; false lets it offer the
     * exit.
     */
    public boolean onBackPressed()
    {
        return false;
    }

    /**
     * Takes this screen off.
     */
    public void close()
    {
        getFragmentManager().popBackStack();
    }
}
