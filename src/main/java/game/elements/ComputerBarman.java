/*
 * A barman character that is sent to a food item and then reports itself free to its parent Room.
 * deliverFood drops any current target and heads for the food's position. targetHit forwards the
 * arrival to the room. Each unpaused gameStep with neither a target object nor a destination puts
 * the barman back into room.freeBarmans.
 */
package game.elements;

import game.BaseGame;

public class ComputerBarman extends Computer {

    /**
     * Food being carried; set only by deliverFood and cleared when the barman eats.
     */
    PacFood deliverObject = null;
    
    /**
     * Prirad cielu pre Food objekt
     * @param food
     */
    public void deliverFood(PacFood food) {
        if(targetObject != null) {
            targetObject = null;
        }
        if(destinationPos != null) {
            destinationPos = null;
        }
        // A null food leaves both targets null, so the next unpaused gameStep lists the barman as
        // free again.
        deliverObject = food;
        if(food != null) {
            destinationPos = food.getPosition();
        }
    }
    
    public ComputerBarman() {
        super();
        setzOrder(4);
    }
    
    @Override
    public void targetHit() {
        super.targetHit();
        if(getParent() != null && getParent() instanceof Room) {
            ((Room)getParent()).targetHitBarman(this);
        }
    }

    @Override
    public void gameStep(double timeElapsed) {
        super.gameStep(timeElapsed);
        // While paused, an idle barman is not re-registered.
        if(BaseGame.state().isGamePaused()) return;
        if(targetObject == null && destinationPos == null) {
            if(getParent() instanceof Room) {
                Room room = ((Room)getParent());
                // This runs on every idle step, so the contains check keeps freeBarmans free of
                // duplicates.
                if(!room.freeBarmans.contains(this)){
                    room.freeBarmans.add(this);
                }
            }
        }
    }

    @Override
    public void eat(Food what) {
        deliverObject = null;
        super.eat(what);
    }
    
}
