/*
 * Models a speaking question. Its encrypted text is decrypted on assignment, and its file paths
 * are derived from its ID: a practice recording and an upload marker named question_ plus the ID
 * in the practice folder, and a test answer named answer_ plus the ID in the test folder. The
 * upload marker follows the same write, check and delete steps as the cue card's and stores the
 * practice recording's byte length. Each mark method opens a database handler, records one update
 * by ID and closes the handler.
 */
package com.welrelio.modelv2;

import android.content.Context;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.MyEncryptor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class IEQuestion {
	public int ID = 0;
	public int Section = 0;
	private String mEncText = "";
	public int MaxTimeAllowed = 0;
	public int QuestionTypeID = 0;
	public int TopicID = 0;
	public Date AskedWhen;
	public Date DoneWhen;
	public int DonePractising = 0;
	public int QuestionIndex = 0;
	public String WaveFilePath = "";
	public String TestID = "";
	public boolean	isPlaying = false;

	public String DecryptedQuestionText = "";
	public boolean	HasSampleAnswer = false;

	
	public IEQuestion()
	{
		// Until an ID is loaded, every derived path uses -1, for example question_-1.
		ID = -1;
	}
	public String getEncText()
	{
		return mEncText;
	}
	
	public String getWaveFilePath4Test()
	{
		return GlobalVars.gTestDataFolder +  "answer_" + String.valueOf(this.ID) + GlobalVars.gRecordFileExtension;
	}
    public boolean hasRecordedTestFile()
    {
    	String fileName = this.getWaveFilePath4Test();
    	File f  =new File(fileName);
    	return f.exists();
    }
	public String getWaveFilePath()
	{
		return GlobalVars.gPracticeDataFolder +  "question_" + String.valueOf(this.ID) + GlobalVars.gRecordFileExtension;
	}
	public String getUploadedInfoPath()
	{
		return GlobalVars.gPracticeDataFolder +  "question_" + String.valueOf(this.ID) + ".uploaded";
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
     * Measures the practice recording, not the test answer, and writes 0 if that file is missing.
     */
    public void uploadFinished()
    {
    	String waveFileName = this.getWaveFilePath();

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
	/**
	 * Takes a bare file name: question_7 followed by the extension gives 7. A name without a dot,
	 * or with non-numeric text there, returns 0.
	 */
	public static int getIDFromWavePath(String waveFile)
	{
		int i = 0;
		int pos = waveFile.indexOf(".");
		try
		{
			i = Integer.parseInt(waveFile.substring("question_".length(), pos));
		}
		catch(Exception ex)
		{
			
		}
		
		return i;
	}

	/**
	 * If decryption throws, DecryptedQuestionText keeps its previous value.
	 */
	public void setEncryptedQuestionText(String encText)
	{
		mEncText = encText;
		MyEncryptor enc = new MyEncryptor();
		try
		{
			DecryptedQuestionText = enc.decrypt(mEncText, "dmc1779");
		}
		catch (Exception ex)
		{
			
		}
	}
	public boolean hasRecordedFile()
	{
		String fileName = this.getWaveFilePath();
		File f  =new File(fileName);
		return f.exists();
	}
	
	public void markAskedWhen4ATest(Context c)
	{
		IEDatabaseHandler db = new IEDatabaseHandler(c);
		db.updateTEstQuestionAskedWhen(ID);
		db.close();
	}
	public void markDoneWhen4ATest(Context c)
	{
		IEDatabaseHandler db = new IEDatabaseHandler(c);
		db.updateTestQuestionDoneWhen(ID);
		db.close();
	}
	public void markDonePractising(Context c)
	{
		IEDatabaseHandler db = new IEDatabaseHandler(c);
		// Section 1 goes to the part-one update; any other value, including the default 0, goes
		// through markQuestion3DonePractising.
		if (this.Section == 1)
			db.markQuestion1DonePractising(ID);
		else
			db.markQuestion3DonePractising(ID);
		db.close();
	}
}
