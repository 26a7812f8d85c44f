package com.selneno.printer;

/**
 * Keeps the newest bytes that the printer sent back, up to its capacity; older ones are
 * overwritten.
 */
public class PrintSpool
{
    private final byte[] data;
    private int next = 0;

    public PrintSpool(int capacity)
    {
        data = new byte[capacity];
    }

    public synchronized void append(byte b)
    {
        data[next] = b;
        next = (next + 1) % data.length;
    }
}
