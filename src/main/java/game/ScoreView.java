/*
 * Draws the score view: a background picture cropped to the view's shape, a status line with the
 * player list and, while the state shows its exit message, a dark veil with the state's banners.
 * Touches are rescaled to a 1000 by GameHelper.GAME_HEIGHT space and passed to BaseGame.state(),
 * the same space banners are laid out in. A layout listener calls sizeChanged, which creates the
 * UI helper that DrawPlayerList uses and rebuilds the background. The background bitmap is swapped
 * and drawn under the view's own lock.
 */
package game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.neonproject.neonbase.R;

import game.elements.Banner;

import java.util.Set;

public class ScoreView extends View implements View.OnTouchListener {

	/**
	 * Full-view rectangle for the veil. onDraw builds it lazily and sizeChanged clears it, so it
	 * follows a new size.
	 */
	Rect rectView = null;
	Paint paintBackground = null;
	Paint paintBanner = null;
	private ServerGameHelper.ServerUIHelper uiHelper = null;
	Rect viewRect = new Rect();
	/**
	 * View-sized cropped copy of getBitmapNY. prepareBitmap replaces it and DrawOverlayBitmap
	 * reads it, both holding synchronized(this).
	 */
	private Bitmap backgroundBitmap = null;

	public ScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paintBackground = new Paint();
		paintBackground.setColor(0X80FFFFFF);
        paintBanner = new Paint();
        paintBanner.setStyle(Paint.Style.FILL);

		addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			// All-zero bounds mean there is no real layout yet, and unchanged bounds need no
			// rebuild, so both cases return before sizeChanged.
			if (left == 0 && top == 0 && right == 0 && bottom == 0) return;
			if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) return;

			ScoreView scoreView = (ScoreView) v;
			scoreView.sizeChanged();
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
        CoreGame.activityUpdateUI();
		// Example: on a view 2000 pixels wide, a touch at x 500 becomes 250; y is scaled the same
		// way to GAME_HEIGHT.
		PointF touchPoint = new PointF(e.getX() * 1000.0f / v.getWidth(), e.getY() * GameHelper.GAME_HEIGHT / v.getHeight());
		BaseGame.state().touchGameMenu(touchPoint, e.getAction());
		if (e.getAction() == MotionEvent.ACTION_UP) BaseGame.state().setTouchTime(0);
		// Returning true consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}

    /**
     * Maps bannerRect to pixels (for example, left 500 on a 1080-wide view becomes 540) and fills
     * the result with the banner colour. It then fits the square-text bitmap inside, keeping the
     * bitmap's proportions. The paint still carries banner.color, so that colour's alpha also
     * applies to the bitmap.
     */
    void printBanner(Canvas canvas, Banner banner) {
        // Get banner in relative coordinates (1000 x GameHelper.GAME_HEIGHT).
        // Convert it to absolute coordinates, which depend on screen layout.
        float absLeft = banner.bannerRect.left * getWidth() / 1000.0f;
        float absRight = banner.bannerRect.right * getWidth() / 1000.0f;
        float absTop = banner.bannerRect.top * getHeight() / GameHelper.GAME_HEIGHT;
        float absBottom = banner.bannerRect.bottom * getHeight() / GameHelper.GAME_HEIGHT;

        RectF rect = new RectF(absLeft, absTop, absRight, absBottom);

        if (rect.width() < rect.height()) {
            // Vertical banner is too big
            float rdiff = 0.20f*rect.height();
            rect.top += rdiff;
            rect.bottom -= rdiff;
        }

        // Draw bar
        paintBanner.setColor(banner.color);
        canvas.drawRect(rect, paintBanner);

        Bitmap bitmap = null;
        if (banner.squareText != null && banner.squareText.getBitmapTexture() != null) {
            bitmap = banner.squareText.getBitmapTexture().getBitmap();
        }

        // Zero widths are excluded because both ratios divide by a width.
        if (bitmap != null && bitmap.getWidth() > 0 && rect.width() > 0) {
            // Preserve proportions between bitmap and rect
            float bmpRatio = (float)bitmap.getHeight() / bitmap.getWidth();
            float rectRatio = rect.height() / rect.width();

            // Both ratios are height over width. Example: a 200 by 300 rect and a 100 by 50 bitmap
            // give 0.5 < 1.5, so the height shrinks to 100 by cutting 100 from each end.
            if (bmpRatio < rectRatio) {
                // Centre vertically
                float diff = (rect.height() - rect.width() * bmpRatio) / 2;
                rect.top += diff;
                rect.bottom -= diff;
            } else {
                // Shrink vertically, then centre horizontally
                float hdiff = 0.17f*rect.height();
                rect.top += hdiff;
                rect.bottom -= hdiff;

                float diff = (rect.width() - rect.height() / bmpRatio) / 2;
                rect.left += diff;
                rect.right -= diff;
            }

            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, src, rect, paintBanner);
        }
    }

	@Override
    protected void onDraw(Canvas canvas) {
		// Layers the background first, then the status text, then the veil (0xC0 alpha, about 75%
		// black) and the banners on top.
		DrawOverlayBitmap(canvas);

		DrawPlayerList(canvas);

		if (BaseGame.state().getShowExitGameMessage()) {
			if (rectView == null) {
				rectView = new Rect(0, 0, getWidth(), getHeight());
			}
			paintBanner.setColor(0xC0000000);
			canvas.drawRect(rectView, paintBanner);
			BaseGame.state().scoreViewPrintBanners(canvas, this);
		}
	}

	/**
	 * Crops the source picture to the view's aspect ratio and renders it once into a view-sized
	 * bitmap, so each frame only copies it. Returns without change until the view has a size and
	 * the source exists.
	 */
	private void prepareBitmap() {
    	if (getWidth() == 0 || getHeight() == 0) return;

	    if (ServerGameHelper.getBitmapNY() == null) return;

            if (backgroundBitmap != null) backgroundBitmap.recycle();
            backgroundBitmap = null;

            Bitmap bitmapNY = ServerGameHelper.getBitmapNY();

            // source rectangle: zone from the given bitmap (scaled to screen view)
            Rect rectSrc = new Rect(0, 0, bitmapNY.getWidth(), bitmapNY.getHeight());
            float viewRatio = (float) getWidth() / getHeight();
            float bitmapRatio = (float) bitmapNY.getWidth() / bitmapNY.getHeight();

            // A view wider than the picture keeps the full width and the bottom part of the
            // height: a 1000 by 1000 picture in a 1600 by 800 view uses rows 500 to 1000.
            // Otherwise the width is trimmed equally on both sides: a 1000 by 500 picture in an
            // 800 by 800 view uses columns 250 to 750.
            if (viewRatio > bitmapRatio) {
                // Preserve ratio of source rect and destination rect
                float newBitmapHeight = bitmapNY.getWidth() / viewRatio;
                rectSrc.top = rectSrc.bottom - (int) newBitmapHeight;
            } else {
                float widthDiff = bitmapNY.getWidth() - bitmapNY.getHeight() * viewRatio;
                rectSrc.left = (int)(rectSrc.left + widthDiff / 2);
                rectSrc.right = (int)(rectSrc.right - widthDiff / 2);
            }
            Bitmap backBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            Canvas backCanvas = new Canvas(backBitmap);

            // output rectangle: given zone from the screen view
            Rect rectDst = new Rect(0, 0, getWidth(), getHeight());

            backCanvas.drawBitmap(ServerGameHelper.getBitmapNY(), rectSrc, rectDst, null);

            // switch the reference to the new drawn bitmap
            synchronized (this) {
                backgroundBitmap = backBitmap;
            }
    }

	/**
	 * The helper is created on the first call, before any of its methods run. Clearing rectView
	 * makes onDraw rebuild the veil rectangle at the new size.
	 */
	public void sizeChanged() {
		if (uiHelper == null) uiHelper = (ServerGameHelper.ServerUIHelper) BaseGame.helper().createUIHelper();
		rectView = null;

		uiHelper.sizeChanged(getWidth(), getHeight());
		viewRect.set(0, 0, getWidth(), getHeight());
		prepareBitmap();
		uiHelper.updateScoreViewBatteryRect(getWidth(), getHeight());
	}

	public void DrawOverlayBitmap(Canvas canvas){
        synchronized (this) {
			// A null source rect draws the whole bitmap scaled into viewRect, and the 0x80 alpha
			// of paintBackground draws it half transparent.
			if (backgroundBitmap != null) canvas.drawBitmap(backgroundBitmap, null, viewRect, paintBackground);
		}
	}

    /**
     * The status text is chosen in order: game over; then running, as multi-player when more than
     * one player is listed and single otherwise; then ready.
     */
    public void DrawPlayerList(Canvas canvas) {
        Set<PlayerInfo> sortedPlayers = BaseGame.state().getSortedPlayers();
	    // Draw text about game state (game over, running, single player, ready)
	    String text;
	    if (BaseGame.state().isGameOver()) {
	        text = CoreGame.getString(R.string.game_gameover);
        } else if (BaseGame.state().isGameRunning()) {
	        if (BaseGame.state().getPlayerList().size() > 1) {
                text = CoreGame.getString(R.string.game_server_running);
            } else {
                text = CoreGame.getString(R.string.game_server_single);
            }
        } else {
	        text = CoreGame.getString(R.string.game_server_ready);
        }
        uiHelper.drawPlayerList(canvas, text, sortedPlayers);
    }

}
