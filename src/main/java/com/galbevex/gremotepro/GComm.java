/*
 * Runs a background thread that talks to a remote server in one of two ways. With the address
 * "auto" it listens for UDP datagrams on port 5656; otherwise it resolves the address and keeps a
 * TCP connection to it. Both paths pass received bytes to OnMediaReceive, which rebuilds frames
 * (two header bytes, a length byte, then a payload) and posts each payload to the Handler; a
 * ConnectReq frame instead records its sender as the server address. Outgoing frames always go out
 * as UDP datagrams through UDPSender to IPAddress, so Send drops data, or broadcasts a discovery
 * query, until an address is known. StopServer clears mIsRunning, which every loop checks, and
 * Paused makes the TCP path log out and disconnect.
 */
package com.galbevex.gremotepro;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class GComm extends Thread{

	public static final int SERVERPORT=5656;
	    /**
	     * Buffer that collects incoming bytes until a frame is whole; RecBytes counts its valid
	     * leading bytes, and a partial frame stays here between packets.
	     */
	    byte[] RecBuff=new byte[1024];
	    /**
	     * Set in the constructor: false only for the address "auto", which makes run listen on UDP
	     * instead of opening TCP.
	     */
	    public boolean isTCP=false;

		   public enum tGCommTransport{
		    	Bluetooth,
		    	TCPIP	        	
		    }
	 
	//32-entry key mixed into the password hash
	final int[] tKey= new int[] {
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00,
				      0x00				  
				        };
	  
	  /**
	   * Receives MSG_GCOMM frames and error codes; it is set to null after the first error frame,
	   * and from then on no message of either kind is posted.
	   */
	  Handler OnReceive;
		    /**
		     * Number of valid bytes in RecBuff; zeroed on each read timeout, by SendEchoPing and
		     * by Reset, which throws away any half-received frame.
		     */
		    int RecBytes;
		    /**
		     * Socket used for every outgoing datagram; it is created on demand in TCPIdle or when
		     * a ConnectReq frame arrives, and while it is null Send falls back to a discovery
		     * query.
		     */
		    DatagramSocket UDPSender;
		    
		    public tGCommTransport CommType;
		    String ServerName; //name/address for search
		    String ServerAddress; //"auto" for Udp and BT address for disovered BT device
			    boolean mIsRunning;
			    boolean mPaused=false;
			    
			    
			    Socket TCPSocket;
			    InputStream TCPStream;
			    /**
			     * Destination for Send: resolved from ServerAddress in TCP mode, or taken from the
			     * sender of a ConnectReq frame in UDP mode.
			     */
			    InetAddress IPAddress;
			    DatagramSocket UDPSocket; //Only for listening in "auto" mode
		    
		 public GComm(String ServerAddrOrName,String Servername, Handler OnReceive)
			                        {
		    			this.OnReceive = OnReceive;
		    			RecBytes=0;    			
		    			UDPSender = null;
		    			
		    			// Any colon in the address selects Bluetooth, otherwise TCPIP. Example:
		    			// "auto" has no colon, so it is TCPIP with isTCP false, which means UDP
		    			// listening.
		    			if (ServerAddrOrName.indexOf(':')==-1) CommType=tGCommTransport.TCPIP;
		    				else CommType = tGCommTransport.Bluetooth;
		    			this.ServerName=Servername;
		    			this.ServerAddress=ServerAddrOrName;
		    			if (ServerAddrOrName.equals("auto")){
		    				isTCP=false;
		    			}else 
		    				isTCP=true;
		    			
		    		  	    			
			    }
		   //generate hashed pass
		    public byte[] GenerateHashedPass(byte[] key,String Passwd)
			    {
			        // Each of the 32 output bytes adds key[i+1] to one password byte, XORs the sum
			        // with tKey[i] and multiplies the remainder mod 31 by that same password byte;
			        // key therefore needs at least 33 entries.
			        byte[] res=new byte[32];
			        int k=0;
			        int inc=1;
			        int len=Passwd.length();
			        byte[] bpasswd=Passwd.getBytes();
			        int tmp;
			        
			        // An empty password returns the freshly allocated array unchanged, so all 32
			        // bytes are zero.
			        if (Passwd.length()==0) return res;
			        for (int i=0;i<32;i++)
			        {
			            tmp=(key[i+1]&0xff)+bpasswd[k];
			            tmp=tmp^tKey[i];
			            res[i]=(byte) (tmp%31*bpasswd[k]);
			            // k walks the password forwards and backwards and repeats the end byte at
			            // each turn. For a 3-byte password the indexes run 0,1,2,2,1,0,0,1,2, so a
			            // short password still fills all 32 bytes.
			            k+=inc;
			            if ((k>=len) || (k<0))
			            {
			                inc=inc*-1;
			                k+=inc;
			            }
			        }        
			        return res;
			    }
		    
		    /**
		     * Only the TCP loop reacts to this flag by logging out; Send and SendErrorFrame also
		     * stay quiet while it is set, except that Logout frames still go out.
		     */
		    public void Paused(boolean v){
		    	Log.d("GRemote","Paused: "+v);
		    	mPaused=v;
		    }
		
		    public void run()
		    	    {
		    	        
		    			Log.d("GRemote","I'm in gcomm thread...");
		    			// Each pass runs one session until it throws or mIsRunning is cleared,
		    			// then waits one second and starts again, so a lost connection is retried
		    			// for as long as the thread runs.
		    			mIsRunning = true;
		    	             
		    	            while (mIsRunning) {
		    	            	try{
		    	            		if (isTCP) TCPIdle();
		    	            		else {
		    	            			//UDP
		    	            			
		    	            			UDPSocket = new DatagramSocket(SERVERPORT);
		    	            			// A new socket is bound to SERVERPORT on every pass; the
		    	            			// 500 ms timeout lets UDPIdle recheck mIsRunning
		    	            			// regularly.
		    	            			UDPSocket.setSoTimeout(500);
		    	            			UDPIdle(UDPSocket);
		    	            		}
		    	            	}
		    	            	catch(Exception e)
		    	            	{
		    	            		String s=e.getMessage();
		    	            		Log.d("GRemote","TCPIdle error :"+s);
		    	            		// Closing the socket here frees SERVERPORT so the next pass
		    	            		// can bind it again.
		    	            		if (UDPSocket!=null) UDPSocket.close(); //free the port for the next round
		    	            		//report the error unless the message is about an unreachable host
		    	            		if (mIsRunning) if ( (s==null) || (s.indexOf("unreachable")<=0)) 
		    	            			SendErrorFrame(MainWindow.FConst.MSG_SOCKET_ERROR);
		    	            		
		    	            		
		    	            	}   
		    	            	
		    	            	try {
		    					Thread.sleep(1000);
		    				} catch (InterruptedException e) {
		    					e.printStackTrace();
		    				}
		    	          }                  
		    	             
		    	            // Once StopServer has ended the loop, the TCP connection is closed and
		    	            // any error from closing is ignored.
		    	            if (TCPSocket!=null)
		    	            	if (TCPSocket.isConnected()) try {
		    	            		TCPSocket.close();
		    	            	} catch (Exception e) {
		    	            		 
		    	            	}
		    	            Log.d("GRemote","GComm closed");
		    	    } 
		    	 
		    
		    	 /**
		    	  * Posts the code with obj 0 and then clears OnReceive, so only the first error is
		    	  * delivered and later frames are no longer posted; nothing is sent while paused.
		    	  */
		    	 void SendErrorFrame(int code)
		    	    {        
		    	          //If OnReceive is assign then send error frame
		    	        if ((OnReceive != null) && (!mPaused))
		    	        {
		    				Message msg=new Message();
		    				msg.what=code;
		    				msg.obj=0;
		    				OnReceive.sendMessage(msg);
		    	        	OnReceive=null;
		    	        }
		    	    }
		    	 
		    	 
		    	 private void UDPIdle(DatagramSocket ReceiveConn) throws IOException {
		    		    DatagramPacket DPacket;
		    		    byte[] buf = new byte[1024];
		    		 
		    		    // Each receive waits at most 500 ms; a timeout throws away any partial
		    		    // frame in RecBuff and rechecks mIsRunning.
		    		    while(mIsRunning){
		    		    	try{
		    		      DPacket = new DatagramPacket(buf, buf.length);
		    		      ReceiveConn.receive(DPacket);		    		      			    		  
		    		      if (DPacket.getLength()>0){
		    		      	OnMediaReceive(DPacket);
		    		      }
		    		      	
		    		    	}
		    		     catch (SocketTimeoutException x) {
		    		     // Just loop around.
		    		    	 RecBytes=0;
		    		 }
		    		    }
		    		      try{
		    		    	  	// UDPSocket is the same socket that run passed in as ReceiveConn.
		    		    	  	UDPSocket.close();
		    		    	}
		    		    	catch (Exception e){}
		    		  }
		    	 
/**
 * Runs one TCP session until mIsRunning is cleared or an IOException escapes to run.
 */
private void TCPIdle() throws IOException
{
	int bytes;
	byte[] buf = new byte[1024];				
	
	// State left over from an earlier pass is dropped, so the address is resolved, the sender
	// created and the connection opened again from scratch.
	if (TCPSocket!=null) {TCPSocket.close();Log.d("GRemote","Closing old TCP connection...");}
	    TCPStream=null;
	    IPAddress=null;
	    UDPSender=null;
	    
	    byte[] DFrame;
				while (mIsRunning){
					if (mPaused) { //while paused, tell the server we leave and drop the TCP connection
						// Logout goes through Send, which lets Logout frames through while paused,
						// and leaves over UDP before the TCP socket is closed; after that the loop
						// only sleeps until it is unpaused.
						if (TCPStream!=null) {
							DFrame = new byte[3];
							DFrame[0]= MainWindow.FType.Logout;
							Send(DFrame, 1);	
							Log.d("GRemote","TCP disconnecting...");	
							TCPSocket.close();
							TCPSocket=null;
				    	    TCPStream=null;
				    	    
						}
						 
						 try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					}
					else {
				    	
				    	if (UDPSender == null) {
				    	  Log.d("GRemote","Creating UDPSender...");
				    	  try
							{
				    		  UDPSender = new DatagramSocket();
							}
				    	  catch (SocketException sx)
							{
				    		  // A failure to create the sender is reported, but the loop carries
				    		  // on and tries again on the next pass.
				    		  SendErrorFrame(MainWindow.FConst.MSG_GCOMM_FAILED);
							}			    	        
				    	}
				    	
				    	  if (IPAddress == null) {
				    		 try {
				    			 Log.d("GRemote","Resolving host "+ServerAddress+"...");
				    			 IPAddress=InetAddress.getByName(ServerAddress);
				    		 } catch (UnknownHostException e) {
				    			 // An unknown host leaves IPAddress null, so no connection is
				    			 // attempted and resolution is tried again after the 500 ms sleep.
				    			 SendErrorFrame(MainWindow.FConst.MSG_SOCKET_HOST_ERROR);
				    			 Log.d("GRemote","GComm host error:"+e.getMessage());
							}
				    	  }
				    	
				    			 if ((TCPStream==null) && (IPAddress!= null)) {
				    				 Log.d("GRemote","TCP connecting...");
				    				 SocketAddress sockaddr=new InetSocketAddress(IPAddress,SERVERPORT);
				    				 TCPSocket = new Socket();
				    				 try {
				    				  // A connect timeout leaves TCPStream null so the next pass
				    				  // reconnects; any other IO error ends the session in run,
				    				  // which retries after one second.
				    				  TCPSocket.connect(sockaddr,1500); //1.5 second connection timeout
				    				  TCPSocket.setSoTimeout(1000);
				    				  TCPStream=TCPSocket.getInputStream();
				    				  Log.d("GRemote","TCP: OK");
				    				 }
							       catch (SocketTimeoutException e){
							    	   TCPSocket=null;
							    	   Log.d("GRemote","TCP connection timeout...");
							    }
				    			 }
				    			 
				    			 if (TCPStream!=null){
				    				  try
				    				  {
				    				    // The TCP stream only carries incoming data; its bytes go
				    				    // through the same frame rebuilding as UDP datagrams, so a
				    				    // frame split across reads is completed later.
				    				    bytes=TCPStream.read(buf);
					    		    	DatagramPacket DPacket = new DatagramPacket(buf, bytes);
					    		    	if (DPacket.getLength()>0) OnMediaReceive(DPacket);
				    				  }
		    		     catch (SocketTimeoutException T1) {
			    		     // Just loop around.
			    		    	 RecBytes=0;
			    				  }
				    				}
				    	
				    	try {
							// The loop makes at most one connect or read attempt per pass, and
							// each pass waits 500 ms on top of the 1 s read timeout.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				    }
					}
			      		      
}
		    	
		    	 public void SendEchoPing(){
		    		 // Only the first byte, the EchoPing type, is sent; any partial frame in
		    		 // RecBuff is also thrown away.
		    		 byte[] DFrame = new byte[5];
		  	        DFrame[0]= MainWindow.FType.EchoPing;
		  	        Send(DFrame, 1);
		  	        RecBytes=0;
		    	 }
		    	 
	/**
	 * Broadcasts a ConnectReq byte followed by ServerName to SERVERPORT; a ConnectReq frame that
	 * arrives later, handled in OnMediaReceive, sets IPAddress and so enables Send.
	 */
	public void SendQueryMessage()
		    	    {
		    			DatagramSocket sock;
		    			try {
							sock=new DatagramSocket();
						} catch (SocketException e1) {
							e1.printStackTrace();
							return;
						}
		    			 try {
		    			sock.setBroadcast(true);
		    			sock.setSoTimeout(1000);
			    		
		    			// The leading space reserves the first byte, which is then overwritten
		    			// with the frame type. Example: ServerName "pc" gives the 3 bytes
		    			// ConnectReq,'p','c' and a packet length of 3.
		    			byte[] data = (' '+ServerName).getBytes();
			    		data[0]=MainWindow.FType.ConnectReq;
			    		
			    		DatagramPacket packet = new DatagramPacket(data,ServerName.length()+1, 
			    		                         InetAddress.getByName(System.getProperty("gremotepro.broadcast", "255.255.255.255")), SERVERPORT);
			    		
			    		sock.send(packet);
		    			 }
		    			 catch(Exception e){
		    				 
		    			 }		    			
			    			finally {
			    			// Send failures are ignored, and the socket is closed whether or not
			    			// the send succeeded.
			    			sock.close();
			    		}
		    	    }
		  
		    	  public void StopServer()
		    	    {        
		    	        // Only clears the flag; each loop notices it within its timeout or sleep,
		    	        // and run then closes the TCP socket.
		    	        if (mIsRunning)
		    	        {
		    	        	mIsRunning=false;
		    	      
		    	        }        
		    	    }
		    	 
		    	  

      /**
       * Wraps len payload bytes in a frame of HEADER1, HEADER2, len and payload, and sends it to
       * IPAddress as one datagram. Example: a 1-byte EchoPing becomes a 4-byte datagram. len must
       * not exceed 252, the room left in OutBuff.
       */
      public void Send(byte[] buff, int len)
 {
		    		  byte[] OutBuff=new byte[255];
		    		  // Logout frames pass even when paused or stopped, so TCPIdle can sign off.
		    		  if (((mIsRunning) && (!mPaused)) || (buff[0]==MainWindow.FType.Logout))
		    		  {
		    		  // With no sender or address the frame is dropped; in TCPIP mode a discovery
		    		  // broadcast is sent instead.
		    		  if ((UDPSender == null)||(IPAddress == null))//Query server first...
		    		  {	
		    			  if (CommType==tGCommTransport.TCPIP) SendQueryMessage();	    			  
		    		  }
		    		  else{
		    			  
		    			  OutBuff[0]=MainWindow.FConst.GCOMM_HEADER1;
		    			  OutBuff[1]=MainWindow.FConst.GCOMM_HEADER2;
		    			  OutBuff[2]=(byte)len;
		    			  System.arraycopy(buff,0,OutBuff,3,len);
		    			  DatagramPacket packet = new DatagramPacket(OutBuff, len+3, 
	                              IPAddress, SERVERPORT);
				    	try {
						UDPSender.send(packet);
					} 
				catch (IOException e) {
						  Log.d("GRemote","IP Send problem:"+e.getMessage());
						  
					} 
		    		  }
			}
		}
		    	  
private void OnMediaReceive(DatagramPacket DPacket)
		    	    { 
			int StartIdx=0, FrameLen;
			// A packet larger than RecBuff is cut to 1024 bytes, and if appending it would
			// overflow the buffer, the stored bytes are discarded first.
			int PacketLen=Math.min(DPacket.getLength(), RecBuff.length);
			if (RecBytes<0 || RecBytes+PacketLen>RecBuff.length) RecBytes=0;
			System.arraycopy(DPacket.getData(), DPacket.getOffset(), RecBuff, RecBytes, PacketLen);    					    		
	    	RecBytes+=PacketLen;
	    	// At least four bytes must remain from StartIdx: the two header bytes, the length byte
	    	// and the type byte.
	    	while (StartIdx<(RecBytes-3))
			    {
			        //check frame start
			        if ((RecBuff[StartIdx] == MainWindow.FConst.GCOMM_HEADER1) && (RecBuff[StartIdx+1] == MainWindow.FConst.GCOMM_HEADER2) && (RecBytes>=4)) //start frame detected
			        {
			            // The length byte counts the payload including its type byte and is read
			            // unsigned, so it ranges from 0 to 255. Example: with H1,H2,2,t,x and
			            // RecBytes 5, FrameLen is 2; since 5 >= 0+2+3 the frame is complete and
			            // StartIdx moves to 5.
			            FrameLen=RecBuff[StartIdx+2] & 0xFF;
			            if ((RecBytes < (StartIdx + FrameLen + 3)))
			            {// not enough data yet, wait for the rest of the frame
			            	// The incomplete frame stays in the buffer after compaction and is
			            	// finished by a later packet.
			            	break;
			            }
			            if (RecBuff[StartIdx+3] == MainWindow.FType.ConnectReq) //Ping frame
			            {
			                // The sender of a ConnectReq frame becomes the destination for Send;
			                // no message is posted for this frame.
			                IPAddress = DPacket.getAddress(); //set IpAddr here
			                try{
								if (UDPSender == null) UDPSender = new DatagramSocket();
							} catch (SocketException e) {
							}
			                StartIdx += FrameLen + 3;
			              							}
			            else
			            {//displays
			            	byte[] OutBuff=new byte[1024];
			                // The payload, type byte first, is copied out so later packets cannot
			                // overwrite it, and the Handler receives it as a DatagramPacket of
			                // FrameLen bytes.
			                System.arraycopy(RecBuff, StartIdx+3, OutBuff, 0, FrameLen); 
			                Message msg=new Message();
			    			msg.what=MainWindow.FConst.MSG_GCOMM;
			    			
			    			msg.obj = new DatagramPacket(OutBuff, FrameLen);
			    			
			    			if (OnReceive != null) OnReceive.sendMessage(msg); //null once an error frame was sent
			                
			                StartIdx += FrameLen + 3;
			                
			            }
			        }
			        else StartIdx += 1;//search 'til incomming stream isn't synchronized
			    }

			    // Unused bytes, including a partial frame, move to the start of the buffer so
			    // RecBytes again counts from index 0.
			    for(int k=0;k<RecBytes-StartIdx;k++)
			    RecBuff[k]=RecBuff[k+StartIdx];
			    RecBytes-=StartIdx;
			    if (RecBytes<0) RecBytes=0;
		    }
		    	    
public void Reset(){
	 // Throws away any partly received frame.
	 RecBytes=0;
	 
 }
}
