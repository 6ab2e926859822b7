/*
 * Shows a GameView as the whole content of a Presentation on the given display, building the view
 * and starting its renderer in onCreate. getSurfaceView returns null until onCreate has run.
 */
package display;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import app.BaseApplication;

import game.GameView;

public class ProjectPresentation extends Presentation {
    private GameView gameView;
    private Display display = null;
    private int displayId = -1;


    public ProjectPresentation(Context castContext, Display display) {
        super(castContext, display);

        displayId = getDisplay().getDisplayId();
        this.display = display;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseApplication.logMsg("ProjectPresentation.onCreate()", true);
        super.onCreate(savedInstanceState);

        gameView = new GameView(getContext(), null);
        setContentView(gameView);

        // The renderer starts only after setContentView has attached the view.
        gameView.initRenderer();
    }

    public GameView getSurfaceView() {
        return gameView;
    }
}
