/*
 * Base scene object that moves through a per-frame lifecycle: INIT, then ENTERING, OPERATING,
 * LEAVING and DONE, with gameStep dispatching on the current state at each call. Entering and
 * leaving run a countdown that drives fadeAlpha from 0 to 1 and back. elementEnter and
 * elementLeave load that countdown and switch state. On DONE the element asks its owning
 * ElementSet, set when the set admits it, and its parent to drop it. The empty methods are hooks
 * that subclasses can override.
 */
package game.elements;

import game.BaseGame;
import game.GameController;

public class Element {
	/**
	 * Number taken from GameController; ElementSet uses it to break zOrder ties, so two elements
	 * with equal zOrder and equal no collide in its sorted set.
	 */
	private int no = 0;
	private int zOrder = 0;
	/**
	 * Pending zOrder, applied only by useNewzOrder when ElementSet processes a reorder.
	 */
	private int newzOrder = 0;
	private float fadeAlpha = 0.0f;
	private float alpha = 1.0f;
	private Element parent = null;
	private ElementSet elementContainer = null;
	private State elementState = State.INIT;
	/**
	 * Remaining fade time, counted down by delta; fadeCounterStart keeps the full interval as the
	 * divisor for fadeAlpha.
	 */
	private double fadeCounter = 0.0f;
	private double fadeCounterStart = 0.0f;
	private String name = "element";

	public Element() {
		setNo(GameController.getNewElementNo());
	}

	public String getName() {
		// Appends the number: the default name with no 7 gives "element7", and a null name yields
		// just "7".
		return ((name == null) ? Integer.toString(no) : name+no);
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public int getzOrder() {
		return zOrder;
	}

	public void setzOrder(int aZOrder) {

		zOrder = aZOrder;
	}

	public void setNewzOrder(int newzOrder) {
		this.newzOrder = newzOrder;
	}

	public void useNewzOrder() {
		zOrder = newzOrder;
	}

	public float getFadeAlpha() {
		return fadeAlpha;
	}

	public void setFadeAlpha(float aFadeAlpha) {

		fadeAlpha = aFadeAlpha;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float aAlpha) {

		alpha = aAlpha;
	}

	public Element getParent() {
		return parent;
	}

	public void setParent(Element p) {
		parent = p;
	}

    public void addChild(Element el ) {
    }

    public void removeChild( Element el ) {
    }

	public void setElementContainer(ElementSet elementContainer) {
		this.elementContainer = elementContainer;
	}

	public void onAdd() {
	}

	public void onRemove() {
	}

	public State getElementState() {
		return elementState;
	}

	public void setElementState(State aElementState) {
		elementState = aElementState;
	}

	/**
	 * Both counters are reset together because fadeAlpha is the ratio of the two.
	 */
	public void setFadeInterval(double aFadeInterval) {
		fadeCounter = aFadeInterval;
		fadeCounterStart = aFadeInterval;
	}

	public void elementEnter(double aFadeInterval) {
		setFadeInterval(aFadeInterval);
		setElementState(State.ENTERING);
	}

	public void elementLeave(double aFadeInterval) {

		setFadeInterval(aFadeInterval);
		setElementState(State.LEAVING);
	}

	/**
	 * Only switches state; unless setFadeInterval ran earlier, fadeCounter is 0 and the next
	 * fade-in step finishes at once with full alpha.
	 */
	public void gameStepInitialize() {
		setElementState(State.ENTERING);
	}

	/**
	 * Example: an interval of 2.0 and a delta of 0.5 leave a counter of 1.5 and an alpha of 0.25;
	 * once the counter reaches 0 it is clamped and the element becomes OPERATING. A zero interval
	 * skips the ratio and gives alpha 1.
	 */
	public void gameStepFadeIn(double delta) {
		if (fadeCounter >= 0.0f) {
			fadeCounter -= delta;
			if (fadeCounter <= 0.0f) {
				fadeCounter = 0.0f;
				setElementState(State.OPERATING);
			}
		}
		if (fadeCounterStart > 0)
			fadeAlpha = (float)(1.0f - fadeCounter / fadeCounterStart);
		else
			fadeAlpha = 1.0f;
	}

	public void gameStepOperate(double delta) {
	}

	public void gameStepFadeOut(double delta) {
		// Fade-out is frozen while the game is paused, unlike fade-in.
		if (BaseGame.state().isGamePaused()) return;

		if (fadeCounter >= 0.0f) {
			fadeCounter -= delta;
			if (fadeCounter <= 0.0f) {
				fadeCounter = 0.0f;
				setElementState(State.DONE);
			}
		}
		// Mirror of fade-in: alpha falls from 1 to 0 as the counter runs out.
		if (fadeCounterStart > 0)
			fadeAlpha = (float)(fadeCounter / fadeCounterStart);
		else
			fadeAlpha = 0.0f;
	}

	/**
	 * Runs on every step while DONE; the container's removal is only queued and takes effect at
	 * the end of its own gameStep.
	 */
	public void gameStepDone() {
		if (elementContainer != null)
			elementContainer.remove(this);
		if (parent != null)
			parent.removeChild(this);
	}

	public void gameStep(double delta) {
		switch (elementState) {
			case INIT:
				gameStepInitialize();
				break;
			case ENTERING:
				gameStepFadeIn(delta);
				break;
			case OPERATING:
				gameStepOperate(delta);
				break;
			case LEAVING:
				gameStepFadeOut(delta);
				break;
			case DONE:
				gameStepDone();
				break;
		}
	}

	public void render() {
	}

	public enum State {
		INIT(0, "INIT"),
		ENTERING(1, "ENTERING"),
		OPERATING(2, "OPERATING"),
		LEAVING(3, "LEAVING"),
		DONE(4, "DONE");

		private int value;
		private String name;

		State(int value, String name) {
			this.value = value;
			this.name = name;
		}

		public int getValue() {
			return value;
		}

		public String toString() {
			return name;
		}

		/**
		 * Returns null when no state has that value.
		 */
		public static State fromInt(int i) {
			for (State f : State.values()) {
				if (f.getValue() == i) {
					return f;
				}
			}
			return null;
		}

	}


}
