/*
 * Holds app-wide static state: Handler message codes, the MQTT endpoint, login and topic names,
 * and a debug flag and MAC string kept in private SharedPreferences. read_conf and save_conf move
 * g_bDebugMode and g_strHB_mac to and from the same two keys, so an in-memory change survives only
 * after save_conf. read_mac returns the device MAC, either from preferences under a separate key
 * or from the network interfaces, and caches it there.
 */
package net.jaldanix.recview;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class Common {
	private static String TAG = "Common";
	
	public static boolean g_bDebugMode = false;
	
	/**
	 * Codes are grouped by tens: 110s for MQTT, 120 for photo upload, 130s for video upload and
	 * 140s for video processing. They must stay distinct because a receiver tells messages apart
	 * by msg.what alone.
	 */
	public static final int MESSAGE_MQTT_CONNECTED = 110;
	public static final int MESSAGE_MQTT_CONNECT_FAILED = 111;
	public static final int MESSAGE_MQTT_DISCONNECTED = 112;
	public static final int MESSAGE_MQTT_SUBSCRIBE_FAILED = 113;
	public static final int MESSAGE_MQTT_RECEIVED = 114;
	
	public static final int MESSAGE_PHOTO_UPLOAD__OK = 120;
	public static final int MESSAGE_VIDEO_UPLOAD__START = 130;
	public static final int MESSAGE_VIDEO_UPLOAD__PROGRESS = 131;
	public static final int MESSAGE_VIDEO_UPLOAD__OK = 132;
	public static final int MESSAGE_VIDEO_UPLOAD__ERROR = 133;
	public static final int MESSAGE_VIDEO_UPLOAD__TIMEOUT = 134;
	
	public static final int MESSAGE_VIDEO_PROCESS__START = 140;
	public static final int MESSAGE_VIDEO_PROCESS__PROGRESS = 141;
	public static final int MESSAGE_VIDEO_PROCESS__OK = 142;
	public static final int MESSAGE_VIDEO_PROCESS__ERROR = 143;
	public static final int MESSAGE_VIDEO_PROCESS__TIMEOUT = 144;
	
	public static String strMQTT_uri = "tcp://mqtt.example:1883";
	public static String strGoogleApi_uri = "https://www.googleapis.com/";
	public static String strMQTT_username = "YOUR_MQTT_USERNAME";
	public static String strMQTT_password = "YOUR_MQTT_PASSWORD";
	public static String strMQTT_topic_pub = "ReCView_AppAsk";
	public static String strMQTT_topic_sub = "ReCView_ReplyApp_";
	
	public static String g_strHB_mac = "";
	
	public static String SETTING_PREF				= "net.jaldanix.recview";
	public static String PREF_MAC  				= "MAC";

	public static void read_conf(Context _context)
	{
		SharedPreferences appSettingPref = _context.getSharedPreferences(SETTING_PREF, _context.MODE_PRIVATE);
		// When nothing has been saved yet, these fall back to false and an empty string.
		g_bDebugMode = appSettingPref.getBoolean("DebugMode", false);
		g_strHB_mac = appSettingPref.getString("g_strHB_mac", "");
	}

	public static void save_conf(Context _context)
	{
		SharedPreferences ps = _context.getSharedPreferences(SETTING_PREF, _context.MODE_PRIVATE);
		// commit writes synchronously, so the values are stored by the time this returns.
		ps.edit().putBoolean("DebugMode", g_bDebugMode).putString("g_strHB_mac", g_strHB_mac).commit();
	}

	public static String read_mac(Context _context)
	{
		SharedPreferences ps = _context.getSharedPreferences(SETTING_PREF, _context.MODE_PRIVATE);
		String mac = ps.getString(PREF_MAC, "");

		// Only an empty stored value triggers a lookup; a stored MAC is reused even if the
		// hardware has changed.
		if (mac.equals(""))
			mac = getLocalMac();

		// Only cache a real MAC address
		if (!mac.equals("00:00:00:00:00:00"))
		{
			ps.edit().putString(PREF_MAC, mac).commit();
		}

		return mac;
	}

	public static String getLocalMac()
	{
		String strMac = "00:00:00:00:00:00";
		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : interfaces)
			{
				List<InetAddress> listAddrs = Collections.list(ni.getInetAddresses());
				for (InetAddress address : listAddrs)
				{
					String strAddr = address.getHostAddress();
					Log.i(TAG, "address.getHostAddress() = " + strAddr + ", isIPv4Address=" + (address instanceof Inet4Address) + ", ni.getHardwareAddress()=" + (ni == null ? "(null)" : ni.getHardwareAddress()));

					// The first non-loopback IPv4 interface decides the result
					if (!address.isLoopbackAddress() && (address instanceof Inet4Address))
					{
						byte[] abyteMac = ni.getHardwareAddress();
						// If that interface has no hardware address, the fallback is returned at
						// once and no other interface is tried.
						if (abyteMac == null)
						{
							Log.i(TAG, "invalid mac, mac=" + strMac);
							return strMac;
						}

						// Formatter appends on each call and toString returns all the text so far,
						// so after the loop strMac holds the whole address. For example, the bytes
						// 0x0A, 0xBC, 0x01 become "0A:BC:01", with no colon after the last byte.
						Formatter fmrMac = new Formatter();
						for (int ii = 0; ii < abyteMac.length; ++ii)
							strMac = fmrMac.format(Locale.getDefault(), "%02X%s", abyteMac[ii], (ii < abyteMac.length - 1) ? ":" : "").toString();
						Log.i(TAG, "valid ip address, mac=" + strMac);
						return strMac;
					}
				}
			}
		}catch (Exception ex)
		{
			// Any error, such as failing to list the interfaces, is logged and the all-zero
			// fallback is returned.
			Log.d(TAG, "Setting:getLocalIpV4Address, error=" + ex.getMessage());
		}

		return strMac;
	}
}
