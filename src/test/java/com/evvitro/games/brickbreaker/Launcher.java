package com.evvitro.games.brickbreaker;

import com.android.billingclient.api.BillingClient;
import com.evvitro.games.Enums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the game and plays a person's script (README: the start command). The script comes from
 * -Dplay="..." or a file named by -Dplay.file; steps are separated by ';' or new lines:
 *   tap X Y            a tap at screen pixels (the screen is 1080 x 1920)
 *   drag X1 Y1 X2 Y2   a drag between screen pixels
 *   control NAME       a tap on the middle of a control, e.g. control cnMainMenuPlayCampaign
 *   frames N           N frames pass (each 20 ms)
 *   store SKU PRICE    the billing stand-in's store lists a product (it lists none by itself)
 * The game's main and sub state, and the level's state, are printed as they change.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private String last = "";

	@Test
	public void play() throws Exception {
		// With neither property set, the run only lets 50 frames pass, one second at 20 ms a
		// frame.
		String script = System.getProperty("play", "frames 50");
		String file = System.getProperty("play.file");
		if (file != null && !file.isEmpty()) script = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");

		GameDriver driver = new GameDriver().start();
		report(driver, "started");
		// Splitting on ';' or '\n' may leave a '\r' from Windows line ends; the trim below drops
		// it.
		for (String step : script.split("[;\n]")) {
			// A step short of its arguments throws ArrayIndexOutOfBoundsException and ends the run
			// there.
			String[] w = step.trim().split("\\s+");
			// Splitting a blank step gives one empty word, so blank steps and '#' comments are
			// skipped here.
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			switch (w[0]) {
				case "tap": driver.tap(f(w[1]), f(w[2])); break;
				case "drag": driver.drag(f(w[1]), f(w[2]), f(w[3]), f(w[4]), 10); break;
				case "control": driver.tapControl(Enums.ControlName.valueOf(w[1])); break;
				case "store": BillingClient.testAddProduct(w[1], BillingClient.ProductType.INAPP, w[1], w[1], w[2], "USD"); break;
				case "frames":
					// Reporting after every frame shows each state change at the frame it
					// happened, not only where the step ends.
					for (int i = Integer.parseInt(w[1]); i > 0; i--) {
						driver.frames(1);
						report(driver, null);
					}
					break;
				default: throw new IllegalArgumentException("unknown step: " + step);
			}
			report(driver, step.trim());
		}
	}

	private static float f(String s) {
		return Float.parseFloat(s);
	}

	private void report(GameDriver driver, String step) {
		String now = driver.state();
		// Only changes are printed, so long runs of frames stay quiet while nothing moves.
		if (!now.equals(last)) {
			System.out.println("[game] " + (step != null ? step + " -> " : "") + now);
			last = now;
		}
	}
}
