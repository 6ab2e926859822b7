package game.movement.polygon;

import game.geometry.PolygonLine;
import game.geometry.Vertex;

import java.util.ArrayList;

/**
 * Source of the graph searched by the shortest path algorithm. Edges that meet share the same
 * Vertex objects, and start and end are among the endpoints when they are linked at all.
 */
public abstract class GraphGenerator
{
  /**
   * Returns the edges for one search from start to end.
   */
  abstract ArrayList<PolygonLine> getEdges(Vertex start, Vertex end);
}
