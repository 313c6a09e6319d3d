package com.weltatia.android.utils;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FileDownloader {
	
	/**
	 * Synchronized, so one instance runs one download at a time. Connect and read timeouts are 30
	 * s each. Returns the size of the written file in bytes, or -1 when the server answers other
	 * than 200 (nothing is written then) or on any exception (what was written is removed then).
	 */
	public synchronized long downloadFile(String sourceUrl, String destFilePath){
		File tFile = null;
		try{
	        HttpParams HttpParameters = new BasicHttpParams();
	        int timeoutConnection = 30000;  
    		HttpConnectionParams.setConnectionTimeout(HttpParameters, timeoutConnection);  
    		int timeoutSocket = 30000;  
    		HttpConnectionParams.setSoTimeout(HttpParameters, timeoutSocket);  

	        HttpClient client = new DefaultHttpClient(HttpParameters);

	        HttpGet httpget = new HttpGet(sourceUrl);
	        httpget.setParams(HttpParameters);
	        HttpResponse response = client.execute(httpget);
	        if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	        	return -1;
	        }
	        tFile= new File(destFilePath);
	        HttpEntity entity = response.getEntity();
	        FileOutputStream out = new FileOutputStream(tFile);
	        try {
	        	entity.writeTo(out);
	        } finally {
	        	out.close();
	        }

	        client.getConnectionManager().shutdown();
	            
	        return tFile.length();
		}catch(Exception e){
			e.printStackTrace();
			if(tFile != null) tFile.delete();
			return -1;
		}
	}
}
