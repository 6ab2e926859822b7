/*
 * Runs a rectangular room placed in one cell of a 3 by 3 grid over the game area. The barman's
 * home is in the room's top band, drinkers' homes are in its bottom band, and food tiles form a 9
 * by 4 grid. The constructor claims the cell through the shared static areaNo. gameStepInitialize
 * spawns the barman and a background rectangle covering the area. onRemove, gameStepFadeOut and
 * gameStepDone fade that background and finally take it off the scene.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import app.BaseActivity;
import app.BaseApplication;
import app.CoreApplication;

import game.GameHelper;
import game.NeonGame;
import game.NeonSpriteFactory;

public class RectangleRoom extends Room {

	/**
	 * Index 0..8 of the last cell handed out, shared by all rectangle rooms; -1 until the first
	 * room is built.
	 */
	static private int areaNo = -1;

	public RectangleRoom() {

		super();


		setArea(RectangleRoom.getFreeRoomArea());

		setName("rect-room");
	}

	private BackgroundRectangle background = null;

	@Override
	public void gameStepInitialize() {
		super.gameStepInitialize();

		int placeFlags = 0;

		// Create the barman
		ComputerBarman barman = (ComputerBarman) NeonSpriteFactory
				.CreateBarman(this);
		PointF pos = NeonGame.game().placeInRectBorder(this.getArea(),
				barman.getSize(), placeFlags);
		barman.setPosition(pos);
		RectF barmanArea = new RectF(getArea());
		// The barman's home is chosen in the top 30% of the room.
		barmanArea.bottom = barmanArea.top + barmanArea.height() * 0.3f;
		PointF barmanHome = NeonGame.game().placeInRect(barmanArea,
				barman.getSize(), placeFlags);
		barman.setHome(barmanHome);
		barman.goHome();
		barman.setDistanceFade(1);
		addChild(barman);

		prepareBackground();
	}

	@Override
	public void onRemove() {
		super.onRemove();
		// get rid of background
		background.elementLeave(3);
	}

	@Override
	public void gameStepFadeOut(double elapsed) {
		super.gameStepFadeOut(elapsed);
		background.setAlpha(this.getFadeAlpha());
	}

	@Override
	public void gameStepDone() {
		super.gameStepDone();
		NeonGame.scene().backgroundElements.remove(background);
	}

	@Override
	public void render() {
		BaseActivity baseActivity = NeonGame.activity();

		if (BaseApplication.debugRoomStats && baseActivity != null
				&& !baseActivity.isPresentation()) {
			drawDebugTexts();
		}
		super.render();
	}

	private void prepareBackground() {
		background = new BackgroundRectangle();
		background.getGlElement().init();
		background.getGlElement().setScale(
				getArea().width(), getArea().height());

		PointF bgPos = new PointF(
				(getArea().left + getArea().right) / 2,
				(getArea().top + getArea().bottom) / 2);
		background.getSize().x = getArea().width();
		background.getSize().y = getArea().height();
		background.setPosition(bgPos);
		background.setFadeInterval(3);

		changeRoomColor();

		NeonGame.scene().backgroundElements.add(background);
	}

	@Override
	public void changeRoomColor() {
		background.setColor(getBackgroundColor());
	}

	@Override
	int getFoodPlacesCount() {
		return tilesCount;
	}

	private int tilesX = 9;
	private int tilesY = 4;
	private int tilesCount = tilesX * tilesY;

	@Override
	PointF getTilePosition(int tileIdx) {
		int tilex = tileIdx % tilesX;
		int tiley = tileIdx / tilesX;
		// Columns sit at 1/10 to 9/10 of the width and rows at 3/9 to 6/9 of the height. For
		// example, tileIdx 10 gives column 1 and row 1, so x is 0.2 and y is 4/9 of the way across
		// and down.
		float x = (float) (tilex + 1) / (tilesX + 1);
		float y = (float) (tiley + 3) / (tilesY + 5);
		RectF area = getArea();
		x = area.left + area.width() * x;
		y = area.top + area.height() * y;
		RectF placeIn = new RectF(x - 3.0f, y - 3.0f, x + 3.0f, y + 3.0f);
		int placeFlags = 0;
		return NeonGame.game().placeInRect(placeIn, new PointF(0, 0),
				placeFlags);
	}

	@Override
	public PointF getBarmanLeavePosition(ComputerBarman barman) {
		int placeFlags = 0;
		return NeonGame.game().placeInRectBorder(getArea(),
				barman.getSize(),
				placeFlags);
	}

	@Override
	public void placeConsumer(ComputerDrinker drinker) {
		int placeFlags = 0;
		PointF pos = NeonGame.game().placeInRectBorder(this.getArea(),
				drinker.getSize(), placeFlags);
		drinker.setPosition(pos);
		RectF drinkerArea = new RectF(getArea());
		drinkerArea.top += drinkerArea.height() * 0.6f;
		PointF drinkerHome = NeonGame.game().placeInRect(drinkerArea,
				drinker.getSize(),
				placeFlags);
		drinker.setHome(drinkerHome);
	}

	@Override
	public boolean contains(float x, float y) {
		return getArea().contains(x, y);
	}

	private static RectF getFreeRoomArea() {
		float sect_w = 333.0f;
		float sect_h = GameHelper.GAME_HEIGHT / 3;

		// The first pick is 0..7 with 4 remapped to 8, so the first room never gets the centre
		// cell.
		if (areaNo == -1) { // 0..8
			areaNo = CoreApplication.rand.nextInt(8);
			if (areaNo == 4)
				areaNo = 8; // avoid the center area
		} else {
			// Later picks step on by 2 or 4 cells modulo 9, which never returns the same cell:
			// from 8 they give 1 or 3. The centre cell can still come up this way, as 2 + 2 does.
			areaNo = (areaNo + 2 + CoreApplication.rand.nextInt(2) * 2)
					% 9; // next area is never the same
		}
		// Cell 5 gives column 2 and row 1, a rectangle from x 666 to 999 spanning the middle third
		// of the height.
		int tile_x = areaNo % 3;
		int tile_y = areaNo / 3;

		return new RectF(
				tile_x * sect_w,
				tile_y * sect_h,
				(tile_x + 1) * sect_w,
				(tile_y + 1) * sect_h);
	}
}
