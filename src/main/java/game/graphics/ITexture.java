package game.graphics;

import android.graphics.Bitmap;

/** One layer of a texture segment: a bitmap (or a drawable resource) tinted by its colour category. */
public interface ITexture
{
  String getName();

  /** Drawable resource decoded when no bitmap is set; 0 for none. */
  int getResourceId();

  IColorCategory getColorCategory();

  Bitmap getBitmap();

  void setBitmap(Bitmap bitmap);
}
