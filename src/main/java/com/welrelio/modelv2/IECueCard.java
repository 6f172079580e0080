/*
 * Models a practice cue card. It holds its database fields, keeps the encrypted card text next to
 * its decrypted form, and maps the card ID to files in the practice data folder. The recording
 * path and the upload marker path share the prefix cuecard_ plus the ID. uploadFinished writes the
 * recording's byte length into the marker, hasUploaded checks that the marker exists, and
 * RemoveUploadedInfo deletes it. Text is decrypted once in setEncCueCardText, and the description
 * and sanitized-text methods read only that decrypted copy.
 */
package com.welrelio.modelv2;

import android.content.Context;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.MyEncryptor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class IECueCard {
	/**
	 * isCueCardEnabled treats any value other than 0 as enabled.
	 */
	public int Enabled = CUECARD_DISABLED;
	private String mEncCueCardText = "";
	public String mDecCueCardText = "";
	public int CueCardID = -1;
	public int CueCardTopicID = -1;
	public int DonePractising = 0;
	public String CueCardName = "";
	public String TopicName = "";
	public int CueCardIndex = 0;
	public int TestID = -1;
	public boolean  HasModelAnswer = false;

	public int NumOnlineAnswers = 0;
	public static final int CUECARD_DISABLED = 0;
	public static final int CUECARD_ENABLE = 1;
	public static final int CUECARD_COMPLETED = 1;
	
	public boolean isCueCardEnabled()
	{
		return Enabled == CUECARD_DISABLED ? false : true;
	}
	public String getEncCueCardText()
	{
		return mEncCueCardText;
	}
	/**
	 * Decryption happens here, at assignment. If it throws, mDecCueCardText keeps its previous
	 * value, which is empty on a new card.
	 */
	public void setEncCueCardText(String encText)
	{
		mEncCueCardText = encText;
		MyEncryptor enc = new MyEncryptor();
		try
		{
			mDecCueCardText = enc.decrypt(mEncCueCardText, "dmc1779");
		}
		catch (Exception ex)
		{
			
		}
	}

	public String getCueCardDescription()
	{
		String ret = "";

		// Returns the first line trimmed; text with no newline comes back whole and trimmed.
		String[] lines = mDecCueCardText.split("\n");
		
		ret += lines[0].trim();
		return ret;
	}
	public String getSenitizedCueCardText()
	{
		String ret= "";
		if (mDecCueCardText == null)
			return ret;
		
        String text = mDecCueCardText;
        // A Windows line ending becomes two newlines and then one, so "a\r\nb" turns into "a\nb".
        text = text.replace("\r","\n");
        text = text.replace("\n\n","\n");
        
        String[] lines = text.split("\n");
        
        // Lines after "you should say" are indented, except the last one
        boolean tab = false;
        // Given the lines "Describe a trip", "You should say:", "where", "why", "and explain", the
        // lines "where" and "why" get a leading tab and the last line does not. Lines are joined
        // by newlines with no trailing newline.
        for(int i=0; i < lines.length;i++)
        {
        	if (tab)
        		if (i < lines.length - 1)
        			ret += "\t";
        	ret += lines[i];
        	if (i < lines.length - 1)
        		ret += "\n";
        	if (lines[i].toLowerCase().startsWith("you should say"))
        		tab = true;
        }
        return ret;
	}
	public String getUploadedInfoPath()
	{
		return GlobalVars.gPracticeDataFolder +  "cuecard_" + String.valueOf(this.CueCardID) + ".uploaded";
	}
	public void RemoveUploadedInfo()
	{
		String fileName = this.getUploadedInfoPath();
		File f  =new File(fileName);
		if (f.exists())
			f.delete();
	}

    public boolean hasUploaded()
    {
    	String fileName = this.getUploadedInfoPath();
    	File f  =new File(fileName);
    	return f.exists();
    }
    /**
     * File.length gives 0 for a missing recording, so the marker may hold "0".
     */
    public void uploadFinished()
    {
    	String waveFileName = this.getWavePath();

		File waveFile = new File(waveFileName);
		long len = waveFile.length();
		
		String fileName = this.getUploadedInfoPath();
		File f  =new File(fileName);
		try
		{
			FileWriter writer = new FileWriter(f);
	        writer.write(String.valueOf(len));
	        writer.flush();
	        writer.close();
		}
		catch (IOException ex)
		{
			
		}    	
    }
	public String getWavePath()
	{
		return GlobalVars.gPracticeDataFolder +  "cuecard_" + String.valueOf(this.CueCardID) + GlobalVars.gRecordFileExtension;
	}
	public boolean hasRecordedFile()
	{
		String fileName = this.getWavePath();
		File f  =new File(fileName);
		return f.exists();
	}

	public void markDonePractising(Context c)
	{
		// Opens a database handler for this single update and closes it afterwards.
		IEDatabaseHandler db = new IEDatabaseHandler(c);
		db.markCueCardDonePractising(CueCardID);
		
		db.close();
	}
	/**
	 * Expects a bare file name. It parses the text between the prefix length and the first dot, so
	 * cuecard_12 followed by the extension gives 12. A name without a dot, or with non-numeric
	 * text there, returns 0.
	 */
	public static int getIDFromWavePath(String waveFile)
	{
		int i = 0;
		int pos = waveFile.indexOf(".");
		try
		{
			i = Integer.parseInt(waveFile.substring("cuecard_".length(), pos));
		}
		catch(Exception ex)
		{
			
		}
		
		return i;
	}
}
