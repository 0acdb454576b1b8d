/*
 * Downloads one URL to a file at the root of external storage on its own thread. It reports to a
 * Handler with messages whose what is an FDownloadRes code and whose arg1 is a number. run calls
 * DownloadFile, which opens the connection, sends FileSize, sends FilePos after each chunk, and
 * ends with one outcome code. CancelDownload clears mRunning, which the read loop checks between
 * chunks.
 */
package com.galbevex.gremotepro;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Downloader extends Thread
{
	boolean mRunning = true;
	String mSrc;
	String mDest;
	Handler mHandler;
	
	/**
	 * FileSize and FilePos carry a value in arg1; the other codes are outcomes sent with zero.
	 */
	public class FDownloadRes
	{
		public static final byte Success 	= 0;
		public static final byte ConnectError = 1;
		public static final byte WriteError = 2;
		public static final byte FileCorrupted = 3;
		public static final byte FileSize 	= 4;
		public static final byte FilePos 	= 5;
		public static final byte OpenError = 6;
	}
	  
	public Downloader(String src, String dest, Handler downloaderHandler)
	{
		mSrc = src;
		mDest = dest;
		mHandler = downloaderHandler;
	}
	
	/**
	 * Returns the body stream only for HTTP 200 and null for any other status. A non-HTTP URL, or
	 * any failure while connecting, becomes an IOException.
	 */
	public InputStream OpenHttpConnection(String urlString) throws IOException
	{
		InputStream in = null;
	    int response = -1;
	    
	    URL url = new URL(urlString); 
	    URLConnection conn = url.openConnection();
	         
	    if (!(conn instanceof HttpURLConnection))                     
	        throw new IOException("Not an HTTP connection");
	    
	    try
	    {
	        HttpURLConnection httpConn = (HttpURLConnection) conn;
	        httpConn.setAllowUserInteraction(false);
	        httpConn.setInstanceFollowRedirects(true);
	        httpConn.setRequestMethod("GET");
	        
	        httpConn.connect(); 
	        
	        response = httpConn.getResponseCode();                 
	        if (response == HttpURLConnection.HTTP_OK) 
	            in = httpConn.getInputStream();                                 
	    }
	    catch (Exception ex)
	    {
	        throw new IOException("Error connecting");            
	    }
	    
	    return in;     
	}  
		
	private void DownloadFile() throws IOException
	{
		int dataRead;
		int sumRead = 0;
		byte[] buf = new byte[10240];
		
		File file = new File(Environment.getExternalStorageDirectory()+"/"+mDest);
		
		InputStream in;
		try {
			in = OpenHttpConnection(mSrc);
		} catch (IOException e) {
			SendMessage(FDownloadRes.ConnectError, 0);
			return;
		}
		
		// server answered with something other than HTTP 200
		if (in == null) {
			SendMessage(FDownloadRes.ConnectError, 0);
			return;
		}
		
		// The expected size is fixed here and not taken from the response; the final check
		// compares the bytes read against it.
		int fileSize = 1696200 + 448;
		
		SendMessage(FDownloadRes.FileSize, fileSize);
		
		FileOutputStream outFile;
		try {
			outFile = new FileOutputStream(file);
		} catch (IOException e1) {
			SendMessage(FDownloadRes.OpenError, 0);
			in.close();
			return;
		}  
		
		try {
			// read runs before mRunning is tested, so after a cancel one more chunk may be read
			// and then dropped without being written.
			while((dataRead = in.read(buf)) > 0 && mRunning)
			{		
				outFile.write(buf, 0, dataRead);
				sumRead += dataRead;
				
				SendMessage(FDownloadRes.FilePos, sumRead);
			}
			
			outFile.close();
			in.close();
		}
		catch (IOException e)
		{
			SendMessage(FDownloadRes.WriteError, 0);
			mRunning = false; // the write error is the one result
			try { outFile.close(); } catch (IOException e2) { }
			in.close();
		}
		
		// A cancel leaves mRunning false, so neither outcome is sent. A full read of the expected
		// count gives Success, and a stream ending one byte short gives FileCorrupted.
		if (mRunning)
		{		
			if (sumRead == fileSize)
				SendMessage(FDownloadRes.Success, 0);
			else
				SendMessage(FDownloadRes.FileCorrupted, 0);
		}
			
		mRunning = false;
	}
	
	@Override
	public void run() 
	{
		mRunning = true;
		try {
			DownloadFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void CancelDownload()
	{
		mRunning = false;
	}
	
	/**
	 * mHandler must be non-null for any download that reaches this method.
	 */
	private void SendMessage(byte what, int value)
	{
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = value;
		mHandler.sendMessage(msg);
	}
}
