/*
 * Tests the controller's pages from the main menu, in name order, each returning to state 2:
 * settings, help, about, pause on hide, and exit. The MIDP Player is imported here, so the test
 * helper is always written as unnamed.Player. Set-up reaches the main menu with sound off and fast
 * frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The controller's pages from the main menu: settings, help, about, the pause after the program
 * is hidden, and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	/**
	 * The controller, whose selectedItem, selectedTab, textScroll, scrollDown and selIndex the
	 * tests read.
	 */
	private static Object controller;

	@BeforeClass
	public static void mainMenu() throws Exception
	{
		Emulator.start();
		Emulator.toMainMenu();
		Emulator.fast();
		controller = Emulator.get("GameCanvas.controller");
	}

	/**
	 * Steps the menu right, 9 frames apart, until item is selected, then opens it with 5.
	 */
	private static void open(int item) throws Exception
	{
		Emulator.frames(10);
		while (((Integer) Emulator.get(controller, "selectedItem")).intValue() != item)
		{
			unnamed.Player.press(-4);
			Emulator.frames(9);
		}
		unnamed.Player.press(53);
	}

	private static int controllerInt(String field) throws Exception
	{
		return ((Integer) Emulator.get(controller, field)).intValue();
	}

	@Test
	public void a_settingsStepsTheVolumeAppliesItToTheMusicAndSavesIt() throws Exception
	{
		// Sound starts at 0 because toTitle chose sound off at the splash.
		assertEquals(0, Emulator.getInt("GameCanvas.soundLevel"));
		open(2);
		unnamed.Player.waitState(4);
		// Each right press raises the volume: 30 after the first, 100 after three; the record
		// keeps it in byte 368.
		unnamed.Player.press(-4);
		assertEquals(30, Emulator.getInt("GameCanvas.soundLevel"));
		// The player field of currentSound is a MIDP Player; STARTED shows the music plays once
		// the volume is above 0.
		Object music = Emulator.get(Emulator.get("GameCanvas.currentSound"), "player");
		assertEquals(Player.STARTED, ((Player) music).getState());
		unnamed.Player.press(-4);
		unnamed.Player.press(-4);
		assertEquals(100, Emulator.getInt("GameCanvas.soundLevel"));
		assertEquals(100, Emulator.savedRecord()[368]);
		// Three left presses go back to 0, which stops the music and saves 0.
		for (int i = 0; i < 3; i++) unnamed.Player.press(-3);
		assertEquals(0, Emulator.getInt("GameCanvas.soundLevel"));
		assertTrue(((Player) music).getState() != Player.STARTED);
		assertEquals(0, Emulator.savedRecord()[368]);
		unnamed.Player.press(-7);
		unnamed.Player.waitState(2);
	}

	@Test
	public void b_helpSwitchesTabsSkippingTheSecondAndScrolls() throws Exception
	{
		open(4);
		unnamed.Player.waitState(3);
		// Right twice moves the tab from 0 to 1 to 3, passing over 2; holding down scrolls the
		// text.
		unnamed.Player.press(-4);
		assertEquals(1, controllerInt("selectedTab"));
		unnamed.Player.press(-4);
		assertEquals(3, controllerInt("selectedTab"));
		Emulator.hold(-2);
		assertTrue(controllerInt("textScroll") > 0);
		unnamed.Player.press(-7);
		unnamed.Player.waitState(2);
	}

	@Test
	public void c_aboutTurnsItsPages() throws Exception
	{
		open(3);
		unnamed.Player.waitState(9);
		// Down sets scrollDown to 1, up sets it back to 0.
		unnamed.Player.press(-2);
		assertEquals(1, controllerInt("scrollDown"));
		unnamed.Player.press(-1);
		assertEquals(0, controllerInt("scrollDown"));
		unnamed.Player.press(-7);
		unnamed.Player.waitState(2);
	}

	@Test
	public void d_aHiddenGamePausesUntilTheLeftSoftKey() throws Exception
	{
		// the pause page counts no frames, so this waits in time
		Object canvas = Emulator.current();
		// hideNotify is called on the canvas directly, as the platform does when the program is
		// hidden, and sets GameCanvas.paused.
		Emulator.call(canvas, "hideNotify");
		Thread.sleep(300);
		int selection = controllerInt("selIndex");
		// A right key while paused must leave selIndex unchanged.
		Emulator.display().keyPressed(-4);
		Emulator.display().keyReleased(-4);
		Thread.sleep(300);
		assertEquals(selection, controllerInt("selIndex"));
		assertTrue(((Boolean) Emulator.get("GameCanvas.paused")).booleanValue());
		// The left soft key ends the pause; after 10 frames a right key moves selIndex again.
		Emulator.display().keyPressed(-6);
		Emulator.display().keyReleased(-6);
		Thread.sleep(300);
		assertTrue(!((Boolean) Emulator.get("GameCanvas.paused")).booleanValue());
		Emulator.frames(10);
		unnamed.Player.press(-4);
		assertNotEquals(selection, controllerInt("selIndex"));
	}

	@Test
	public void e_exitEndsTheMidletFromItsLastPage() throws Exception
	{
		// Item 5 leads to state 37, where the right soft key ends the MIDlet.
		open(5);
		unnamed.Player.waitState(37);
		Emulator.display().keyPressed(-7);
		Emulator.display().keyReleased(-7);
		Thread.sleep(1000);
		// idleFrames unchanged over 500 ms shows the game loop has stopped.
		int frames = Emulator.getInt("GameCanvas.idleFrames");
		Thread.sleep(500);
		assertEquals(frames, Emulator.getInt("GameCanvas.idleFrames"));
	}
}
