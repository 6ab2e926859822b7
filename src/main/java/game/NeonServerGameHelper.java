/*
 * Loads the game's drawables into named BitmapTexture objects once the base helper has loaded its
 * own. Each resource is decoded, wrapped in a texture and stored in a field inherited from
 * ServerGameHelper. NeonSpriteFactory reads those fields through BaseGame.helper() and compares
 * car textures by reference. So loadBitmaps has to run before sprites are built, and each run
 * replaces the fields with new texture objects.
 */
package game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cz.neonproject.neonbase.R;

import display.gl.BitmapTexture;

public class NeonServerGameHelper extends ServerGameHelper {

    @Override
    public void loadBitmaps(Context context) {
        super.loadBitmaps(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false, each bitmap keeps the pixel size stored in the resource instead of
        // being scaled to the screen density.
        options.inScaled = false;
        Resources res = context.getResources();

        // load board common image for whole game
        Bitmap bmp_pivo_plne = BitmapFactory.decodeResource(res, R.drawable.pivo_plne, options);
        Bitmap bmp_pivo_empty = BitmapFactory.decodeResource(res, R.drawable.pivo_prazdne, options);
        Bitmap bmp_hambac = BitmapFactory.decodeResource(res, R.drawable.burger, options);
        Bitmap bmp_dolar = BitmapFactory.decodeResource(res, R.drawable.dolar, options);
        Bitmap bmp_glass = BitmapFactory.decodeResource(res, R.drawable.cocktail_white, options);
        Bitmap bmp_medikit = BitmapFactory.decodeResource(res, R.drawable.medikit_1, options);

        Bitmap bmp_barman = BitmapFactory.decodeResource(res, R.drawable.barman, options);
        Bitmap bmp_barman_gr = BitmapFactory.decodeResource(res, R.drawable.barman_zelenej, options);
        Bitmap bmp_barman_br = BitmapFactory.decodeResource(res, R.drawable.barman_hnedej, options);
        Bitmap bmp_pacmanka = BitmapFactory.decodeResource(res, R.drawable.pacmanka, options);
        Bitmap bmp_pankac = BitmapFactory.decodeResource(res, R.drawable.pacman_punk, options);
        Bitmap bmp_policajt = BitmapFactory.decodeResource(res, R.drawable.policajt, options);
        Bitmap bmp_ambulance = BitmapFactory.decodeResource(res, R.drawable.car_ambulance, options);
        Bitmap bmp_police = BitmapFactory.decodeResource(res, R.drawable.car_police, options);

        Bitmap bmp_arrow_white = BitmapFactory.decodeResource(res, R.drawable.arrow_white, options);

        Bitmap bmp_herz = BitmapFactory.decodeResource(res, R.drawable.herz, options);

        //add textures with associated name
        tex_pivo_plne = new BitmapTexture(bmp_pivo_plne).name("pivo_plne");
        tex_pivo_prazdne = new BitmapTexture(bmp_pivo_empty).name("pivo_prazdne");
        tex_hambac = new BitmapTexture(bmp_hambac).name("hambac");
        // Only the dollar, glass and medikit bitmaps pass through the inherited squareBitmap
        // before wrapping; the others are wrapped as decoded. The string given to name labels the
        // texture and is separate from the names NeonSpriteFactory sets on sprites.
        tex_dolar = new BitmapTexture(squareBitmap(bmp_dolar)).name("dolar");
        tex_glass = new BitmapTexture(squareBitmap(bmp_glass)).name("glass");
        tex_medikit = new BitmapTexture(squareBitmap(bmp_medikit)).name("medikit");

        tex_barman = new BitmapTexture(bmp_barman).name("barman");
        tex_barman_gr = new BitmapTexture(bmp_barman_gr).name("barman_gr");
        tex_barman_br = new BitmapTexture(bmp_barman_br).name("barman_br");
        tex_pacmanka = new BitmapTexture(bmp_pacmanka).name("pacmanka");
        tex_pankac = new BitmapTexture(bmp_pankac).name("pankac");
        tex_policajt = new BitmapTexture(bmp_policajt).name("policajt");
        tex_ambulance = new BitmapTexture(bmp_ambulance).name("ambulance");
        tex_police = new BitmapTexture(bmp_police).name("police");

        tex_arrow_white = new BitmapTexture(bmp_arrow_white).name("arrow_white");

        tex_herz = new BitmapTexture(bmp_herz).name("herz");
    }

}
