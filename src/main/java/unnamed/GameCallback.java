package unnamed;

import java.io.IOException;

/**
 * What the loader and the payment service call back on the controller.
 */
public interface GameCallback
{
	/**
	 * Runs the loading step for code / 10.
	 */
	void runLoadStep(int code) throws IOException;

	/**
	 * Result of an SMS payment: 1 sent, -1 failed.
	 */
	void onSmsResult(int result);
}
