/*
 * Builds the dialog's content itself: a vertical LinearLayout of rows inside a ScrollView, which
 * showFolder refills each time a folder is opened. Each row's click handler checks its File again.
 * A folder row re-enters showFolder, and a file row passes the absolute path to onFilePicked. The
 * dialog is not dismissed by a pick; it closes only through dismiss or Cancel.
 */
package com.selneno.iconrow;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selneno.warp.R;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * A dialog over one folder at a time, starting at external storage: a row to go up, then the
 * folder's folders and the files with the given extensions. A folder opens it; a file hands its
 * full path to the listener.
 */
public class FilePicker
{
    private final Activity activity;
    private final PdfPickListener listener;
    private final String[] extensions;
    /**
     * Holds the current folder's rows; showFolder empties it on every folder change.
     */
    private final LinearLayout rows;
    private final AlertDialog dialog;

    public FilePicker(Activity activity, FilePickerMode mode, PdfPickListener listener, String[] extensions)
    {
        this.activity = activity;
        this.listener = listener;
        this.extensions = extensions;
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(rows);
        dialog = new AlertDialog.Builder(activity).setView(scrollView)
                .setNegativeButton(android.R.string.cancel, null).create();
        // The starting folder is filled in before show, so the dialog opens already listing it.
        showFolder(Environment.getExternalStorageDirectory());
    }

    public void show()
    {
        dialog.show();
    }

    public void dismiss()
    {
        dialog.dismiss();
    }

    private void showFolder(final File folder)
    {
        // The title always shows the absolute path of the folder being listed.
        dialog.setTitle(folder.getAbsolutePath());
        rows.removeAllViews();
        // The ".." row is left out only at the file system root, whose parent is null.
        if (folder.getParentFile() != null)
            addRow(R.drawable.ic_folder, "..", folder.getParentFile());

        File[] files = folder.listFiles();
        // listFiles gives null when the folder cannot be listed, which leaves just the ".." row.
        if (files == null)
            return;
        // Files compare by path, so each group comes in path order: folders from the first loop,
        // then matching files from the second.
        Arrays.sort(files);
        for (File file : files)
            if (file.isDirectory())
                addRow(R.drawable.ic_folder, file.getName(), file);
        for (File file : files)
            if (file.isFile() && hasExtension(file.getName()))
                addRow(R.drawable.ic_file, file.getName(), file);
    }

    private boolean hasExtension(String name)
    {
        for (String extension : extensions)
            if (name.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT)))
                return true;
        return false;
    }

    private void addRow(int icon, String text, final File file)
    {
        IconTextRow row = new IconTextRow(activity);
        row.setImageResource(icon);
        row.setText(text);
        row.setPadding(8, 16, 8, 16);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // isDirectory is asked at click time, not when the row was built.
                if (file.isDirectory())
                    showFolder(file);
                else
                    listener.onFilePicked(file.getAbsolutePath());
            }
        });
        rows.addView(row);
    }
}
