/*
 * Drives the polygon editor and the polygon store through the running app. The tests draw and drag
 * vertices with simulated touches, write preference files into the config directory, stop and
 * restart the app to check saving, backups and loading, and start a game to see rooms and
 * lightning areas used. BaseGame statics are reset before each test, because they outlive a single
 * app start.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.EditText;

import app.BaseApplication;
import app.CoreApplication;
import app.NeonActivity;

import cz.neonproject.neonbase.R;

import game.elements.Element;
import game.elements.PolygonRoom;
import game.elements.ScenePolygon;
import game.geometry.Polygon;
import game.geometry.PolygonHelper;
import game.geometry.Vertex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import testing.AppTest;

public class PolygonEditorTest extends AppTest {

	/**
	 * Set by startApp; touches go to this activity's game view.
	 */
	private NeonActivity activity;

	/**
	 * The draw-mode flag, modified flag and edit mode are statics, so one test's state would carry
	 * over into the next without this reset.
	 */
	@Before
	public void resetPolygonStatics() {
		BaseGame.polygonDrawModeAllowed = false;
		BaseGame.polygonHelper().setDataModified(false);
		BaseGame.polygonHelper().polygonEditMode = 0;
	}

	/** A file in the config directory, where the operator puts markers and preferences. */
	private static File configFile(String name) {
		// A debuggable build reads its config from the app's own config directory, any other build
		// from "config", so the test writes where the app reads.
		String dir = BaseApplication.getAppStoragePath() + "/"
				+ (CoreApplication.isDebuggable() ? BaseApplication.instance().getConfigDirectory() : "config") + "/";
		// FileWriter fails when the parent directory is missing, so it is created first.
		new File(dir).mkdirs();
		return new File(dir + name);
	}

	private static void writeConfig(String name, String text) throws IOException {
		try (FileWriter out = new FileWriter(configFile(name))) {
			out.write(text);
		}
	}

	/** Polygon mode allowed by its marker file, then the app started. */
	private void startWithPolygons() throws IOException {
		// Only the file's presence matters, so it is written empty.
		writeConfig("polygon-enable.txt", "");
		activity = startApp();
	}

	/** A touch on the game view at a scene point. */
	private void touchScene(int action, float sx, float sy) throws InterruptedException {
		if (action == MotionEvent.ACTION_DOWN) {
			Thread.sleep(310); // a down within 300 ms of the last one is a double tap
		}
		// displayToScene(1, 1) gives the scene size of one display pixel, and dividing by it turns
		// scene coordinates into pixels; with 2 scene units per pixel, scene x 400 becomes pixel
		// 200.
		PointF unit = BaseGame.scene().getRenderer().displayToScene(1, 1);
		touch(activity.findViewById(R.id.game_view), action, sx / unit.x, sy / unit.y);
	}

	private static String screenLog(NeonActivity a) {
		return ((EditText) a.findViewById(R.id.log_text)).getText().toString();
	}

	/**
	 * Shoelace formula: each edge adds a cross product, and starting from the last vertex closes
	 * the ring; the square 100..400 gives 90000.
	 */
	private static double shoelace(ArrayList<Vertex> pts) {
		double s = 0;
		Vertex a = pts.get(pts.size() - 1);
		for (Vertex b : pts) {
			s += a.x * b.y - b.x * a.y;
			a = b;
		}
		return Math.abs(s / 2);
	}

	/**
	 * The triangle array holds vertices in groups of three; the i + 2 bound skips a trailing
	 * incomplete group.
	 */
	private static double triangleArea(Polygon p) {
		ArrayList<Vertex> t = p.getTriangulation().getTriangleArray();
		double sum = 0;
		for (int i = 0; i + 2 < t.size(); i += 3) {
			Vertex a = t.get(i), b = t.get(i + 1), c = t.get(i + 2);
			sum += Math.abs((b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)) / 2;
		}
		return sum;
	}

	@Test
	public void drawsAPolygonByTouches() throws Exception {
		startWithPolygons();
		PolygonHelper helper = BaseGame.polygonHelper();
		// At start the store holds a single, empty polygon.
		assertEquals(1, helper.getPolygons().size());

		press("Polygon");
		assertTrue(BaseGame.isPolygonDrawModeEnabled());
		press("New polygon");
		assertEquals(1, helper.getActivePolygonIndex());
		float[][] pts = {{200, 150}, {600, 180}, {400, 500}};
		// Each point is a full down and up; touchScene waits before each down so that a point is
		// not read as a double tap.
		for (float[] p : pts) {
			touchScene(MotionEvent.ACTION_DOWN, p[0], p[1]);
			touchScene(MotionEvent.ACTION_UP, p[0], p[1]);
		}

		Polygon drawn = helper.getPolygons().get(1);
		assertEquals(3, drawn.getPoints().size());
		for (int i = 0; i < pts.length; i++) {
			// A tolerance of one unit allows for rounding in the scene-to-pixel conversion.
			assertEquals(pts[i][0], drawn.getPoints().get(i).x, 1);
			assertEquals(pts[i][1], drawn.getPoints().get(i).y, 1);
		}
		assertTrue(helper.getPolygons().get(0).getPoints().isEmpty());
		assertTrue(helper.isDataModified());

		// the overlay and the filled previews of draw mode
		helper.polygonEditMode = 1;
		step(0.2);
		// Called directly so the preview is built now, not on the next frame.
		BaseGame.game().DrawPolygon();
		assertEquals(1, count(BaseGame.scene().triangleBackgroundElements.getElements(), ScenePolygon.class));
		// The screen log is the failure message, so a failure shows the logged error.
		assertFalse(screenLog(activity), screenLog(activity).contains("err="));

		// With two polygons, "Next polygon" wraps from index 1 back to 0.
		press("Next polygon");
		assertEquals(0, helper.getActivePolygonIndex());
	}

	@Test
	public void dragsAVertex() throws Exception {
		writeConfig("preferences.txt", "int PolygonCount=1\nString Polygon1=100,100;400,100;400,400;100,400\n");
		startWithPolygons();
		Polygon square = BaseGame.polygonHelper().getPolygons().get(0);

		press("Polygon");
		// The touch lands 10 and 5 units from corner 400,400, close enough to pick up that vertex,
		// index 2.
		touchScene(MotionEvent.ACTION_DOWN, 410, 395);
		assertTrue(BaseGame.polygonHelper().polygonVertexMove);
		touchScene(MotionEvent.ACTION_MOVE, 500, 450);
		touchScene(MotionEvent.ACTION_MOVE, 550, 500);
		touchScene(MotionEvent.ACTION_UP, 550, 500);

		assertFalse(BaseGame.polygonHelper().polygonVertexMove);
		Vertex moved = square.getPoints().get(2);
		assertEquals(550, moved.x, 1);
		assertEquals(500, moved.y, 1);
		// With the corner moved to 550,500 the outline measures 127500, and the rebuilt
		// triangulation must cover the same area.
		assertEquals(shoelace(square.getPoints()), triangleArea(square), 1);
		// Places are laid out again after the move, all within the new outline.
		assertEquals(NeonGameController.getMinPlacesCount(), square.getPlaces().size());
		for (Vertex v : square.getPlaces()) {
			assertTrue(square.contains(v.x, v.y));
		}
		assertTrue(BaseGame.polygonHelper().isDataModified());

		// a save of modified polygons leaves a backup
		neon.pause().stop();
		// Exactly one file named backup-* is expected in the config directory after the save.
		String[] backups = configFile("").list((dir, name) -> name.startsWith("backup-"));
		assertEquals(1, backups.length);
		assertFalse(BaseGame.polygonHelper().isDataModified());
	}

	@Test
	public void savedOnStopAndLoadedOnTheNextStart() throws Exception {
		// Polygon3 has no points, so only two polygons should load.
		writeConfig("preferences.txt", "int PolygonCount=3\n"
				+ "String Polygon1=100,100;400,100;400,400;100,400\nString PolygonPlaces1=none\n"
				+ "String Polygon2=500,100;700,100;600,300\nString PolygonPlaces2=\nint PolygonType2=1\n"
				+ "String Polygon3=\n");
		activity = startApp();
		ArrayList<Polygon> list = BaseGame.polygonHelper().getPolygons();
		assertEquals(2, list.size());
		assertEquals(4, list.get(0).getPoints().size());
		// "none" and "" are no places: the room gets them laid out, the lightning area has none
		assertEquals(NeonGameController.getMinPlacesCount(), list.get(0).getPlaces().size());
		assertTrue(list.get(1).getPlaces().isEmpty());
		assertTrue(list.get(1).getType().contains(Polygon.PolygonType.LIGHTNING));
		String points = list.get(0).getPointsString();
		String places = list.get(0).getPlacesString();

		// Stopping saves; the empty third entry is dropped, so the count written is 2.
		neon.pause().stop();
		String saved = new String(Files.readAllBytes(configFile("preferences.txt").toPath()));
		assertTrue(saved, saved.contains("int PolygonCount=2"));
		assertTrue(saved, saved.contains("String Polygon1=" + points));
		assertTrue(saved, saved.contains("int PolygonType2=1"));

		// Empties the list held from the first start, so the assertions below can pass only on
		// polygons read back from the saved file.
		list.clear();
		neon.destroy();
		// destroy, resetProcess and startApp together stand for a fresh process reading the saved
		// preferences.
		resetProcess();
		startApp();
		list = BaseGame.polygonHelper().getPolygons();
		assertEquals(2, list.size());
		assertEquals(points, list.get(0).getPointsString());
		assertEquals(places, list.get(0).getPlacesString());
		// Type bits 1 mark the lightning area seen on the first load.
		assertEquals(1, list.get(1).getTypeBits());

		// the older single entry
		neon.pause().stop();
		neon.destroy();
		// A file with only the single polyPoints key yields one polygon with type bits 0.
		writeConfig("preferences.txt", "String polyPoints=10,10;300,10;150,200\n");
		resetProcess();
		startApp();
		list = BaseGame.polygonHelper().getPolygons();
		assertEquals(1, list.size());
		assertEquals(3, list.get(0).getPoints().size());
		assertEquals(0, list.get(0).getTypeBits());
	}

	@Test
	public void startedGameUsesTheRoomAndLightningPolygons() throws Exception {
		// A and B overlap, C is apart; D flashes
		writeConfig("preferences.txt", "int PolygonCount=4\n"
				+ "String Polygon1=50,50;400,50;400,350;50,350\n"
				+ "String Polygon2=300,250;650,250;650,600;300,600\n"
				+ "String Polygon3=700,50;950,50;950,350;700,350\n"
				+ "String Polygon4=700,450;900,450;800,650\nint PolygonType4=1\n");
		activity = startApp();
		ArrayList<Polygon> list = BaseGame.polygonHelper().getPolygons();
		Polygon a = list.get(0), b = list.get(1), c = list.get(2);

		// Starting the game prepares the rooms and their overflow sets; the crossing pair A and B
		// list each other.
		press("Start");
		assertTrue(BaseGame.state().isGameRunning());
		assertTrue(a.getOverflowPolygons().contains(b));
		assertFalse(c.getOverflowPolygons().contains(a));
		step(0.1);
		ScenePolygon lightning = null;
		// Keeps the last background element, expected to be the one lightning polygon.
		for (Element e : BaseGame.scene().triangleBackgroundElements.getElements()) {
			lightning = (ScenePolygon) e;
		}
		assertNotNull(lightning);
		assertEquals(1, count(BaseGame.scene().triangleBackgroundElements.getElements(), ScenePolygon.class));

		ArrayList<Polygon> opened = new ArrayList<>();
		boolean flashed = false;
		// Up to 250 steps of 0.1 s, 25 s of game time, ending early once two rooms have opened and
		// a flash was seen.
		for (int i = 0; i < 250 && (opened.size() < 2 || !flashed); i++) {
			step(0.1);
			// Any alpha above zero during a step counts as a flash.
			flashed |= lightning.getAlpha() > 0;
			for (Element e : BaseGame.scene().elements.getElements()) {
				// Records each room's polygon once, in the order the rooms first appear.
				if (e instanceof PolygonRoom && !opened.contains(((PolygonRoom) e).getPolygon())) {
					opened.add(((PolygonRoom) e).getPolygon());
				}
			}
		}
		assertTrue(flashed);
		assertTrue(opened.size() >= 2);
		assertTrue("overlapping rooms opened together", opened.subList(0, 2).contains(c));
		for (Polygon p : opened) {
			// Every opened room has at least the minimum number of places.
			assertTrue(p.getPlaces().size() >= NeonGameController.getMinPlacesCount());
		}
		assertFalse(screenLog(activity), screenLog(activity).contains("err="));
	}
}
