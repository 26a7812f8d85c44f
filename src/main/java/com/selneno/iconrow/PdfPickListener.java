/*
 * Told the absolute path of the file chosen in FilePicker.
 */
package com.selneno.iconrow;

public interface PdfPickListener
{
    void onFilePicked(String filePath);
}
