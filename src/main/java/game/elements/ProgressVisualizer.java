/*
 * Draws a ring-shaped progress indicator as a GL triangle strip whose arc covers progress divided
 * by totalValue of the circle. The setters only store values, so updateGraphic must be called
 * afterwards to rebuild the vertices and color.
 */
package game.elements;

import android.graphics.Color;
import android.opengl.GLES10;

import display.gl.GLLine;

import game.geometry.Vertex;

import java.util.ArrayList;

public class ProgressVisualizer extends SceneElement {

	private static final int START_ANGLE = 90;

	static float SIZE = 40;
	private static float THICK = 8;
	static float PADDING = 20;
	static float MOVE_SPEED = 20;

	private int hauptFarbe= Color.GREEN ;
	private GLLine glLine = null;
	private float step = 20; // degrees per segment
	private float progress=0;
	private float totalValue=0;

	public ProgressVisualizer() {

		GLLine glLine = new GLLine();
		{
			glLine.setWidth(5.0f);
			glLine.setPosition(0, 0);
			glLine.setShapeType(GLES10.GL_TRIANGLE_STRIP);
		}

		setGlLine(glLine);
		setColor(Color.DKGRAY);
		getSize().set(SIZE, SIZE);
		setGlElement(glLine);
		setzOrder(7); // Render order
		setFadeInterval(4.0);
		updateGraphic();
	}

	public void setHauptFarbe(int hauptFarbe) {
		this.hauptFarbe = hauptFarbe;
	}

	private void setGlLine(GLLine glLine) {
		this.glLine = glLine;
	}

	public void setStep(float step) {
		this.step = step;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public float getTotalValue() {
		return totalValue;
	}

	public void setTotalValue(float totalValue) {
		this.totalValue = totalValue;
	}

	public void updateGraphic() {
		synchronized(this){
			ArrayList<Vertex> vertexArray = new ArrayList<>();

			// Calculate progresses angle
			double angle  =  0;
			float ratio;
			int color  = Color.GRAY;

			// With no total the ring is drawn full, in gray, or in light red while the element is
			// leaving.
			if(totalValue == 0 ) { // full circle
				ratio = 1;
				if( this.getElementState()==Element.State.LEAVING ) {
					color  = 0xffff8080; // light red
				}
			}else {
				// Overshoot turns the ring yellow; the ratio then exceeds 1 and the loop below
				// just ends at 360 degrees without clamping.
				color =  ( progress > totalValue ? Color.YELLOW :  hauptFarbe );
				ratio = progress / totalValue;
			}
			setColor( color );

			// compute the endpoints
			double endAngle = (START_ANGLE - 360.0f * ratio) * Math.PI / 180.0;
			// Steps down from START_ANGLE by step degrees, so step must be positive. Each angle
			// adds an outer vertex at radius 0.5 and an inner one at 0.5 * (1 - 8/40) = 0.4. With
			// ratio 0.25 the end angle is 0: angles 90 down to 10 give five pairs, then the next
			// angle of -10 clamps to 0, adds a sixth pair and stops.
			for(double deg=0;deg<=360.0f;deg+=step){
				angle =  ((double)START_ANGLE - deg) * Math.PI / 180.0;

				if(angle < endAngle)
					angle = endAngle;

				double flipX = (getFlipX()) ? -1.0f : 1.0f;

				Vertex v0 = new Vertex();
				v0.x = flipX * Math.cos(angle) / 2.0f;
				v0.y = -Math.sin(angle) / 2.0f;

				double thickness = 1.0f - THICK / SIZE;
				Vertex v1 = new Vertex(
						v0.x * thickness,
						v0.y * thickness );

				vertexArray.add(v0);
				vertexArray.add(v1);

				if( angle == endAngle) {
					break;
				}
			}
			glLine.setVertices(vertexArray);
		}
	}
}
