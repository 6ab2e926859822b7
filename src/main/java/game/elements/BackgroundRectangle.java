package game.elements;

import android.graphics.Bitmap;
import android.graphics.PointF;

import display.gl.BitmapTexture;

/**
   Rectangle with the screen size, for render BackgroundColors
 */

public class BackgroundRectangle extends SceneElement {

  private int texSize = 32;  // size of Bitmap texture for creating

  // constructor
  public BackgroundRectangle() {

    // create Bitmap with texture
    Bitmap bitmap = Bitmap.createBitmap(texSize,texSize, Bitmap.Config.ARGB_8888);
    // The bitmap is filled with solid white so that the element colour can tint it to any
    // background colour.
    bitmap.eraseColor(0xffffffff);  // white texture
    // convert to OpenGL texture (white for tinting)
    BitmapTexture texture = new BitmapTexture(bitmap).name("background-rect");

    // Alpha is set to fully opaque before the texture is attached.
    setAlpha(1f);   // game-scene rendering alpha
    setGlElement(texture);

  }


  @Override
  public void setSize(PointF imageSize) {
    // Only delegates to SceneElement.setSize(). The size is not re-applied to the 32x32 texture.
    super.setSize(imageSize);
    }

}
