package com.elrorio.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers to work with {@link java.lang.Exception}s
 */
public class ExceptionUtils
{
    /**
     * Converts stack trace of given {@link java.lang.Throwable} to {@link java.lang.String}
     * @param e - throwable to process
     * @return stack trace of given throwable as String
     */
    public static String stackTraceToString(final Throwable e)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        
        e.printStackTrace(pw);
        return sw.toString();
    }
    
    /**
     * If the given exception is not an IOException it is wrapped into an IOException.
     *
     * @param e the exception which should be cast as, or wrapped in, an IOException
     * @return an IOException that either was the original exception or wraps the 
     *         original exception as its cause.
     */
    public static IOException toIOException(final Throwable e)
    {
        return e instanceof IOException ? (IOException)e :
               new IOException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }
    
    /**
     * Returns the exception message or, if no message is set, the exception's string representation.
     *
     * @param e the exception
     * @return the exception message or, if no message is set, the exception's string representation.
     */
    public static String getMessageOrString(final Throwable e)
    {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private ExceptionUtils() {}
}
