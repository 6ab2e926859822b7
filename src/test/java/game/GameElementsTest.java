/*
 * Robolectric tests that drive the running game through its control view, its exit menu and
 * simulated time steps, then check what eating food, police and ambulance calls, cross marks, the
 * moon and sun, and the menu banners do to the scene, the player and the media players. Before
 * each test, empty media files are created, and the player shadow is set up to report each one as
 * long and to record every player it creates into `players`. `eatNearest` steers by holding
 * direction buttons frame by frame. Just before each stepping frame it saves the score,
 * wobbliness, size, speed and bubble count, and it clears `players`, so the assertions compare
 * against the step in which the food was eaten. Tests that need something added before the game
 * starts (such as a room polygon) call startApp themselves first, and startGame then reuses that
 * activity.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import app.BaseApplication;
import app.NeonActivity;

import cz.neonproject.neonbase.R;

import display.gl.GLLine;

import game.elements.ComputerAuto;
import game.elements.CrossMark;
import game.elements.EffectBubble;
import game.elements.EffectMoon;
import game.elements.Element;
import game.elements.Food;
import game.elements.PacFood;
import game.elements.PoliceAction;
import game.elements.Room;
import game.elements.SceneElement;
import game.elements.SceneLines;
import game.elements.SpecFood;
import game.elements.player.Player;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import testing.AppTest;

public class GameElementsTest extends AppTest {

	/**
	 * Created empty in the app storage's media folder before each test. The media info provider
	 * below gives every source a 600000 ms duration, so these files can be started like real
	 * media.
	 */
	private static final String[] MEDIA = { "beer.ogg", "infotron.ogg", "cocktail.ogg", "dolar.ogg", "medikit.ogg",
			"death.ogg", "police.ogg", "ambulance.ogg", "moon.mp4", "sun.mp4" };

	/**
	 * Every MediaPlayer the shadow creates, in creation order. eatNearest clears it before each
	 * step, so started() counts only what that one step started.
	 */
	private final List<android.media.MediaPlayer> players = new ArrayList<>();
	private NeonActivity activity;
	private ControlView cv;
	/**
	 * The direction button now pressed on cv, or null. hold compares against it so that a button
	 * is pressed down only once and is released before another one is pressed.
	 */
	private String held;
	// the player's values just before the step in which it ate
	private int score0, bubbles0;
	private float wobbly0, size0, speed0;

	@Before
	public void mediaFiles() throws Exception {
		File dir = new File(BaseApplication.getAppStoragePath() + "/media");
		dir.mkdirs();
		for (String name : MEDIA) {
			new File(dir, name).createNewFile();
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
	}

	@Test
	public void playerEatsRoomFoodAndCocktail() {
		activity = startApp();
		// a room for the barman to serve in
		BaseGame.polygonHelper().addPolygonFromString("80,80;420,80;420,600;80,600", "", 0);
		startGame(true);
		ServerPlayerInfo pi = BaseGame.state().getPlayerList().get(0);
		Player p = pi.getPlayer();

		// The burger adds 50 to the score and 1 to the width. Either of the two sounds may play,
		// and only sounds started in the eating step are counted.
		PacFood burger = eatNearest(Food.Type.BURGER);
		Room room = (Room) burger.getParent();
		assertEquals(score0 + 50, pi.getScore());
		assertEquals(size0 + 1, p.getSize().x, 0);
		assertEquals(1, started("beer.ogg") + started("infotron.ogg"));
		// One more short step lets the eaten burger leave its room, which frees its tile and
		// leaves one more bubble in the scene than before the eating step.
		step(0.01);
		assertFalse(room.elements.contains(burger));
		assertTrue(room.foodPlacesFree[burger.tileIdx]);
		assertEquals(bubbles0 + 1, bubbles());

		PacFood beer = eatNearest(Food.Type.BEER);
		// eatNearest saved score0 again just before this eating step, so the 100 here belongs to
		// the beer alone.
		assertEquals(score0 + 100, pi.getScore());
		assertEquals(wobbly0 + 1, pi.getWobbly(), 0.01);
		assertEquals(1, started("beer.ogg") + started("infotron.ogg"));
		step(0.01);
		assertFalse(room.elements.contains(beer));
		// foodAt matches the exact float position, so the empty bottle must take the very spot the
		// beer held.
		PacFood empty = foodAt(room, beer.getPosition());
		assertNotNull("empty bottle in the beer's place", empty);
		assertEquals(Food.Type.BEER_EMPTY, empty.getType());

		PacFood glass = eatNearest(Food.Type.GLASS);
		assertEquals(score0 + 250, pi.getScore());
		assertEquals(wobbly0 + 1, pi.getWobbly(), 0.01);
		// The glass adds 250 to the score and 87 to the speed. It plays the cocktail sound and
		// starts leaving rather than disappearing at once.
		assertEquals(speed0 + 87, p.getSpeed(), 0.01);
		assertEquals(1, started("cocktail.ogg"));
		assertEquals(Element.State.LEAVING, glass.getElementState());
		step(0.01);
		assertEquals(bubbles0 + 1, bubbles());
	}

	@Test
	public void cocktailDollarAndMedikitWhileThePoliceArrive() throws Exception {
		startGame(true);
		ServerPlayerInfo pi = BaseGame.state().getPlayerList().get(0);
		Player p = pi.getPlayer();
		// Taps the exit menu at scene point (200, 100). With three lives left this brings the
		// police car, not the ambulance.
		menu(200, 100); // "call the police": the car drives in
		step(0.1);
		assertEquals(1, started("police.ogg"));
		putSpecFood(Food.Type.GLASS, p, 60);
		SpecFood dollar = putSpecFood(Food.Type.DOLAR, p, 120);
		SpecFood medikit = putSpecFood(Food.Type.MEDIKIT, p, 180);
		eatNearest(Food.Type.GLASS);
		assertEquals(1, pi.getWobbly(), 0.01);

		assertSame(dollar, eatNearest(Food.Type.DOLAR));
		assertEquals(score0 + 200, pi.getScore());
		assertEquals(1, started("dolar.ogg"));
		assertTrue(NeonGame.game().dolarElements.contains(dollar));
		// The dollar was put down with 20 s to live. Some of that time was spent walking to it, so
		// the remaining time is checked against a range.
		assertTrue(dollar.timeToLive >= 13.7f && dollar.timeToLive <= 17.4f);

		assertSame(medikit, eatNearest(Food.Type.MEDIKIT));
		assertEquals(score0 + 335, pi.getScore()); // 333 rounded to fives
		assertEquals(1, started("medikit.ogg"));
		assertEquals("sober again", 0, pi.getWobbly(), 0);
		assertEquals(Element.State.LEAVING, medikit.getElementState());
		// After the medikit, the police action that was driving in has been switched to RECALL.
		PoliceAction action = NeonGame.game().policeActions.iterator().next();
		assertEquals(PoliceAction.Command.RECALL, action.getCommand());
		// 20 s is longer than the dollar's remaining time (at most 17.4 s), so the dollar is gone
		// by then, while the player still has all three lives.
		step(20);
		assertTrue("the car went away", NeonGame.game().policeActions.isEmpty());
		assertEquals(3, pi.getLives());
		assertFalse("the dollar's time is up", NeonGame.game().dolarElements.contains(dollar));
	}

	@Test
	public void barmanServesAndDrinkersEatInTheDemo() {
		// The preference is written before startApp. The test presses neither Player nor Start; it
		// only watches the app as it starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("debug_info_vis", true).commit();
		startApp();
		PacFood beer = null;
		PacFood empty = null;
		// Steps one second at a time for up to 90 s. It remembers the first beer seen in any room,
		// and stops once that beer has left foodElements while still belonging to its room and
		// some food stands at its position.
		for (int s = 0; s < 90 && empty == null; s++) {
			step(1);
			for (Room room : NeonGame.game().rooms) {
				for (Element e : room.elements.getElements()) {
					if (e instanceof PacFood && ((PacFood) e).getType() == Food.Type.BEER && beer == null) {
						beer = (PacFood) e;
					}
				}
				if (beer != null && !NeonGame.game().foodElements.contains(beer) && beer.getParent() == room) {
					empty = foodAt(room, beer.getPosition());
				}
			}
		}
		assertNotNull("barman served a beer", beer);
		assertNotNull("drinker left an empty bottle", empty);
		assertEquals(Food.Type.BEER_EMPTY, empty.getType());
		assertTrue("hearts", bubbles() > 0);
		Room room = (Room) beer.getParent();
		// Gives the barman up to 60 more seconds to clear the bottle away.
		for (int s = 0; s < 60 && room.elements.contains(empty); s++) {
			step(1);
		}
		assertFalse("barman took the empty bottle", room.elements.contains(empty));
	}

	@Test
	public void recalledCarLeavesWithoutAPolicemanWhoCannotGetBack() throws Exception {
		startGame(true);
		menu(200, 100); // "call the police"
		PoliceAction action = NeonGame.game().policeActions.iterator().next();
		// Up to 300 steps of 0.1 s, which is 30 s, waiting for the car to put out its policemen.
		for (int s = 0; s < 300 && action.policeElements.isEmpty(); s++) {
			step(0.1);
		}
		menu(800, 100); // "recall the police"
		assertEquals(PoliceAction.Command.RECALL, action.getCommand());
		// With his speed at zero the first policeman cannot walk back. The action must still end
		// within the 35 s that follow.
		action.policeElements.iterator().next().setSpeed(0); // stuck where he stands
		step(35);
		assertFalse("the car went away", NeonGame.game().policeActions.contains(action));
	}

	@Test
	public void barmenPutEachItemOnAFreeTile() {
		activity = startApp();
		// Two rooms: an L shape, and beside it a rectangle.
		BaseGame.polygonHelper().addPolygonFromString("100,100;700,100;700,300;300,300;300,600;100,600", "", 0);
		BaseGame.polygonHelper().addPolygonFromString("750,100;950,100;950,600;750,600", "", 0);
		startGame(false);
		// 240 s of game time at 30 frames a second. After every frame, each PacFood in a room must
		// sit on a tile that no other food there uses, and that tile must be marked as not free.
		for (int frame = 0; frame < 30 * 240; frame++) {
			step(1.0 / 30);
			for (Room room : NeonGame.game().rooms) {
				List<Integer> tiles = new ArrayList<>();
				for (PacFood food : all(room.elements.getElements(), PacFood.class)) {
					assertFalse(room.getName() + " tile " + food.tileIdx, tiles.contains(food.tileIdx) || room.foodPlacesFree[food.tileIdx]);
					tiles.add(food.tileIdx);
				}
			}
		}
	}

	@Test
	public void lostLivesThenAmbulanceTakesPlayerOut() throws Exception {
		startGame(true);
		ServerPlayerInfo pi = BaseGame.state().getPlayerList().get(0);
		Player p = pi.getPlayer();
		assertEquals(3, pi.getLives());

		menu(800, 600); // "minus one life"
		step(0.1);
		assertEquals(2, pi.getLives());
		assertTrue(p.playerAlive);
		assertEquals(1, started("death.ogg"));
		// Losing a life shows one white arrow in the player's colour; arrows compares texture and
		// colour.
		assertEquals(1, arrows(pi.getPlayerColorValue()));
		menu(800, 600);
		assertEquals(1, pi.getLives());
		step(8); // back in the game area

		menu(200, 100); // "call the police"
		step(0.1);
		// With one life left, the police call brings a ComputerAuto that wears the ambulance
		// texture.
		ComputerAuto auto = single(BaseGame.scene().elements.getElements(), ComputerAuto.class);
		assertSame(NeonGame.helper().tex_ambulance, auto.getGlElement());
		assertEquals(1, started("ambulance.ogg"));
		// Up to 120 s until the ambulance has taken the player out of play.
		for (int s = 0; s < 120 && pi.isPlaying(); s++) {
			step(1);
		}
		step(0.1);
		assertEquals(0, pi.getLives());
		assertFalse(p.playerAlive);
		assertFalse(pi.isPlaying());
		assertTrue(BaseGame.state().isGameOver());
		assertFalse(BaseGame.scene().elements.contains(p));
	}

	@Test
	public void crossMarksAtCornersTurnAndFollowTheSetting() throws Exception {
		startGame(false);
		// Sorting the position strings gives a fixed order for comparison, whatever the order of
		// the marks in the scene.
		List<CrossMark> marks = all(BaseGame.scene().elements.getElements(), CrossMark.class);
		assertEquals(4, marks.size());
		List<String> corners = new ArrayList<>();
		float[] turns = new float[4];
		for (int i = 0; i < 4; i++) {
			corners.add(marks.get(i).getPosition().toString());
			turns[i] = marks.get(i).getRotation();
		}
		corners.sort(null);
		RectF area = BaseGame.game().getGameArea(); // 1000 x GAME_HEIGHT
		assertEquals("[PointF(0.0, 0.0), PointF(0.0, " + area.bottom + "), PointF(1000.0, 0.0), PointF(1000.0, " + area.bottom + ")]",
				corners.toString());
		// After the corners are turned, each mark's rotation must differ from the one saved
		// before.
		BaseGame.game().rotateCorners();
		step(0.1);
		for (int i = 0; i < 4; i++) {
			CrossMark mark = marks.get(i);
			assertNotEquals(turns[i], mark.getRotation(), 0);
			// render rebuilds the line, and the vertices are then read back: four points. The
			// first segment points along the rotation in degrees, and the second is perpendicular
			// to it (zero dot product). For example, at 45° the first segment runs along (1, 1)
			// and the second along (-1, 1): 1·(-1) + 1·1 = 0.
			mark.render();
			assertArrayEquals(new float[] { 1, 1, 1, 1 }, mark.getGlElement().getColor(), 0);
			float[] v = vertices((GLLine) mark.getGlElement());
			assertEquals(8, v.length);
			assertEquals(mark.getRotation(), Math.toDegrees(Math.atan2(v[3] - v[1], v[2] - v[0])), 0.01);
			assertEquals(0, (v[2] - v[0]) * (v[6] - v[4]) + (v[3] - v[1]) * (v[7] - v[5]), 1e-6);
		}
	}

	@Test
	public void noCrossMarksWithTheSettingOff() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cross_marks", false).commit();
		startGame(false);
		assertEquals(0, count(BaseGame.scene().elements.getElements(), CrossMark.class));
	}

	@Test
	public void moonAndSunTakeTurnsCrossingTheSky() throws Exception {
		// a new process has the moon on and no cached sun or moon
		BaseGame.ENABLE_MOON = true;
		for (String name : new String[] { "effectMoon", "effectSun" }) {
			Field f = SpriteFactory.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		startGame(false);
		String last = null;
		EffectMoon moon = null;
		// Three rounds, each begun by Start after the first. At 4.5 s there is no EffectMoon yet,
		// and at 6.5 s there is exactly one. Its name without digits is moon or sun, and never the
		// same as in the previous round. Its video is started near its beginning, and the body
		// moves more than 200 to the right over the following 20 s.
		for (int round = 0; round < 3; round++) {
			if (round > 0) {
				press("Start");
			}
			step(4.5);
			assertEquals(0, count(BaseGame.scene().backgroundElements.getElements(), EffectMoon.class));
			step(2);
			moon = single(BaseGame.scene().backgroundElements.getElements(), EffectMoon.class);
			String body = moon.getName().replaceAll("[0-9]", "");
			assertTrue(body, body.equals("moon") || body.equals("sun"));
			assertNotEquals(last, body);
			last = body;
			android.media.MediaPlayer video = video(body + ".mp4");
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(video).getState());
			assertTrue("played from its start", video.getCurrentPosition() < 3000);
			float x = moon.getPosition().x;
			step(20);
			assertTrue("crosses the sky", moon.getPosition().x > x + 200);
		}
		// After the last round, 46 s more takes the body off the background, and its video is left
		// paused.
		step(46);
		assertFalse(BaseGame.scene().backgroundElements.contains(moon));
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(video(last + ".mp4")).getState());
	}

	@Test
	public void exitMenuBannersAreDrawnWithSceneLines() throws Exception {
		startGame(false);
		assertEquals(0, count(BaseGame.scene().triangleElements.getElements(), SceneLines.class));
		openMenu();
		step(0.01);
		// one frame in each corner of the scene, as large as the banner's touch area
		List<String> frames = new ArrayList<>();
		for (SceneLines lines : all(BaseGame.scene().triangleElements.getElements(), SceneLines.class)) {
			RectF r = bounds(lines);
			frames.add(Math.round(r.left) + "," + Math.round(r.top) + "-" + Math.round(r.right) + "," + Math.round(r.bottom));
		}
		frames.sort(null);
		// Four frames, each 400 wide: on the left at x 0 and on the right at x 600, at the top and
		// at the bottom of the scene.
		assertEquals("[0,0-400,207, 0,483-400,690, 600,0-1000,207, 600,483-1000,690]", frames.toString());
		tapScene(500, 345); // outside the banners: pause
		step(0.01);
		assertTrue(BaseGame.state().isGamePaused());
		assertEquals(0, count(BaseGame.scene().triangleElements.getElements(), SceneLines.class));
	}

	// ---- helpers

	private void startGame(boolean withPlayer) {
		// Reuses the activity when a test has already started the app, for example to add polygons
		// before the game starts.
		if (activity == null) {
			activity = startApp();
		}
		cv = activity.getControlView();
		if (withPlayer) {
			press("Player");
		}
		press("Start");
		step(0.01);
		assertTrue(BaseGame.state().isGameRunning());
	}

	/** Holds down one direction button of the control view (null: none). */
	private void hold(String button) {
		// Releases the button held until now before pressing another one. With null, it only
		// releases.
		if (held != null && !held.equals(button)) {
			touch(cv, MotionEvent.ACTION_UP, cv.buttonRect(held).centerX(), cv.buttonRect(held).centerY());
			held = null;
		}
		if (button != null && held == null) {
			touch(cv, MotionEvent.ACTION_DOWN, cv.buttonRect(button).centerX(), cv.buttonRect(button).centerY());
		}
		// Stored even when null, so the next call knows that nothing is pressed.
		held = button;
	}

	/** Steers the local player to the nearest food of the type until it eats it. */
	private PacFood eatNearest(Food.Type type) {
		ServerPlayerInfo pi = BaseGame.state().getPlayerList().get(0);
		Player p = pi.getPlayer();
		// At most 1800 frames of 0.01 s, which is 18 s of game time.
		for (int frame = 0; frame < 30 * 60; frame++) {
			PacFood target = null;
			for (PacFood f : NeonGame.game().foodElements) {
				// Manhattan distance, which matches steering along one axis at a time.
				if (f.getType() == type && (target == null || distance(p, f) < distance(p, target))) {
					target = f;
				}
			}
			if (target == null) {
				hold(null);
			} else {
				float dx = target.getPosition().x - p.getPosition().x;
				float dy = target.getPosition().y - p.getPosition().y;
				// Closes the horizontal gap first until it is within 8, then the vertical gap. For
				// example, dx -20 and dy 50 give LEFT, while dx 5 and dy 50 give DOWN.
				hold(Math.abs(dx) > 8 ? (dx > 0 ? "RIGHT" : "LEFT") : (dy > 0 ? "DOWN" : "UP"));
			}
			// Saved just before the step, so the caller's assertions compare against the values
			// from before the food was eaten.
			score0 = pi.getScore();
			wobbly0 = pi.getWobbly();
			size0 = p.getSize().x;
			speed0 = p.getSpeed();
			bubbles0 = bubbles();
			players.clear();
			step(0.01);
			// The food counts as eaten when the score changed and the target left foodElements.
			// The button is released so the next call starts from rest.
			if (target != null && pi.getScore() != score0 && !NeonGame.game().foodElements.contains(target)) {
				hold(null);
				return target;
			}
		}
		// fail throws, so the return only satisfies the compiler.
		fail("no " + type + " eaten");
		return null;
	}

	/** Puts special food beside the player, as the game places it. */
	private static SpecFood putSpecFood(Food.Type type, Player p, float dx) {
		SpecFood food = NeonSpriteFactory.CreateSpecFood(type);
		// 20 s to live, which the dollar test checks later. Adding the food to both the scene and
		// foodElements makes eatNearest see it.
		food.timeToLive = 20;
		food.setPosition(new PointF(p.getPosition().x + dx, p.getPosition().y));
		BaseGame.scene().addElement(food);
		NeonGame.game().foodElements.add(food);
		return food;
	}

	private static int bubbles() {
		return count(BaseGame.scene().elements.getElements(), EffectBubble.class);
	}

	private static float distance(Player p, PacFood f) {
		return Math.abs(p.getPosition().x - f.getPosition().x) + Math.abs(p.getPosition().y - f.getPosition().y);
	}

	private static PacFood foodAt(Room room, PointF pos) {
		for (Element e : room.elements.getElements()) {
			// Exact float equality of the coordinates.
			if (e instanceof PacFood && ((PacFood) e).getPosition().equals(pos.x, pos.y)) {
				return (PacFood) e;
			}
		}
		return null;
	}

	/** Opens the exit menu by a long touch and taps the scene point (sx, sy) in it. */
	private void menu(float sx, float sy) throws InterruptedException {
		openMenu();
		tapScene(sx, sy);
	}

	private void openMenu() {
		// A touch time 2 s in the past makes the current touch count as a long one. The following
		// step lets the activity's timer iterate the state, which brings up the exit message.
		BaseGame.state().setTouchTime(System.currentTimeMillis() - 2000);
		step(1); // the activity's timer iterates the state
		assertTrue(BaseGame.state().getShowExitGameMessage());
	}

	private void tapScene(float sx, float sy) throws InterruptedException {
		View gv = activity.findViewById(R.id.game_view);
		// Real time, since the double-tap check reads the clock.
		Thread.sleep(310); // not a double tap
		// Scales scene coordinates (1000 wide, GAME_HEIGHT high) to view pixels. For example,
		// scene x 200 in a view 2000 px wide gives 400 px.
		tap(gv, sx * gv.getWidth() / 1000f, sy * gv.getHeight() / GameHelper.GAME_HEIGHT);
	}

	/** The coordinates the GL line draws. */
	private static float[] vertices(GLLine line) throws Exception {
		// Reads the line's private buffer and its used length. duplicate() has its own position,
		// so reading it leaves the line's buffer position where it was.
		Field buffer = GLLine.class.getDeclaredField("vertexBuffer");
		Field size = GLLine.class.getDeclaredField("vertexBufferSize");
		buffer.setAccessible(true);
		size.setAccessible(true);
		float[] v = new float[size.getInt(line)];
		((FloatBuffer) buffer.get(line)).duplicate().get(v);
		return v;
	}

	private static RectF bounds(SceneLines lines) throws Exception {
		float[] v = vertices(lines.getGlLine());
		// Starts as the first point and grows by each following (x, y) pair.
		RectF r = new RectF(v[0], v[1], v[0], v[1]);
		for (int i = 2; i + 1 < v.length; i += 2) {
			r.union(v[i], v[i + 1]);
		}
		return r;
	}

	private static long arrows(int color) {
		// Compares textures by identity, and colours as exact ints.
		return all(BaseGame.scene().elements.getElements(), SceneElement.class).stream()
				.filter(e -> e.getGlElement() == BaseGame.helper().tex_arrow_white && e.getColor() == color).count();
	}

	private List<android.media.MediaPlayer> playersOf(String file) {
		List<android.media.MediaPlayer> list = new ArrayList<>();
		for (android.media.MediaPlayer mp : players) {
			String path = ((media.MediaPlayer) mp).getFilePath();
			// Matching on "/" plus the name keeps "x.ogg" from also matching a file such as
			// "ax.ogg".
			if (path != null && path.endsWith("/" + file)) {
				list.add(mp);
			}
		}
		return list;
	}

	/** Players of the file started since the list was last cleared. */
	private int started(String file) {
		return (int) playersOf(file).stream().filter(mp -> shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED).count();
	}

	/** The one video player of the file. */
	private android.media.MediaPlayer video(String file) {
		List<android.media.MediaPlayer> list = playersOf(file);
		// Fails if the file has no player or has more than one.
		assertEquals(file, 1, list.size());
		return list.get(0);
	}

	private static <T> List<T> all(Iterable<? extends Element> set, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (Element e : set) {
			if (type.isInstance(e)) {
				list.add(type.cast(e));
			}
		}
		return list;
	}

	private static <T> T single(Iterable<? extends Element> set, Class<T> type) {
		List<T> list = all(set, type);
		assertEquals(type.getSimpleName(), 1, list.size());
		return list.get(0);
	}
}
