/*
 * Creates thirty SocketClient instances for localhost port 8888, calling start on each.
 */
package com.gd.si.test;

public class TestSocket {

	public static void main( String[] args ){

		for(int i=0;i<30;i++){
			SocketClient sc = new SocketClient("localhost", 8888);
			sc.start();
		}
	}

}
