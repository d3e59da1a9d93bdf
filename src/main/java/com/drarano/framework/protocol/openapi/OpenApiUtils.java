/*
 * Holder of CmdRsp, the one answer type that OpenApiHelper tasks pass to their listeners; its
 * fields are set in the constructor and read through getters.
 */
package com.drarano.framework.protocol.openapi;

public class OpenApiUtils {

	/**
	 * One answer of OpenApiHelper, handed to IEventOpenApi.onOpenApiRcv. The handle is the task
	 * the call returned; errCode is the HTTP status of the reply (200 ok, 414 token invalid), or
	 * -1 when no reply came. On an error the data is the exception that ended the request.
	 */
	public static class CmdRsp {
		int rspId;
		Object handle;
		int errCode;
		/**
		 * On success the result of request() (a UserData, a parsed list or the reply text);
		 * otherwise the exception.
		 */
		Object dataObj;

		public CmdRsp(int rspId, Object handle, int errCode, Object dataObj) {
			this.rspId = rspId;
			this.handle = handle;
			this.errCode = errCode;
			this.dataObj = dataObj;
		}

		public int getRspId() {
			return rspId;
		}

		public Object getHandle() {
			return handle;
		}

		public int getErrCode() {
			return errCode;
		}

		public Object getDataObj() {
			return dataObj;
		}
	}
}
