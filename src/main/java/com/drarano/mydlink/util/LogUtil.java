/*
 * Prints "[fileName] message" to standard output, but only while Logers reports debugging enabled.
 */
package com.drarano.mydlink.util;

public class LogUtil
{
    public static void d(String fileName, String tmpLog)
    {
        if (!Logers.getDebugEnabled())
            return;

        String logString = String.format("[%s] %s", fileName, tmpLog);

        System.out.println(logString);

    }
}
