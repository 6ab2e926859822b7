/*
 * Draws a touch control panel and turns touches into game actions. layoutButtons runs on every
 * size change and fills the buttons map with one rectangle for each direction button and each word
 * button. onDraw and the hit test both read that map. The pressed array maps each pointer id to
 * the label it touched down on, so a press and its release pair up under multitouch. Direction
 * buttons add or remove buttons on the connected player's Controller, or show test arrows when no
 * player is connected. Word buttons call game state actions, and the polygon buttons are drawn and
 * hit only while polygon drawing is allowed.
 */
package game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import game.geometry.PolygonHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import network.BluetoothConnector;

/**
 * The operator's control panel: labelled buttons for the game and the polygon editor, the
 * direction buttons of the local player and the Bluetooth discovery LED.
 */
public class ControlView extends View implements View.OnTouchListener
{
	/**
	 * Each label is the text drawn on its button, the key in buttons and a case in isOn and press,
	 * so renaming one changes all four uses.
	 */
	private static final String START = "Start";
	private static final String PAUSE = "Pause";
	private static final String PLAYER = "Player";
	private static final String SETTINGS = "Settings";
	private static final String EXIT = "Exit";
	private static final String POLYGON = "Polygon";
	private static final String NEW_POLYGON = "New polygon";
	private static final String NEXT_POLYGON = "Next polygon";

	// top down; the polygon buttons come last, as they are hidden unless polygon drawing is allowed
	private static final String[] LABELS = {START, PAUSE, PLAYER, SETTINGS, EXIT, POLYGON, NEW_POLYGON, NEXT_POLYGON};

	// word buttons by label, direction buttons by Controller.Button name
	private final Map<String, RectF> buttons = new LinkedHashMap<String, RectF>();
	// the button held by each pointer id
	private final SparseArray<String> pressed = new SparseArray<String>();
	/**
	 * One paint is shared by all drawing and its colour and text size are changed per button; the
	 * centre alignment set in the constructor lets drawText centre on rect.centerX().
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused for every arrow; drawArrow resets it before building each triangle.
	 */
	private final Path arrow = new Path();
	/**
	 * Zero until the first layout, so the LED has no size before then.
	 */
	private float ledX, ledY, ledRadius;

	/**
	 * While null, direction buttons only show test arrows and release does nothing.
	 */
	private ServerPlayerInfo playerInfo = null;

	public ControlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * The direction buttons steer this player from now on.
	 */
	public void connectToPlayer(ServerPlayerInfo playerInfo)
	{
		this.playerInfo = playerInfo;
	}

	/**
	 * Releases the buttons of the connected controller. startGame connects the local player
	 * before it resets the controller, so only a player outside the current round is
	 * disconnected.
	 */
	public void resetController()
	{
		if (playerInfo == null)
		{
			return;
		}
		Controller controller = playerInfo.getController();
		// The buttons are cleared only when something is held, so an idle controller is not
		// flagged as changed.
		if (controller != null && !controller.getButtons().isEmpty())
		{
			controller.getButtons().clear();
			controller.setChanged(true);
			playerInfo.controllerChanged();
		}
		// The connection is kept only while the player is in the current round's list.
		if (!BaseGame.state().getPlayerList().contains(playerInfo))
		{
			playerInfo = null;
		}
	}

	/**
	 * Lays the buttons out again; may be called from any thread.
	 */
	public void sizeChanged()
	{
		// The layout runs on the UI thread through post, and width and height are read there.
		post(() -> {
			layoutButtons(getWidth(), getHeight());
			invalidate();
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		layoutButtons(w, h);
	}

	private void layoutButtons(int w, int h)
	{
		// Direction buttons go in first, then the labels in LABELS order, and this insertion order
		// sets both the drawing order and which rectangle buttonAt tests first.
		buttons.clear();
		// Example with w=400 and h=800: pad=20, ledRadius=12 and the LED centre is (368, 32);
		// cell=min(360, 320)/3≈106.7, cy≈620, half≈48.3, and UP at 90° sits at (200, ≈513).
		float pad = w * 0.05f;
		ledRadius = pad * 0.6f;
		ledX = w - pad - ledRadius;
		ledY = pad + ledRadius;

		// direction buttons: a cross of cells at the bottom, each cell in its button's direction
		float cell = Math.min(w - 2 * pad, h * 0.4f) / 3;
		float cx = w / 2f;
		float cy = h - pad - 1.5f * cell;
		float half = cell / 2 - pad / 4;
		for (Controller.Button button : Controller.Button.values())
		{
			double a = Math.toRadians(button.getAngle());
			float x = cx + (float) Math.cos(a) * cell;
			float y = cy - (float) Math.sin(a) * cell;
			buttons.put(button.name(), new RectF(x - half, y - half, x + half, y + half));
		}

		// Continuing the example: y starts at 64 below the LED and step=min((460-20-64)/8,
		// 120)=47, so each word button is 37 high with a gap of 10. Space is shared among all 8
		// labels even when the polygon buttons are hidden.
		float y = 2 * (pad + ledRadius);
		float step = Math.min((cy - 1.5f * cell - pad - y) / LABELS.length, w * 0.3f);
		for (String label : LABELS)
		{
			buttons.put(label, new RectF(pad, y, w - pad, y + step - pad / 2));
			y += step;
		}
	}

	private boolean available(String label)
	{
		return BaseGame.isPolygonDrawModeAllowed()
				|| !(POLYGON.equals(label) || NEW_POLYGON.equals(label) || NEXT_POLYGON.equals(label));
	}

	/**
	 * @return where the button is drawn, or null when it is not shown
	 */
	RectF buttonRect(String label)
	{
		// Null also when layout has not run yet and the label is not in the map.
		return available(label) ? buttons.get(label) : null;
	}

	private String buttonAt(float x, float y)
	{
		for (Map.Entry<String, RectF> entry : buttons.entrySet())
		{
			if (available(entry.getKey()) && entry.getValue().contains(x, y))
			{
				return entry.getKey();
			}
		}
		return null;
	}

	private static Controller.Button directionOf(String label)
	{
		for (Controller.Button button : Controller.Button.values())
		{
			if (button.name().equals(label))
			{
				return button;
			}
		}
		return null;
	}

	private boolean isOn(String label)
	{
		switch (label)
		{
			case PAUSE: return BaseGame.state().isGamePaused();
			case PLAYER: return BaseGame.state().isLocalPlayer();
			case POLYGON: return BaseGame.isPolygonDrawModeEnabled();
			default: return false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		paint.setColor(0xC0101010);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

		paint.setColor(BluetoothConnector.bluetoothDiscoveringLEDState ? 0xFF2090FF : 0xFF303040);
		canvas.drawCircle(ledX, ledY, ledRadius, paint);

		for (Map.Entry<String, RectF> entry : buttons.entrySet())
		{
			String label = entry.getKey();
			RectF rect = entry.getValue();
			if (!available(label))
			{
				continue;
			}
			// A held button shows pressed, which wins over its on state.
			paint.setColor(pressed.indexOfValue(label) >= 0 ? 0xFF7878A0 : isOn(label) ? 0xFF306830 : 0xFF383838);
			canvas.drawRoundRect(rect, rect.height() * 0.15f, rect.height() * 0.15f, paint);
			paint.setColor(Color.WHITE);

			Controller.Button button = directionOf(label);
			if (button != null)
			{
				drawArrow(canvas, rect, button.getAngle());
			}
			else
			{
				// The text is 45% of the button height and is scaled down to fit 90% of its width;
				// a measured 400 in a 360-wide button gives size×324/400.
				paint.setTextSize(rect.height() * 0.45f);
				float width = paint.measureText(label);
				if (width > rect.width() * 0.9f)
				{
					paint.setTextSize(paint.getTextSize() * rect.width() * 0.9f / width);
				}
				// ascent is negative, so subtracting half of descent+ascent centres the glyphs
				// vertically.
				canvas.drawText(label, rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
			}
		}
	}

	private void drawArrow(Canvas canvas, RectF rect, float angle)
	{
		// The vertices are at angle, angle+120 and angle+240, so the first one points in the
		// button's direction; y is subtracted because screen y grows downward.
		float size = Math.min(rect.width(), rect.height()) * 0.3f;
		arrow.reset();
		for (int i = 0; i < 3; i++)
		{
			double a = Math.toRadians(angle + i * 120);
			float x = rect.centerX() + (float) Math.cos(a) * size;
			float y = rect.centerY() - (float) Math.sin(a) * size;
			if (i == 0)
			{
				arrow.moveTo(x, y);
			}
			else
			{
				arrow.lineTo(x, y);
			}
		}
		arrow.close();
		canvas.drawPath(arrow, paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		CoreGame.activityUpdateUI();
		BaseGame.state().touchControlView();

		// The action index identifies the pointer of this down or up event; its id stays the same
		// for the pointer's whole gesture.
		int index = event.getActionIndex();
		int id = event.getPointerId(index);
		String label;
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				label = buttonAt(event.getX(index), event.getY(index));
				if (label != null)
				{
					pressed.put(id, label);
					press(label);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// The label stored at touch down is released, not the one under the finger now, so
				// sliding off a button still releases it. Move events are ignored.
				label = pressed.get(id);
				pressed.remove(id);
				if (label != null)
				{
					release(label);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture releases every held button.
				for (int i = 0; i < pressed.size(); i++)
				{
					release(pressed.valueAt(i));
				}
				pressed.clear();
				break;
			default:
				break;
		}
		invalidate();
		// Returning true consumes the event so that the later events of the gesture arrive.
		return true;
	}

	private void press(String label)
	{
		Controller.Button button = directionOf(label);
		if (button != null)
		{
			Controller controller = (playerInfo == null) ? null : playerInfo.getController();
			if (controller == null)
			{
				// no player to steer: show the direction on the projection as a control test
				SpriteFactory.createMatrixArrows(button);
			}
			else
			{
				// The set keeps each button once, so two fingers on one button add it once, and
				// the first of them to lift removes it.
				controller.getButtons().add(button);
				controller.setChanged(true);
				playerInfo.controllerChanged();
			}
			return;
		}

		PolygonHelper polygons = BaseGame.polygonHelper();
		// Word buttons act on touch down; release only affects direction buttons.
		switch (label)
		{
			case START:
				BaseGame.state().startGame();
				break;
			case PAUSE:
				BaseGame.state().togglePauseGame();
				break;
			case PLAYER:
				BaseGame.state().toggleLocalPlayer();
				break;
			case POLYGON:
				// Drawing runs in the polygon state; leaving it returns to the demo.
				if (!BaseGame.isPolygonDrawModeEnabled())
					BaseGame.state().startPolygon();
				// The draw mode is checked before and after the toggle, so startPolygon runs only
				// when entering polygon mode and startDemo only when leaving it.
				BaseGame.state().togglePolygonMode();
				if (!BaseGame.isPolygonDrawModeEnabled())
					BaseGame.state().startDemo();
				break;
			case NEW_POLYGON:
				polygons.addNewPolygon();
				polygons.setCommand(PolygonHelper.Command.ADD_VERTEX);
				break;
			case NEXT_POLYGON:
				// Cycles the active polygon and wraps after the last; with 3 polygons, index 2
				// goes to 0.
				polygons.setActivePolygon((polygons.getActivePolygonIndex() + 1) % polygons.getPolygons().size());
				break;
			case SETTINGS:
				BaseGame.game().processMenuFunction("game-settings");
				break;
			case EXIT:
				BaseGame.game().processMenuFunction("game-exit");
				break;
			default:
				break;
		}
	}

	private void release(String label)
	{
		Controller.Button button = directionOf(label);
		Controller controller = (playerInfo == null) ? null : playerInfo.getController();
		// remove returns false when the button was not held, so nothing is flagged as changed
		// then.
		if (button != null && controller != null && controller.getButtons().remove(button))
		{
			controller.setChanged(true);
			playerInfo.controllerChanged();
		}
	}
}
