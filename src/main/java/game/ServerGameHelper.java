/*
 * Serves the projector game. It builds a gradient background bitmap and texture at the scene size
 * and reads the game height, aspect ratio and fullscreen flag from the default shared preferences.
 * It keeps a set of GL textures that are initialised or released together under the set's own
 * lock, and a synchronized cache of rendered text textures with their font sizes. It draws Pac-Man
 * layers in white and computes each layer's colour separately. ServerUIHelper draws the score
 * overlay, whose battery needs updateScoreViewBatteryRect before it appears.
 */
package game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Pair;

import androidx.preference.PreferenceManager;

import app.BaseActivity;
import app.CoreApplication;

import display.gl.BitmapTexture;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Helper of the server (projector) game: settings, shared bitmaps and textures, the Pac-Man
 * drawing and the score view overlay.
 */
public class ServerGameHelper extends GameHelper {

    public BitmapTexture tex_pivo_plne, tex_pivo_prazdne, tex_hambac, tex_dolar, tex_glass, tex_medikit;
    public BitmapTexture tex_barman, tex_barman_gr, tex_barman_br, tex_pacmanka, tex_pankac, tex_policajt;
    public BitmapTexture tex_ambulance, tex_police, tex_arrow_white, tex_herz;

    /**
     * Replaced on each loadBitmaps call.
     */
    public static BitmapTexture texBackground = null;
    private static Bitmap bitmapNY = null;

    public static Bitmap getBitmapNY() {
        return bitmapNY;
    }

    /**
     * These defaults match the preference defaults read in reloadSettings.
     */
    public boolean enableFullscreen = true;
    String aspectRatio = "4to3";

    private final Set<BitmapTexture> textures = new LinkedHashSet<>();
    private final Map<String, Pair<BitmapTexture, Float>> stringTextures = Collections.synchronizedMap(new HashMap<>());

    /**
     * Creates the background picture (a dark night gradient of the scene size) and its texture.
     */
    public void loadBitmaps(Context context) {
        // Uses GAME_HEIGHT as it is when called, so a call after reloadSettings picks up the
        // stored height; the width of 1000 matches getGameSize.
        int h = (int) GAME_HEIGHT;
        Bitmap bmp = Bitmap.createBitmap(1000, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, h, 0xFF02020C, 0xFF141838, Shader.TileMode.CLAMP));
        new Canvas(bmp).drawRect(0, 0, 1000, h, paint);
        bitmapNY = bmp;
        texBackground = new BitmapTexture(bitmapNY).name("background");
    }

    /**
     * Pads the bitmap with a transparent border to a square, keeping it centred.
     */
    protected Bitmap squareBitmap(Bitmap bmp) {
        // Example: a 100×60 bitmap becomes 100×100, drawn at offset (0, 20).
        int size = Math.max(bmp.getWidth(), bmp.getHeight());
        Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The border left around the drawn bitmap stays fully transparent.
        square.eraseColor(Color.TRANSPARENT);
        new Canvas(square).drawBitmap(bmp, (size - bmp.getWidth()) / 2f, (size - bmp.getHeight()) / 2f, null);
        return square;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(CoreApplication.instance());
    }

    /**
     * Applies the stored game height, aspect ratio and fullscreen setting.
     */
    public void reloadSettings() {
        GAME_HEIGHT = retrieveGameHeight();
        SharedPreferences prefs = prefs();
        aspectRatio = prefs.getString("aspect_ratio", "4to3");
        enableFullscreen = prefs.getBoolean("game_fullscreen", true);
    }

    /**
     * The stored game height (500..900, default 690).
     */
    public int retrieveGameHeight() {
        // A stored 950 gives 900 and a stored 400 gives 500.
        return Math.max(500, Math.min(900, prefs().getInt("game_height", 690)));
    }

    public PointF getGameSize() {
        return new PointF(1000f, GAME_HEIGHT);
    }

    // GL textures created from bitmaps, uploaded on the GL thread

    public void addTexture(BitmapTexture texture) {
        // The lock covers adds and the loops in initTextures and deinitTextures; the set keeps
        // insertion order and holds each texture once.
        synchronized (textures) {
            textures.add(texture);
        }
    }

    public void initTextures() {
        synchronized (textures) {
            for (BitmapTexture texture : textures) texture.init();
        }
    }

    public void deinitTextures() {
        synchronized (textures) {
            for (BitmapTexture texture : textures) texture.deinit();
        }
    }

    // Cache of rendered text textures with the font size they were drawn at

    public BitmapTexture getStringTexture(String text) {
        // Returns null for text that has not been cached.
        Pair<BitmapTexture, Float> entry = stringTextures.get(text);
        return entry == null ? null : entry.first;
    }

    public Float getStringTextureSize(String text) {
        Pair<BitmapTexture, Float> entry = stringTextures.get(text);
        return entry == null ? null : entry.second;
    }

    public void addStringTexture(String text, BitmapTexture texture, Float size) {
        // Replaces any earlier entry for the same text.
        stringTextures.put(text, new Pair<>(texture, size));
    }

    // Pac-Man

    /**
     * Draws one white layer of the Pac-Man (1 body, 2 eye, 3 outline) into rect; the colour is
     * applied when rendering. The mouth faces angle (degrees, 0 = right) tilted by drunk and opens
     * with phase (0 closed, 1 open).
     */
    public void drawPacmanLayer(Canvas c, RectF rect, int playerColor, int layer, int angle, float drunk, float phase) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The stroke is 6% of the width, and insetting by half of it keeps the outline inside
        // rect; for a 100-wide rect the stroke is 6 and the circle is 94 wide.
        float stroke = rect.width() * 0.06f;
        RectF r = new RectF(rect);
        r.inset(stroke / 2, stroke / 2);
        // Half the mouth opening in degrees, from 0 to 40; phase 0.5 gives 20.
        float mouth = 40f * Math.max(0f, Math.min(1f, phase));

        c.save();
        // Canvas rotation is clockwise on screen while angle is counter-clockwise, hence the minus
        // sign; angle 90 turns the mouth upward.
        c.rotate(-(angle + drunk), r.centerX(), r.centerY());
        if (layer == 2) {
            // Relative to a Pac-Man facing right, the eye sits slightly right of centre and half a
            // radius above it, with a radius of 13%.
            float rad = r.width() / 2;
            c.drawCircle(r.centerX() + rad * 0.1f, r.centerY() - rad * 0.5f, rad * 0.13f, paint);
        } else {
            // Layer 3 is stroked; every layer other than 2 and 3 is filled as the body.
            if (layer == 3) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                paint.setStrokeJoin(Paint.Join.ROUND);
            }
            // With mouth 40 the arc starts at 40° and sweeps 280°, leaving an 80° gap centred on
            // the facing direction.
            if (mouth <= 0) c.drawOval(r, paint);
            else c.drawArc(r, mouth, 360 - 2 * mouth, true, paint);
        }
        c.restore();
    }

    /**
     * ARGB colour of a Pac-Man layer (1 body, 2 eye, 3 outline). A wobbly (drunk) player turns
     * greenish with reddening eyes.
     */
    public int getPacmanColor(int playerColor, int layer, float wobbly) {
        // wobbly 0..9 maps to drunk 0..1; 4.5 gives 0.5.
        float drunk = Math.max(0f, Math.min(1f, wobbly / 9f));
        // The eye goes from black to at most red 200.
        if (layer == 2) return Color.rgb((int) (200 * drunk), 0, 0);
        float[] hsv = new float[3];
        Color.colorToHSV(PlayerInfo.colorValue(playerColor), hsv);
        // The hue moves up to halfway toward 120 (green): hue 0 with drunk 1 gives 60, and hue 240
        // gives 180. Adding 360 keeps the result from going negative.
        hsv[0] = (hsv[0] + (120 - hsv[0]) * drunk * 0.5f + 360) % 360;
        if (layer == 3) {
            // The outline is paler and at full brightness.
            hsv[1] *= 0.5f;
            hsv[2] = 1f;
        }
        return Color.HSVToColor(hsv);
    }

    @Override
    public UIHelper createUIHelper() {
        return new ServerUIHelper();
    }

    /**
     * Draws the score view: status text, the players with colour, score and lives, and the
     * battery.
     */
    public static class ServerUIHelper extends UIHelper {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF batteryRect = new RectF();
        private float textSize = 20;

        @Override
        public void sizeChanged(int w, int h) {
            super.sizeChanged(w, h);
            // Example: h=540 gives a text size of 30.
            textSize = Math.max(10, h / 18f);
        }

        public void updateScoreViewBatteryRect(int w, int h) {
            // Example with w=800: bw=40 and bh=18, giving the rect (742, 18, 782, 36).
            float bw = Math.max(20, w * 0.05f);
            float bh = bw * 0.45f;
            batteryRect.set(w - bw - bh, bh, w - bh, bh * 2);
        }

        public void drawPlayerList(Canvas canvas, String statusText, Set<PlayerInfo> players) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);
            paint.setFakeBoldText(true);
            paint.setShadowLayer(3, 1, 1, Color.BLACK);
            paint.setColor(Color.WHITE);
            float x = textSize * 0.6f;
            float y = textSize * 1.4f;
            if (statusText != null) canvas.drawText(statusText, x, y, paint);

            // Rows shrink so that about 8.5 rows fit under the status line; with textSize 30 and
            // height 540, y=42 and row=min(45, 56.1)=45.
            float row = Math.min(textSize * 1.5f, (height - y * 1.5f) / 8.5f);
            float dot = row * 0.35f;
            paint.setTextSize(row * 0.7f);
            for (PlayerInfo pi : players) {
                y += row;
                paint.setColor(pi.getPlayerColorValue());
                // setColor sets alpha back to opaque, so only players who are not alive draw
                // faded.
                if (!pi.isAlive()) paint.setAlpha(96);
                canvas.drawCircle(x + dot, y - dot, dot, paint);
                paint.setColor(pi.isAlive() ? Color.WHITE : Color.GRAY);
                canvas.drawText(String.format(Locale.ENGLISH, "%6d", pi.getScore()), x + dot * 3, y, paint);
                paint.setColor(Color.RED);
                // Lives start after the width of six zeros, so their x does not depend on the
                // score drawn.
                float lx = x + dot * 3 + paint.measureText("000000") + dot;
                for (int i = 0; i < pi.getLives(); i++) {
                    // Life dots are half the colour dot's radius and are spaced 1.4 dot widths
                    // apart.
                    canvas.drawCircle(lx + dot * (0.5f + i * 1.4f), y - dot, dot * 0.5f, paint);
                }
            }
            // The shadow is cleared so the battery is drawn without it.
            paint.clearShadowLayer();
            drawBattery(canvas);
        }

        private void drawBattery(Canvas canvas) {
            BaseActivity activity = BaseGame.activity();
            // An empty rect means updateScoreViewBatteryRect has not run yet.
            if (activity == null || batteryRect.isEmpty()) return;
            float level = Math.max(0, Math.min(100, activity.getBatteryLevel()));
            boolean charging = activity.isBatteryCharging();
            // s is 12% of the battery height and sets both the outline width and the margins.
            float s = batteryRect.height() * 0.12f;

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s);
            canvas.drawRect(batteryRect, paint);
            paint.setStyle(Paint.Style.FILL);
            // The small terminal on the right side.
            canvas.drawRect(batteryRect.right, batteryRect.centerY() - s * 2, batteryRect.right + s * 2, batteryRect.centerY() + s * 2, paint);

            paint.setColor(charging ? Color.YELLOW : level > 30 ? Color.GREEN : Color.RED);
            // The fill leaves 1.5s on each side; for a 40×18 rect s≈2.16, inner≈33.5, and level 50
            // fills about 16.8.
            float inner = batteryRect.width() - s * 3;
            canvas.drawRect(batteryRect.left + s * 1.5f, batteryRect.top + s * 1.5f,
                    batteryRect.left + s * 1.5f + inner * level / 100f, batteryRect.bottom - s * 1.5f, paint);

            paint.setColor(Color.WHITE);
            paint.setTextSize(batteryRect.height() * 0.9f);
            paint.setTextAlign(Paint.Align.RIGHT);
            // The percentage is right-aligned just left of the battery.
            canvas.drawText(String.format(Locale.ENGLISH, "%d%%", (int) level), batteryRect.left - s * 3, batteryRect.bottom - s, paint);
            // Resets to the paint's default alignment so that the left-aligned drawText calls in
            // drawPlayerList still line up.
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }
}
