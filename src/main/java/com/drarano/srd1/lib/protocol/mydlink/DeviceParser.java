/*
 * Turns a JSON string shaped as Device, then Router, then an array of router objects into a list
 * of SupportDevice entries. Inside each router object, every string in its Gphone_app array that
 * equals SUPPORT_KEYWORD adds one entry. Once the object closes, every entry added for it receives
 * its Model, xhdpi, hdpi and mdpi values. Unrecognised keys at any level are skipped whole, so the
 * streaming reader stays aligned.
 */
package com.drarano.srd1.lib.protocol.mydlink;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class DeviceParser {

	final String TAG_DEVICE = "Device";
	final String TAG_ROUTER = "Router";
	
	final String TAG_MODEL = "Model";
	
	final String TAG_XHDPI = "xhdpi";
	final String TAG_HDPI = "hdpi";
	final String TAG_MDPI = "mdpi";

	final String TAG_GPHONE = "Gphone_app";
	/**
	 * One list reused by every call: parsing clears it and returns this same instance, so a result
	 * kept from an earlier call is emptied and refilled.
	 */
	protected List<SupportDevice> devices = new ArrayList<SupportDevice>();
	/**
	 * Matched with equals, so case and spacing must agree exactly.
	 */
	protected String SUPPORT_KEYWORD = "mydlink";
	
	public void setSupportKeyword(String keyword){
		SUPPORT_KEYWORD = keyword;
	}

	public List<SupportDevice> getSupportDevice(String input ) {

		devices.clear();
		try {

			JsonReader jr = new JsonReader(new StringReader(input));
			jr.beginObject();

			while (jr.hasNext()) {
				String branch_name = jr.nextName();

				if (branch_name.equals(TAG_DEVICE)) {
					jr.beginObject();
					//beginObject_a 1
					while (jr.hasNext()) {
						String branch_device_child1 = jr.nextName();
						if (branch_device_child1.equals(TAG_ROUTER)) {
							jr.beginArray();
							// beginArray_a  2
							while (jr.hasNext()) {
								
								jr.beginObject();
								// beginObject 3
								
								String model = null, xhdpi = null, hdpi = null, mdpi = null;
								SupportDevice device;
								// Start index of this router's entries, so the loop below touches
								// only them; with two entries already listed and one match here,
								// first is 2 and only index 2 is filled.
								int first = devices.size();

								while (jr.hasNext()) {

									// A fresh device is made per key, so each matching Gphone_app
									// entry adds its own object, whose fields are filled in once
									// the whole router object has been read.
									device = new SupportDevice();
									String token = jr.nextName();
									if (token.equals(TAG_MODEL)) {
										model = jr.nextString();
									} else if (token.equals(TAG_XHDPI)) {
										xhdpi = jr.nextString();
										continue;	
									} else if (token.equals(TAG_HDPI)) {
										hdpi = jr.nextString();
										continue;
									} else if (token.equals(TAG_MDPI)) {
										mdpi = jr.nextString();
										continue;
									} else if(token.equals(TAG_GPHONE)) {
										jr.beginArray();
										// beginArray_b 4
										while (jr.hasNext()) {
											// Model and icon paths are applied again when the
											// object ends, so keys after Gphone_app are stored
											// as well.
											if(jr.nextString().equals(SUPPORT_KEYWORD)){
												// Runs for each matching string, so a keyword listed
												// twice in one array adds this same object twice.
												device.setModel(model);
												device.setXhdpi_path(xhdpi);
												device.setHdpi_path(hdpi);
												device.setMdpi_path(mdpi);
												devices.add(device);
											}
										}
										jr.endArray();
										continue;
									} else {
										jr.skipValue();
										continue;
									}
								}

								for (int i = first; i < devices.size(); i++) {
									devices.get(i).setModel(model);
									devices.get(i).setXhdpi_path(xhdpi);
									devices.get(i).setHdpi_path(hdpi);
									devices.get(i).setMdpi_path(mdpi);
								}
								jr.endObject();
								//   end object 3 
							}
							jr.endArray();
							//  end array 2
							continue;
						} else {
							jr.skipValue();
							continue;
						}
					}
					
					jr.endObject();
					//  end object 1
					continue;
				} else {
					jr.skipValue();
					continue;
				}

			}
			
			jr.endObject();
			// end last object
			jr.close();
			
		} catch (Exception e) {
			// Malformed JSON or a value of the wrong type ends the parse here, and the entries
			// added before the failure are still returned.
			e.printStackTrace();
		}
		return devices;
	}
}
