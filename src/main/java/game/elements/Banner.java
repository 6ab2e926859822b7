package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import game.BaseGame;
import game.GameHelper;
import game.geometry.Vertex;

import java.util.ArrayList;

/**
   Banner pro ukazani na obrazovce
 */

public class Banner extends Element {
 
  // individualy
  private boolean visible = false;  // flag ze je zobrazen
  private long showTime = 0;
  private TextElement text1 = null;  // nazev Banneru
  private TextElement text2 = null;  // level
  public TextElement squareText = null; // text ctvercoveho banneru
  public int color = 0;                  // barva pozadi ctvercoveho banneru
  private SceneLines squareBackground = null; // pozadi ctvercoveho banneru
  // jen pro touch testy
  public RectF bannerRect = null;  // rect Banneru


  // konstruktor
  public Banner () {
    setName("Banner");
    }


  public boolean isVisible() {
    return this.visible;
    }


  public long getShowTime() {
    return showTime;
    }


  //----------------------------------------------------------------
  // prida Banner
  public void add(String strName, String strName2) {

  // Each call adds another suffix to the name, built from the lowercased text with spaces turned
  // into underscores, so repeated add() calls keep making the name longer.
  setName(getName() + "_" + strName.toLowerCase().replace(" ","_"));

    visible = true;
    // Stores the wall-clock time of the last add, which getShowTime() reports.
    showTime = System.currentTimeMillis();

    PointF pozice = new PointF();

    pozice.set(BaseGame.game().getGameSize());
    pozice.x /= 2f;
    pozice.y /= 2f;
    // The first text sits 44 units above the screen centre, and the second sits 133 units lower,
    // which is 89 below the centre.
    pozice.y -= 44f;   // banner nahore, level dole
    
    // The text elements are created only once and then reused. Their position comes from the first
    // call, and later calls change only the text, size and state.
    if(text1 == null) {

      // create text element with banner
      text1 = new TextElement(pozice, 0xff000000);   // source position on scene
      text1.setPrintTextSize(256);
      text1.outlineFactor = 16f;
      text1.outlineColor = 0xffffffff;       // white outline
      text1.setzOrder(23);

      }

    // update position text2
    pozice.y += 133f;
    
    if(text2 == null) {
      text2 = new TextElement(pozice, 0xff000000);   // source position on scene
      text2.setPrintTextSize(256);
      text2.outlineFactor = 16f;
      text2.outlineColor = 0xffffffff;       // white outline
      text2.setzOrder(23);
    }

    text1 .setText(strName);
    text1 .setDrawSize(120f+24f);
    text1 .initRendering();
    // Only the first text has its fade alpha reset here. The second keeps whatever
    // setBanner2Alpha() last set.
    text1 .setFadeAlpha(1f);
    text1 .setElementState(Element.State.OPERATING);
    BaseGame.scene().addElement(text1);

    text2 .setText(strName2);
    text2 .setDrawSize(67f);
    text2 .initRendering();
    text2 .setElementState(Element.State.OPERATING);
    BaseGame.scene().addElement(text2);

    }


  // je bod X,Y v banneru?
  public boolean contains(float x, float y) {

    // Touch tests return false until a square banner has set bannerRect.
    if(bannerRect == null) return false;
    return bannerRect.contains(x, y);
    }

  
  public void setColor(int color) {
    // banner v barve urcene hracem
    
    if(text1!=null) text1.setColor(color);
    if(text2!=null) text2.setColor(color);
    }


  // nastaveni prusvitnosti druheho textu banneru
  public void setBanner2Alpha(float newAlpha) {

    if(text2!=null) text2.setFadeAlpha(newAlpha);

    }


  //------------------------------------
  /**
     add square banner element to top/bottom position and horiz. left/right
     @param bannerText banner text itself
     @param horiz horizontal position (left when true)
     @param vertical vertical position (top when true)
     @param argb background color
   */
  public void addSquareBanner(String bannerText, boolean horiz, boolean vertical, int argb ) {

    setName(getName() + "_" + bannerText.toLowerCase().replace(" ","_"));

    visible = true;
    showTime = System.currentTimeMillis();

    // physical size of Banner
    float xl = (horiz ? 0f : .6f)*1000f;
    float xr = (horiz ? .4f : 1f)*1000f;
    float yt = GameHelper.GAME_HEIGHT * (vertical ? 0f : .7f);
    float yb = GameHelper.GAME_HEIGHT * (vertical ? .30f : 1f);

    color = argb;

    // touch rect
    bannerRect = new RectF(xl, yt, xr, yb);
    
    // text inside square
    if(squareText == null) {    // do not create repeatedly

      // create text element on scene
      PointF position = new PointF(bannerRect.centerX(), bannerRect.centerY());
      squareText = new TextElement(position,0xFFFFFFFF);
      squareText.textRatioX = 1.5f;
      squareText.setzOrder(25);
      squareText.outlineFactor = 16f;
      squareText.inlineFactor = 24f;
      squareText.outlineColor = 0xff000000;  // black outline
      squareText.setPrintTextSize(128);
      }

    // The background vertices are built only on the first call. Later calls change only its
    // colour, position and scale.
    if(squareBackground == null) {

      squareBackground = new SceneLines();
      squareBackground .setzOrder(24);
      squareBackground .getGlLine().setShapeType(GLES20.GL_TRIANGLE_STRIP);
      // add vertices
      ArrayList<Vertex> vertices = new ArrayList<>();
      vertices.add(new Vertex(xl,yt));
      vertices.add(new Vertex(xr,yt));
      vertices.add(new Vertex(xl,yb));
      vertices.add(new Vertex(xr,yb));
      squareBackground .setVertices(vertices);

      }

      squareText.setText(bannerText);
      squareText.setColor(0xFF00FF00);
      squareText.setDrawSize(50f);
      squareText.initRendering();
      // add to scene
      BaseGame.scene().addElement(squareText);  

      // background
      squareBackground .getGlLine().setPosition(0f, 0f);
      squareBackground .getGlLine().setColor(argb);
      squareBackground .getGlLine().setScale(1f, 1f);
      // The background goes into the scene triangle list rather than into the element list, which
      // is why remove() takes it out of triangleElements.
      BaseGame.scene().triangleElements .add(squareBackground);

    }


  //-----------------------------------------
  // smaze (remove) banner ze Sceny
  public void remove() {
    // Does nothing if the banner is already hidden, so calling remove() twice does not try to
    // remove the elements again.
    if(visible) {
      visible = false;
      if(text1!=null) BaseGame.scene().removeElement(text1);
      if(text2!=null) BaseGame.scene().removeElement(text2);

      if(squareText!=null) BaseGame.scene().removeElement(squareText);
      if(squareBackground!=null) BaseGame.scene().triangleElements.remove(squareBackground);
      }

    }
  // remove



}  // tridy Banner
