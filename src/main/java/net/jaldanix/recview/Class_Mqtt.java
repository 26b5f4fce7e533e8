/*
 * Wraps a Paho Android MQTT client for one broker, client id and login, and starts connecting as
 * soon as it is built. A failed connect or a failed subscribe is reported by sending a code from
 * Common to the Handler given to the constructor; successes are only logged. Incoming messages go
 * to whatever MqttCallbackExtended is passed to setCallback. Both publish and subscribe use QoS 0,
 * and disconnect and close are the teardown calls.
 */
package net.jaldanix.recview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class Class_Mqtt
{
	private static final String TAG = "MQTT";
	
	String clientId = "";
	String serverUri = "";
	String username = "";
	String password = "";
	public MqttAndroidClient mqttAndroidClient;
	/**
	 * Receives the failure codes; the failure paths use it without a null check, so it must be set
	 * before connect runs.
	 */
	Handler handler_boss;
	
	public Class_Mqtt(Context context, String clientId, String serverUri, String username, String password, Handler handler_boss)
	{
		super();
		this.clientId = clientId;
		this.serverUri = serverUri;
		this.username = username;
		this.password = password;
		
		this.handler_boss = handler_boss;
		this.mqttAndroidClient = new MqttAndroidClient(context, this.serverUri, this.clientId);
		
		// The connection attempt is already under way when the constructor returns, before any
		// callback from setCallback is in place.
		connect();
	}

	public void setCallback(MqttCallbackExtended callback)
	{
		mqttAndroidClient.setCallback(callback);
	}
	
	public void connect()
	{
		final MqttConnectOptions options = new MqttConnectOptions();
		// With automatic reconnect and a non-clean session, the broker keeps this client id's
		// session state across drops instead of starting fresh.
		options.setAutomaticReconnect(true);
		options.setCleanSession(false);
		options.setUserName(this.username);
		options.setPassword(this.password.toCharArray());
		
		try
		{
			mqttAndroidClient.connect(options, null, new IMqttActionListener()
			{
				@Override
				public void onSuccess(IMqttToken asyncActionToken)
				{
					// Buffer outgoing messages while the connection is down
					DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
					disconnectedBufferOptions.setBufferEnabled(true);
					// Up to 100 publishes are held in memory while offline and are lost if the
					// process ends; with oldest-message deletion off, a publish beyond that is
					// refused rather than pushing out an earlier one.
					disconnectedBufferOptions.setBufferSize(100);
					disconnectedBufferOptions.setPersistBuffer(false);
					disconnectedBufferOptions.setDeleteOldestMessages(false);
					mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception)
				{
					Log.e(TAG, "Failed to connect to: " + Class_Mqtt.this.serverUri + ", " + exception.toString());
					// The Handler gets only the code; the reason is in the log.
					handler_boss.sendEmptyMessage(Common.MESSAGE_MQTT_CONNECT_FAILED);
				}
			});
		}catch (MqttException e)
		{
			// A synchronous failure is only printed here, and no code reaches the Handler, unlike
			// the onFailure path.
			e.printStackTrace();
		}
	}
	
	public boolean isConnected()
	{
		return mqttAndroidClient.isConnected();
	}
	
	public void disconnect()
	{
		try
		{
			mqttAndroidClient.disconnect();
		}catch (Exception e)
		{
		}
	}
	
	public void close()
	{
		try
		{
			mqttAndroidClient.close();
		}catch (Exception e)
		{
		}
	}
	
	public void subscribe(final String _topic)
	{
		try
		{
			mqttAndroidClient.subscribe(_topic, 0, null, new IMqttActionListener()
			{
				@Override
				public void onSuccess(IMqttToken asyncActionToken)
				{
					Log.i(TAG, "Subscribe OK, topic=" + _topic);
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception)
				{
					// The topic travels in obj so the Handler can tell which subscription failed.
					Message msg = new Message();
					msg.what = Common.MESSAGE_MQTT_SUBSCRIBE_FAILED;
					msg.obj = _topic;
					handler_boss.sendMessage(msg);
					Log.e(TAG, "Subscribed fail! ***");
				}
			});
		}catch (MqttException e)
		{
			// This sends the same message as onFailure, so the Handler sees synchronous and
			// asynchronous subscribe failures alike.
			Message msg = new Message();
			msg.what = Common.MESSAGE_MQTT_SUBSCRIBE_FAILED;
			msg.obj = _topic;
			handler_boss.sendMessage(msg);
			Log.e(TAG, "MqttException, " + e.toString());
		}
	}
	
	public boolean publish(String _topic, String _msg)
	{
		boolean bRet = false;
		
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        MqttMessage message = new MqttMessage(_msg.getBytes());
        message.setQos(0);
        message.setRetained(false);

        try
        {
        	// A true result only means the client accepted or buffered the message; QoS 0 gives no
        	// delivery confirmation.
        	mqttAndroidClient.publish(_topic, message);
        	Log.i(TAG, "Message published");
        	bRet = true;
        }catch(MqttPersistenceException e)
        {
        	Log.e(TAG, "MqttPersistenceException, " + e.toString());
        }catch (MqttException e)
        {
        	Log.e(TAG, "MqttException, " + e.toString());
        }
        
		return bRet;
	}

}
