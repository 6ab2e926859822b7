package game.elements;

import display.gl.GLLine;

import game.geometry.Vertex;

import java.util.ArrayList;

/**
 * Lines or triangles given in scene coordinates. The GLLine keeps the colour, position and scale
 * its callers set through getGlLine(); the element's own values are not applied.
 */
public class SceneLines extends SceneElement {

    private final GLLine glLine = new GLLine();
    /**
     * The GLLine keeps its previous vertices when cleared, so this flag is what stops them from
     * being drawn.
     */
    private boolean empty = true;

    public SceneLines() {
        setName("scene-lines");
        setGlElement(glLine);
    }

    public GLLine getGlLine() {
        return glLine;
    }

    /**
     * Null or an empty list clears the lines.
     */
    public void setVertices(ArrayList<Vertex> vertices) {
        empty = (vertices == null || vertices.isEmpty());
        if (!empty)
            glLine.setVertices(vertices);
    }

    @Override
    public void renderSelf() {
        // super.renderSelf is not called, so the element's own values never reach the GLLine.
        if (!empty)
            glLine.render();
    }
}
