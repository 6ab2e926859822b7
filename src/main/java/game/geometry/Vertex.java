/*
 * Mutable 2D point that also serves as a vector: the arithmetic methods change this object in
 * place and return it for chaining, while u and v link it to the polygon lines it ends. No equals
 * or hashCode is defined, so hash maps key vertices by identity and two vertices at one spot stay
 * distinct.
 */
package game.geometry;

import android.graphics.PointF;

/**
 * Points order by x, then y, through Comparators.comparePointByX, and ties fall back to index, so
 * two unindexed points (index -1) at the same place compare equal.
 */
public class Vertex implements Comparable<Vertex>
{
  /** sousední čáry polygonu, ve kterých je tento vrchol koncovým bodem */
  PolygonLine u;
  PolygonLine v;
  int index;
  public String name;

  public double x;
  public double y;

  public Vertex(double x, double y)
  {
    this.u = null;
    this.v = null;
    // -1 means unindexed; toString then omits the index.
    this.index = -1;
    this.x = x;
    this.y = y;
  }

  /**
   * Copies only the coordinates; the copy has no lines, index -1 and no name.
   */
  public Vertex(Vertex pt)
  {
    this(pt.x, pt.y);
  }

  public Vertex()
  {
    this(0, 0);
  }

  public double distance()
  {
    return Calculate.distance(x, y);
  }

  /**
   * Gives the other endpoint of h when h is one of this vertex's two lines, else null.
   */
  Vertex opposite(PolygonLine h)
  {
    if (h == u || h == v)
    {
      return h.a == this ? h.b : h.a;
    }
    else
    {
      return null;
    }
  }

  public Vertex set(double x, double y)
  {
    this.x = x;
    this.y = y;
    return this;
  }

  public Vertex set(PointF p)
  {
    return set(p.x, p.y);
  }

  public Vertex set(Vertex p)
  {
    return set(p.x, p.y);
  }

  public Vertex set(Vector v)
  {
    return set(v.x(), v.y());
  }

  public Vertex add(Vertex a)
  {
    this.x += a.x;
    this.y += a.y;
    return this;
  }

  public Vertex add(PointF a)
  {
    this.x += a.x;
    this.y += a.y;
    return this;
  }

  public Vertex sub(Vertex a)
  {
    this.x -= a.x;
    this.y -= a.y;
    return this;
  }

  public Vertex sub(PointF a)
  {
    this.x -= a.x;
    this.y -= a.y;
    return this;
  }

  public Vertex mul(double s)
  {
    this.x *= s;
    this.y *= s;
    return this;
  }

  public Vertex div(double s)
  {
    // Dividing by zero leaves the point unchanged instead of producing infinities.
    if (s != 0)
    {
      this.x /= s;
      this.y /= s;
    }
    return this;
  }

  /**
   * Overwrites this with to minus from; from (1,2) to (4,6) gives (3,4).
   */
  public void makeVector(Vertex from, Vertex to)
  {
    x = to.x - from.x;
    y = to.y - from.y;
  }

  /**
   * Z part of the 2D cross product; (1,0) with (0,1) gives 1, swapped gives -1.
   */
  public static double crossProduct(Vertex r, Vertex s)
  {
    return r.x * s.y - r.y * s.x;
  }

  public Vertex componentProduct(Vertex a, Vertex b)
  {
    x = a.x * b.x;
    y = a.y * b.y;
    return this;
  }

  @Override
  /** comparer */
  public int compareTo(Vertex o)
  {
    int result = Comparators.comparePointByX.compare(this, o);
    if (result == 0)
    {
      return Integer.compare(this.index, o.index);
    }
    return result;
  }

  public PointF asPointF()
  {
    return new PointF((float) x, (float) y);
  }

  @Override
  public String toString()
  {
    // Name in quotes, index in brackets and coordinates to one decimal, space separated; name A,
    // index 3 and point (1.5, 2) give 'A' [3] 1.5,2.0 in an English locale.
    String res = "";
    boolean separ = false;
    if (name != null && !name.isEmpty())
    {
      res = "'"+name+"'";
      separ = true;
    }
    if (index>=0)
    {
      if (separ) res += " ";
      res += "["+index+"]";
      separ = true;
    }

    if (separ) res += " ";
    res += String.format("%.1f,%.1f", x, y);
    return res;
  }
}
