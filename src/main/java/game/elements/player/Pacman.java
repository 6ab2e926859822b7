/*
 * Creates a player named pacman with a fixed flutter effect.
 */
package game.elements.player;

public class Pacman extends NeonPlayer {
    public Pacman() {
        super(null, null);

        setName("pacman");
        initFlutterEffect(3f, 2f, 0f, 0f, 0.7f, 1.3f);
    }
}
