package com.welrelio.iespeaking2;

import android.widget.Button;

import com.welrelio.TestSupport;
import com.welrelio.modelv2.IEDatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@Test
	public void firstStartCopiesTheDatabaseAndShowsTheMainScreen() {
		MainLauncherActivity launcher = TestSupport.startApp();
		IEDatabaseHandler db = new IEDatabaseHandler(launcher);
		assertEquals(31, db.getDBVersion());
		assertEquals(4, db.getListOfPart1Topics().size());
		db.close();
		assertTrue(new File(GlobalVars.gPracticeDataFolder).isDirectory());
		assertTrue(new File(GlobalVars.gTestDataFolder).isDirectory());
		assertEquals("Part 1", ((Button) launcher.findViewById(R.id.buttonMainP1)).getText().toString());
	}
}
