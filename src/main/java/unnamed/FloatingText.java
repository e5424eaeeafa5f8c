package unnamed;

/**
 * A short word that rises from a map point for ten frames.
 */
public class FloatingText
{
	public int age;

	private String text;

	private int worldX;

	private int worldY;

	private int speed;

	private int color;

	public FloatingText(String text, int worldX, int worldY, int speed, int color)
	{
		this.text = text;
		this.worldX = worldX;
		this.worldY = worldY;
		this.speed = speed;
		this.color = color;
	}

	public void draw()
	{
		GameMain.drawShadowText(GameCanvas.screenGraphics, text, MapView.toScreenX(worldX), MapView.toScreenY(worldY) - age * speed, 17, color, 0);
		age++;
	}
}
