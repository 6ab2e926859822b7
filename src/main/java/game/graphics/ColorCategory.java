/*
 * Three colour categories for textures, each carrying a fixed name that getName returns.
 */
package game.graphics;

/** kategorie barev pro textury:  */
public enum ColorCategory implements IColorCategory
{
  PRIMARY_COLOR("barva-hlavní"), SECONDARY_COLOR("barva-oko"), BORDER("obrys");

  private final String name;

  ColorCategory(String name)
  {
    this.name = name;
  }

  @Override
  public String getName()
  {
    return name;
  }
}
