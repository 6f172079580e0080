/*
 * Holds one test's in-memory state (ID, names, progress counters, question list with a cursor) and
 * maps the test and question IDs to files in the global test-data folder. Upload and download
 * status are kept as marker files whose mere existence is the flag: the finish methods create them
 * and the check methods test for them. Completion and start time go to the database through a
 * handler opened and closed on each call. Part 0 file names carry the whitespace-stripped test ID
 * plus an underscore; other parts use the question ID alone.
 */
package com.welrelio.modelv2;

import android.content.Context;

import com.welrelio.iespeaking2.GlobalVars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class IETest {
	/**
	 * DoneProcessing starts at TEST_NEW (0); TEST_DONE and TEST_COMPLETED both hold 1, so either
	 * value makes hasDone true.
	 */
	static public int TEST_NEW = 0;
	static public int TEST_DONE = 1;
	static public int TEST_STOPPED = 2;
	static public final int TEST_DISABLED = 0;
	static public final int TEST_COMPLETED = 1;
	static public final int TEST_ENABLE = 1;
	
	public String TestID = "";	
	public String TestName = "";
	public String TestTopic1 = "";	
	public String CueCardName = "";
	public int DoneProcessing = TEST_NEW;
	public int NumQuestions, NumQuestionsDone;
	public boolean isPlaying = false;
	public boolean isSelected = false;
	public int Enabled = TEST_DISABLED;
	public Date TestTime, TestEndTime;
	/**
	 * Starts at -1 so the first nextQuestion call moves to index 0.
	 */
	public int CurrentQuestionIndex = -1;
	public ArrayList<IEQuestion> Questions;
	public boolean ModelAnswer = false;
	public int NumOnlineAnswers = 0; 
	
	public IETest(){
		CurrentQuestionIndex = -1;
	}
	
	/**
	 * Increments before reading, so each call yields the following question; past the end it
	 * returns null while the index keeps growing. Questions must be assigned before the first
	 * call.
	 */
	public IEQuestion nextQuestion(){
		CurrentQuestionIndex++;
		if (CurrentQuestionIndex < Questions.size()) 
			return Questions.get(CurrentQuestionIndex);
		else
			return null;
	}
	
	/**
	 * Whole seconds, truncated: 90,500 ms between the two times gives 90. Returns 0 when either
	 * time is missing.
	 */
	public long getTestLengthInSec(){
		if ((TestTime != null) && (TestEndTime != null))
			return (TestEndTime.getTime() - TestTime.getTime())/1000;
		else
			return 0;
	}
	
	/**
	 * The database is updated before the in-memory flag, and the handler is closed after the
	 * single call.
	 */
	public void markDonePractising(Context c){
		IEDatabaseHandler db = new IEDatabaseHandler(c);		
		db.markTestDonePractising(TestID);
		DoneProcessing = TEST_COMPLETED;
		db.close();
	}
	public void markStartTime(Context c){
		IEDatabaseHandler db = new IEDatabaseHandler(c);		
		db.markTestStartTime(TestID);
		db.close();
	}
	
	public boolean isTestEnabled(){
		return (Enabled != TEST_DISABLED);
	}
	
	public boolean hasDone(){
		return (DoneProcessing == TEST_COMPLETED) ;
	}
	
	
	public String getInfoUploadedFilePath(){
        // Whitespace is stripped from the ID, so "Test 1" gives "Test1.uploaded".
        String id = TestID.replaceAll("\\s+","");
        return GlobalVars.gTestDataFolder + id +".uploaded";
    }
	
	public boolean hasUploaded(){
		String fileName = getInfoUploadedFilePath();
        // Only the file's presence is checked; its content is never read.
        File f = new File(fileName);		
        return f.exists();
	}
	public void RemoveUploadedInfo(){
		String fileName = getInfoUploadedFilePath();
        File f = new File(fileName);
        if (f.exists()){
        	f.delete();
        }
	}
	public void uploadFinished(){
		String fileName = getInfoUploadedFilePath();
        File f = new File(fileName);
        try {
            // Creates the marker or overwrites it; the written text matters only in that it makes
            // the file exist.
            FileWriter writer = new FileWriter(f);
            writer.write("Uploaded");
            writer.flush();
            writer.close();
        } catch (IOException e) {
        }
	}	
	
	public String getInfoDownloadedFilePath(){
        // Same naming as the upload marker but with a ".downloaded" suffix, so the two flags never
        // share a file.
        String id = TestID.replaceAll("\\s+","");
        return GlobalVars.gTestDataFolder + id +".downloaded";
    }
	
	public boolean hasDownloadedAnswers(){
		String fileName = getInfoDownloadedFilePath();
        File f = new File(fileName);
        return f.exists();
	}
	
	public void DoneDownload(){
		String fileName = getInfoDownloadedFilePath();
        File f = new File(fileName);
        try {
            FileWriter writer = new FileWriter(f);
            writer.write("downloaded");
            writer.flush();
            writer.close();
        } catch (IOException e) {
        }
	}
	
	
	
	
	
	//Get the local model sound file path
    public String getModelSoundFilePath(int Part, String QuestionID) {
    	
    	// For TestID "Test 1" and QuestionID "q2", Part 0 gives folder + "Test1_q2.mp3"; any other
    	// part gives folder + "q2.mp3", which has no test ID in it and so is the same for every
    	// test.
    	if (Part == 0)
    		return getModelSoundFilePathPart0(QuestionID);
    	else
    		return getModelQuestionSoundFilePath(QuestionID);
    }
    
    //Part 0
    private String getModelSoundFilePathPart0(String QuestionID){
        String id = TestID.replaceAll("\\s+","");
        return GlobalVars.gTestDataFolder + id +"_"+QuestionID +".mp3";
    }
    //Other parts
    private String getModelQuestionSoundFilePath(String QuestionID){
        return GlobalVars.gTestDataFolder + QuestionID +".mp3";
    }
    
    public String getModelSoundFileName(int Part, String QuestionID) {
    	
    	// Same naming as getModelSoundFilePath without the folder prefix.
    	if (Part == 0)
    		return getModelSoundFileNamePart0(QuestionID);
    	else
    		return getModelQuestionSoundFileName(QuestionID);
    }
    
    //Part 0
    private String getModelSoundFileNamePart0(String QuestionID){
        String id = TestID.replaceAll("\\s+","");
        return id +"_"+QuestionID +".mp3";
    }
    //Other parts
    private String getModelQuestionSoundFileName(String QuestionID){
        return QuestionID +".mp3";
    }
    
    
    //Get the local model script file path
    public String getModelTextFilePath(int Part, String QuestionID) {
    	
    	if (Part == 0)
    		return getModelTextFilePathPart0(QuestionID);
    	else
    		return getModelQuestionTextFilePath(QuestionID);
    }    
    
    //get the answer script
    public String getAnswerScripts(int Part, String QuestionID){
    	// Both branches parse the file the matching getModelTextFilePath branch would name.
    	if (Part == 0)
    		return getModelScriptPart0(QuestionID);
    	else
    		return getModelScript(QuestionID);
    	
    }
    
    //Part 0
    private String getModelTextFilePathPart0(String QuestionID){
        String id = TestID.replaceAll("\\s+","");
        return GlobalVars.gTestDataFolder + id +"_" + QuestionID+".txt";
    }
    //Other parts
    private String getModelQuestionTextFilePath(String QuestionID){
        return GlobalVars.gTestDataFolder + QuestionID+".txt";
    }
    
  //Get the local model script file name only
    public String getModelTextFileName(int Part, String QuestionID) {
    	
    	if (Part == 0)
    		return getModelTextFileNamePart0(QuestionID);
    	else
    		return getModelQuestionTextFileName(QuestionID);
    }    
    
    //Part 0
    private String getModelTextFileNamePart0(String QuestionID){
        String id = TestID.replaceAll("\\s+","");
        return id +"_" + QuestionID+".txt";
    }
    //Other parts
    private String getModelQuestionTextFileName(String QuestionID){
        return QuestionID+".txt";
    }
    
    //Returns the script after the first line, or the first line if nothing follows it
    private String getModelScriptPart0(String QuestionID){
        String fileName = getModelTextFilePath(0, QuestionID);
        StringBuilder buf = new StringBuilder();
        String firstLine = "";
        BufferedReader in;
        
        try {
        	File f  = new File( fileName);
            in = new BufferedReader(new FileReader(f),8192);
            String str;
            int lineNum = 0;
            // The first line is held apart from the rest, which is collected with a newline after
            // each line.
            while ((str = in.readLine()) != null) {
            	lineNum++;
            	if (lineNum == 1){
            		firstLine = str;
            	}
            	else{
            		buf.append( str);
            		buf.append( "\n");
            	}
            }
            in.close();

        }	    
	    catch(IOException ioe) {
        }
	    catch(Exception e) {
	    }
        // Trimming drops the trailing newline. Lines "Title","Answer" return "Answer"; a single
        // line "Answer" returns "Answer"; a missing file returns "".
        String ret = buf.toString().trim();
        if (ret.length() == 0)
        	ret = firstLine;
        return ret;
    	
    }
    
    //Returns the script after the first line, or the first line if nothing follows it
    private String getModelScript(String QuestionID){
        // Same parsing as the Part 0 reader, but the path has no test ID prefix.
        String fileName = getModelQuestionTextFilePath(QuestionID);
        StringBuilder buf = new StringBuilder();
        String firstLine = "";
        BufferedReader in;
        
        try {
        	File f  = new File( fileName);
            in = new BufferedReader(new FileReader(f),8192);
            String str;
            int lineNum = 0;
            while ((str = in.readLine()) != null) {
            	lineNum++;
            	if (lineNum == 1){
            		firstLine = str;
            	}
            	else{
            		buf.append( str);
            		buf.append( "\n");
            	}
            }
            in.close();

        }	    
	    catch(IOException ioe) {
        }
	    catch(Exception e) {
	    }
        String ret = buf.toString().trim();
        if (ret.length() == 0)
        	ret = firstLine;
        return ret;
    	
    }
    
    
    
    
	

}
