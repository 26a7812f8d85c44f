/*
 * Builds a horizontal row in code: an icon and a text label share the width through weights, and
 * setImageResource and setText fill them after construction.
 */
package com.selneno.iconrow;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressWarnings("WeakerAccess")
public class IconTextRow extends LinearLayout {

    private ImageView icon;
    private TextView label;


    public IconTextRow(Context context){
        super(context);

        setOrientation(LinearLayout.HORIZONTAL);
        icon = new ImageView(context);
        label = new TextView(context);

        // With zero base widths and weights 1 and 3, a 400 px row gives the icon 100 px and the
        // label 300 px.
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        addView(icon, lp);

        lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3.0f);
        addView(label, lp);
    }


    public CharSequence getText() {
        return label.getText();
    }


    public void setImageResource(int resId) {
        // An id of -1 hides the icon, so the label takes the full width; a later real id sets the
        // image but leaves the icon hidden.
        if(resId == -1)
            icon.setVisibility(View.GONE);
        else
            icon.setImageResource(resId);
    }


    public void setText(String text) {
        label.setText(text);
    }

}
