package com.galbevex.gremotepro;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Searches the local network for servers on a background thread and reports to the handler: 112
 * for each server found, then 113 when finished or 118 when canceled, and 115 on error.
 */
public class UDPReciver extends Thread {

	public static final int SERVERPORT=5656;
	Handler mHandler;
	volatile boolean mRunning=false; 
	volatile boolean searchCanceled=false; 
	UDPReciver(Handler handler){
		mHandler=handler;
	}
	
	void SendUDPQuery( DatagramSocket pSocket ) throws IOException{
		DatagramPacket p;
		byte[] message = new byte[5];
		message[0]=8;
		message[1]=2;
		try {
    		// Only the first two bytes of the five-byte buffer are sent, broadcast to the same
    		// port this socket listens on.
    		p = new DatagramPacket( message , 2 , InetAddress.getByName(System.getProperty("gremotepro.broadcast", "255.255.255.255")) , 5656);
    		pSocket.send(p);
    	} catch (SocketException e){
    		e.printStackTrace();
    	}
	}
	@Override
    public void run(){
		DatagramSocket socket;
		try {
			socket = new DatagramSocket(SERVERPORT);
		} catch (SocketException e) {
			e.printStackTrace();
			// no search: the error, then the finished or canceled message, as below
			mHandler.sendEmptyMessage(115);
			mHandler.sendEmptyMessage(searchCanceled ? 118 : 113);
			return;
		}

        try{
            // Broadcast the message over all the network interfaces
            mRunning=true;
			socket.setBroadcast(true);
			socket.setSoTimeout(1000);
    		StartSearching(socket);
        } 
        catch (Exception e){
			// search error
			Message msg = new Message();
			msg.what=115;
			msg.obj=(byte)115;
			// After an error the handler still receives the finished or canceled message sent
			// below.
			mHandler.sendMessage(msg);
			mRunning = false;
		}
        finally{
    		socket.close();
        }
		Message msg = new Message();
		if(searchCanceled)
		{
			// search canceled
			msg.what = 118;
			msg.obj = (byte)118;
		}
		else
		{
			// search finished
			msg.what = 113;
			msg.obj = (byte)113;
		}
		mHandler.sendMessage(msg);
		mRunning = false;

	}
    
	private void StartSearching(DatagramSocket pSocket) throws IOException {
		int timeout=4;
		SendUDPQuery( pSocket );
		
		// Each one-second receive timeout resends the query and uses one of four tries, so a quiet
		// network ends the search after about four seconds. Incoming packets do not use a try.
		while( mRunning && (timeout>0))
		{
	        byte[] receiveData = new byte[1024];
	        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			try {
				pSocket.receive(receivePacket);			
				// Byte 0 is the frame type and the rest is read as text.
				String s = new String(receivePacket.getData(),1,receivePacket.getLength()-1);
				InetAddress recAddr = ((InetSocketAddress) receivePacket.getSocketAddress()).getAddress();
				Log.d("GRemote", String.format("Received 0x%02X frame, len %d", receiveData[0], receivePacket.getLength()) );
				if(receiveData[0]==0x09) {
					// server found
					Message msg = new Message();
					msg.what=112;
					// The payload "name!mac" is split at the first '!'. With no '!', or one at
					// position 0, the whole text stays the name and mac is empty.
					int i=s.indexOf('!'); 
					String mac = "";
					if( i> 0){
						mac = s.substring(i+1, s.length());   
						s = s.substring(0,i);
					}
					ServerInfo si = new ServerInfo( 0 , s, recAddr.getHostAddress(),mac, "", "");
					msg.obj=si;
					mHandler.sendMessage(msg);
				}
				if(receiveData[0]==0x27){
					// server found, address resolved automatically
					Message msg = new Message();
					msg.what=112;
					int i=s.indexOf('!'); 
					String mac = "";
					if( i> 0){
						mac = s.substring(i+1, s.length());   
						s = s.substring(0,i);
					}
					ServerInfo si = new ServerInfo( 0 , s, "auto", mac, "", "");
					msg.obj=si;
					mHandler.sendMessage(msg);
				}
			}
			catch(SocketTimeoutException e)
			{
				SendUDPQuery( pSocket );
				timeout--;
			}
		}
	}
	
	/**
	 * Takes effect at the next loop check, after the current receive returns or times out.
	 */
	public void CancelSearch()
	{
		mRunning = false;
		searchCanceled=true;
	}

}
