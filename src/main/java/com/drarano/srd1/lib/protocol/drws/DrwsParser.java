/*
 * Turns JSON response strings into data objects, with one public method per response shape: volume
 * roots, directory and file listings, server address, play list, delete result and two login
 * replies. Each method walks the text with a Gson JsonReader, reads the keys it knows and skips
 * the rest, so key order matters. "status" must come before "errno", and "errno" or "count" must
 * come before the array they are copied into. The latest error code is kept as text in mError,
 * copied into the entries parsed after it and readable through getErrorNo. The version given to
 * the constructor only changes how file paths are escaped.
 */
package com.drarano.srd1.lib.protocol.drws;

import com.drarano.srd1.lib.protocol.drws.data.DrwsDirInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsM2Data;
import com.drarano.srd1.lib.protocol.drws.data.DrwsM4Data;
import com.drarano.srd1.lib.protocol.drws.data.DrwsRootInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsSvrInfo;
import com.drarano.srd1.lib.protocol.drws.data.PlayData;
import com.drarano.srd1.lib.protocol.drws.data.PlayList;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DrwsParser {
	/**
	 * Error number of the most recent parse as text; the string "null" means none has been read
	 * yet, which parserRootList maps to 0.
	 */
	String mError = "null";
	/**
	 * Version string from the constructor; parserFileList reads a three- or four-character value
	 * such as "0210" as a number to pick the path escaping.
	 */
	String mDrwsVer = "";
	DrwsM2Data mM2Data;	
	DrwsM4Data mM4Data;
	/**
	 * Upper bound on the entries parserFileList reads from one "files" array before it stops.
	 */
	final int MAX_FILE_SIZE = 10000;
	
	public DrwsParser(String ver){
		mDrwsVer = ver;
	}
	
	/**
	 * Returns the error text left by the last parse call, e.g. "0" after an "ok" response that
	 * carried an errno key.
	 */
	public String getErrorNo() {
		return mError;
	}
	
	/**
	 * Reads the "rootnode" array and keeps only volumes whose own "status" is "ok"; each kept item
	 * carries the errno read earlier in the same object. Exceptions are caught and printed, so
	 * malformed input yields the volumes read up to that point.
	 */
	public List<DrwsRootInfo> parserRootList(String readJson) throws Exception{
		List<DrwsRootInfo> listData = new ArrayList<DrwsRootInfo>();
	
		try {
			JsonReader reader = new JsonReader(new StringReader(readJson));

			reader.beginObject();
			String status = "";
			DrwsRootInfo rdata = null;
			// Reset so that a response without "errno" gives each volume errno 0 rather than the
			// previous call's code.
			mError = "null";
		
			while (reader.hasNext()){
				String name = reader.nextName();
				
				if (name.equals("status")){
					status= reader.nextString();
				}else if (name.equals("errno")){		
					mError = checkErr(status,reader);
				}else if (name.equals("rootnode")){					
					reader.beginArray();
					while(reader.hasNext()){
						
						reader.beginObject();
						rdata = new DrwsRootInfo();
						rdata.setErrno("null".equals(mError) ? 0 : Integer.valueOf(mError));
						String volStatus = "";						

						while(reader.hasNext()){
							String jname = reader.nextName();
							
							if (jname.equals("volname")){
								rdata.setVolname(reader.nextString());
							}else if (jname.equals("status")){
								volStatus = reader.nextString();
								rdata.setVolstatus(volStatus);
							}else if (jname.equals("mode")){
								rdata.setMode(reader.nextInt());
							}else if (jname.equals("volid")){
								rdata.setVolid(reader.nextString());
							}else if (jname.equals("nodename")){
								reader.beginArray();
								List<String> list = new ArrayList<String>();
								while(reader.hasNext()){
									String data = reader.nextString();
									list.add(data);
								}
								rdata.setNodeName(list);
								reader.endArray();
							}else{
								reader.skipValue();
							}
						}
						// Volumes with any other status are still read to their end and then
						// dropped, which keeps the reader in step with the array.
						if (volStatus.equals("ok")) {	
							listData.add(rdata);
						} 	
						reader.endObject();
					}
					reader.endArray();
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return listData;
	}
	
	/**
	 * Reads the "files" array of a directory listing. Entries are kept only when the top-level
	 * "status" seen before the array is "ok", and each one gets the errno and "count" seen before
	 * it, so a "count" placed after "files" leaves 0 in every entry.
	 */
	public  List<DrwsDirInfo> parserDirList(String readJson) throws Exception{
		List<DrwsDirInfo> listData = new ArrayList<DrwsDirInfo>();
		try {
			JsonReader reader = new JsonReader(new StringReader(readJson));

			reader.beginObject();
			String status ="";
			int count = 0;
			while (reader.hasNext()){
				String name = reader.nextName();
				if (name.equals("status")){
					status=reader.nextString();
				}else if (name.equals("errno")){
					mError = checkErr(status,reader);
				}else if (name.equals("count")){
					count = reader.nextInt();
				}else if (name.equals("files")){					
					reader.beginArray();
					while(reader.hasNext()){
						reader.beginObject();
						
						DrwsDirInfo ddInfo = new DrwsDirInfo();
						ddInfo.setErrno(Integer.valueOf(mError));
						ddInfo.setCount(count);
						
						while(reader.hasNext()){
							String jname = reader.nextName();
							
							if (jname.equals("name")){
								ddInfo.setName(reader.nextString());
							}else if (jname.equals("mtime")){
								ddInfo.setDate(reader.nextString());
							}else if (jname.equals("desp")){	
								ddInfo.setDesp(reader.nextString());
							}else if (jname.equals("mode")){
								ddInfo.setMode(reader.nextLong());
							}else if (jname.equals("thumb")){
								ddInfo.setThumb(reader.nextInt());
							}else if (jname.equals("sda")){
								ddInfo.setSda(reader.nextString());
							}else{
								reader.skipValue();
							}
						}
						
						if (status.equals("ok")) {	
							listData.add(ddInfo);
						}
						reader.endObject();
					}
					reader.endArray();
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listData;
	}
	
	/**
	 * Reads the value under "errno" at the reader's position. For a status other than "ok",
	 * including "" when status has not appeared yet, the value comes back as text, so
	 * {"status":"fail","errno":12} yields "12"; for "ok" the value is skipped and "0" is returned.
	 * The value is consumed in both cases, or the caller's next nextName would fail.
	 */
	String checkErr(String status,JsonReader reader){
		String nextString = "0";
		try{
			if (!status.equals("ok")){
				nextString = reader.nextString();
				if(nextString == null){
					nextString = "0";
				}
			}else{
				reader.skipValue();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return nextString;
	}
	
	/**
	 * Builds server info from status, errno, serverip and port, all read as strings; exceptions
	 * are printed and the object filled so far is returned.
	 */
	public DrwsSvrInfo parserSvrInfo(String readJson){
		DrwsSvrInfo SvrInfo = new DrwsSvrInfo();
		JsonReader reader = new JsonReader(new StringReader(readJson));
		try {
			String status = "";
			String ip = "";
			String port = "";

			reader.beginObject();
			while (reader.hasNext()) {
				String jname = reader.nextName();
				if (jname.equals("status")) {
					status = reader.nextString();
					SvrInfo.setStatus(status);
				} else if (jname.equals("errno")) {
					mError = checkErr(status, reader);
					SvrInfo.setErrno(Integer.valueOf(mError));
				} else if (jname.equals("serverip")) {
					ip = reader.nextString();
					SvrInfo.setServerIP(ip);
				} else if (jname.equals("port")) {
					port = reader.nextString();
					SvrInfo.setPort(port);
				} else {
					reader.skipValue();
				}
			}
			// An "ok" reply is still marked 9001 when the address does not split into exactly four
			// dot-separated parts or the port is "" or "0"; e.g. "a.b.c" splits into three parts
			// and is rejected.
			if(status.equals("ok")){
				String [] splitIp =  ip.split("\\.");
				if(splitIp.length != 4 || port.equals("0") || port.equals("")){
					mError = "9001";
					SvrInfo.setErrno(Integer.valueOf(mError));
				}
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SvrInfo;
	}
	
	/**
	 * Builds a PlayList from ver, date, listname and the "list" array, adding every entry with no
	 * status check. If beginObject fails with an IOException the result is null; a later
	 * IOException returns the list filled so far.
	 */
	public PlayList parsetPlayList(String data)  {
		JsonReader reader = new JsonReader(new StringReader(data));
		PlayList playlist = null;
		try {
			reader.beginObject();
			playlist = new PlayList();
			PlayData pdData = null;
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("ver")) {
					playlist.setVer(reader.nextString());
				} else if (name.equals("date")) {
					playlist.setDate(reader.nextString());
				} else if (name.equals("listname")) {
					playlist.setListName(reader.nextString());
				} else if (name.equals("list")) {
					reader.beginArray();

					while (reader.hasNext()) {
						reader.beginObject();
						pdData = new PlayData();

						while (reader.hasNext()) {
							String jname = reader.nextName();

							if (jname.equals("song")) {
								pdData.setSong(reader.nextString());
							} else if (jname.equals("path")) {
								pdData.setPath(reader.nextString());
							} else if (jname.equals("count")) {
								// Count and rate arrive as strings; a non-numeric one throws
								// NumberFormatException, which this method does not catch.
								pdData.setPlayCnt(Integer.valueOf(reader.nextString()));
							} else if (jname.equals("rate")) {
								pdData.setRate(Integer.valueOf(reader.nextString()));
							} else if (jname.equals("volid")) {
								pdData.setVolid(reader.nextString());
							} else if (jname.equals("size")) {
								pdData.setSize(reader.nextString());
							} else if (jname.equals("date")) {
								pdData.setDate(reader.nextString());
							} else {
								reader.skipValue();
							}
						}
						playlist.addData(pdData);

						reader.endObject();
					}
					reader.endArray();

				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return  playlist;
		
	}
	
	/**
	 * Reads a file listing; unlike most methods here it catches nothing, so malformed JSON throws
	 * to the caller. The error code is accepted under both "errno" and "erron".
	 */
	public List<DrwsFileInfo> parserFileList(String readJson) throws Exception{
		System.gc();
		List<DrwsFileInfo> listData = new ArrayList<DrwsFileInfo>();
		JsonReader reader = new JsonReader(new StringReader(readJson));
		reader.beginObject();
		String status ="";
		int count = 0;
		// set once the file limit is exceeded and the rest of the list is dropped
		boolean limitReached = false;
		
		while (reader.hasNext()){
			String name = reader.nextName();

			if (name.equals("status")){
				status = reader.nextString();
			}else if (name.equals("errno")){				
				// A "fail" status carries errno as a number and reads it directly; any other
				// status goes through checkErr.
				if(status.equals("fail")){
					mError = Integer.toString(reader.nextInt());
				}else{
					mError = checkErr(status,reader);
				}
			}else if (name.equals("erron")){		
				if(status.equals("fail")){
					mError = Integer.toString(reader.nextInt());
				}else{
					mError = checkErr(status,reader);
				}				
			}else if (name.equals("count")){
				count = reader.nextInt();
			}else if (name.equals("files")){
				// Counts entries read, whether kept or not, for the MAX_FILE_SIZE check.
				int index = 0;
				reader.beginArray();

				while(reader.hasNext()){
					index++;
					reader.beginObject();				

					DrwsFileInfo dfinfo = new DrwsFileInfo();
					dfinfo.setErrno(Integer.valueOf(mError));		
					dfinfo.setCount(count);
							
					while(reader.hasNext()){
						String jname = reader.nextName();
						
						if (jname.equals("name")){
							dfinfo.setName(reader.nextString());
						}else if (jname.equals("volid")){
							String volid = reader.nextString ();
							if(volid == null){
								int id = reader.nextInt();
								volid = String.valueOf(id);
							}
							dfinfo.setVolid(volid);
						}else if (jname.equals("type")){
							dfinfo.setType(reader.nextString());
						}else if (jname.equals("mtime")){
							dfinfo.setDate(reader.nextString());
						}else if (jname.equals("desp")){
							dfinfo.setDesp(reader.nextString());
						}else if (jname.equals("size")){
							String size = reader.nextString();
							if(size == null){
								double fSize = reader.nextDouble();
								size = String.valueOf(fSize);
							}
							dfinfo.setSize(size);
						}else if (jname.equals("mode")){
							dfinfo.setMode(reader.nextLong());
						}else if (jname.equals("path")){
							// Paths are escaped for later use in requests, but only when they
							// contain "/" or " "; a null path is stored as "".
							String path = reader.nextString();
							
							if(path != null){
								String drwsVerStr = mDrwsVer;
								int drwsVer;

								// A four-character version with a leading zero drops it, so "0210"
								// becomes 210 and takes the URL-encoding branch, while "199" or
								// "0150" takes the slash-only branch; a version string of any
								// other length always takes the slash-only branch.
								if(drwsVerStr.length() == 4 || drwsVerStr.length() == 3){
									if(drwsVerStr.length() == 4 && drwsVerStr.substring(0, 1).equals("0")){
										drwsVerStr = drwsVerStr.substring(1, drwsVerStr.length());
									}
							    	drwsVer = Integer.valueOf(drwsVerStr);
									if(drwsVer >= 200){
										if (path.contains("/") || path.contains(" ")) {
											// URLEncoder writes spaces as "+", so "a/b c" becomes
											// "a%2Fb+c" and then "a%2Fb%20c"; a literal "+" was
											// already turned into %2B, so only the spaces are
											// changed.
											path = URLEncoder.encode(path, "utf-8");
											path = path.replace("+", "%20");
										}
									}else{
										if (path.contains("/") || path.contains(" ")) {
									    	// Only slashes are escaped in this branch, e.g. "a/b"
									    	// becomes "a%2Fb".
									    	path = path.replaceAll("/", "%2F");
									    	path = path.replace("+", "%20");
										}
									}
								}else{
									if (path.contains("/") || path.contains(" ")) {
								    	path = path.replaceAll("/", "%2F");
								    	path = path.replace("+", "%20");
									}
								}
							}else{
								path = "";
							}
							dfinfo.setPath(path);
						}else if (jname.equals("thumb")){
							dfinfo.setThumb(reader.nextInt());
						}else{
							reader.skipValue();
						}
					}
					
					if (status.equals("ok")) {							
						listData.add(dfinfo);
					}
					reader.endObject();
					
					// After entry 10001 has been read, and kept if the status is "ok", one more
					// value is skipped and the loop stops.
					if(index > MAX_FILE_SIZE){
						reader.skipValue();
						limitReached = true;
						break;
					}
				}

				// At the limit the reader is closed and the partial list returned without reading
				// the rest of the array or object.
				if(limitReached){
					reader.close();
					return listData;
				}else{
					reader.endArray();
				}
				
			}else{
				reader.skipValue();
			}
		}
		reader.endObject();
	
		return listData;
	}
	
	/**
	 * Returns the delete result's error code as a number: 0 when the status is "ok" and errno is
	 * present, otherwise the errno value.
	 */
	public long parserDelResult(String readJson) throws Exception{
		try {
			JsonReader reader = new JsonReader(new StringReader(readJson));
			reader.beginObject();
			String status = "";

			while (reader.hasNext()) {
				String name = reader.nextName();

				if (name.equals("status")) {
					status = reader.nextString();
				} else if (name.equals("errno")) {
					mError = checkErr(status, reader);
				} else {
					reader.skipValue();
				}
			}

			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Long.valueOf(mError);
	}
	
	/**
	 * Parses a login reply into mM4Data. Id and key are kept only when the status, read earlier,
	 * is "ok", and errno may arrive as "errno" or "erron".
	 */
	public DrwsM4Data parserLoginM4Data(String readJson) throws Exception{
		mM4Data = new DrwsM4Data();
		
		try {
			JsonReader reader = new JsonReader(new StringReader(readJson));
			reader.beginObject();
			
			while(reader.hasNext()){
				String name = reader.nextName();
				
				if(name.equals("status")){
					mM4Data.setStatus(reader.nextString());
				}else if(name.equals("errno")){					
					mError =checkErr(mM4Data.getStatus(),reader);								
					mM4Data.setErrno(Long.valueOf(mError));
				}else if(name.equals("erron")){					
					mError = checkErr(mM4Data.getStatus(),reader);					
					mM4Data.setErrno(Long.valueOf(mError));
				}else if(name.equals("id")){
					if(mM4Data.getStatus().equals("ok")){
						mM4Data.setId(reader.nextString());
					}else{
						reader.skipValue();
					}
				}else if(name.equals("key")){
					if(mM4Data.getStatus().equals("ok")){
						mM4Data.setKey(reader.nextString());
					}else{
						reader.skipValue();
					}
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return mM4Data;
	}
	
	/**
	 * Parses the first login reply into mM2Data: errno is read directly only for a non-"ok"
	 * status, uid and challenge only for "ok", and version in every case. Status must come before
	 * these keys, since they test it.
	 */
	public DrwsM2Data parserLoginData(String readJson) throws Exception{
		mM2Data = new DrwsM2Data();
		
		try {
			JsonReader reader = new JsonReader(new StringReader(readJson));
			reader.beginObject();
			
			while(reader.hasNext()){
				String name = reader.nextName();
				
				if(name.equals("status")){
					mM2Data.setStatus(reader.nextString());
				} else if(name.equals("errno")){
					if(!mM2Data.getStatus().equals("ok")){	
						mError = reader.nextString();
						mM2Data.setErrno(Long.valueOf(mError));
					}else{
						reader.skipValue();
					}
				} else if(name.equals("uid")){
					if(mM2Data.getStatus().equals("ok")){
						mM2Data.setUid(reader.nextString());
					}else{
						reader.skipValue();
					}
				} else if(name.equals("version")){	
					String sVer = reader.nextString();
					mM2Data.setDrwsVer(sVer);
				} else if(name.equals("challenge")){
					if(mM2Data.getStatus().equals("ok")){
						String challenge = reader.nextString();						
						mM2Data.setChallenge(challenge);
					}else{
						reader.skipValue();
					}
				} else{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return mM2Data;
	}
}
