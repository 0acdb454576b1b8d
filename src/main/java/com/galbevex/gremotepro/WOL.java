package com.galbevex.gremotepro;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wake-on-LAN for a stored computer: the magic packet is 6 bytes 0xFF followed by the 6 bytes of
 * the MAC 16 times, sent as one UDP datagram to the computer's address on port 9. The MAC text
 * may carry ':', '-', '.' or ' ' separators; anything that is not 12 hex digits then sends nothing.
 */
public class WOL
{
	public static final int WOLPORT = 9;
	String mAddress;
	String mMac;

	public WOL(String address, String mac)
	{
		mAddress = address;
		mMac = mac;
	}

	public void SendMagic()
	{
		String hex = mMac.replaceAll("[:\\-. ]", "");
		if (!hex.matches("[0-9a-fA-F]{12}")) return;

		byte[] packet = new byte[6 + 16*6];
		for (int i=0; i<6; i++) packet[i] = (byte) 0xff;
		for (int i=6; i<packet.length; i++)
		{
			int k = ((i-6)%6)*2;
			packet[i] = (byte) Integer.parseInt(hex.substring(k, k+2), 16);
		}

		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(mAddress), WOLPORT));
		} catch (Exception e) {
			Log.d("GRemote", "WOL error: "+e.getMessage());
		} finally {
			if (socket != null) socket.close();
		}
	}
}
