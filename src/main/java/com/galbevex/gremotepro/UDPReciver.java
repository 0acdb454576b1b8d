/*
 * Broadcasts a discovery query over UDP from a background thread, then listens on the same port
 * for replies, turning each reply frame into a ServerInfo posted to the handler. run opens the
 * socket, and StartSearching loops over receive with a one-second timeout, resending the query on
 * each timeout. CancelSearch sets the two volatile flags that the loop and the final message read.
 * The handler's last message is always the canceled or finished one, and a failed message comes
 * before it if setup or searching threw.
 */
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
 * Searches the local network for servers on a background thread and reports to the handler:
 * MSG_SEARCH_RES for each server found, then MSG_SEARCH_FINISHED when finished or
 * MSG_SEARCH_CANCELED when canceled, and MSG_SEARCHING_FAILED on error.
 */
public class UDPReciver extends Thread {

	public static final int SERVERPORT=5656;
	Handler mHandler;
	/**
	 * Both flags are written by CancelSearch from another thread and read by the search loop,
	 * hence volatile.
	 */
	volatile boolean mRunning=false; 
	volatile boolean searchCanceled=false; 
	UDPReciver(Handler handler){
		mHandler=handler;
	}
	
	void SendUDPQuery( DatagramSocket pSocket ) throws IOException{
		DatagramPacket p;
		// Only the first two bytes are sent: the frame type and the value 2. The destination is
		// the limited broadcast address unless the gremotepro.broadcast system property gives
		// another.
		byte[] message = new byte[5];
		message[0]=MainWindow.FType.EchoSearchQuery;
		message[1]=2;
		try {
    		p = new DatagramPacket( message , 2 , InetAddress.getByName(System.getProperty("gremotepro.broadcast", "255.255.255.255")) , SERVERPORT);
    		pSocket.send(p);
    	} catch (SocketException e){
    		e.printStackTrace();
    	}
	}
	@Override
    public void run(){
		DatagramSocket socket;
		try {
			// Binding to SERVERPORT means replies must arrive on that same port; if the bind
			// fails, nothing is sent and only the failed and closing messages go out.
			socket = new DatagramSocket(SERVERPORT);
		} catch (SocketException e) {
			e.printStackTrace();
			// no search: the error, then the finished or canceled message, as below
			mHandler.sendEmptyMessage(MainWindow.FConst.MSG_SEARCHING_FAILED);
			mHandler.sendEmptyMessage(searchCanceled ? MainWindow.FConst.MSG_SEARCH_CANCELED : MainWindow.FConst.MSG_SEARCH_FINISHED);
			return;
		}

        try{
            // Broadcast the message over all the network interfaces
            mRunning=true;
			socket.setBroadcast(true);
			// The one-second receive timeout drives the resend-and-count loop in StartSearching.
			socket.setSoTimeout(1000);
    		StartSearching(socket);
        } 
        catch (Exception e){
			// search error
			Message msg = new Message();
			msg.what=MainWindow.FConst.MSG_SEARCHING_FAILED;
			msg.obj=MainWindow.FConst.MSG_SEARCHING_FAILED;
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
			msg.what = MainWindow.FConst.MSG_SEARCH_CANCELED;
			msg.obj = MainWindow.FConst.MSG_SEARCH_CANCELED;
		}
		else
		{
			// search finished
			msg.what = MainWindow.FConst.MSG_SEARCH_FINISHED;
			msg.obj = MainWindow.FConst.MSG_SEARCH_FINISHED;
		}
		mHandler.sendMessage(msg);
		mRunning = false;

	}
    
	private void StartSearching(DatagramSocket pSocket) throws IOException {
		// Counts timeouts, not replies: each second with no datagram resends the query and spends
		// one, so the search ends after four silent seconds in total, however many servers answer.
		int timeout=4;
		SendUDPQuery( pSocket );
		
		while( mRunning && (timeout>0))
		{
	        byte[] receiveData = new byte[1024];
	        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			try {
				pSocket.receive(receivePacket);			
				// Byte 0 is the frame type; the remaining bytes are decoded as text with the
				// platform default charset.
				String s = new String(receivePacket.getData(),1,receivePacket.getLength()-1);
				InetAddress recAddr = ((InetSocketAddress) receivePacket.getSocketAddress()).getAddress();
				Log.d("GRemote", String.format("Received 0x%02X frame, len %d", receiveData[0], receivePacket.getLength()) );
				if(receiveData[0]==MainWindow.FType.EchoSearchRes) {
					// server found
					Message msg = new Message();
					msg.what=MainWindow.FConst.MSG_SEARCH_RES;
					// A payload such as PC!001122334455 splits into the name PC and the MAC
					// 001122334455. With no '!', or a '!' at index 0, the whole text is the name
					// and the MAC stays empty.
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
				if(receiveData[0]==MainWindow.FType.EchoSearchResAuto){
					// server found, address resolved automatically
					Message msg = new Message();
					msg.what=MainWindow.FConst.MSG_SEARCH_RES;
					int i=s.indexOf('!'); 
					String mac = "";
					if( i> 0){
						mac = s.substring(i+1, s.length());   
						s = s.substring(0,i);
					}
					// Parsing is the same as above, but the address is stored as the literal text
					// auto instead of the sender's IP.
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
	
	public void CancelSearch()
	{
		// Clearing mRunning stops the loop at its next check, which can be up to a second later
		// while receive waits; searchCanceled makes run report MSG_SEARCH_CANCELED.
		mRunning = false;
		searchCanceled=true;
	}

}
