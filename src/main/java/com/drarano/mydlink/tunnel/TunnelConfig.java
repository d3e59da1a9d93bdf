/*
 * Holds a global HTTP-tunnel flag, true by default.
 */
package com.drarano.mydlink.tunnel;

public class TunnelConfig
{
   public static boolean useHttpTunnel = true;
   
   public TunnelConfig()
   {

   }
}
