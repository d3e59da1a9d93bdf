/*
 * Parses a layout with a top-level ver string and a router array whose objects hold model, sn, an
 * icon object with xhdpi, hdpi and mdpi, and a support string array. A router object becomes one
 * SupportDevice, added after the object closes, only when its support array contains
 * SUPPORT_KEYWORD. The lowercase keys are new fields that hide the parent's constants of the same
 * names, while the device list and keyword are inherited.
 */
package com.drarano.srd1.lib.protocol.mydlink;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.List;

public class DeviceParserV100 extends DeviceParser {

	final String TAG_VER = "ver";
	final String TAG_ROUTER = "router";
	final String TAG_MODEL = "model";
	final String TAG_SN = "sn";
	final String TAG_XHDPI = "xhdpi";
	final String TAG_HDPI = "hdpi";
	final String TAG_MDPI = "mdpi";
	final String TAG_SUPPORT = "support";
	final String TAG_ICON = "icon";

	@Override
	public List<SupportDevice> getSupportDevice(String input) {

		devices.clear();
		try {

			JsonReader jr = new JsonReader(new StringReader(input));
			jr.beginObject();
			// Copied into each device as its router object closes, so only a ver key that comes
			// before router reaches the devices; otherwise they get null.
			String ver = null;

			while (jr.hasNext()) {
				String branch_name = jr.nextName();

				if (branch_name.equals(TAG_ROUTER)) {

					jr.beginArray();
					// beginArray 1   for router
					while (jr.hasNext()) {
				
						jr.beginObject();
						// beginObject_a 2 
						String model = null, xhdpi = null, hdpi = null, mdpi = null;
						String sn = null;
						// One flag per router object, so a keyword repeated in its support array
						// still yields a single device.
						boolean support = false;

						while (jr.hasNext()) {
							// A repeated key overwrites the earlier value, so the last one read
							// wins.
							String token = jr.nextName();
							if (token.equals(TAG_MODEL)) {
								model = jr.nextString();
							} else if (token.equals(TAG_SN)) {
								sn = jr.nextString();
							} else if (token.equals(TAG_ICON)) {
								
								jr.beginObject();
								// beginObject_b 3
								while (jr.hasNext()) {
									token = jr.nextName();
									// Icon keys are read whatever the order of "support" and "icon";
									// the device is added at the end of its router object.
									if (token.equals(TAG_XHDPI)) {
										xhdpi = jr.nextString();
										continue;
									} else if (token.equals(TAG_HDPI)) {
										hdpi = jr.nextString();
										continue;
									} else if (token.equals(TAG_MDPI)) {
										mdpi = jr.nextString();
										continue;
									} else {
										jr.skipValue();
										continue;
									}	
								}

								jr.endObject();
								// end of object_b 3
								continue;
							} else if (token.equals(TAG_SUPPORT)) {
								jr.beginArray();
								// beginArray_a 3
								while (jr.hasNext()) {
									if (jr.nextString().equals(SUPPORT_KEYWORD)) {
										// After a match the remaining array elements are skipped
										// and the loop stops, so endArray finds the array's end.
										while (jr.hasNext()) {
											jr.skipValue();
										}
										support = true;
										break;
									}
								}
								jr.endArray();
								// end of Array_a 3
								continue;
							} else {
								jr.skipValue();
								continue;
							}
						}

						//endObject_a 2
						jr.endObject();
						if (support) {
							SupportDevice device = new SupportDevice();
							device.setModel(model);
							device.setXhdpi_path(xhdpi);
							device.setHdpi_path(hdpi);
							device.setMdpi_path(mdpi);
							device.setVer(ver);
							device.setSn(sn);
							devices.add(device);
						}
					}

					//	end of Array 1
					jr.endArray();
					continue;
				} else if (branch_name.equals(TAG_VER)) {
					ver = jr.nextString();
					continue;
				} else {
					jr.skipValue();
					continue;
				}
			}
			
			jr.endObject();
			jr.close();
		} catch (Exception e) {
			// On malformed JSON or a value of the wrong type the stack trace is printed and the
			// devices built so far are returned.
			e.printStackTrace();
		}

		return devices;
	}
}
