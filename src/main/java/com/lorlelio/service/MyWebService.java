/*
 * Handles each queued intent on the service's worker thread. It reads a URL from the
 * REQUEST_STRING extra and runs a blocking HTTP GET with a fresh Apache HttpClient. It then
 * broadcasts the response body under RESPONSE_MESSAGE with the action
 * Login.MyWebReceiver.PROCESS_RESPONSE. Any path through the request ends in a broadcast: a
 * non-200 status or any exception sends an empty string, so the receiver always gets an answer.
 */
package com.lorlelio.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.lorlelio.vcom.android.Login;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class MyWebService extends IntentService 
{
	public static final String REQUEST_STRING = "myRequest";
	public static final String RESPONSE_MESSAGE = "myResponseMessage";
	
	private static final String TAG = "MyWebService";
	private static final int CONNECT_TIMEOUT = 3 * 1000; // This is in ms
	private static final int WAIT_TIMEOUT = 30 * 1000; // This is in ms
	/**
	 * Overwritten by every request before use.
	 */
	private String URL = null;

    public MyWebService() 
    {
        super("MyWebService");
        Log.v(TAG, "MyWebService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) 
    {
        // Req URL
    	String requestUrl = workIntent.getStringExtra(REQUEST_STRING);

    	Log.v(TAG, "req str - " + requestUrl);
    	
    	// Stays empty unless a 200 response is read, so the error branch also broadcasts an empty
    	// message.
    	String responseMessage="";
    	HttpClient httpclient = new DefaultHttpClient();
    	try
        {
            URL = requestUrl;
            HttpParams httpParameters = httpclient.getParams();
            // Limit for opening the connection: 3 seconds.
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
            // Limit for waiting on data once connected: 30 seconds.
            HttpConnectionParams.setSoTimeout(httpParameters, WAIT_TIMEOUT);
            // Limit for obtaining a connection from the connection manager, also 30 seconds.
            ConnManagerParams.setTimeout(httpParameters, WAIT_TIMEOUT);
            HttpResponse response = httpclient.execute(new HttpGet(URL));
            StatusLine statusLine = response.getStatusLine();
            int statusCode=statusLine.getStatusCode();

            if(statusCode == HttpStatus.SC_OK)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Buffers the whole body in memory before converting it.
                response.getEntity().writeTo(out);
                out.close();
                // Decodes with the platform default charset.
                responseMessage = out.toString();
                Log.v(TAG, "resp msg - " + responseMessage);
            }
            else
            {
                Log.w("HTTP1:",  statusLine.getReasonPhrase());
                // Closes the body stream of a rejected response without reading it.
                response.getEntity().getContent().close();
            }
        }
        catch (final ClientProtocolException e) {
        	Log.w("HTTP2:", e);
        	responseMessage="";
        }
        catch (final IOException e) {
        	Log.w("HTTP3:", e);
        	responseMessage="";
        }
        catch (final Exception e) {
        	Log.w("HTTP4:", e);
        	responseMessage="";
        }
        finally {
        	// Each request has its own client, so its connections are closed with it.
        	httpclient.getConnectionManager().shutdown();
        }
    	
        // Broadcast response
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Login.MyWebReceiver.PROCESS_RESPONSE);
        // Adds the default category to the broadcast intent.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(RESPONSE_MESSAGE, responseMessage);
        sendBroadcast(broadcastIntent);
    }
    
}
