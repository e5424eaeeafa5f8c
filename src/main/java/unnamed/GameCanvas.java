/*
 * A full-screen canvas that runs the game loop, turns key and touch input into key codes and bit
 * masks for GameMain, draws images through a shared Sprite and holds the save buffer kept in a
 * record store. run repaints each frame; paint then shows the pause screen, runs the suspended
 * path, steps the Loader while Loader.stage is 0 or more, or calls GameMain.paint once it is
 * negative. Touch drags become fixed direction key codes, and touch releases become button ids
 * from a 45-slot hit table. Most state is static and shared, so the constructor must run before
 * the button methods, and loadData before any save read or write.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import st.STA;

public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * System face, plain style, medium size; set on the screen graphics on each paint.
	 */
	public static Font font = Font.getFont(0, 0, 0);

	public static int lineHeight = 14;

	public static int screenWidth;

	public static int screenHeight;

	/**
	 * The previous frame's rawKey, copied at the start of each paint pass so code running in that
	 * pass sees a press exactly once.
	 */
	public static int pressedKeyPending;

	/**
	 * Key now counted as down; set by presses and button taps, and reset to noKey by paint once a
	 * release has been seen.
	 */
	public static int currentKey;

	/**
	 * Last released key; paint clears it, together with currentKey, in the frame that sees it.
	 */
	public static int releasedKey;

	/**
	 * Frames since the last key or pointer press; paint counts it up and input resets it to 0.
	 */
	public static int idleFrames;

	public static int ticks = 0;

	/**
	 * Key delivered since the last paint; paint moves it out and resets it to noKey.
	 */
	private static int rawKey;

	private static GameMain controller;

	/**
	 * The "no key" value, used throughout, and the marker of a free button slot.
	 */
	public static final int noKey = 268435455;

	/**
	 * Touch button ids, paired by index with the four position and size arrays below.
	 */
	public static int[] buttonIds;

	protected static short[] buttonX;

	protected static short[] buttonY;

	protected static short[] buttonWidth;

	protected static short[] buttonHeight;

	public static int pointerX;

	public static int pointerY;

	/**
	 * heldMask as it stood at the start of the last game frame, before its bits were cleared.
	 */
	public static int lastHeld;

	/**
	 * One bit per index from GameMain.keyBit; set on press and cleared by paint only after the
	 * matching release bit is seen.
	 */
	public static int pressedMask;

	/**
	 * Bits set on press; each game frame copies them to lastHeld and clears bits 0 to 19, so they
	 * mark presses since the previous frame.
	 */
	public static int heldMask;

	public static int releasedMask;

	private static boolean stopped;

	private static boolean paused;

	/**
	 * When false, paint skips the pause screen even while paused.
	 */
	public static boolean active;

	/**
	 * When true, paint only calls GameMain.onShow each frame.
	 */
	private static boolean suspended;

	private static int dragTimer = 0;

	/**
	 * Where the current touch began, or -1 between touches; pointerPressed records it only while
	 * it is -1.
	 */
	private int pressStartX = -1;

	private int pressStartY = -1;

	private int dragX;

	private int dragY;

	/**
	 * Absolute distance from the press start to the latest drag point; reset to 0 on release and
	 * used to tell taps from swipes.
	 */
	private int dragDeltaX;

	private int dragDeltaY;

	/**
	 * Frames since the last release that counted as a swipe; a release is a tap only when this is
	 * above 5, and the start value 6 lets the first tap count.
	 */
	private static int framesSinceDrag = 6;

	/**
	 * Position of the last tap that hit no button, or -1.
	 */
	public static int tapX = -1;

	public static int tapY = -1;

	/**
	 * Graphics of the paint in progress; the drawing helpers below draw through it, so they belong
	 * inside paint, and the game and loader paths set it to null afterwards.
	 */
	public static Graphics screenGraphics;

	/**
	 * Reused for every transformed draw; between draws it holds the blank 10x10 image and
	 * transform 0.
	 */
	private static Sprite sprite;

	private static Image spriteImage;

	private Image bufferImage = null;

	private Graphics bufferGraphics = null;

	private Graphics offscreenGraphics = null;

	public static SoundPlayer currentSound;

	private static boolean soundPlaying;

	/**
	 * 0 makes startSound do nothing; SplashCanvas sets 30 or 0.
	 */
	public static int soundLevel = 100;

	private static Random random;

	public static boolean skipLoad = false;

	public static boolean needRedraw = false;

	/**
	 * 383-byte save buffer, the contents of record 1 of the record store.
	 */
	private static byte[] saveData;

	public static boolean hasSaveData;

	public GameCanvas()
	{
		controller = new GameMain(this);
		pressedKeyPending = noKey;
		currentKey = noKey;
		releasedKey = noKey;
		rawKey = noKey;
		idleFrames = 0;
		lastHeld = 0;
		pressedMask = 0;
		heldMask = 0;
		releasedMask = 0;
		stopped = false;
		setFullScreenMode(true);
		// Parallel button tables, 45 slots indexed together; a slot is free when its id is noKey.
		buttonIds = new int[45];
		buttonX = new short[45];
		buttonY = new short[45];
		buttonWidth = new short[45];
		buttonHeight = new short[45];
		clearButtons();
		random = new Random(System.currentTimeMillis());
		setActive(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * Frees every slot, slot 0 included, and also drops the current and pending key and the
	 * pressed bits, so a key held across a screen change is forgotten.
	 */
	public static void clearButtons()
	{
		for (int i = 0; i < 45; i++)
		{
			buttonIds[i] = noKey;
		}
		currentKey = noKey;
		pressedKeyPending = noKey;
		pressedMask = 0;
		lastHeld = 0;
	}

	/**
	 * Frees the first slot, searching from 0, that holds id; does nothing if none does.
	 */
	public static void removeButton(int id)
	{
		for (int i = 0; i < 45; i++)
		{
			if (buttonIds[i] != id)
			{
				continue;
			}
			buttonIds[i] = noKey;
			return;
		}
	}

	/**
	 * Puts id and its rectangle at slot and returns slot. If id already sits in another slot from
	 * 1 to 44, that slot is freed, so the id moves. Example: id 7 in slot 3, placeButton(5, 7,
	 * ...) frees slot 3 and fills slot 5. Slot 0 is not searched.
	 */
	public static int placeButton(int slot, int id, int x, int y, int width, int height)
	{
		for (int i = 1; i < 45; i++)
		{
			if (buttonIds[i] == id)
			{
				buttonX[i] = (short) x;
				buttonY[i] = (short) y;
				buttonWidth[i] = (short) width;
				buttonHeight[i] = (short) height;
				if (i == slot)
				{
					return i;
				}
				buttonIds[i] = noKey;
				buttonIds[slot] = id;
				buttonX[slot] = (short) x;
				buttonY[slot] = (short) y;
				buttonWidth[slot] = (short) width;
				buttonHeight[slot] = (short) height;
				return slot;
			}
		}
		buttonIds[slot] = id;
		buttonX[slot] = (short) x;
		buttonY[slot] = (short) y;
		buttonWidth[slot] = (short) width;
		buttonHeight[slot] = (short) height;
		return slot;
	}

	/**
	 * Updates the rectangle if id is already in slots 1 to 44, else takes the lowest free slot;
	 * returns the slot, or -2 with a warning when all 44 are taken. Slot 0 is never assigned here.
	 */
	public static int addButton(int id, int x, int y, int width, int height)
	{
		for (int i = 1; i < 45; i++)
		{
			if (buttonIds[i] == id)
			{
				buttonX[i] = (short) x;
				buttonY[i] = (short) y;
				buttonWidth[i] = (short) width;
				buttonHeight[i] = (short) height;
				return i;
			}
		}
		for (int i = 1; i < 45; ++i)
		{
			if (buttonIds[i] == noKey)
			{
				buttonIds[i] = id;
				buttonX[i] = (short) x;
				buttonY[i] = (short) y;
				buttonWidth[i] = (short) width;
				buttonHeight[i] = (short) height;
				return i;
			}
		}
		Logger.log("Warning", "\u6309\u94ae\u6570\u91cf\u5df2\u7ecf\u8d85\u8fc7\u6700\u5927\u91cf\u3002");
		return -2;
	}

	/**
	 * As addButton, except that an existing id keeps its rectangle and -1 is returned with a
	 * warning.
	 */
	public static int addNewButton(int id, int x, int y, int width, int height)
	{
		for (int i = 1; i < 45; i++)
		{
			if (buttonIds[i] == id)
			{
				Logger.log("Warning", "ID = " + id + " \u7684\u6309\u94ae\u5df2\u7ecf\u5b58\u5728\u3002");
				return -1;
			}
		}
		for (int i = 1; i < 45; ++i)
		{
			if (buttonIds[i] == noKey)
			{
				buttonIds[i] = id;
				buttonX[i] = (short) x;
				buttonY[i] = (short) y;
				buttonWidth[i] = (short) width;
				buttonHeight[i] = (short) height;
				return i;
			}
		}
		Logger.log("Warning", "\u6309\u94ae\u6570\u91cf\u5df2\u7ecf\u8d85\u8fc7\u6700\u5927\u91cf\u3002");
		return -2;
	}

	/**
	 * run finishes its current frame, then calls notifyDestroyed on the midlet.
	 */
	public static void stopThread()
	{
		stopped = true;
	}

	/**
	 * Each pass paints synchronously and wakes threads waiting on this canvas. It then sleeps in
	 * 10 ms steps until GameData.frameDelay ms have passed since the frame began, so a frame may
	 * overrun by up to about 10 ms.
	 */
	public synchronized void run()
	{
		try
		{
			while (!stopped)
			{
				long nextFrame = System.currentTimeMillis() + GameData.frameDelay;
				repaint();
				serviceRepaints();
				notifyAll();
				while (nextFrame > System.currentTimeMillis())
				{
					try
					{
						Thread.sleep(10L);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e)
		{
		}
		// Reached when stopped is set or the loop throws; either way the application exits.
		STA.midlet.notifyDestroyed();
	}

	public void showNotify()
	{
	}

	/**
	 * Clears paused, resumes music and frees all buttons before play continues.
	 */
	protected static void resumeGame()
	{
		paused = false;
		if (controller != null) controller.resumeMusic();
		clearButtons();
	}

	/**
	 * Also clears paused, so reactivating does not land on the pause screen.
	 */
	public static void setActive(boolean value)
	{
		active = value;
		paused = false;
	}

	/**
	 * Pauses once and stops music; repeated calls do nothing until resumeGame.
	 */
	public void hideNotify()
	{
		if (paused) return;
		paused = true;
		if (controller != null) controller.pauseMusic();
	}

	/**
	 * Records the key for the next paint, resets the idle count and hands the key to GameMain.
	 * When keyBit maps it to an index of 0 or more, that bit is set in both held and pressed
	 * masks; index 3 sets bit value 8.
	 */
	protected void keyPressed(int key)
	{
		rawKey = key;
		currentKey = rawKey;
		idleFrames = 0;
		controller.handleKey(key);
		int keyIndex = controller.keyBit(key);
		if (keyIndex > -1)
		{
			heldMask |= 1 << keyIndex;
			pressedMask |= 1 << keyIndex;
		}
	}

	/**
	 * Records the release and sets its release bit, which paint uses to clear the pressed bit.
	 * pointerReleased calls this with noKey when no button was hit.
	 */
	protected void keyReleased(int key)
	{
		releasedKey = key;
		controller.onKeyRelease(key);
		int keyIndex = controller.keyBit(key);
		if (keyIndex > -1) releasedMask |= 1 << keyIndex;
	}

	/**
	 * A drag of more than 15 pixels along its larger axis becomes a key: rightward -4, leftward
	 * -3, downward -2, upward -1. A different current key is released first, and the same
	 * direction is not pressed again, so a long swipe gives one press. Example: start (100,100),
	 * point (80,105): dx 20, dy 5, leftward, key -3. Equal distances press nothing.
	 */
	protected void pointerDragged(int px, int py)
	{
		dragX = px;
		dragY = py;
		dragDeltaX = Math.abs(pressStartX - dragX);
		dragDeltaY = Math.abs(pressStartY - dragY);
		if (dragDeltaX > dragDeltaY && dragDeltaX > 15)
		{
			if (pressStartX - dragX < 0 && currentKey != -4)
			{
				if (currentKey != noKey) keyReleased(currentKey);
				keyPressed(-4);
			} else if (pressStartX - dragX > 0 && currentKey != -3)
			{
				if (currentKey != noKey) keyReleased(currentKey);
				keyPressed(-3);
			}
		} else if (dragDeltaY > dragDeltaX && dragDeltaY > 15)
		{
			dragTimer = 0;
			if (pressStartY - dragY < 0 && currentKey != -2)
			{
				if (currentKey != noKey) keyReleased(currentKey);
				keyPressed(-2);
			} else if (pressStartY - dragY > 0 && currentKey != -1)
			{
				if (currentKey != noKey) keyReleased(currentKey);
				keyPressed(-1);
			}
		}
	}

	/**
	 * Keeps the first start point of a touch and clears any key, so the later drag or button
	 * decides which key results.
	 */
	protected void pointerPressed(int x, int y)
	{
		if (pressStartX == -1)
		{
			pressStartX = x;
			pressStartY = y;
		}
		idleFrames = 0;
		pointerX = x;
		pointerY = y;
		rawKey = noKey;
		currentKey = noKey;
	}

	/**
	 * A release with horizontal movement under 15 is a tap when more than 5 frames have passed
	 * since the last swipe; otherwise the swipe counter restarts. The first slot whose rectangle,
	 * edges included, holds the point gives the key, and the tap position is cleared because a
	 * button took it.
	 */
	protected void pointerReleased(int x, int y)
	{
		if (dragDeltaX < 15 && framesSinceDrag > 5)
		{
			tapX = x;
			tapY = y;
		} else
		{
			framesSinceDrag = 0;
		}
		int buttonIndex = 0;
		while (buttonIndex < 45)
		{
			// skip empty slots and buttons outside the touch point
			if (buttonIds[buttonIndex] == noKey || x < buttonX[buttonIndex] || y < buttonY[buttonIndex] || x > buttonX[buttonIndex] + buttonWidth[buttonIndex] || y > buttonY[buttonIndex] + buttonHeight[buttonIndex])
			{
				buttonIndex++;
				continue;
			}
			// The button's id becomes the key unless the touch moved 15 or more on both axes.
			if (dragDeltaX < 15 || dragDeltaY < 15)
			{
				rawKey = buttonIds[buttonIndex];
				currentKey = buttonIds[buttonIndex];
				releasedKey = buttonIds[buttonIndex];
			}
			tapX = -1;
			tapY = -1;
			Logger.log(rawKey);
			break;
		}
		// Called even with noKey, so the controller sees a release for every pointer release.
		keyReleased(currentKey);
		// Reset so the next pointerPressed records a new start point.
		pressStartX = -1;
		pressStartY = -1;
		dragX = -1;
		dragY = -1;
		dragDeltaX = 0;
		dragDeltaY = 0;
	}

	private void updateLogic()
	{
	}

	private void postDraw()
	{
	}

	/**
	 * Ensures the shared sprite exists, clips to 240x320 and takes one of four paths. Paused and
	 * active shows the pause screen through Loader.onPause and resumes when the last key was -6.
	 * Suspended only calls onShow. Loader.stage below 0 runs a game frame; otherwise Loader.step
	 * advances loading. Each path moves rawKey to pressedKeyPending or drops it.
	 */
	public void paint(Graphics g)
	{
		screenGraphics = g;
		if (sprite == null)
		{
			// The blank 10x10 image is what the sprite returns to after each transformed draw.
			spriteImage = Image.createImage(10, 10);
			sprite = new Sprite(spriteImage);
		}
		updateLogic();
		// Drawing assumes a 240x320 area whatever the canvas size.
		screenGraphics.setClip(0, 0, 240, 320);
		screenGraphics.setFont(font);
		if (paused && active)
		{
			clearButtons();
			Loader.onPause();
			if (rawKey == -6) resumeGame();
			rawKey = noKey;
			releasedKey = noKey;
			currentKey = noKey;
			postDraw();
			return;
		}
		if (suspended)
		{
			pressedKeyPending = rawKey;
			rawKey = noKey;
			controller.onShow();
			idleFrames++;
			if (releasedKey != noKey)
			{
				releasedKey = noKey;
				currentKey = noKey;
			}
			postDraw();
			return;
		}
		if (Loader.stage < 0)
		{
			controller.applyPendingState();
			pressedKeyPending = rawKey;
			rawKey = noKey;
			lastHeld = heldMask;
			// Clears bits 0 to 19 after the copy, so heldMask collects only presses made before
			// the next frame.
			for (int i = 0; i < 20; i++) heldMask &= ~(1 << i);
			controller.paint(screenGraphics);
			idleFrames++;
			framesSinceDrag++;
			if (releasedKey != noKey)
			{
				releasedKey = noKey;
				currentKey = noKey;
			}
			// Each key whose release bit is set loses both its release and pressed bit, so a press
			// released before this frame still showed in pressedMask during controller.paint.
			for (int i = 0; i < 20; i++)
			{
				if ((releasedMask >> i & 1) > 0)
				{
					releasedMask &= ~(1 << i);
					pressedMask &= ~(1 << i);
				}
			}
		} else
		{
			pressedKeyPending = rawKey;
			rawKey = noKey;
			try
			{
				// A failing step is logged with its stage and the frame loop goes on.
				Loader.step();
			} catch (Exception e)
			{
				Logger.log("Loading Err @ " + Loader.stage);
				Logger.log(e);
			}
			if (releasedKey != noKey)
			{
				releasedKey = noKey;
				currentKey = noKey;
			}
		}
		postDraw();
		screenGraphics = null;
	}

	/**
	 * Fills the fixed 240x320 area through screenGraphics, so it only works during paint.
	 */
	public static void fillBackground(int color)
	{
		screenGraphics.setColor(color);
		screenGraphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * transform 0 draws directly and 1 goes through drawImageWithOutline; other values are Sprite
	 * transforms. Sprite paints from its top-left, so the anchor is converted here; transforms 4
	 * to 7 turn a quarter, swapping width and height. Example: a 40x20 image, transform 5, centred
	 * at x 100, starts at x 90.
	 */
	public static void drawTransformedImage(Image img, int x, int y, int anchor, int transform)
	{
		if (transform == 0)
		{
			screenGraphics.drawImage(img, x, y, anchor);
			return;
		}
		if (transform == 1)
		{
			drawImageWithOutline(img, x, y, anchor);
			return;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		int dx = x;
		int dy = y;
		// 0xd keeps the horizontal anchor bits: 1 is centre, 8 is right, and left leaves dx as it
		// is.
		switch (anchor & 0xd)
		{
			case 1:
				dx -= transform >= 4 ? h >> 1 : w >> 1;
				break;
			case 8:
				dx -= transform >= 4 ? h : w;
				break;
			default:
				break;
		}
		// 0x32 keeps the vertical anchor bits: 2 is centre, 32 is bottom, and top leaves dy as it
		// is.
		switch (anchor & 0x32)
		{
			case 2:
				dy -= transform >= 4 ? w >> 1 : h >> 1;
				break;
			case 32:
				dy -= transform >= 4 ? w : h;
				break;
			default:
				break;
		}
		sprite.setImage(img, w, h);
		sprite.setTransform(transform);
		sprite.setPosition(dx, dy);
		sprite.paint(screenGraphics);
		// Restores the idle image and transform, so the next caller starts from a known sprite
		// state.
		sprite.setImage(spriteImage, 10, 10);
		sprite.setTransform(0);
	}

	/**
	 * Anchor 20 is top and left, so x and y give the top-left corner before the transform.
	 */
	public static void drawImageAnchored(Image img, int x, int y, int transform)
	{
		drawTransformedImage(img, x, y, 20, transform);
	}

	/**
	 * Draws img flipped top to bottom (Sprite transform 1) at the anchored position, then paints
	 * it again one pixel higher with the clip limited to the image's top row, so that row shows
	 * the flipped image's second row. The caller's clip is saved and restored around it.
	 */
	public static void drawImageWithOutline(Image img, int x, int y, int anchor)
	{
		int w = img.getWidth();
		int h = img.getHeight();
		int dx = x;
		int dy = y;
		sprite.setImage(img, w, h);
		switch (anchor & 0xd)
		{
			case 1:
				dx -= w >> 1;
				break;
			case 8:
				dx -= w;
				break;
			default:
				break;
		}
		switch (anchor & 0x32)
		{
			case 2:
				dy -= h >> 1;
				break;
			case 32:
				dy -= h;
				break;
			default:
				break;
		}
		sprite.setTransform(1);
		sprite.setPosition(dx, dy);
		sprite.paint(screenGraphics);
		int cx = screenGraphics.getClipX();
		int cy = screenGraphics.getClipY();
		int cw = screenGraphics.getClipWidth();
		int ch = screenGraphics.getClipHeight();
		screenGraphics.setClip(dx, dy, w, 1);
		sprite.setPosition(dx, dy - 1);
		sprite.paint(screenGraphics);
		screenGraphics.setClip(cx, cy, cw, ch);
		sprite.setImage(spriteImage, 10, 10);
		sprite.setTransform(0);
	}

	/**
	 * Nothing plays while soundLevel is 0. With keepPlaying set, a sound still holding a player
	 * keeps playing and sound is ignored. Otherwise the current sound is stopped first; sound
	 * becomes current only if prepare and playOnce both return true.
	 */
	public static void startSound(SoundPlayer sound, boolean keepPlaying)
	{
		if (soundLevel == 0) return;
		if (keepPlaying && currentSound != null && currentSound.player != null) return;
		stopSound();
		try
		{
			// A null sound still stops whatever was playing.
			if (sound == null) return;
			if (sound.prepare())
			{
				if (sound.playOnce()) currentSound = sound;
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * Stop errors are ignored; currentSound is cleared regardless, so startSound can begin afresh.
	 */
	public static void stopSound()
	{
		if (currentSound != null)
		{
			try
			{
				currentSound.stop();
			} catch (Exception e)
			{
			}
			currentSound = null;
		}
		soundPlaying = false;
	}

	/**
	 * Math.abs of the next int; Integer.MIN_VALUE has no positive counterpart and comes back
	 * unchanged.
	 */
	public static int nextRandom()
	{
		return Math.abs(random.nextInt());
	}

	/**
	 * Adds 1; reaching max wraps to 0 or stays at max - 1. Example: value 4, max 5 gives 0 or 4.
	 */
	public static int wrapIncrement(int value, int max, boolean wrapToMin)
	{
		if (++value >= max) value = wrapToMin ? 0 : max - 1;
		return value;
	}

	/**
	 * Subtracts 1; going below 0 wraps to max - 1 or stays at 0. Example: value 0, max 5 gives 4
	 * or 0.
	 */
	public static int wrapDecrement(int value, int max, boolean wrapToMax)
	{
		if (--value < 0) value = wrapToMax ? max - 1 : 0;
		return value;
	}

	/**
	 * Overwrites record 1 with the whole buffer, so loadData must have run first to create
	 * saveData and record 1. Errors are only logged.
	 */
	public static void saveFile()
	{
		Logger.log("RMS ---- SaveFile ");
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("SanGuoTD_v3_v10", true);
			if (rs == null) return;
			rs.setRecord(1, saveData, 0, saveData.length);
			rs.closeRecordStore();
		} catch (Exception e)
		{
			Logger.log(e);
		}
		Logger.log("RMS ---- SaveFile END");
	}

	/**
	 * Opens or creates the store. On first run it adds a zeroed 383-byte record, which becomes
	 * record 1, and sets hasSaveData false; otherwise it loads record 1.
	 */
	public static void loadData()
	{
		Logger.log("RMS ---- LoadData");
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("SanGuoTD_v3_v10", true);
			if (rs == null) return;
			if (rs.getNumRecords() == 0)
			{
				Logger.log("RMS ---- LoadData: FirstRun");
				hasSaveData = false;
				saveData = new byte[383];
				rs.addRecord(saveData, 0, 383);
			} else
			{
				hasSaveData = true;
				saveData = rs.getRecord(1);
			}
			rs.closeRecordStore();
		} catch (Exception e)
		{
			Logger.log(e);
		}
		Logger.log("RMS ---- LoadData END");
	}

	/**
	 * offset carries the byte position shifted left by 4, the packing readValue uses, and its low
	 * 4 bits are ignored. Example: 0x125 reads byte 18. Positions past the buffer give 0.
	 */
	public static byte readByte(int offset)
	{
		if ((offset >>= 4) < 383) return saveData[offset];
		return 0;
	}

	/**
	 * encoded holds the start byte above bit 3 and the field size in bits 0 to 3; offset picks an
	 * element of an array of such fields. Bytes are little endian, and sizes 1 and 2 are
	 * sign-extended. Example: encoded 0x1A2, offset 3: size 2, start 26 + 6 = 32, reads bytes 32
	 * and 33. Reading stops at byte 382.
	 */
	public static int readValue(int encoded, int offset)
	{
		int result = 0;
		int size = encoded & 0xf;
		int start = (encoded >> 4) + offset * size;
		if (start >= 383) return 0;
		for (int i = 0; start < 383 && i < size; i++, start++) result |= (0xff & saveData[start]) << (i << 3);
		if (size <= 1) return (byte) result;
		if (size <= 2) return (short) result;
		return result;
	}

	/**
	 * Same position packing as readByte; positions past the buffer are ignored. Only the buffer
	 * changes until saveFile runs.
	 */
	public static void writeByte(byte data, int offset)
	{
		if ((offset >>= 4) < 383) saveData[offset] = data;
	}

	/**
	 * Stores the low size bytes of data, little endian, where readValue reads them. Example: data
	 * 300, size 2 writes 44 then 1.
	 */
	public static void writeValue(int data, int encoded, int offset)
	{
		int size = encoded & 0xf;
		int start = (encoded >> 4) + offset * size;
		if (start >= 383) return;
		for (int i = 0; start < 383 && i < size; i++, start++)
		{
			saveData[start] = (byte) (0xff & data);
			data >>= 8;
		}
	}
}
