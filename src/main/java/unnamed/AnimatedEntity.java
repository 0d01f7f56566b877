/*
 * Extends Entity with a facing direction, an attack number and a pending action, and overrides
 * updateState so a queued state goes to the shared Animation with that direction and gets a timer
 * chosen by entity type and state. Callers write nextState, and may change direction or attack,
 * then call updateState, which consumes the request by setting nextState to -1. resetCounters
 * clears pendingAction along with the base movement counters.
 */
package unnamed;

/**
 * Entity whose animation sequence also depends on a facing direction and an attack number, so a
 * change to either re-applies the state.
 */
public final class AnimatedEntity extends Entity {
    public Entity heldItem;
    /**
     * -1 means no action is pending; updateState uses it to decide whether state 2 gets a 3000 ms
     * timer.
     */
    public int pendingAction = -1;
    public int itemCount = 0;

    public byte direction;
    public int currentAttack;
    public int attack;
    public byte stagger = 0;
    public byte variant = 0;

    public AnimatedEntity(int x, int y, byte type, byte variant, Animation anim, int halfWidth, int halfHeight, int height, int health) {
        super(x, y, type, anim, halfWidth, halfHeight, height, health);
        // Starts facing 1 with attack 1, so state 5 first maps to sequence 5.
        direction = 1;
        attack = 1;
        this.variant = variant;
    }

    public final void resetWithVariant(int x, int y, byte type, byte variant, Animation anim, int halfWidth, int halfHeight, int height, int health) {
        super.reset(x, y, type, anim, halfWidth, halfHeight, height, health);
        direction = 1;
        attack = 1;
        this.variant = variant;
    }

    public final void updateState() {
        if (nextState != -1) {
            // Re-applies the state when direction or attack changes, even if the state number stays
            // the same.
            if (state != nextState || animation.facing != direction || currentAttack != this.attack) {
                state = nextState;
                currentAttack = this.attack;
                // State -2 keeps whatever sequence is already set but still gets a new timer
                // below.
                if (state != -2) {
                    // state 5 has one sequence per attack, starting at sequence 5
                    if (state == 5) {
                        // Example: attack 3 selects sequence 5 + 3 - 1 = 7.
                        animation.setAnimation(state + this.attack - 1, direction);
                    } else {
                        animation.setAnimation(state, direction);
                    }
                }

                // The timer defaults to 0. Type 5 uses 2000 ms for state 0, elevationSpeed for
                // state 5 and the animation length otherwise. Other types keep 0 for state 0, get
                // 3000 ms in state 2 only while an action is pending, and use the animation length
                // for everything else.
                stateTimer = 0L;
                switch (type) {
                    case 5:
                        switch (state) {
                            case 0:
                                stateTimer = 2000L;
                                break;
                            case 5:
                                stateTimer = elevationSpeed;
                                break;
                            default:
                                stateTimer = animation.totalDuration;
                        }
                        break;
                    default:
                        if (state != 0) {
                            if (state == 2) {
                                if (pendingAction != -1) {
                                    stateTimer = 3000L;
                                }
                            } else {
                                stateTimer = animation.totalDuration;
                            }
                        }
                }
            }
            // Cleared even when nothing changed, so each request is consumed exactly once.
            nextState = -1;
        }
    }

    public final void resetCounters(boolean resetState) {
        super.resetCounters(resetState);
        pendingAction = -1;
    }
}
