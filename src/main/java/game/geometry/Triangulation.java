/*
 * Splits a polygon, whose outline may cross itself, into triangles and quads. It sweeps through
 * the polygon's vertices and the outline's self-crossings in sorted order. Separately,
 * insidePolygon builds loops offset from the outline by a given width. The constructor copies the
 * points and runs the sweep once, filling the triangle, quad and flat vertex lists that the
 * getters return. insidePolygon reuses the outline lines from that sweep, so it depends on
 * construction having run. The loop it picks feeds getInLines, getInVertices and
 * getPointOnOutline; getPointOnOutline returns null until a loop is chosen.
 */
package game.geometry;

import android.graphics.PointF;

import app.CoreApplication;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Triangulation {
    private ArrayList<PolygonLine> polygonLines = new ArrayList<>();
    ArrayList<Triangle> triangles = new ArrayList<>();
    ArrayList<Quad> quads = new ArrayList<>();
    /**
     * Flat vertex list with three entries per triangle and six per quad (split into two
     * triangles), appended at the end of triangulate.
     */
    private ArrayList<Vertex> triangleArray = new ArrayList<>();
    /**
     * Offset corner points built by insidePolygon before crossings are resolved; cleared at the
     * start of each call.
     */
    private ArrayList<Vertex> inVerticesGenerated = new ArrayList<>();
    /**
     * Start vertex of each line in inLines, rebuilt only when insidePolygon picks a loop.
     */
    ArrayList<Vertex> inVertices = new ArrayList<>();
    /**
     * Working copies of the polygon points plus the outline's self-crossings, sorted and indexed
     * to drive the sweep.
     */
    private ArrayList<Vertex> vertices = new ArrayList<>();
    /**
     * Offset loop chosen by insidePolygon; stays empty until some loop passes the selection there.
     */
    private ArrayList<PolygonLine> inLines = new ArrayList<>();
    /**
     * Every loop extracted by the last insidePolygon run that got that far; null before any such
     * run.
     */
    ArrayList<ArrayList<PolygonLine>> insidePolygonCycles = null;
    private Polygon polygon;

    /**
     * Triangulation runs right away, so the getters hold results as soon as construction finishes.
     */
    Triangulation(Polygon polygon)
    {
        this.polygon = polygon;
        triangulate();
    }

    ArrayList<PolygonLine> getPolygonLines()
    {
        return polygonLines;
    }

    public ArrayList<Triangle> getTriangles() {
        return triangles;
    }

    public ArrayList<Quad> getQuads() {
        return quads;
    }

    public ArrayList<Vertex> getTriangleArray() {
        return triangleArray;
    }

    public ArrayList<Vertex> getInVertices() {
        return inVertices;
    }

    /**
     * Determinant of the 2x2 matrix with rows (a, b) and (c, d).
     */
    private static double det2d(double a, double b, double c, double d)
    {
        return a * d - b * c;
    }

    /**
     * Solves L1.a + u*(L1.b - L1.a) = L2.a + v*(L2.b - L2.a) by Cramer's rule and writes u and v
     * into bezier[0] and bezier[1]. Returns false, leaving the array untouched, when the lines are
     * parallel or collinear. Example: L1 from (0,0) to (2,0) and L2 from (1,-1) to (1,1) give
     * detUV = 4, detU = 2 and detV = -2, so u = 0.5 and v = 0.5.
     */
    public static boolean calculateLineIntersectionBezier(Vector L1, Vector L2, double[] bezier)
    {
        double s0x = L1.a.x - L2.a.x;
        double s0y = L1.a.y - L2.a.y;
        double s1x = L1.a.x - L1.b.x;
        double s1y = L1.a.y - L1.b.y;
        double s2x = L2.a.x - L2.b.x;
        double s2y = L2.a.y - L2.b.y;

        double detU = det2d(s0x, s2x, s0y, s2y);
        double detV = det2d(s1x, s0x, s1y, s0y);
        double detUV = det2d(s1x, s2x, s1y, s2y);
        if (detUV == 0)
            return false;
        bezier[0] = detU / detUV;
        bezier[1] = -detV / detUV;
        return true;
    }

    /**
     * Segment-to-segment form: both parameters must lie in [0, 1].
     */
    public static IntersectionPoint lineIntersection(Vector L1, Vector L2)
    {
        return lineIntersection(L1, L2, true, true);
    }

    /**
     * Returns null for parallel lines, or when a flagged line's parameter falls outside [0, 1].
     * Both ends count as inside, so segments touching at an endpoint still yield a point. The
     * point comes from calculateIntersection; its parameters are stored as uFactor and vFactor so
     * callers can order crossings along a line.
     */
    public static IntersectionPoint lineIntersection(Vector L1, Vector L2, boolean insideLine1, boolean insideLine2)
    {
        double[] bezier = new double[2];
        if (calculateLineIntersectionBezier(L1, L2, bezier) == false)
            return null;
        double u = bezier[0];
        double v = bezier[1];

        if (insideLine1) {
            if ((u < 0) || (u > 1))
                return null;
        }
        if (insideLine2) {
            if ((v < 0) || (v > 1))
                return null;
        }
        IntersectionPoint point = calculateIntersection(L1, L2);
        if (point != null) {
            point.uFactor = u;
            point.vFactor = v;
        }
        return point;
    }

    /**
     * Intersects the two infinite lines with the determinant formula: each line contributes its
     * cross term and its x and y differences, and x and y are detPx and detPy divided by detPp.
     * The lines from the example above give detPx = 4, detPy = 0 and detPp = 4, so the point is
     * (1, 0). Line references on the result are set only for arguments that are PolygonLine
     * instances.
     */
    public static IntersectionPoint calculateIntersection(Vector V1, Vector V2)
    {
        double detL1 = det2d(V1.a.x, V1.a.y, V1.b.x, V1.b.y);
        double detL1x = det2d(V1.a.x, 1, V1.b.x, 1);
        double detL1y = det2d(V1.a.y, 1, V1.b.y, 1);
        double detL2 = det2d(V2.a.x, V2.a.y, V2.b.x, V2.b.y);
        double detL2x = det2d(V2.a.x, 1, V2.b.x, 1);
        double detL2y = det2d(V2.a.y, 1, V2.b.y, 1);

        double detPx = det2d(detL1, detL1x, detL2, detL2x);
        double detPy = det2d(detL1, detL1y, detL2, detL2y);
        double detPp = det2d(detL1x, detL1y, detL2x, detL2y);

        // A zero detPp means the lines have the same direction, so no single point exists.
        if (detPp == 0 ) {
            // TODO: rovnobezky
            return null;
        } else {
            double x = detPx / detPp;
            double y = detPy / detPp;
            PolygonLine L1 = (V1 instanceof PolygonLine)? (PolygonLine) V1 : null;
            PolygonLine L2 = (V2 instanceof PolygonLine)? (PolygonLine) V2 : null;
            return new IntersectionPoint(x, y, L1, L2);
        }
    }

    /**
     * This function triangulate the local polygon
     */
    private synchronized void triangulate() {
        // Clears the working lists so the sweep starts from the polygon's points alone.
        vertices.clear();
        polygonLines.clear();
        triangles.clear();
        quads.clear();

        // Fewer than three points leave every result list empty.
        if (polygon.getPoints().size() < 3)
            return;

        // Copies are made so that indexing, sorting and added crossings never touch the polygon's
        // own points.
        for (Vertex point : polygon.getPoints()) {
            vertices.add(new Vertex(point.x, point.y));
        }

        // Generuju outline polygonu

        Vertex lastVertex = vertices.get(vertices.size() - 1);
        // The first line closes the outline from the last point to the first; each later line
        // joins consecutive points.
        for (Vertex vertex : vertices) {
            PolygonLine line = new PolygonLine(lastVertex, vertex, true);
            polygonLines.add(line);
            lastVertex = vertex;
        }

        int index = 0;

        // Indexy na outline
        for (PolygonLine line : polygonLines) {
            // The rank lets the pair loop below test each unordered pair only once.
            line.index = index;
            index++;
        }

        // Pridam prusecniky outline mezi vertices
        for (PolygonLine L1 : polygonLines) {
            for (PolygonLine L2 : polygonLines) {
                // Pairs with L1.index > L2.index are skipped. A line paired with itself, or with a
                // neighbour, shares an endpoint and is dropped by the next test, leaving only
                // crossings between non-adjacent lines.
                if (L1 != L2) {
                    if (L1.index > L2.index)
                        continue;
                }
                if (L1.a == L2.a || L1.a == L2.b || L1.b == L2.a || L1.b == L2.b)
                    continue;
                IntersectionPoint intersectionPoint = lineIntersection(L1, L2);
                if (intersectionPoint == null)
                    continue;
                // Self-crossings join the vertex list, so the sweep also stops at each of them.
                vertices.add(intersectionPoint);
            }
        }

        // Sorting with Vertex's own ordering fixes the sweep order, and index then records each
        // vertex's rank in it.
        Collections.sort(vertices);

        // Indexy sesortenych vertices

        index = 0;
        for (Vertex vertex : vertices) {
            vertex.index = index;
            index++;
        }

        lastVertex = null;
        // Outline points on the left border of the current slab; after each slab they are replaced
        // by that slab's right border points.
        ArrayList<Vertex> leftVertices = new ArrayList<>();

        for (Vertex vertex : vertices) {
            // Vertical line through the vertex (x fixed, y to y+1), used as an infinite line to
            // cut outline edges at this position.
            PolygonLine rightBorder = new PolygonLine(vertex, new Vertex(vertex.x, vertex.y + 1));

            // The first position has no slab to its left; it only seeds the left border with
            // itself when an outline line starts there.
            if (lastVertex == null) {
                // Najdu linky ktere sousedi s timto bodem
                for (PolygonLine line : polygonLines) {
                    if (line.a == vertex)
                        if (!leftVertices.contains(vertex))
                            leftVertices.add(vertex);
                }

                lastVertex = vertex;
                continue;
            }

            ArrayList<Vertex> rightVertices = new ArrayList<>();

            // Najdu prusecniky linek
            for (PolygonLine line : polygonLines) {
                // Only lines whose endpoints rank on both sides of this vertex, or at it, can meet
                // the border; lines wholly before or after it are skipped.
                if ((line.a.index < vertex.index && line.b.index < vertex.index) ||
                    (line.a.index > vertex.index && line.b.index > vertex.index))
                    continue;
                // When the vertex itself lies on the line, through u, v or as an endpoint, it is
                // added once instead of a computed point.
                if ((vertex.u == line) || (vertex.v == line)) {
                    if (!rightVertices.contains(vertex))
                        rightVertices.add(vertex);
                    continue;
                }
                if ((line.a == vertex) || (line.b == vertex)) {
                    if (!rightVertices.contains(vertex))
                        rightVertices.add(vertex);
                    continue;
                }
                // Both segment limits are off, so the crossing is found wherever it falls on the
                // vertical border. Its v is overwritten with the outline line in place of the
                // border line.
                IntersectionPoint intersection = lineIntersection(line, rightBorder, false, false);
                // intersection vzdy musi povinne existovat
                // nedavam test na null
                intersection.v = line;
                rightVertices.add(intersection);
            }

            // Each left-border vertex is paired with the outline lines that leave it toward
            // higher-ranked vertices, that is, into the slab.
            ArrayList<TriangleVertex> leftPoints = new ArrayList<>();

            for (Vertex left : leftVertices) {
                if (left instanceof IntersectionPoint) {
                    leftPoints.add(new TriangleVertex(left, left.u));
                    // Intersection points contribute one entry per distinct line in u and v.
                    if (left.u != left.v)
                        leftPoints.add(new TriangleVertex(left, left.v));
                } else {
                    // For an outline vertex, u and v are checked separately; a line is kept only
                    // when its other end ranks higher.
                    Vertex other = left.opposite(left.u);
                    if (other != null) {
                        if (left.index < other.index) {
                            leftPoints.add(new TriangleVertex(left, left.u));
                        }
                    }
                    other = left.opposite(left.v);
                    if (other != null) {
                        if (left.index < other.index) {
                            leftPoints.add(new TriangleVertex(left, left.v));
                        }
                    }
                }
            }

            // Mirror of the left side: only lines whose other end ranks lower, arriving from the
            // slab, are kept.
            ArrayList<TriangleVertex> rightPoints = new ArrayList<>();

            for (Vertex right : rightVertices) {
                if (right instanceof IntersectionPoint){
                    rightPoints.add(new TriangleVertex(right, right.u));
                    if (right.u != right.v)
                        rightPoints.add(new TriangleVertex(right, right.v));
                } else {
                    Vertex other = right.opposite(right.u);
                    if (other != null) {
                        if (right.index > other.index) {
                            rightPoints.add(new TriangleVertex(right, right.u));
                        }
                    }
                    other = right.opposite(right.v);
                    if (other != null) {
                        if (right.index > other.index) {
                            rightPoints.add(new TriangleVertex(right, right.v));
                        }
                    }
                }
            }

            // Each line crossing the slab should appear once on each side. A mismatch is only
            // logged, and the pairing below stops at the shorter list.
            if (leftPoints.size() != rightPoints.size())
                CoreApplication.logMsg("Hjůstne máme problém. Počet intersection bodů je odlišný");

            // Sorting both sides by line lets the i-th left entry meet the i-th right entry of the
            // same outline line.
            Collections.sort(leftPoints, Comparators.compareTriangleVertexByLine);
            Collections.sort(rightPoints, Comparators.compareTriangleVertexByLine);

            ArrayList<TriangleLine> triangleLines = new ArrayList<>();

            Iterator<TriangleVertex> leftPointIt = leftPoints.iterator();
            Iterator<TriangleVertex> rightPointIt = rightPoints.iterator();
            while (leftPointIt.hasNext() && rightPointIt.hasNext()) {
                TriangleVertex left = leftPointIt.next();
                TriangleVertex right = rightPointIt.next();

                // Mismatched entries are logged and skipped; both are consumed.
                if (left.line != right.line) {
                    CoreApplication.logMsg("Hjůstne máme problém. Protější body seřazené podle lines nemají shodnou line");
                    continue;
                }

                // Each TriangleLine is the piece of one outline line that spans the slab.
                TriangleLine line = new TriangleLine(left, right);
                triangleLines.add(line);
            }

            // Trojuhelniky a ctyruhelniky skladam z dvojic usecek mezi levymi a pravymi body

            Collections.sort(triangleLines, Comparators.compareTriangleLineByVertexY);

            // After sorting by vertex y, pieces are taken in pairs: first with second, third with
            // fourth, and so on. The space inside a pair is filled; the gap between pairs is not.
            // For pieces A, B, C, D this fills A-B and C-D and leaves B-C empty.
            TriangleLine line1 = null;

            for (TriangleLine line2 : triangleLines){
                if (line1 == null) {
                    line1 = line2;
                    continue;
                }

                boolean leftPointCommon = line1.left.vertex == line2.left.vertex;
                boolean rightPointCommon = line1.right.vertex == line2.right.vertex;

                // Two pieces with the same ends are logged and line2 is dropped; line1 stays to
                // pair with the next piece.
                if (leftPointCommon && rightPointCommon) {
                    CoreApplication.logMsg("Hjůstne máme velký problém. Dvě definující čáry mají shodné vrcholy");
                    continue;
                }

                // A shared left vertex means the pieces meet at the left border, giving a
                // triangle; a shared right vertex works the same way. Otherwise the two pieces
                // bound a quad.
                if (leftPointCommon) {
                    triangles.add(new Triangle(line1.left, line1.right, line2.right));
                } else if (rightPointCommon) {
                    triangles.add(new Triangle(line1.left, line1.right, line2.left));
                } else {
                    quads.add(new Quad(line1.left, line1.right, line2.left, line2.right));
                }

                // Reset so that the next piece starts a new pair.
                line1 = null;
            }

            // This position's border becomes the left border of the next slab.
            leftVertices = rightVertices;
            lastVertex = vertex;
        }

        // Vertex Array

        for (Triangle triangle : triangles)
        {
            // Triangles go out as three vertices each, in order.
            triangleArray.add(triangle.v1);
            triangleArray.add(triangle.v2);
            triangleArray.add(triangle.v3);
        }

        for (Quad quad : quads)
        {
            // A quad with v1, v2 (first piece's left and right ends) and v3, v4 (second piece's)
            // becomes triangles (v1, v2, v3) and (v2, v3, v4). The two share the diagonal from v2
            // to v3 and together cover the quad.
            triangleArray.add(quad.v1);
            triangleArray.add(quad.v2);
            triangleArray.add(quad.v3);

            triangleArray.add(quad.v2);
            triangleArray.add(quad.v3);
            triangleArray.add(quad.v4);
        }
    }

    /**
     * Picks a point uniformly by length along the offset loop: a random distance in [0, total
     * length) is walked line by line. Example: lengths 3 and 5 with distance 4 skip the first
     * line, leaving 1, which gives ratio 0.2 on the second line. Returns null when no loop has
     * been chosen.
     */
    public PointF getPointOnOutline() {
        if (inLines.size() == 0)
            return null;
        double length = 0;
        for (PolygonLine line : inLines) {
            length += line.getLength();
        }

        double distance = CoreApplication.rand.nextDouble() * length;

        for (PolygonLine line : inLines) {
            if (distance <= line.getLength()) {
                double ratio = distance/line.getLength();
                Vertex v = line.getRelativePoint(ratio);
                return new PointF((float)v.x, (float)v.y);
            }
            distance -= line.getLength();
        }

        // Reached only if rounding leaves the distance past every line; the end of the last line
        // is used.
        Vertex v = inLines.get(inLines.size() - 1).b;
        return new PointF((float)v.x, (float)v.y);
    }

    /**
     * Vypocita plochu polygonu zadaneho pomoci line objektu (se znamenkem podle orientace)
     */
    public static double polygonArea(ArrayList<PolygonLine> polygonLines){
        // Shoelace sum of a.x*b.y - b.x*a.y over the lines, halved. For the square (0,0), (1,0),
        // (1,1), (0,1) the terms are 0, 1, 1, 0, giving 1; reversing the order gives -1. Fewer
        // than three lines give 0.
        double area = 0;
        if (polygonLines.size() < 3)
            return area;

        for (PolygonLine line : polygonLines){
            double cross = getAreaProduct(line.a, line.b);
            area += cross;
        }
        return area / 2;
    }

    private static double getAreaProduct(Vertex a, Vertex b)
    {
        return a.x*b.y - b.x*a.y;
    }

    /**
     * Sums the cross product at each corner without halving; the three points are the previous
     * line's start and this line's start and end.
     */
    double polygonAreaBlbost() {
        double area = 0;
        if (polygonLines.size() < 3)
            return area;

        PolygonLine prev = polygonLines.get(polygonLines.size() - 1);
        for (PolygonLine line : polygonLines){
            double cross = getCrossProduct(prev.a, line.a, line.b);
            area += cross;
            prev = line;
        }
        return area;
    }


    /**
     * z component of (a - b) x (b - c); its sign tells which way the path from a through b to c
     * turns at b. For a (0,0), b (1,0), c (1,1) it is -1 * -1 - 0 * 0 = 1.
     */
    public static double getCrossProduct(Vertex a, Vertex b, Vertex c){
        return (a.x - b.x) * (b.y - c.y) - (b.x - c.x) * (a.y - b.y);
    }

    public synchronized ArrayList<PolygonLine> getInLines() {
        return inLines;
    }

    /**
     * Builds loops offset from the outline by wide and keeps, as inLines, the largest loop lying
     * mostly inside the polygon. Needs polygonLines from the constructor. Returns early, keeping
     * earlier results, when there are fewer than three outline lines or fewer than three offset
     * pieces.
     */
    synchronized void insidePolygon(double wide) {
        // Potrebuju orientaci Polygonu

        if (polygonLines.size() < 3)
            return;

        // A negative signed area sets ccw, which decides which way each edge's normal is turned.
        boolean ccw = polygonArea(polygonLines) < 0;

        // prev starts at the last line, so the first corner's previous vertex is the point before
        // the first.
        PolygonLine prev = polygonLines.get(polygonLines.size() - 1);

        if (inVerticesGenerated.size() > 0)
            inVerticesGenerated.clear();

        for (PolygonLine line : polygonLines) {
            // Each corner v1 is handled together with its neighbours v0 and v2 along the outline.
            Vertex v0 = prev.a;
            Vertex v1 = line.a;
            Vertex v2 = line.b;

            double line0x = v1.x - v0.x;
            double line0y = v1.y - v0.y;

            double line1x = v2.x - v1.x;
            double line1y = v2.y - v1.y;

            double rechteck = Math.PI / 2;

            double alpha0 = Math.atan2(line0y, line0x);
            double alpha1 = Math.atan2(line1y, line1x);

            // Edge angles are turned a quarter turn, one way or the other depending on ccw, so
            // every edge shifts by wide to the same side.
            alpha0 += ccw ? -rechteck : rechteck;
            alpha1 += ccw ? -rechteck : rechteck;

            double x0Inner = Math.cos(alpha0) * wide;
            double y0Inner = Math.sin(alpha0) * wide;

            double x1Inner = Math.cos(alpha1) * wide;
            double y1Inner = Math.sin(alpha1) * wide;

            // v0inn and v1in0 end the shifted v0-v1 edge; v1in2 and v2inn end the shifted v1-v2
            // edge.
            Vertex v0inn = new Vertex(v0.x + x0Inner, v0.y + y0Inner);

            Vertex v1in0 = new Vertex(v1.x + x0Inner, v1.y + y0Inner);
            Vertex v1in2 = new Vertex(v1.x + x1Inner, v1.y + y1Inner);

            Vertex v2inn = new Vertex(v2.x + x1Inner, v2.y + y1Inner);

            // When the turn at v1 agrees with ccw, the shifted edges are joined through their ends
            // near v1; otherwise they are cut at their crossing.
            boolean positive = getCrossProduct(v0, v1, v2) > 0;

            if (ccw && positive || !ccw && !positive) {
                inVerticesGenerated.add(v1in0);
                // A gap wider than wide gets an extra point along the summed offsets, scaled to
                // about wide from v1. For a right angle with offsets (w, 0) and (0, w), the gap is
                // w times sqrt 2 and the extra point is v1 plus (w/sqrt 2, w/sqrt 2), at distance
                // w.
                if (Calculate.distance(v1in0, v1in2) > wide) {
                    double xvector = x0Inner + x1Inner;
                    double yvector = y0Inner + y1Inner;
                    double length = Calculate.distance(xvector, yvector);
                    // Lengths under 1 are raised by one, so the ratio never exceeds wide when the
                    // two offsets nearly cancel.
                    if (length < 1)
                        length += 1;
                    double ratio = wide / length;
                    Vertex v1in1 = new Vertex(v1.x + xvector*ratio, v1.y + yvector * ratio);
                    inVerticesGenerated.add(v1in1);
                }
                inVerticesGenerated.add(v1in2);
            } else {
                PolygonLine inline1 = new PolygonLine(v0inn, v1in0);
                PolygonLine inline2 = new PolygonLine(v1in2, v2inn);

                // The crossing must lie on both shifted segments; if it does not, both shifted
                // ends are kept.
                IntersectionPoint innerVertex = lineIntersection(inline1, inline2, true, true);

                if (innerVertex != null) {
                    // A plain Vertex copy is stored, so the corner is not treated as a crossing
                    // point when runs are split later.
                    inVerticesGenerated.add(new Vertex(innerVertex.x, innerVertex.y));
                } else {
                    inVerticesGenerated.add(v1in0);
                    inVerticesGenerated.add(v1in2);
                }
            }
            prev = line;
        }

        // Vytvorim si lines

        ArrayList<PolygonLine> inLinesWithCrossings = new ArrayList<>();
        // Closes the offset loop like the outline: the first line runs from the last generated
        // point.
        Vertex lastVertex = inVerticesGenerated.get(inVerticesGenerated.size() - 1);
        int index = 0;
        for (Vertex vertex : inVerticesGenerated) {
            PolygonLine inner = new PolygonLine(lastVertex, vertex);
            inLinesWithCrossings.add(inner);
            inner.index = index;
            lastVertex = vertex;
            index++;
        }

        // A ted vyresim Intersections

        HashMap<PolygonLine, ArrayList<Map.Entry<Double, Vertex>>> intersections = new HashMap<>();

        // Each offset line maps to its crossings with other non-adjacent offset lines, keyed by
        // the parameter along that line (uFactor on L1, vFactor on L2). Both lists hold the same
        // IntersectionPoint object, so the split pieces of both lines meet at one shared vertex.
        for (PolygonLine L1 : inLinesWithCrossings) {
            for (PolygonLine L2 : inLinesWithCrossings) {
                if (L1 != L2) {
                    if (L1.index > L2.index)
                        continue;
                }
                if (L1.a == L2.a) continue;
                if (L1.a == L2.b) continue;
                if (L1.b == L2.a) continue;
                if (L1.b == L2.b) continue;

                IntersectionPoint intersectionPoint = lineIntersection(L1, L2);
                if (intersectionPoint == null)
                    continue;

                ArrayList<Map.Entry<Double, Vertex>> line1Intersection = intersections.get(L1);
                if (line1Intersection == null) {
                    line1Intersection = new ArrayList<>();
                    intersections.put(L1, line1Intersection);
                }
                line1Intersection.add(new AbstractMap.SimpleEntry<>(intersectionPoint.uFactor, intersectionPoint));

                ArrayList<Map.Entry<Double, Vertex>> line2Intersection = intersections.get(L2);
                if (line2Intersection == null) {
                    line2Intersection = new ArrayList<>();
                    intersections.put(L2, line2Intersection);
                }
                line2Intersection.add(new AbstractMap.SimpleEntry<>(intersectionPoint.vFactor, intersectionPoint));
            }
        }

        // Teprve ted muzu sestavit
        // usecky pro cely inside Polygon

        ArrayList<PolygonLine> inLinesWithCycles = new ArrayList<>();

        // Lines without crossings are kept whole. The rest are split at each crossing, chained
        // from line.a through the crossings sorted by compareVertexByDistance to line.b.
        for (PolygonLine line : inLinesWithCrossings) {
            ArrayList<Map.Entry<Double, Vertex>> crossings = intersections.get(line);
            if (crossings == null) {
                inLinesWithCycles.add(line);
                continue;
            }

            Vertex first = line.a;
            Collections.sort(crossings, Comparators.compareVertexByDistance);
            for (Map.Entry<Double, Vertex> entry : crossings) {
                Vertex point = entry.getValue();
                inLinesWithCycles.add(new PolygonLine(first, point));
                first = point;
            }
            inLinesWithCycles.add(new PolygonLine(first, line.b));
        }

        // Fewer than three pieces leave inLines and insidePolygonCycles from earlier calls in
        // place.
        if (inLinesWithCycles.size() < 3)
            return;

        // sequences maps the start vertex of each open run of pieces to that run.
        HashMap<Vertex, ArrayList<PolygonLine>> sequences = new HashMap<>();
        ArrayList<ArrayList<PolygonLine>> cycles = new ArrayList<>();
        ArrayList<PolygonLine> currentCycle = null;

        Vertex firstVertex = null;
        int index1 = 1;

        // A piece starting at a crossing begins a new run. index records the run number: pieces
        // before the first crossing get 1.
        for (PolygonLine line: inLinesWithCycles){
            if (line.a instanceof IntersectionPoint){
                index1++;
                currentCycle = null;
                firstVertex = null;
            }
            line.index = index1;

            if (currentCycle == null){
                currentCycle = new ArrayList<>();
                sequences.put(line.a, currentCycle);
                firstVertex = line.a;
            }

            currentCycle.add(line);

            // A run that closes on its own start becomes a cycle.
            if (firstVertex == line.b) {
                // mam cykl
                cycles.add(currentCycle);
                currentCycle = null;
                firstVertex = null;
                sequences.remove(line.b);
            }

            // If another open run starts where this piece ends, it is appended to the current run,
            // or closes the run when it is that same run, and its key is dropped.
            if (currentCycle != null){
                ArrayList<PolygonLine> consecutiveCycle = sequences.get(line.b);
                if (consecutiveCycle != null) {
                    if (currentCycle == consecutiveCycle) {
                        cycles.add(currentCycle);
                        currentCycle = null;
                        firstVertex = null;
                    } else {
                        currentCycle.addAll(consecutiveCycle);
                    }
                    sequences.remove(line.b);
                }
            }
        }

        // Zbyle sekvence spojim podle koncoveho vrcholu

        HashMap<Vertex, ArrayList<PolygonLine>> sequencesB = new HashMap<>();
        // Runs still open are rekeyed by the end vertex of their last piece.
        for (ArrayList<PolygonLine> sequence : sequences.values()) {
            PolygonLine line = sequence.get(sequence.size() - 1);
            sequencesB.put(line.b, sequence);
        }

        ArrayList<Vertex> removedB = new ArrayList<>();

        // A run whose first piece starts at its own end vertex is closed. Otherwise the run
        // starting at that end is appended to it and removed, and that run's end is recorded so
        // its own entry is skipped.
        for (Map.Entry<Vertex, ArrayList<PolygonLine>> entry : sequencesB.entrySet()) {
            if (removedB.contains(entry.getKey()))
                continue;
            PolygonLine firstLine = entry.getValue().get(0);
            if (firstLine.a == entry.getKey()) {
                cycles.add(entry.getValue());
            } else {
                ArrayList<PolygonLine> sequence = sequences.get(entry.getKey());
                if (sequence != null) {
                    entry.getValue().addAll(sequence);
                    sequences.remove(entry.getKey());
                    PolygonLine lastLine = sequence.get(sequence.size() - 1);
                    removedB.add(lastLine.b);
                }
            }
        }

        // Every run still keyed in sequences becomes a cycle as well, including runs extended
        // above.
        for (ArrayList<PolygonLine> sequence : sequences.values()) {
            cycles.add(sequence);
        }

        // All cycles stay reachable through the field, whether or not one is chosen below.
        insidePolygonCycles = cycles;

        polygonArea(polygonLines);

        // Vyberu cyklus s nejvetsi plochou, ktery lezi prevazne uvnitr polygonu
        double maxarea = 0;
        ArrayList<PolygonLine> maxCycle = null;
        // Among qualifying cycles, the one with the largest absolute area wins; its area must be
        // above 0.
        for (ArrayList<PolygonLine> cycle : cycles) {
            double cyclearea = polygonArea(cycle);
            cyclearea = Math.abs(cyclearea);
            int inpoints = 0;
            int outpoints = 0;
            for (PolygonLine line : cycle) {
                if (polygon.contains(line.a.x, line.a.y)) {
                    inpoints++;
                } else {
                    outpoints++;
                }
            }
            // At least three quarters of the starting vertices must lie in the polygon. With 6
            // inside and 2 outside, 6 < 6 fails and the cycle is kept; 5 inside and 2 outside drop
            // it.
            if (inpoints < outpoints * 3)
                continue;
            if (cyclearea > maxarea){
                maxarea = cyclearea;
                maxCycle = cycle;
            }
        }

        if (maxCycle != null) {
            // inLines now refers to the chosen cycle list itself, and inVertices is rebuilt from
            // each piece's start vertex. With no qualifying cycle, both keep their previous
            // contents.
            inLines = maxCycle;

            inVertices.clear();
            if (inVertices.size() > 0)
                inVertices.clear();

            for (PolygonLine line : inLines) {
                inVertices.add(line.a);
            }
        }
    }
}
