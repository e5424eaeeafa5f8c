package unnamed;

/**
 * Supplies the image packs a frame table draws from.
 */
public interface Updatable
{
	SpriteImage loadSprite(int type, int id);
}
