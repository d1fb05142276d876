package com.ibm.mobileservices.servlet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Trace log of the sync engine: lines go to a file or to a caller's PrintStream.
 */
public class Log
{
    private PrintStream stream;

    /** true when the stream is the file this Log opened */
    private boolean ownStream;

    /**
     * Opens the trace file; a resumed sync appends to it, any other sync starts it anew. If the
     * file cannot be opened, the lines go to System.out.
     */
    public Log(String fileName, boolean resumeable)
    {
        try
        {
            // Autoflush makes each println reach the file even if close is never called.
            stream = new PrintStream(new FileOutputStream(fileName, resumeable), true);
            ownStream = true;
        }
        catch (IOException e)
        {
            System.out.println("Cannot open trace file " + fileName + ": " + e.getMessage());
            // ownStream stays false, so close flushes System.out but never closes it.
            stream = System.out;
        }
    }

    public Log(PrintStream stream)
    {
        // A caller's stream is not owned; close only flushes it.
        this.stream = stream;
    }

    public void log(String msg)
    {
        stream.println(msg);
    }

    public void trace(String msg)
    {
        stream.println(msg);
    }

    public void traceln(String method, String msg)
    {
        stream.println(method + ": " + msg);
    }

    public PrintStream getStream()
    {
        return stream;
    }

    public void close()
    {
        stream.flush();
        if (ownStream)
            stream.close();
    }
}
