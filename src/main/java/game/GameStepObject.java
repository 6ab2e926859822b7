package game;

/**
 * An object stepped with the game clock by the element it is attached to; a negative priority
 * runs before the element's own step, others after it.
 */
public interface GameStepObject {
    void gameStep(double dt);

    /**
     * Zero counts with the positive values and runs after the element.
     */
    int getGameStepPrio();

    void setGameStepPrio(int prio);
}
