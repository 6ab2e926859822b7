package game;

import app.CoreApplication;

import game.elements.player.Player;

/**
   Informace o jednom hraci
 */

public class ServerPlayerInfo extends PlayerInfo {

  // hra
  private Player player = null;  // objekt posledniho vytvoreneho hrace

  /**
   * Holds the last Player object created for this slot and may be null before one exists;
   * controllerChanged() forwards to it only when it is set.
   */
  public Player getPlayer() {
    return player;
  }

  public void setPlayer(Player player) {
    this.player = player;
  }

  @Override
    public void init() {
    super.init();
    // An existing controller is kept, so init() replaces only a missing one with a new local
    // Controller.
    if(getController()==null) {  // vytvorim jen pokud je hrac zatim bez controlleru
      Controller cont = new Controller(); // lokalni controller
      setController(cont);
      }
    // nastaveni zakladnich atributu hrace
    playerNumber = 0;  // jen lokalni hrac ma cislo 0
    setPlayerColor(0);
    // Runs after the number and colour are set, so every init() also starts the player with full
    // lives, zero score and no wobble.
    resetInfo();  // reset parametru pri novem zahajeni hry
    }

  public void resetInfo() {
    // nastavim defaultni atributy hrace pro novou hru
    setPlaying(true);
    setLives(BaseGame.PLAYER_LIVES);     //  nastaveni poctu zivotu hrace
    setAlive(true); // hrac je ve stavu alive
    setScore(0);
    setWobbly(0f);
    }

  @Override
  public void setHealth(float health) {
    super.setHealth(health);
    // Health changes for a non-local player are sent through the control handler, but only once a
    // remote endpoint is attached.
    if(! isLocal()) {
      if(getRemote()!=null) CoreApplication.getControlHandler().txPlayerHealth(getRemote(), health);
      }
    }


  /**
     overriden method from PlayerInfo
   */
  @Override
  public void controllerChanged() {
    if(player != null) {
      player.controllerChanged();
      }
    }

  
}  // konec tridy ServerPlayerInfo
