/*
 * Holds one static check that reports true only when the given string is null.
 */
package com.example.jniexample;

public class CommonUtils { 
	
	public static boolean isEmpty ( String  str) {
		return str ==null;
	}
}
