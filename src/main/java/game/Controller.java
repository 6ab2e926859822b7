package game;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Direction buttons of a player's controller (on-screen or remote), held while pressed.
 */
public class Controller
{
	public enum Button
	{
		UP(90), DOWN(270), LEFT(180), RIGHT(0);

		private final float angle;

		Button(float angle)
		{
			this.angle = angle;
		}

		/**
		 * @return direction in mathematical degrees (counter-clockwise from right)
		 */
		public float getAngle()
		{
			return angle;
		}
	}

	/**
	 * Copy-on-write, because the UI thread adds and removes buttons while other threads iterate
	 * them. As a set it never holds a direction twice.
	 */
	private final Set<Button> buttons = new CopyOnWriteArraySet<Button>();
	/**
	 * Volatile, so a flag set on the UI thread is seen by readers on other threads.
	 */
	private volatile boolean changed = false;

	public Set<Button> getButtons()
	{
		return buttons;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}
}
