package com.selneno.iconrow;

/**
 * What the picker is opened for.
 */
public enum FilePickerMode
{
    LOAD
}
