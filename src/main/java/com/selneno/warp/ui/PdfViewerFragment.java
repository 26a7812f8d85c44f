/*
 * Shows the first page of a PDF whose path comes in the PDF_FILENAME argument, as a bitmap in a
 * TouchImageView. onCreateView renders page 0 synchronously on the UI thread and hands the image
 * to showBitmap, and onDestroyView closes the renderer. Lifecycle steps report numeric codes to
 * the listener.
 */
package com.selneno.warp.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selneno.BaseFragment;
import com.selneno.pdf.PdfPageRenderer;
import com.selneno.log.DebugLog;
import com.selneno.warp.App;
import com.selneno.warp.R;
import com.selneno.widgets.TouchImageView;

public class PdfViewerFragment extends BaseFragment

{
    private App app;
    private String fileName;
    private PdfPageRenderer renderer;
    private Bitmap pageBitmap;
    private TouchImageView imageView;


    public PdfViewerFragment()
    {

    }


    private void showBitmap()
    {
        // The worker thread only posts back to the UI thread; the bitmap is already rendered
        // before it starts. Nothing is posted if the fragment has detached by then.
        Thread imLoader = new Thread()
        {
            @Override
            public void run()
            {
                DebugLog.logCaller();

                Activity activity = getActivity();
                if(activity == null)
                    return;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        imageView.setImageBitmap(pageBitmap);
                    }
                });

            }
        };

        imLoader.start();
    }


    private void showFileNotFound()
    {
        app.showMessageDialog(getActivity(),"Pdf File Not Found");
        close();
    }


    @Override
    public boolean onBackPressed()
    {
        DebugLog.logCaller();

        listener.onAction(403);
        close();
        return true;
    }


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        DebugLog.logCaller();

        View view = inflater.inflate(R.layout.pdf_viewer, container, false);

        // Requires the hosting application to be App; any other type throws ClassCastException
        // here.
        app = ((App)getActivity().getApplication());

        imageView = (TouchImageView) view.findViewById(R.id.ivPdfView);

        Bundle b = getArguments();
        if(b != null)
        {
            // A missing key falls back to an empty name and takes the not-found path; a missing
            // Bundle only logs.
            fileName = b.getString("PDF_FILENAME", "");

            if(fileName.length() <= 0)
            {
                DebugLog.logMessage("DLF : 1");
                showFileNotFound();
            }
            else
            {
                // The renderer keeps its own status; on a bad path renderPage returns null and the
                // view gets a null bitmap.
                renderer = new PdfPageRenderer(getActivity(), fileName);
                pageBitmap = renderer.renderPage(0);
                showBitmap();
            }
        }
        else
        {
            DebugLog.logMessage("DLF : 3");
        }

        // Sent on every path, including a missing file, after the dialog has been requested.
        listener.onAction(402);
        return view;
    }


    @Override
    public void onDestroyView()
    {
        // The renderer is null when there were no arguments or the name was empty, hence the
        // check.
        if(renderer != null)
            renderer.close();
        super.onDestroyView();
    }


    @Override
    public void onDestroy()
    {
        DebugLog.logCaller();

        listener.onAction(900);
        super.onDestroy();
    }


    @Override
    public void onPause()
    {
        DebugLog.logCaller();

        // onPause and onDestroy both send 900, so a normal teardown reports it twice.
        listener.onAction(900);
        super.onPause();
    }

}
