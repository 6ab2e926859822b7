/*
 * A policeman character run by its parent PoliceAction, which receives its targetHit and program
 * callbacks. A Command selects the behaviour. With TARGET, MovingTargetMove aims at a predicted
 * target position and picks an axis or direct heading, avoiding headings that nearby policemen on
 * the same target already use. With ESCORT_MASTER, gameStep drags a player who has lost control
 * along at a fixed offset and turns him away from the policeman. With ESCORT_SLAVE, the policeman
 * follows the player at an offset through EscortMove. GoToCar sends it to the parent's car. The
 * lists and futurePosition are scratch state, cleared or overwritten at each use.
 */
package game.elements;

import android.graphics.PointF;

import app.CoreApplication;

import game.NeonGame;
import game.elements.player.NeonPlayer;
import game.geometry.Calculate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ComputerPolicajt extends Computer {

    public enum Command {

        NOTHING(0, "NOTHING"),
        TARGET(1, "TARGET"),
        ESCORT_MASTER(2, "ESCORT_MASTER"),
        ESCORT_SLAVE(3, "ESCORT_SLAVE"),   
        GO_TO_CAR(4, "GO_TO_CAR"),
        ; 

        private int value;
        private String name;

        /**
         * The name is what toString returns.
         */
        Command(int value, String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    };
    
    private Command command = Command.NOTHING;
    /**
     * Latched to true once any target is assigned; nothing in this class sets it back to false.
     */
    boolean hasTarget = false;
    NeonPlayer escortTarget = null;
    /**
     * For a master, the player's offset from this policeman. For a slave, this policeman's offset
     * from the player.
     */
    private PointF escortOffset = new PointF(0, 0);
    private PointF escortDestinationPos = new PointF(0, 0);
    
    /**
     * The other moving policemen near this one that chase the same target; rebuilt on each
     * MovingTargetMove call.
     */
    private ArrayList<ComputerPolicajt> tmpPolicajti = new ArrayList<ComputerPolicajt>();
    private ArrayList<CandidateAngle> candidateAngles = new ArrayList<CandidateAngle>();
    private ArrayList<CandidateAngle> freeAngles = new ArrayList<CandidateAngle>();
    /**
     * Predicted target position, overwritten on every MovingTargetMove call.
     */
    private PointF futurePosition = new PointF();

    Command getCommand() {
        return command;
    }

    void setCommand(Command command) {
        this.command = command;
    }
    
    public ComputerPolicajt() {
        super();
        setzOrder(6);
    }

    /**
     * No gradual fade: the policeman becomes operating at full opacity on the first fade-in step.
     */
    @Override
    public void gameStepFadeIn(double timeElapsed) {
        setElementState(State.OPERATING);
        setFadeAlpha(1);
    }

    @Override
    public void gameStepFadeOut(double timeElapsed) {
        setElementState(State.DONE);
    }

    /**
     * The cast requires the parent to be a PoliceAction; with any other parent, targetHit and
     * program throw ClassCastException.
     */
    @Override
    public PoliceAction getParent() {
        return (PoliceAction)super.getParent();
    }
    
    @Override
    public void targetHit() {
        getParent().targetHit(this);
    }

    @Override
    public void program() {
        getParent().programPolicajt(this);
    }

    @Override
    public void gameStep(double timeElapsed) {
        super.gameStep(timeElapsed);

        if (NeonGame.state().isGamePaused()) {
            return;
        }
        // iErr records how far the step got, so the logged error shows which stage threw.
        int iErr = 0;
        try {
            adaptToArea(getPosition(), NeonGame.game().getGameArea());
            iErr = 1;
            if (getCommand() == Command.ESCORT_MASTER && escortTarget != null) {
                // The player is dragged only while he has lost control; otherwise he moves on his
                // own.
                if (!escortTarget.hasControl) {
                    // 20% sanca ze policajt receta hravca do steny pri vele hravcovej nekoordinovanosti
                    if (CoreApplication.rand.nextInt(5) == 0) {
                        escortTarget.collideWall();
                    }
                    iErr = 2;
                    // hrac sa otaca smerom od policajta najviac o 10 stupnov za krok
                    float fTarget = getDirection() + 180;
                    float fCurrent = escortTarget.getMoveDirection();
                    float fDiff = fTarget - fCurrent;
                    fDiff = Calculate.normalizeAngle(fDiff);

                    if (fDiff >= 0) {
                        fTarget = fCurrent + Math.min(fDiff, 10);
                    } else if (fDiff < 0) {
                        fTarget = fCurrent + Math.max(fDiff, -10);
                    }
                    iErr = 2;
                    escortTarget.setDirection(fTarget);

                    // The player's position is overwritten with the policeman's position plus the
                    // offset, so he moves with the policeman instead of on his own.
                    escortTarget.getPosition().x = getPosition().x + escortOffset.x;
                    escortTarget.getPosition().y = getPosition().y + escortOffset.y;
                }
            }

            if (getCommand() == Command.ESCORT_SLAVE) {
                // The destination is recomputed every step, so a slave keeps following the moving
                // player.
                calcEscortDestination();
            }
            
            if(hasTarget == false && targetObject != null) {
                hasTarget = true;
            }
            
        } catch(Exception ex) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ComputerPolicajt.gameStep() name=%s err=%d, %s", getName(), iErr, String.valueOf(ex.getMessage())), true);
        }
    }

    private class CandidateAngle {

        float distance = 0;
        float angle = 0;
        Set<ComputerPolicajt> parallelPolicemen = new HashSet<ComputerPolicajt>();

        CandidateAngle(float distance, float angle) {
            this.distance = distance;
            this.angle = angle;
        }
    }

    /**
     * A diff is this policeman's coordinate minus the target's. A negative diff means the target
     * lies at a higher coordinate, so lesserAngle (0 or 90) is used. A zero diff adds no candidate
     * on that axis.
     */
    private void addCandidateAngle(float diff, float lesserAngle, float greaterAngle) {
        if (diff < 0) {
            candidateAngles.add(new CandidateAngle(-diff, lesserAngle));
        }
        if (diff > 0) {
            candidateAngles.add(new CandidateAngle(diff, greaterAngle));
        }
    }
    
    /**
     * Each candidate's weight is its distance divided by 3n+1, where n counts the parallel
     * policemen. Example: x 60 with none (60) against y 40 with one (40/4=10) gives 70 in total,
     * and x wins with chance 60/70. The result is null when the list is empty.
     */
    private CandidateAngle chooseCandidateAngle(ArrayList<CandidateAngle> candidateAngles) {
        // vazeny nahodny vyber, smery s paralelnymi policajtmi maju mensiu vahu

        float totalWeight = 0;
        for (CandidateAngle candidateAngle : candidateAngles) {
            float weight = 1.0f / (candidateAngle.parallelPolicemen.size() * 3 + 1);
            totalWeight += candidateAngle.distance * weight;
        }

        CandidateAngle chosenAngle = null;
        float chosenValue = CoreApplication.rand.nextFloat() * totalWeight;

        float currentValue = 0;
        for (CandidateAngle candidateAngle : candidateAngles) {
            float weight = 1.0f / (candidateAngle.parallelPolicemen.size() * 3 + 1);
            currentValue += candidateAngle.distance * weight;

            if (chosenValue <= currentValue) {
                chosenAngle = candidateAngle;
                break;
            }
        }

        return chosenAngle;
    }

    /**
     * Refills the candidate's set with those neighbours in tmpPolicajti whose heading is within 5
     * degrees of the candidate angle.
     */
    private void checkParallelMovement(CandidateAngle candidateAngle) {
        candidateAngle.parallelPolicemen.clear();

        for (ComputerPolicajt otherPolicajt : tmpPolicajti) {
            float angleDiff = candidateAngle.angle - otherPolicajt.getDirection();

            angleDiff = Calculate.normalizeAngle(angleDiff);
            if (-5.0f < angleDiff && angleDiff < 5.0f) {
                candidateAngle.parallelPolicemen.add(otherPolicajt);
            }
        }
    }

    void MovingTargetMove() {

        if (targetObject == null) {
            return;
        }

        float speed;
        double moveDist;
        float dX;
        float dY;
        double currentDist;

        PointF pos = getPosition();

        // For a moving sprite, the aim is where it will be after a short lead time. Other targets
        // are aimed at their current position.
        if (targetObject instanceof Sprite) {

            Sprite sprite = (Sprite) targetObject;
            dX = Math.abs(pos.x - sprite.getPosition().x);
            dY = Math.abs(pos.y - sprite.getPosition().y);
            currentDist = Math.sqrt(dX * dX + dY * dY);
            // Speeds of 1 or below are replaced by 100, which keeps the time estimate from blowing
            // up.
            if (getSpeed() > 1) {
                speed = getSpeed();
            } else {
                speed = 100;
            }
            // odhad casu, za ktory policajt dobehne k cielu
            float interval = (float) currentDist / speed - 0.3f;
            if (interval < 0) {
                interval = 0;
            }
            if (interval > 1) {
                interval = 1;
            }
            if (sprite.isMoving()) {
                moveDist = sprite.getSpeed() * interval;
            } else {
                moveDist = 0;
            }
            // Half the time the lead is dropped and the policeman aims at the current position.
            if (CoreApplication.rand.nextBoolean()) {
                moveDist = 0;
            }
            Sprite.calculateFuturePosition(futurePosition, sprite.getPosition(), moveDist, sprite.getDirection());
            // Keeps the predicted point inside the game area, as the sprite itself would be kept.
            sprite.adaptToArea(futurePosition, NeonGame.game().getGameArea());

        } else {

            futurePosition.x = targetObject.getPosition().x;
            futurePosition.y = targetObject.getPosition().y;
        }

        dX = Math.abs(pos.x - futurePosition.x);
        dY = Math.abs(pos.y - futurePosition.y);
        double targetDist = Math.sqrt(dX * dX + dY * dY);

        tmpPolicajti.clear();
        // Scans every police action for moving policemen on the same target closer than this one's
        // width plus height.
        for (PoliceAction policeAction : NeonGame.game().policeActions) {
            for (ComputerPolicajt otherPolicajt : policeAction.policeElements) {
                if (this == otherPolicajt) {
                    continue;
                }
                if (otherPolicajt.isMoving() == false) {
                    continue;
                }
                if (targetObject != otherPolicajt.targetObject) {
                    continue;
                }
                float otherDX = Math.abs(pos.x - otherPolicajt.getPosition().x);
                float otherDY = Math.abs(pos.y - otherPolicajt.getPosition().y);
                double dist = Math.sqrt(otherDX * otherDX + otherDY * otherDY);
                if (dist < getSize().x + getSize().y) {
                    tmpPolicajti.add(otherPolicajt);
                }
            }
        }

        candidateAngles.clear();

        addCandidateAngle(pos.x - futurePosition.x, 0, 180);
        addCandidateAngle(pos.y - futurePosition.y, 90, 270);

        if (candidateAngles.isEmpty()) {
            return;
        }

        // Candidates were just created with empty parallel sets, so this first pick is weighted by
        // distance alone.
        CandidateAngle selectedAngle = chooseCandidateAngle(candidateAngles);
        checkParallelMovement(selectedAngle);
        // If a neighbour already moves along the chosen axis heading, the direct heading is tried.
        // It is used when no neighbour shares it; otherwise the choice is made again among all
        // candidates with the direct one added.
        if (selectedAngle.parallelPolicemen.size() > 0) {
            CandidateAngle directAngle = null;

            if (Math.abs(dX) > 0 || Math.abs(dY) > 0) {
                double angle = Math.atan2(futurePosition.y - pos.y, futurePosition.x - pos.x);
                float direction = (float) (angle * 180.0 / Math.PI);
                directAngle = new CandidateAngle((float) targetDist, direction);
                checkParallelMovement(directAngle);
            }

            if (directAngle == null || directAngle.parallelPolicemen.size() > 0) {
                candidateAngles.add(directAngle);
                selectedAngle = chooseCandidateAngle(candidateAngles);
            } else {
                selectedAngle = directAngle;
            }
        }

        setDirection(selectedAngle.angle);
        if (selectedAngle.angle == 90) {
            CoreApplication.logMsg("velmi podivné...");
        }

        // The move interval depends on the Manhattan distance to the predicted point: under 80
        // gives 0.22–0.44, under 150 gives 0.66–0.99, and otherwise 1.33–2.10.
        if (dX + dY < 80) {
            moveInterval = 0.22 + (CoreApplication.rand.nextDouble() * 0.22);
        } else {
            if (dX + dY < 150) {
                moveInterval = 0.66 + (CoreApplication.rand.nextDouble() * 0.33);
            } else {
                moveInterval = 1.33 + (CoreApplication.rand.nextDouble() * 0.77);
            }
        }

        // Stop axes are set from the target's current position, not the predicted one.
        setStopAxes(targetObject.getPosition());
        setMoving(true);    
    }

    void EscortMove() {
        // Does nothing once the policeman stands exactly on the escort destination.
        if (getPosition().x == escortDestinationPos.x && getPosition().y == escortDestinationPos.y) {
            return;
        }

        // The mover computes the heading toward the destination, and this policeman adopts it.
        getMover().callDestinationMove(getPosition(), escortDestinationPos);
        setDirection( getMover().getDirection());

        float dX = Math.abs(getPosition().x - escortDestinationPos.x);
        float dY = Math.abs(getPosition().y - escortDestinationPos.y);

        if (dX + dY < 80) {
            moveInterval = 0.22 + (CoreApplication.rand.nextDouble() * 0.22);
        } else {
            if (dX + dY < 150) {
                moveInterval = 0.66 + (CoreApplication.rand.nextDouble() * 0.33);
            } else {
                moveInterval = 1.33 + (CoreApplication.rand.nextDouble() * 0.77);
            }
        }
        
        moveInterval = getMover().getInterval();
        setMoving(true);
        setStopAxes(escortDestinationPos);
    }

    /**
     * Drops any escort and targets the parent action's car.
     */
    void GoToCar() {
        setCommand(Command.GO_TO_CAR);
        escortTarget = null;
        targetObject = getParent().getAuto();        
        hasTarget = true;
    }
    
    /**
     * Requires escortTarget to be set; a slave with a null escortTarget throws here from gameStep.
     */
    private void calcEscortDestination() {
        escortDestinationPos.x = escortTarget.getPosition().x + escortOffset.x;
        escortDestinationPos.y = escortTarget.getPosition().y + escortOffset.y;
    }
    
    /**
     * The offset is copied field by field, so later changes to the caller's PointF do not move the
     * escort. A master targets the car at speed 88; a slave follows the player at speed 144.
     */
    void commandEscort(Command explicitCommand, NeonPlayer escortTarget, ComputerAuto autoTarget, PointF explicitEscortOffset) {
        setCommand(explicitCommand);
        this.escortTarget = escortTarget;
        escortOffset.x = explicitEscortOffset.x;
        escortOffset.y = explicitEscortOffset.y;
        hasTarget = true;

        if (explicitCommand == Command.ESCORT_MASTER) {
            targetObject = autoTarget;            
            setSpeed(88);
        }
        if (explicitCommand == Command.ESCORT_SLAVE) {
            calcEscortDestination();
            setSpeed(144);
        }
    }
}
