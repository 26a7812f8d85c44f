/*
 * Builds the text the field would hold after the edit and lets the edit through only when that
 * text parses to an int in min..max, bounds included.
 */
package com.selneno;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit that would make the field's number leave min..max.
 */
public class InputRangeFilter implements InputFilter
{
    private final int min;
    private final int max;

    public InputRangeFilter(int min, int max)
    {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // Splices source[start,end) over dest[dstart,dend); e.g. dest "12" with "3" typed at the
        // end gives "123".
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // An empty field is allowed, so the field can be cleared.
        if (result.isEmpty())
            return null;
        try
        {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max)
                return null;
        }
        catch (NumberFormatException ignored)
        {
        }
        // Returning "" drops the edit; a lone "-" or digits beyond int range also end up here.
        return "";
    }
}
