package game.movement.polygon;

import game.geometry.Polygon;
import game.geometry.PolygonLine;
import game.geometry.Triangulation;
import game.geometry.Vertex;

import java.util.ArrayList;

/**
 * Walkable graph inside a polygon room. Its nodes are the vertices of the triangulation's inner
 * ring, kept away from the walls; two nodes are linked when they see each other: the segment
 * crosses no wall and its middle lies inside the polygon. Each request adds the start and the end
 * with their visible links.
 */
public class PolygonGraphGenerator extends GraphGenerator
{
  private final Polygon polygon;
  private final ArrayList<PolygonLine> walls = new ArrayList<>();
  private final ArrayList<Vertex> nodes;
  private final ArrayList<PolygonLine> edges = new ArrayList<>();

  public PolygonGraphGenerator(Polygon polygon)
  {
    this.polygon = polygon;
    ArrayList<Vertex> points = polygon.getPoints();
    // Wall i joins point i to the next one, and the modulo closes the ring from the last point
    // back to the first.
    for (int i = 0; i < points.size(); i++)
      walls.add(new PolygonLine(points.get(i), points.get((i + 1) % points.size())));
    nodes = new ArrayList<>(polygon.getTriangulation().getInVertices());
    // Each pair i < j is tested once, and only here. With n nodes that is n(n-1)/2 visibility
    // checks per generator.
    for (int i = 0; i < nodes.size(); i++)
      for (int j = i + 1; j < nodes.size(); j++)
        addIfVisible(edges, nodes.get(i), nodes.get(j));
  }

  @Override
  ArrayList<PolygonLine> getEdges(Vertex start, Vertex end)
  {
    // The shared node edges are copied, so start and end links never pile up in them across
    // requests.
    ArrayList<PolygonLine> result = new ArrayList<>(edges);
    for (Vertex node : nodes)
    {
      addIfVisible(result, start, node);
      addIfVisible(result, node, end);
    }
    addIfVisible(result, start, end);
    return result;
  }

  private void addIfVisible(ArrayList<PolygonLine> list, Vertex a, Vertex b)
  {
    PolygonLine line = new PolygonLine(a, b);
    // A segment whose middle lies outside the polygon is dropped before the more costly wall loop.
    if (!polygon.contains((a.x + b.x) / 2, (a.y + b.y) / 2))
      return;
    for (PolygonLine wall : walls)
      if (Triangulation.lineIntersection(line, wall) != null)
        return;
    list.add(line);
  }
}
