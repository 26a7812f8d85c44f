/*
 * Drives a PrintDocumentAdapter without the print UI. It calls onStart, then onLayout with the
 * fixed attributes, then onWrite of all pages into a file descriptor. onFinish follows a layout
 * failure, an open failure, or a finished or failed write. Each step starts from the previous
 * step's callback, so writing begins only once layout has finished. printToFile can return before
 * the file exists if the adapter answers later.
 */
package pdf.printing;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.selneno.log.DebugLog;

import java.io.File;
import java.io.IOException;

/**
 * Lays out a print document with the given attributes and writes all its pages into a PDF file.
 * The pages go to a part file first, which takes the given name only once it is written whole.
 */
public class PrintHelper
{
    private final PrintAttributes attributes;

    public PrintHelper(PrintAttributes attributes)
    {
        this.attributes = attributes;
    }

    public void printToFile(final PrintDocumentAdapter adapter, final File dir, final String fileName)
    {
        // e.g. "report.pdf" is first written as "report.pdf.part" in dir.
        final File partFile = new File(dir, fileName + ".part");
        adapter.onStart();
        // No old attributes are passed, as for a first layout, and no extras Bundle is given.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed)
            {
                final ParcelFileDescriptor output;
                try
                {
                    // TRUNCATE clears any part file left by an earlier attempt.
                    output = ParcelFileDescriptor.open(partFile, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
                }
                catch (IOException e)
                {
                    DebugLog.logException(e);
                    // The layout succeeded but nothing can be written, so the adapter is ended
                    // here.
                    adapter.onFinish();
                    return;
                }
                adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages)
                    {
                        finish(adapter, output);
                        // The log shows whether renameTo worked; if it did not, the pages stay
                        // under the .part name.
                        DebugLog.logMessage("PDF written : " + partFile.renameTo(new File(dir, fileName)));
                    }

                    @Override
                    public void onWriteFailed(CharSequence error)
                    {
                        finish(adapter, output);
                        // A failed write leaves no part file behind; the log shows whether delete
                        // worked.
                        DebugLog.logMessage("PDF write failed : " + error + " ; deleted : " + partFile.delete());
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error)
            {
                DebugLog.logMessage("PDF layout failed : " + error);
                adapter.onFinish();
            }
        }, null);
    }

    /**
     * Closes the descriptor before onFinish. A close failure is only logged, so onFinish still
     * runs.
     */
    private static void finish(PrintDocumentAdapter adapter, ParcelFileDescriptor output)
    {
        try
        {
            output.close();
        }
        catch (IOException e)
        {
            DebugLog.logException(e);
        }
        adapter.onFinish();
    }
}
