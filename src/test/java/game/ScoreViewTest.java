/*
 * Renders the score view into a recording canvas that keeps the texts, circle colours and bitmap
 * count drawn. A single test walks the status from ready to single-player to running, checking the
 * battery percentage, the score order and the colours of player and life circles.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.BatteryManager;

import cz.neonproject.neonbase.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import testing.AppTest;

public class ScoreViewTest extends AppTest {

	/** Records what the score view draws. */
	private static class Recorder extends Canvas {
		final List<String> texts = new ArrayList<>();
		final List<Integer> circles = new ArrayList<>();
		int bitmaps;

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			circles.add(paint.getColor());
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			bitmaps++;
		}
	}

	private ScoreView scoreView;

	/**
	 * Each call draws into a fresh recorder, so the lists hold one frame only.
	 */
	private Recorder draw() {
		Recorder canvas = new Recorder();
		scoreView.draw(canvas);
		return canvas;
	}

	@Test
	public void drawsBackgroundStatusPlayersAndBattery() {
		app.NeonActivity activity = startApp();
		scoreView = activity.findViewById(R.id.score_view);
		// A level of 45 on a scale of 50 must show as 90%.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
		// Runs the queued tasks so the battery broadcast reaches the app before drawing.
		idle(0);

		Recorder ready = draw();
		// One bitmap is drawn, the background.
		assertEquals(1, ready.bitmaps);
		assertTrue(ready.texts.contains(CoreGame.getString(R.string.game_server_ready)));
		assertTrue(ready.texts.contains("90%"));

		press("Player");
		press("Start");
		assertTrue(draw().texts.contains(CoreGame.getString(R.string.game_server_single)));

		// a second player joins and the round starts again
		BaseGameState state = BaseGame.state();
		ServerPlayerInfo joined = state.createPlayerInfo();
		state.addPlayer(joined);
		// Starting again makes the joined player part of the round.
		press("Start");
		joined.addScore(120);
		joined.getPlayer().lostLife();
		Recorder running = draw();
		assertTrue(running.texts.contains(CoreGame.getString(R.string.game_server_running)));
		// Scores are right-aligned to six characters; the 120 entry must come before the 0 entry,
		// best first.
		int best = running.texts.indexOf("   120");
		assertTrue(best >= 0 && best < running.texts.indexOf("     0"));
		assertTrue(running.circles.contains(joined.getPlayerColorValue()));
		assertTrue(running.circles.contains(state.getLocalPlayerInfo().getPlayerColorValue()));
		// Red circles count the lives left: two full sets minus the one lost above.
		assertEquals(2 * BaseGame.PLAYER_LIVES - 1, Collections.frequency(running.circles, 0xFFFF0000));
	}
}
