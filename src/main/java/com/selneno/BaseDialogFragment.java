/*
 * Gives dialog screens the same event sender that BaseFragment gives full screens.
 */
package com.selneno;

import android.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment
{
    /**
     * Made once per fragment; each call through it reaches whichever listener BaseActivity holds
     * at that moment.
     */
    protected final FragmentEvents listener = new FragmentEvents();
}
