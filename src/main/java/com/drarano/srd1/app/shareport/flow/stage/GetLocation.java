/*
 * Works out a country code for the device's position and reports it to the flow engine as
 * COUNTRY_CODE_RSP. doFlow takes the delegate and Context from the handler and checks that GPS or
 * network location is enabled. It then reads the last known fix from the best enabled provider and
 * reverse-geocodes it with Geocoder. Each ending posts debug packets and one COUNTRY_CODE_RSP.
 * That message has no object when location is off, no fix exists, geocoding throws IOException or
 * returns null; otherwise it carries the geocoded code. All of this runs on the thread that calls
 * doFlow.
 */
package com.drarano.srd1.app.shareport.flow.stage;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine.FlowHandler;
import com.drarano.srd1.app.shareport.flow.FlowEngine.Stage;
import com.drarano.srd1.app.shareport.flow.IFlow;
import com.drarano.srd1.app.shareport.flow.debug.DebugPacket;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

//根据location和geocoder获取国家
public class GetLocation implements IFlow {
	private LocationManager lms;  
    FlowDelegate flowDelegate;
	FlowHandler flowHandler;
	Context context;
	class MyLocationListener implements LocationListener{   
		  
        @Override  
        public void onLocationChanged(Location arg0) {  
              
        }  
        @Override    
        public void onProviderDisabled(String arg0) {  
              
        }  
        @Override   
        public void onProviderEnabled(String arg0) {  
              
        }  
        @Override   
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {  
              
        }     
    }   
	@Override
	public void doFlow(FlowHandler handler) {
		this.flowHandler = handler;
		// The delegate and Context both come from the handler, so the handler passed in must
		// return a delegate whose getContext is usable.
		flowDelegate = flowHandler.getDelegate();
		this.context = flowDelegate.getContext();
		LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// Either provider is enough; the stage gives up only when both are off.
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// 検査Locaing Serviceが使用可能かどうか
		if (!enabled) {
			flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
					new DebugPacket().obtainPacket("Information", "GPS is not enabled")));
			// The response is posted before the settings screen opens, so the flow moves on
			// without a country code instead of waiting for the user.
			flowHandler.sendMessage(flowHandler.obtainMessage(Stage.COUNTRY_CODE_RSP.ordinal()));
			
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// Required by Android because startActivity is called on a Context that need not be an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			this.locationServiceInitial();
		}
	}
	
	private void locationServiceInitial() {   
        flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
				new DebugPacket().obtainPacket("Initial Service", "Location Service Initial...")));
        
		lms = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
        // An empty Criteria with enabledOnly true accepts any enabled provider.
        // getLastKnownLocation returns only a cached fix, which is null if that provider has none.
        String bestProvider = lms.getBestProvider(criteria, true);   
        Location location = lms.getLastKnownLocation(bestProvider); 
        this.getLocation(location);   
	}  
	
	private void getLocation(Location location){   
        flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
				new DebugPacket().obtainPacket("Get Location", "Try to get Location...")));
        // Without a cached fix the stage ends here, with a COUNTRY_CODE_RSP that carries no
        // object.
        if(location!=null){   
            Double longitude=location.getLongitude();   //经度   
            Double latitude=location.getLatitude();     //纬度  
            flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
    				new DebugPacket().obtainPacket("Get Location", "Get Longitude:"+longitude+",Get Latitude:"+latitude )));
            // Argument order switches to latitude first to match setTapCoordinates.
            this.setTapCoordinates(latitude, longitude);
        }else{   
            flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
    				new DebugPacket().obtainPacket("Get Location Error", "Unable to locate coordinates", DebugPacket.LEVEL.ERROR )));
            flowHandler.sendMessage(flowHandler.obtainMessage(Stage.COUNTRY_CODE_RSP.ordinal()));
        }  
    } 
	// latitude,longitudeから国コードを得る
	public void setTapCoordinates(Double latitude, Double longitude){
	    // The default locale affects readable text such as the country name and address line in
	    // the debug packet.
	    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
	    String countryName = "";
	    String countryCode = "";
	    String addressLine = "";
	    try {
	        // Asks for at most one address, so the loop runs zero or one time. countryCode is that
	        // address's code, or stays "" when the list is empty.
	        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
	        if(addresses != null) {
	        for(Address address : addresses){
	        	countryName = address.getCountryName();
	        	countryCode = address.getCountryCode();
	        	addressLine = address.getAddressLine(0);
	        	flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
	    				new DebugPacket().obtainPacket("Tap Coordinates", "Country="+countryName+"("+countryCode+") Address="+addressLine)));
	        }
	        }
	        // A null list sends COUNTRY_CODE_RSP with no object. An empty list sends an empty string as
	        // the country code.
	        if(addresses != null) {
	        	 flowHandler.sendMessage(flowHandler.obtainMessage(Stage.COUNTRY_CODE_RSP.ordinal(), countryCode));
	        } else {
	        	 flowHandler.sendMessage(flowHandler.obtainMessage(Stage.COUNTRY_CODE_RSP.ordinal()));
	        }
	    } catch (IOException e) {
	    	// A geocoder I/O failure is logged as an ERROR packet and still ends the stage with a
	    	// COUNTRY_CODE_RSP that carries no object.
	    	flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
    				new DebugPacket().obtainPacket("Error", e.getMessage(), DebugPacket.LEVEL.ERROR)));
	    	flowHandler.sendMessage(flowHandler.obtainMessage(Stage.COUNTRY_CODE_RSP.ordinal()));
	    }
	}
	@Override
	public String stageTag() {
		return "tryDA_getLocation";
	}
}
