package game.geometry;

import android.graphics.RectF;

import app.CoreApplication;

import game.NeonGameController;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Outline drawn on the scene. Without type bits it is a room, whose places are: 0 the barman's
 * home, then food places, consumer places taken from the end.
 */
public class Polygon
{
  public enum PolygonType { LIGHTNING }

  /** Clearance of the inner ring and of generated places from the walls, in scene units. */
  static final double WIDE = 20;

  private final EnumSet<PolygonType> type = EnumSet.noneOf(PolygonType.class);
  private final ArrayList<Vertex> points;
  private final ArrayList<Vertex> places;
  private final Set<Polygon> overflowPolygons = new HashSet<>();
  private Triangulation triangulation = null;

  Polygon(String points, String places, int typeBits)
  {
    this.points = parse(points);
    this.places = parse(places);
    // Bit n stands for the type with ordinal n, so LIGHTNING is bit 0 and typeBits 1.
    for (PolygonType t : PolygonType.values())
      if ((typeBits & (1 << t.ordinal())) != 0)
        type.add(t);
  }

  public EnumSet<PolygonType> getType()
  {
    return type;
  }

  public int getTypeBits()
  {
    int bits = 0;
    for (PolygonType t : type)
      bits |= 1 << t.ordinal();
    return bits;
  }

  public ArrayList<Vertex> getPoints()
  {
    return points;
  }

  public ArrayList<Vertex> getPlaces()
  {
    return places;
  }

  public Set<Polygon> getOverflowPolygons()
  {
    return overflowPolygons;
  }

  public String getPointsString()
  {
    return format(points);
  }

  public String getPlacesString()
  {
    return format(places);
  }

  /** "x,y;x,y;..." with English decimals, "" for no points. */
  private static String format(ArrayList<Vertex> list)
  {
    StringBuilder sb = new StringBuilder();
    for (Vertex p : list)
    {
      if (sb.length() > 0)
        sb.append(';');
      // The English locale keeps '.' as the decimal point; a ',' there would be split apart by
      // parse.
      sb.append(String.format(Locale.ENGLISH, "%.2f,%.2f", p.x, p.y));
    }
    return sb.toString();
  }

  /** Reads the format of format(); "none", "" and malformed entries give no points. */
  private static ArrayList<Vertex> parse(String str)
  {
    ArrayList<Vertex> list = new ArrayList<>();
    if (str == null || str.trim().equals("none"))
      return list;
    for (String item : str.split(";"))
    {
      String[] xy = item.split(",");
      try
      {
        // An item that does not split into exactly two parts is skipped without a log; only
        // numbers that fail to parse are logged.
        if (xy.length == 2)
          list.add(new Vertex(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim())));
      }
      catch (NumberFormatException e)
      {
        CoreApplication.logMsg("Polygon.parse() bad point '" + item + "'");
      }
    }
    return list;
  }

  public RectF getBoundingBox()
  {
    RectF box = new RectF();
    // With no points, the box stays at all zeros.
    boolean first = true;
    for (Vertex p : points)
    {
      if (first)
        box.set((float) p.x, (float) p.y, (float) p.x, (float) p.y);
      else
        box.union((float) p.x, (float) p.y);
      first = false;
    }
    return box;
  }

  public synchronized Triangulation getTriangulation()
  {
    if (triangulation == null)
      triangulate();
    return triangulation;
  }

  /**
   * Triangulates the outline and computes the inner ring; a room without places gets them laid
   * out inside it. A failing triangulation leaves an empty one.
   */
  public synchronized void triangulate()
  {
    Triangulation t;
    try
    {
      t = new Triangulation(this);
      t.insidePolygon(WIDE);
    }
    catch (RuntimeException e)
    {
      CoreApplication.logMsg("Polygon.triangulate() err=" + e);
      // A non-null empty triangulation is kept, so getTriangulation does not retry the failing
      // outline on every call.
      t = new Triangulation(new Polygon("", "", 0));
    }
    triangulation = t;
    // Places a room already has are kept, and lightning polygons never get places.
    if (places.isEmpty() && !type.contains(PolygonType.LIGHTNING))
      generatePlaces();
  }

  /** Even-odd rule. */
  public boolean contains(double x, double y)
  {
    boolean inside = false;
    int n = points.size();
    for (int i = 0, j = n - 1; i < n; j = i++)
    {
      Vertex a = points.get(i);
      Vertex b = points.get(j);
      // A horizontal edge fails the first test, so the division never sees b.y equal to a.y.
      if ((a.y > y) != (b.y > y) && x < a.x + (y - a.y) * (b.x - a.x) / (b.y - a.y))
        inside = !inside;
    }
    return inside;
  }

  /**
   * Lays the room's places on a grid inside the polygon, at least WIDE from every wall, shrinking
   * the grid until enough fit; a polygon too small for them gets none.
   */
  private void generatePlaces()
  {
    if (points.size() < 3)
      return;
    int count = NeonGameController.getMinPlacesCount();
    double area = 0;
    // Shoelace sum, starting with the edge from the last point back to the first.
    Vertex a = points.get(points.size() - 1);
    for (Vertex b : points)
    {
      area += (a.x * b.y - b.x * a.y) / 2;
      a = b;
    }
    area = Math.abs(area);
    RectF box = getBoundingBox();
    ArrayList<Vertex> grid = new ArrayList<>();
    // The first step gives about count cells over the area and shrinks by 0.8 each round, e.g.
    // area 10000 and count 4 give steps 50, 40, 32 and so on, stopping below 2.
    for (double step = Math.sqrt(area / count); step >= 2 && grid.size() < count; step *= 0.8)
    {
      grid.clear();
      // Cells are sampled at their centres, half a step in from the box edge.
      for (double y = box.top + step / 2; y < box.bottom; y += step)
        for (double x = box.left + step / 2; x < box.right; x += step)
          if (contains(x, y) && wallDistance(x, y) >= WIDE)
            grid.add(new Vertex(x, y));
    }
    if (grid.size() < count)
      return;
    for (int i = 0; i < count; i++)
      places.add(grid.get(i * grid.size() / count));
  }

  private double wallDistance(double x, double y)
  {
    double min = Double.MAX_VALUE;
    Vertex a = points.get(points.size() - 1);
    for (Vertex b : points)
    {
      double dx = b.x - a.x;
      double dy = b.y - a.y;
      double len2 = dx * dx + dy * dy;
      // Projection onto the wall segment clamped to its ends; a zero-length wall measures from its
      // point a.
      double r = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len2));
      min = Math.min(min, Calculate.distance(a.x + dx * r - x, a.y + dy * r - y));
      a = b;
    }
    return min;
  }
}
