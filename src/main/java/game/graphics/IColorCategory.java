package game.graphics;

/** Colour category of a texture layer; the layer is tinted with the colour set for it. */
public interface IColorCategory
{
  String getName();
}
