package game;

/**
 * An object drawn by the element it is attached to; a negative priority draws beneath the
 * element, others above it.
 */
public interface RenderableObject {
    void render();

    /**
     * Zero counts with the positive values and draws above the element.
     */
    int getRenderPrio();

    void setRenderPrio(int prio);
}
