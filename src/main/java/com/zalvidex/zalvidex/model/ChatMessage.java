package com.zalvidex.zalvidex.model;

import java.io.Serializable;

public class ChatMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	// the sender
	public String src=null;

	// the remote side / opposite side
	public String withnumber=null;

	// chat message
	public String message=null;

	//time of message
	public long time=0;

	@Override
	public String toString() {
		return "ChatMessage [src=" + src + ", withnumber=" + withnumber
				+ ", message=" + message + ", time=" + time + "]";
	}
}
