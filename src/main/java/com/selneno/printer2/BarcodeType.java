/*
 * Lists sixteen barcode formats as plain constants, with no values or methods attached.
 */
package com.selneno.printer2;

public enum BarcodeType
{
	AZTEC,
    CODABAR,
    CODE_39,
    CODE_93,
    CODE_128,
    DATA_MATRIX,
    EAN_8,
    EAN_13,
    ITF,
    MAXICODE,
    PDF_417,
    RSS_14,
    RSS_EXPANDED,
    UPC_A,
    UPC_E,
    UPC_EAN_EXTENSION
}
