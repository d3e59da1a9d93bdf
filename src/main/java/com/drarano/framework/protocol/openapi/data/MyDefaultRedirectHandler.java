/*
 * Redirect policy for the Apache HttpClient: isRedirectRequested always returns false, so a client
 * using this handler never follows a redirect.
 */
package com.drarano.framework.protocol.openapi.data;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public class MyDefaultRedirectHandler extends DefaultRedirectHandler {
	 @Override  
	 public boolean isRedirectRequested(HttpResponse response, HttpContext context) {  
		  // Returning false for every response means a redirect status comes back to the caller as
		  // the final response instead of being followed.
		  return false;  
	 }  
}
