package dorrarix.android.cs.sync;

import android.net.Uri;
import android.util.Log;

import dorrarix.android.cs.util.CloudskipperUtil;
import dorrarix.android.cs.util.SimpleCrypto;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServerClient {
	
	protected String $ip;
	protected Integer $port;
	
	/**
	 * Based on ip & port of server and used for concatenating request url
	 */
	protected String $basePath;
	
	/**
	 * Used to add a device uniqueness to files requests
	 */
	protected String $encryptedDeviceSerial;
	
	/**
	 * @param ip The base ip address of the server
	 * @param port The port the server is listening on
	 * 
	 */
	public ServerClient(String ip, Integer port) throws Exception {
		System.out.println("Registering new client at: " + ip + ":" + port);
		this.$ip = ip;
		this.$port = port;
		this.$basePath = "http://" + this.$ip + ":" + this.$port.toString();
		String serial = CloudskipperUtil.getDeviceSerial();  
		this.$encryptedDeviceSerial = SimpleCrypto.encrypt(serial);
	}
	
	public void setIpAndPort(String ip, Integer port) {
		this.$ip = ip;
		this.$port = port;
		this.$basePath = "http://" + this.$ip + ":" + this.$port.toString();
	}
	
	/**
	 * If the ip and port values are set returns true
	 * @return
	 */
	public Boolean isInitialized() {
		return (this.$ip == null || "".equals(this.$ip) || this.$port == null) ? false : true;
	}
	
	/**
	 * Will attempt to make basic request to server to determine if it is up
	 * @throws Exception 
	 */
	public void testConnection() throws Exception {
	    HttpResponse resp = this.executeGet("/test/hi-from-device");
	    if(resp.getStatusLine().getStatusCode() != 200) {
	    	throw new Exception("[i] Problem sending notifcation to server: " + this.$basePath);  
	    } else {
	    	System.out.println("Connection to device client is alive");
	    }
	}
	
	/**
	 * Returns a list of all playlists & their tracks that should be synced
	 * @return
	 * @throws Exception 
	 */
	public String getSyncFileList() throws Exception {
	    HttpResponse resp = this.executeGet("/sync/file-list");
	    if(resp.getStatusLine().getStatusCode() != 200) {
	    	throw new Exception("Problem sending notification to server: " + this.$basePath);  
	    }
	    System.out.println("[i] Device received file list");
	    return CloudskipperUtil.getHttpResponseBody(resp);
	}
	
	/**
	 * Returns an input stream for a file on the server.
	 * 
	 * @param path The path on the server of the file to fetch
	 * @return
	 * @throws Exception
	 */
	public InputStream getMediaFile(String path) throws Exception {
		if (!this.isInitialized()) {
			throw new Exception("ServerClient not initalized property, check ip and port.");  
		}
		String url = this.$basePath + Uri.encode(path, "/") + "?device=" + this.$encryptedDeviceSerial;

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		HttpResponse resp;

		Log.d("cs", "Executing " + url);
		resp = httpclient.execute(httpget);
		
	    if(resp.getStatusLine().getStatusCode() != 200) {
	    	throw new Exception("Problem sending notification to server: " + this.$basePath);  
	    }
	    
	    System.out.println("[i] Device received file list");
	    return resp.getEntity().getContent();
	}
	
	
	/**
	 * Sends a GET request to the server's device endpoint
	 * @param path
	 * @return
	 * @throws Exception
	 */
	protected HttpResponse executeGet(String path) throws Exception {
		if (!this.isInitialized()) {
			throw new Exception("ServerClient not initalized property, check ip and port.");  
		}
		String url = this.$basePath + "/device" + path + "?device=" + this.$encryptedDeviceSerial;

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		HttpResponse resp;

		Log.d("cs", "Executing " + url);
		resp = httpclient.execute(httpget);
		return resp;
	}
	
	
	
}
