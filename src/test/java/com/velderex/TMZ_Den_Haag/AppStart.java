/*
 * Launches the app on the simulated device and idles for three seconds. It then prints each tab
 * title with the current tab marked, the shown alert's message and its visible buttons. Finally it
 * renders the window, plus any dialog, into a PNG. It relies on AppTestCase's start and dialog
 * helpers, so the screen it reports is the one the tests start from.
 */
package com.velderex.TMZ_Den_Haag;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part only. It launches MainActivity as a device would, lets it settle,
 * prints what the screen shows and writes target/screenshot.png. Not part of the test run:
 * mvn test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

	@Test
	public void launch() throws Exception {
		start();
		// This is a fixed wall-clock wait, not a condition on app state: idleUntil keeps stepping
		// the looper in 20 ms steps until the three seconds have passed.
		long end = System.currentTimeMillis() + 3000;
		idleUntil("the app to settle", () -> System.currentTimeMillis() > end);

		System.out.println("== Screen");
		for (int i = 0; i < main.getTabWidget().getTabCount(); i++) {
			TextView title = main.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			System.out.println("tab " + i + (i == main.getTabHost().getCurrentTab() ? " (current): " : ": ") + title.getText());
		}
		AlertDialog dialog = latestAlert();
		if (dialog != null) {
			System.out.println("dialog: " + message(dialog));
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					System.out.println("button: " + button.getText());
				}
			}
		}

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog != null) {
			View window = dialog.getWindow().getDecorView();
			// The dialog lives in its own window, so the decor view does not include it. The
			// screen is dimmed with translucent black and the dialog is drawn centred. For
			// example, a 400-wide dialog on a 1080-wide screen starts at x = (1080 - 400) / 2 =
			// 340.
			canvas.drawColor(Color.argb(120, 0, 0, 0));
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
		// Drains whatever the drawing and printing queued on the main looper before the test
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
