/*
 * Shows the start-up sequence: a splash image for two seconds, a prompt asking whether to enable
 * sound, then a frame-by-frame opening animation with music. run steps through the phases using
 * the static flags showSplash, showMenu and animating; keyPressed and pointerPressed change them,
 * and paint draws whichever phase is current. When the animation ends or anything throws, run
 * frees the images, stops sound and calls STA.splashFinished. hideNotify pauses the sequence, and
 * startKey or a tap on the bottom-left corner resumes it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import st.STA;

public class SplashCanvas extends Canvas implements Runnable
{
	private STA app;

	/**
	 * The answer to the sound prompt; GameCanvas.soundLevel is set together with it.
	 */
	public static boolean musicOn = false;

	private static boolean showMenu = true;

	/**
	 * Takes showMenu's starting value, true, when the class loads; later changes to showMenu do
	 * not affect it.
	 */
	private static final boolean ready = showMenu;

	public static boolean animating = true;

	public static boolean showSplash = true;

	private Image splashImage;

	private Image menuImage;

	private static int canvasWidth;

	private static int canvasHeight;

	int startKey;

	int exitKey;

	private volatile Thread thread;

	long lastFrameTime;

	/**
	 * Minimum ms between animation frames, applied after each frame's own delay.
	 */
	public static int frameDelay = 70;

	Image optionImage;

	Image cursorImage;

	SoundPlayer openingMusic;

	Image backgroundImage;

	Image[] frameImages;

	/**
	 * Current animation frame; static, so it keeps its value across SplashCanvas instances.
	 */
	public static int frameIndex = 0;

	int[] slotX;

	int[] slotIds;

	/**
	 * Per frame: image index and id pairs for slots 0 to 2 at indexes 0 to 5, then that frame's
	 * delay in ms at index 6.
	 */
	int[][] frameData;

	private static boolean paused = false;

	/**
	 * Reads the "splash" pack: images 0 splash, 1 menu, 2 background, 3 option, 4 cursor and 5 to
	 * 10 the frame images, then entry 11, the animation as shorts: three slot x positions, three
	 * slot ids, the frame count and seven values a frame. The left soft key chooses sound on and
	 * the right one sound off.
	 */
	public SplashCanvas(STA app)
	{
		this.app = app;
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		startKey = -6;
		exitKey = -7;
		try
		{
			SpriteImage pack = new SpriteImage("splash", 12, 11);
			pack.close();
			splashImage = pack.getImage(0);
			menuImage = pack.getImage(1);
			backgroundImage = pack.getImage(2);
			optionImage = pack.getImage(3);
			cursorImage = pack.getImage(4);
			frameImages = new Image[6];
			for (int i = 0; i < 6; i++) frameImages[i] = pack.getImage(5 + i);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack.getBytes(11)));
			slotX = new int[3];
			slotIds = new int[3];
			for (int i = 0; i < 3; i++) slotX[i] = in.readShort();
			for (int i = 0; i < 3; i++) slotIds[i] = in.readShort();
			frameData = new int[in.readShort()][7];
			for (int i = 0; i < frameData.length; i++)
			{
				for (int j = 0; j < 7; j++) frameData[i][j] = in.readShort();
			}
			openingMusic = new SoundPlayer("opening");
		} catch (IOException e)
		{
			Logger.log(e);
		}
	}

	/**
	 * A switch on the constant 0 always takes the default branch, so this returns 240.
	 */
	private static int screenWidth()
	{
		switch (0)
		{
			case 1:
			case 4:
				return 320;
			default:
				return 240;
		}
	}

	/**
	 * Always takes the default branch, returning 320.
	 */
	private static int screenHeight()
	{
		switch (0)
		{
			case 1:
			case 4:
				return 240;
			default:
				return 320;
		}
	}

	/**
	 * While paused only startKey resumes. At the prompt startKey turns sound on at level 30 and
	 * exitKey turns it off; either clears showMenu, which ends run's prompt loop.
	 */
	public void keyPressed(int key)
	{
		if (paused)
		{
			if (key == startKey) paused = false;
			return;
		}
		if (showMenu)
		{
			if (key == startKey)
			{
				musicOn = true;
				GameCanvas.soundLevel = 30;
				animating = true;
				showMenu = false;
			} else if (key == exitKey)
			{
				musicOn = false;
				GameCanvas.soundLevel = 0;
				animating = true;
				showMenu = false;
			}
		}
	}

	public void keyReleased(int key)
	{
	}

	/**
	 * Hit boxes are in 240x320 layout coordinates shifted by half the difference to the canvas
	 * size. Example: a 360x640 canvas gives offsets 60 and 160, so the sound-on box spans x 60 to
	 * 95 and y 445 to 480.
	 */
	public void pointerPressed(int px, int py)
	{
		int screenW = screenWidth();
		int screenH = screenHeight();
		int xOffset = (canvasWidth - screenW) / 2;
		int yOffset = (canvasHeight - screenH) / 2;
		int hitX;
		int hitY;
		int hitW;
		int hitH;
		if (paused)
		{
			switch (0)
			{
				case 1:
				case 4:
					hitX = 0;
					hitY = 0;
					hitW = 35;
					hitH = 80;
					break;
				default:
					hitX = 0;
					hitY = screenH - 35;
					hitW = 80;
					hitH = 35;
					break;
			}
			// While paused, a tap in the 80x35 bottom-left box resumes.
			if (px >= hitX + xOffset && px <= hitX + hitW + xOffset)
			{
				if (py >= hitY + yOffset && py <= hitY + hitH + yOffset) paused = false;
			}
			return;
		}
		if (showMenu)
		{
			switch (0)
			{
				case 1:
				case 4:
					hitX = 0;
					hitY = 0;
					hitW = 35;
					hitH = 35;
					break;
				default:
					hitX = 0;
					hitY = screenH - 35;
					hitW = 35;
					hitH = 35;
					break;
			}
			// Bottom-left 35x35 box chooses sound on.
			if (px >= hitX + xOffset && px <= hitX + hitW + xOffset && py >= hitY + yOffset && py <= hitY + hitH + yOffset)
			{
				musicOn = true;
				GameCanvas.soundLevel = 30;
				animating = true;
				showMenu = false;
			}
			switch (0)
			{
				case 1:
				case 4:
					hitX = 0;
					hitY = screenH - 35;
					hitW = 35;
					hitH = 35;
					break;
				default:
					hitX = screenW - 35;
					hitY = screenH - 35;
					hitW = 35;
					hitH = 35;
					break;
			}
			// Bottom-right 35x35 box chooses sound off; both boxes are tested, and they do not
			// overlap.
			if (px >= hitX + xOffset && px <= hitX + hitW + xOffset)
			{
				if (py >= hitY + yOffset && py <= hitY + hitH + yOffset)
				{
					musicOn = false;
					GameCanvas.soundLevel = 0;
					animating = true;
					showMenu = false;
				}
			}
		}
	}

	public void pointerReleased(int px, int py)
	{
	}

	/**
	 * Draws in priority order: pause screen, splash, prompt, animation frame; after the last frame
	 * it fills black.
	 */
	public void paint(Graphics g)
	{
		if (paused)
		{
			drawPaused(g);
			return;
		}
		g.setClip(0, 0, 240, 320);
		if (showSplash)
		{
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(splashImage, 0, 0, 20);
			return;
		}
		if (showMenu)
		{
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(splashImage, 0, 0, 20);
			// Anchor 36 is bottom and left, so the menu strip sits on the bottom edge of the
			// 240x320 area.
			g.drawImage(menuImage, 0, 320, 36);
			g.setColor(16777215);
			return;
		}
		if (animating && frameIndex < frameData.length)
		{
			drawFrame(g);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
	}

	public synchronized void stopThread()
	{
		if (thread != null) thread = null;
	}

	/**
	 * The prompt loop repaints every 200 ms until a choice clears showMenu. Each animation frame
	 * sleeps its own delay, then tops up to frameDelay since the previous frame: with 50 ms
	 * elapsed it sleeps 20 more.
	 */
	public void run()
	{
		try
		{
			if (showSplash)
			{
				repaint();
				serviceRepaints();
				Thread.sleep(2000L);
				showSplash = false;
			}
			while (showMenu)
			{
				repaint();
				serviceRepaints();
				Thread.sleep(200L);
			}
			while (animating)
			{
				// While paused the loop repeats without sleeping until input clears paused.
				if (paused) continue;
				// Music starts together with the first frame.
				if (frameIndex == 0) playOpeningMusic();
				repaint();
				serviceRepaints();
				Thread.sleep(frameData[frameIndex][6]);
				frameIndex++;
				if (lastFrameTime == 0L) lastFrameTime = System.currentTimeMillis();
				else
				{
					long elapsed = System.currentTimeMillis() - lastFrameTime;
					if (elapsed < frameDelay) Thread.sleep(frameDelay - elapsed);
					lastFrameTime = System.currentTimeMillis();
				}
				if (frameIndex >= frameData.length) animating = false;
			}
		} catch (Exception e)
		{
			return;
		} finally
		{
			// Runs after normal completion and after an exception alike.
			stopThread();
			releaseResources();
			app.splashFinished();
		}
	}

	/**
	 * ready is fixed at true, so this always asks for the music; startSound still plays nothing
	 * when soundLevel is 0.
	 */
	public void playOpeningMusic()
	{
		if (!ready) return;
		GameCanvas.startSound(openingMusic, false);
	}

	/**
	 * Drops the image references held by this canvas and stops the opening music through
	 * GameCanvas.
	 */
	public void releaseResources()
	{
		splashImage = null;
		menuImage = null;
		backgroundImage = null;
		for (int i = 0; i < frameImages.length; i++) frameImages[i] = null;
		frameImages = null;
		optionImage = null;
		cursorImage = null;
		GameCanvas.stopSound();
		openingMusic = null;
	}

	/**
	 * For each of three slots whose image index is not -1, draws centred at y 154. Index 3 uses
	 * slot 0's x and index 4 uses slot 2's. Index 5 picks by id: slotIds[0] draws the option image
	 * and slotIds[2] the cursor, shifted left 1 pixel in slots 1 and 2; slotIds[1] draws frame
	 * image 5.
	 */
	public void drawFrame(Graphics g)
	{
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.drawImage(backgroundImage, 0, 0, 0);
		for (int i = 0; i < 3; i++)
		{
			if (frameData[frameIndex][i * 2] != -1)
			{
				int slotPos = slotX[i];
				if (frameData[frameIndex][i * 2] == 3) slotPos = slotX[0];
				else if (frameData[frameIndex][i * 2] == 4) slotPos = slotX[2];
				if (frameData[frameIndex][i * 2] == 5)
				{
					int[] optionOffsets = { 0, -1, -1 };
					if (frameData[frameIndex][i * 2 + 1] == slotIds[0])
					{
						g.drawImage(optionImage, slotPos + optionOffsets[i], 154, 1 | 2);
					} else if (frameData[frameIndex][i * 2 + 1] == slotIds[1])
					{
						g.drawImage(frameImages[frameData[frameIndex][i * 2]], slotPos, 154, 3);
					} else if (frameData[frameIndex][i * 2 + 1] == slotIds[2])
					{
						g.drawImage(cursorImage, slotPos + optionOffsets[i], 155, 1 | 2);
					}
				} else
				{
					g.drawImage(frameImages[frameData[frameIndex][i * 2]], slotPos, 154, 3);
				}
			}
		}
	}

	/**
	 * Fills 240x320 black, centres a message at (120,150) and anchors a label to the bottom-left
	 * corner, where pointerPressed places the resume box.
	 */
	public static void drawPaused(Graphics g)
	{
		g.setFont(GameCanvas.font);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString("\u6e38\u620f\u6682\u505c\u4e2d...", 120, 150, 1 | 0x10);
		g.drawString("\u7ee7\u7eed\u6e38\u620f", 1, 319, 4 | 0x20);
	}

	/**
	 * paint then shows the pause screen and the animation loop waits.
	 */
	public void hideNotify()
	{
		paused = true;
	}
}
