package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.CoreApplication;
import app.NeonActivity;

import game.elements.Computer;
import game.elements.ComputerAuto;
import game.elements.ComputerBarman;
import game.elements.ComputerPolicajt;
import game.elements.Element;
import game.elements.PolygonRoom;
import game.elements.RectangleRoom;
import game.elements.Room;
import game.elements.player.Player;
import game.geometry.Polygon;
import game.geometry.PolygonLine;
import game.geometry.Triangulation;
import game.geometry.Vertex;

import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import testing.AppTest;

/**
 * Computers walking in the rooms of the demo and of a game: each walk from the place where the
 * computer stands to its target (its home, a tile, a food) is followed frame by frame.
 */
public class ComputerMoveTest extends AppTest {

	/** An L: a wide arm along the top, a narrow one down the left; the inner corner is 300,300. */
	private static final String L_ROOM = "100,100;700,100;700,300;300,300;300,600;100,600";

	/** One walk of a computer towards one target. */
	private static class Walk {
		/**
		 * length adds up the straight-line steps; orthoLength adds |dx| + |dy| for each step.
		 */
		final PointF start, goal, last;
		double length, orthoLength;
		final boolean barman;
		boolean arrived;

		Walk(PointF from, PointF to, boolean barman) {
			this.barman = barman;
			start = new PointF(from.x, from.y);
			goal = new PointF(to.x, to.y);
			last = new PointF(from.x, from.y);
		}
	}

	private final Map<Computer, Walk> walks = new IdentityHashMap<>();
	private final List<Walk> done = new ArrayList<>();

	@Test
	public void computersInRectangleRoomsAndThePoliceWalkAxisLegsToTheirTargets() throws Exception {
		// A fixed seed makes the computers' random choices repeat from run to run.
		CoreApplication.rand.setSeed(8);
		NeonActivity activity = startApp();

		// the demo's rectangle rooms
		for (int frame = 0; frame < 30 * 15; frame++) {
			step(1.0 / 30);
			for (Computer c : computers(RectangleRoom.class)) {
				Walk w = walks.get(c);
				if (w != null) {
					float dx = c.getPosition().x - w.last.x, dy = c.getPosition().y - w.last.y;
					// Each frame's move changes only x or only y, and a moving computer heads at a
					// multiple of 90 degrees.
					assertTrue(c.getName() + " left its axis: " + dx + "," + dy, Math.abs(dx) < 1e-3 || Math.abs(dy) < 1e-3);
					if (c.isMoving()) assertEquals(0, c.getDirection() % 90, 1e-3);
				}
				follow(c);
			}
		}
		assertTrue("walks that arrived: " + done.size(), done.size() >= 10);

		// a game with the local player, whom the police come for after a minute
		press("Player");
		press("Start");
		Map<Computer, Float> directions = new IdentityHashMap<>();
		Float lane = null;
		// The loop ends once the police have come and all police actions are over, or after 100 s.
		for (int frame = 0; frame < 30 * 100 && (lane == null || !NeonGame.game().policeActions.isEmpty()); frame++) {
			step(1.0 / 30);
			for (Element e : BaseGame.scene().elements.getElements()) {
				if (!(e instanceof Computer)) continue;
				Computer c = (Computer) e;
				if (c instanceof ComputerAuto) {
					if (lane == null) lane = c.getPosition().y;
					assertEquals("the car drives along its lane", lane, c.getPosition().y, 1e-3);
				}
				Float before = directions.put(c, c.getDirection());
				// a policeman on his way back to the car starts each leg along an axis
				if (c.targetObject instanceof ComputerAuto && before != null && before != c.getDirection())
					assertEquals(c.getName() + " heads " + c.getDirection(), 0, c.getDirection() % 90, 1e-3);
			}
		}
		assertNotNull("the police came", lane);
		// the car leaves only when all the policemen are in
		assertTrue("the police are still there", NeonGame.game().policeActions.isEmpty());
	}

	@Test
	public void computersInAnLShapedRoomWalkTheShortestWayRoundTheCornerAndArrive() throws Exception {
		CoreApplication.rand.setSeed(8);
		NeonActivity activity = startApp();
		// a room polygon saved in the configuration file, read as at start or after the settings
		try (FileWriter out = new FileWriter(activity.getConfigFilename(), true)) {
			out.write("int PolygonCount=1\nString Polygon1=" + L_ROOM + "\n");
		}
		activity.loadConfiguration();
		press("Start");
		assertTrue(BaseGame.state().isGameRunning());

		Polygon polygon = null;
		int cornerWalks = 0, barmanWalks = 0;
		for (int frame = 0; frame < 30 * 25; frame++) {
			step(1.0 / 30);
			for (Room room : NeonGame.game().rooms) {
				assertTrue(room instanceof PolygonRoom);
				polygon = ((PolygonRoom) room).getPolygon();
			}
			for (Computer c : computers(PolygonRoom.class)) {
				Walk w = walks.get(c);
				PointF p = c.getPosition();
				if (w != null) {
					// Each frame's step must stay inside the polygon and cross none of its walls.
					assertTrue(c.getName() + " out of the room at " + p, polygon.contains(p.x, p.y));
					PolygonLine move = new PolygonLine(new Vertex(w.last.x, w.last.y), new Vertex(p.x, p.y));
					for (PolygonLine wall : walls(polygon))
						assertFalse(c.getName() + " through a wall at " + p, Triangulation.lineIntersection(move, wall) != null);
				}
				follow(c);
			}
		}
		assertNotNull(polygon);
		for (Walk w : done) {
			boolean seen = sees(polygon, w.start, w.goal);
			if (!seen) cornerWalks++;
			// the barman measures its way as the crow flies, drinkers along the axes
			if (w.barman) {
				barmanWalks++;
				// A goal the start cannot see lies round the inner corner at 300,300. From 600,200
				// to 200,500 the shortest way is 316.2 + 223.6 = 539.8.
				double shortest = seen ? dist(w.start, w.goal.x, w.goal.y) : dist(w.start, 300, 300) + dist(w.goal, 300, 300);
				// The walk may be up to 10 % longer than the shortest way, plus 50 for starting
				// and stopping.
				assertTrue(w.length + " for " + shortest, w.length <= shortest * 1.1 + 50);
			} else {
				// Drinkers walk along the axes, so their measure is the sum of |dx| and |dy|.
				double shortest = Math.abs(w.goal.x - w.start.x) + Math.abs(w.goal.y - w.start.y);
				assertTrue(w.orthoLength + " for " + shortest, w.orthoLength <= shortest * 1.1 + 50);
			}
		}
		assertTrue("walks that arrived: " + done.size(), done.size() >= 8 && barmanWalks > 0 && barmanWalks < done.size());
		assertTrue("walks round the corner: " + cornerWalks, cornerWalks >= 2);
	}

	@Test
	public void aPolicemanBesideAnotherCutsStraightTowardsThePlayerRunningLeft() {
		CoreApplication.rand.setSeed(8);
		NeonActivity activity = startApp();
		press("Player");
		press("Start");
		Player player = BaseGame.state().getPlayerList().get(0).getPlayer();
		player.getPosition().set(700, 150);
		NeonGame.state().zavolatPolicajty();
		Map<Computer, Float> directions = new IdentityHashMap<>();
		int straight = 0;
		for (int frame = 0; frame < 30 * 15; frame++) {
			step(1.0 / 30);
			for (Element e : BaseGame.scene().elements.getElements()) {
				if (!(e instanceof ComputerPolicajt)) continue;
				Computer c = (Computer) e;
				// On the first frame with a policeman, LEFT is pressed and held for the rest of
				// the test.
				if (directions.isEmpty()) { // the police are out: the player runs away
					RectF left = activity.getControlView().buttonRect("LEFT");
					touch(activity.getControlView(), MotionEvent.ACTION_DOWN, left.centerX(), left.centerY());
				}
				Float before = directions.put(c, c.getDirection());
				// Only frames where a policeman chasing the player turns to a heading off the axes
				// are counted.
				if (c.targetObject != player || before == null || before == c.getDirection() || c.getDirection() % 90 == 0) continue;
				straight++;
				double dx = player.getPosition().x - c.getPosition().x;
				// The x part of the heading must point towards the player's side: at 150 degrees
				// the cosine is negative, which matches a player to the left (dx < 0).
				assertTrue(c.getName() + " heads " + c.getDirection() + " for " + dx, Math.cos(Math.toRadians(c.getDirection())) * dx > 0);
			}
		}
		assertTrue(straight > 0);
	}

	@Test
	public void barmenLeaveClosingRectangleRoomsOverTheirBorder() throws Exception {
		CoreApplication.rand.setSeed(8);
		startApp();
		// getArea is private and is read by reflection.
		Method getArea = Room.class.getDeclaredMethod("getArea");
		getArea.setAccessible(true);
		List<Room> rooms = new ArrayList<>();
		// The loop ends once a room seen earlier is gone, or after 200 s.
		for (int frame = 0; frame < 30 * 200 && NeonGame.game().rooms.containsAll(rooms); frame++) {
			step(1.0 / 30);
			for (Room room : NeonGame.game().rooms) {
				if (!rooms.contains(room)) rooms.add(room);
				RectF area = (RectF) getArea.invoke(room);
				for (Element e : room.elements.getElements()) {
					PointF goal = e instanceof ComputerBarman ? goal((Computer) e) : null;
					// A barman's goal must lie inside the area of its own room.
					if (goal != null) assertTrue(e.getName() + " goes to " + goal + " from " + area, area.contains(goal.x, goal.y));
				}
			}
		}
		assertFalse("a room closed", NeonGame.game().rooms.containsAll(rooms));
	}

	/** Computers in the rooms of a type. */
	private static List<Computer> computers(Class<? extends Room> type) {
		List<Computer> list = new ArrayList<>();
		for (Room room : NeonGame.game().rooms) {
			if (!type.isInstance(room)) continue;
			for (Element e : room.elements.getElements()) {
				if (e instanceof Computer) list.add((Computer) e);
			}
		}
		return list;
	}

	/**
	 * Adds the computer's last step to its walk; a walk ends when the computer gets another
	 * target, and it must have come within the hit distance of its target by then.
	 */
	private void follow(Computer c) throws ReflectiveOperationException {
		PointF p = c.getPosition();
		Walk w = walks.get(c);
		if (w != null) {
			w.length += dist(p, w.last.x, w.last.y);
			w.orthoLength += Math.abs(p.x - w.last.x) + Math.abs(p.y - w.last.y);
			w.last.set(p);
			// as Computer.targetDistance() measures it
			double d = Math.abs((int) (p.x - w.goal.x)) + Math.abs((int) (p.y - w.goal.y));
			if (!w.arrived && d <= 27) {
				w.arrived = true;
				done.add(w);
			}
		}
		PointF goal = goal(c);
		// A walk goes on while the goal stays the same; a new goal starts a new walk from the
		// current position.
		if (goal == null || w != null && goal.equals(w.goal.x, w.goal.y)) return;
		// A computer must have arrived before it takes another goal.
		if (w != null) assertTrue(c.getName() + " gave up its walk to " + w.goal + " at " + p, w.arrived);
		walks.put(c, new Walk(p, goal, c instanceof ComputerBarman));
	}

	private static PointF goal(Computer c) throws ReflectiveOperationException {
		if (c.targetObject != null) return c.targetObject.getPosition();
		// When there is no target object, the goal is the private destinationPos.
		Field destination = Computer.class.getDeclaredField("destinationPos");
		destination.setAccessible(true);
		return (PointF) destination.get(c);
	}

	private static List<PolygonLine> walls(Polygon polygon) {
		List<PolygonLine> walls = new ArrayList<>();
		ArrayList<Vertex> points = polygon.getPoints();
		for (int i = 0; i < points.size(); i++)
			walls.add(new PolygonLine(points.get(i), points.get((i + 1) % points.size())));
		return walls;
	}

	/** Whether the straight line between the points stays in the polygon. */
	private static boolean sees(Polygon polygon, PointF a, PointF b) {
		// This samples the 99 points strictly between a and b, not the ends.
		for (int i = 1; i < 100; i++) {
			if (!polygon.contains(a.x + (b.x - a.x) * i / 100, a.y + (b.y - a.y) * i / 100)) return false;
		}
		return true;
	}

	private static double dist(PointF a, float x, float y) {
		return Math.hypot(a.x - x, a.y - y);
	}
}
