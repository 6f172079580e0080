/*
 * Holds one named statistic with both an integer and a text value.
 */
package com.welrelio.modelv2;

public class IEStat {
	public String StatName = "";
	public int ValueInt = 0;
	public String ValueChar = "";
}
