/*
 * Serves as the base for activities that need SharePortService: on creation it binds to the
 * service and passes the bound instance to the subclass's onServiceAvailable, then
 * onServiceDisconnecting when the connection drops. On API 23 and later, it first collects any
 * storage or coarse-location permissions that are still denied. If any are missing it requests
 * them instead of binding. When every permission is granted, it relaunches the app in a new
 * process, which then binds normally. A denial opens the app's settings page and finishes the
 * activity, and onDestroy unbinds.
 */
package com.drarano.srd1.app.shareport.service;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public abstract class ServiceBaseActivity extends Activity {
	
	SharePortService	tunnelSerivce;
	ServiceConnection	serviceConnection;
	
	/**
	 * Request code sent with requestPermissions and matched in onRequestPermissionsResult; results
	 * carrying any other code are ignored.
	 */
	private final int  MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1001;
	/**
	 * Filled by checkPermission with the permissions still denied; when it is empty the service
	 * can be bound immediately.
	 */
	private List<String> requestPermissionList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		connectToService();			
	}
	
	private void connectToService() {
	
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				
				// The cast holds because the service runs in this process and returns its own
				// LocalBinder.
				SharePortService.LocalBinder binder = (SharePortService.LocalBinder)service;
				tunnelSerivce = binder.getService();

				onServiceAvailable(tunnelSerivce);
				
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				
				// The subclass receives the old reference before the field is cleared.
				onServiceDisconnecting(tunnelSerivce);
				tunnelSerivce = null;
			}
			
		};
		
		try {
			
			// Runtime permission checks exist only from API 23. Below that, permissions are
			// granted at install and the service is bound directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				checkPermission();
				if (requestPermissionList.size() == 0) {
					Intent it = new Intent(ServiceBaseActivity.this, SharePortService.class);
					bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
				}else{
					// No binding happens on this path; the service is bound after the app restarts
					// with the permissions granted.
					requestPermissions();
				}
			}else{
				Intent it = new Intent(ServiceBaseActivity.this, SharePortService.class);
				bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
			}

		}catch(Exception e) {

			e.printStackTrace();
		}
	}
	
	private synchronized void disconnectFromService() {
		
		try {

			// unbindService throws IllegalArgumentException for a connection that was never bound,
			// as on the permission-request path; the catch absorbs it.
			unbindService(serviceConnection);	
			serviceConnection = null;
			
		}
		catch(Exception e) {
			
			e.printStackTrace();
		}
	}
	
	protected abstract void onServiceAvailable(SharePortService service);
	protected abstract void onServiceDisconnecting(SharePortService service);
	
	@Override
	protected void onDestroy() {
		
		disconnectFromService();
		super.onDestroy();
	}
	
	private void checkPermission(){
		
		// Cleared first so that repeated checks do not pile up duplicate entries.
		requestPermissionList.clear();
		
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_DENIED){
			requestPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_DENIED){
			requestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_DENIED){
			requestPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		
	}
	
	private void requestPermissions(){
		String[] permission = requestPermissionList.toArray(new String[requestPermissionList.size()]);
		if(ActivityCompat.shouldShowRequestPermissionRationale(ServiceBaseActivity.this,
				Manifest.permission.CAMERA)){
			ActivityCompat.requestPermissions(ServiceBaseActivity.this,
					permission,
					MY_PERMISSIONS_REQUEST_READ_CONTACTS);									
		}else{
			ActivityCompat.requestPermissions(ServiceBaseActivity.this,
					permission,
					MY_PERMISSIONS_REQUEST_READ_CONTACTS);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions, @NonNull int[] grantResults) {
	    switch (requestCode) {
	        case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
	            // An empty result array means the request was interrupted without an answer, so
	            // nothing is done.
	            if (grantResults.length <= 0) {
	            	return;
	            }
	            
	            List<String> denyPermissionList = new ArrayList<String>();
	            
	            // permissions and grantResults are parallel arrays, and index j pairs each name
	            // with its outcome.
	            for (int j = 0 ; j < grantResults.length; j++){
	            	if(grantResults[j] == PackageManager.PERMISSION_DENIED){
	            		denyPermissionList.add(permissions[j]);
	            	}
	            }
	            
	            if(denyPermissionList.size() == 0){
	            	// With everything granted, the restart reruns onCreate, and this time binding
	            	// succeeds.
	            	restartApp(this);
	            }else{
	            	showPermissionDeniedMessage();
	            	finish();
	            }
	            
	        }
	    }
	}

    void showPermissionDeniedMessage(){
		
		Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:"+getPackageName()));
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    // NEW_TASK lets the settings screen stand on its own after finish() closes this activity.
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    
	    startActivity(i);
	    
	    Toast.makeText(getApplicationContext(),"Permission required. Please go to Settings"
				+ " > Apps > [mydlink SharePort] > Permissions to set your permissions.", 
		Toast.LENGTH_LONG).show();
	    
		return;   
	    
	}
    
    public void restartApp(Activity activity){
		
		Intent intentMain = new Intent();
		String PACKAGE_NAME = activity.getPackageName();
		
		intentMain = activity.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);

		// CLEAR_TASK wipes the existing task, so the launcher activity starts on an empty stack.
		intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

		activity.startActivity(intentMain);

		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
		// The activity start is queued before the process kills itself, so the system relaunches
		// the app in a new process.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
