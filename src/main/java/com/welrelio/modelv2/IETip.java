/*
 * Tracks one named tip's shown counter; hasTipShown is true only when the counter equals 1.
 */
package com.welrelio.modelv2;

import android.content.Context;

public class IETip {
	public String TipName = "";
	public int Shown = 0;
	
	public IETip(String name,int shown){
		TipName = name;
		Shown = shown;
	}
	
	
	public boolean hasTipShown(){
		return (Shown == 1);
	}
	
	public void updateTipShown(Context c){
		// A counter of 4 or more is reset to 1 before being saved.
		if (Shown >= 4)
			Shown = 1;
		IEDatabaseHandler db = new IEDatabaseHandler(c);
		db.markTipShown(TipName, Shown);
		db.close();
	}

}
