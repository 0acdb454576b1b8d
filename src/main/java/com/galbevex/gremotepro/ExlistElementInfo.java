/*
 * Holds an image id paired with a text label.
 */
package com.galbevex.gremotepro;

public class ExlistElementInfo 
{
	int img_id;
	String text;
	
	ExlistElementInfo(int id, String text)
	{
		this.img_id = id;
		this.text = text;
	}
}
