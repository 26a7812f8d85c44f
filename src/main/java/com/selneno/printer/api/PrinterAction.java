/*
 * Declares the printer actions; REGISTER_APP is the only constant.
 */
package com.selneno.printer.api;

@SuppressWarnings("WeakerAccess")
public
enum PrinterAction {
    REGISTER_APP
}
