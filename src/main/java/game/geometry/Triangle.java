/*
 * Triangle holding the plain vertices of three triangulation vertices, taken when constructed.
 */
package game.geometry;

public class Triangle
{
  public final Vertex v1;
  public final Vertex v2;
  public final Vertex v3;

  Triangle(TriangleVertex a, TriangleVertex b, TriangleVertex c)
  {
    v1 = a.vertex;
    v2 = b.vertex;
    v3 = c.vertex;
  }
}
