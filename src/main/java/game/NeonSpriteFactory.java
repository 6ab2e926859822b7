/*
 * Builds ready-to-use sprites: beer and burger food, dollar, medikit and glass pickups, drinkers,
 * barmen, police officers and cars. Each static method creates the element and attaches a texture
 * that NeonServerGameHelper loaded, read through BaseGame.helper(). It then sets a name and a size
 * and starts a flutter effect whose arguments are partly drawn from the shared
 * CoreApplication.rand. Moving elements also get a speed, and drinkers and barmen get a fade
 * setup.
 */
package game;

import android.graphics.PointF;

import app.CoreApplication;

import display.gl.BitmapTexture;

import game.elements.Computer;
import game.elements.ComputerAuto;
import game.elements.ComputerBarman;
import game.elements.ComputerDrinker;
import game.elements.ComputerPolicajt;
import game.elements.Food;
import game.elements.PacFood;
import game.elements.Room;
import game.elements.SpecFood;

public class NeonSpriteFactory extends SpriteFactory {

    /**
     * Texture and name are set only for BEER, BEER_EMPTY and BURGER; any other type is still
     * returned with its type set, but with neither of them. The size is written as 40 by 40 into
     * the PointF from getSize.
     */
    public static PacFood CreateFood(Food.Type typ) {
        PacFood food = new PacFood();

        food.setType(typ);

        switch (typ) {
            case BEER:
                food.setGlElement(BaseGame.helper().tex_pivo_plne);
                break;

            case BEER_EMPTY:
                food.setGlElement(BaseGame.helper().tex_pivo_prazdne);
                break;

            case BURGER:
                food.setGlElement(BaseGame.helper().tex_hambac);
                break;
        }

        switch(typ){
            case BEER:
                food.setName("pivo_plne");
                break;
            case BEER_EMPTY:
                food.setName("pivo_prazdne");
                break;
            case BURGER:
                food.setName("burger");
                break;
        }

        PointF spriteSize = food.getSize();
        spriteSize.x = 40;
        spriteSize.y = 40;

        // nextFloat gives values in [0, 1). So after the fixed 2, the second argument lies in [2,
        // 3), the third and fourth in [0, 2π), the fifth in [0.5, 0.7) and the last in [1.7, 2.4).
        food.initFlutterEffect(
                2,
                2 + CoreApplication.rand.nextFloat(),
                CoreApplication.rand.nextFloat()*2* (float) Math.PI,
                CoreApplication.rand.nextFloat()*2* (float) Math.PI,
                0.5f + CoreApplication.rand.nextFloat()*0.2f,
                1.7f + CoreApplication.rand.nextFloat()*0.7f
        );

        return food;
    }

    /**
     * Works like CreateFood for DOLAR, MEDIKIT and GLASS; other types get neither texture nor
     * name. Only the dollar gets the opaque green colour (ARGB 0xFF60FF60) and a 66 size in place
     * of 60.
     */
    public static SpecFood CreateSpecFood(Food.Type typ) {
        SpecFood food = new SpecFood();

        food.setType(typ);

        switch (typ) {
            case DOLAR:
                food.setGlElement(BaseGame.helper().tex_dolar);
                food.setColor(0xFF60FF60);
                break;

            case MEDIKIT:
                food.setGlElement(BaseGame.helper().tex_medikit);
                break;

            case GLASS:
                 food.setGlElement(BaseGame.helper().tex_glass);
                 break;
        }

        switch(typ){
            case DOLAR:
                food.setName("dolar");
                break;
            case MEDIKIT:
                food.setName("medikit");
                break;
            case GLASS:
                food.setName("glass");
                break;
        }

        PointF spriteSize = food.getSize();
        spriteSize.x = 60;
        spriteSize.y = 60;
        if (typ == Food.Type.DOLAR) {
            spriteSize.x = 66;
            spriteSize.y = 66;
        }

        // Pickups flutter more strongly than food. After the fixed 3, the second argument lies in
        // [3, 4), the third and fourth in [0, 2π), the fifth in [2.3, 2.5) and the last in [2.3,
        // 4.0).
        food.initFlutterEffect(
                3,
                3 + CoreApplication.rand.nextFloat(),
                CoreApplication.rand.nextFloat()*2* (float) Math.PI,
                CoreApplication.rand.nextFloat()*2* (float) Math.PI,
                2.3f + CoreApplication.rand.nextFloat()*0.2f,
                2.3f + CoreApplication.rand.nextFloat()*1.7f
        );

        return food;
    }

    /**
     * nextInt(2) yields 0 or 1, so the drinker gets the pacmanka or the pankac texture and name
     * with equal odds. Both variants then share size 44, speed 66 and a 2.3 fade interval.
     */
    public static ComputerDrinker CreateDrinker(Room room) {
        ComputerDrinker computer = new ComputerDrinker();

        switch(CoreApplication.rand.nextInt(2)) {
            case 0:
                computer.setGlElement(BaseGame.helper().tex_pacmanka);
                computer.setName("pacmanka");
                break;
            case 1:
                computer.setGlElement(BaseGame.helper().tex_pankac);
                computer.setName("pankac");
                break;
        }

        PointF spriteSize = computer.getSize();
        spriteSize.x = 44;
        spriteSize.y = 44;

        computer.setSpeed(66);

        // Drinkers, barmen and officers share these ranges: 3, then [2, 3), two angles in [0, 2π),
        // [0.07, 0.20) and [0.23, 0.36).
        computer.initFlutterEffect(
                3,
                2f + CoreApplication.rand.nextFloat(),
                CoreApplication.rand.nextFloat()*2* (float) Math.PI,
                CoreApplication.rand.nextFloat()*2* (float) Math.PI,
                0.07f + CoreApplication.rand.nextFloat()*0.13f,
                0.23f + CoreApplication.rand.nextFloat()*0.13f
        );

        computer.setFadeInterval(2.3);

        return computer;
    }

    /**
     * The name is barman for every variant. The switch key is 1 + nextInt(2), which is 1 or 2, so
     * tex_barman_gr or tex_barman_br is picked with equal odds.
     */
    public static Computer CreateBarman(Room room) {
        Computer computer = new ComputerBarman();

        computer.setName("barman");
        switch(1+CoreApplication.rand.nextInt(2)) {
            case 0:
                computer.setGlElement(BaseGame.helper().tex_barman);
                break;
            case 1:
                computer.setGlElement(BaseGame.helper().tex_barman_gr);
                break;
            case 2:
                computer.setGlElement(BaseGame.helper().tex_barman_br);
                break;
        }

        PointF spriteSize = computer.getSize();
        spriteSize.x = 51;
        spriteSize.y = 51;

        computer.setSpeed(120);

        computer.initFlutterEffect(
                3,
                2f + CoreApplication.rand.nextFloat(),
                CoreApplication.rand.nextFloat()*2* (float) Math.PI,
                CoreApplication.rand.nextFloat()*2* (float) Math.PI,
                0.07f + CoreApplication.rand.nextFloat()*0.13f,
                0.23f + CoreApplication.rand.nextFloat()*0.13f
        );
        // Fade alpha is set to 0 before the 2.7 interval; CreateDrinker sets only an interval and
        // leaves the starting alpha as the element was created.
        computer.setFadeAlpha(0.0f);
        computer.setFadeInterval(2.7);

        return computer;
    }

    /**
     * Officers have a single texture, the only non-square size here (66 by 57), and speed 158, the
     * same speed cars get.
     */
    public static ComputerPolicajt CreatePolicajt() {
        ComputerPolicajt computer = new ComputerPolicajt();

        computer.setGlElement(BaseGame.helper().tex_policajt);
        computer.setName("policajt");

        PointF spriteSize = computer.getSize();
        spriteSize.x = 66;
        spriteSize.y = 57;

        computer.setSpeed(158);

        computer.initFlutterEffect(
                3,
                2f + CoreApplication.rand.nextFloat(),
                CoreApplication.rand.nextFloat()*2* (float) Math.PI,
                CoreApplication.rand.nextFloat()*2* (float) Math.PI,
                0.07f + CoreApplication.rand.nextFloat()*0.13f,
                0.23f + CoreApplication.rand.nextFloat()*0.13f
        );

        return computer;
    }

    /**
     * The name starts as auto and changes to ambulance or police-car only when bmp is the same
     * object as the helper's texture, since the comparison is by reference. Those two get square
     * sizes of 144 and 120. Any other texture keeps whatever size the new ComputerAuto already
     * had.
     */
    public static ComputerAuto CreateAuto(BitmapTexture bmp) {
        ComputerAuto computer = new ComputerAuto();

        computer.setName("auto");

        computer.setGlElement(bmp);
        if (bmp == BaseGame.helper().tex_ambulance) {
            computer.setName("ambulance");
        }

        if (bmp == BaseGame.helper().tex_police) {
            computer.setName("police-car");
        }


        PointF spriteSize = computer.getSize();
        if (bmp == BaseGame.helper().tex_ambulance) {
            spriteSize.x = 144;
            spriteSize.y = 144;
        }
        if (bmp == BaseGame.helper().tex_police) {
            spriteSize.x = 120;
            spriteSize.y = 120;
        }

        computer.setSpeed(158);

        // The first, third and fifth arguments are zero. The second lies in [2, 4), the fourth in
        // [0, 2π) and the last in [0.33, 0.46).
        computer.initFlutterEffect(
                0.0f,
                2f + CoreApplication.rand.nextFloat()*2,
                0.0f,
                CoreApplication.rand.nextFloat()*2* (float) Math.PI,
                0.0f,
                0.33f + CoreApplication.rand.nextFloat()*0.13f
        );

        return computer;
    }
}
