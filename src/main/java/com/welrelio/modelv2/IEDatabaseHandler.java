/*
 * Manages a prebuilt SQLite database that ships in the app's assets, is copied into the databases
 * folder, and is then read and written through one SQLiteOpenHelper. createDataBase decides at
 * startup whether to copy the asset. It compares the integer in the IEVersion table rather than
 * the helper's own version, and it stamps MY_DB_VERSION after each copy. Each query method opens a
 * helper connection, runs its statements and closes it at the end, so no connection is kept
 * between calls. Readers fall back to 0, an empty string or a partly filled list when rows are
 * missing or a query fails, and many writers catch and drop their errors. The bulk update...DB
 * writers take lists of the same element types that the matching readers return.
 */
package com.welrelio.modelv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.welrelio.iespeaking2.GlobalVars;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class IEDatabaseHandler extends SQLiteOpenHelper
{
	/**
	 * Passed to SQLiteOpenHelper only. onCreate and onUpgrade are empty, so changes to the data
	 * are handled by replacing the whole file and checking the Version column of IEVersion
	 * instead.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "iespeaking.sqlite";
	// The files in the app's databases folder, where the helper opens DATABASE_NAME
	private final String DATA_PATH;
	/**
	 * Target of copyFile4Update, which writes a byte copy of the live database here.
	 */
	private final String OLD_DATA_PATH;
	/**
	 * Only checked for existence by checkOldVersionDataBaseExist; nothing in this class opens it.
	 */
	private final String OLD_VERSION_DATA_PATH;
	/**
	 * Written into IEVersion after each asset copy, and also the minimum stored version
	 * isDatabaseVersionOK accepts. Raising it makes createDataBase replace any file stamped lower
	 * on the next start.
	 */
	private static final int MY_DB_VERSION = 31;
	

	
	/**
	 * Needed after construction only to open the bundled asset in copyDataBase.
	 */
	private final Context myContext;
 
    /**
     * Only works out paths; no file is opened or copied until createDataBase or a query method
     * runs.
     */
    public IEDatabaseHandler(Context context)
    {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    	this.myContext = context;
    	// getDatabasePath resolves names inside the app's private databases folder, the same place
    	// the helper opens DATABASE_NAME, so the raw file copy and the helper connection act on
    	// one file.
    	DATA_PATH = context.getDatabasePath(DATABASE_NAME).getPath();
    	OLD_DATA_PATH = context.getDatabasePath("iespeaking_old.sqlite").getPath();
    	OLD_VERSION_DATA_PATH = context.getDatabasePath("iespeaking.s3db").getPath();
    }

    // Not used: the database is copied from the assets
    @Override
    public void onCreate(SQLiteDatabase db) { }

    // Not used
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    
	// These functions are called to update database version to
	// the later version of DB
    
    public void updateDBVersion()
    {
    	// Stamps MY_DB_VERSION into every IEVersion row. createDataBase calls this right after
    	// copyDataBase so the fresh file is not copied again on the next start; any failure is
    	// ignored and leaves the old stamp.
    	try
    	{
    		SQLiteDatabase db = getWritableDatabase();
    		Cursor cursor = db.rawQuery("Update IEVersion set Version = " + String.valueOf(MY_DB_VERSION) + ";", null);
    		// rawQuery only prepares the UPDATE, and stepping the cursor with moveToFirst is what
    		// runs it, so this line cannot be dropped. The same pattern recurs in the update and
    		// mark methods below.
    		cursor.moveToFirst();
    		cursor.close();
    		db.close();
    	} catch (Exception e) {}
    }
    /**
     * Reads the integer stamp from IEVersion and returns 0 when the table is empty or missing or
     * the read fails, so a file without a usable stamp counts as older than any threshold.
     */
    public int getDBVersion()
    {
    	int s = 0;
    	
    	try
    	{
    		// we don't need writable db
    		SQLiteDatabase db = getReadableDatabase();
   		
    		String sql = "select Version from IEVersion;";
	    	Cursor c = db.rawQuery(sql, null);
	    	if (c.moveToFirst() ) {	    	
	    		try { s = c.getInt(0); } catch (Exception e) {}
	    	}
	    	c.close();
	    	db.close();
    	} catch (Exception e) { }
    	
    	return s;
    	
    }
    
    /**
     * Brings the installed database up to the bundled one at startup. With no file, it lets the
     * helper create an empty one, copies the asset over it and turns a copy failure into an Error.
     * With a file stamped below 27, it copies and returns; otherwise it copies only when
     * isDatabaseVersionOK fails. For example, a stamp of 20 takes the first branch, 28 takes the
     * second because 28 is below 31, and 31 keeps the file. Copy failures on an existing file are
     * ignored.
     */
    public void createDataBase() throws IOException
    {
    	/**
    	 * Creates a empty database on the system and rewrites it with your own database.
    	 * */
    	boolean dbExist = checkDataBaseExist();
		if(dbExist)
    	{
			// Check the version of the DB is the latest one, if not, need to update with new version of DB
			if (getDBVersion() < 27)
			{
				try 
				{
					copyDataBase();		
					updateDBVersion();
			    	// Returning here skips the isDatabaseVersionOK check below, which would reopen
			    	// the database to read the stamp that was just written.
			    	return;
				} catch (Exception e) { }  			
			} 
			
			// Reached for files stamped from 27 up to one below MY_DB_VERSION, and for current
			// files where the ietips lookup throws.
			if ( !isDatabaseVersionOK())
			{
				try 
				{
					copyDataBase();	
					
					updateDBVersion();
			    	
			    	
				} catch (Exception e) { }  	
			}
    	} else {
    		// by calling this method and empty database will be created into the default system path
    		// of your application so we are gonna be able to overwrite that database with our database (copy)
    		this.getReadableDatabase();
 			// getReadableDatabase above creates an empty file and its folder, and copyDataBase
 			// then overwrites that file with the asset. An empty helper-created file holds no
 			// tables, because onCreate does nothing, so a failed copy is raised as an Error rather
 			// than caught silently.
 			try {
 				copyDataBase();
 				updateDBVersion();
 			} catch (IOException e) {throw new Error("Error copying database");}    	
        }
    }
    

		
    /**
     * Reports only whether a file with the .s3db name exists in the databases folder; it does not
     * open or read it.
     */
    public boolean checkOldVersionDataBaseExist()
    {
    	File dbFile = new File(OLD_VERSION_DATA_PATH);
    	return dbFile.exists();
    }
    
    
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    public boolean checkDataBaseExist()
    {

		// Tests only for the file's presence, not its contents, so a file the helper created empty
		// still counts as existing.
		File f = new File(DATA_PATH);
    	
		if ( f.exists()) return true; else return false;
    }
    
    /**
     * Overwrites DATA_PATH byte for byte with the asset of the same name. Every row in the
     * installed database, including practice flags and IEStats values, is replaced by the bundled
     * contents.
     */
    public void copyDataBase() throws IOException
    {
    	 
    	try
    	{
    		// Opening through the helper makes sure the databases folder and file exist before
    		// FileOutputStream opens the path. Closing it afterwards releases the helper's handle
    		// on the file being replaced. Errors here are ignored so that the copy is still
    		// attempted.
    		SQLiteDatabase dbr = this.getReadableDatabase();
    		if (dbr.isOpen()) dbr.close();
    	} catch (Exception e) {}
    	//Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(DATABASE_NAME);
 
    	// Path to the just created empty db
    	String outFileName = DATA_PATH;
 
    	// Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at end of stream, which ends the loop. Each pass writes only the bytes
    	// actually read, so the last, partly filled buffer adds no padding.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
 
    }
    
    
    /**
     * Copies the live database file byte for byte to OLD_DATA_PATH without going through the
     * helper. It returns 1 on success and -1 on any exception, such as a missing source file.
     */
    public int copyFile4Update()
    {
    	//Open the current db as the input stream
    	int ret = -1;
    	try
    	{
	    	InputStream myInput = new FileInputStream(DATA_PATH);
			 
	    	// Path of the backup copy
	    	String outFileName = OLD_DATA_PATH;
	 
	    	// Open the backup copy as the output stream
	    	OutputStream myOutput = new FileOutputStream(outFileName);
	 
	    	//transfer bytes from the inputfile to the outputfile
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	while ((length = myInput.read(buffer))>0){
	    		myOutput.write(buffer, 0, length);
	    	}
	 
	    	//Close the streams
	    	myOutput.flush();
	    	myOutput.close();
	    	myInput.close();
	    	return 1;
    	} 
    	catch (Exception e)	{	}
    	
    	return ret;
    }
    
    

    /**
     * Check if user has the latest version of our DB
     * @return true for the latest version, false for old version
     */
    public boolean isDatabaseVersionOK()
    {
    	// Starts true and is cleared when the stored stamp is below MY_DB_VERSION, or when the
    	// stamp is current but reading the 'play' tip throws. For example, stamp 30 gives false,
    	// and stamp 31 with a readable ietips table gives true.
    	boolean ret = true;
    	if (getDBVersion() < MY_DB_VERSION)
    	{
    		ret = false;
    	} else
    	{
 			try
    		{
 				getIETip("play");
    		} catch (Exception e ) { ret = false; }
    	}
    	
    	return ret;
    }
    
    
    /**
     * Replaces the installed file with the asset but, unlike createDataBase, does not call
     * updateDBVersion, so the stamp is whatever the asset's IEVersion row holds. Copy errors are
     * ignored.
     */
    public void updateDatabase()
    {
    	try
    	{
			copyDataBase();
		} catch (Exception e) { }		
    }
    
    
	/**
	 * Builds one IETopic per Part 1 topic with its question count and how many of its questions
	 * are marked done, enabled topics first.
	 */
	public ArrayList<IETopic> getListOfPart1Topics()
	{
		ArrayList<IETopic> ret = new ArrayList<IETopic>();
		SQLiteDatabase db = this.getReadableDatabase();

        String query = "select s.TopicID, Topic, NumQuestions, num, Enabled from Session1Topics s ";
        // The subquery counts done questions per topic. The left join keeps topics with none done;
        // their num is NULL and reads back as 0 through getInt. For example, a topic with 3 of its
        // questions done gets NumDone 3.
        query += "left join (Select TopicID, count(*) as num From Questions Where DonePractising=1 Group by TopicID) a on s.TopicID=a.TopicID ";
        // These two topic names are filtered out by value, so they never appear in the list.
        query += " WHERE Topic != 'Unused' and Topic != '1Follow-Ups' ORDER BY s.Enabled DESC;";

        // A query or read error stops filling, but the topics gathered so far are still returned
        // and the database is still closed.
        try {
            Cursor c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                do {
                    IETopic topic = new IETopic();

                    topic.TopicID = c.getInt(0);
                    topic.Topic = c.getString(1);
                    topic.NumQuestions = c.getInt(2);
                    topic.NumDone = c.getInt(3);
                    topic.Enabled = c.getInt(4);

                    ret.add(topic);
                } while (c.moveToNext());
            }
            c.close();

        } catch (Exception e) {
        }
        db.close();
        return ret;
    }
	
	/**
	 * Works like getListOfPart1Topics but for cue-card topics. NumQuestions is the topic's
	 * Session3 row count and NumDone is how many of those rows have DonePractising=1, both
	 * computed in one grouped subquery. For example, 5 questions with 2 done give 5 and 2, and a
	 * topic with no Session3 rows gets 0 and 0.
	 */
	public ArrayList<IETopic> getListOfPart3Topics()
	{
		ArrayList<IETopic> ret = new ArrayList<IETopic>();
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT s.TopicID, Topic, num, numdone, Enabled from CueCardTopics s ";
		query = query + " left join (SELECT topicid, count(*) as num, sum(case when DonePractising=1 then 1 else 0 end) as numdone ";
		query = query + "From Session3 Group by TopicID) a on s.TopicID=a.TopicID ORDER BY s.Enabled DESC;";

		try
		{
			Cursor c = db.rawQuery(query, null);
			if (c.moveToFirst() ) {
				do
				{
					IETopic topic = new IETopic();
					topic.TopicID = c.getInt(0);
					topic.Topic = c.getString(1);
					topic.NumQuestions = c.getInt(2);
					topic.NumDone = c.getInt(3);
					topic.Enabled = c.getInt(4);
					ret.add(topic);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) { }
		db.close();
		return ret;
	}
	
	/**
	 * Lists every cue card with its topic name, enabled cards first. The left join keeps cards
	 * whose TopicID has no CueCardTopics row, and their TopicName comes back null. Card text is
	 * handed to setEncCueCardText as stored.
	 */
	public ArrayList<IECueCard> getListOfCueCards()
	{
		ArrayList<IECueCard> ret = new ArrayList<IECueCard>();
	
		String query = "SELECT CueCardID, CueCard, DonePractising, CueCardName, c.TopicID, Topic, c.Enabled From CueCards c ";
		query = query + "Left Join CueCardTopics t on c.TopicID=t.TopicID  " ;
		query = query + "order by c.Enabled DESC;";
		
		SQLiteDatabase db = this.getReadableDatabase();
		try
		{
			Cursor c = db.rawQuery(query, null);
			if (c.moveToFirst() ) {
				do
				{
					IECueCard card = new IECueCard();
					card.CueCardID = c.getInt(0);
					card.setEncCueCardText( c.getString(1));
					card.DonePractising = c.getInt(2);
					card.CueCardName = c.getString(3);
					card.CueCardTopicID = c.getInt(4);
					card.TopicName = c.getString(5);
					card.Enabled = c.getInt(6);
					ret.add(card);
					
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) { }
		
		db.close();
		return ret;
	}
	
	/**
	 * Returns finished tests with their start and end times parsed using
	 * GlobalVars.gSQLDateTimeFormat. A null, empty or unparseable time leaves that field as IETest
	 * sets it by default, and the test is still listed.
	 */
	public ArrayList<IETest> getListOfDoneTests()
	{
		ArrayList<IETest> ret = new ArrayList<IETest>();
		 
		SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat, Locale.getDefault());
		
		SQLiteDatabase db = this.getReadableDatabase();
		try
		{
			String sql = "SELECT TestID, DonePractising, DoneTime, StartTime FROM Tests WHERE DonePractising=1;";
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() ) {
				do
				{
					IETest test = new IETest();
					test.TestID = c.getString(0);
					// The DonePractising column is stored in the field named DoneProcessing.
					test.DoneProcessing = c.getInt(1);
					String sDone = c.getString(2);
					if (sDone == null) sDone = "";
					try{
						if (sDone.length() > 0) test.TestEndTime = sd.parse(sDone);
					} catch (Exception e) {}
					
					String sStart = c.getString(3);
					if (sStart == null) sStart = "";
					try{
						if (sStart.length() > 0) test.TestTime = sd.parse(sStart);
					} catch (Exception e) {}

					ret.add(test);
					
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) { }
		
		db.close();
		return ret;

	}
	

	/**
	 * Returns TestIDs as strings, the list type updateTestEnabledDB accepts.
	 */
	public ArrayList<String> getListOfTestsEnabled()
	{
		 ArrayList<String> ret = new ArrayList<String>();

		
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT TestID FROM Tests WHERE Enabled=1;";
		try
	    {
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() ) {
				do
				{
					String id = c.getString(0);
					ret.add(id);	
				} while (c.moveToNext());
			}
			c.close();
	    } catch (Exception e) { }
			
	    db.close();
	    return(ret);
	}
	
	/**
	 * Returns enabled Part 1 topic IDs, the list type updateP1TopicsEnabledDB takes.
	 */
	public ArrayList<Integer> getListOfPart1TopicsEnabled()
	{
		ArrayList<Integer> ret = new ArrayList<Integer>();

		
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select TopicID from Session1Topics Where Enabled=1;";
		try
	    {
			Cursor c = db.rawQuery(query, null);
			if (c.moveToFirst() ) {
				do
				{
					int id = c.getInt(0);
					ret.add(id);
					
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) { }
		db.close();
		return ret;
	}
	
	/**
	 * Same as the Part 1 version but for CueCardTopics; the list type matches
	 * updateP3TopicsEnabledDB.
	 */
	public ArrayList<Integer> getListOfPart3TopicsEnabled()
	{
		 ArrayList<Integer> ret = new ArrayList<Integer>();
		
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT TopicID from CueCardTopics WHERE Enabled=1; ";
		try
		{
			Cursor c = db.rawQuery(query, null);
			if (c.moveToFirst() ) {
				do
				{
					int id = c.getInt(0);
					ret.add(id);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) { }
		
		db.close();
		return ret;
	}
	
	/**
	 * Returns enabled cue card IDs, the list type updateCueCardsEnabledDB takes.
	 */
	public ArrayList<Integer> getListOfCueCardsEnabled()
	{
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		String query = "Select CueCardID FROM CueCards Where Enabled = 1;";
		
		SQLiteDatabase db = this.getReadableDatabase();
		try
		{
			Cursor c = db.rawQuery(query, null);
			if (c.moveToFirst() ) {
				do
				{
					int id = c.getInt(0);
					ret.add(id);
					
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) { }
		
		db.close();
		return ret;
	}
	

	
	/**
	 * Lists all tests, enabled ones first and then by name. Part1Description goes into TestTopic1
	 * and Part2Description into CueCardName. Unlike getTest and getListOfDoneTests, no times are
	 * read here.
	 */
	public ArrayList<IETest> getListOfTests()
	{
		 ArrayList<IETest> ret = new ArrayList<IETest>();
		 		
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "Select TestID, TestName, Part1Description, Part2Description, Enabled, DonePractising ";
		sql += "From Tests Order By Enabled DESC, TestName;";
		
		try
	    {
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() ) {
				do
				{
					IETest test = new IETest();
					test.TestID = c.getString(0);
					test.TestName = c.getString(1);
					test.TestTopic1 = c.getString(2);
					test.CueCardName = c.getString(3);
					test.Enabled = c.getInt(4);
					test.DoneProcessing = c.getInt(5);
					ret.add(test);
				} while (c.moveToNext());
			}
			c.close();
	    } catch (Exception e) { }
		
		db.close();
		return ret;
	}
	
	/**
	 * Loads one test by ID through a bound parameter. When no row matches or the query fails, the
	 * freshly constructed IETest is returned unchanged rather than null.
	 */
	public IETest getTest(String testID)
	{
		IETest test = new IETest();

		SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat, Locale.getDefault());
		
		SQLiteDatabase db = this.getReadableDatabase();
		try
	   {	
			Cursor c = db.rawQuery("SELECT TestID, DonePractising, DoneTime, StartTime, Enabled, TestName FROM Tests" +
					" WHERE TestID=?;", new String[] { String.valueOf(testID) });
			if (c.moveToFirst() ) {
  				test.TestID = c.getString(0);
				test.DoneProcessing = c.getInt(1);
				String sDone = c.getString(2);
				if (sDone == null) sDone = "";
				try{
					if (sDone.length() > 0) test.TestEndTime = sd.parse(sDone);
				} catch (Exception e) {}
					
				String sStart = c.getString(3);
				if (sStart == null) sStart = "";
				try{
					if (sStart.length() > 0) test.TestTime = sd.parse(sStart);
				} catch (Exception e) {}
				test.Enabled = c.getInt(4);
				test.TestName = c.getString(5);
			}
			c.close();
	    } catch (Exception e) { }
		
		db.close();
		return test;
	}
	
	/**
	 * Returns the Part 1 questions of one topic, with topicID concatenated into the SQL as its
	 * decimal string.
	 */
	public ArrayList<IEQuestion> getQuestionsOfTopic1(int topicID)
	{
		 ArrayList<IEQuestion> ret = new ArrayList<IEQuestion>();
		//Get all session 1 questions from DB

		
		SQLiteDatabase db = this.getReadableDatabase();
		 
		try
	    {	
			Cursor c = db.rawQuery("SELECT ID, Question, TimeToAnswer, DonePractising From Questions WHERE TopicID=" + 
					String.valueOf(topicID), null);
			if (c.moveToFirst() ) {
	    		do
	    		{
	    			IEQuestion q = new IEQuestion();
	    			
	    			q.ID = c.getInt(0);
	    			q.setEncryptedQuestionText(c.getString(1));
	    			q.MaxTimeAllowed = c.getInt(2);
	    			q.DonePractising = c.getInt(3);
	    			// Questions has no Section column, so the part is set here;
	    			// getQuestionsOfTopic3 sets 3 the same way.
	    			q.Section = 1;
	    			ret.add(q);
	    		} while (c.moveToNext());
	    	}
			c.close();
	    } catch (Exception e) { }
		
		db.close();
		return ret;
	}
	
	/**
	 * Part 3 counterpart of getQuestionsOfTopic1. It reads Session3, whose ID and time columns are
	 * named QuestionID and Time2Answer.
	 */
	public ArrayList<IEQuestion> getQuestionsOfTopic3(int topicID)
	{
		ArrayList<IEQuestion> ret = new ArrayList<IEQuestion>();
		//Get all session 3 questions from DB
		SQLiteDatabase db = this.getReadableDatabase();
		try
		{	
			Cursor c = db.rawQuery("SELECT QuestionID, Question, Time2Answer, DonePractising From Session3 WHERE TopicID=" + 
					String.valueOf(topicID), null);
			if (c.moveToFirst() ) {
	    		do {
	    			IEQuestion q = new IEQuestion();
	    			
	    			q.ID = c.getInt(0);
	    			q.setEncryptedQuestionText(c.getString(1));
	    			q.MaxTimeAllowed = c.getInt(2);
	    			q.DonePractising = c.getInt(3);
	    			q.Section = 3;
	    			ret.add(q);
	    		} while (c.moveToNext());
	    	}
			c.close();
		} catch (Exception e) { }
		
		db.close();
		return ret;

	}
	
	
	/**
	 * Loads a test's questions in QuestionIndex order, skipping rows with a negative Part, and
	 * parses AskedWhen and DoneWhen the way getTest parses its times. ID comes from _ID, the key
	 * that updateTEstQuestionAskedWhen, updateTEstQuestionDone and updateTestQuestionsDoneDB match
	 * on.
	 */
	public ArrayList<IEQuestion>  getQuestionsOfTest(String testID)
	{
		ArrayList<IEQuestion> ret = new ArrayList<IEQuestion>();
		SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat, Locale.getDefault());
		
		SQLiteDatabase db = this.getReadableDatabase();
	   	try
	   {	
			Cursor c = db.rawQuery("SELECT QuestionText, QuestionIndex, MaxTimeAllowed, DonePractising, _ID, Part, AskedWhen, DoneWhen" +
					" FROM TestDetails WHERE TestID=? AND Part>=0 Order By QuestionIndex;", new String[] { String.valueOf(testID) });
			int index = 0;
			if (c.moveToFirst() ) {
	    		do
	    		{
	    			// QuestionIndex is renumbered from the row position, so the stored column only
	    			// sets the order. For example, stored indexes 2, 5 and 9 become 1, 2 and 3.
	    			index += 1;
	    			IEQuestion q = new IEQuestion();
	    			
	    			q.setEncryptedQuestionText(c.getString(0));
	    			q.QuestionIndex = index;
	    			q.MaxTimeAllowed = c.getInt(2);
	    			q.DonePractising = c.getInt(3);
	    			q.ID = c.getInt(4);
	    			q.Section = c.getInt(5);
					
					String sAsked = c.getString(6);
					if (sAsked == null) sAsked = "";
					try{
						if (sAsked.length() > 0) q.AskedWhen = sd.parse(sAsked);
					} catch (Exception e) {}
					
					String sDoneWhen = c.getString(7);
					if (sDoneWhen == null) sDoneWhen = "";
					try{
						if (sDoneWhen.length() > 0) q.DoneWhen = sd.parse(sDoneWhen);
					} catch (Exception e) {}
					
	    			ret.add(q);
	    		} while (c.moveToNext());
	    	}
			c.close();
		} catch (Exception e) { }	
		db.close();
		return ret;
	}
	
	/**
	 * Runs the same query shape as getQuestionsOfTest, except that ID comes from QuestionID rather
	 * than _ID, so the IDs it returns are not the _ID key the test-question update methods match.
	 * It has no try block, so query or read errors propagate to the caller.
	 */
	public ArrayList<IEQuestion> getQuestionsOfTestSample(String testID)
	{
		 ArrayList<IEQuestion> ret = new ArrayList<IEQuestion>();
		 SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat, Locale.getDefault());
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT QuestionText, QuestionIndex, MaxTimeAllowed, DonePractising, QuestionID, Part, AskedWhen, DoneWhen" +
					" FROM TestDetails WHERE TestID=? AND Part>=0 Order By QuestionIndex;", new String[] { String.valueOf(testID) });
		int index = 0;
		if (c.moveToFirst() ) {
	    	do
	    	{
	    		index += 1;
	    		IEQuestion q = new IEQuestion();
	    			
	    		q.setEncryptedQuestionText(c.getString(0));
	    		q.QuestionIndex = index;
	    		q.MaxTimeAllowed = c.getInt(2);
	    		q.DonePractising = c.getInt(3);
	    		q.ID = c.getInt(4);
	    		q.Section = c.getInt(5);
					
				String sAsked = c.getString(6);
				if (sAsked == null) sAsked = "";
				try{
					if (sAsked.length() > 0) q.AskedWhen = sd.parse(sAsked);
				} catch (Exception e) {}
					
				String sDoneWhen = c.getString(7);
				if (sDoneWhen == null) sDoneWhen = "";
				try{
					if (sDoneWhen.length() > 0) q.DoneWhen = sd.parse(sDoneWhen);
				} catch (Exception e) {}
					
	    		ret.add(q);
	    	} while (c.moveToNext());
	    }
		c.close();
		db.close();
		return ret;
	}
	
	// update Time When question was asked to test
	public void updateTEstQuestionAskedWhen(int ID)
	{
		// Stamps the question's AskedWhen with SQLite's current local time as text, so the
		// database's clock is used rather than a Java Date.
		SQLiteDatabase db = this.getWritableDatabase();
		try { 
			Cursor cursor = db.rawQuery("UPDATE TestDetails SET AskedWhen=" +
					"datetime('now', 'localtime')" +
					" WHERE _ID=" + String.valueOf(ID) + ";", null);
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }
		
		db.close();

	}
	// update Time When test question is answered
	public void updateTEstQuestionDone(IEQuestion q)
	{
	   // Writes the question's own AskedWhen and DoneWhen and marks it done. Both dates are
	   // formatted before the try, so a null AskedWhen or DoneWhen throws to the caller. The
	   // formatter here uses the default locale implicitly.
	   SQLiteDatabase db = this.getWritableDatabase();
	   SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat);
	   String asked = sd.format(q.AskedWhen);
	   String donewhen = sd.format(q.DoneWhen);
		
		try { 
			Cursor cursor = db.rawQuery("UPDATE TestDetails SET AskedWhen='" + asked + "', DoneWhen='" + donewhen +
					"', DonePractising=1" +
				" WHERE _ID=" + String.valueOf(q.ID) + ";", null);
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }
		
		db.close();

	}

	// Update Time For question when it's answered and mark done
	public void updateTestQuestionDoneWhen(int ID)
	{
		// Marks the question done and records SQLite's local time as DoneWhen, leaving AskedWhen
		// as it was.
		SQLiteDatabase db = this.getWritableDatabase();
		try { 
			Cursor cursor = db.rawQuery("UPDATE TestDetails SET DoneWhen=" +
					"datetime('now', 'localtime')"  + ", DonePractising=1" +
					" WHERE _ID=" + String.valueOf(ID) + ";", null);
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }	
		db.close();

	}
	
	// mark a test is finished
	public void markTestDonePractising(String TestID)
	{
		// Marks the test done with DoneTime taken from SQLite's local clock. StartTime is left for
		// markTestStartTime to set.
		SQLiteDatabase db = this.getWritableDatabase();
		try { 
			Cursor cursor = db.rawQuery("UPDATE Tests SET DonePractising=" + String.valueOf(1) +
					", DoneTime=" +
					"datetime('now', 'localtime')"  +
					" WHERE TestID=?;", new String[] { String.valueOf(TestID) });
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }	
	
	    db.close();
		
	}

	
	// mark a test is finished
	public void markTestDonePractising(IETest test)
	{
		// Writes the caller's own start and end times instead of the database clock. TestTime and
		// TestEndTime must both be non-null, since they are formatted before the try.
		SQLiteDatabase db = this.getWritableDatabase();
		SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat);
		String startTime = sd.format(test.TestTime);
 	    String endTime = sd.format(test.TestEndTime);
		
		try { 
			Cursor cursor = db.rawQuery("UPDATE Tests SET DonePractising=" + String.valueOf(1) +
					", DoneTime='" + endTime + "'"  +
					", StartTime='" + startTime + "'"  +
					" WHERE TestID=?;", new String[] { String.valueOf(test.TestID) });
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }	
	
	    db.close();
		
	}

	
	// Mark a time when test starts
	public void markTestStartTime(String TestID)
	{
		// Records the start time from SQLite's local clock, the same way the String overload of
		// markTestDonePractising records DoneTime.
		SQLiteDatabase db = this.getWritableDatabase();
		try { 
			Cursor cursor = db.rawQuery("UPDATE Tests SET StartTime=" +
					"datetime('now', 'localtime')" +
					" WHERE TestID=?;", new String[] { String.valueOf(TestID) });
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }	
	
	    db.close();

	}
		
	/**
	 * Marks one Part 1 question done by ID; the IEQuestion overload below does the same with q.ID.
	 */
	public void markQuestion1DonePractising(int QuestionID)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try { 
			Cursor cursor = db.rawQuery("UPDATE Questions SET DonePractising=1 WHERE ID=" + 
					String.valueOf(QuestionID) + ";", null);
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }
	    db.close();
	}
	
	public void markQuestion1DonePractising(IEQuestion q)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try { 
			Cursor cursor = db.rawQuery("UPDATE Questions SET DonePractising=1 " +
					 "WHERE ID=" + 
					String.valueOf(q.ID) + ";", null);
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }
	    db.close();
	}
	
	/**
	 * Part 3 counterpart, matching Session3 rows by QuestionID.
	 */
	public void markQuestion3DonePractising(int QuestionID)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try { 
			Cursor cursor = db.rawQuery("UPDATE Session3 SET DonePractising=1 WHERE QuestionID=" + 
					String.valueOf(QuestionID) + ";", null);
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }
	    db.close();
	}
	
	public void markQuestion3DonePractising(IEQuestion q)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try { 
			Cursor cursor = db.rawQuery("UPDATE Session3 SET DonePractising=1 WHERE QuestionID=" + 
					String.valueOf(q.ID) + ";", null);
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }
	    db.close();
	}
	
	/**
	 * Sets DonePractising only; unlike updateCueCardsDoneDB, it leaves Enabled untouched.
	 */
	public void markCueCardDonePractising(int CueCardID)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try { 
			Cursor cursor = db.rawQuery("UPDATE CueCards SET DonePractising=1 WHERE CueCardID=" + 
					String.valueOf(CueCardID) + ";", null);
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }
	    db.close();
	}
	
	public void markCueCardDonePractising(IECueCard c)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try { 
			Cursor cursor = db.rawQuery("UPDATE CueCards SET DonePractising=1 WHERE CueCardID=" + 
					String.valueOf(c.CueCardID) + ";", null);
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }
	    db.close();
	}
	
	
	/**
	 * Sets OldDBUpdated on every IEVersion row; isOldDBUpdated reads it back.
	 */
	public void markOldDBUpdated()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try { 
			Cursor cursor = db.rawQuery("UPDATE IEVersion SET OldDBUpdated=1;", null);
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }
	    db.close();		
		
	}
	
	/**
	 * Returns true only when the first IEVersion row holds exactly 1; a missing row, a NULL or any
	 * other value gives false.
	 */
	public boolean isOldDBUpdated()
	{
		boolean ret = false;		
		SQLiteDatabase db = this.getReadableDatabase();
		try
	    {
			Cursor c = db.rawQuery("SELECT OldDBUpdated From IEVersion;", null);
			if (c.moveToFirst())
			{	
				if (c.getInt(0) == 1) ret = true;
			} 
			c.close();
	    } catch (Exception e) { }	
		db.close();
		return ret;
	}
	
	/**
	 * Clears every DonePractising flag in the five progress tables and leaves Enabled flags, tips
	 * and IEStats alone. The statements run one by one without a transaction, so a failure skips
	 * the remaining ones but keeps those already run.
	 */
	public void newSession()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try
	    {	
			String query1 = "UPDATE CueCards SET DonePractising=0;";
			db.execSQL(query1);
			String query2 = "UPDATE Session3 SET DonePractising=0;";
			db.execSQL(query2);
			String query3 = "UPDATE Questions SET DonePractising=0;";
			db.execSQL(query3);
			String query4 = "UPDATE TestDetails SET DonePractising=0;";
			db.execSQL(query4);
			String query5 = "UPDATE Tests SET DonePractising=0;";
			db.execSQL(query5);
	    } catch (Exception e) { }
		
		db.close();
	}
	
	/**
	 * Returns the tip's shown count, or a tip with count 0 when no row matches. The query and the
	 * close are both inside the catch, so errors also yield the default.
	 */
	public IETip getIETip(String tipName)
	{
		IETip tip = new IETip(tipName, 0);
		try
	    {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT tipname, shown from ietips WHERE tipname=?;", new String[] { String.valueOf(tipName) });
			if (c.moveToFirst())
			{	
				 tip.TipName = c.getString(0);
				 tip.Shown	= c.getInt(1);
			} 
			c.close();
			db.close();
	    } catch (Exception e) { }
		return tip;
	}
	
	public void markTipShown(String tipname, int times)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// REPLACE inserts a new row or, when the row conflicts on a unique key, deletes the old
		// row and inserts this one, so the count is overwritten rather than added to.
		String sql = "REPLACE INTO ietips(tipname, shown) VALUES(?," + String.valueOf(times) + ");";
		try { 
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(tipname) });
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) { }
	    db.close();
	}

	
	
	/**
	 * Returns IDs of cue cards marked done, the list type updateCueCardsDoneDB takes.
	 */
	public ArrayList<Integer> getListOfDoneCueCardIDs()
	{
		ArrayList<Integer> ret = new ArrayList<Integer>();
		String query = "SELECT CueCardID From CueCards WHERE DonePractising=1";
		SQLiteDatabase db = this.getReadableDatabase();
		try
	    {	
	    	Cursor c = db.rawQuery(query, null);
	    	if (c.moveToFirst() ) {
	    		do
	    		{
	    			int cardID = c.getInt(0);
	    			ret.add(cardID);
	    		} while (c.moveToNext());
	    	}
	    	c.close();
	    } catch (Exception e) { }
		
		db.close();
		return ret;
	}
	
	/**
	 * Only column 0 is read, giving the ID list type updateQuestion1DoneDB takes.
	 */
	public ArrayList<Integer> getDoneQuestion1IDs()
	{
		ArrayList<Integer> ret = new ArrayList<Integer>();
		SQLiteDatabase db = this.getReadableDatabase();
		try
	    {	
			Cursor c = db.rawQuery("SELECT ID, Question, TimeToAnswer, DonePractising From Questions WHERE DonePractising=1;", null);
			if (c.moveToFirst() ) {
	    		do
	    		{
	    		
	    			int id = c.getInt(0);
	    			ret.add(id);
	    		} while (c.moveToNext());
	    	}
			c.close();
	    } catch (Exception e) { }
		
		db.close();
		return ret;
	}
	
	/**
	 * Returns done Session3 question IDs, the list type updateQuestion3DoneDB takes.
	 */
	public ArrayList<Integer> getDoneQuestions3IDs()
	{
		ArrayList<Integer> ret = new ArrayList<Integer>();
		SQLiteDatabase db = this.getReadableDatabase();
		try
	    {	
	    	Cursor c = db.rawQuery("SELECT QuestionID From Session3 WHERE DonePractising=1;", null);
	    	if (c.moveToFirst() ) {
	    		do
	    		{
	    			ret.add(c.getInt(0));
	    		} while (c.moveToNext());
	    	}
	    	c.close();
	    } catch (Exception e) { }
		db.close();
		return ret;
	}
	
	/**
	 * Lists only rows with shown exactly 1, so a tip stored by markTipShown with a count of 2 is
	 * left out. The 'donotshowautoinfo' and 'disclaim' flags live in the same table and also
	 * appear here once set.
	 */
	public ArrayList<String> getIETipsShown()
	{
		ArrayList<String> ret = new ArrayList<String>();
		SQLiteDatabase db = this.getReadableDatabase();
		try
	    {	
			Cursor c = db.rawQuery("SELECT tipname from ietips WHERE shown=1;", null);
			if (c.moveToFirst())
			{	
				do
				{
					ret.add(c.getString(0)); 
				} while (c.moveToNext());
			}
			c.close();
	    } catch (Exception e) { }
		db.close();
		return ret;
	}
	
	/**
	 * Compiles the UPDATE once and reuses it for each ID, clearing the previous binding first.
	 * Each execute runs on its own, with no surrounding transaction. A failing ID is skipped
	 * without stopping the loop, and an empty list changes nothing.
	 */
	public void updateQuestion1DoneDB(ArrayList<Integer> questions)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "UPDATE Questions SET DonePractising=1 WHERE ID=?;";
		SQLiteStatement update = db.compileStatement(sql);

		for (Integer id : questions)
		{
			update.clearBindings();
			update.bindLong(1, id.intValue());
			try { update.execute(); } catch (Exception e) { }
		}
		db.close();
	}

	
	/**
	 * Enables the listed Part 1 topics with the same reused-statement loop as
	 * updateQuestion1DoneDB; it never disables a topic.
	 */
	public void updateP1TopicsEnabledDB(ArrayList<Integer> p1Topics)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "UPDATE Session1Topics SET Enabled=1 WHERE TopicID=?;";
		SQLiteStatement update = db.compileStatement(sql);
		
		for (Integer id : p1Topics)
		{
			update.clearBindings();
			update.bindLong(1, id.intValue());
			try { update.execute(); } catch (Exception e) { }
		}
		db.close();
	}
	
	/**
	 * Marks the listed Session3 questions done by QuestionID.
	 */
	public void updateQuestion3DoneDB(ArrayList<Integer> questions)
	{
		SQLiteDatabase db = this.getWritableDatabase();		
		String sql = "UPDATE Session3 SET DonePractising=1 WHERE QuestionID=?;";
		SQLiteStatement update = db.compileStatement(sql);

		for (Integer id : questions)
		{
			update.clearBindings();
			update.bindLong(1, id.intValue());
			
			try { update.execute(); } catch (Exception e) { }
		}
		db.close();
	}
	
	/**
	 * Enables the listed cue-card topics only; unlike enable1TopicCueCard, it leaves their cards
	 * as they are.
	 */
	public void updateP3TopicsEnabledDB(ArrayList<Integer> p3Topics)
	{
		SQLiteDatabase db = this.getWritableDatabase();	
		String sql = "UPDATE CueCardTopics SET Enabled=1 WHERE TopicID=?;";
		SQLiteStatement update = db.compileStatement(sql);

		for (Integer id : p3Topics)
		{
			update.clearBindings();
			update.bindLong(1, id.intValue());
			
			try { update.execute(); } catch (Exception e) { }
		}
		db.close();
	}
	
	/**
	 * Marks each listed card both done and enabled in one statement.
	 */
	public void updateCueCardsDoneDB(ArrayList<Integer> cuecards)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		String sql = "UPDATE CueCards SET DonePractising=1, Enabled=1 WHERE CueCardID=?;";
		SQLiteStatement update = db.compileStatement(sql);

		for (Integer id : cuecards)
		{
			update.clearBindings();
			update.bindLong(1, id.intValue());
			
			try { update.execute(); } catch (Exception e) { }
		}
		db.close();
	}
	
	public void updateCueCardsEnabledDB(ArrayList<Integer> cuecards)
	{
		SQLiteDatabase db = this.getWritableDatabase();	
		String sql = "UPDATE CueCards SET Enabled=1 WHERE CueCardID=?;";
		SQLiteStatement update = db.compileStatement(sql);
		
		for (Integer id : cuecards)
		{
			update.clearBindings();
			update.bindLong(1, id.intValue());	
			try { update.execute(); } catch (Exception e) { }
		}
		db.close();
	}
	
	/**
	 * Writes shown=1 for each name through REPLACE, so any existing count for that name is
	 * overwritten with 1.
	 */
	public void updateTipShownDB(ArrayList<String> tips)
	{
		SQLiteDatabase db = this.getWritableDatabase();		
		String sql = "REPLACE INTO ietips(tipname, shown) VALUES(?, 1);";
		SQLiteStatement update = db.compileStatement(sql);
		
		for (String tipName : tips)
		{
			update.clearBindings();
			update.bindString(1, tipName);	
			try { update.execute(); } catch (Exception e) { }
		}
		
		db.close();
	}

	
	/**
	 * Marks each listed test done and enabled, with its own times. Formatting happens outside the
	 * try, so a test with a null TestEndTime or TestTime throws, stops the loop and leaves later
	 * tests unwritten.
	 */
	public void updateTestDoneDB(ArrayList<IETest> tests)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat, Locale.getDefault());
		
		String sql = "Update Tests SET DonePractising=" + String.valueOf(1) + ", DoneTime=?, StartTime=?, Enabled=1 WHERE TestID=?;";
		SQLiteStatement update = db.compileStatement(sql);
		

		
		for (IETest test : tests)
		{
		 	String doneTime = sd.format(test.TestEndTime);
		 	
		 	String startTime = sd.format(test.TestTime);
		 	
			update.clearBindings();
			update.bindString(1, doneTime);
			update.bindString(2, startTime);
			update.bindString(3, test.TestID);
			try { update.execute(); } catch (Exception e) { }
		}
		db.close();
	}
	
	
	/**
	 * Enables each listed TestID, binding the strings as given.
	 */
	public void updateTestEnabledDB(ArrayList<String> tests)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat, Locale.getDefault());
		
		String sql = "Update Tests SET Enabled=1 WHERE TestID=?;";
		SQLiteStatement update = db.compileStatement(sql);
				
		for (String testid : tests)
		{
			update.clearBindings();
			update.bindString(1, testid);
			try { update.execute(); } catch (Exception e) { }
		}
		db.close();
		
	}
	
	
	/**
	 * Writes AskedWhen, DoneWhen and the done flag for each question by _ID, with the ID bound as
	 * a string. Formatting is inside the try here, so a question with a null date is skipped and
	 * the rest still run.
	 */
	public void updateTestQuestionsDoneDB(ArrayList<IEQuestion> questions)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat, Locale.getDefault());
		
		String sql = "Update TestDetails SET DonePractising=1, AskedWhen=?,DoneWhen=? WHERE _ID=?;";
		SQLiteStatement update = db.compileStatement(sql);
		
		for (IEQuestion q : questions)
		{
			try {
			 	String askWhen = sd.format(q.AskedWhen);
			 	
			 	String doneWhen = sd.format(q.DoneWhen);
			 	
				update.clearBindings();
				update.bindString(1, askWhen);
				update.bindString(2, doneWhen);
				update.bindString(3, String.valueOf(q.ID));
				update.execute();
			} catch (Exception e) { }
		}
		db.close();
	}

	
	
	/**
	 * Has no WHERE clause, so every Part 1 topic is enabled, including those getListOfPart1Topics
	 * hides by name.
	 */
	public void enableAllTopics1()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		String sql = "Update Session1Topics SET Enabled=" + String.valueOf(1);
		SQLiteStatement update = db.compileStatement(sql);

		try { update.execute(); } catch (Exception e) { }

		db.close();
	}
	
	/**
	 * Enables every cue card without touching their topics, while enableAllTopics3 touches topics
	 * only.
	 */
	public void enableAllCueCards()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		String sql = "Update CueCards SET Enabled=" + String.valueOf(1) + ";";
		SQLiteStatement update = db.compileStatement(sql);

		try { update.execute(); } catch (Exception e) { }

		db.close();
	}
	
	public void enableAllTopics3()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		String sql = "Update CueCardTopics SET Enabled=" + String.valueOf(1);
		SQLiteStatement update = db.compileStatement(sql);

		try { update.execute(); } catch (Exception e) { }

		db.close();
	}
	
	/**
	 * Enables every test in one statement.
	 */
	public void enableAllTests()
	{
		 SQLiteDatabase db = this.getWritableDatabase();
		
		String sql = "Update Tests SET Enabled=" + String.valueOf(1) + ";";
		SQLiteStatement update = db.compileStatement(sql);
		try { update.execute(); } catch (Exception e) { }
		db.close();
	}
	
	
	/**
	 * Stores the rated flag as the IEStats row 'AppRated', whose ValueInt the next method tests
	 * for 1.
	 */
	public void markAppReviewDone()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('AppRated', 1, 'Yes');";
		try {
			SQLiteStatement update = db.compileStatement(sql);
			update.execute();
		} catch (Exception e) { }
		db.close();
	}
	
	/**
	 * Returns true only when ValueInt is exactly 1; a missing row, a NULL or an error gives false.
	 */
	public boolean hasAppReviewed()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "select ValueInt from IEStats WHERE StatName='AppRated';";
		try 
		{
		Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
		c.close(); 
		} catch (Exception e) { }
		db.close();
		if (s != 1)
			return false;
		return true;
	}

	/**
	 * Reads the run counter from IEStats 'NumRun', 0 when absent. updateNumTimesAppHasRun
	 * overwrites it with whatever value it is given, and neither method adds to it.
	 */
	public int getNumTimesAppHasRun()
	{
		int s = 0;
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "select ValueInt from IEStats WHERE StatName='NumRun';";
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
			c.close();
			db.close();
		} catch (Exception e) { }
		return s;
	}
	
	public void updateNumTimesAppHasRun(int numTime)
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			// REPLACE removes any row that conflicts on a unique key before inserting, so
			// ValueChar, which is not named here, is not carried over from the old row.
			String sql = "REPLACE INTO IEStats(StatName, ValueInt) VALUES('NumRun', ?);";
			SQLiteStatement update = db.compileStatement(sql);

			update.clearBindings();
			update.bindLong(1, numTime);
			update.execute();
			db.close();
		} catch (Exception e) { }
		
	}
	
	/**
	 * Records the 'Topics1' purchase flag; hasTopic1sBought returns its ValueInt.
	 */
	public void Topics1Bought()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "REPLACE INTO IEStats(StatName, ValueInt) VALUES('Topics1', 1);";
		try {
			SQLiteStatement update = db.compileStatement(sql);
			update.execute();
		} catch (Exception e) { }
		db.close();
	}
	
	public void CueCardsBought()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "REPLACE INTO IEStats(StatName, ValueInt) VALUES('CueCards', 1);";
		try {
			SQLiteStatement update = db.compileStatement(sql);
			update.execute();
		} catch (Exception e) { }
		db.close();
	}
	
	public void TestsBought()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "REPLACE INTO IEStats(StatName, ValueInt) VALUES('Tests', 1);";
		try {
			SQLiteStatement update = db.compileStatement(sql);
			update.execute();
		} catch (Exception e) { }
		db.close();
	}
	
	/**
	 * Returns the raw ValueInt rather than a boolean: 1 after TestsBought, and 0 when no row
	 * exists or on error.
	 */
	public int hasTestsBought()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "select ValueInt from IEStats WHERE StatName='Tests';";
		try 
		{
		Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
		c.close(); 
		} catch (Exception e) { }
		db.close();
		return s;
	}
	
	public int hasTopic1sBought()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "select ValueInt from IEStats WHERE StatName='Topics1';";
		try 
		{
		Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
		c.close(); 
		} catch (Exception e) { }
		db.close();
		return s;
	}
	
	public int hasCueCardsBought()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "select ValueInt from IEStats WHERE StatName='CueCards';";
		try 
		{
		Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
		c.close(); 
		} catch (Exception e) { }	
		db.close();
		return s;
	}
	
	/**
	 * Counts Part 1 topics still disabled. A COUNT query always yields one row, so 0 means none,
	 * or that the query failed.
	 */
	public int getNumTopicPart1Locked()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "SELECT count(*) as Num from Session1Topics Where Enabled = 0;";
		try 
		{
		Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
		c.close(); 
		} catch (Exception e) { }
		db.close();
		return s;
	}
	
	/**
	 * Counts Part 1 questions that belong to disabled topics, using an IN subquery on
	 * Session1Topics.
	 */
	public int getNumQuestionsTopicPart1Locked()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "SELECT count(*) from Questions Where TopicID in (Select TopicID From Session1Topics Where Enabled=0);";
		try 
		{
		Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
		c.close(); 
		} catch (Exception e) { }
		db.close();
		return s;
	}
	
	public int getNumCueCardsLocked()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "SELECT count(*) as num from CueCards Where Enabled=0;";
		try 
		{
		Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
		c.close(); 
		} catch (Exception e) { }
		db.close();
		return s;		
	}
	
	/**
	 * Counts Session3 questions whose cue-card topic is disabled.
	 */
	public int getNumQuestionsPart3Locked()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "SELECT count(*) as num from Session3 Where TopicID in (Select TopicID From CueCardTopics Where Enabled=0);";
		try 
		{
		Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
		c.close(); 
		} catch (Exception e) { }
		db.close();
		return s;		
	}
	
	public int getNumTestsLocked()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "SELECT count(*) as num from Tests Where Enabled=0;";
		try 
		{
		Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
		c.close(); 
		} catch (Exception e) { }
		db.close();
		return s;		
	}
	
	/**
	 * Reads the counter stored under 'Clicks1', 0 when absent; setNumAdsClicksTopics1 overwrites
	 * it.
	 */
	public int getNumAdsClicksTopics1()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "select ValueInt from IEStats WHERE StatName='Clicks1';";
		try 
		{
		Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
		c.close(); 
		} catch (Exception e) { }
		db.close();
		return s;
	}
	
	public void setNumAdsClicksTopics1(int num)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "REPLACE INTO IEStats(StatName, ValueInt) VALUES('Clicks1', ?);";
		try
		{
			SQLiteStatement update = db.compileStatement(sql);

			update.clearBindings();
			update.bindLong(1, num);
			update.execute();
		} 
		catch (Exception e) { }
		db.close();
	}

	/**
	 * Enables at most one disabled Part 1 topic. The subquery has no ORDER BY, so which topic is
	 * picked follows SQLite's scan order. When no topic is disabled, nothing changes.
	 */
	public void enable1Topic1()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "Update Session1Topics SET Enabled=" + String.valueOf(1) + 
			" WHERE TopicID in (select TopicID from Session1Topics Where Enabled = 0 limit 1) ;";
		try 
		{
			SQLiteStatement update = db.compileStatement(sql);
			update.clearBindings();
			update.execute(); 
		} 
		catch (Exception e) { }
		db.close();
	}
	
	/**
	 * Same as enable1Topic1 but for up to five topics; for example, with three left disabled, all
	 * three are enabled.
	 */
	public void enable5Topics1()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "Update Session1Topics SET Enabled=" + String.valueOf(1) + 
			" WHERE TopicID in (select TopicID from Session1Topics Where Enabled = 0 limit 5) ;";
		try 
		{
			SQLiteStatement update = db.compileStatement(sql);
			update.clearBindings();
			update.execute(); 
		} 
		catch (Exception e) { }
		db.close();
	}
	
	
	/**
	 * Enables up to three disabled cue-card topics, then enables every card whose topic is
	 * enabled. The second statement covers all enabled topics, not just the three new ones, so
	 * cards of topics enabled through updateP3TopicsEnabledDB are also enabled. Each step's error
	 * is caught separately, so the card update runs even if the topic update fails.
	 */
	public void enable3Part3Topics()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "Update CueCardTopics SET Enabled=" + String.valueOf(1) + 
		" WHERE TopicID in (Select TopicID From CueCardTopics WHERE Enabled = 0 LIMIT 3);";
		try 
		{
			SQLiteStatement update = db.compileStatement(sql);
			update.clearBindings();
			update.execute(); 
		} catch (Exception e) { }
		
		String sql2 = "Update CueCards SET Enabled = " + String.valueOf(1) +
			" WHERE TopicID in (Select TopicID From CueCardTopics WHERE Enabled=1);";
		try
		{  
			SQLiteStatement update2 = db.compileStatement(sql2);
			update2.clearBindings();
			update2.execute(); 
		} 
		catch (Exception e) { }
		db.close();
	}
	
	/**
	 * Enables up to two disabled tests, picked in SQLite's scan order.
	 */
	public void enable2Tests()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "Update Tests SET Enabled=1 WHERE TestID in (Select TestID From Tests WHERE Enabled = 0 LIMIT 2);";
		try 
		{
			SQLiteStatement update = db.compileStatement(sql);
			update.clearBindings();
			update.execute(); 
		} catch (Exception e) { }
		db.close();
	}
		
	/**
	 * Reads the counter stored under 'Clicks2', 0 when absent; setNumAdsClicksCueCards overwrites
	 * it.
	 */
	public int getNumAdsClicksCueCards()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "select ValueInt from IEStats WHERE StatName='Clicks2';";
		try 
		{
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
			c.close(); 
		} 
		catch (Exception e) { }
		db.close();
		return s;
	}
	
	public void setNumAdsClicksCueCards(int num)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "REPLACE INTO IEStats(StatName, ValueInt) VALUES('Clicks2', ?);";
		try
		{
			SQLiteStatement update = db.compileStatement(sql);
			update.clearBindings();
			update.bindLong(1, num);
			update.execute();
		} catch (Exception e) { }
		db.close();
	}

	/**
	 * Enables one cue-card topic and all its cards as two separate statements without a
	 * transaction, so the card update still runs if the topic update fails.
	 */
	public void enable1TopicCueCard(int ID)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "Update CueCardTopics SET Enabled=" + String.valueOf(1) + " WHERE TopicID =?;";
		try 
		{
			SQLiteStatement update = db.compileStatement(sql);
			update.clearBindings();
			update.bindLong(1, ID);
			update.execute(); 
		} catch (Exception e) { }
		
		String sql2 = "Update CueCards SET Enabled = " + String.valueOf(1) +
				" WHERE TopicID = ?;";
		try
		{  
			SQLiteStatement update2 = db.compileStatement(sql2);
			update2.clearBindings();
			update2.bindLong(1, ID);
			update2.execute(); 
		} 
		catch (Exception e) { }
		
		db.close();
	}

	
	/**
	 * Returns one disabled cue-card topic ID, picked in scan order, or 0 when none is disabled or
	 * the query fails.
	 */
	public int get1DisabledTopicCueCardID()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "select TopicID from CueCardTopics WHERE Enabled=" + String.valueOf(0) + " LIMIT 1;";
		try 
		{
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
			c.close(); 
		} catch (Exception e) { }
		db.close();
		return s;
	}

	/**
	 * Sets the 'donotshowautoinfo' row in ietips to 1; NeedNotShowAutoDialogInfo reads it back.
	 */
	public void updateAutoDialogShownDB()
	{
		SQLiteDatabase db = this.getWritableDatabase();			
		try
		{
			String sql = "REPLACE INTO ietips(tipname, shown) VALUES('donotshowautoinfo', 1);";
			SQLiteStatement update = db.compileStatement(sql);
			update.execute();
		}
		catch (Exception e) { }
		db.close();
	}
	
	/**
	 * Returns that row's shown value as a raw int, 0 when the row is missing or the value is NULL.
	 */
	public int NeedNotShowAutoDialogInfo()
	{
		int ret = 0;
		SQLiteDatabase db = this.getReadableDatabase();
	    try
	    {	
	    	Cursor c = db.rawQuery("SELECT shown from ietips WHERE tipname='donotshowautoinfo';", null);
	    	if (c.moveToFirst())
	    	{	
	    		if (!c.isNull(0)) ret = c.getInt(0);
	    	}
	    	c.close();
	    } catch (Exception e) { }
		db.close();
		return ret;
	}
	
	
	/**
	 * Stores the flag as IEStats 'ChristShown' with ValueInt 1; the next method returns true only
	 * for that value.
	 */
	public void markChristmasGreetingShown()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('ChristShown', 1, 'Yes');";
		try {
			SQLiteStatement update = db.compileStatement(sql);
			update.execute();
		} catch (Exception e) { }
		db.close();
	}
	
	public boolean hasChristmasGreetingShown()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "select ValueInt from IEStats WHERE StatName='ChristShown';";
		try 
		{
		Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
		c.close(); 
		} catch (Exception e) { }
		db.close();
		if (s != 1)
			return false;
		return true;
	}
	
	/**
	 * Reads the 'disclaim' row of ietips, which updateModelAnswerDisclaim sets; returns 0 when the
	 * row is absent.
	 */
	public int NeedNotShowModelAnswerDisclaim()
	{
		int ret = 0;
		SQLiteDatabase db = this.getReadableDatabase();
	    try
	    {	
	    	Cursor c = db.rawQuery("SELECT shown from ietips WHERE tipname='disclaim';", null);
	    	if (c.moveToFirst())
	    	{	
	    		if (!c.isNull(0)) ret = c.getInt(0);
	    	}
	    	c.close();
	    } catch (Exception e) { }
		db.close();
		return ret;
	}
	
	public void updateModelAnswerDisclaim()
	{
		SQLiteDatabase db = this.getWritableDatabase();			
		try
		{
			String sql = "REPLACE INTO ietips(tipname, shown) VALUES('disclaim', 1);";
			SQLiteStatement update = db.compileStatement(sql);
			update.execute();
		}
		catch (Exception e) { }
		db.close();

	}
	
	/**
	 * Moves Part 3 QuestionIDs in TestDetails up by 5000. The QuestionID < 5000 condition makes a
	 * repeat run harmless: 12 becomes 5012 on the first run and is skipped on the second because
	 * 5012 is not below 5000. Zero and negative IDs are left alone. There is no try block, so
	 * errors reach the caller.
	 */
	public void updateDBVersion25()
	{
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("Update TestDetails SET QuestionID = QuestionID + 5000 Where " +
				"(Part=3) AND (QuestionID < 5000) AND (QuestionID>0);", null);
		cursor.moveToFirst();
		cursor.close();
		db.close();
	}
	
	/**
	 * Stores the username, display name and tag as three IEStats rows, each with ValueInt 1. A
	 * failing insert sets the result to false while the others still run, so some rows can be
	 * written and others not. String.valueOf turns a null argument into the text null.
	 */
	public boolean createUser(String UserDisplayName, String Tag, String Username)
	{
		boolean ret = true;
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('Username', 1, ?);";
		try {
			SQLiteStatement update = db.compileStatement(sql);
			update.bindString(1, String.valueOf(Username));
			update.execute();
		} catch (Exception e) { ret=false; }
		
		String sql2 = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('UserDisplayName', 1, ?);";
		try 
		{
			SQLiteStatement update = db.compileStatement(sql2);
			update.bindString(1, String.valueOf(UserDisplayName));
			update.execute();
		} catch (Exception e) { ret=false; }

		String sql3 = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('UserTag', 1, ?);";
		try 
		{
			SQLiteStatement update = db.compileStatement(sql3);
			update.bindString(1, String.valueOf(Tag));
			update.execute();
		} 
		catch (Exception e) { ret=false; }
		db.close();

		return ret;
	}
	
	/**
	 * Returns the stored username, or an empty string when no row exists, the value is NULL or the
	 * query fails.
	 */
	public String getUserName()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String ret = "";
		String sql = "select ValueChar from IEStats WHERE StatName='Username';";
		try 
		{
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) ret = c.getString(0);
			} 
			c.close(); 
		} 
		catch (Exception e) { }
		db.close();

		return ret;
	}
	
	/**
	 * Records acceptance as IEStats 'TOU' with ValueInt 1, the value hasTOUShown checks for.
	 */
	public void TOUAgreed()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('TOU', 1,'');";
		try {
			SQLiteStatement update = db.compileStatement(sql);
			update.execute();
		} catch (Exception e) { }
		db.close();
	}
	
	/**
	 * Returns false unless a non-NULL ValueInt equal to 1 is found.
	 */
	public boolean hasTOUShown()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		boolean ret = false;
		
		String sql = "select ValueInt from IEStats WHERE StatName='TOU';";
		try 
		{
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) 
				{
					if (c.getInt(0) == 1) ret = true;
					else ret = false;
				}
			} 
			c.close(); 
		} 
		catch (Exception e) { }
		db.close();
		return ret;
	}
	
	/**
	 * Follows the same pattern as TOUAgreed, under the name 'WhatsNew'.
	 */
	public void WhatsNewShown()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('WhatsNew', 1,'');";
		try {
			SQLiteStatement update = db.compileStatement(sql);
			update.execute();
		} catch (Exception e) { }
		db.close();
	}
	
	public boolean hasWhatsNewShown()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		boolean ret = false;
		
		String sql = "select ValueInt from IEStats WHERE StatName='WhatsNew';";
		try 
		{
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) 
				{
					if (c.getInt(0) == 1) ret = true;
					else ret = false;
				}
			} 
			c.close(); 
		} 
		catch (Exception e) { }
		db.close();
		return ret;
	}

	
	
	/**
	 * Reads the counter under 'NumQViewed', 0 when absent; updateNumQHasViewed overwrites it.
	 */
	public int getNumFeedbackQViewed()
	{
		int s = 0;
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "select ValueInt from IEStats WHERE StatName='NumQViewed';";
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
			c.close();
			db.close();
		} catch (Exception e) { }
		return s;
	}
	
	/**
	 * Reads the counter under 'NumTViewed', 0 when absent; updateNumTHasViewed overwrites it.
	 */
	public int getNumFeedbackTViewed()
	{
		int s = 0;
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "select ValueInt from IEStats WHERE StatName='NumTViewed';";
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
			c.close();
			db.close();
		} catch (Exception e) { }
		return s;
	}
	
	public void updateNumQHasViewed(int numTime)
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String sql = "REPLACE INTO IEStats(StatName, ValueInt) VALUES('NumQViewed', ?);";
			SQLiteStatement update = db.compileStatement(sql);

			update.clearBindings();
			update.bindLong(1, numTime);
			update.execute();
			db.close();
		} catch (Exception e) { }
	}
	
	public void updateNumTHasViewed(int numTime)
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String sql = "REPLACE INTO IEStats(StatName, ValueInt) VALUES('NumTViewed', ?);";
			SQLiteStatement update = db.compileStatement(sql);

			update.clearBindings();
			update.bindLong(1, numTime);
			update.execute();
			db.close();
		} catch (Exception e) { }
	}
	
	
	/**
	 * Reads the value under 'NumViewLeft'. It is 0 when absent or on error, so a missing row reads
	 * the same as none left.
	 */
	public int getNumViewLeft()
	{
		int s = 0;
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "select ValueInt from IEStats WHERE StatName='NumViewLeft';";
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
			c.close();
			db.close();
		} catch (Exception e) { }
		return s;
	}
	
	/**
	 * Overwrites 'NumViewLeft' with numLeft. Any error is dropped and leaves the old value.
	 */
	public void updateNumViewLeft(int numLeft)
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String sql = "REPLACE INTO IEStats(StatName, ValueInt) VALUES('NumViewLeft', ?);";
			SQLiteStatement update = db.compileStatement(sql);

			update.clearBindings();
			update.bindLong(1, numLeft);
			update.execute();
			db.close();
		} catch (Exception e) { }
	}
	
	/**
	 * Copies out every IEStats row; a NULL ValueInt reads as 0, and a NULL ValueChar stays null.
	 */
	public ArrayList<IEStat> getAllStats()
	{
		ArrayList<IEStat> ret = new ArrayList<IEStat>();
		SQLiteDatabase db = this.getReadableDatabase();
		try
	    {	
			Cursor c = db.rawQuery("SELECT StatName, ValueInt, ValueChar From IEStats;", null);
			if (c.moveToFirst() )
			{
				do
				{
					IEStat stat = new IEStat();
					stat.StatName = c.getString(0);
					stat.ValueInt = c.getInt(1);
					stat.ValueChar = c.getString(2);
					ret.add(stat);
				} while (c.moveToNext());
			}
			c.close();
	    } catch (Exception e) { }
		db.close();
		return ret;
	}
	
	/**
	 * Writes each stat back through REPLACE with all three columns. StatName and ValueChar must be
	 * non-null, because bindString rejects null and the binds sit outside the try; only execute
	 * failures are skipped.
	 */
	public void saveStats( ArrayList<IEStat> stats)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES(?,?,?);";
		SQLiteStatement update = db.compileStatement(sql);
		for (IEStat stat : stats)
		{
			update.clearBindings();
			update.bindString(1, stat.StatName);
			update.bindLong(2, stat.ValueInt);
			update.bindString(3, stat.ValueChar);
			try { update.execute(); } catch (Exception e) { }
		}
		db.close();
	}
	
	
	/**
	 * Stores the flag as IEStats 'TestTip'; hasTestTipShown returns true only for ValueInt 1.
	 */
	public void markTestTipShown()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('TestTip', 1, 'Yes');";
		try {
			SQLiteStatement update = db.compileStatement(sql);
			update.execute();
		} catch (Exception e) { }
		db.close();
	}
	
	public boolean hasTestTipShown()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		int s = 0;
		String sql = "select ValueInt from IEStats WHERE StatName='TestTip';";
		try 
		{
		Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst() )
			{	
				if (!c.isNull(0)) s = c.getInt(0);
			} 
		c.close(); 
		} catch (Exception e) { }
		db.close();
		if (s != 1)
			return false;
		return true;
	}
	
	/**
	 * Returns the DBVersion text column of IEVersion, which is separate from the integer Version
	 * that createDataBase compares. It returns an empty string when the row is missing, the value
	 * is NULL or the query fails.
	 */
	public String getDBStringVersion()
	{
		 
		 String s = "";
		 
		try
		    {
			    SQLiteDatabase db = this.getReadableDatabase();
   		
	    		String sql = "select DBVersion from IEVersion;";
		    	Cursor c = db.rawQuery(sql, null);
		    	if (c.moveToFirst() ) {	    	
		    		if (!c.isNull(0)) s = c.getString(0);
		    	}
		    	c.close();
		    	db.close();
		    }
		   
		    catch (Exception e) { }
		    
		    return s;  	
	}
	
}
