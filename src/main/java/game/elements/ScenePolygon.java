/*
 * Draws a triangulated polygon through a GLTriangle and makes it flash with random colors. The
 * constructor triangulates the polygon if it has no triangles and uploads the vertices; when there
 * are no triangles at all, render draws nothing. gameStep switches between a hidden phase, with
 * alpha 0 and 3 to 10 seconds long, and a short visible phase with a random color, sometimes
 * followed by shorter repeat flashes.
 */
package game.elements;

import android.graphics.Color;
import android.graphics.PointF;

import app.CoreApplication;

import display.gl.GLTriangle;

import game.BaseGame;
import game.geometry.Polygon;
import game.geometry.Triangulation;

public class ScenePolygon extends SceneElement
{
    private boolean enableRender = false;
    public boolean flashing = true;

    private double visibleTime = 0;
    private double invisibleTime = 0;
    private double lastVisibleTime = 0;
    private int repeatCount = 0;
    /**
     * Kept apart from the parent's color and passed on through setColor whenever a flash starts.
     */
    private int color = Integer.MIN_VALUE;

    private GLTriangle glTriangles;
    private Triangulation triangulation;

    public ScenePolygon(Polygon poly)
    {
        setPosition(new PointF(0f, 0f));
        setSize(new PointF(1f, 1f));
        // Starts hidden; with both timers at zero, the first step enters the hidden phase, so the
        // first flash comes after 3 to 10 seconds.
        setAlpha(0);

        glTriangles = new GLTriangle();
        setGlElement(glTriangles);

        triangulation = poly.getTriangulation();
        if(triangulation.getTriangleArray().isEmpty())
        {
            // The triangulation is read again after triangulate, because the earlier reference
            // held the empty result.
            poly.triangulate(); //triangulate only once
            triangulation = poly.getTriangulation();
            setGlElement(glTriangles);
        }

        enableRender = triangulation.getTriangleArray().size() > 0;
        if(enableRender)
        {
            glTriangles.setVertices(triangulation.getTriangleArray());
        }
    }

    /**
     * Level 0 is black, 1 to 4 map to distinct colors, and 5 or any other value gives blue.
     */
    public static int getBarColor(int iLevel)
    {
        int col;
        switch(iLevel)
        {
        case 0:
            col = Color.BLACK;
            break;
        case 1:
            col = Color.RED;
            break;
        case 2:
            col = 0xFF00FF40;
            break;
        case 3:
            col = Color.CYAN;
            break;
        case 4:
            col = Color.MAGENTA;
            break;
        case 5:
        default:
            col = Color.BLUE;
            break;
        }
        return col;
    }

    @Override
    public void gameStep(double dt)
    {
        super.gameStep(dt);

        if(flashing)
        {
            if(invisibleTime > 0)
            {
                invisibleTime -= dt;
                if(invisibleTime <= 0)
                {
                    invisibleTime = 0;
                    if(repeatCount > 0)
                    {
                        repeatCount--;
                        // Each repeat flash lasts half of the previous visible time.
                        visibleTime = lastVisibleTime / 2;
                    }
                    else
                    {
                        // A base of 0.13 to 0.24 seconds, scaled by the game-wide multiple.
                        lastVisibleTime = 0.13 + 0.11 * CoreApplication.rand.nextFloat();
                        lastVisibleTime *= BaseGame.SCENE_POLY_DELAY_MULTIPLE;
                        visibleTime = lastVisibleTime;

                        repeatCount = 0;
                        // One chance in three adds 0, 1 or 2 repeat flashes.
                        if(CoreApplication.rand.nextInt(3) == 0)//33%
                            repeatCount += CoreApplication.rand.nextInt(3);

                        // The levels used are 1 to 5, so a random bar color is never black.
                        int iCol = CoreApplication.rand.nextInt(5);
                        if(CoreApplication.rand.nextInt(2) == 0)//50%
                        {
                            color = getBarColor(iCol + 1);
                        }
                        else
                        {
                            color = Color.YELLOW;
                        }
                    }
                    setColor(color);
                    // The alpha is either 0.7 or 1.0.
                    setAlpha(0.7f + (0.3f * CoreApplication.rand.nextInt(2)));
                }
            }
            else
            {
                visibleTime -= dt;
                if(visibleTime <= 0)
                {
                    visibleTime = 0;
                    setAlpha(0);
                    invisibleTime = 3 + 7 * CoreApplication.rand.nextFloat();
                    if(repeatCount > 0)
                    {//reduce wait for next sequence
                        // Between repeats the hidden gap equals the last visible time instead of
                        // several seconds.
                        invisibleTime = lastVisibleTime;
                    }
                }
            }
        }
    }

    @Override
    public void render()
    {
        if(enableRender)
        {
            super.render();
        }
    }

}
