package game.geometry;

/**
 * One end of an outline edge's piece inside a sweep slab.
 */
class TriangleVertex
{
  final Vertex vertex;
  /**
   * Ends on the same outline edge share this line and its index.
   */
  final PolygonLine line;

  TriangleVertex(Vertex vertex, PolygonLine line)
  {
    this.vertex = vertex;
    this.line = line;
  }
}
