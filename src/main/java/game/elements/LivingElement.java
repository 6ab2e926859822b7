package game.elements;

/**
 * Element that can lose a life: it stops its actions, then either comes back or dies.
 */
public interface LivingElement {

    void die();

    void stopActions();

    /**
     * The alternative to die() after stopActions().
     */
    void reincarnate();
}
