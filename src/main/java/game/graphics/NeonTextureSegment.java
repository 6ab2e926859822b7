/*
 * Texture segment with a fixed name and fixed placement: no offset, centre 0.5, zoom 1, no flip
 * and z-order 0; its textures are gathered through addTexture.
 */
package game.graphics;

import java.util.ArrayList;

public class NeonTextureSegment implements ITextureSegment
{
  private final ArrayList<ITexture> textures = new ArrayList<>();
  /**
   * Rebuilt from the list on every addTexture, so getTextures returns null before the first add
   * and a fresh array after each one.
   */
  private ITexture[] textureArray;

  public void addTexture(ITexture texture)
  {
    textures.add(texture);
    textureArray = textures.toArray(new ITexture[0]);
  }

  @Override
  public String getName()
  {
    return "tex-pacman-segment";
  }

  @Override
  public int getzOrder()
  {
    return 0;
  }

  @Override
  public float getSx()
  {
    return 0;
  }

  @Override
  public float getSy()
  {
    return 0;
  }

  @Override
  public float getCenterPosition()
  {
    return 0.5f;
  }

  @Override
  public float getZoom()
  {
    return 1.0f;
  }

  @Override
  public boolean getFlipX()
  {
    return false;
  }

  @Override
  public ITexture[] getTextures()
  {
    return textureArray;
  }
}
