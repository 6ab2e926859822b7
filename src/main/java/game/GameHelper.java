package game;

/**
 * Game-wide settings and helpers shared by all variants.
 */
public class GameHelper {

    /**
     * Height of the game scene; its width is always 1000.
     */
    public static float GAME_HEIGHT = 690;

    /**
     * Subclasses override this to return their own UIHelper.
     */
    public UIHelper createUIHelper() {
        return new UIHelper();
    }

    /**
     * Draws the game's overlay into a view of the given pixel size.
     */
    public static class UIHelper {
        /**
         * Both stay 0 until the first sizeChanged().
         */
        protected int width = 0;
        protected int height = 0;

        public void sizeChanged(int w, int h) {
            width = w;
            height = h;
        }
    }
}
