package game.elements;

/**
 * Sprite that a player or a computer can eat; its type decides what eating it does.
 */
public class Food extends Sprite {

    /**
     * NOTHING is the type until setType is called.
     */
    public enum Type { NOTHING, BURGER, BEER, BEER_EMPTY, GLASS, DOLAR, MEDIKIT }

    private Type type = Type.NOTHING;

    public Food() {
        setName("food");
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
