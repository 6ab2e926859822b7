/*
 * A customer character that holds counts of beers and burgers it still wants and picks what to ask
 * for from them. whatToConsume makes a weighted random choice between the two wants. eat lowers
 * both this drinker's count and the matching total in its parent Room. targetTest reports arrival
 * through targetHit, which hands the drinker to the room.
 */
package game.elements;

import app.CoreApplication;

public class ComputerDrinker extends Computer {

    int wantConsumeBeer = 0;
    int wantConsumeFood = 0;
    
    /**
     * Vysledkom je konkretny Food.Type, ktory by tato postava rada skonzumovala
     * @return 
     */
    Food.Type whatToConsume() {
        // With both counts at zero, NOTHING is returned and no random number is drawn.
        if(wantConsumeBeer==0 && wantConsumeFood==0) {
            return Food.Type.NOTHING;
        }
        if(wantConsumeBeer!=0 && wantConsumeFood==0) {
            return Food.Type.BEER;
        }
        if(wantConsumeBeer==0 && wantConsumeFood!=0) {
            return Food.Type.BURGER;
        } 
        // wantConsumeBeer!=0 && wantConsumeFood!=0
        int randfood = CoreApplication.rand.nextInt(wantConsumeBeer + wantConsumeFood);
        if(randfood >= wantConsumeFood) {
            return Food.Type.BEER;
        }
        return Food.Type.BURGER;
    }
    
    @Override
    public void targetHit() {
        super.targetHit();
        
        if(getParent() != null && getParent() instanceof Room) {
            ((Room)getParent()).targetHitDrinker(this);
        }
        
    }

    @Override
    public void eat(Food what) {

        // Other food types change neither count.
        if(what.getType()==Food.Type.BURGER) {
            wantConsumeFood--;
        }
        if(what.getType()==Food.Type.BEER) {
            wantConsumeBeer--;
        }
        
        // Room totals wantFood and wantDrinks are lowered together with this drinker's own counts,
        // so the room's sums stay in step.
        if(getParent() instanceof Room) {
            Room room = ((Room)getParent());
            if(what.getType() == Food.Type.BURGER) {
                room.wantFood--;
            }
            if(what.getType() == Food.Type.BEER) {
                room.wantDrinks--;
            }
        }
        
        super.eat(what);

    }
    
        @Override
    public void targetTest() {
        double distance = targetDistance();
        // A negative distance from targetDistance means there is nothing to measure, so no hit is
        // reported.
        if(distance < 0) return;        
        
        // A target object counts as reached within 27 units, but a bare destination position only
        // within 23.
        if(targetObject != null && distance <= 27) {
            targetHit();
        }
        if(destinationPos != null && distance <= 23) {
            targetHit();
        }
    }

}
