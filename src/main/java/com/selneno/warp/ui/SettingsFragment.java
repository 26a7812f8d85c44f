/*
 * Lets the user edit the browser's stored settings: a home page URL and four on/off flags, all
 * kept on the App object. onCreateView copies each current value from App into its widget and
 * wires listeners that write changes straight back. The home page is saved only after it passes
 * two checks and a confirmation dialog. Leaving by back or Cancel sends code 951 and closes
 * without saving that text.
 */
package com.selneno.warp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import android.app.AlertDialog;

import com.selneno.BaseFragment;
import com.selneno.log.DebugLog;
import com.selneno.warp.App;
import com.selneno.warp.R;

public class SettingsFragment extends BaseFragment {

    /**
     * Cast from the activity in onCreateView; every handler here reads or writes settings through
     * it.
     */
    private App app;

    private EditText homePageInput;

    /**
     * The dialog cannot be dismissed without a button. Only OK stores the URL, sends 401 and
     * closes. Cancel just dismisses it, so the entered text stays for editing.
     */
    public void confirmHomePage(final String homePage)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage("Confirm home page to be set : " + homePage);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                app.setHomeUrl(homePage);
                listener.sendMessage(401);
                close();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog builderObject = builder.create();
        builderObject.show();
    }

    /**
     * Returns true so the press is consumed here. Like the Cancel button, it sends 951 and closes,
     * and any unsaved home page text is dropped.
     */
    @Override
    public boolean onBackPressed() {
        DebugLog.logCaller();
        listener.sendMessage(951);
        close();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.settings, container, false);
        app = (App)getActivity().getApplication();

        listener.sendMessage(400);

        homePageInput = (EditText)root.findViewById(R.id.etHomePage);
        homePageInput.setText(app.getHomeUrl());
        root.findViewById(R.id.btnSetHomePage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Hides the soft keyboard first so it does not cover the message or confirm
                // dialog.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(homePageInput.getWindowToken(), 0);

                String enteredHomePage = homePageInput.getText().toString();
                // Empty input and input that Patterns.WEB_URL rejects each get their own message
                // dialog. That pattern does not require a scheme, so a bare host passes, while
                // text containing a space fails.
                if(enteredHomePage.isEmpty())
                    app.showMessageDialog(getActivity(), getString(R.string.blank_homepage));
                else if(!Patterns.WEB_URL.matcher(enteredHomePage).matches())
                    app.showMessageDialog(getActivity(), getString(R.string.invalid_url));
                else
                    confirmHomePage(enteredHomePage);
            }
        });
        root.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sendMessage(951);
                close();
            }
        });

        CheckBox cb = (CheckBox)root.findViewById(R.id.cbAllowBack);
        // The stored value is set before the listener is attached, so filling the box does not
        // write the same value back to App. The same order is used for all four boxes.
        cb.setChecked(app.isAlwaysBack());
        // Each toggle is saved at once, so these flags stay changed even if the user then leaves
        // with back or Cancel.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setAlwaysBack(isChecked);
            }
        });

        CheckBox cbR = (CheckBox)root.findViewById(R.id.cbAllowRefresh);
        cbR.setChecked(app.isAlwaysReload());
        cbR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setAlwaysReload(isChecked);
            }
        });

        CheckBox cbFullScreen = (CheckBox)root.findViewById(R.id.cbFullScreen);
        cbFullScreen.setChecked(app.isKiosk());
        cbFullScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setKiosk(isChecked);
            }
        });

        // Soft Exit
        CheckBox cbSE = (CheckBox)root.findViewById(R.id.cbSoftExit);
        cbSE.setChecked(app.isSoftExit());
        cbSE.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setSoftExit(isChecked);
            }
        });

        return root;
    }
}
