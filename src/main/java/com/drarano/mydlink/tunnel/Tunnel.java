/*
 * Runs one relay tunnel over a RelayTunnelConnection. createTunnel initialises and connects that
 * connection and marks the tunnel used; startTunnel then starts a receive thread and a send thread
 * that share it. Callers hand buffers to send(), which queues them on sendDataQueue; the send
 * thread drains that queue, writes each buffer, returns it to a bounded free pool and sends
 * periodic keep-alives. The receive thread reads fixed CHUNK_SIZE chunks and sorts them by cookie.
 * Data chunks go to one of 30 receive queues keyed by cid % 30 + 1, and control cookies become
 * negative signals that end the loop. On exit the receive thread stops the send thread and sets
 * closeAll; the send thread waits for that flag, closes the connection and marks the tunnel free
 * again.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.SystemConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Tunnel extends Thread
{
   /**
    * Holds one of the TUNNEL_STATUS_* values; the receive thread polls it for EXIT, and pinPonStop
    * acts only while it is ESTOK.
    */
   private int tunnelStatus;

   /**
    * Negative results of receiveTunnelData, kept below zero so they cannot be mistaken for a
    * positive chunk length.
    */
   public static final int               TUNNEL_SIG_BYE                      = -200;
   public static final int               TUNNEL_SIG_FIN                      = -201;
   public static final int               TUNNEL_SIG_RECVPIN                  = -301;
   public static final int               TUNNEL_SIG_RECVPON                  = -302;
   public static final int               TUNNEL_SIG_DISCONNECT               = -400;
   public static final int               TUNNEL_STATUS_INIT                  = 0;
   public static final int               TUNNEL_STATUS_ESTOK                 = 1;
   public static final int               TUNNEL_STATUS_ESTFAIL               = 2;
   public static final int               TUNNEL_STATUS_EXIT                  = 4;
   public static final int               TUNNEL_STATUS_NEEDRECONNECT         = 8;
   /**
    * Milliseconds between keep-alives, compared with differences of System.currentTimeMillis() in
    * the send thread.
    */
   public static final int               TUNNEL_KEEP_ALIVE_PERIOD            = 20000;
   public static final int               TUNNEL_SEND_KEEP_ALIVE_ERROR_NO_RELAY_PORT=1;
   public static final int               TUNNEL_SEND_KEEP_ALIVE_ERROR_TIMEOUT=2;
   
   public static final int               WAIT_CONN_TIMEOUT                   = 30;
   static final int  EST_DURATION_RELAY         = 1000 * 30;
   static final int  EST_DURATION_XSTUNT        = 1000 * 25;
   static final int  MIN_RELAY_EST_TIME         = 1000 * 10;

   public static final int               TUNNEL_EST_STEP_BEGIN               = 0;
   public static final int               TUNNEL_EST_STEP_XSTUNT              = 1;
   public static final int               TUNNEL_EST_STEP_RELAY               = 2;
   public static final int               TUNNEL_EST_STEP_DONE                = 3;

   /**
    * tunnelState is USED from createTunnel until the send thread finishes, and isFree reports
    * FREE.
    */
   public static final int               TUNNEL_STATE_FREE                   = 0;
   public static final int               TUNNEL_STATE_USED                   = 1;

   private ITunnelConnection currConn;
   private RelayTunnelConnection relayConn;


   public static final int               RELAY_ERR_FETCH_TIMEOUT             = 6;
   public static final int               TUNNEL_ESTOK                        = 150;

   private int                 tunnelType;
   public static final int               TUNNEL_TYPE_TCP                     = 0;
   public static final int               TUNNEL_TYPE_RELAY                   = 1;


   
   public static final int               TUNNEL_ERR_NONE                     = 0;
   public static final int               TUNNEL_ERR_ERROR                    = 99;
   public static final int TUNNEL_RECV_FAIL_RETRY_COUNT_TIMES = 3;

   /**
    * Fresh one-element array per createTunnel; element 0 stays at the array default 0 only when
    * iServerRunState is -10.
    */
   int[] resultToken;
   private int tunnelState = TUNNEL_STATE_FREE;

   boolean remoteLogin;

   private SystemConfig systemConfig;
   //*********  tunnelData buffer
   static final int CACHED_BUF_SIZE = 256;

   /**
    * Shared between callers of send() and the send thread, and also used as the monitor both sides
    * wait and notify on.
    */
   ArrayList<TunnelData> sendDataQueue;
   ArrayList<TunnelData> freeDataQueue;
   /**
    * Receive queues keyed by slot 1..30, each also used as the monitor for waitForRecv.
    */
   HashMap<Integer,ArrayList<TunnelData>> recvDataMap;
   /**
    * Bit n is set once slot n has sent anything; addRecvDataMap queues incoming data only for
    * slots whose bit is set, and clearQueuedTunnelData clears it.
    */
   int cidMap      = 0;

   /**
    * Per-cid limit on pending sends checked by waitForSend; OUTPUT_BUF_SIZE is the total queue
    * length at which waitForSend starts waiting.
    */
   static final int TUNNEL_MAX_QUEUE_SZ = 64;  
   static final int OUTPUT_BUF_SIZE     = 1024;
   /**
    * Per-slot bitmask read by isCidFull and cleared per slot by clearQueuedTunnelData.
    */
   int fullMap        = 0; 

   public int getTunnelType()
   {
      return tunnelType;
   }

   public int getTunnelStatus(){return tunnelStatus;}
   
   public void setRemoteLogin(boolean remote_login)
   {
      remoteLogin = remote_login;
   }

   public boolean checkRemoteLogin()
   {
      return remoteLogin;
   }

   public SystemConfig getSystemConfig() {
      return systemConfig;
   }


   public void setSystemConfig(SystemConfig systemConfig) {
      this.systemConfig = systemConfig;
   }

   /**
    * Pre-creates all 30 receive queues, so recvDataMap.get returns a queue for any slot from 1 to
    * 30. The relay connection is only constructed here; createTunnel does the init and connect.
    */
   public Tunnel(SystemConfig pConfig)
   {
      systemConfig = pConfig;
      sendDataQueue = new ArrayList<TunnelData>();
      freeDataQueue = new ArrayList<TunnelData>();
      recvDataMap = new HashMap<Integer,ArrayList<TunnelData>>(30);
      // one receive queue per cid slot, keyed 1..30
      for(int i = 0 ; i < 30 ; i++)
      {
         recvDataMap.put(i + 1, new ArrayList<TunnelData>());
      }
      relayConn = new RelayTunnelConnection(systemConfig);
      //immediately init nessecary resource
   }

   /**
    * Set by the receive thread as it exits; the send thread spins on it before closing the
    * connection, and checkTunnel reports it as -1.
    */
   boolean closeAll = false;

   /**
    * Recreate the relay connection if needed and clear the statistics
    */
   public void reset()
   {
      // relayConn is null after a failed runRelay or after closeTunnel, so this rebuilds it before
      // another createTunnel.
      if(relayConn == null)
      {
         relayConn = new RelayTunnelConnection(systemConfig);
      }
     
      sendPacketCount = recvPacketCount = 0;
      sendPacketSize  = recvPacketSize = 0;
   }

   /**
    * Send counters are updated by the send thread and receive counters by the receive thread;
    * reset() zeroes them.
    */
   long sendPacketCount = 0;
   long recvPacketCount = 0;
   long sendPacketSize  = 0;
   long recvPacketSize  = 0;

   /***********************************************************************
    * runRelay
    * Init and connect the relay connection; returns 0 on success, TUNNEL_ERR_ERROR (99) on failure
    ***********************************************************************/
   private int runRelay()
   {
      // connect is tried only after init returns 0; any nonzero code from either call takes the
      // failure branch.
      int cResult = relayConn.init();
      if(cResult == 0)
      {
         cResult = relayConn.connect();
      }
      if(cResult == 0)
      {
         Common.LOG_DEBUG(getClass().getName(), "runRelay", "Change type to Relay");
         Common.LOG_DEBUG(getClass().getName(), "runRelay", "Create Tunnel Success, using RELAY-TUNNEL");
         
         cResult = 0;
      }
      else
      {
         Common.LOG_DEBUG(getClass().getName(), "runRelay", "Create Relay Tunnel Fail." +"[" +cResult + "]");
         cResult                   = TUNNEL_ERR_ERROR;
         // Closing and dropping the connection here is why reset() must run before the next
         // createTunnel.
         relayConn.close();
         relayConn              = null;
         ErrorCodeUtil.setLastSubErrorCode(ErrorCodeUtil.SUB_FAIL_TO_CONNECT_TO_RELAY_SERVER);
      }
      return cResult;
   }

   /**
    * Create Tunnel from systemConfig
    */
   public int createTunnel()
   {
      int cResult = 0;

      resultToken = new int[1];
      tunnelState   = TUNNEL_STATE_USED;
      tunnelStatus  = TUNNEL_STATUS_INIT;

      if (systemConfig.iServerRunState != -10)
      {
         resultToken[0] = -1;
      }
      try
      {
         cResult = runRelay();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         cResult = TUNNEL_ERR_ERROR;
      }

      // Set before the result is known; the failure branch below overwrites it with ESTFAIL, and
      // the check after that turns any non-ESTOK status into 99.
      tunnelStatus = TUNNEL_STATUS_ESTOK;

      if (cResult == 0)
      {
         tunnelType = TUNNEL_TYPE_RELAY;
         currConn   = relayConn;
      }
      else
      {
         ErrorCodeUtil.setLastSubErrorCode(1);
         currConn = null;
         tunnelStatus = TUNNEL_STATUS_ESTFAIL;
      }

      if (tunnelStatus != TUNNEL_STATUS_ESTOK)
      {
         cResult = TUNNEL_ERR_ERROR;
      }

      return cResult;
   }

   long availableTime = 0;

   public void setAvailableCreationTime(long startTime)
   {
      availableTime = startTime;
   }


   /**
    * cid here is a slot number (1..30), the same key as recvDataMap. The method clears the slot's
    * bits, returns its queued receive buffers to the free pool and removes its pending data-cookie
    * sends. For example, a send with raw cid 61 maps to 61 % 30 + 1 = 2 and is removed when
    * clearing slot 2.
    */
   public void clearQueuedTunnelData(int cid)
   {
      ArrayList<TunnelData> recvDataQueue = recvDataMap.get(cid);

      cidMap = cidMap & ~(1 << cid);
      fullMap = fullMap & ~(1 << cid);

      if(recvDataQueue != null && recvDataQueue.size() > 0)
      {
         synchronized(recvDataQueue)
         {
            while(recvDataQueue.size() > 0)
            {
               TunnelData tData = recvDataQueue.remove(0);

               freeTunnelData(tData);
            }
         }
      }

      // closeTunnel sets sendDataQueue to null, so there is nothing left to purge.
      if(sendDataQueue == null)
      {
         return;
      }

      try
      {
         if(sendDataQueue.size() > 0)
         {
            synchronized(sendDataQueue)
            {
               TunnelData tData;

               // Walks backwards so remove(i) shifts only elements already visited.
               for(int i = sendDataQueue.size() - 1 ; i >= 0 ; i--)
               {
                  tData = sendDataQueue.get(i);

                  int cidValue = tData.getCid();
                  int tmp = cidValue % 30 + 1;
                  // Only chunks carrying the data cookie are removed; control messages queued for
                  // the same slot, such as bye, stay in the queue.
                  if(tmp == cid && tData.getCookie() == 0x36F8D915)
                  {
                     sendDataQueue.remove(i);
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Takes the oldest pooled buffer or creates a new one, and resets it either way. Returns null
    * only after closeTunnel has set the pool to null.
    */
   public synchronized TunnelData allocTunnelData()
   {
      TunnelData tData = null;

      if(freeDataQueue == null)
      {
         return null;
      }

      try
      {
         synchronized(freeDataQueue)
         {
            if(freeDataQueue.size() > 0)
            {
               tData = freeDataQueue.remove(0);
            }
         }		 
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      if(tData == null)
      {
         tData = new TunnelData();
      }

      tData.reset();

      return tData;
   }

   /**
    * Pools the buffer for reuse until 256 are cached. After closeTunnel the buffer is simply not
    * kept.
    */
   public void freeTunnelData(TunnelData tData)
   {
      if(freeDataQueue == null)
      {
         return;
      }

      try
      {
         synchronized(freeDataQueue)
         {
            if(freeDataQueue.size() < CACHED_BUF_SIZE)
            {
               freeDataQueue.add(tData);
            }
         }		 
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   /**
    * Maps the raw cid to slot cid % 30 + 1 (cid 29 goes to slot 30, cid 30 to slot 1). For an
    * active slot it queues the chunk and wakes threads in waitForRecv. For an inactive slot it
    * recycles the chunk, logging it only when it carries the data cookie.
    */
   public void addRecvDataMap(TunnelData tData) 
   {
      ArrayList<TunnelData> recvDataQueue;

      int cidValue = tData.getCid();
      int tmp = cidValue % 30 + 1;
      if((cidMap & (1 << tmp)) != 0)
      {
         recvDataQueue = recvDataMap.get(tmp);

         if(recvDataQueue != null)
         {
            synchronized(recvDataQueue)
            {
               recvDataQueue.add(tData);
               recvDataQueue.notifyAll();
            }
         }
         else
         {
            tData.printHexCid();
         }
      }
      else
      {
         if(tData.getCookie() == 0x36F8D915)
         {
            tData.printHexCid();
            Common.LOG_DEBUG(getClass().getName(), "addRecvDataMap", "======= Unexpected Data Chunk from Tunnel: " + tmp + 
                  ", dropped (size: " + tData.getLength() + ")");
         }
         freeTunnelData(tData);
      }
   }

   /**
    * cid is a slot number. The method waits up to msTimeout ms only when the queue is empty,
    * re-checking emptiness under the lock so a notify from addRecvDataMap between the check and
    * the wait is not missed. An interrupt just ends the wait. It returns whether data is now
    * queued.
    */
   public boolean waitForRecv(int cid,int msTimeout)
   {
      ArrayList<TunnelData> recvDataQueue = recvDataMap.get(cid);

      if(recvDataQueue != null && recvDataQueue.size() == 0)
      {
         try
         {
            synchronized(recvDataQueue)
            {
               if(recvDataQueue.size() == 0)
               {
                  recvDataQueue.wait(msTimeout);
               }
            }
         }
         catch (InterruptedException e)
         {
         }
      }

      return recvDataQueue != null && recvDataQueue.size() > 0;
   }

   /**
    * Here cid is compared with getCid() directly, so it is the raw cid, not a slot. Returns false
    * once 64 sends for it are pending; otherwise waits once, up to msTimeout, while the queue
    * holds 1024 or more, and reports whether there is room. After closeTunnel the null queue
    * throws inside the try, so the method returns false.
    */
   public boolean waitForSend(int cid,int msTimeout)
   {
      try
      {
         synchronized(sendDataQueue)
         {
            int sendCount = 0;
            Iterator<TunnelData> iter = sendDataQueue.iterator();
            while(iter.hasNext())
            {
               TunnelData tData = iter.next();
               if(tData.getCid() == cid)
               {
                  sendCount++;
               }
            }
            if(sendCount >= TUNNEL_MAX_QUEUE_SZ)
            {
               return false;
            }
            
            if(sendDataQueue.size() >= OUTPUT_BUF_SIZE)
            {
               sendDataQueue.wait(msTimeout);
            }
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
         return false;
      }

      return sendDataQueue.size() < OUTPUT_BUF_SIZE; 
   }

   public boolean hasData(int cid)
   {
      ArrayList<TunnelData> recvDataQueue = recvDataMap.get(cid);
      return recvDataQueue != null && recvDataQueue.size() > 0;
   }

   public boolean isCidFull(int cid)
   {
      // Shift binds tighter than &, so this tests bit cid of fullMap.
      return (1 << cid & fullMap) > 0;
   }

   /**
    * Marks the slot active so that replies for it are accepted by addRecvDataMap, then hands the
    * buffer to the send thread, which frees it after writing. Always returns 0.
    */
   public int send(TunnelData tData)
   {
      int cidValue = tData.getCid();
      int tmp = cidValue % 30 + 1;
      cidMap |= 1 << tmp;

      try
      {
         synchronized(sendDataQueue)
         {
            sendDataQueue.add(tData);
            sendDataQueue.notifyAll();
         }

      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      return 0;
   }

   /**
    * Non-blocking: returns null when nothing is queued, so callers pair it with waitForRecv or
    * hasData.
    */
   public TunnelData recv(int cid)
   {
      ArrayList<TunnelData> recvDataQueue = recvDataMap.get(cid);
      TunnelData tData = null;

      if(recvDataQueue != null && recvDataQueue.size() > 0)
      {
         synchronized(recvDataQueue)
         {
            tData = recvDataQueue.remove(0);
         }
      }

      return tData;
   }

   public boolean isFree()
   {
      return tunnelState == TUNNEL_STATE_FREE;
   }

   /**
    * Both threads use currConn, which is set only by a successful createTunnel, so this must
    * follow it.
    */
   public int startTunnel()
   {
      recvThread =  new RecvDataThread(currConn);
      sendThread = new SendDataThread(currConn);   	
      recvThread.start();
      sendThread.start();
      return 0;
   }

   long exitTimeout = 0;  
   RecvDataThread recvThread = null;
   SendDataThread sendThread = null;

   /**
    * Records exitTimeout for the receive thread's grace period and flags both threads to stop;
    * each stops after its current iteration. It then closes the relay and nulls the queues. After
    * that allocTunnelData returns null and freed buffers are dropped, while the send thread keeps
    * the list reference it captured at start.
    */
   public int closeTunnel()
   {
      exitTimeout = System.currentTimeMillis();
      if(recvThread != null)
      {
         recvThread.stopRecvDataThread();
      }
      if(sendThread != null)
      {
         sendThread.stopSendDataThread();
      }

      if(relayConn != null)
      {
         relayConn.close();
      }

      if(sendDataQueue != null)
      {
         sendDataQueue.clear();
      }

      if(freeDataQueue != null)
      {
         freeDataQueue.clear();
      }

      relayConn = null;
      sendDataQueue = null;
      freeDataQueue = null;

      return 0;
   }

   /**
    * Sets EXIT and queues a bye message. The receive thread leaves its loop once more than 3 s
    * have passed since exitTimeout; while exitTimeout is still 0, that test is already true at its
    * next check.
    */
   public void relayStop()
   {
      tunnelStatus = TUNNEL_STATUS_EXIT;
      TunnelData tData = allocTunnelData();
      if(tData != null)
      {
         tData.genByeTunnelData();
         send(tData);
      }
   }

   /**
    * Only while ESTOK: queues a pin message and sleeps 3 s so the send thread can write it before
    * the caller continues; otherwise returns -1.
    */
   public int pinPonStop()
   {
      if(tunnelStatus == TUNNEL_STATUS_ESTOK)
      {
         TunnelData tunnelData = allocTunnelData();
         tunnelData.genPinTunnelData();
         send(tunnelData);
         
         try
         {
            Thread.sleep(3000);
         } catch (Exception ex) {
         }

         return 0;
      }
      else
      {
         return -1;
      }

   }

   public int checkTunnel()
   {
      int cResult = 0;

      if(closeAll)
      {
         cResult = -1;
      }

      return cResult;
   }

   /**
    * Reuses one buffer across iterations until a data chunk is handed to a receive queue, so
    * keep-alives and partial results do not consume pooled buffers.
    */
   private class RecvDataThread extends Thread
   {
      ITunnelConnection dataConn = null;
      boolean isRecvRunning = true;
      public RecvDataThread(ITunnelConnection tunnelConn)
      {
         super("RecvThread");
         this.dataConn = tunnelConn;
      }

      public void stopRecvDataThread()
      {
         isRecvRunning = false;
      }

      public void run()
      {
         TunnelData tData = null;
         int recvRetryCount = 0;
         
         try
         {
            while(isRecvRunning)
            {
               // After EXIT the thread keeps reading for up to 3 s past exitTimeout, so a reply to
               // the bye can still arrive.
               if(tunnelStatus == TUNNEL_STATUS_EXIT)
               {
                  if(System.currentTimeMillis() - exitTimeout > 3000)
                  {
                     isRecvRunning = false;

                     break;
                  }
               }

               //recvDataQueue tunnelData buffer
               if(tData == null)
               {
                  tData = allocTunnelData();
               }

               if(tData != null)
               {
                  tData.reset();
                  // A positive result is a chunk length, 0 is a keep-alive or a non-chunk read
                  // (the buffer is reused), and negative values are signals or errors.
                  int iByReade = receiveTunnelData(dataConn, tData);
                  if(iByReade > 0)
                  {
                     recvPacketCount++;
                     recvPacketSize += tData.getLength();

                     // the buffer now belongs to the receive queue, take a new one next round
                     addRecvDataMap(tData);
                     tData = null;
                     recvRetryCount = 0;
                  }
                  else if(iByReade == TUNNEL_SIG_BYE)
                  {
                     isRecvRunning = false;
                     tunnelStatus = TUNNEL_STATUS_EXIT;
                     TunnelData tunnelData = allocTunnelData();
                     tunnelData.genFinTunnelData();
                     send(tunnelData);
                     Logers.d("Tunnel_SIG_BYE Tunnel_SIG_BYE  -200");
                  }
                  else if(iByReade == TUNNEL_SIG_FIN)
                  {
                     isRecvRunning = false;
                  }
                  else if(iByReade == TUNNEL_SIG_RECVPON)
                  {
                     isRecvRunning = false;
                  }
				  else if(iByReade == TUNNEL_SIG_RECVPIN)
                  { 
                     // A pin is answered with pon, then the thread sleeps 3 s so the send thread
                     // can write it before the stop call below ends that thread.
                     TunnelData tunnelData = allocTunnelData();
                     tunnelData.genPonTunnelData();
                     send(tunnelData);
                     try
                     {
                        Thread.sleep(3000);
                     } catch (Exception ex) {
                     }
                     isRecvRunning = false;
                  }
                  else if(iByReade == TUNNEL_SIG_DISCONNECT)
                  {
                     isRecvRunning = false;
                  }
                  else if(iByReade < 0)
                  {
                     // Only plain errors (-1) reach here; three in a row stop the thread. A data
                     // chunk resets the count, while a keep-alive (0) neither raises nor resets
                     // it.
                     recvRetryCount++;
                     if(recvRetryCount >= TUNNEL_RECV_FAIL_RETRY_COUNT_TIMES)
                     {
                        isRecvRunning = false;
                     }

                     Common.LOG_DEBUG(getClass().getName(), "RecvDataThread", "recvRetryCount = "+recvRetryCount);
                  }
               }
            }
         }
         catch(Exception e)
         {
            Common.LOG_ERROR(getClass().getName(), "RecvDataThread", e);
         }

         // The receive thread drives shutdown: it stops the send thread first, then sets closeAll,
         // which lets the send thread close the shared connection.
         sendThread.stopSendDataThread();

         Logers.d("------------The tunnel is all closed----------");
         closeAll = true;

         Common.LOG_DEBUG(getClass().getName(), "RecvDataThread", "Tunnel Closed!!");
      }

      /**
       * Calls recv repeatedly into tData until at least CHUNK_SIZE bytes have arrived; any recv
       * result of 0 or less yields TUNNEL_SIG_DISCONNECT. A chunk of exactly CHUNK_SIZE is then
       * classified by its cookie, and any other cookie leads to realignment.
       */
      private int receiveTunnelData(ITunnelConnection tunnelConn, TunnelData tData)
      {
         int iByReade = -1;
         try
         {
            tData.reset();
            int iRead = 0;
            int recvSz = 0;
            //return or goto read OK
            boolean bStillRequireRead = true;

            // read until a full 1024 byte chunk is received
            do
            {
               recvSz = tunnelConn.recv(tData);

               if (recvSz <= 0)
               {
                  Logers.d("receiveTunnelData sz = " + recvSz);
                  iByReade = TUNNEL_SIG_DISCONNECT;
                  break;
               }

               iRead = iRead + recvSz;
               // If the reads overshoot CHUNK_SIZE, the equality test below fails and 0 is
               // returned. With a CHUNK_SIZE of 1024, for example, reads of 400, 400 and 224 reach
               // it exactly.
               if (iRead >= TunnelData.CHUNK_SIZE)
               {
                  bStillRequireRead = false;

                  iByReade = 0;

               }
            }
            while (bStillRequireRead);


            //read OK

            if (iByReade == 0 && iRead == TunnelData.CHUNK_SIZE)
            {
               boolean needRemoveVideoBoundary = true;

               switch (tData.getCookie())
               {
               case 0x36F8D915:
                  // tunnel data chunk
                  iByReade = iRead;
                  needRemoveVideoBoundary = false;
                  break;
               case 0x36DD3DFE:
                  // keep alive
                  Common.LOG_DEBUG(getClass().getName(), "recv", "Receive Keep alive message ["+tData.getKeepAliveSn()+"]");
                  // A keep-alive returns 0 with the buffer reset, so the caller reads the next
                  // chunk into the same buffer.
                  needRemoveVideoBoundary = false;
                  
                  iByReade = 0;
                  tData.reset();
                  break;
               case 0x36DD3DFF:
                  iByReade = TUNNEL_SIG_BYE;
                  needRemoveVideoBoundary = false;
                  break;
               case 0x36DD3E00:
                  iByReade = TUNNEL_SIG_FIN;
                  needRemoveVideoBoundary = false;
                  break;
               case 0x36DD3E03:
                  iByReade = TUNNEL_SIG_RECVPIN;
                  needRemoveVideoBoundary = false;
                  break;
               case 0x36DD3E04:
                  iByReade = TUNNEL_SIG_RECVPON;
                  needRemoveVideoBoundary = false;
                  break;
               }


               if (needRemoveVideoBoundary)
               {
                  System.out.println("SHOULD NOT OCCUR!!! Search for a KNOWN cookie[remove video boundary]");
                  Common.LOG_DEBUG(getClass().getName(), "recv", "Data alignment error, search the correct cookie");
                  boolean isFound = false;
                  // Looks for the data cookie in byte-swapped form. If it is found, the bytes from
                  // it onward are moved to the front of the buffer and the rest of the chunk is
                  // read after them.
                  while(!isFound && iByReade != TUNNEL_SIG_DISCONNECT)
                  {
                     ByteBuffer bb = tData.getDataBuffer();
                     bb.position(0);
                     int oriPos = bb.position();
                     //to find out the well defined data (byte-swapped data cookie)
                     while(!isFound && (bb.remaining() > 4))
                     {
                        int newCookie = bb.getInt();

                        // Swaps bytes 0↔3 and 1↔2; for example 0x15D9F836 becomes 0x36F8D915.
                        newCookie = (newCookie & 0xff) << 24 | ((newCookie >> 24) & 0xff) | ((newCookie & 0xff0000) >> 8) | ((newCookie & 0xff00) << 8);

                        if(newCookie == 0x36F8D915)
                        {
                           isFound = true;
                        }
                        else
                        {
                           bb.position(oriPos);
                           oriPos++;
                        }
                     }

                     if(isFound)
                     {
                        // Steps back over the 4 bytes just read so that the retained bytes start
                        // with the cookie.
                        bb.position(bb.position() - 4);
                     }
                     //cache remaining bytes
                     byte[] remainingBuffer = new byte[bb.remaining()];
                     bb.get(remainingBuffer);
                     bb.position(0);
                     // put leaves the position just after the copied bytes, so a SocketChannel
                     // read appends after them.
                     bb.put(remainingBuffer);
                     iRead = remainingBuffer.length;
                     bStillRequireRead = true;
                     do
                     {
                        recvSz = tunnelConn.recv(tData);

                        if (recvSz <= 0)
                        {
                           // A disconnect during the refill still returns the bytes held so far if
                           // the cookie was found; otherwise it reports TUNNEL_SIG_DISCONNECT.
                           iByReade = TUNNEL_SIG_DISCONNECT;
                           if(isFound)
                           {
                              iByReade = iRead;
                           }
                           break;
                        }

                        iRead = iRead + recvSz;
                        if (iRead >= TunnelData.CHUNK_SIZE)
                        {
                           bStillRequireRead = false;

                           if(isFound)
                           {
                              iByReade = iRead;
                           }
                        }
                     }
                     while (bStillRequireRead);

                  }
               }//end removing video boundary
            }
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            iByReade = -1;
         }

         if(iByReade <= 0)
         {
            Common.LOG_DEBUG(getClass().getName(), "receiveTunnelData", "RECV Thread returns: " + iByReade);
         }

         return iByReade;
      }
   }



   /**
    * Drains sendDataQueue onto the shared connection and sends a keep-alive at most once per
    * TUNNEL_KEEP_ALIVE_PERIOD.
    */
   private class SendDataThread extends Thread
   {
      private ITunnelConnection dataConn = null;
      private boolean isSendRunning = true;
      public SendDataThread(ITunnelConnection tunnelCon)
      {
         super("SendThread");
         this.dataConn = tunnelCon;
      }

      public void stopSendDataThread()
      {
         isSendRunning = false;
      }

      public void run()
      {
         // Keeps its own reference because closeTunnel sets the field to null while this loop may
         // still be running.
         ArrayList<TunnelData> sendQueue = sendDataQueue;
         ArrayList<TunnelData> sendBufferQueue = new ArrayList<TunnelData>();
         try
         {
            TunnelData tData = null;
            long lastSendKeepAlive = 0;
            int keepaliveid = 0;
            while(isSendRunning)
            {
               if(sendQueue.size() == 0)
               {
                  try
                  {
                     synchronized(sendQueue)
                     {
                        if(sendQueue.size() == 0)
                        {
                           // Waits at most 1 s, so the stop flag and the keep-alive timer are
                           // still checked when no data is queued.
                           sendQueue.wait(1000);
                        }
                     }
                  }
                  catch (InterruptedException e)
                  {
                  }
               }

               if(sendQueue.size() > 0)
               {
                  synchronized(sendQueue)
                  {
                     // Moves the whole queue to a private list under the lock, so the writes below
                     // happen without blocking callers of send().
                     sendBufferQueue.addAll(sendQueue);
                     sendQueue.clear();
                  }
               }

               while (sendBufferQueue.size() > 0)
               {
                  tData = sendBufferQueue.remove(0);
                  sendPacketCount++;
                  sendPacketSize += tData.getLength();
                  int result = dataConn.send(tData);

                  // Each buffer goes back to the pool whatever the write result; a result of -1
                  // stops the thread.
                  freeTunnelData(tData);

                  if(result == -1)
                  {
                     isSendRunning = false;
                     break;
                  }
               }


					long normalTime = System.currentTimeMillis();
					// lastSendKeepAlive starts at 0, so the first pass sends a keep-alive at once.
					if (isSendRunning && normalTime - lastSendKeepAlive > TUNNEL_KEEP_ALIVE_PERIOD)
					{
						// The HTTP path passes no buffer to keepAlive; the socket path builds a
						// keep-alive buffer and returns it to the pool afterwards.
						if (systemConfig.isUseHttpTunnel())
						{
							System.out.println("send KeepAlive");
							
							dataConn.keepAlive(systemConfig,null, keepaliveid);
							keepaliveid++;
						}
						else
						{
							tData = allocTunnelData();
							if(tData != null)
							{
								Common.LOG_DEBUG(getClass().getName(), "SendDataThread", "Send keep alive message ["+keepaliveid+"].");
								tData.genKeepAliveData(keepaliveid);
								dataConn.keepAlive(systemConfig,tData, keepaliveid);
								freeTunnelData(tData);
								keepaliveid++;
							}
						}

						lastSendKeepAlive = normalTime;
					}
            }

            // wait until the receive thread has finished
            while (!closeAll)
            {
               try
               {
                  Thread.sleep(10);

               }
               catch (Exception e)
               {
               }
            }
            dataConn.close();
         }
         catch(Exception e)
         {
            Common.LOG_ERROR(getClass().getName(), "SendDataThread", e);
         }
         // Runs even after an exception, which is what makes isFree true again.
         tunnelState = TUNNEL_STATE_FREE;
      }
   }
}
