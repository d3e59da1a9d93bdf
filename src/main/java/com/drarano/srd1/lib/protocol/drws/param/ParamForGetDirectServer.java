/*
 * Arguments of a direct-server query, all kept as strings.
 */
package com.drarano.srd1.lib.protocol.drws.param;

public class ParamForGetDirectServer {
	public String clientip, ds_port, ds_ssl;
}
