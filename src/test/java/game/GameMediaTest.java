/*
 * Tests that check which sounds, music and noise the game starts or stops as it plays, and how
 * missing media files are downloaded with rings shown for them. Each test creates empty media
 * files and registers them with the player shadow, and the shadow's create listener records every
 * player. `playing()` turns the players now in the STARTED state into a sorted string of file
 * names, which the tests compare directly. The download test starts a local HTTP server whose
 * answers are held back by latches. This lets it look at the rings while downloads are still
 * running, and waitFor polls with real sleeps while the main looper runs.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import app.BaseApplication;
import app.CoreApplication;
import app.SettingsHelper;

import com.sun.net.httpserver.HttpServer;

import game.elements.DownloadVisualizer;
import game.elements.Element;
import game.elements.Food;
import game.elements.SpecFood;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import testing.AppTest;

/**
 * Sounds, music and noise as the game plays them (the player shadow stands in for playback), and
 * the media downloads from a server the test starts on 127.0.0.1.
 */
public class GameMediaTest extends AppTest {

	/**
	 * Players may be created outside the test's own thread. playing() holds the list's lock while
	 * it iterates, as a synchronized list requires.
	 */
	private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void watchPlayers() {
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
	}

	@Test
	public void eventsPlayTheirSounds() throws Exception {
		// Only these files exist, so only their sounds can be started.
		mediaFiles("dolar.ogg", "medikit.ogg", "cocktail.ogg", "police.ogg", "ambulance.ogg", "death.ogg");
		startApp();
		press("Player");
		press("Start");
		step(0.5);
		ServerPlayerInfo info = BaseGame.state().getPlayerList().get(0);
		PointF at = info.getPlayer().getPosition();
		// Dollar, medikit and glass are placed 40, 80 and 120 units to the right of the player.
		// Holding RIGHT for 3 s walks over all three, and the sorted names list their three
		// sounds.
		Food.Type[] types = {Food.Type.DOLAR, Food.Type.MEDIKIT, Food.Type.GLASS};
		for (int i = 0; i < types.length; i++) {
			SpecFood food = NeonSpriteFactory.CreateSpecFood(types[i]);
			food.setPosition(new PointF(at.x + 40 * (i + 1), at.y));
			BaseGame.scene().addElement(food);
			NeonGame.game().foodElements.add(food);
		}
		ControlView cv = BaseGame.activity().getControlView();
		RectF right = cv.buttonRect("RIGHT");
		touch(cv, MotionEvent.ACTION_DOWN, right.centerX(), right.centerY());
		step(3);
		touch(cv, MotionEvent.ACTION_UP, right.centerX(), right.centerY());
		assertEquals("[cocktail.ogg, dolar.ogg, medikit.ogg]", playing());

		menu(200, 100); // call the police
		assertTrue(playing(), playing().contains("police.ogg"));
		assertFalse(playing().contains("ambulance.ogg"));
		info.setLives(1);
		menu(200, 100); // on the last life the ambulance comes
		assertTrue(playing(), playing().contains("ambulance.ogg"));
		menu(800, 600); // minus one life: the last one
		// The death sound is waited for rather than checked at once.
		assertTrue(waitFor(() -> playing().contains("death.ogg")));
	}

	@Test
	public void musicAndNoiseFollowTheGame() {
		mediaFiles("music.ogg", "noise1.ogg", "noise2.ogg");
		startApp();
		// Noise plays before the game starts, and starting a polygon leaves it unchanged. Start
		// switches to music, and each Pause switches between noise and music.
		assertEquals("[noise1.ogg]", playing());
		BaseGame.state().startPolygon();
		assertEquals("[noise1.ogg]", playing());
		press("Start");
		assertEquals("[music.ogg]", playing());
		press("Pause");
		assertEquals("[noise1.ogg]", playing());
		press("Pause");
		assertEquals("[music.ogg]", playing());
		menu(200, 600); // game over
		assertEquals("[noise2.ogg]", playing());

		press("Settings");
		// The settings activity is built from the intent that the press started. While it runs
		// nothing plays, and stopping it brings back noise2.
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<SettingsHelper.SettingsActivity> settings =
				Robolectric.buildActivity(SettingsHelper.SettingsActivity.class, intent).setup();
		assertEquals("[]", playing());
		settings.pause().stop();
		assertEquals("[noise2.ogg]", playing());

		// Pausing and stopping neon silences everything, and restart with resume brings back the
		// same noise.
		neon.pause().stop();
		assertEquals("[]", playing());
		neon.restart().resume();
		assertEquals("[noise2.ogg]", playing());
	}

	@Test
	public void missingMediaAreDownloadedWithTheirRings() throws Exception {
		// The latches hold back the server's answers. noise1.ogg is answered 404 only after
		// noiseGo. Any other file declares 3000 bytes and sends 1000 of them, then waits for
		// musicGo before it sends the remaining 2000.
		CountDownLatch noiseGo = new CountDownLatch(1), musicGo = new CountDownLatch(1);
		List<String> asked = Collections.synchronizedList(new ArrayList<>());
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// URL is written.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			asked.add(ex.getRequestURI().getPath());
			try {
				if (ex.getRequestURI().getPath().endsWith("noise1.ogg")) {
					noiseGo.await();
					ex.sendResponseHeaders(404, -1);
				} else {
					ex.sendResponseHeaders(200, 3000);
					OutputStream out = ex.getResponseBody();
					out.write(new byte[1000]);
					out.flush();
					musicGo.await();
					out.write(new byte[2000]);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ex.close();
		});
		// A pool of threads lets both requests wait on their latches at the same time, instead of
		// one blocked request holding back the other.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		try {
			File config = new File(configPath());
			config.mkdirs();
			// The base address is written into the config folder before startApp, and the files
			// are then asked for under /files/.
			try (FileWriter w = new FileWriter(new File(config, "media-url.txt"))) {
				w.write("http://127.0.0.1:" + server.getAddress().getPort() + "/files/\n");
			}
			// music.ogg is registered with the shadow before it exists, so it can be played once
			// the download writes it.
			known(media("music.ogg"));
			startApp();
			press("Start");
			step(0.5);
			// Sorted by x: the noise ring sits in the first slot at (40, 650) and the music ring
			// in the next one at (100, 650).
			List<DownloadVisualizer> rings = rings();
			assertEquals(2, rings.size());
			assertEquals(new PointF(40, 650), rings.get(0).getPosition());
			assertEquals(new PointF(100, 650), rings.get(1).getPosition());
			DownloadVisualizer noiseRing = rings.get(0), musicRing = rings.get(1);
			assertEquals("music.ogg", musicRing.filename);
			// The total comes from the declared length of 3000, while only 1000 bytes have arrived
			// so far.
			assertTrue(waitFor(() -> musicRing.getTotalValue() == 3000));

			// the noise is not on the server: its ring leaves in light red, the music ring slides into slot 0
			noiseGo.countDown();
			assertTrue(waitFor(() -> noiseRing.getElementState() == Element.State.LEAVING));
			assertEquals(0xffff8080, noiseRing.getColor());
			step(2.5);
			assertEquals(Collections.singletonList(musicRing), rings());
			assertEquals(new PointF(40, 650), musicRing.getPosition());
			// A failed download leaves neither the file nor its .part file behind.
			assertFalse(media("noise1.ogg").exists() || media("noise1.ogg.part").exists());

			musicGo.countDown();
			assertTrue(waitFor(() -> musicRing.getElementState() == Element.State.LEAVING));
			step(2.5);
			assertFalse(rings().contains(musicRing)); // (the moon's video may be on its way by now)
			assertEquals(3000, media("music.ogg").length());
			// The two downloads run in parallel, so the first two requested paths are sorted
			// before they are compared.
			List<String> first = new ArrayList<>(asked.subList(0, 2));
			Collections.sort(first); // the two downloads run side by side
			assertEquals("[/files/music.ogg, /files/noise1.ogg]", first.toString());
			assertTrue(playing(), waitFor(() -> playing().equals("[music.ogg]"))); // the download's runnable starts it
		} finally {
			// Stops the server even when an assertion fails, without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void withoutAnAddressNothingIsFetchedAndTheGameIsSilent() {
		startApp();
		press("Start");
		step(1);
		assertEquals(0, rings().size());
		// Without an address no media folder is created at all.
		assertFalse(new File(BaseApplication.getAppStoragePath(), "media").exists());
		assertEquals("[]", playing());
	}

	/** Creates the files in the media folder, each known to the player shadow. */
	private static void mediaFiles(String... names) {
		for (String name : names) {
			File file = media(name);
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				// Wrapped so the varargs helper can be called from tests without a throws clause.
				throw new RuntimeException(e);
			}
			known(file);
		}
	}

	private static File media(String name) {
		return new File(BaseApplication.getAppStoragePath() + "/media/" + name);
	}

	private static void known(File file) {
		// Any registered file reports 600000 ms, which lets it be started even though it is empty.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	/** The config folder as BaseActivity.getConfigPath names it. */
	private static String configPath() {
		// When the app is debuggable the folder is the application's config directory; otherwise
		// it is "config".
		return BaseApplication.getAppStoragePath() + "/"
				+ (CoreApplication.isDebuggable() ? BaseApplication.instance().getConfigDirectory() : "config") + "/";
	}

	/** Names of the media files now playing, sorted. */
	private String playing() {
		// File names only, sorted, with duplicates dropped; "[]" when nothing plays.
		TreeSet<String> names = new TreeSet<>();
		synchronized (players) {
			for (MediaPlayer mp : players) {
				if (shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED)
					names.add(new File(((media.MediaPlayer) mp).getFilePath()).getName());
			}
		}
		return names.toString();
	}

	private List<DownloadVisualizer> rings() {
		List<DownloadVisualizer> rings = new ArrayList<>();
		for (Element e : BaseGame.scene().elements.getElements()) {
			if (e instanceof DownloadVisualizer)
				rings.add((DownloadVisualizer) e);
		}
		// Sorting by x gives the rings in slot order.
		rings.sort((a, b) -> Float.compare(a.getPosition().x, b.getPosition().x));
		return rings;
	}

	/** Opens the menu by a long touch on the running game and touches it at the scene point. */
	private void menu(float x, float y) {
		BaseGame.state().setTouchTime(System.currentTimeMillis() - 2000);
		idle(700); // the activity's timer (first after 666 ms, then every 111 ms) iterates the state
		// A down and an up sent straight to the state at the scene point, with no tap on a view.
		BaseGame.state().touchGameMenu(new PointF(x, y), MotionEvent.ACTION_DOWN);
		BaseGame.state().touchGameMenu(new PointF(x, y), MotionEvent.ACTION_UP);
	}

	/** Waits up to 5 s of real time, running the main looper, until the condition holds. */
	private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// 100 tries of 50 ms each make up the 5 s. idle(0) runs the tasks posted to the main
		// looper, so work posted there from download threads takes effect between checks.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(0);
		}
		return condition.getAsBoolean();
	}
}
