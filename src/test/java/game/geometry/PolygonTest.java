/*
 * Checks Polygon geometry without the app: triangulation area and inner vertices for convex and
 * concave outlines, point containment around a notch, string round trips of points, places and
 * type bits, and overflow between crossing rooms. Outlines are "x,y" pairs separated by
 * semicolons.
 */
package game.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolygonTest {

	private static final String SQUARE = "100,100;400,100;400,400;100,400";
	private static final String L_SHAPE = "100,100;400,100;400,250;250,250;250,400;100,400";
	// a square with a V notch cut into its bottom edge down to (250,150)
	private static final String NOTCHED = "100,100;400,100;400,400;250,150;100,400";
	// an E drawn from the inner corner of its middle bar: four corners on x = 400
	private static final String E_SHAPE = "400,200;200,200;200,300;400,300;400,400;100,400;100,100;400,100";

	/**
	 * Half the absolute cross product of two edges from a.
	 */
	private static double area(double ax, double ay, double bx, double by, double cx, double cy) {
		return Math.abs((bx - ax) * (cy - ay) - (cx - ax) * (by - ay)) / 2;
	}

	/** Sum of the triangles the triangulation hands to the renderer. */
	private static double triangleArea(Polygon p) {
		ArrayList<Vertex> t = p.getTriangulation().getTriangleArray();
		double sum = 0;
		for (int i = 0; i + 2 < t.size(); i += 3) {
			sum += area(t.get(i).x, t.get(i).y, t.get(i + 1).x, t.get(i + 1).y, t.get(i + 2).x, t.get(i + 2).y);
		}
		return sum;
	}

	@Test
	public void triangulationCoversTheOutline() {
		String[] shapes = {SQUARE, L_SHAPE, NOTCHED, E_SHAPE};
		// Square 300 x 300 = 90000, minus a 150 x 150 corner for the L, a triangle with base 300
		// and height 250 for the notch, and the 200 x 100 gap of the E.
		double[] areas = {90000, 90000 - 150 * 150, 90000 - 300 * 250 / 2.0, 90000 - 200 * 100};
		for (int i = 0; i < shapes.length; i++) {
			Polygon p = new Polygon(shapes[i], "", 0);
			p.triangulate();
			assertEquals(shapes[i], areas[i], triangleArea(p), 0.5);
			assertFalse(shapes[i], p.getTriangulation().getInVertices().isEmpty());
			// Every vertex of the inner ring lies inside the outline.
			for (Vertex v : p.getTriangulation().getInVertices()) {
				assertTrue(shapes[i] + " inner ring " + v.x + "," + v.y, p.contains(v.x, v.y));
			}
		}
	}

	@Test
	public void containsFollowsTheOutline() {
		Polygon p = new Polygon(NOTCHED, "", 0);
		// x 250 at y 120 is above the notch tip at y 150, so it is inside.
		assertTrue(p.contains(250, 120));
		assertTrue(p.contains(120, 300));
		assertFalse(p.contains(500, 200));
		assertFalse(p.contains(250, 50));
		assertFalse("in the notch", p.contains(250, 300));
	}

	@Test
	public void stringsRoundTrip() {
		// Decimal coordinates and type 1 must survive a round trip through the point and place
		// strings.
		Polygon p = new Polygon("10.5,20.25;300,40;150,200.75", "1,2;3.5,4", 1);
		Polygon q = new Polygon(p.getPointsString(), p.getPlacesString(), p.getTypeBits());
		assertEquals(p.getPointsString(), q.getPointsString());
		assertEquals(p.getPlacesString(), q.getPlacesString());
		assertEquals(3, q.getPoints().size());
		assertEquals(200.75, q.getPoints().get(2).y, 1e-9);
		assertEquals(3.5, q.getPlaces().get(1).x, 1e-9);
		assertTrue(q.getType().contains(Polygon.PolygonType.LIGHTNING));
		assertEquals(1, q.getTypeBits());

		// "none" as places gives an empty list, the same as an empty string.
		Polygon empty = new Polygon("", "none", 0);
		assertTrue(empty.getPoints().isEmpty());
		assertTrue(empty.getPlaces().isEmpty());
		assertEquals("", empty.getPointsString());
		assertEquals(0, new Polygon(SQUARE, "", 0).getTypeBits());
	}

	@Test
	public void crossingRoomsAreOverflowEvenWithNoCornerInside() {
		PolygonHelper helper = new PolygonHelper();
		// A horizontal bar and a vertical bar that cross like a plus sign; no corner of either
		// lies inside the other.
		helper.addPolygonFromString("100,200;500,200;500,300;100,300", "", 0);
		helper.addPolygonFromString("250,50;350,50;350,450;250,450", "", 0);
		helper.addPolygonFromString("600,50;900,50;900,300;600,300", "", 0);
		// Type 1 is the lightning area, so it is left out of the three game polygons.
		helper.addPolygonFromString("700,100;800,100;750,200", "", 1);
		helper.prepareRoomPolygons();

		ArrayList<Polygon> rooms = helper.getGamePolygons();
		assertEquals(3, rooms.size());
		assertTrue(rooms.get(0).getOverflowPolygons().contains(rooms.get(1)));
		assertTrue(rooms.get(1).getOverflowPolygons().contains(rooms.get(0)));
		assertTrue(rooms.get(2).getOverflowPolygons().isEmpty());
	}
}
