/*
 * Texture tied to one colour category, with a fixed name and resource id 0; its bitmap is null
 * until setBitmap supplies one, and getBitmap returns whatever was set last.
 */
package game.graphics;

import android.graphics.Bitmap;

public class NeonTexture implements ITexture
{
  private Bitmap bitmap;

  private final ColorCategory colorCategory;

  public NeonTexture(ColorCategory colorCategory)
  {
    this.colorCategory = colorCategory;
  }

  @Override
  public String getName()
  {
    return "tex-pacman-texture";
  }

  @Override
  public int getResourceId()
  {
    return 0;
  }

  @Override
  public IColorCategory getColorCategory()
  {
    return colorCategory;
  }

  @Override
  public Bitmap getBitmap()
  {
    return bitmap;
  }

  @Override
  public void setBitmap(Bitmap bitmap)
  {
    this.bitmap = bitmap;
  }
}
