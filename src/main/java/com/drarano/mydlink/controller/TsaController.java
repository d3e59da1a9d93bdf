package com.drarano.mydlink.controller;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.proxy.ProxyServer;
import com.drarano.mydlink.proxy.ProxyServerManager;
import com.drarano.mydlink.tunnel.Tunnel;
import com.drarano.mydlink.tunnel.TunnelManager;
import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SystemConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 系统代理控制器类
 */
public class TsaController {
    /**
     * Total time budget in milliseconds for health check plus tunnel creation, counted from
     * beginTime set in tsa_input.
     */
    private static int MAX_ESTABLISH_TIME = 70000; //70s
    private long beginTime;
    private static int TSA_CTL_STATE_IDLE = 1;
    private static int TSA_CTL_STATE_BUSY = 2;
    /**
     * Static, so the idle/busy state is shared by every controller instance, not kept per camera.
     */
    private static int mState = TSA_CTL_STATE_IDLE;

    private TunnelManager tunnelManager = null;
    private ProxyServerManager proxyManager = null;
    private List<SystemConfig> sysConfigList = null;

    private int nServerStatus;

    public TsaController(){
        tunnelManager = new TunnelManager();
        proxyManager = new ProxyServerManager();
        sysConfigList = Collections.synchronizedList(new ArrayList<SystemConfig>(10));

    }

    public static void setState_idle(){
        mState = TSA_CTL_STATE_IDLE;
    }


    /**
     * if the tsa controller is available to access
     * @return if the tsa controller is available to access
     */
    public static boolean available(){
        // True until a tunnel starts in tsa_client_connect, and again after tsa_terminate or
        // setState_idle.
        return TSA_CTL_STATE_IDLE == mState;
    }

    /**
     * get current port for http request url
     * @param myBid mydlinkno of camera
     * @return current port
     */
    public String getport(String myBid) throws Exception{
        // Throws a NullPointerException, not the plain Exception, when no proxy server exists for
        // myBid.
        ProxyServer server = proxyManager.getProxyServer(myBid);
        if(server.getServerAddress() == null)
            throw new Exception();
        else
            return "" + server.getServerAddress().getPort();
    }

    /**
     * check if tunnel is health
     * @param myBid mydlinkno of camera
     * @param rip rip of camera
     * @param hostname host of camera
     * @param port RelayPort
     * @return 0, -10 or -11 when usable, otherwise -1
     */
    public int tsa_input(String myBid,String rip,String hostname,RelayPort port){
        // Start of the establish window; tsa_client_connect subtracts the time elapsed since here
        // from MAX_ESTABLISH_TIME.
        beginTime = System.currentTimeMillis();
        int nRet = tunnelManager.serverHealth(myBid,rip,hostname,port);
        Common.LOG_DEBUG(getClass().getName(), "" + hostname, "" + port);
        Common.LOG_DEBUG(getClass().getName(), "tsa_input", "Healthy Check -> " + nRet);
        // Only 0, -10 and -11 pass through unchanged; every other health result collapses to -1.
        if(nRet == 0 || nRet == -11 || nRet == -10){
            if(nRet == -11){
                // Remembered so the next tsa_client_connect can pass the relay status into its
                // config; it is only ever set to -11, never reset here.
                nServerStatus = -11;
                Common.LOG_DEBUG(getClass().getName(), "tsa_input", "Relay Tunnel Healthy Failed -> " + nRet);
            }
            return nRet;
        }else{
            Common.LOG_DEBUG(getClass().getName(), "tsa_input", "All Tunnel Healthy Failed -> " + nRet);
            return -1;
        }
    }

    /**
     * set the tunnel value
     * @param config basic object of tsa controller
     * @param caps capability flags of the device (CAP_REMOTE_LOGIN enables remote login)
     * @param device which camera needs to be connected
     * @return if success to set is 0, otherwise it is failure
     */
    public int tsa_client_connect(SystemConfig config,int caps, Device device){
        // Uses the status from the last tsa_input, so that call must come first.
        config.setiServerRunState(nServerStatus);
        Tunnel tunnel = tunnelManager.allocTunnel(config);
        ProxyServer proxyServer = proxyManager.allocProxyServer(tunnel, device);
        ErrorCodeUtil.setLastSubErrorCode(0);
        int nErr;
        if (null == tunnel||null == proxyServer){
            nErr = -1;
        }else{
            // Example: if 20000 ms passed since tsa_input, the tunnel gets 70000 - 20000 = 50000
            // ms. If tsa_input never ran, beginTime is 0 and the value goes negative.
            tunnel.setAvailableCreationTime(MAX_ESTABLISH_TIME - (System.currentTimeMillis()-beginTime));
            nErr = tunnel.createTunnel();
            if (nErr == 0){
                //Success Connected
                sysConfigList.add(config);

                if((caps & TunnelWorker.CAP_REMOTE_LOGIN) != 0){
                    tunnel.setRemoteLogin(true);
                }
                // Set before the tunnel and proxy start, so sockets opened from here on prefer
                // IPv4 addresses.
                System.setProperty("java.net.preferIPv6Addresses", "false");
                Common.LOG_DEBUG(getClass().getName(), "tsa_client_connect", "createTunnel " + nErr);
                tunnel.startTunnel();
                proxyServer.startProxy();
                // Busy is set only after both tunnel and proxy have started.
                mState = TSA_CTL_STATE_BUSY;
            }else{
                //Connect Error
                Common.LOG_DEBUG(getClass().getName(), "tsa_client_connect", "createTunnel " + nErr);
                // Releases the tunnel and proxy allocated above for this camera after a failed
                // create.
                tsa_stop(config.getMyBid());
            }

        }

        return nErr;
    }

    /**
     * add the port mapping, such as 80 & 8080
     * @param myBid mydlinkno of camera
     * @param dstport destination port
     * @param servcType service type of the port (a TunnelWorker.TunnelServcType value)
     * @return failure is -1
     */
    public int tsa_add_dst_port(String myBid,int dstport,int servcType){
        int nErr = 0;
        ProxyServer proxyServer = proxyManager.getProxyServer(myBid);
        Logers.d("-------------Get the proxy server is " + proxyServer + "---------------");
        if (null == proxyServer){
            nErr = -1;
        }else{
            // The mapping is always added as an HTTP tunnel here.
            proxyServer.addPortMapping(dstport,true,servcType); // Need to know the isHttpTunnel is true or false
        }
        return nErr;
    }

    /**
     * get the result of port mapping
     * @param myBid mydlinkno of camera
     * @param dstport destination port
     * @return actual socket port
     */
    public int tsa_get_port_mapping(String myBid,int dstport){

        int sock_port=0;

        ProxyServer proxyServer = proxyManager.getProxyServer(myBid);
        if (null == proxyServer){
                sock_port = 0;
        }else {
                // Returns 0 when no proxy server exists for myBid.
                sock_port = proxyServer.getServicePort(dstport);
        }
        return sock_port;

    }

    /**
     * Returns "connType,port". With no live tunnel the result is "-1,-1", and a tunnel type with
     * port 8080 gives e.g. "2,8080". Only txnStr[0] is read, and it must parse as an int.
     */
    public String tsa_get_result(String myBid,String[]txnStr){
        int sock_port=0;
        int conn_type = -1;
        Tunnel tunnel = tunnelManager.getTunnel(myBid);  //have tunnel already?
        ProxyServer proxyServer = proxyManager.getProxyServer(myBid);
        Logers.d("The tunnel is " + tunnel + " and the proxyserver is " + proxyServer);
        if(null == tunnel || null == proxyServer){
            sock_port = 0;
        }else {
            Logers.d("The tsa result destination port is " + txnStr[0] + " and the tunnel state is " + tunnel.getTunnelStatus());
            // Port mappings are added only when the tunnel status is ESTOK.
            if(tunnel.getTunnelStatus() == Tunnel.TUNNEL_STATUS_ESTOK){
                // Mappings made here always use service type 2 (TUNNEL_SERVC_TYPE_HTTP).
                proxyServer.addPortMapping(Integer.parseInt(txnStr[0]), true, 2);
                sock_port = proxyServer.getServicePort(Integer.parseInt(txnStr[0]));
                conn_type = tunnel.getTunnelType();
                Logers.d("The current tunnel type is -------" + conn_type + "-------- " + "and the bind port is " + sock_port + "------------ and destination port is " + txnStr[0]);

            }else{
                sock_port = 0;
            }
        }

        return String.format("%d,%s", Integer.valueOf(conn_type), sock_port != 0 ? String.valueOf(sock_port) : String.valueOf(-1));
    }

    public int isTunnelRecvClose(String myBid){
        int nErr = -1;
        Tunnel tunnel = tunnelManager.getTunnel(myBid);
        // Returns -1 when no tunnel exists for myBid, otherwise whatever checkTunnel reports.
        if(tunnel == null)
            nErr = -1;
        else
            nErr = tunnel.checkTunnel();
        return nErr;
    }

    /**
     * stop the connection of tsa controller
     * @param myBid mydlinkno of camera
     * @return always 0
     */
    public int tsa_stop(String myBid){
        int nErr = 0;

        // A null or empty id returns at once without closing anything.
        if(myBid == null|| "".equals(myBid) ){
            nErr = 0;
        }else{
            proxyManager.closeProxyServer(myBid);
            tunnelManager.closeTunnel(myBid);
        }

        return nErr;
    }

    /**
     * end the dlink's camera connection
     * @return always 0
     */
    public int tsa_terminate(){
        // Tunnels are closed before proxies; only then does the shared state go back to idle.
        tunnelManager.closeAll();
        proxyManager.closeAll();
        Common.LOG_DEBUG(getClass().getName(), "proxyManager", "proxyManager_closed_complete");
        mState = TSA_CTL_STATE_IDLE;
        return 0;
    }


    /**
     * does nothing
     * @return always 0
     */
    public int tsa_start(String config){
        return 0;
    }

}
