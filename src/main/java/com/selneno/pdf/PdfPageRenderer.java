/*
 * Opens a PDF read-only and renders its pages into bitmaps. The constructor checks the path and
 * records a status code before init opens the descriptor and PdfRenderer, which stay open across
 * renderPage calls until close; renderPage keeps at most one page open.
 */
package com.selneno.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.selneno.log.DebugLog;

import java.io.File;

public class PdfPageRenderer
{
	private int status;
	private String filePath;
	
	private Bitmap bitmap;
	private PdfRenderer.Page page;
	private PdfRenderer renderer;
	private ParcelFileDescriptor fileDescriptor;

	
	public PdfPageRenderer(Context context, String filePath)
	{
		// Status codes: 0 ok, 1 null path, 2 empty path, 3 file missing, 4 open threw; filePath is
		// set only when all checks pass.
		this.status = 0;
	    DebugLog.logCaller();

		if(filePath == null)
		{
			status = 1;
			return;
		}

		if(filePath.isEmpty())
		{
			status = 2;
			return;
		}

		if(!new File(filePath).exists())
		{
			status = 3;
			return;
		}
		
		this.filePath = filePath;
		init();
	}
	
	
	private void init()
	{
	    DebugLog.logCaller();

		if (status != 0)
			return;
		
		if(!openRenderer())
		{
			status = 4;
		}
	}
	
	
	/**
	 * Returns false on any exception while opening, after closing what was opened; otherwise the
	 * descriptor and renderer stay open for later page renders, until close.
	 */
	private boolean openRenderer()
	{
		boolean ret;
	    DebugLog.logCaller();

		File file = new File(filePath);

		ret = true;
		try
		{
			fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			if (fileDescriptor != null)
				renderer = new PdfRenderer(fileDescriptor);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = false;
			close();
		    DebugLog.logMessage("openRenderer fails");
		}

		if(ret)
			DebugLog.logMessage("openRenderer ok");
			
		return ret;
	}
	
	
	public Bitmap renderPage(int pageIndex)
	{
	    DebugLog.logCaller();

		// Cleared first so that a failed guard returns null rather than the previous page.
		bitmap = null;

		if(renderer == null || renderer.getPageCount() <= pageIndex)
			return bitmap;

		// PdfRenderer allows only one open page at a time, so the last one must close before the
		// next opens.
		if (null != page)
		{
			page.close();
		}

		page = renderer.openPage(pageIndex);

		DebugLog.logMessage("Page Width in pt: "+page.getWidth());
		DebugLog.logMessage("Page Height pt : "+page.getHeight());

		// Scales the point size and truncates: a 595 pt width gives (int)(595 × 2.823529412) =
		// 1680 px.
		int pageWidth = (int) (page.getWidth() * 2.823529412);
		int pageHeight = (int) (page.getHeight() * 2.823529412);

		DebugLog.logMessage("Page Width in px: " + pageWidth);
		DebugLog.logMessage("Page Height px : " + pageHeight);

		bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);

		// A null clip and a null transform map the whole page onto the whole bitmap.
		page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

		DebugLog.logMessage("0 page image W : " + bitmap.getWidth() + " ; h : " + bitmap.getHeight());

		return bitmap;
	}


	/**
	 * Closes the open page, the renderer and the file; rendered bitmaps stay usable.
	 */
	public void close()
	{
		try
		{
			if (page != null)
				page.close();
			if (renderer != null)
				renderer.close();
			if (fileDescriptor != null)
				fileDescriptor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Nulled even if a close threw, so a later renderPage returns null instead of using a
		// closed renderer.
		page = null;
		renderer = null;
		fileDescriptor = null;
	}
}
