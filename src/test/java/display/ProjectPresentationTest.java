package display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.Display;
import android.view.View;

import app.NeonActivity;

import cz.neonproject.neonbase.R;

import game.BaseGame;
import game.GameHelper;
import game.GameView;
import game.ServerGameHelper;
import game.elements.Element;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import testing.AppTest;

public class ProjectPresentationTest extends AppTest {

	@Test
	public void aSecondDisplayTakesOverTheGameUntilItIsRemoved() throws Exception {
		NeonActivity activity = startApp();
		GameView local = activity.findViewById(R.id.game_view);
		GameGLRenderer localRenderer = BaseGame.scene().getRenderer();
		drawFrames(localRenderer, local.getWidth(), local.getHeight());
		assertTrue(ServerGameHelper.texBackground.isInitialized());

		int displayId = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
		// idle(0) runs the display-added callback that shows the presentation and swaps the
		// renderer.
		idle(0);

		ProjectPresentation presentation = (ProjectPresentation) ShadowDialog.getLatestDialog();
		assertTrue(presentation.isShowing());
		assertEquals(displayId, presentation.getDisplay().getDisplayId());
		assertTrue(activity.isPresentation());
		assertEquals(View.INVISIBLE, local.getVisibility());
		GameGLRenderer projectionRenderer = BaseGame.scene().getRenderer();
		assertNotSame(localRenderer, projectionRenderer);
		assertSame(projectionRenderer, activity.getGlRenderer());
		// the local view was paused: its textures are freed, the projector's GL thread builds them anew
		assertFalse(ServerGameHelper.texBackground.isInitialized());
		final List<String> rendered = new ArrayList<>();
		Element picture = new Element() {
			@Override
			public void render() {
				rendered.add("picture");
			}
		};
		picture.setElementState(Element.State.OPERATING);
		BaseGame.scene().projectionElements.add(picture);
		// Frames are drawn at the size of the added external display.
		drawFrames(projectionRenderer, 1920, 1080);
		assertTrue(ServerGameHelper.texBackground.isInitialized());
		// the background picture is not projected unless the setting asks for it
		assertTrue(rendered.isEmpty());

		ShadowDisplayManager.removeDisplay(displayId);
		idle(0);

		assertFalse(presentation.isShowing());
		assertFalse(activity.isPresentation());
		assertEquals(View.VISIBLE, local.getVisibility());
		// the swap back to the local view's renderer frees the textures for its GL thread to build anew,
		// and touches map by the local view's size again
		assertSame(localRenderer, activity.getGlRenderer());
		assertFalse(ServerGameHelper.texBackground.isInitialized());
		PointF corner = BaseGame.scene().getRenderer().displayToScene(local.getWidth(), local.getHeight());
		// The local view's bottom-right corner maps to the scene's far corner, so touches use the
		// local size again.
		assertEquals(1000, corner.x, 0.01);
		assertEquals(GameHelper.GAME_HEIGHT, corner.y, 0.01);
	}

	/** A desktop-mode service as early after boot, when it has no state yet. */
	public static class DesktopModeManager {
		public Object getDesktopModeState() {
			return null;
		}
	}

	@Test
	public void desktopModeWithoutAStateYetLetsTheGameStart() {
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("desktopmode", new DesktopModeManager());
		NeonActivity activity = startApp();
		assertSame(activity, BaseGame.activity());
		assertFalse(DexUtil.dexEnabled);
	}

	/** What a view's GL thread does with a new surface: created, sized, two frames drawn. */
	private static void drawFrames(GameGLRenderer renderer, int width, int height) throws InterruptedException {
		// The GL and config arguments are null, and the calls run on the test thread.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);
		renderer.onDrawFrame(null);
		// The sleep puts real time between the two frames.
		Thread.sleep(40);
		renderer.onDrawFrame(null);
	}
}
