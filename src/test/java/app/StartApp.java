/*
 * Starts the app, lets it run for the number of seconds in the system property neon.seconds (6 if
 * unset), and then prints a report. The report gives the game state and game time, the
 * configuration file's path, the view tree with sizes, the counts of the scene's three element
 * lists and the on-screen log. The window's decor view is then drawn into a bitmap and written out
 * as a PNG. Native graphics mode gives the drawing real pixels.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cz.neonproject.neonbase.R;

import game.BaseGame;

import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import testing.AppTest;

/**
 * The app's start with Robolectric as its host (README: "Start"): the launcher hands on to the
 * game screen, the app's timers and frames run for a few seconds, and the operator's screen is
 * printed and saved to target/neon-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		NeonActivity activity = startApp();
		// The property is parsed as a double, so fractions such as 2.5 work; a value that is not a
		// number throws.
		step(Double.parseDouble(System.getProperty("neon.seconds", "6")));

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + ": game state "
				+ BaseGame.state().getState() + String.format(Locale.ENGLISH, ", game time %.1f s", BaseGame.state().getGameTime()));
		System.out.println("== Configuration: " + activity.getConfigFilename());
		printViews(root, "");
		System.out.println("== Scene: " + BaseGame.scene().elements.getElements().size() + " elements, "
				+ BaseGame.scene().backgroundElements.getElements().size() + " background, "
				+ BaseGame.scene().triangleElements.getElements().size() + " triangle elements");
		System.out.println("== On-screen log:");
		System.out.println(((EditText) activity.findViewById(R.id.log_text)).getText());

		// Bitmap.createBitmap throws if the decor view has not been laid out to a non-zero size.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, and its target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/neon-screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Saved target/neon-screen.png");
	}

	private static void printViews(View view, String indent) {
		// Views without an id print no id; the others print their resource entry name after "#".
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		// "(hidden)" covers both INVISIBLE and GONE.
		System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		// Depth-first, with two more spaces of indent per level.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
