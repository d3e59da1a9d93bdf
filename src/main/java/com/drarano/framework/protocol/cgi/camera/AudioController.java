/*
 * Sends audio-related CGI requests to a camera: microphone and speaker settings, two-way audio
 * state, system music listing, play and stop, player mode, environment sound level, and audio
 * stream URLs. Most request methods start a new thread and call performHttpAction with a path that
 * may depend on mCameraType. They pass the returned lines to listToMap and hand the map to a
 * listener, or null if anything in that thread throws. The two-way audio and volume methods build
 * on getSpeaker and setSpeaker, and reduce the speaker reply to a TWA_ code through
 * performTwoWayAudioActionInternal. Listeners are called on the worker thread, not the caller's
 * thread.
 */
package com.drarano.framework.protocol.cgi.camera;

import com.drarano.framework.protocol.entity.CameraType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioController extends CameraBaseController {

	/**
	 * Result codes given to OnTwoWayAudioListener: TWA_ON when the reply's enable value equals the
	 * expected string, TWA_OFF when it differs, and TWA_UNKNOW when there is no map or no enable
	 * key.
	 */
	public static final int TWA_UNKNOW = -1;
	public static final int TWA_OFF = 2;
	public static final int TWA_ON = 1;
	public static final int TWA_NOT_SUPPORT = 10;

	/**
	 * Default microphone path; getMicrophone and setMicrophone swap in ALPHA_CMD_MIC or
	 * DCS940L_CMD_MIC according to mCameraType.
	 */
	private static final String CMD_MIC = "/config/mic.cgi";
	private static final String ALPHA_CMD_MIC = "/audiocfg.cgi";
	private static final String DCS940L_CMD_MIC = "/GetMultimedia.cgi";
	private static final String CMD_SPEAKER = "/config/speaker.cgi";
	public static String TAG_AUDIO_DETECT_VAL = "audio_detect_val";
	public static String TAG_ENABLE = "enable";
	public static String TAG_VOLUME = "volume";

	/**
	 * Plain and digest audio stream paths; getAudioCGI and getDigestAudioCGI pick the ALPHA or
	 * APPRO variant, and otherwise use the ULAW default.
	 */
	private static final String CMD_AUDIO = "/audio/ACAS-ULAW.cgi";
	private static final String APPRO_AUDIO = "/audio/ACAS.cgi";
	private static final String ALPHA_AUDIO = "/audio.cgi";
	private static final String CMD_DIGESTAUDIO = "/av2/ACAS-ULAW.cgi";
	private static final String APPRO_DIGESTAUDIO = "/av2/ACAS.cgi";
	private static final String ALPHA_DIGESTAUDIO = "/dgaudio.cgi";
	private static final String CMD_SYS_MUSICLIST = "/music/sys_music_list.cgi";
	private static final String CMD_SYS_MUSICPLAY = "/music/sys_music_play.cgi";
	private static final String CMD_MUSICSTOP = "/music/music_stop.cgi";
	private static final String CMD_AUDIO_PLAYER_MODE = "/music/audio_player_mode.cgi";// get
	// playing
	// mode
	public static String TAG_LOOP = "loop";
	public static String TAG_NUM = "num";
	public static String TAG_SHUFFLE = "shuffle";
	public static String TAG_TIMER = "timer";
	public static String TAG_FILE = "file";
	/**
	 * Key holding the colon-separated file names that getMusicListFromCamera splits into a list.
	 */
	public static String TAG_ITEMS = "items";
	public static String TAG_TRIGGERBY = "triggerby";

	private static final String CMD_ENV_SOUND = "/users/env_sound_lv.cgi";

	/**
	 * Created lazily by getInstance and shared by every caller after that.
	 */
	private static AudioController mInstance = null;

	private AudioController() {
		TAG = "AudioController";
	}

	public static AudioController getInstance() {
		if (mInstance == null) {
			mInstance = new AudioController();
		}

		return mInstance;
	}
	
	/**
	 * Receives the parsed key/value reply, or null when the request threw.
	 */
	public interface OnAudioListener
	{
		void onAudioListener(Map<String, String> map);
	}
	
	/**
	 * Receives one of the TWA_ codes.
	 */
	public interface OnTwoWayAudioListener
	{
		void onTwoWayAudio(int mode);
	}
	
	/**
	 * Receives true only when the speaker reply reports enable as "yes".
	 */
	public interface OnSpeakerVolumeListener
	{
		void onSpeakerVolume(boolean isSuccess);
	}
	/**
	 * Receives trimmed music file names, or null when the request failed or the reply had no items
	 * key.
	 */
	public interface OnMusicListListener{
		void onMusicList(List<String> list);
	}
	
	/**
	 * Reads the microphone configuration. mCameraType is read inside run, so the path reflects the
	 * camera type at the moment the thread executes.
	 */
	public void getMicrophone(OnAudioListener audioListener){
		new Thread(){
			@Override
			public void run() {
				Map<String, String> map=null;
				try {
					String cmd = CMD_MIC;
					if (mCameraType == CameraType.ALPHA) {
						cmd = ALPHA_CMD_MIC;
					}else if(mCameraType == CameraType.DCS940L){
						cmd = DCS940L_CMD_MIC;
					}
					List<String> list = performHttpAction(cmd);
					map = listToMap(list);
					if(audioListener!=null){
						audioListener.onAudioListener(map);
					}
				} catch (Exception e) {
					// This catch also covers exceptions thrown by the listener itself, in which
					// case the listener is called a second time with null.
					if(audioListener!=null){
						audioListener.onAudioListener(null);
					}
					e.printStackTrace();
					LogError("getMicrophone", e);
				}
			}	
		}.start();
	}

	/**
	 * Writes microphone settings. makeURL turns parameter into a request on the same per-type path
	 * used by getMicrophone, and the camera's reply reaches the listener as a map.
	 */
	public void setMicrophone(final Map<String, Object> parameter, OnAudioListener audioListener) {
		new Thread(){
			@Override
			public void run() {
				Map<String, String> map=null;
				try {
					String cmd = CMD_MIC;
					if (mCameraType == CameraType.ALPHA) {
						cmd = ALPHA_CMD_MIC;
					}else if(mCameraType == CameraType.DCS940L){
						cmd = DCS940L_CMD_MIC;
					}
					String url = makeURL(cmd, parameter);
					List<String> list = performHttpAction(url);
					map = listToMap(list);
					if(audioListener!=null){
						audioListener.onAudioListener(map);
					}
				} catch (Exception e) {
					if(audioListener!=null){
						audioListener.onAudioListener(null);
					}
					e.printStackTrace();
					LogError("setMicrophone", e);
				}
			}	
		}.start();
		
	}

	/**
	 * Reads speaker settings from CMD_SPEAKER; getTwoWayAudio takes its enable value from this
	 * reply.
	 */
	public void getSpeaker(OnAudioListener audioListener) {
		new Thread(){
			@Override
			public void run() {
				Map<String, String> map=null;
				try {
					List<String> list = performHttpAction(CMD_SPEAKER);
					map = listToMap(list);
					if(audioListener!=null){
						audioListener.onAudioListener(map);
					}
				} catch (Exception e) {
					if(audioListener!=null){
						audioListener.onAudioListener(null);
					}
					e.printStackTrace();
					LogError("getSpeaker", e);
				}
			}	
		}.start();
	}

	/**
	 * Sends parameter to CMD_SPEAKER. The boolean overload, setTwoWayAudio and setSpeakerVolume
	 * all go through here and read the reply map.
	 */
	public void setSpeaker(final Map<String, Object> parameter, OnAudioListener audioListener) {
		new Thread(){
			@Override
			public void run() {
				Map<String, String> map=null;
				try {
					String url = makeURL(CMD_SPEAKER, parameter);
					List<String> list = performHttpAction(url);
					map = listToMap(list);
					if(audioListener!=null){
						audioListener.onAudioListener(map);
					}
				} catch (Exception e) {
					if(audioListener!=null){
						audioListener.onAudioListener(null);
					}
					e.printStackTrace();
					LogError("setSpeaker", e);
				}
			}	
		}.start();
	}
	
	/**
	 * Derives two-way audio state from the speaker's enable value. For example, a reply with
	 * enable=yes gives TWA_ON, enable=no gives TWA_OFF, and a failed request (null map) gives
	 * TWA_UNKNOW.
	 */
	public void getTwoWayAudio(final OnTwoWayAudioListener mod)
	{
		getSpeaker(new OnAudioListener() {
			
			@Override
			public void onAudioListener(Map<String,String> map) {
				int result = performTwoWayAudioActionInternal(map, "yes");
				if(mod!=null){
					mod.onTwoWayAudio(result);
				}
			}
		});
	}
	
	/**
	 * Sends enable=yes or enable=no, then reports the state the camera returns. That state is
	 * compared with "yes" whatever was requested, so a successful switch-off yields TWA_OFF.
	 */
	public void setTwoWayAudio(final boolean on, final OnTwoWayAudioListener twoWayAudioListener)
	{
		try {
			Map<String, Object> parameter = new HashMap<String, Object>();		
			final String value = on ? "yes" : "no";
			parameter.put(TAG_ENABLE, value);
			setSpeaker(parameter, new OnAudioListener() {
				
				@Override
				public void onAudioListener(Map<String, String> map) {
					int result = performTwoWayAudioActionInternal(map, "yes");
					if(twoWayAudioListener!=null){
						twoWayAudioListener.onTwoWayAudio(result);
					}
					
				}
			});
		} catch (Exception e) {
			// This catch covers only building the request on the calling thread. Network failures
			// arrive later through the listener as a null map and become TWA_UNKNOW.
			if(twoWayAudioListener!=null){
				twoWayAudioListener.onTwoWayAudio(TWA_UNKNOW);
			}
			e.printStackTrace();
			LogError("setTwoWayAudio", e);
		}
		
	}
	
	/**
	 * Maps true/false to the "yes"/"no" enable value and delegates to the map-based setSpeaker.
	 */
	public void setSpeaker(boolean enabled, OnAudioListener audioListener) {
		Map<String, Object> parameter = new HashMap<String, Object>();
		if (enabled) {
			parameter.put(TAG_ENABLE, "yes");
		} else {
			parameter.put(TAG_ENABLE, "no");
		}
		setSpeaker(parameter, audioListener);
	}
	
	/**
	 * Sends enable=yes together with the volume as a decimal string, for example 5 becomes "5".
	 * The result is judged from the speaker reply.
	 */
	public void setSpeakerVolume(final int value, final OnSpeakerVolumeListener speakerVolumeListener)
	{
		try {
			Map<String, Object> parameter = new HashMap<String, Object>();
			parameter.put(TAG_ENABLE, "yes");
			parameter.put(TAG_VOLUME, value+"");
			setSpeaker(parameter, new OnAudioListener() {
				
				@Override
				public void onAudioListener(Map<String, String> map) {
					int twa = performTwoWayAudioActionInternal(map, "yes");
					if (twa == TWA_ON) {
						Object v = map.get(TAG_VOLUME);
						if (v != null) {
							String vs = v.toString();
							if (vs.length() > 0 && Integer.valueOf(vs) == value) {
								twa = TWA_ON;
							}
						}					
					}
					// Only TWA_ON counts as success; both TWA_OFF and TWA_UNKNOW report false.
					boolean isSuccess = false;
					if( twa == TWA_ON){
						isSuccess = true;
					}
					if(speakerVolumeListener!=null){
						speakerVolumeListener.onSpeakerVolume(isSuccess);
					}
					
				}
			});
		} catch (Exception e) {
			if(speakerVolumeListener!=null){
				speakerVolumeListener.onSpeakerVolume(false);
			}
			e.printStackTrace();
			LogError("setSpeakerVolume", e);
		}
	}

	/**
	 * The comparison uses equals, so it is exact and case-sensitive: "YES" gives TWA_OFF. A null
	 * map or a missing enable key gives TWA_UNKNOW.
	 */
	private int performTwoWayAudioActionInternal(Map<String, String> map, String expected) {
		if (map != null) {
			Object o = map.get(TAG_ENABLE);
			if (o != null) {
				String value = o.toString();
				if (value.equals(expected)) {
					return TWA_ON;
				} else {
					return TWA_OFF;
				}
			}
		}
		return TWA_UNKNOW;
	}

	/**
	 * Passes the raw system music list map to the listener; getMusicListFromCamera requests the
	 * same path but splits its items value.
	 */
	public void getSysMusicList(final OnAudioListener audioListener) {
		new Thread(){
			@Override
			public void run() {
				Map<String, String> map = null;
				try {
					List<String> list = performHttpAction(CMD_SYS_MUSICLIST);
					map = listToMap(list);
					if (audioListener != null) {
						audioListener.onAudioListener(map);
					}
				} catch (Exception e) {
					if (audioListener != null) {
						audioListener.onAudioListener(null);
					}
					e.printStackTrace();
					LogError("getSysMusicList", e);
				}
			}
		}.start();
	}
	
	/**
	 * musicList stays null when the reply map is null or has no items entry, and the listener
	 * receives that null.
	 */
	public void getMusicListFromCamera(final OnMusicListListener musicListListener) {
		new Thread(){
			@Override
			public void run() {
				List<String> musicList = null;
				try {
					Map<String, String> map = null;
					List<String> list = performHttpAction(CMD_SYS_MUSICLIST);
					map = listToMap(list);
					if(map!=null){
						String fileList=map.get(TAG_ITEMS);
						musicList = parseMusicList(fileList);
					}
					if (musicListListener != null) {
						musicListListener.onMusicList(musicList);
					}
				} catch (Exception e) {
					if (musicListListener != null) {
						musicListListener.onMusicList(null);
					}
					e.printStackTrace();
					LogError("getMusicListFromCamera", e);
				}
			}
		}.start();
	}
	
	/**
	 * Splits on ':' and trims each name, so "a.mp3: b.mp3" gives [a.mp3, b.mp3]. String.split
	 * keeps inner empty segments ("a::b" gives a, "", b) but drops trailing ones, and an empty
	 * input gives a single empty name.
	 */
	private List<String> parseMusicList(String musicList) {
		if(musicList==null){
			return null;
		}
		List<String> list = new ArrayList<String>();
		String[] array = musicList.split(":");
		for (int i = 0; i < array.length; i++) {
			String music = array[i];
			music = music.trim();
			list.add(music);
		}
		return list;
	}

	/**
	 * Sends parameter as a query to CMD_SYS_MUSICPLAY and passes the reply map to the listener.
	 */
	public void getSysMusicPlay(final Map<String, Object> parameter, OnAudioListener audioListener) {
		new Thread(){
			@Override
			public void run() {
				Map<String, String> map = null;
				try {
					String url = makeURL(CMD_SYS_MUSICPLAY, parameter);
					List<String> list = performHttpAction(url);
					map = listToMap(list);
					if (audioListener != null) {
						audioListener.onAudioListener(map);
					}
				} catch (Exception e) {
					if (audioListener != null) {
						audioListener.onAudioListener(null);
					}
					e.printStackTrace();
					LogError("getSysMusicPlay", e);
				}
			}
		}.start();
	}

	/**
	 * The reply is discarded and failures are only logged, so callers receive no confirmation.
	 */
	public void getStopMusic() {
		new Thread(){
			@Override
			public void run() {
				try {
					performHttpAction(CMD_MUSICSTOP);
				} catch (Exception e) {
					e.printStackTrace();
					LogError("getStopMusic", e);
				}
			}
		}.start();
	}

	/**
	 * Reads the current audio player mode from CMD_AUDIO_PLAYER_MODE and passes the parsed reply
	 * to the listener.
	 */
	public void getAudioPlayerMode(OnAudioListener audioListener) {
		new Thread(){
			@Override
			public void run() {
				Map<String, String> map = null;
				try {
					List<String> list = performHttpAction(CMD_AUDIO_PLAYER_MODE);
					map = listToMap(list);
					if (audioListener != null) {
						audioListener.onAudioListener(map);
					}
				} catch (Exception e) {
					if (audioListener != null) {
						audioListener.onAudioListener(null);
					}
					e.printStackTrace();
					LogError("getAudioPlayerMode", e);
				}
			}
		}.start();
	}

	/**
	 * Reads the environment sound level from CMD_ENV_SOUND and passes the parsed reply to the
	 * listener.
	 */
	public void getEnvSoundLevel(OnAudioListener audioListener) {
		new Thread(){
			@Override
			public void run() {
				Map<String, String> map = null;
				try {
					List<String> list = performHttpAction(CMD_ENV_SOUND);
					map = listToMap(list);
					if (audioListener != null) {
						audioListener.onAudioListener(map);
					}
				} catch (Exception e) {
					if (audioListener != null) {
						audioListener.onAudioListener(null);
					}
					e.printStackTrace();
					LogError("getEnvSoundLevel", e);
				}
			}
		}.start();
	}
	
	/**
	 * Returns null when getStream throws, after logging the error, so callers must check the
	 * result before reading from it.
	 */
	public InputStream getDigestAudioStream() {
		InputStream is = null;
		try {
			is = getStream(getDigestAudioCGI());
		} catch (Exception e) {
			LogError("getDigestAudioStream", e);
		}

		return is;
	}
	
	/**
	 * Chooses the digest audio path by camera type; genStreamCommandString then builds the final
	 * command string from it.
	 */
	public String getDigestAudioCGI()
	{
		String cmd = CMD_DIGESTAUDIO;
		if (mCameraType == CameraType.ALPHA) {
			cmd = ALPHA_DIGESTAUDIO;
		} else if (mCameraType == CameraType.APPRO) {
			cmd = APPRO_DIGESTAUDIO;
		}
		return genStreamCommandString(cmd);
	}	

	/**
	 * Returns null when opening the stream throws, which is logged; callers must handle that null.
	 */
	public InputStream getAudioStream() {
		InputStream is = null;
		try {
			is = getStream(getAudioCGI());
		} catch (Exception e) {
			LogError("getAudioStream", e);
		}

		return is;
	}
	
	/**
	 * Same selection as getDigestAudioCGI, but for the non-digest audio paths.
	 */
	public String getAudioCGI()
	{
		String cmd = CMD_AUDIO;
		if (mCameraType == CameraType.ALPHA) {
			cmd = ALPHA_AUDIO;
		} else if (mCameraType == CameraType.APPRO) {
			cmd = APPRO_AUDIO;
		}
		return genStreamCommandString(cmd);
	}
}
