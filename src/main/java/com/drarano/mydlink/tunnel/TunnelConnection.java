/*
 * Sends and receives TunnelData either through an HttpTunnel or through a non-blocking
 * SocketChannel with separate send and receive selectors, choosing the path on each call from
 * systemConfig.isUseHttpTunnel(). Subclasses supply init, connect and close, and are the ones that
 * set up these fields. send returns a byte count, or 0 on HTTP success, and -1 on failure. recv
 * returns the bytes read, 0 when nothing was read, and -1 on error or end of stream; the tunnel's
 * receive thread treats any result of 0 or less as a disconnect.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.SystemConfig;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public abstract class TunnelConnection implements ITunnelConnection 
{
   protected SystemConfig systemConfig = null;
   protected SocketChannel dataChannel = null;
   //5 switch among the send, recv
   protected Selector sendSelector = null;
   protected Selector recvSelector = null;
   protected HttpTunnel   httpTunnel = null;

   public abstract int init();
   public abstract int connect();
   public abstract int close();

   /**
    * On the HTTP path the result is 0 or -1. On the socket path the method polls the send selector
    * until all remaining bytes of the buffer are written and returns that count; a negative write
    * or an exception gives -1.
    */
   public int send(TunnelData tData)
   {
      int total = -1;
      if(systemConfig.isUseHttpTunnel())
      {
         if(tData != null)
         {
            if(httpTunnel.sendData(tData))
            {
               total = 0;
            }
         }
      }
      else if(dataChannel != null && sendSelector != null && tData != null)
      {
         try
         {
            ByteBuffer sourceWriter = tData.getDataBuffer();
            int dataSize = sourceWriter.remaining();
            int sent = 0;
            boolean failed = false;
            while (!failed && sent < dataSize)
            {
               // Waits in 10 ms steps; when no key is ready the loop simply selects again, so the
               // call retries until the channel becomes writable.
               int sz = sendSelector.select(10); 
               if (sz > 0)
               {
                  Iterator<SelectionKey> it = sendSelector.selectedKeys().iterator();
                  while (it.hasNext())
                  {
                     SelectionKey key = it.next();

                     // The selected set is not cleared by select, so each key is removed once it
                     // has been handled.
                     it.remove();
                     if (key.isWritable())
                     {
                        int sendSize = dataChannel.write(tData.getDataBuffer());
                        if(sendSize >= 0)
                        {
                           sent += sendSize;
                        }
                        else
                        {
                           failed = true;
                        }
                     }
                  }
               }
               else if (sz < 0)
               {
                  failed = true;
               }
            }
            total = failed ? -1 : sent;
         }
         catch (Exception e)
         {
            e.printStackTrace();
            Common.LOG_ERROR(getClass().getName(), "send", e);

         }
      }
      return total;
   }
   public static int serverHealth()
   {
       
       // Always returns -1.
       return -1;
   }
   /**
    * On the socket path it blocks in select() with no timeout until a key is ready. It returns the
    * read count, which is -1 at end of stream; the result stays 0 when no selected key belongs to
    * dataChannel or when no key is selected.
    */
   public int recv(TunnelData tData)
   {
      int rByteRead = -1; 
      
      if(systemConfig.isUseHttpTunnel())
      {
         rByteRead = httpTunnel.recvData(tData);
      }
      else if(dataChannel != null && recvSelector != null)
      {
         try
         { 
            int sz = recvSelector.select();
            if (sz > 0)
            {
               rByteRead = 0;
               Iterator<SelectionKey> it = recvSelector.selectedKeys().iterator();
               while (it.hasNext())
               {
                  SelectionKey key = it.next();
                  it.remove();
                  if (key.isValid () && key.isReadable() && key.channel () == dataChannel)
                  {
                     rByteRead = dataChannel.read (tData.getDataBuffer());
                  }
               }
            }
            else
            {
               //no channel is reached, just return 0 to notify recv will reset the data buffer
               rByteRead = 0;
            }
         }
         catch (Exception e)
         {
            // Any exception from the selector or the read is reported as -1.
            rByteRead = -1;
         }
      }
      return rByteRead;
   }
}
