package game.geometry;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.view.MotionEvent;

import display.gl.GLLine;

import game.BaseGame;
import game.elements.ScenePolygon;

import java.util.ArrayList;

/**
 * Holds the polygons drawn on the scene and edits them by touch; used from the UI, game and GL
 * threads, so every method locks the helper.
 */
public class PolygonHelper
{
  public enum Command { NOTHING, ADD_VERTEX }

  /** Touch distance in scene units within which a vertex is picked. */
  private static final double PICK_RADIUS = 30;
  /** Half size of the vertex and place markers. */
  private static final float MARKER = 5;

  /** True while a vertex is being dragged. */
  public boolean polygonVertexMove = false;
  /** 1 shows the polygons filled in draw mode. */
  public int polygonEditMode = 0;

  private final ArrayList<Polygon> polygons = new ArrayList<>();
  private final ArrayList<ScenePolygon> previewPolygons = new ArrayList<>();
  private Command command = Command.NOTHING;
  private int activePolygon = 0;
  private Vertex movedVertex = null;
  private boolean dataModified = false;
  private boolean previewsChanged = false;
  private GLLine glLine = null;

  public synchronized ArrayList<Polygon> getPolygons()
  {
    // Returns the list itself, not a copy.
    return polygons;
  }

  /** Room polygons: not lightning and with at least three points. */
  public synchronized ArrayList<Polygon> getGamePolygons()
  {
    ArrayList<Polygon> rooms = new ArrayList<>();
    for (Polygon p : polygons)
      if (!p.getType().contains(Polygon.PolygonType.LIGHTNING) && p.getPoints().size() >= 3)
        rooms.add(p);
    return rooms;
  }

  /**
   * Triangulates the room polygons and records in each the rooms it overlaps: an edge crosses an
   * edge of the other or a vertex lies inside the other.
   */
  public synchronized void prepareRoomPolygons()
  {
    ArrayList<Polygon> rooms = getGamePolygons();
    for (Polygon p : rooms)
    {
      // Every room is triangulated and its overlap set cleared before pairs are compared, so no
      // stale overlaps are left.
      p.triangulate();
      p.getOverflowPolygons().clear();
    }
    for (int i = 0; i < rooms.size(); i++)
      for (int j = i + 1; j < rooms.size(); j++)
      {
        Polygon a = rooms.get(i);
        Polygon b = rooms.get(j);
        // Both directions are tested, because a room lying wholly inside the other has a vertex
        // inside it but no crossing edges.
        if (overlap(a, b) || overlap(b, a))
        {
          a.getOverflowPolygons().add(b);
          b.getOverflowPolygons().add(a);
        }
      }
  }

  private static boolean overlap(Polygon a, Polygon b)
  {
    for (Vertex v : a.getPoints())
      if (b.contains(v.x, v.y))
        return true;
    for (PolygonLine la : outline(a))
      for (PolygonLine lb : outline(b))
        if (Triangulation.lineIntersection(la, lb) != null)
          return true;
    return false;
  }

  private static ArrayList<PolygonLine> outline(Polygon p)
  {
    ArrayList<PolygonLine> lines = new ArrayList<>();
    ArrayList<Vertex> points = p.getPoints();
    for (int i = 0; i < points.size(); i++)
      lines.add(new PolygonLine(points.get(i == 0 ? points.size() - 1 : i - 1), points.get(i)));
    return lines;
  }

  /** Adds a polygon as saved by getPointsString, getPlacesString and getTypeBits. */
  public synchronized void addPolygonFromString(String points, String places, int typeBits)
  {
    polygons.add(new Polygon(points, places, typeBits));
    // The next gameStep rebuilds the previews.
    previewsChanged = true;
  }

  /** Appends an empty polygon and makes it the active one. */
  public synchronized void addNewPolygon()
  {
    polygons.add(new Polygon("", "", 0));
    activePolygon = polygons.size() - 1;
    previewsChanged = true;
  }

  public synchronized void setActivePolygon(int index)
  {
    // Out-of-range indices are ignored.
    if (index >= 0 && index < polygons.size())
      activePolygon = index;
  }

  public synchronized int getActivePolygonIndex()
  {
    return activePolygon;
  }

  private Polygon getActivePolygon()
  {
    // Null when no polygon exists at the index, e.g. in an empty list.
    return activePolygon < polygons.size() ? polygons.get(activePolygon) : null;
  }

  public synchronized boolean isDataModified()
  {
    return dataModified;
  }

  public synchronized void setDataModified(boolean modified)
  {
    dataModified = modified;
  }

  public synchronized void setCommand(Command command)
  {
    this.command = command;
  }

  /** Prepares the overlay drawing; runs when draw mode is first shown. */
  public synchronized void init()
  {
    glLine = new GLLine();
  }

  /** Shows, hides or rebuilds the filled previews after edits or an edit mode change. */
  public synchronized void gameStep(double dt)
  {
    boolean show = polygonEditMode == 1;
    // Rebuild after edits, or when previews are wanted but there are none, or exist but are not
    // wanted.
    if (previewsChanged || show == previewPolygons.isEmpty())
    {
      previewsChanged = false;
      removePreviewPolygons();
      if (show)
        addPreviewPolygons();
    }
  }

  public synchronized void addPreviewPolygons()
  {
    previewsChanged = false;
    for (Polygon p : polygons)
    {
      // Fewer than three points cannot be filled.
      if (p.getPoints().size() < 3)
        continue;
      ScenePolygon preview = new ScenePolygon(p);
      preview.flashing = false;
      preview.setAlpha(0.4f);
      preview.setColor(getColor(p));
      previewPolygons.add(preview);
      // The same objects are removed by removePreviewPolygons.
      BaseGame.scene().triangleBackgroundElements.add(preview);
    }
  }

  public synchronized void removePreviewPolygons()
  {
    for (ScenePolygon preview : previewPolygons)
      BaseGame.scene().triangleBackgroundElements.remove(preview);
    previewPolygons.clear();
  }

  private static int getColor(Polygon p)
  {
    if (p.getType().contains(Polygon.PolygonType.LIGHTNING))
      return Color.YELLOW;
    // A room is green when the game accepts it, red otherwise.
    return BaseGame.game().isPolygonSatisfying(p) ? Color.GREEN : Color.RED;
  }

  /**
   * Draws the outlines over the scene, the active one brighter and wider with its vertices and
   * places marked by crosses.
   */
  public synchronized void polygonDrawMode()
  {
    // Nothing is drawn before init.
    if (glLine == null)
      return;
    for (int i = 0; i < polygons.size(); i++)
    {
      Polygon p = polygons.get(i);
      boolean active = i == activePolygon;
      // One GLLine is shared with drawMarkers, so width, alpha and colour are set again for each
      // polygon.
      glLine.setWidth(active ? 4 : 2);
      glLine.setAlpha(active ? 1f : 0.6f);
      glLine.setColor(getColor(p));
      // GL_LINE_LOOP closes the outline itself and needs at least two points.
      if (p.getPoints().size() >= 2)
      {
        glLine.setShapeType(GLES20.GL_LINE_LOOP);
        glLine.setVertices(p.getPoints());
        glLine.render();
      }
      if (active)
      {
        drawMarkers(p.getPoints(), Color.WHITE);
        drawMarkers(p.getPlaces(), Color.CYAN);
      }
    }
  }

  private void drawMarkers(ArrayList<Vertex> list, int color)
  {
    if (list.isEmpty())
      return;
    // Each marker is two strokes of two points, eight floats.
    float[] coords = new float[list.size() * 8];
    int k = 0;
    for (Vertex v : list)
    {
      float x = (float) v.x;
      float y = (float) v.y;
      float[] cross = { x - MARKER, y, x + MARKER, y, x, y - MARKER, x, y + MARKER };
      System.arraycopy(cross, 0, coords, k, 8);
      k += 8;
    }
    glLine.setWidth(2);
    glLine.setColor(color);
    glLine.setShapeType(GLES20.GL_LINES);
    glLine.setVertices(coords);
    glLine.render();
  }

  /**
   * Edits by touch on the game view: a press adds a vertex to the active polygon (ADD_VERTEX) or
   * picks the nearest vertex of any polygon and makes that polygon active, a move drags it, the
   * lift triangulates again. Returns true when something changed.
   */
  public synchronized boolean TouchPolygon(MotionEvent event)
  {
    // Touches are converted to scene coordinates, the units of the polygon points.
    PointF pt = BaseGame.scene().getRenderer().displayToScene(event.getX(), event.getY());
    switch (event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        if (command == Command.ADD_VERTEX)
        {
          Polygon p = getActivePolygon();
          if (p == null)
            return false;
          // Locks the polygon that triangulate synchronizes on, so points do not change during a
          // triangulation.
          synchronized (p)
          {
            p.getPoints().add(new Vertex(pt.x, pt.y));
          }
          outlineChanged(p);
          return true;
        }
        // Starting at PICK_RADIUS limits picks to vertices within 30 units; with <=, the later of
        // two equally near vertices wins.
        double best = PICK_RADIUS;
        movedVertex = null;
        for (int i = 0; i < polygons.size(); i++)
          for (Vertex v : polygons.get(i).getPoints())
          {
            double d = Calculate.distance(v.x - pt.x, v.y - pt.y);
            if (d <= best)
            {
              best = d;
              movedVertex = v;
              // Picking a vertex makes its polygon the active one.
              activePolygon = i;
            }
          }
        polygonVertexMove = movedVertex != null;
        return polygonVertexMove;
      case MotionEvent.ACTION_MOVE:
        if (!polygonVertexMove || movedVertex == null)
          return false;
        // This is the polygon movedVertex was picked from, as activePolygon was set with it.
        synchronized (polygons.get(activePolygon))
        {
          // The outline is not triangulated again during a drag, only on the lift.
          movedVertex.set(pt.x, pt.y);
        }
        dataModified = true;
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (!polygonVertexMove || movedVertex == null)
          return false;
        polygonVertexMove = false;
        movedVertex = null;
        // Places are cleared and laid out again only once the drag ends.
        outlineChanged(getActivePolygon());
        return true;
      default:
        return false;
    }
  }

  /** Places follow the outline, so they are laid out again with the new triangulation. */
  private void outlineChanged(Polygon p)
  {
    synchronized (p)
    {
      p.getPlaces().clear();
      p.triangulate();
    }
    dataModified = true;
    previewsChanged = true;
  }
}
