/*
 * Copies the current image of the emulator's display into a PNG file at the given path.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

/** Development helper: saves the emulator's display as a PNG. */
public class Shot
{
	public static void save(String path) throws Exception
	{
		Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
		// getDisplayImage is looked up on the display's runtime class and called by reflection.
		Image img = (Image) display.getClass().getMethod("getDisplayImage").invoke(display);
		int w = img.getWidth(), h = img.getHeight();
		int[] rgb = new int[w * h];
		// The pixels fill the array row by row, w ints per row, so pixel (x, y) is at y * w + x.
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		// TYPE_INT_RGB drops the alpha byte of each pixel.
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, w, h, rgb, 0, w);
		ImageIO.write(out, "png", new File(path));
	}
}
