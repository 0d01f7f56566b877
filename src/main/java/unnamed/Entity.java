/*
 * Base game object holding a position, an elevation, a box size, health and an Animation, plus
 * per-axis speeds and accumulators for movement. A state change is requested by writing nextState
 * and applied by updateState, which switches the animation sequence and sets stateTimer. In
 * nextState, -1 means nothing is pending, and a state of -2 keeps the current sequence.
 * collidesWith, horizontalGap and verticalDistance compare two entities, and draw renders the
 * animation at drawX/drawY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Entity {
    public static final int[] speeds = new int[]{1000, 700, 1100,
            300, 170, 500, 0, 400};

    public int x;
    public int elevation;
    public int y;
    public int drawX;
    public int drawY;

    public byte state;
    public byte nextState;

    public Entity next = null;
    public byte type;
    public Animation animation;
    public long stateTimer;
    public int halfWidth;
    public int halfHeight;
    public int height;
    public int health;
    public int xAccumulator = 0;
    public int elevationAccumulator = 0;
    public int yAccumulator = 0;
    public int elevationSpeed = 0;
    public int xSpeed = 0;
    public int ySpeed = 0;
    public Entity lastHitBy = null;

    public Entity(int x, int y, byte type, Animation anim, int halfWidth, int halfHeight, int height, int health) {
        this.x = x;
        this.y = y;
        this.elevation = 0;
        this.type = type;
        this.animation = anim;
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        this.height = height;
        this.health = health;
        this.state = 0;
        // nextState equals state, so the first updateState sees no change and leaves the animation
        // and timer as they are.
        this.nextState = this.state;
    }

    /**
     * Reinitialises a reused entity the same way as the constructor. Speeds and accumulators are
     * left alone; resetCounters clears those.
     */
    public final void reset(int x, int y, byte type, Animation anim, int halfWidth, int halfHeight, int height, int health) {
        this.x = x;
        this.y = y;
        this.elevation = 0;
        this.type = type;
        this.animation = anim;
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        this.height = height;
        this.health = health;
        this.state = 0;
        this.nextState = this.state;
    }

    /**
     * Tests each axis for separation and returns false on the first gap found, otherwise true. The
     * tests are strict, so touching edges count as a hit. Example: this elevation 10 and other
     * elevation 0 with height 10 is not rejected, because 10 > 10 is false.
     */
    public final boolean collidesWith(Entity other, int offsetX, int offsetY) {
        if (this.x - this.halfWidth + offsetX > other.x + this.halfWidth) {
            return false;
        } else if (this.y - this.halfHeight + offsetY > other.y + this.halfHeight) {
            return false;
        } else if (this.x + this.halfWidth + offsetX < other.x - this.halfWidth) {
            return false;
        } else if (this.y + this.halfHeight + offsetY < other.y - this.halfHeight) {
            return false;
        } else if (this.elevation > other.elevation + other.height) {
            return false;
        } else {
            return this.elevation + this.height < other.elevation
                    ? false : true;
        }
    }

    public void updateState() {
        if (this.nextState != -1) {
            if (this.state != this.nextState) {
                this.state = this.nextState;
                if (this.state != -2) {
                    // Base entities always use facing 1.
                    this.animation.setAnimation(this.state, 1);
                }

                // Takes the new sequence's length; for state -2 it is the length of the sequence
                // already set.
                this.stateTimer = this.animation.totalDuration;
            }

            this.nextState = -1;
        }

    }

    /**
     * Distance between the facing edges of the two boxes, negative when they overlap. Example: x
     * 50 and 20 with half widths 5 and 5 gives 50 - 5 - 20 - 5 = 20.
     */
    public final int horizontalGap(Entity other) {
        return this.x > other.x
                ? this.x - this.halfWidth - other.x - other.halfWidth
                : -this.x - this.halfWidth + other.x - other.halfWidth;
    }

    public final int verticalDistance(Entity other) {
        return Math.abs(this.y - other.y);
    }

    public final void draw(Graphics g) {
        this.animation.offsetX = this.drawX;
        this.animation.offsetY = this.drawY;
        // The frame is picked from the current wall-clock time, not from a game tick.
        this.animation.drawAtTime(g, System.currentTimeMillis());
    }

    /**
     * Stops all movement and puts the entity back at elevation 0. With resetAnimation it also
     * queues state 0 and clears the timer, which take effect on the next updateState.
     */
    public void resetCounters(boolean resetAnimation) {
        this.xSpeed = 0;
        this.elevationSpeed = 0;
        this.ySpeed = 0;
        this.yAccumulator = 0;
        this.xAccumulator = 0;
        this.elevationAccumulator = 0;
        this.elevation = 0;
        if (resetAnimation) {
            this.nextState = 0;
            this.stateTimer = 0L;
        }

    }
}
