/*
 * Runs a room shaped as a polygon. Its place vertices are split into a barman home, food tiles and
 * drinker slots, and walkers move over a graph built once from the polygon. The constructor sizes
 * the food and drinker counts and the free-slot table. gameStepInitialize then spawns the barman
 * and the filled background. placeConsumer and removeConsumer claim and release drinker slots
 * through consumerMap and consumerFree. Start positions are a point on the polygon outline, or a
 * spot on the bounding box border when that point is null.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import app.BaseApplication;
import app.CoreApplication;

import game.NeonGame;
import game.NeonSpriteFactory;
import game.geometry.Polygon;
import game.geometry.Vertex;
import game.movement.polygon.GraphGenerator;
import game.movement.polygon.GraphMover;
import game.movement.polygon.PolygonGraphGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PolygonRoom extends Room {

	private ComputerBarman barman;
	private final Polygon polygon;
	/**
	 * Null until gameStepInitialize runs prepareBackground, which changeRoomColor, gameStepFadeOut
	 * and onRemove rely on.
	 */
	private ScenePolygon polygonBackground = null;
	private SceneLines sceneInnerPolygon = null;
	private SceneLines sceneMoveGraph = null;
	private SceneLines sceneMovePath = null;

	public Polygon getPolygon() {
		return polygon;
	}

	/**
	 * Lets removeConsumer find the slot a drinker holds.
	 */
	private Map<ComputerDrinker, Integer> consumerMap = new HashMap<ComputerDrinker, Integer>();
	private final ArrayList<Vertex> places;
	private final GraphGenerator graph;
	private int foodPlaceCount;
	private int consumerPlaceCount;
	/**
	 * True while a drinker slot is free; slot i is the place at index places.size() - 1 - i, so
	 * slots fill from the end of the list while food tiles start at index 1.
	 */
	private final boolean[] consumerFree;

	public PolygonRoom(Polygon polygon) {

		this.polygon = polygon;
		places = polygon.getPlaces();
		setName("poly-room");

		// compute counts
		foodPlaceCount = NeonGame.MAXPUBOBJECTS;
		consumerPlaceCount = NeonGame.MAXCONSUMERS;
		int placesCount = places.size();
		placesCount--; // first place is the barman's home
		placesCount -= foodPlaceCount;
		placesCount -= consumerPlaceCount;
		// Spare places go out in turns of one drinker slot then two food tiles, so 5 spare places
		// add 2 slots and 3 tiles. With fewer places than the fixed counts the loop is skipped and
		// both counts keep their constants.
		while (placesCount > 0) {
			consumerPlaceCount++;
			placesCount--;
			if (placesCount == 0)
				break;

			foodPlaceCount++;
			placesCount--;
			if (placesCount == 0)
				break;

			foodPlaceCount++;
			placesCount--;
			if (placesCount == 0)
				break;
		}
		consumerFree = new boolean[consumerPlaceCount];
		Arrays.fill(consumerFree, true);

		graph = new PolygonGraphGenerator(polygon);
	}

	@Override
	public void gameStepInitialize() {
		super.gameStepInitialize();

		setArea(polygon.getBoundingBox());

		// Create the barman
		barman = (ComputerBarman) NeonSpriteFactory.CreateBarman(this);
		PointF barmanPos = polygon.getTriangulation().getPointOnOutline();
		if (barmanPos == null)
			barmanPos = NeonGame.game().placeInRectBorder(getArea(),
					barman.getSize(), 0);
		barman.setPosition(barmanPos);

		PointF barmanHome = places.get(0).asPointF();
		barman.setHome(barmanHome);
		barman.goHome();
		barman.setDistanceFade(1);
		addChild(barman);

		prepareBackground();

		barman.setMover(new GraphMover(polygon, graph, false));
	}

	@Override
	public void removeChild(Element elem) {
		super.removeChild(elem);
	}

	@Override
	public void render() {
		if (BaseApplication.debugRoomStats
				&& !NeonGame.activity().isPresentation()) {
			drawDebugTexts();
		}
		super.render();
	}

	@Override
	public void gameStepFadeOut(double elapsed) {
		super.gameStepFadeOut(elapsed);
		polygonBackground.setAlpha(this.getFadeAlpha());
	}

	@Override
	public void onRemove() {
		super.onRemove();
		// get rid of background
		NeonGame.scene().triangleBackgroundElements.remove(polygonBackground);
	}

	private void prepareBackground() {
		polygonBackground = new ScenePolygon(polygon);
		polygonBackground.flashing = false;
		polygonBackground.setFadeInterval(3);
		polygonBackground.setAlpha(1);
		changeRoomColor();
		NeonGame.scene().triangleBackgroundElements.add(polygonBackground);
	}

	@Override
	public void changeRoomColor() {
		polygonBackground.setColor(getBackgroundColor());
	}

	@Override
	int getFoodPlacesCount() {
		return foodPlaceCount;
	}

	@Override
	PointF getTilePosition(int tileIdx) {
		ArrayList<Vertex> places = polygon.getPlaces();
		// Shifted by one because place 0 is the barman's home.
		Vertex tilePos = places.get(tileIdx + 1);
		float x = (float) tilePos.x;
		float y = (float) tilePos.y;
		RectF placeIn = new RectF(x - 3.0f, y - 3.0f, x + 3.0f, y + 3.0f);
		return NeonGame.game().placeInRect(placeIn, new PointF(0, 0),
				0);
	}

	public void addConsumer(ComputerDrinker drinker, int idx) {
		consumerMap.put(drinker, idx);
		consumerFree[idx] = false;
	}

	@Override
	public void removeConsumer(ComputerDrinker drinker) {
		// A drinker homed without a slot has no entry, so nothing is freed for it.
		Integer idx = consumerMap.get(drinker);
		if (idx != null)
			consumerFree[idx] = true;
		consumerMap.remove(drinker);
	}

	@Override
	public PointF getBarmanLeavePosition(ComputerBarman barman) {
		PointF barmanPos = polygon.getTriangulation().getPointOnOutline();
		if (barmanPos == null)
			barmanPos = NeonGame.game().placeInRectBorder(getArea(),
					barman.getSize(), 0);
		return barmanPos;
	}

	@Override
	public void placeConsumer(ComputerDrinker drinker) {
		PointF consumerPos = polygon.getTriangulation().getPointOnOutline();
		if (consumerPos == null)
			consumerPos = NeonGame.game().placeInRectBorder(getArea(),
					drinker.getSize(), 0);
		drinker.setPosition(consumerPos);
		drinker.setMover(new GraphMover(polygon, graph));

		int placesCount = 0;
		for (int i = 0; i < consumerPlaceCount; i++)
			if (consumerFree[i])
				placesCount++;

		PointF drinkerHome = null;

		if (placesCount > 0) {
			int tileIdx = CoreApplication.rand.nextInt(placesCount);

			for (int i = 0; i < consumerPlaceCount; i++) {
				if (!consumerFree[i])
					continue;

				// The free slots are walked while the count goes down, and the slot where the
				// count meets the random tileIdx wins. With free slots 0, 2 and 3 and tileIdx 1,
				// the count is 2 at slot 0 and 1 at slot 2, so slot 2 is taken.
				placesCount--;
				if (placesCount == tileIdx) {
					int placeIdx = places.size() - 1 - i;
					drinkerHome = places.get(placeIdx).asPointF();
					addConsumer(drinker, i);
					break;
				}
			}
		}

		// Reached when every slot is taken: the home becomes a random spot in the lower 40% of the
		// bounding box and no slot is recorded.
		if (drinkerHome == null) {
			RectF drinkerArea = new RectF(getArea());
			drinkerArea.top += drinkerArea.height() * 0.6f;

			drinkerHome = NeonGame.game().placeInRect(drinkerArea,
					drinker.getSize(),
					0);
		}
		drinker.setHome(drinkerHome);
	}

	@Override
	public void gameStep(double elapsed) {
		super.gameStep(elapsed);

		if (NeonGame.state().isGamePaused())
			return;

	}

}
