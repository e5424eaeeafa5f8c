package unnamed;

/**
 * State the stage loading screen resets when it ends.
 */
public class SaveStore
{
	public static Animation loadingAnim = new Animation(0, 8);

	/**
	 * Ends the loading screen: no sound carries over into the next scene.
	 */
	public static void resetLoading()
	{
		GameMain.stopMusic();
	}
}
