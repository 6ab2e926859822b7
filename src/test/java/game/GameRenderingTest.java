/*
 * Tests that check one rendered frame, the mapping of touches to scene points, the drawing of the
 * player layer by layer, reordering of an ElementSet from another thread, and how long a lightning
 * flash lasts. DrawRecorder, installed through @Config, replaces GLES20 calls and records draw
 * modes, bound textures and uniform colours in static lists. Tests clear these lists right before
 * the frame or render they inspect. The static polygon-draw flag that some tests set is reset
 * after each test.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import cz.neonproject.neonbase.R;

import display.GameGLRenderer;

import game.elements.BackgroundRectangle;
import game.elements.Element;
import game.elements.ElementSet;
import game.elements.ScenePolygon;
import game.elements.player.NeonPlayer;
import game.geometry.Polygon;
import game.geometry.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;

import testing.AppTest;

@Config(shadows = GameRenderingTest.DrawRecorder.class)
public class GameRenderingTest extends AppTest {

	/** Robolectric's GLES20 that also records the primitives drawn, the textures bound and the colours set. */
	@Implements(GLES20.class)
	public static class DrawRecorder extends ShadowGLES20 {
		/**
		 * Static and shared by all tests, so clear() runs before each observation.
		 */
		static final List<Integer> modes = new ArrayList<>();
		static final List<Integer> textures = new ArrayList<>();
		static final List<float[]> colours = new ArrayList<>();

		@Implementation
		protected static void glDrawArrays(int mode, int first, int count) {
			modes.add(mode);
		}

		@Implementation
		protected static void glBindTexture(int target, int texture) {
			textures.add(texture);
		}

		@Implementation
		protected static void glUniform4fv(int location, int count, float[] v, int offset) {
			// Keeps only the first four floats after offset, one colour per call; count is
			// ignored.
			colours.add(Arrays.copyOfRange(v, offset, offset + 4));
		}

		static void clear() {
			modes.clear();
			textures.clear();
			colours.clear();
		}
	}

	@After
	public void polygonModeOff() {
		// The flag is static, so resetting it keeps later tests from starting in polygon mode.
		BaseGame.polygonDrawModeAllowed = false;
	}

	@Test
	public void aFrameStepsTheGameAndRendersEverySetAndThePolygonOverlay() throws Exception {
		startApp();
		GameView view = BaseGame.activity().findViewById(R.id.game_view);
		GameGLRenderer renderer = BaseGame.scene().getRenderer();
		BaseGame.polygonDrawModeAllowed = true; // as the polygon-enable.txt marker does
		press("Polygon");
		Polygon polygon = BaseGame.polygonHelper().getPolygons().get(0);
		// Three vertices in the first polygon give the overlay something to draw, and the test
		// looks for a GL_LINE_LOOP draw.
		polygon.getPoints().addAll(Arrays.asList(new Vertex(100, 100), new Vertex(300, 100), new Vertex(300, 300)));

		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
		List<String> calls = probeEverySet();
		renderer.onDrawFrame(null);
		// Lets real time pass between frames. The probes record a step only when dt is above zero.
		Thread.sleep(40);
		DrawRecorder.clear();
		renderer.onDrawFrame(null);

		// the probes joined their sets in this frame's step and are drawn, the background picture first
		assertEquals(Arrays.asList("projection", "background", "triangle-background", "triangle", "elements"), calls);
		assertTrue(DrawRecorder.modes.contains(GLES20.GL_LINE_LOOP));

		calls.clear();
		Thread.sleep(40);
		renderer.onDrawFrame(null);
		assertTrue(calls.toString(), calls.containsAll(Arrays.asList("step background", "step projection",
				"step elements", "step triangle-background", "step triangle")));
		// the game's step has put the polygon editor's backdrop behind the scene
		assertEquals(1, count(BaseGame.scene().backgroundElements.getElements(), BackgroundRectangle.class));

		// Counts the background texture's init log lines under the "Neon" tag: the texture must
		// have been initialised exactly once over the frames.
		assertTrue(ServerGameHelper.texBackground.isInitialized());
		int inits = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Neon")) {
			if (item.msg.startsWith("BitmapTexture.init() name=background ")) inits++;
		}
		assertEquals(1, inits);
	}

	@Test
	public void touchesOnTheGameViewLandWhereTheSceneDraws() throws Exception {
		startApp();
		GameView view = BaseGame.activity().findViewById(R.id.game_view);
		GameGLRenderer renderer = BaseGame.scene().getRenderer();
		// A view of 800 by 300 px. Tapping the corners maps (0, 0) to scene (0, 0) and (800, 300)
		// to (1000, GAME_HEIGHT).
		view.layout(0, 0, 800, 300);
		renderer.onSurfaceChanged(null, 800, 300);
		BaseGame.polygonDrawModeAllowed = true; // as the polygon-enable.txt marker does
		press("Polygon");
		press("New polygon");

		float[][] touches = {{0, 0}, {800, 300}, {200, 225}};
		for (float[] t : touches) {
			tap(view, t[0], t[1]);
			Thread.sleep(350); // not a double tap
		}

		List<Vertex> points = BaseGame.polygonHelper().getPolygons().get(1).getPoints();
		assertEquals(3, points.size());
		assertEquals(0, points.get(0).x, 0.01);
		assertEquals(0, points.get(0).y, 0.01);
		assertEquals(1000, points.get(1).x, 0.01);
		assertEquals(GameHelper.GAME_HEIGHT, points.get(1).y, 0.01);
		// the projection draws each of these scene points at the pixel touched
		for (int i = 0; i < touches.length; i++) {
			float[] clip = new float[4];
			Matrix.multiplyMV(clip, 0, GameGLRenderer.getProjectionMatrix(), 0,
					new float[] {(float) points.get(i).x, (float) points.get(i).y, 0, 1}, 0);
			// Turns clip space from -1..1 back into pixels, with y flipped. For example, clip
			// (0.5, 0) gives pixel x 600 and y 150.
			assertEquals(touches[i][0], (clip[0] + 1) / 2 * 800, 0.5);
			assertEquals(touches[i][1], (1 - clip[1]) / 2 * 300, 0.5);
		}
	}

	@Test
	public void thePlayerIsDrawnLayerByLayerEachWithItsTextureAndColour() throws Exception {
		startApp();
		press("Player");
		press("Start");
		step(3);
		NeonPlayer player = null;
		for (Element e : BaseGame.scene().elements.getElements()) {
			if (e instanceof NeonPlayer) player = (NeonPlayer) e;
		}
		GameGLRenderer renderer = BaseGame.scene().getRenderer();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 800);
		renderer.onDrawFrame(null);

		DrawRecorder.clear();
		player.render();

		// Three draws with three different, non-zero textures. Each colour is taken from
		// getPacmanColor for layers 1 to 3 at the player's wobbliness, with the GL element's
		// alpha.
		assertEquals(3, DrawRecorder.modes.size());
		assertEquals(3, new HashSet<>(DrawRecorder.textures).size());
		assertFalse(DrawRecorder.textures.contains(0));
		float alpha = player.getGlElement().getAlpha();
		for (int layer = 0; layer < 3; layer++) {
			int c = BaseGame.helper().getPacmanColor(player.getPlayerInfo().getPlayerColor(), layer + 1,
					player.getPlayerInfo().getWobbly());
			float[] expected = {Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f, alpha};
			assertArrayEquals(expected, DrawRecorder.colours.get(layer), 0.001f);
		}
	}

	@Test
	public void aReorderFromAnotherThreadWhileTheStepAppliesReordersIsKept() throws Exception {
		final ElementSet set = new ElementSet("test");
		final Element other = new Element();
		// This thread reorders `other` from inside the probe's useNewzOrder, so the reorder
		// arrives while the step is applying z orders. join(300) waits at most 300 ms for it.
		final Thread reorder = new Thread(() -> set.reorder(other, 9));
		Element probe = new Element() {
			@Override
			public void useNewzOrder() {
				super.useNewzOrder();
				reorder.start();
				try {
					reorder.join(300);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		};
		set.add(probe);
		set.add(other);
		set.gameStep(0);
		// This reorder makes the next step call the probe's useNewzOrder.
		set.reorder(probe, 5);
		set.gameStep(0);
		assertTrue(set.contains(probe));
		reorder.join();
		set.gameStep(0);
		// After the thread has ended and one more step has run, the reorder from the other thread
		// has taken effect and the probe is still in the set.
		assertEquals(9, other.getzOrder());
	}

	@Test
	public void aLightningFlashShowsForItsWholeTime() {
		startApp();
		BaseGame.polygonHelper().addPolygonFromString("100,100;400,100;400,400", "", 1); // a lightning
		press("Start");
		step(0.01);
		ScenePolygon flash = null;
		for (Element e : BaseGame.scene().triangleBackgroundElements.getElements()) {
			if (e instanceof ScenePolygon) flash = (ScenePolygon) e;
		}
		// Up to 11 s at 30 frames a second, waiting for the flash to become visible.
		for (int frame = 0; frame < 30 * 11 && flash.getAlpha() == 0; frame++) step(1.0 / 30);
		assertTrue(flash.getAlpha() > 0);
		step(0.06); // the shortest flash lasts 0.13 s
		assertTrue(flash.getAlpha() > 0);
	}

	/** Puts an element into each of the scene's sets that notes its steps and renders. */
	private static List<String> probeEverySet() {
		final List<String> calls = new ArrayList<>();
		GameScene s = BaseGame.scene();
		// One probe in each of the five sets. The first test checks the order in which they are
		// rendered.
		for (final ElementSet set : new ElementSet[] {s.projectionElements, s.backgroundElements,
				s.triangleBackgroundElements, s.triangleElements, s.elements}) {
			Element probe = new Element() {
				@Override
				public void gameStep(double dt) {
					if (dt > 0) calls.add("step " + set.getName());
				}

				@Override
				public void render() {
					calls.add(set.getName());
				}
			};
			probe.setElementState(Element.State.OPERATING);
			set.add(probe);
		}
		return calls;
	}
}
