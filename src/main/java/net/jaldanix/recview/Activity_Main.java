/*
 * Takes a URL, photo or video, either typed in or shared from another app, turns it into a link
 * and sends that link over MQTT to a target device id held in Common.g_strHB_mac. A URL is queued
 * as it is. A photo is uploaded to Google Drive and shared to anyone as a reader, and its web view
 * link is queued. A video is uploaded to YouTube as unlisted, and its watch URL is queued once
 * processing succeeds. The links wait in lstData, and a background thread started in startMqtt
 * publishes them one at a time, while a second thread sends a HELLO query every ten minutes.
 * Worker threads never touch views; they post codes to handler_main. The flag bRunning, cleared in
 * onDestroy, ends both loops.
 */
package net.jaldanix.recview;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Entry point for both a normal launch and an ACTION_SEND share. A share fixes nContentType from
 * the MIME type and starts the Drive sign-in or the YouTube account checks that must finish before
 * Send is enabled.
 */
public class Activity_Main extends AppCompatActivity {

    static String TAG = "Main";

    /**
     * The upload scope covers videos().insert in uploadYoutube. The read-only scope covers the
     * processingDetails query in _queryVideoStatus and the channel and playlist listing in
     * _listYouTubeFiles.
     */
    private static final String [] SCOPES_YOUTUBE = {
            "https://www.googleapis.com/auth/youtube.readonly",
            "https://www.googleapis.com/auth/youtube.upload"
    };

    /**
     * Loop condition for the keep-alive and MQTT send threads. The keep-alive thread only sees it
     * turn false after its current ten-minute sleep ends.
     */
    boolean bRunning = true;

    /**
     * Cleared when the activity is started by a share intent rather than by the user.
     */
    boolean bLaunchFromUser = true;

    TextView lblData;
    TextView lblMessage;
    EditText txtData;
    EditText txtTarget;
    Button btnSend;

    /**
     * Content Uri of the shared video. It is kept so the Send click and a granted authorization in
     * onActivityResult can both start the same upload again.
     */
    Uri mUri_video_to_upload = null;
    LinearLayout layoutGDrive;
    Button btnFSignin;
    Button btnFQuery;
    Button btnFCreate;
    Button btnFRead;
    Button btnFList;

    /**
     * Created once by startMqtt and read by the handler and both background threads; onDestroy
     * disconnects and closes it.
     */
    Class_Mqtt m_class_mqtt;

    /**
     * FIFO queue of links waiting to be published. The Send click, the Drive photo upload and the
     * finished YouTube processing add entries from different threads, and the send thread reads
     * and removes index 0, hence the synchronized wrapper.
     */
    List<String> lstData = Collections.synchronizedList(new ArrayList<>());

    /**
     * One dialog is shared by the YouTube upload and the processing wait, so its text and
     * visibility depend on whichever message arrived last.
     */
    ProgressDialog progressDialog;

    /**
     * Send modes. onCreate picks one from the shared MIME type, the URL test buttons reset it to
     * HTTP, and the Send click branches on it.
     */
    public static final int CONTENT_TYPE__HTTP = 1;
    public static final int CONTENT_TYPE__PHOTO = 2;
    public static final int CONTENT_TYPE__VIDEO = 3;

    /**
     * The default means a direct launch treats whatever is typed into txtData as a URL to queue.
     */
    int nContentType = CONTENT_TYPE__HTTP;

    /**
     * Passed to requestPermissions in onCreate for the storage read permission.
     */
    public static final int PERMISSION_REQUEST__READ_EXTERNAL_STORAGE = 101;

    GoogleAccountCredential mCredential_YouTube;

    /**
     * Request codes sent with startActivityForResult and matched in onActivityResult; their values
     * differ from the Drive codes 1001 and 1002 so each result reaches one case.
     */
    static final int REQUEST_CODE_ACCOUNT_PICKER = 2001;
    static final int REQUEST_CODE_AUTHORIZATION = 2002;
    static final int REQUEST_CODE_GOOGLE_PLAY_SERVICES = 2003;
    static final int REQUEST_CODE_CAPTURE_RETURN = 2004;
    static final int REQUEST_CODE_GALLERY_RETURN = 2005;

    public static final int REQUEST_CODE_OPEN_DOCUMENT = 1002;

    /**
     * This handler is created during construction on the main thread and so runs there. Worker
     * threads and MQTT callbacks post here for every UI change, with the codes named in Common.
     * Codes 110 to 114 are MQTT state and incoming data, and 120 means an image link was queued.
     * Code 131 is YouTube upload progress, and 133 a YouTube or Drive upload error. Codes 140 to
     * 144 are processing start, progress, done, error and timeout. A null msg.obj becomes "".
     */
    public Handler handler_main = new Handler() {        // handler from main thread only.
        // Messages are compared in a single if-else chain, so only the first matching code acts,
        // and codes not listed here are only logged. msg.obj is cast to String, so every sender
        // must put a string there or leave it null.
        public void handleMessage(Message msg) {
            int msg_what = msg.what;
            String strCmd = (String)msg.obj;

            if (strCmd == null)
                strCmd = "";

            Log.i(TAG, "handler_my_service, received : what=" + msg_what + ", obj=" + strCmd);

            // The link is already in lstData by the time this arrives, so the input field is
            // cleared.
            if(msg_what == Common.MESSAGE_PHOTO_UPLOAD__OK) {
                Log.i(TAG, "MESSAGE_UI_CLEAR_DATA");
                txtData.setText("");
                lblMessage.setText("Sent OK.");
                lblMessage.setTextColor(Color.BLACK);
            }
            else if(msg_what == Common.MESSAGE_VIDEO_UPLOAD__PROGRESS) {
                Log.i(TAG, "MESSAGE_VIDEO_UPLOAD__PROGRESS");
                // The text is the rounded percentage computed in the uploader progress listener,
                // for example 43 for a progress of 0.425.
                progressDialog.setMessage("Uploading to YouTube (" + strCmd + "%)");
            }
            else if(msg_what == Common.MESSAGE_VIDEO_UPLOAD__ERROR) {
                Log.i(TAG, "MESSAGE_VIDEO_UPLOAD__ERROR");
                lblMessage.setText(strCmd);
                lblMessage.setTextColor(Color.RED);
            }
            else if(msg_what == Common.MESSAGE_VIDEO_PROCESS__START) {
                Log.i(TAG, "MESSAGE_VIDEO_PROCESS__START");
                progressDialog.setMessage("Processing video");
                progressDialog.show();
            }
            else if(msg_what == Common.MESSAGE_VIDEO_PROCESS__PROGRESS) {
                Log.i(TAG, "MESSAGE_VIDEO_PROCESS__PROGRESS");
                progressDialog.setMessage("Processing video (" + strCmd + "%)");
                // UploadVideoAsync dismisses the dialog after uploadYoutube returns, which can
                // come after the processing start message, so a later progress message is what
                // brings the dialog back.
                if(progressDialog.isShowing() == false)
                    progressDialog.show();
            }
            else if(msg_what == Common.MESSAGE_VIDEO_PROCESS__OK) {
                Log.i(TAG, "MESSAGE_VIDEO_PROCESS__OK");
                // Processing succeeded and waitVideoProcessed queues the watch URL right after
                // posting this, so the input is cleared as sent.
                progressDialog.dismiss();
                txtData.setText("");
                lblMessage.setText("Sent OK.");
                lblMessage.setTextColor(Color.BLACK);
            }
            else if(msg_what == Common.MESSAGE_VIDEO_PROCESS__ERROR) {
                Log.i(TAG, "MESSAGE_VIDEO_PROCESS__ERROR");
                progressDialog.dismiss();
                lblMessage.setText("Video process error.");
                lblMessage.setTextColor(Color.RED);
            }
            else if(msg_what == Common.MESSAGE_VIDEO_PROCESS__TIMEOUT) {
                Log.i(TAG, "MESSAGE_VIDEO_PROCESS__TIMEOUT");
                progressDialog.dismiss();
                lblMessage.setText("Video process timeout.");
                lblMessage.setTextColor(Color.RED);
            }

            else if(msg_what == Common.MESSAGE_MQTT_CONNECTED) {
                Log.i(TAG, "MQTT_CONNECTED");
                // The device MAC with colons removed is appended to the subscribe topic, so each
                // device listens on its own topic; for example B8:27:EB:00:00:01 becomes
                // B827EB000001. Subscribing here repeats on every connectComplete, reconnects
                // included.
                String strMac = Common.read_mac(Activity_Main.this).replaceAll(":","");

                m_class_mqtt.subscribe(Common.strMQTT_topic_sub + strMac);
            }
            else if(msg_what == Common.MESSAGE_MQTT_CONNECT_FAILED) {
                Log.i(TAG, "MQTT_CONNECT_FAILED");
            }
            else if(msg_what == Common.MESSAGE_MQTT_DISCONNECTED) {
                Log.i(TAG, "MQTT_MQTT_DISCONNECTED");
            }
            else if(msg_what == Common.MESSAGE_MQTT_SUBSCRIBE_FAILED) {
                Log.i(TAG, "MQTT_SUBSCRIBE_FAILED");
            }
            else if(msg_what == Common.MESSAGE_MQTT_RECEIVED) {
                // Incoming MQTT payloads are only logged; nothing in the UI changes.
                Log.i(TAG, "MESSAGE_MQTT_RECEIVED, data=[" + strCmd + "]");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // GUI
        txtTarget = (EditText) findViewById(R.id.editTarget);
        lblData = (TextView) findViewById(R.id.textData);
        txtData = (EditText) findViewById(R.id.editData);
        lblMessage = (TextView) findViewById(R.id.textMessage);
        lblMessage.setText("");
        lblMessage.setTextColor(Color.BLACK);
        btnSend = (Button) findViewById(R.id.btnSend);
        layoutGDrive = (LinearLayout) findViewById(R.id.layoutGDrive);
        // The Drive test buttons stay hidden in this layout even after sign-in enables them.
        layoutGDrive.setVisibility(View.INVISIBLE);

        // Created once here and reused for every upload and processing wait.
        progressDialog = new ProgressDialog(this);

        // Loads the saved settings into Common; an empty target id is replaced by a fixed default
        // so the target field never starts blank.
        Common.read_conf(this);
        if(Common.g_strHB_mac.equals(""))
            Common.g_strHB_mac = "123456789.12";

        txtTarget.setText(Common.g_strHB_mac);
        // Enabled for a plain launch; the share path below disables it again until its content is
        // ready.
        btnSend.setEnabled(true);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A plain launch may carry no MIME type, and an empty string keeps the equals and
        // startsWith tests below from failing.
        if(type == null)
            type = "";

        // A share from another app; any other action leaves the screen in manual URL mode.
        if (action.equals(Intent.ACTION_SEND)) {
            Log.i(TAG, "action=ACTION_SEND, type=" + type);

            bLaunchFromUser = false;

            // Send stays off until the shared content is usable: at once for text, after Drive
            // sign-in for a photo, or after getResultsFromApi passes its checks for a video.
            btnSend.setEnabled(false);
            // A text share is treated as a URL even if it holds plain words.
            if (type.equals("text/plain")) {        // get received text
                String receivedName = intent.getStringExtra(Intent.EXTRA_TEXT);
                if(receivedName != null) {
                    nContentType = CONTENT_TYPE__HTTP;
                    lblData.setText("URL");
                    txtData.setText(receivedName);
                    btnSend.setEnabled(true);
                }
            }
            else if (type.startsWith("image/")) {     // get received photo
                nContentType = CONTENT_TYPE__PHOTO;

                Bundle extras = intent.getExtras();
                // Only a content Uri is resolved, by reading its media DATA column into a file
                // path; any other scheme leaves filePath empty, so the photo is ignored and Send
                // stays off.
                if(extras.containsKey(Intent.EXTRA_STREAM)) {
                    Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                    String scheme = uri.getScheme();
                    String filePath = "";
                    if (scheme.equals("content")) {
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        cursor.moveToFirst();
                        filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                        cursor.close();
                    }

                    Log.i(TAG, "uri=" + uri + ", scheme=" + scheme + ", filePath=" + filePath);

                    if(filePath.equals("") == false) {
                        lblData.setText("Photo");
                        txtData.setText(filePath);

                        // Photo upload needs the Drive service, so sign-in starts now and
                        // handleSignInResult enables Send once it succeeds.
                        if (mDriveServiceHelper == null) {
                            requestSignIn();        // sign in to open file picker later.
                        }
                    }
                }
            }
            else if (type.startsWith("video/")) {     // get received video
                nContentType = CONTENT_TYPE__VIDEO;

                Bundle extras = intent.getExtras();
                if(extras.containsKey(Intent.EXTRA_STREAM)) {
                    Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                    String scheme = uri.getScheme();
                    String filePath = "";
                    // Same lookup as for photos; the Images DATA constant names the same _data
                    // column that MediaStore uses for video rows.
                    if (scheme.equals("content")) {
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        cursor.moveToFirst();
                        filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                        cursor.close();
                    }

                    Log.i(TAG, "uri=" + uri + ", scheme=" + scheme + ", filePath=" + filePath);

                    if(filePath.equals("") == false) {
                        lblData.setText("Video");
                        txtData.setText(filePath);

                        // Both YouTube scopes are requested on one credential, and the back-off
                        // makes failed requests retry with growing delays.
                        mCredential_YouTube = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES_YOUTUBE))
                                .setBackOff(new ExponentialBackOff());

                        mUri_video_to_upload = uri;
                        // Checks Play services, then the chosen account, then the network; each
                        // missing step opens a screen whose result comes back through
                        // onActivityResult and calls this again.
                        getResultsFromApi();
                    }
                }
            }
        }

        // The target id is saved into Common before each send, so the next send and the keep-alive
        // HELLO use it, and onPause persists it.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both a target and data are required; an empty field makes the click do nothing.
                if(txtTarget.getText().toString().equals("") || txtData.getText().toString().equals(""))
                    return;

                if(nContentType == CONTENT_TYPE__HTTP) {
                    Common.g_strHB_mac = txtTarget.getText().toString();        // save
                    // "Sent OK." here means queued; the send thread publishes it once MQTT is
                    // connected.
                    lstData.add(txtData.getText().toString());
                    txtData.setText("");
                    lblMessage.setText("Sent OK.");
                    lblMessage.setTextColor(Color.BLACK);
                }
                else if(nContentType == CONTENT_TYPE__PHOTO) {
                    Common.g_strHB_mac = txtTarget.getText().toString();                        // save
                    lblMessage.setText("");
                    lblMessage.setTextColor(Color.BLACK);

                    // Runs on a worker thread; success or failure comes back as a handler message.
                    uploadImage(txtData.getText().toString());
                }
                else if(nContentType == CONTENT_TYPE__VIDEO) {
                    Common.g_strHB_mac = txtTarget.getText().toString();                        // save
                    lblMessage.setText("");
                    lblMessage.setTextColor(Color.BLACK);

                    // Uses the Uri saved in onCreate, not the path text shown in txtData.
                    new UploadVideoAsync(mUri_video_to_upload).execute();
                }
            }
        });

        // for test
        ((Button) findViewById(R.id.btnT1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills in a fixed test target id.
                txtTarget.setText("B827EB000001");
            }
        });
        ((Button) findViewById(R.id.btnT2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtTarget.setText("B827EB000002");
            }
        });
        // google drive
        ((Button) findViewById(R.id.btnU1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of these buttons loads a sample link and switches to URL mode, so Send
                // queues the text as it stands.
                nContentType = CONTENT_TYPE__HTTP;
                lblData.setText("URL");
                txtData.setText("https://drive.google.com/open?id=EXAMPLE_FILE_ID_1");

                lblMessage.setText("");
                lblMessage.setTextColor(Color.BLACK);
            }
        });
        ((Button) findViewById(R.id.btnU2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nContentType = CONTENT_TYPE__HTTP;
                lblData.setText("URL");
                txtData.setText("https://drive.google.com/open?id=EXAMPLE_FILE_ID_2");

                lblMessage.setText("");
                lblMessage.setTextColor(Color.BLACK);
            }
        });
        ((Button) findViewById(R.id.btnU3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nContentType = CONTENT_TYPE__HTTP;
                lblData.setText("URL");
                txtData.setText("https://drive.google.com/file/d/EXAMPLE_FILE_ID_3/view?usp=drivesdk");

                lblMessage.setText("");
                lblMessage.setTextColor(Color.BLACK);
            }
        });
        // youtube
        ((Button) findViewById(R.id.btnU4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nContentType = CONTENT_TYPE__HTTP;
                lblData.setText("URL");
                txtData.setText("youtu.be/EXAMPLE_VIDEO_ID");

                lblMessage.setText("");
                lblMessage.setTextColor(Color.BLACK);
            }
        });

        btnFSignin = (Button) findViewById(R.id.btnFSignin);
        btnFSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in runs only while no Drive service exists.
                if(mDriveServiceHelper == null)
                    requestSignIn();
            }
        });
        btnFQuery = (Button) findViewById(R.id.btnFQuery);
        btnFQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDriveServiceHelper != null) {
                    // Lists the Drive files visible to this app into the log.
                    mDriveServiceHelper.queryFiles()
                            .addOnSuccessListener(fileList -> {
                                List<File> files = fileList.getFiles();
                                Log.i(TAG, "File List: (" + files.size() + ")");
                                Log.i(TAG,"----");
                                if(files != null) {
                                    for (File file : files) {
                                        Log.i(TAG,"name=" + file.getName() + ", id=" + file.getId() + ", url= " + file.getWebViewLink());
                                    }
                                }
                                Log.i(TAG,"----");
                            })
                            .addOnFailureListener(e -> Log.e(TAG, "queryFiles() NG, e=" + e.toString()));
                }
            }
        });
        btnFCreate = (Button) findViewById(R.id.btnFCreate);
        btnFCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDriveServiceHelper != null) {
                    Log.d(TAG, "Creating a file.");

                    // Creates a file and then reads it back by the returned id.
                    mDriveServiceHelper.createFile()
                            .addOnSuccessListener(fileId -> {
                                mDriveServiceHelper.readFile(fileId);
                            })
                            .addOnFailureListener(exception ->
                                    Log.e(TAG, "Couldn't create file.", exception));
                }
            }
        });
        btnFRead = (Button) findViewById(R.id.btnFRead);
        btnFRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openFilePicker does nothing until sign-in has created the Drive service.
                openFilePicker();
            }
        });
        btnFList = (Button) findViewById(R.id.btnFList);
        btnFList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // test code
                waitVideoProcessed("EXAMPLE_VIDEO_ID");
            }
        });

        // The Drive buttons stay off until handleSignInResult succeeds; btnFList is on because its
        // action does not use the Drive service.
        btnFSignin.setEnabled(false);
        btnFQuery.setEnabled(false);
        btnFCreate.setEnabled(false);
        btnFRead.setEnabled(false);
        btnFList.setEnabled(true);

        // Starts MQTT once per activity instance.
        if(m_class_mqtt == null)
            startMqtt();

        // keep alive
        new Thread(new Runnable() {
            public void run() {
                // The three-second wait gives the MQTT client time to connect before the first
                // HELLO.
                try {Thread.sleep(3000);} catch (InterruptedException e) {};        // wait 3 secs

                while(bRunning) {
                    if (m_class_mqtt != null) {
                        if(m_class_mqtt.isConnected()) {
                            String strMac = Common.read_mac(Activity_Main.this).replaceAll(":","");
                            // With device MAC B827EB000001 and target B827EB000002 the body is
                            // ReCView;QUERY;B827EB000001;;HELLO,B827EB000002, with the fourth
                            // field left empty.
                            mqtt_publish(Common.strMQTT_topic_pub, "ReCView;QUERY;" + strMac + ";;" + "HELLO," + Common.g_strHB_mac);
                        }
                    }

                    // 600000 ms is ten minutes; an interrupt only ends the sleep early.
                    try {Thread.sleep(600000);} catch (InterruptedException e) {};       // sleep 10 minutes
                    // Logged after each sleep, not only when the loop ends.
                    Log.i(TAG, "end of keepAlive thread");
                }
            }
        }).start();

        // Here, we are requesting the read external storage permission.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)    != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "permission denied to SEND_SMS - requesting it");
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permissions, PERMISSION_REQUEST__READ_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();

        // Persists the target id saved by the Send click.
        Common.save_conf(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

        // Ends the keep-alive and send loops at their next check.
        bRunning = false;

        if(m_class_mqtt != null) {
            // Disconnect comes before close so the client is released from a clean state.
            m_class_mqtt.disconnect();
            m_class_mqtt.close();
        }
    }


    /**
     * The client is built on the application context with the stripped MAC, and the callbacks only
     * post codes to handler_main, so view changes stay on the main thread.
     */
    private void startMqtt() {
        String strMac = Common.read_mac(getApplicationContext()).replaceAll(":","");

        m_class_mqtt = new Class_Mqtt(getApplicationContext(), strMac, Common.strMQTT_uri, Common.strMQTT_username, Common.strMQTT_password, handler_main);

        m_class_mqtt.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean b, String s) {
                Log.i(TAG, "mqtt connectComplete()");
                // Paho calls this after the first connect and after each automatic reconnect, so
                // the handler subscribes again each time.
                handler_main.sendEmptyMessage(Common.MESSAGE_MQTT_CONNECTED);
            }
            @Override
            public void connectionLost(Throwable throwable) {
                Log.i(TAG, "mqtt connectionLost()");
                handler_main.sendEmptyMessage(Common.MESSAGE_MQTT_DISCONNECTED);
            }
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // The payload text is forwarded to the handler as msg.obj.
                Log.w(TAG, message.toString());

                Message msg = new Message();
                msg.what = Common.MESSAGE_MQTT_RECEIVED;
                msg.obj = message.toString();
                handler_main.sendMessage(msg);
            }
            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                Log.i(TAG, "mqtt deliveryComplete()");
            }
        });

        // Checks the queue once a second. The head entry waits while MQTT is disconnected and is
        // removed after one publish attempt, whatever that attempt returns.
        new Thread(new Runnable() {
            public void run() {
                while(bRunning) {
                    if(lstData.size() > 0) {
                        if(m_class_mqtt == null)
                            Log.e(TAG, "mqtt is null, bypass sending ***");
                        else if(m_class_mqtt.isConnected()) {
                            String strMac = Common.read_mac(Activity_Main.this).replaceAll(":","");
                            // With device MAC B827EB000001, target B827EB000002 and link L, the
                            // body is ReCView;CONTROL;B827EB000001;B827EB000002;URL=L.
                            mqtt_publish(Common.strMQTT_topic_pub, "ReCView;CONTROL;" + strMac + ";" + Common.g_strHB_mac + ";" + "URL=" + lstData.get(0));
                            lstData.remove(0);
                        }
                    }

                    try {Thread.sleep(1000);} catch (InterruptedException e) {};
                }
                Log.i(TAG, "end of MQTT send thread.");
            }
        }).start();
    }

    /**
     * Returns false when the client is not connected or when publish throws, including a null
     * client, because the catch takes every Exception.
     */
    public boolean mqtt_publish(String strTopic, String strBody) {
        boolean bResult = false;
        try {
            if(m_class_mqtt.isConnected())
                bResult = m_class_mqtt.publish(strTopic, strBody);
            else
                Log.i(TAG, "mqtt is not connected");
        }
        catch(Exception e) {
            Log.e(TAG, "mqtt_publish(), e=" + e.toString());
        }

        return bResult;
    }


    //================================================================================================
    // google drive
    //================================================================================================
    public static final int REQUEST_CODE_SIGN_IN = 1001;

    /**
     * Null until Google sign-in succeeds; the Drive buttons, photo upload and file picker all test
     * or use it.
     */
    DriveServiceHelper mDriveServiceHelper;

    /**
     * 1 for the sign-in that asks for an ID token, 2 for the retry without one; a failure retries
     * only from 1, so there is at most one retry per requestSignIn.
     */
    private int nSigninState = 1;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                Log.i(TAG, "onActivityResult(), SIGN_IN, resultCode=" + resultCode + " (OK=" + Activity.RESULT_OK + "), data is null = " + ((data != null)?"no":"yes"));
                handleSignInResult(data);
                break;
            case REQUEST_CODE_OPEN_DOCUMENT:
                Log.i(TAG, "onActivityResult(), OPEN_DOC, resultCode=" + resultCode + " (OK=" + Activity.RESULT_OK + "), data is null = " + ((data != null)?"no":"yes"));
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        openFileFromFilePicker(uri);
                    }
                }
                break;
            case REQUEST_CODE_AUTHORIZATION:
                // The user granted access after UserRecoverableAuthIOException, so the saved video
                // Uri is uploaded again.
                if (resultCode == Activity.RESULT_OK) {
                    new UploadVideoAsync(mUri_video_to_upload).execute();
                }

                break;
            case REQUEST_CODE_ACCOUNT_PICKER:
                // The chosen account name is stored in activity preferences so chooseAccount can
                // reuse it next time without the picker.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        mCredential_YouTube.setSelectedAccountName(accountName);
                        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.apply();
                        getResultsFromApi();
                    }
                }
                break;
            case REQUEST_CODE_CAPTURE_RETURN:
                if (resultCode == RESULT_OK) {
                    // A capture or gallery result carries its own Uri, which is uploaded directly.
                    new UploadVideoAsync(data.getData()).execute();
                }
                break;
            case REQUEST_CODE_GALLERY_RETURN:
                if (resultCode == RESULT_OK) {
                    new UploadVideoAsync(data.getData()).execute();
                }
                break;
            case REQUEST_CODE_GOOGLE_PLAY_SERVICES:
                // Play services were fixed, so the YouTube checks start over.
                if (resultCode == Activity.RESULT_OK)
                    getResultsFromApi();
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestSignIn() {
        Log.i(TAG, "requestSignIn(), try signin with IdToken");
        nSigninState = 1;
        GoogleSignInClient client = GoogleSignIn.getClient(
                                        this,
                                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                                .requestEmail()
                                                .requestScopes(new Scope(Scopes.DRIVE_FILE), new Scope(Scopes.DRIVE_APPFOLDER))
                                                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                                                .build());
        // The result arrives as REQUEST_CODE_SIGN_IN and is handled by handleSignInResult.
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    private void _requestSignIn2() {
        Log.i(TAG, "_requestSignIn2(), try signin again, no IdToken");
        nSigninState = 2;
        GoogleSignInClient client = GoogleSignIn.getClient(
                this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(Scopes.DRIVE_FILE), new Scope(Scopes.DRIVE_APPFOLDER))
                        .build());
        // Same scopes as requestSignIn but with no ID token; nSigninState 2 stops a further retry.
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    private void handleSignInResult(Intent v_data) {
        GoogleSignIn.getSignedInAccountFromIntent(v_data)
                .addOnSuccessListener(googleAccount -> {
                    Log.i(TAG, "GG Signin OK, id="+googleAccount.getEmail()+", name="+googleAccount.getDisplayName());
                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(Scopes.DRIVE_FILE));
                    credential.setSelectedAccount(googleAccount.getAccount());
                    Drive googleDriveService =
                            new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                                    .setRootUrl(Common.strGoogleApi_uri)
                                    .setApplicationName("ReCView")
                                    .build();
                    mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                    btnFSignin.setEnabled(false);
                    btnFQuery.setEnabled(true);
                    btnFCreate.setEnabled(true);
                    btnFRead.setEnabled(true);
                    btnFList.setEnabled(true);

                    // Send is enabled here because a shared photo waits on this sign-in before it
                    // can be uploaded.
                    btnSend.setEnabled(true);
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "GG Signin NG, error="+exception.toString());
                    if(nSigninState == 1)
                        _requestSignIn2();
                });
    }

    private void openFileFromFilePicker(Uri v_uri) {
        if (mDriveServiceHelper != null) {
            Log.i(TAG, "Opening " + v_uri.getPath());

            // Reads the picked document through the content resolver and logs its name and
            // content.
            mDriveServiceHelper.openFileUsingStorageAccessFramework(getContentResolver(), v_uri)
                    .addOnSuccessListener(nameAndContent -> {

                        String name = nameAndContent.first;
                        String content = nameAndContent.second;
                        Log.i(TAG, "name=" + name + ", content=" + content);
                    })
                    .addOnFailureListener(exception ->
                            Log.e(TAG, "Unable to open file from picker.", exception));
        }
    }

    private void openFilePicker() {
        if (mDriveServiceHelper != null) {
            Log.d(TAG, "Opening file picker.");

            Intent pickerIntent = mDriveServiceHelper.createFilePickerIntent();
            startActivityForResult(pickerIntent, REQUEST_CODE_OPEN_DOCUMENT);
        }
    }

    private void uploadImage(String v_filePath) {
        new Thread(new Runnable() {
            public void run() {
                // The file name is the part after the last slash, for example /sdcard/DCIM/a.jpg
                // gives a.jpg; a path without a slash is used whole.
                String fileName = v_filePath.substring(v_filePath.lastIndexOf("/") + 1);

                try {
                    File googleFile_new = new File();
                    googleFile_new.setName(fileName);

                    java.io.File localFile = new java.io.File(v_filePath);
                    // The MIME type is fixed as image/jpeg for every shared image type.
                    FileContent mediaContent = new FileContent("image/jpeg", localFile);

                    // Only the id field is requested, so the web view link has to be fetched by
                    // the file query further down.
                    File googleFile = mDriveServiceHelper.getDrive().files().create(googleFile_new, mediaContent).setFields("id").execute();

                    Log.i(TAG, "uploadImage() OK, file id=" + googleFile.getId());

                    // add permission for any one
                    Permission permission = new Permission().setType("anyone").setRole("reader");
                    mDriveServiceHelper.getDrive().permissions()
                            .create(googleFile.getId(), permission)
                            .setFields("id")
                            .execute();

                    mDriveServiceHelper.queryFiles()
                            .addOnSuccessListener(fileList -> {
                                List<File> files = fileList.getFiles();
                                Log.i(TAG, "File List: (" + files.size() + ")");
                                Log.i(TAG,"----");
                                if(files != null) {
                                    for (File file : files) {
                                        Log.i(TAG,"name=" + file.getName() + ", id=" + file.getId() + ", url= " + file.getWebViewLink());

                                        // Matching is by name, so when several files share the
                                        // name the first one listed is the one whose link gets
                                        // queued.
                                        if(file.getName().equals(fileName)) {
                                            lstData.add(file.getWebViewLink());
                                            handler_main.sendEmptyMessage(Common.MESSAGE_PHOTO_UPLOAD__OK);
                                            break;
                                        }
                                    }
                                }
                                Log.i(TAG,"----");
                            })
                            .addOnFailureListener(e -> Log.e(TAG, "queryFiles() NG, e=" + e.toString()));
                }
                catch(Exception e) {
                    Log.e(TAG, "uploadImage() NG, e=" + e.toString());
                    Message msg = new Message();
                    // The video error code is reused so the handler shows the photo error text in
                    // red.
                    msg.what = Common.MESSAGE_VIDEO_UPLOAD__ERROR;
                    msg.obj = "Photo upload error.";
                    handler_main.sendMessage(msg);
                }
            }
        }).start();
    }


    //================================================================================================
    // youtube upload
    //================================================================================================
    private void getResultsFromApi() {
        // Send is enabled only when all three checks pass; offline, nothing happens and Send stays
        // off until the checks run again.
        Log.i(TAG, "getResultsFromApi()");
        if (isGooglePlayServicesAvailable() == false) {
            acquireGooglePlayServices();
        }
        else if (mCredential_YouTube.getSelectedAccountName() == null) {
            chooseAccount();
        }
        else if (isDeviceOnline()) {
            btnSend.setEnabled(true);
        }
    }

    String PREF_ACCOUNT_NAME = "accountName";
    /**
     * Reuses the saved account name when there is one and runs the checks again; otherwise the
     * account picker opens and its result returns as REQUEST_CODE_ACCOUNT_PICKER.
     */
    private void chooseAccount() {
        Log.i(TAG, "chooseAccount()");
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        String accountName = settings.getString(PREF_ACCOUNT_NAME, null);
        if (accountName != null) {
            mCredential_YouTube.setSelectedAccountName(accountName);
            getResultsFromApi();
        } else {
            startActivityForResult(mCredential_YouTube.newChooseAccountIntent(), REQUEST_CODE_ACCOUNT_PICKER);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around the background upload, so the
     * dialog shows before the upload and is dismissed after uploadYoutube returns.
     */
    public class UploadVideoAsync extends AsyncTask<Void, Void, String> {
        Uri data;
        public UploadVideoAsync(Uri v_uri) {
            Log.i(TAG, "UploadVideoAsync()");
            data = v_uri;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Uploading to YouTube");
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Void... voids) {
            return uploadYoutube(data);
        }
        @Override
        protected void onPostExecute(String returnValue) {
            super.onPostExecute(returnValue);
            progressDialog.dismiss();
        }
    }
    /**
     * Returns the new video id, or an empty string on failure, after which an error message has
     * been posted. A success starts the processing poll and returns at once, without waiting for
     * it.
     */
    private String uploadYoutube(Uri v_uri) {         // return youtube video id
        Log.i(TAG, "uploadYoutube()");

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        HttpRequestInitializer httpRequestInitializer = new HttpRequestInitializer() {
            public void initialize(HttpRequest request) throws IOException {
                    // Each request is signed by the YouTube credential, which must already have an
                    // account chosen through chooseAccount.
                    mCredential_YouTube.initialize(request);
                request.setLoggingEnabled(true);
            }
        };
        YouTube.Builder youtube = new YouTube.Builder(transport, jsonFactory, httpRequestInitializer);
        youtube.setApplicationName(getString(R.string.app_name));
        youtube.setRootUrl(Common.strGoogleApi_uri);
        YouTube youtubeService = youtube.build();

        String v_id = "";

        try {
            Video video = new Video();
            // Unlisted keeps the video out of search while the watch link still plays it.
            VideoStatus videoStatus = new VideoStatus().setPrivacyStatus("unlisted");        // "public", "private", "unlisted"
            video.setStatus(videoStatus);

            VideoSnippet videoSnippet = new VideoSnippet();

            String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date());
            // The title carries the local time formatted as yyyy/MM/dd HH:mm:ss so each upload
            // gets a distinct name.
            videoSnippet.setTitle("ReCView video (" + now + ")");
            videoSnippet.setTags(Arrays.asList("ReCView"));

            video.setSnippet(videoSnippet);

            // The file path is read from the media DATA column of the Uri, and the upload body is
            // a stream over that file.
            YouTube.Videos.Insert videoInsert = youtubeService.videos().insert("snippet,status,contentDetails", video, getMediaContent(getFileFromUri(v_uri, this)));
            MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
            // Resumable upload in chunks is what makes the listener below report MEDIA_IN_PROGRESS
            // more than once.
            uploader.setDirectUploadEnabled(false);
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                    switch (uploader.getUploadState()) {
                        case INITIATION_STARTED:
                            Log.d(TAG, "Upload state: " + uploader.getUploadState());
                            break;
                        case INITIATION_COMPLETE:
                            Log.d(TAG, "Upload state: " + uploader.getUploadState());
                            break;
                        case MEDIA_IN_PROGRESS:
                            Log.d(TAG, "Upload progress: " + Math.round(uploader.getProgress() * 100) + "%");

                            Message msg = new Message();
                            msg.what = Common.MESSAGE_VIDEO_UPLOAD__PROGRESS;
                            // The fraction is scaled and rounded, for example 0.425 gives 43, and
                            // sent as text for the dialog.
                            msg.obj = "" + Math.round(uploader.getProgress() * 100);
                            handler_main.sendMessage(msg);
                            break;
                        case MEDIA_COMPLETE:
                            Log.d(TAG, "Upload state: " + uploader.getUploadState());
                            break;
                        case NOT_STARTED:
                            Log.d(TAG, "Upload state: " + uploader.getUploadState());
                            break;
                    }
                }
            });

            Log.i(TAG, "Uploading..");
            // Blocks this worker thread until the whole file is sent and YouTube returns the video
            // resource.
            Video returnedVideo = videoInsert.execute();

            v_id = returnedVideo.getId();

            // Shows the processing dialog text before polling starts on its own thread.
            handler_main.sendEmptyMessage(Common.MESSAGE_VIDEO_PROCESS__START);        // "Processing video"
            waitVideoProcessed(v_id);
        }
        catch (GooglePlayServicesAvailabilityIOException e) {
            Log.e(TAG, "GooglePlayServicesAvailabilityIOException, e=" + e.toString());
        }
        catch (UserRecoverableAuthIOException e) {
            Log.i(TAG, String.format("UserRecoverableAuthIOException, e="+e.toString()));
            // Opens the consent screen; a granted result retries the upload through
            // REQUEST_CODE_AUTHORIZATION. v_id stays empty, so the error text below is shown as
            // well.
            startActivityForResult(e.getIntent(), REQUEST_CODE_AUTHORIZATION);
        }
        catch (IOException e) {
            Log.e(TAG, "IOException, e=" + e.toString());
        }

        // Every failure path, and a response without an id, ends here with the red upload error.
        if(v_id == null || v_id.equals("")) {
            Message msg = new Message();
            msg.what = Common.MESSAGE_VIDEO_UPLOAD__ERROR;
            msg.obj = "Video upload error.";
            handler_main.sendMessage(msg);
        }

        return v_id;
    }

    private boolean isDeviceOnline() {   // Check network availability, return true if the device has internet connection.
        Log.i(TAG, "isDeviceOnline()");
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        boolean isConnected = false;
        // No active network gives null, which counts as offline.
        if (networkInfo != null && networkInfo.isConnected()) {
            isConnected = true;
        }

        return isConnected;
    }

    private boolean isGooglePlayServicesAvailable() {
        Log.i(TAG, "isGooglePlayServicesAvailable()");
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);

        boolean bAvailable = false;
        if (connectionStatusCode == ConnectionResult.SUCCESS)
            bAvailable = true;

        return bAvailable;
    }

    private void acquireGooglePlayServices() {
        Log.i(TAG, "acquireGooglePlayServices()");
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Only problems the user can resolve get a dialog; anything else leaves Send off with no
        // message.
        if (apiAvailability.isUserResolvableError(connectionStatusCode))
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
    }

    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        Log.i(TAG, "showGooglePlayServicesAvailabilityErrorDialog()");
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog result comes back as REQUEST_CODE_GOOGLE_PLAY_SERVICES, where success reruns
        // getResultsFromApi.
        Dialog dialog = apiAvailability.getErrorDialog(this, connectionStatusCode, REQUEST_CODE_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    private AbstractInputStreamContent getMediaContent(java.io.File mediaFile) throws FileNotFoundException {
        Log.i(TAG, "AbstractInputStreamContent()");   // - upload, input stream
        InputStreamContent mediaContent = new InputStreamContent("video/*", new BufferedInputStream(new FileInputStream(mediaFile)));
        // Setting a known length lets the uploader compute the progress fraction used by the
        // listener.
        mediaContent.setLength(mediaFile.length());
        return mediaContent;
    }

    /**
     * Returns the file behind a media Uri by reading its DATA column, or null if anything throws,
     * including a row with no path.
     */
    private java.io.File getFileFromUri(Uri v_uri, Activity activity) {
        Log.i(TAG, "getFileFromUri()");

        try {
            String filePath = null;
            String[] projection = { MediaStore.Images.Media.DATA };

            ContentResolver cr = activity.getContentResolver();
            Cursor c1 = cr.query(v_uri, projection, null, null, null);

            if (c1.moveToFirst())
                filePath = c1.getString(c1.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            c1.close();

            Log.i(TAG, "  -- filePath=" + filePath);

            java.io.File f1 = new java.io.File(filePath);
            c1.close();
            return f1;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Poll results. RESULT_OK hides the inherited Activity constant but has the same value, -1, so
     * the onActivityResult checks that use it still match a success result.
     */
    public static final int RESULT_WAITING = 1;
    public static final int RESULT_OK = -1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_TIMEOUT = 3;
    /**
     * Polls on its own thread: one first query, then at most 60 more two seconds apart, about two
     * minutes in all. The counter is sent as the progress figure, so it climbs from 1 and reaches
     * at most 60.
     */
    private void waitVideoProcessed(String v_id) {
        new Thread(new Runnable() {
            public void run() {
                int nLoopCount = 0;

                int nResult = _queryVideoStatus(v_id);

                while(nResult == RESULT_WAITING) {
                    // The counter is tested before each sleep; when it hits 60 the loop ends with
                    // the result still waiting, which is reported as a timeout.
                    if(nLoopCount++ >= 60)
                        break;

                    try {Thread.sleep(2000);} catch (InterruptedException e) {};        // check status every 2 seconds.

                    nResult = _queryVideoStatus(v_id);

                    Message msg = new Message();
                    msg.what = Common.MESSAGE_VIDEO_PROCESS__PROGRESS;
                    msg.obj = "" + ((nLoopCount > 75)?75:nLoopCount);
                    handler_main.sendMessage(msg);
                }

                if(nResult == RESULT_OK) {
                    handler_main.sendEmptyMessage(Common.MESSAGE_VIDEO_PROCESS__OK);
                    lstData.add("https://www.youtube.com/watch?v=" + v_id);         // start show event when video is ok.
                }
                else if(nResult == RESULT_ERROR)
                    handler_main.sendEmptyMessage(Common.MESSAGE_VIDEO_PROCESS__ERROR);
                else if(nResult == RESULT_WAITING)
                    handler_main.sendEmptyMessage(Common.MESSAGE_VIDEO_PROCESS__TIMEOUT);
            }
        }).start();
    }
    /**
     * A new client is built on each call with the YouTube credential and the Common root URL, and
     * the fields filter asks only for each item's id and processing status.
     */
    private int _queryVideoStatus(String v_id) {
        int nResult = RESULT_ERROR;

        try {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            YouTube.Builder youTubeBuilder = new YouTube.Builder(transport, jsonFactory, mCredential_YouTube);
            YouTube youtube = youTubeBuilder.setRootUrl(Common.strGoogleApi_uri).setApplicationName("ReCView").build();

            YouTube.Videos.List videosListByIdRequest = youtube.videos().list("processingDetails");
            videosListByIdRequest.setId(v_id);
            videosListByIdRequest.setFields("items(id,processingDetails/processingStatus)");

            VideoListResponse response = videosListByIdRequest.execute();
            List<Video> listVideo = response.getItems();

            int nStatus = RESULT_WAITING;       // "processing"

            // "succeeded" turns the result into RESULT_OK and "failed" into RESULT_ERROR. Every
            // other status, and an empty item list, counts as still waiting. Any exception leaves
            // RESULT_ERROR.
            for (Video video : listVideo) {
                Log.i(TAG, "video id=" + video.getId() + ", status=" + video.getProcessingDetails().getProcessingStatus());
                if(video.getProcessingDetails().getProcessingStatus().equals("succeeded"))
                    nStatus = RESULT_OK;
                else if(video.getProcessingDetails().getProcessingStatus().equals("failed"))
                    nStatus = RESULT_ERROR;
            }

            nResult = nStatus;
        }
        catch(GoogleJsonResponseException e) {
            // A service error keeps RESULT_ERROR, so waitVideoProcessed reports a processing error
            // rather than polling again.
            Log.e(TAG, "_queryVideoStatus(), e=" + e.getDetails().getCode() + ", " + e.getDetails().toString());
        }
        catch(Throwable t) {
            Log.e(TAG, "_queryVideoStatus(), e=" + t.toString());
        }

        Log.i(TAG, "_queryVideoStatus(), result=" + nResult);
        return nResult;
    }

    /**
     * Runs the listing on a worker thread because it makes blocking network calls.
     */
    private void listYouTubeFiles() {
        new Thread(new Runnable() {
            public void run() {
                _listYouTubeFiles();
            }
        }).start();
    }
    /**
     * Finds the uploads playlist of the first channel of the signed-in user and collects every
     * item, page by page, until a response has no next page token, then prints them to standard
     * output.
     */
    private void _listYouTubeFiles() {
        try {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            YouTube.Builder youTubeBuilder = new YouTube.Builder(transport, jsonFactory, mCredential_YouTube);

            YouTube youtube = youTubeBuilder
                    .setApplicationName("ReCView")
                    .build();

            YouTube.Channels.List channelRequest = youtube.channels().list("contentDetails");
            channelRequest.setMine(true);
            channelRequest.setFields("items/contentDetails,nextPageToken,pageInfo");
            // Unlike the other YouTube clients here, this one sets no root URL, so it uses the
            // library default host.
            ChannelListResponse channelResult = channelRequest.execute();

            List<com.google.api.services.youtube.model.Channel> channelsList = channelResult.getItems();

            if (channelsList != null) {
                String uploadPlaylistId = channelsList.get(0).getContentDetails().getRelatedPlaylists().getUploads();
                List<PlaylistItem> playlistItemList = new ArrayList<PlaylistItem>();
                YouTube.PlaylistItems.List playlistItemRequest =
                        youtube.playlistItems().list("id,contentDetails,snippet");
                playlistItemRequest.setPlaylistId(uploadPlaylistId);
                playlistItemRequest.setFields(
                        "items(contentDetails/videoId,snippet/title,snippet/publishedAt),nextPageToken,pageInfo");
                String nextToken = "";
                do {
                    playlistItemRequest.setPageToken(nextToken);
                    PlaylistItemListResponse playlistItemResult = playlistItemRequest.execute();
                    playlistItemList.addAll(playlistItemResult.getItems());
                    nextToken = playlistItemResult.getNextPageToken();
                } while (nextToken != null);
                prettyPrint(playlistItemList.size(), playlistItemList.iterator());

            }
        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
                    + e.getDetails().getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Prints a count header and then the title, video id and publish time of each item.
     */
    private void prettyPrint(int size, Iterator<PlaylistItem> playlistEntries) {
        System.out.println("=============================================================");
        System.out.println("\t\tTotal Videos Uploaded: " + size);
        System.out.println("=============================================================\n");

        while (playlistEntries.hasNext()) {
            PlaylistItem playlistItem = playlistEntries.next();
            System.out.println(" video name  = " + playlistItem.getSnippet().getTitle());
            System.out.println(" video id    = " + playlistItem.getContentDetails().getVideoId());
            System.out.println(" upload date = " + playlistItem.getSnippet().getPublishedAt());
            System.out.println(" p.status    = " + playlistItem.getStatus());
            System.out.println("\n-------------------------------------------------------------\n");
        }
    }

}
