/*
 * Holds one saved computer: its row id, name, address, MAC, password and a default marker kept as
 * a string; deleteIt starts false.
 */
package com.galbevex.gremotepro;

public class ServerInfo
{
	long id;
	String isdefault;
	String name;		// computer name	 
	String address;		// dotted IPaddress
	String mac;			// MAC address
	String password;
	boolean deleteIt;
	
	ServerInfo(long _id, String _name, String _address, String _mac, String _password, String _default){
		this.id = _id;
		this.address = _address;
		this.mac = _mac;
		this.name = _name;
		this.password = _password;
		this.isdefault = _default;
		this.deleteIt = false;
	}
}
