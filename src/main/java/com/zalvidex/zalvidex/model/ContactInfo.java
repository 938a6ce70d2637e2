/*
 * Serializable record for one contact, with its name, the name used for it on the remote side, its
 * number, whether it is on Zalvidex, and a text label.
 */
package com.zalvidex.zalvidex.model;

import java.io.Serializable;

public class ContactInfo implements Serializable{

	/**
	 * Starting value for every String field except raw_id, so unset fields are never null.
	 */
	public static final String DEFAULT_EMPTY = "default-empty";
	private static final long serialVersionUID = 1L;
	public String name=DEFAULT_EMPTY;
	public String myNameOnRmote=DEFAULT_EMPTY;
	public String number=DEFAULT_EMPTY;
	public boolean isZalvidex=false;
	public String text=DEFAULT_EMPTY;
	public String raw_id = null;
	public boolean isLocalyExist=false;
	
	@Override
	public String toString() {
		return "ContactInfo [name=" + name + ", myNameOnRmote="
				+ myNameOnRmote + ", number=" + number + ", isZalvidex="
				+ isZalvidex + ", text=" + text + ", raw_id=" + raw_id
				+ ", isLocalyExist=" + isLocalyExist + "]";
	}
}
