package game.graphics;

/** A part of a multisegment texture: its layers and where and how it is drawn within the element. */
public interface ITextureSegment
{
  String getName();

  /** Segments are drawn in ascending z order. */
  int getzOrder();

  /** Offset in element sizes. */
  float getSx();

  /**
   * Vertical offset, in element sizes like getSx.
   */
  float getSy();

  float getCenterPosition();

  float getZoom();

  boolean getFlipX();

  /** The layers bottom to top; may be null. */
  ITexture[] getTextures();
}
