package game.geometry;

/**
 * Piece of an outline edge between two consecutive sweep positions.
 */
class TriangleLine
{
  /**
   * compareTriangleLineByVertexY orders lines by the sum of both ends' y.
   */
  final TriangleVertex left;
  final TriangleVertex right;

  TriangleLine(TriangleVertex left, TriangleVertex right)
  {
    this.left = left;
    this.right = right;
  }
}
