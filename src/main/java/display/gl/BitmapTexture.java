/*
 * Wraps an Android Bitmap as a GL texture. The constructors take the bitmap directly, decode it
 * from a resource, or load it asynchronously through Glide. setBitmap sizes the quad to the
 * bitmap's aspect ratio and registers the texture with BaseGame.helper(). init later uploads the
 * bitmap into one allocated GL texture handle, and deinit releases it. Both are synchronized and
 * guarded by the initialized flag, so a repeated call does nothing.
 */
package display.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import app.CoreApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import game.BaseGame;

import java.util.Arrays;
import java.util.Locale;

public class BitmapTexture extends GLTexture {
    private Bitmap bitmap = null;

    public BitmapTexture() {
        // Every constructor chains here, so textures start with an opaque white tint of 1, 1, 1,
        // 1.
        setColor(Color.WHITE);
    }
    public BitmapTexture(Bitmap bm) {
        this(bm, true);
    }

    public BitmapTexture(Bitmap bm, boolean maintainAspectRatio) {
        this();
        setMaintainTargetAspectRatio(maintainAspectRatio);
        setBitmap(bm);
    }

    public BitmapTexture(Context ctx, Integer bmResourceId) {
        this(ctx, bmResourceId, true, false);
    }

    public BitmapTexture(Context ctx, int bmResourceId, boolean maintainAspectRatio, boolean useGlide) {
        this();

        setMaintainTargetAspectRatio(maintainAspectRatio);

        if(useGlide) {
            // Loading is asynchronous: bitmap stays null until onResourceReady, and init returns
            // early until then.
            RequestBuilder<Bitmap> glideBuilder = Glide.with(ctx).asBitmap().load(bmResourceId);

            glideBuilder.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(final Bitmap resource, final Transition<? super Bitmap> glideAnimation) {
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "BitmapTexture() Glide loaded: %dx%d", resource.getWidth(), resource.getHeight()), true);
                    setBitmap(resource);
                }
            });
        }
        else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turns off density scaling, so the decoded bitmap keeps the pixel size of the
            // resource file.
            options.inScaled = false;
            setBitmap(BitmapFactory.decodeResource(ctx.getResources(), bmResourceId, options));
        }
    }

    public BitmapTexture name(final String name) {
        setName(name);
        return this;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        if (bitmap != null) {
            setAspectSize(bitmap.getWidth(), bitmap.getHeight());
            setTargetRectangleAspectRatio(bitmap.getWidth(), bitmap.getHeight());
        }

        // Runs on every call, including one with a null bitmap and the later call from the Glide
        // callback.
        BaseGame.helper().addTexture(this);
    }

    @Override
    public synchronized void init() {
        if(isInitialized())
            return;

        // Returns before the flag is set, so a later call can still upload once a bitmap arrives.
        if (bitmap == null || bitmap.isRecycled())
            return;

        setInitialized(true);

        try {
            allocTextures(1);

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            CoreApplication.logMsg(String.format(Locale.ENGLISH, "BitmapTexture.init() name=%s handle=%d %dx%d", name, getTextureHandle(0), w, h), true);
            GLUtil.createBitmapTexture(getTextureHandle(0), bitmap);
            setTextureHandle(getTextureHandle(0));

            // The bitmap fills the whole texture, so the source ratio is 1 on both axes.
            setSourceTextureRatio(1.0f, 1.0f);
        }
        catch(Exception ex) {
            String msg = String.format(Locale.ENGLISH, "BitmapTexture.init() %s err=%s", name, ex.getMessage());
            CoreApplication.logMsg(msg);
        }
    }

    @Override
    public synchronized void deinit() {
        if(!isInitialized())
            return;

        setInitialized(false);

        try {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "BitmapTexture.deinit() name=%s dealloc handles=%s", name, Arrays.toString(getTextureHandles())), true);

            // Handles are released only above API level M; on M and below, only the stored handle
            // is reset to -1.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                deallocTextures();

            setTextureHandle(-1);
        }
        catch(Exception ex) {
            String msg = String.format(Locale.ENGLISH, "BitmapTexture.deinit() %s err=%s", name, ex.getMessage());
            CoreApplication.logMsg(msg);
        }
    }
}
