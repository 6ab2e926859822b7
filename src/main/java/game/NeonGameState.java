/*
 * Adds a menu of four square banners to the base game state, shown alongside the exit banner, and
 * the actions they trigger. The actions add a police action, send existing cops back to their car,
 * end the game, or move every player off the area and take a life. switchExitGameMessage builds or
 * removes the banners. ScoreView draws them through scoreViewPrintBanners while the message is
 * shown, and touchExitMessage turns a tap into an action. getNearestDolarOrPlayer picks a target
 * for a police element by weighing nearby dollars against a player.
 */
package game;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;

import app.BaseActivity;

import cz.neonproject.core.R;

import game.elements.Banner;
import game.elements.ComputerPolicajt;
import game.elements.Element;
import game.elements.PoliceAction;
import game.elements.SpecFood;
import game.elements.player.Player;

public class NeonGameState extends BaseGameState {

    // zde muzei pripsat dodatecna tlacitka v menu v lobby
    private final Banner squareBanner1 = new Banner();
    private final Banner squareBanner2 = new Banner();
    private final Banner squareBanner3 = new Banner();
    private final Banner squareBanner4 = new Banner();

    /**
     * Acts only on a change of state. Turning the message off removes the exit banner and the four
     * square banners; turning it on stamps exitGameMessageTime and adds them. Calling it with the
     * value already set skips both branches, so it only stores the flag again and refreshes the
     * score view.
     */
    @Override
    public void switchExitGameMessage(boolean on) {
        if (showExitGameMessage && !on) {
            exitBanner.remove();

            // remove your banners
            squareBanner1.remove();
            squareBanner2.remove();
            squareBanner3.remove();
            squareBanner4.remove();
        }

        if (!showExitGameMessage && on) {
            exitGameMessageTime = System.currentTimeMillis();

            // The exit banner is added first, then the four square banners. Each gets a text, a
            // distinct pair of flags (the four cover every true/false combination) and an ARGB
            // colour whose 0x80 alpha makes it half transparent.
            exitBanner.add(CoreGame.getString(R.string.game_menu), CoreGame.getString(R.string.game_touch_to_pause));

            // add your own banners
            squareBanner1.addSquareBanner("Testing\nPřivolat policajty\n:-'(",true,true, 0x80000080);
            squareBanner2.addSquareBanner("Testing\nOdvolat policajty\n:-)",false,true, 0x80008000);
            squareBanner3.addSquareBanner("Testing\n"+CoreGame.getString(R.string.game_gameover_action)+"\n:-(",true,false, 0x80800000);
            squareBanner4.addSquareBanner("Testing\nMínus jeden život\n:-/",false,false, 0x80000080);
        }

        // updateScoreView runs after the flag is stored, so the redraw sees the new flag together
        // with the new banner set.
        setShowExitGameMessage(on);
        BaseActivity.updateScoreView();
    }


    /**
     * Tests banners 1 to 4 in order and acts on the first one that contains the tap; a tap outside
     * all of them toggles pause. Banners 1, 2 and 4 reset touchTime and close the menu, while the
     * game-over banner only calls callGameOver and leaves the menu as it is.
     */
    @Override
    void touchExitMessage(PointF tapPosition){
        if (squareBanner1.contains(tapPosition.x, tapPosition.y)) {

            // Handle click on your buttons here
            zavolatPolicajty();
            touchTime = 0;
            switchExitGameMessage(false);
        } else if (squareBanner2.contains(tapPosition.x, tapPosition.y)) {
            odvolatPolicajty();
            touchTime = 0;
            switchExitGameMessage(false);
        } else if (squareBanner3.contains(tapPosition.x, tapPosition.y)) {
            callGameOver();
        } else if (squareBanner4.contains(tapPosition.x, tapPosition.y)) {
            zabitPacmana();
            touchTime = 0;
            switchExitGameMessage(false);
        } else {
            togglePauseGame();
        }
    }

    @Override
    void scoreViewPrintBanners(Canvas canvas, ScoreView scoreView) {
        scoreView.printBanner(canvas, squareBanner1);
        scoreView.printBanner(canvas, squareBanner2);
        scoreView.printBanner(canvas, squareBanner3);
        scoreView.printBanner(canvas, squareBanner4);
    }

    // odpalim policajty
    void zavolatPolicajty (){
        // The new action is appended under the scene lock, so the append does not overlap other
        // code that synchronizes on BaseGame.scene().
        PoliceAction policeAction = PoliceAction.CreatePoliceAction(null);

        synchronized (BaseGame.scene()) {
            NeonGame.game().policeActions.add(policeAction);
        }
    }

    /**
     * Sends the cops of every action to their car, skipping actions whose command is already
     * RECALL so CopsGoToCar is not repeated on them.
     */
    private void odvolatPolicajty (){
        for (PoliceAction policeAction : NeonGame.game().policeActions){
            if (policeAction.getCommand() == PoliceAction.Command.RECALL) continue;
            policeAction.CopsGoToCar();
        }
    }

    /**
     * For each player: sets y to the area height minus half the sprite height and x just beyond
     * the nearer side edge, then takes a life. Example: in an area 1000 wide, a 40-wide player at
     * x 300 goes to x -20. A check 7000 ms later calls adaptToArea if the player is still outside
     * the area.
     */
    private void zabitPacmana (){
        for (ServerPlayerInfo pi : getPlayerList()){
            Player player = pi.getPlayer();

            player.getPosition().y = BaseGame.game().getGameArea().height() -player.getSize().y/2;
            if (player.getPosition().x < BaseGame.game().getGameArea().centerX()){
                player.getPosition().x = - player.getSize().x/2;
            } else{
                player.getPosition().x = BaseGame.game().getGameArea().width() + player.getSize().x/2;
            }
            player.lostLife();

            // new Handler() binds to the calling thread's Looper, so this has to run on a thread
            // that has one, such as the UI thread.
            new Handler().postDelayed(() -> {
                if (!NeonGame.game().getGameArea().contains(player.getPosition().x, player.getPosition().y)) {
                    player.adaptToArea(player.getPosition(), BaseGame.game().getGameArea(), player.getSize());
                }
            }, 7000);
        }
    }


    /**
     * Returns minDolar unchanged when one is passed. Otherwise it keeps the nearest dollar within
     * 400 of the cop, skipping any dollar whose targettedBy element is at least as close to it.
     * The given player, or the nearest player when null, counts at three times its distance. With
     * the best dollar at 300, a player at 90 (270) wins, but one at 120 (360) loses. Null results
     * only when no dollar qualifies and no player exists.
     */
    public Element getNearestDolarOrPlayer(ComputerPolicajt policajt, SpecFood minDolar, Player player) {
        // A negative distance means "nothing found yet".
        double mindist = -1;
        if (minDolar != null) return minDolar;

        for (SpecFood dolar : NeonGame.game().dolarElements) {
            float dx = policajt.getPosition().x - dolar.getPosition().x;
            float dy = policajt.getPosition().y - dolar.getPosition().y;
            double dist = Math.sqrt(dx*dx+dy*dy);

            if (dist > 400) continue;

            if (dolar.targettedBy != null) {
                float dx2 = dolar.targettedBy.getPosition().x - dolar.getPosition().x;
                float dy2 = dolar.targettedBy.getPosition().y - dolar.getPosition().y;
                double dist2 = Math.sqrt(dx2*dx2+dy2*dy2);

                // skip dollars already targeted by someone at least as close
                if (dist2 <= dist) continue;
            }
            if (mindist < 0 || dist < mindist) {
                mindist = dist;
                minDolar = dolar;
            }
        }

        if (player == null) {
            player = getNearestPlayer(policajt.getPosition());
        }

        if (player != null) {
            float dx = policajt.getPosition().x - player.getPosition().x;
            float dy = policajt.getPosition().y - player.getPosition().y;
            double dist = 3 * Math.sqrt(dx * dx + dy * dy);
            // With no dollar found mindist stays negative and any player wins.
            if (mindist < 0 || dist < mindist) {
                return player;
            }
        }

        return minDolar;
    }
}
