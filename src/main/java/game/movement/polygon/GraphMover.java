package game.movement.polygon;

import android.graphics.PointF;

import game.geometry.Calculate;
import game.geometry.Polygon;
import game.geometry.Vertex;

/**
 * Moves a computer inside a polygon room along the shortest path of the room's graph. Each call
 * heads for the path's next waypoint, where the computer stops and plans again; a target that
 * cannot be reached is approached like with the plain helper.
 */
public class GraphMover extends MoveHelper
{
  private final Polygon polygon;
  private final GraphGenerator graph;
  /** edges are measured as |dx|+|dy|, diagonal ones a little longer */
  private final boolean orthogonal;
  private final AlgorithmShortestPath algorithm = new AlgorithmShortestPath();

  public GraphMover(Polygon polygon, GraphGenerator graph)
  {
    this(polygon, graph, true);
  }

  public GraphMover(Polygon polygon, GraphGenerator graph, boolean orthogonal)
  {
    this.polygon = polygon;
    this.graph = graph;
    this.orthogonal = orthogonal;
  }

  @Override
  public void callDestinationMove(PointF from, PointF to)
  {
    // Both ends must lie inside the polygon; otherwise the plain one-axis helper plans the leg.
    if (polygon.contains(from.x, from.y) && polygon.contains(to.x, to.y))
    {
      Vertex start = new Vertex(from.x, from.y);
      Vertex end = new Vertex(to.x, to.y);
      algorithm.calculate(graph.getEdges(start, end), start, end, orthogonal);
      if (algorithm.isReachable())
      {
        // The first target vertex is the next waypoint. The computer stops there, and the next
        // call plans from it.
        Vertex waypoint = algorithm.getTargetVertices().get(0);
        // Degrees with the getDirection convention: a waypoint 3 right and 3 down in +y gives 45.
        direction = (float) Math.toDegrees(Math.atan2(waypoint.y - start.y, waypoint.x - start.x));
        interval = intervalFor(Calculate.distance(start, waypoint));
        shortestPathTargetPoint = waypoint.asPointF();
        return;
      }
    }
    // Reached when a point is outside or the graph has no path. This also clears any waypoint.
    super.callDestinationMove(from, to);
  }
}
