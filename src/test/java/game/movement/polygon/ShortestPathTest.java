package game.movement.polygon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import game.BaseGame;
import game.geometry.Polygon;
import game.geometry.PolygonLine;
import game.geometry.Vertex;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import testing.AppTest;

public class ShortestPathTest extends AppTest {

	/** A thin L whose inner corner is 100,100, outlined both ways round. */
	private static final String[] THIN_L = {
			"0,0;400,0;400,100;100,100;100,400;0,400",
			"0,400;100,400;100,100;400,100;400,0;0,0" };

	@Test
	public void theStartTakesTheNeighbourWithTheShortestWholeWay() {
		// S-A 100, A-E 10, S-B 1, B-E 100.5: A is nearer the end, the way through B is shorter
		Vertex s = new Vertex(0, 0), b = new Vertex(1, 0), e = new Vertex(101.5, 0);
		// A lies where a circle of radius 100 about S meets one of radius 10 about E: ax = (10000
		// - 100 + 10302.25) / 203 = 99.52 and ay = 9.80. So S-A-E is 110 and S-B-E is 101.5.
		double ax = (100 * 100 - 10 * 10 + 101.5 * 101.5) / (2 * 101.5);
		Vertex a = new Vertex(ax, Math.sqrt(100 * 100 - ax * ax));
		AlgorithmShortestPath path = new AlgorithmShortestPath();

		path.calculate(new ArrayList<>(Arrays.asList(new PolygonLine(s, a), new PolygonLine(a, e),
				new PolygonLine(s, b), new PolygonLine(b, e))), s, e, false);

		// Only the first vertex after the start is kept as the target.
		assertEquals(1, path.getTargetVertices().size());
		assertSame(b, path.getTargetVertices().get(0));
		assertEquals(101.5, path.getMinimalDistance(), 1e-6);
	}

	@Test
	public void theGraphOfAConcaveRoomStaysInsideAndLeadsRoundTheCorner() {
		// Both windings are tested, so the graph must not depend on the outline's direction.
		for (String outline : THIN_L) {
			Polygon room = room(outline);
			// the straight line between them cuts the corner with its middle inside the room
			Vertex start = new Vertex(380, 70), end = new Vertex(80, 120);

			ArrayList<PolygonLine> edges = new PolygonGraphGenerator(room).getEdges(start, end);

			assertTrue(edges.size() > 0);
			for (PolygonLine edge : edges) {
				// This checks 21 points per edge, endpoints included.
				for (int i = 0; i <= 20; i++) {
					Vertex p = edge.getRelativePoint(i / 20.0);
					assertTrue(outline + ": " + edge.a + " - " + edge.b + " leaves at " + p, room.contains(p.x, p.y));
				}
			}
			GraphMover mover = new GraphMover(room, new PolygonGraphGenerator(room), false);
			mover.callDestinationMove(start.asPointF(), end.asPointF());
			PointF waypoint = mover.getShortestPathTargetPoint();
			assertNotNull(outline, waypoint);
			// measured as the crow flies, the first waypoint is at the corner, in sight of both
			assertTrue(outline + ": " + waypoint, Math.abs(waypoint.x - 100) <= 30 && Math.abs(waypoint.y - 100) <= 30);
		}
	}

	@Test
	public void anUnreachableTargetIsApproachedLegByLeg() {
		Polygon room = room(THIN_L[0]);
		GraphMover mover = new GraphMover(room, new PolygonGraphGenerator(room), false);
		// The target is inside the room but round the corner, so a waypoint is expected.
		mover.callDestinationMove(new PointF(380, 50), new PointF(50, 380));
		assertNotNull(mover.getShortestPathTargetPoint());

		// a target outside the room
		mover.callDestinationMove(new PointF(380, 50), new PointF(200, 300));
		assertNull(mover.getShortestPathTargetPoint());
		assertEquals(90, mover.getDirection(), 0);

		// a graph in which the end has no edge
		GraphMover cut = new GraphMover(room, new GraphGenerator() {
			@Override
			ArrayList<PolygonLine> getEdges(Vertex start, Vertex end) {
				// This graph has a single edge, leading from the start to 200,50. The end has no
				// edge at all, so there is no waypoint, and the mover heads along that edge:
				// straight left, direction 180.
				return new ArrayList<>(Arrays.asList(new PolygonLine(start, new Vertex(200, 50))));
			}
		});
		cut.callDestinationMove(new PointF(380, 50), new PointF(50, 60));
		assertNull(cut.getShortestPathTargetPoint());
		assertEquals(180, cut.getDirection(), 0);
	}

	/** A room polygon read as the configuration gives it. */
	private static Polygon room(String outline) {
		ArrayList<Polygon> polygons = BaseGame.polygonHelper().getPolygons();
		// "none" skips the place layout. The polygon is taken back out of the helper's list so the
		// shared helper is left as it was, though it has still been parsed the way the
		// configuration parses it.
		BaseGame.polygonHelper().addPolygonFromString(outline, "none", 0);
		return polygons.remove(polygons.size() - 1);
	}
}
