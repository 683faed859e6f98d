/*
 * Steers one racer along the track lines each tick and draws it. update runs the whole step in a
 * fixed order. It first checks for a finish and slows the kart on hazard tiles. findNearby then
 * scans an area ahead, and the kart chooses the racing line or the alternate line depending on
 * slower rivals. It then steers toward targetHeading through turnRate, accelerates or coasts,
 * moves, advances pathIndex past gates, ranks itself, separates overlapping karts and counts
 * checkpoints. Karts share state through static Game arrays and change each other's blocked flag
 * and position directly; draw renders the sprite picked by angle and frame and keeps a five-slot
 * ring of trail marks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Kart {
    private Track track;
    /**
     * Heading in degrees: moving adds cos to x and subtracts sin from y, so 0 points along +x and
     * 90 points toward smaller y. update can push it past 0..359, and draw folds it back by one
     * turn.
     */
    public int angle;
    private Game game;
    /**
     * Indices into Game.karts of the karts inside the scan area, written by findNearby; only the
     * first nearbyCount entries belong to the current tick.
     */
    public int[] nearby;
    /**
     * A kart moves speed / 20 units per tick, so speeds below 20 leave it in place; a collision
     * never leaves it below 20, and a finished kart drops to 0 at 20 or less.
     */
    public int speed;
    /**
     * Added to speed each tick below 60% of maxSpeed; between 60% and 80% only a third of it is
     * added.
     */
    public int accelStep;
    /**
     * Set per kart by the constructor; update clamps speed back to it, and the hazard floor is a
     * third of it.
     */
    public int maxSpeed;
    /**
     * Only half of it is used, taken off speed every fourth tick after finishing.
     */
    public int brakeForce;
    /**
     * Change in turnRate per tick while turning; one and a half times this when reversing from a
     * full turn the other way.
     */
    public int turnStep;
    /**
     * Largest magnitude turnRate reaches by steady steps; with the defaults 6 and 18 that takes
     * three ticks.
     */
    public int turnLimit;
    /**
     * Sprite row chosen in update: 0 straight, 3 and 5 turning left, 2 and 4 turning right, the
     * higher number at full turnRate; draw offsets the cell by frame * 24.
     */
    public int frame;
    /**
     * Even index of the x of the last passed point, shared by Track.racingLine and
     * Track.alternateLine; the point aimed at is pathIndex + 2. At -2 the target is point 0 and
     * the current segment starts at the line's last point.
     */
    public int pathIndex;
    /**
     * Direction from the kart to the point it steers at, brought into 0..359 by adding 360 when
     * negative.
     */
    public int targetHeading;
    /**
     * Game.tick of each checkpoint crossing, one row per lap: row r, column 0 is when lap r + 1
     * began, and column k is when record k was crossed in that lap.
     */
    public int[][] splits;
    /**
     * Start of the current five-int record in Track.checkpoints; the first four ints are the ends
     * of the line to cross.
     */
    private int checkpointOffset;
    /**
     * Equals the index of the next record to cross, except when it reaches the record count, where
     * the next crossing of record 0 closes the lap.
     */
    public int checkpoint;
    /**
     * Direction of the segment ending at the target point; the gate across that point is laid
     * perpendicular to it.
     */
    public int segmentAngle;
    /**
     * Counts down from 4 after finishing; each time it reaches 0, speed drops by brakeForce / 2.
     */
    public int coastTimer;
    public boolean finished;
    /**
     * Starts at 1 and rises when record 0 is crossed after all the others; finished is set once it
     * passes Game.lapCount.
     */
    public int lap;
    /**
     * Five slots of {x, y, time} for trail marks, written by draw at slot Game.tick % 5.
     */
    public long[][] trail;
    /**
     * Place from computeRank, 1 for the leader; exact ties share a place.
     */
    public short rank;
    /**
     * Steering direction picked this tick; when both are false, turnRate and frame are reset.
     */
    public boolean turningLeft;
    public boolean turningRight;
    /**
     * Static, so every kart shares the angle given to the most recently built one; finished karts
     * snap to it.
     */
    public static int startHeading;
    /**
     * Set true at the start of each update; acceleration requires it.
     */
    public boolean active;
    public int index;
    /**
     * carType % 3 + 1 selects Track.lqaResources[1], [2] or [3] for the sprite.
     */
    public int carType;
    /**
     * True when this tick matched a slower rival's speed; it stops acceleration for the tick.
     */
    public boolean slowed;
    /**
     * Selects which line the kart steers at and which line's gates advance pathIndex.
     */
    public boolean onAlternateLine;
    /**
     * Set on the alternate line when no slower rival holds the kart there; a later gate then
     * returns it to the racing line.
     */
    public boolean yielding;
    /**
     * Set by a kart that moved to the alternate line to pass this one; a blocked kart behind a
     * slower racing-line rival matches that rival's speed instead of switching lines.
     */
    public boolean blocked;
    /**
     * Last nearby kart found on the alternate line, or -1.
     */
    public int alternateLineRival;
    /**
     * Last nearby kart found on the racing line, or -1.
     */
    public int racingLineRival;
    public int nearbyCount;
    /**
     * Positive while turning left (angle rising), negative for right; angle moves by turnRate / 2
     * per tick.
     */
    public int turnRate;
    /**
     * World position; draw places the sprite at x - Track.scrollX, y - Track.scrollY.
     */
    public int x;
    public int y;
    /** A hidden rider is left off the mini-map. */
    public boolean hidden;

    /**
     * Pushes this kart and any overlapping kart later in Game.karts 10 units apart, and this kart
     * takes the other's speed. Each box is Track.motoFrameWidth - 10 long and
     * Track.motoFrameHeight - 5 wide, centred on x, y and turned by angle. A and B lie on the rear
     * edge and C and D on the front edge. Contact means any crossing among the edges AB, BD, DC
     * and CA of one box and the same four of the other, 16 segment tests with coordinates shifted
     * left 10 bits. The loop only looks at karts after this.index.
     */
    private void avoidCollisions() {
        // Direction at right angles to the heading, giving the box's width: angle 0 gives 90,
        // angle 120 gives -30, which wraps to 330.
        int sideAngle = 90 - this.angle;
        if (sideAngle >= 360) {
            sideAngle -= 360;
        }
        else if (sideAngle < 0) {
            sideAngle += 360;
        }
        // The >> 10 in each term removes the fixed-point scale of the Trig values.
        final int length = Track.motoFrameWidth - 10;
        final int width = Track.motoFrameHeight - 5;
        // corners of this kart's bounding box
        final int cornerAX = this.x - (Trig.cos(this.angle) * length >> 10) / 2 - (width / 2 * Trig.cos(sideAngle) >> 10);
        final int cornerAY = this.y + (Trig.sin(this.angle) * length >> 10) / 2 - (width / 2 * Trig.sin(sideAngle) >> 10);
        final int cornerBX = this.x - (Trig.cos(this.angle) * length >> 10) / 2 + (width / 2 * Trig.cos(sideAngle) >> 10);
        final int cornerBY = this.y + (Trig.sin(this.angle) * length >> 10) / 2 + (width / 2 * Trig.sin(sideAngle) >> 10);
        final int cornerCX = this.x + (Trig.cos(this.angle) * length >> 10) / 2 - (width / 2 * Trig.cos(sideAngle) >> 10);
        final int cornerCY = this.y - (Trig.sin(this.angle) * length >> 10) / 2 - (width / 2 * Trig.sin(sideAngle) >> 10);
        final int cornerDX = this.x + (Trig.cos(this.angle) * length >> 10) / 2 + (width / 2 * Trig.cos(sideAngle) >> 10);
        final int cornerDY = this.y - (Trig.sin(this.angle) * length >> 10) / 2 + (width / 2 * Trig.sin(sideAngle) >> 10);
        for (int other = this.index + 1; other < Game.kartCount; ++other) {
            if (this.index != other) {
                int otherSideAngle = 90 - Game.karts[other].angle;
                if (otherSideAngle >= 360) {
                    otherSideAngle -= 360;
                }
                else if (otherSideAngle < 0) {
                    otherSideAngle += 360;
                }
                // corners of the other kart's bounding box
                final int otherAX = Game.karts[other].x - (Trig.cos(Game.karts[other].angle) * length >> 10) / 2 - (width / 2 * Trig.cos(otherSideAngle) >> 10);
                final int otherAY = Game.karts[other].y + (Trig.sin(Game.karts[other].angle) * length >> 10) / 2 - (width / 2 * Trig.sin(otherSideAngle) >> 10);
                final int otherBX = Game.karts[other].x - (Trig.cos(Game.karts[other].angle) * length >> 10) / 2 + (width / 2 * Trig.cos(otherSideAngle) >> 10);
                final int otherBY = Game.karts[other].y + (Trig.sin(Game.karts[other].angle) * length >> 10) / 2 + (width / 2 * Trig.sin(otherSideAngle) >> 10);
                final int otherCX = Game.karts[other].x + (Trig.cos(Game.karts[other].angle) * length >> 10) / 2 - (width / 2 * Trig.cos(otherSideAngle) >> 10);
                final int otherCY = Game.karts[other].y - (Trig.sin(Game.karts[other].angle) * length >> 10) / 2 - (width / 2 * Trig.sin(otherSideAngle) >> 10);
                final int otherDX = Game.karts[other].x + (Trig.cos(Game.karts[other].angle) * length >> 10) / 2 + (width / 2 * Trig.cos(otherSideAngle) >> 10);
                final int otherDY = Game.karts[other].y - (Trig.sin(Game.karts[other].angle) * length >> 10) / 2 + (width / 2 * Trig.sin(otherSideAngle) >> 10);
                if (GeometryMath.segmentsIntersect(cornerAX << 10, cornerAY << 10, cornerBX << 10, cornerBY << 10, otherAX << 10, otherAY << 10, otherBX << 10, otherBY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerAX << 10, cornerAY << 10, cornerBX << 10, cornerBY << 10, otherBX << 10, otherBY << 10, otherDX << 10, otherDY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerAX << 10, cornerAY << 10, cornerBX << 10, cornerBY << 10, otherCX << 10, otherCY << 10, otherDX << 10, otherDY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerAX << 10, cornerAY << 10, cornerBX << 10, cornerBY << 10, otherCX << 10, otherCY << 10, otherAX << 10, otherAY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerBX << 10, cornerBY << 10, cornerDX << 10, cornerDY << 10, otherAX << 10, otherAY << 10, otherBX << 10, otherBY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerBX << 10, cornerBY << 10, cornerDX << 10, cornerDY << 10, otherBX << 10, otherBY << 10, otherDX << 10, otherDY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerBX << 10, cornerBY << 10, cornerDX << 10, cornerDY << 10, otherCX << 10, otherCY << 10, otherDX << 10, otherDY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerBX << 10, cornerBY << 10, cornerDX << 10, cornerDY << 10, otherCX << 10, otherCY << 10, otherAX << 10, otherAY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerCX << 10, cornerCY << 10, cornerDX << 10, cornerDY << 10, otherAX << 10, otherAY << 10, otherBX << 10, otherBY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerCX << 10, cornerCY << 10, cornerDX << 10, cornerDY << 10, otherBX << 10, otherBY << 10, otherDX << 10, otherDY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerCX << 10, cornerCY << 10, cornerDX << 10, cornerDY << 10, otherCX << 10, otherCY << 10, otherDX << 10, otherDY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerCX << 10, cornerCY << 10, cornerDX << 10, cornerDY << 10, otherCX << 10, otherCY << 10, otherAX << 10, otherAY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerCX << 10, cornerCY << 10, cornerAX << 10, cornerAY << 10, otherAX << 10, otherAY << 10, otherBX << 10, otherBY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerCX << 10, cornerCY << 10, cornerAX << 10, cornerAY << 10, otherBX << 10, otherBY << 10, otherDX << 10, otherDY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerCX << 10, cornerCY << 10, cornerAX << 10, cornerAY << 10, otherCX << 10, otherCY << 10, otherDX << 10, otherDY << 10, null)
                        || GeometryMath.segmentsIntersect(cornerCX << 10, cornerCY << 10, cornerAX << 10, cornerAY << 10, otherCX << 10, otherCY << 10, otherAX << 10, otherAY << 10, null)) {
                    // pushAngle points from this kart to the other; the other moves 10 units along
                    // it and this kart 10 units the opposite way, with y subtracted to match the
                    // heading convention.
                    final int pushAngle = GeometryMath.directionDegrees(this.x, this.y, Game.karts[other].x, Game.karts[other].y);
                    Game.karts[other].x += (int)(GeometryMath.cosScaled(pushAngle) * 10L >> 10);
                    Game.karts[other].y -= (int)(GeometryMath.sinScaled(pushAngle) * 10L >> 10);
                    this.x += (int)(GeometryMath.cosScaled(180 + pushAngle) * 10L >> 10);
                    this.y -= (int)(GeometryMath.sinScaled(180 + pushAngle) * 10L >> 10);
                    // The floor of 20 keeps the kart moving at least one unit per tick, since 20 /
                    // 20 is 1.
                    this.speed = Game.karts[other].speed;
                    if (this.speed < 20) {
                        this.speed = 20;
                    }
                }
            }
        }
    }
    
    /**
     * Squared distance from the kart to the midpoint of the current checkpoint line; computeRank
     * treats a smaller value as further ahead. A line from (0, 0) to (100, 0) has midpoint (50,
     * 0).
     */
    public final long distanceToCheckpoint() {
        final int midX = (Track.checkpoints[this.checkpointOffset] + Track.checkpoints[this.checkpointOffset + 2]) / 2;
        final int midY = (Track.checkpoints[this.checkpointOffset + 1] + Track.checkpoints[this.checkpointOffset + 3]) / 2;
        return GeometryMath.squaredDistance(this.x, this.y, midX, midY);
    }
    
    /**
     * Collects the unfinished karts inside an area 150 ahead by 150 across, whose near edge passes
     * through this kart. Each edge is a line y = slope * x + offset, and for each heading quadrant
     * the other kart must be on the inner side of the near, far, left and right edges; exactly
     * axis-aligned headings test x against the corner x values instead. Results go into nearby,
     * nearbyCount and the two rival fields that update reads next.
     */
    private void findNearby() {
        int found = 0;
        this.alternateLineRival = -1;
        this.racingLineRival = -1;
        this.nearbyCount = 0;
        int sideAngle = 90 - this.angle;
        if (sideAngle >= 360) {
            sideAngle -= 360;
        }
        else if (sideAngle < 0) {
            sideAngle += 360;
        }
        // corners of the area in front of the kart
        final int nearLeftX = this.x - (75 * Trig.cos(sideAngle) >> 10);
        final int nearLeftY = this.y - (75 * Trig.sin(sideAngle) >> 10);
        final int nearRightX = this.x + (75 * Trig.cos(sideAngle) >> 10);
        final int nearRightY = this.y + (75 * Trig.sin(sideAngle) >> 10);
        final int farLeftX = this.x + (Trig.cos(this.angle) * 150 >> 10) - (75 * Trig.cos(sideAngle) >> 10);
        final int farLeftY = this.y - (Trig.sin(this.angle) * 150 >> 10) - (75 * Trig.sin(sideAngle) >> 10);
        final int farRightX = this.x + (Trig.cos(this.angle) * 150 >> 10) + (75 * Trig.cos(sideAngle) >> 10);
        final int farRightY = this.y - (Trig.sin(this.angle) * 150 >> 10) + (75 * Trig.sin(sideAngle) >> 10);
        // slope and offset of each edge of that area
        final int nearSlope = nearRightX - nearLeftX == 0 ? 0 : (nearRightY - nearLeftY) / (nearRightX - nearLeftX);
        final int nearOffset = nearLeftY - nearSlope * nearLeftX;
        final int leftSlope = farLeftX - nearLeftX == 0 ? 0 : (farLeftY - nearLeftY) / (farLeftX - nearLeftX);
        final int leftOffset = nearLeftY - leftSlope * nearLeftX;
        final int farSlope = farRightX - farLeftX == 0 ? 0 : (farRightY - farLeftY) / (farRightX - farLeftX);
        final int farOffset = farLeftY - farSlope * farLeftX;
        final int rightSlope = farRightX - nearRightX == 0 ? 0 : (farRightY - nearRightY) / (farRightX - nearRightX);
        final int rightOffset = nearRightY - rightSlope * nearRightX;
        for (int other = 0; other < Game.kartCount; ++other) {
            if (other != this.index && !Game.karts[other].finished) {
                final int nearEdge = nearSlope * Game.karts[other].x + nearOffset;
                final int leftEdge = leftSlope * Game.karts[other].x + leftOffset;
                final int farEdge = farSlope * Game.karts[other].x + farOffset;
                final int rightEdge = rightSlope * Game.karts[other].x + rightOffset;
                if (this.angle > 0 && this.angle < 90) {
                    if (Game.karts[other].y > nearEdge || Game.karts[other].y < farEdge || Game.karts[other].y < leftEdge || Game.karts[other].y > rightEdge) {
                        continue;
                    }
                }
                else if (this.angle > 90 && this.angle < 180) {
                    if (Game.karts[other].y > nearEdge || Game.karts[other].y < farEdge || Game.karts[other].y > leftEdge || Game.karts[other].y < rightEdge) {
                        continue;
                    }
                }
                else if (this.angle > 180 && this.angle < 270) {
                    if (Game.karts[other].y < nearEdge || Game.karts[other].y > farEdge || Game.karts[other].y > leftEdge || Game.karts[other].y < rightEdge) {
                        continue;
                    }
                }
                else if (this.angle > 270 && this.angle < 360) {
                    if (Game.karts[other].y > farEdge || Game.karts[other].y < nearEdge || Game.karts[other].y > rightEdge || Game.karts[other].y < leftEdge) {
                        continue;
                    }
                }
                else if (this.angle == 0) {
                    // With Trig.sin(90) at the full 1024 scale, angle 0 gives leftEdge y - 75,
                    // rightEdge y + 75, nearLeftX x and farLeftX x + 150, so the area is x..x +
                    // 150 by y - 75..y + 75.
                    if (Game.karts[other].y > rightEdge || Game.karts[other].y < leftEdge || Game.karts[other].x > farLeftX || Game.karts[other].x < nearLeftX) {
                        continue;
                    }
                }
                else if (this.angle == 90) {
                    if (Game.karts[other].y > nearEdge || Game.karts[other].y < farEdge || Game.karts[other].x > farRightX || Game.karts[other].x < nearLeftX) {
                        continue;
                    }
                }
                else if (this.angle == 180) {
                    if (Game.karts[other].y > leftEdge || Game.karts[other].y < rightEdge || Game.karts[other].x > nearLeftX || Game.karts[other].x < farLeftX) {
                        continue;
                    }
                }
                else if (this.angle != 270 || Game.karts[other].y > farEdge || Game.karts[other].y < nearEdge || Game.karts[other].x > nearLeftX || Game.karts[other].x < farRightX) {
                    continue;
                }
                // found and nearbyCount rise together, so found is always the next free slot.
                this.nearby[found] = other;
                ++found;
                // Only the last matching kart of each kind is kept as alternateLineRival or racingLineRival.
                if (Game.karts[other].onAlternateLine) {
                    this.alternateLineRival = other;
                }
                else {
                    this.racingLineRival = other;
                }
                ++this.nearbyCount;
            }
        }
    }
    
    /**
     * True when the tile under the kart is in a fixed id set: the ten pairs i, i + 1 for i = 4,
     * 20, 36 ... 148, plus the listed ranges. update takes 40 off speed on such tiles.
     */
    private boolean isOnHazardTile() {
        final short tile = Track.tileAt(this.x, this.y);
        for (int i = 4; i < 149; i += 16) {
            if (tile == i || tile == i + 1) {
                return true;
            }
        }
        return (tile >= 74 && tile <= 79) || (tile >= 90 && tile <= 95) || (tile >= 161 && tile <= 164) || (tile >= 169 && tile <= 207) || (tile >= 212 && tile <= 223) || (tile >= 285 && tile <= 287);
    }
    
    /**
     * Returns 1 plus the number of racers ahead: Game.car first, then every entry of Game.karts. A
     * racer is ahead with a higher lap, or the same lap and a higher checkpoint (sector for the
     * car), or both equal and a smaller distanceToCheckpoint. Comparing with itself never counts,
     * and exact ties don't count, so tied karts share a place. Lap 2, checkpoint 3 against a kart
     * on lap 2, checkpoint 4 adds 1. With kartCount karts plus the car, the largest place is
     * kartCount + 1.
     */
    public final short computeRank() {
        short place = 1;
        if (this.lap < Game.car.lap || (this.lap == Game.car.lap && (this.checkpoint < Game.car.sector || (this.checkpoint == Game.car.sector && this.distanceToCheckpoint() > Game.car.getDistanceToCheckpoint())))) {
            place = 2;
        }
        for (int i = 0; i < Game.kartCount; ++i) {
            if (this.lap < Game.karts[i].lap || (this.lap == Game.karts[i].lap && (this.checkpoint < Game.karts[i].checkpoint || (this.checkpoint == Game.karts[i].checkpoint && this.distanceToCheckpoint() > Game.karts[i].distanceToCheckpoint())))) {
                ++place;
            }
        }
        return place;
    }
    
    /**
     * Runs one tick for this kart. Order matters because each step reads what the previous one
     * set: findNearby before the line choice, targetHeading before the turn, turnRate before
     * angle, and the move before gates, rank, collisions and checkpoints.
     */
    public final void update() {
        // The finished flag stops this block from running twice; Game.lapCount 0 skips it. rank
        // here is still last tick's value.
        if (Game.lapCount != 0 && this.lap > Game.lapCount && !this.finished) {
            this.finished = true;
            final int row = Game.allocateResultSlot(this.rank - 1);
            Game.rankings[row][0] = this.index;
            Game.rankings[row][1] = Game.tick;
        }
        this.active = true;
        this.slowed = false;
        // A hazard tile costs 40 speed per tick, but a racing kart is not left below a third of
        // maxSpeed: maxSpeed 240 floors at 80.
        if (this.isOnHazardTile()) {
            this.speed -= 40;
            if (this.speed < this.maxSpeed / 3 && !this.finished) {
                this.speed = (this.finished ? 0 : (this.maxSpeed / 3));
            }
        }
        this.findNearby();
        chooseHeading: {
            // With no kart ahead, a racing-line kart steers at its next racing point, while an
            // alternate-line kart sets yielding and steers at its next alternate point, so it can
            // rejoin at a later gate.
            if (this.nearbyCount == 0) {
                if (!this.onAlternateLine) {
                    this.targetHeading = GeometryMath.directionDegrees(this.x, this.y, Track.racingLine[this.pathIndex + 2], Track.racingLine[this.pathIndex + 3]);
                    break chooseHeading;
                }
                this.yielding = true;
            }
            else if (!this.onAlternateLine) {
                // A racing-line rival at least as fast as this kart needs no pass.
                if (this.racingLineRival == -1 || Game.karts[this.racingLineRival].speed >= this.speed) {
                    this.targetHeading = GeometryMath.directionDegrees(this.x, this.y, Track.racingLine[this.pathIndex + 2], Track.racingLine[this.pathIndex + 3]);
                    break chooseHeading;
                }
                // Already marked blocked by a passing kart, so it stays behind at the rival's
                // speed, and targetHeading keeps last tick's value.
                if (this.blocked) {
                    this.speed = Game.karts[this.racingLineRival].speed;
                    this.slowed = true;
                    break chooseHeading;
                }
                // Otherwise it moves to the alternate line and marks the racing rival blocked so
                // that kart doesn't switch too; a slower kart already on the alternate line also
                // caps this kart's speed.
                if (this.alternateLineRival != -1) {
                    if (Game.karts[this.alternateLineRival].speed < this.speed) {
                        this.speed = Game.karts[this.alternateLineRival].speed;
                        this.slowed = true;
                        this.onAlternateLine = true;
                        Game.karts[this.racingLineRival].blocked = true;
                        // Compares the directions to the next racing and next alternate points; a
                        // gap over 180 is cut by 180, e.g. 300 becomes 120. A gap over 60 moves
                        // pathIndex one point on, wrapping to -2 at length - 2. Each switching
                        // branch then falls through to aim at the alternate point.
                        int lineAngleGap = Math.abs(GeometryMath.directionDegrees(this.x, this.y, Track.racingLine[this.pathIndex + 2], Track.racingLine[this.pathIndex + 3]) - GeometryMath.directionDegrees(this.x, this.y, Track.alternateLine[this.pathIndex + 2], Track.alternateLine[this.pathIndex + 3]));
                        if (lineAngleGap > 180) {
                            lineAngleGap -= 180;
                        }
                        if (lineAngleGap > 60) {
                            this.pathIndex += 2;
                            if (this.pathIndex == Track.racingLine.length - 2) {
                                this.pathIndex = -2;
                            }
                        }
                    }
                    else {
                        this.onAlternateLine = true;
                        Game.karts[this.racingLineRival].blocked = true;
                        int lineAngleGap = Math.abs(GeometryMath.directionDegrees(this.x, this.y, Track.racingLine[this.pathIndex + 2], Track.racingLine[this.pathIndex + 3]) - GeometryMath.directionDegrees(this.x, this.y, Track.alternateLine[this.pathIndex + 2], Track.alternateLine[this.pathIndex + 3]));
                        if (lineAngleGap > 180) {
                            lineAngleGap -= 180;
                        }
                        if (lineAngleGap > 60) {
                            this.pathIndex += 2;
                            if (this.pathIndex == Track.racingLine.length - 2) {
                                this.pathIndex = -2;
                            }
                        }
                    }
                }
                else {
                    this.onAlternateLine = true;
                    Game.karts[this.racingLineRival].blocked = true;
                    int lineAngleGap = Math.abs(GeometryMath.directionDegrees(this.x, this.y, Track.racingLine[this.pathIndex + 2], Track.racingLine[this.pathIndex + 3]) - GeometryMath.directionDegrees(this.x, this.y, Track.alternateLine[this.pathIndex + 2], Track.alternateLine[this.pathIndex + 3]));
                    if (lineAngleGap > 180) {
                        lineAngleGap -= 180;
                    }
                    if (lineAngleGap > 60) {
                        this.pathIndex += 2;
                        if (this.pathIndex == Track.racingLine.length - 2) {
                            this.pathIndex = -2;
                        }
                    }
                }
            }
            else if (this.alternateLineRival != -1) {
                if (Game.karts[this.alternateLineRival].speed < this.speed) {
                    this.speed = Game.karts[this.alternateLineRival].speed;
                    this.slowed = true;
                }
                else if (this.racingLineRival != -1) {
                    if (Game.karts[this.racingLineRival].speed > this.speed) {
                        this.yielding = true;
                    }
                }
                else {
                    this.yielding = true;
                }
            }
            else if (Game.karts[this.racingLineRival].speed > this.speed) {
                this.yielding = true;
            }
            // Every path that reaches this line steers at the next alternate point.
            this.targetHeading = GeometryMath.directionDegrees(this.x, this.y, Track.alternateLine[this.pathIndex + 2], Track.alternateLine[this.pathIndex + 3]);
        }
        // directionDegrees can return a negative angle; adding 360 turns -90 into 270.
        if (this.targetHeading < 0) {
            this.targetHeading += 360;
        }
        this.turningLeft = false;
        this.turningRight = false;
        chooseTurn: {
            if (this.finished) {
                this.targetHeading = Kart.startHeading;
                this.angle = this.targetHeading;
            }
            else {
                if (this.targetHeading != this.angle) {
                    // Compares the target with the angle after half this tick's turnRate. When
                    // both lie on the same side of 180, the sign of the difference gives the
                    // direction, and an exact match falls through to the snap below.
                    if ((this.targetHeading <= 180 && this.angle + this.turnRate / 2 <= 180) || (this.targetHeading > 180 && this.angle + this.turnRate / 2 > 180)) {
                        if (this.targetHeading > this.angle + this.turnRate / 2) {
                            this.turningLeft = true;
                            this.turningRight = false;
                            break chooseTurn;
                        }
                        if (this.targetHeading < this.angle + this.turnRate / 2) {
                            this.turningLeft = false;
                            this.turningRight = true;
                            break chooseTurn;
                        }
                    }
                    else {
                        // Across 180 the shorter way round wins: target 350 from angle 10 differs
                        // by 340, so the kart turns right through 0; target 200 from angle 100
                        // differs by 100, so it turns left.
                        if ((Math.abs(this.targetHeading - this.angle) <= 180 || this.targetHeading >= 180) && (Math.abs(this.targetHeading - this.angle) >= 180 || this.targetHeading <= 180)) {
                            this.turningLeft = false;
                            this.turningRight = true;
                        }
                        else {
                            this.turningLeft = true;
                            this.turningRight = false;
                        }
                        // When targetHeading and angle sit within half a turn step on opposite sides of
                        // 0/360, the kart snaps straight to targetHeading.
                        if ((this.targetHeading >= Math.abs(this.turnRate / 2) || this.angle <= 360 - Math.abs(this.turnRate / 2)) && (this.targetHeading <= 360 - Math.abs(this.turnRate / 2) || this.angle >= Math.abs(this.turnRate / 2))) {
                            break chooseTurn;
                        }
                    }
                    // Snap: the kart faces the target at once and all turn state is cleared.
                    this.turningLeft = false;
                    this.turningRight = false;
                    this.turnRate = 0;
                    this.frame = 0;
                    this.angle = this.targetHeading;
                }
            }
        }
        // Turning left drops any rightward turnRate to 0 and adds turnStep; with turnStep 6 and
        // turnLimit 18 it goes 6, 12, 18, then holds. frame only changes while more than 10
        // degrees remain.
        if (this.turningLeft) {
            if (Math.abs(this.turnRate) < this.turnLimit) {
                if (this.turnRate < 0) {
                    this.turnRate = 0;
                }
                this.turnRate += this.turnStep;
                if (Math.abs(this.targetHeading - this.angle) > 10) {
                    this.frame = ((this.turnRate > this.turnLimit - 1) ? 5 : 3);
                }
            }
            else if (this.turnRate < 0) {
                if (this.turnRate < 0) {
                    this.turnRate = 0;
                }
                this.turnRate += this.turnStep * 3 / 2;
                if (Math.abs(this.targetHeading - this.angle) > 10) {
                    this.frame = ((Math.abs(this.turnRate) > this.turnLimit - 1) ? ((this.turnRate > 0) ? 5 : 4) : ((this.turnRate != 0) ? ((this.turnRate > 0) ? 3 : 2) : 0));
                }
            }
        }
        else if (this.turningRight) {
            if (Math.abs(this.turnRate) < this.turnLimit) {
                if (this.turnRate > 0) {
                    this.turnRate = 0;
                }
                this.turnRate -= this.turnStep;
                if (Math.abs(this.targetHeading - this.angle) > 10) {
                    this.frame = ((Math.abs(this.turnRate) > this.turnLimit - 1) ? 4 : 2);
                }
            }
            else if (this.turnRate > 0) {
                if (this.turnRate > 0) {
                    this.turnRate = 0;
                }
                this.turnRate -= this.turnStep * 3 / 2;
                if (Math.abs(this.targetHeading - this.angle) > 10) {
                    this.frame = ((Math.abs(this.turnRate) > this.turnLimit - 1) ? ((this.turnRate > 0) ? 5 : 4) : ((this.turnRate != 0) ? ((this.turnRate > 0) ? 3 : 2) : 0));
                }
            }
        }
        else {
            this.turnRate = 0;
            this.frame = 0;
        }
        applyTurn: {
            if (this.turnRate != 0) {
                // A gap over 345 counts as wrapping near 0/360. That gap, or one smaller than the
                // step, makes the kart snap to its targetHeading and stop turning.
                if (Math.abs(this.angle - this.targetHeading) >= Math.abs(this.turnRate) / 2 && Math.abs(this.angle - this.targetHeading) <= 345) {
                    // From angle 100 toward 110 with turnRate 12, angle goes to 106; the remaining
                    // gap of 4 is under 6, so it snaps to 110. angle may leave 0..359 here until
                    // draw folds it back.
                    this.angle += this.turnRate / 2;
                    if (Math.abs(this.angle - this.targetHeading) >= Math.abs(this.turnRate) / 2 && Math.abs(this.angle - this.targetHeading) <= 345) {
                        break applyTurn;
                    }
                }
                this.angle = this.targetHeading;
                this.turningLeft = false;
                this.turningRight = false;
                this.turnRate = 0;
                this.frame = 0;
            }
        }
        if (this.active && !this.slowed && !this.finished) {
            // Gains shrink near the top: with maxSpeed 230 and accelStep 10, speed 100 gains 10,
            // 150 gains 3 and 200 gains 1. At exactly maxSpeed it still gains 1 and is clamped on
            // the next tick.
            this.speed = ((this.speed > this.maxSpeed) ? this.maxSpeed : (this.speed + ((this.speed > this.maxSpeed * 8 / 10) ? 1 : ((this.speed > this.maxSpeed * 6 / 10) ? (this.accelStep / 3) : this.accelStep))));
        }
        // After finishing, speed drops by brakeForce / 2 every fourth tick (10 with the default
        // 20) and becomes 0 once it is 20 or less.
        if (this.finished) {
            --this.coastTimer;
            if (this.coastTimer == 0) {
                this.speed -= this.brakeForce / 2;
                this.coastTimer = 4;
            }
            if (this.speed <= 20) {
                this.speed = 0;
            }
        }
        // speed / 20 is integer division, so speed 230 moves 11 units along the heading per tick.
        this.x += this.speed / 20 * Trig.cos(this.angle) >> 10;
        this.y -= this.speed / 20 * Trig.sin(this.angle) >> 10;
        // With pathIndex -2, the segment runs from the line's last point to point 0.
        if (!this.onAlternateLine) {
            if (this.pathIndex < 0) {
                this.segmentAngle = GeometryMath.directionDegrees(Track.racingLine[Track.racingLine.length - 2], Track.racingLine[Track.racingLine.length - 1], Track.racingLine[this.pathIndex + 2], Track.racingLine[this.pathIndex + 3]);
            }
            else {
                this.segmentAngle = GeometryMath.directionDegrees(Track.racingLine[this.pathIndex], Track.racingLine[this.pathIndex + 1], Track.racingLine[this.pathIndex + 2], Track.racingLine[this.pathIndex + 3]);
            }
        }
        else if (this.pathIndex < 0) {
            this.segmentAngle = GeometryMath.directionDegrees(Track.alternateLine[Track.alternateLine.length - 2], Track.alternateLine[Track.alternateLine.length - 1], Track.alternateLine[this.pathIndex + 2], Track.alternateLine[this.pathIndex + 3]);
        }
        else {
            this.segmentAngle = GeometryMath.directionDegrees(Track.alternateLine[this.pathIndex], Track.alternateLine[this.pathIndex + 1], Track.alternateLine[this.pathIndex + 2], Track.alternateLine[this.pathIndex + 3]);
        }
        if (this.segmentAngle < 0) {
            this.segmentAngle += 360;
        }
        if (this.onAlternateLine) {
            if (GeometryMath.segmentsIntersect(this.x - (50 * Trig.cos(360 - this.angle) >> 10) << 10, this.y - (50 * Trig.sin(360 - this.angle) >> 10) << 10, this.x << 10, this.y << 10, Track.alternateLine[this.pathIndex + 2] - (100 * Trig.sin(this.segmentAngle) >> 10) << 10, Track.alternateLine[this.pathIndex + 3] - (100 * Trig.cos(this.segmentAngle) >> 10) << 10, Track.alternateLine[this.pathIndex + 2] + (100 * Trig.sin(this.segmentAngle) >> 10) << 10, Track.alternateLine[this.pathIndex + 3] + (100 * Trig.cos(this.segmentAngle) >> 10) << 10, null)) {
                this.pathIndex += 2;
                if (this.pathIndex == Track.alternateLine.length - 2) {
                    this.pathIndex = -2;
                }
                // A yielding kart returns to the racing line once the new alternate target is more
                // than 200 greater than its own x or y, and it frees its racing-line rival's
                // blocked flag.
                if (this.onAlternateLine && this.yielding && (Track.alternateLine[this.pathIndex + 2] - this.x > 200 || Track.alternateLine[this.pathIndex + 3] - this.y > 200)) {
                    this.onAlternateLine = false;
                    this.yielding = false;
                    this.slowed = false;
                    if (this.racingLineRival != -1) {
                        Game.karts[this.racingLineRival].blocked = false;
                    }
                }
            }
        }
        else if (GeometryMath.segmentsIntersect(this.x - (50 * Trig.cos(360 - this.angle) >> 10) << 10, this.y - (50 * Trig.sin(360 - this.angle) >> 10) << 10, this.x << 10, this.y << 10, Track.racingLine[this.pathIndex + 2] - (100 * Trig.sin(this.segmentAngle) >> 10) << 10, Track.racingLine[this.pathIndex + 3] - (100 * Trig.cos(this.segmentAngle) >> 10) << 10, Track.racingLine[this.pathIndex + 2] + (100 * Trig.sin(this.segmentAngle) >> 10) << 10, Track.racingLine[this.pathIndex + 3] + (100 * Trig.cos(this.segmentAngle) >> 10) << 10, null)) {
            this.pathIndex += 2;
            if (this.pathIndex == Track.racingLine.length - 2) {
                this.pathIndex = -2;
            }
        }
        // Rank and collision checks use the position after this tick's move.
        this.rank = this.computeRank();
        this.avoidCollisions();
        // The same 50-unit segment behind the kart is tested against the current checkpoint line,
        // taken from the first four ints of the record.
        if (GeometryMath.segmentsIntersect(this.x - (50 * Trig.cos(360 - this.angle) >> 10) << 10, this.y - (50 * Trig.sin(360 - this.angle) >> 10) << 10, this.x << 10, this.y << 10, Track.checkpoints[this.checkpointOffset] << 10, Track.checkpoints[this.checkpointOffset + 1] << 10, Track.checkpoints[this.checkpointOffset + 2] << 10, Track.checkpoints[this.checkpointOffset + 3] << 10, null)) {
            // Reaching the record count means every record has been passed, so this crossing of
            // record 0 closes the lap. With 3 records: the start crossing writes splits[0][0],
            // records 1 and 2 write splits[0][1] and splits[0][2], and the next crossing of record
            // 0 writes splits[1][0] and gives lap 2, checkpoint 1.
            if (this.checkpoint + 1 > Track.checkpoints.length / 5) {
                this.splits[this.lap][0] = Game.tick;
                this.checkpoint = 1;
                ++this.lap;
                // In knockout mode the kart whose rank equals kartCount + 1 is written to
                // Game.eliminated. The karts after its own position in Game.karts (no longer its
                // index once one has gone) shift down one slot and kartCount drops.
                if (Game.knockoutMode && this.rank == Game.kartCount + 1) {
                    // kartCount + 1 is last place because computeRank also counts Game.car;
                    // eliminated is indexed by that place minus one.
                    Game.eliminated[this.rank - 1] = this.index;
                    int position = 0;
                    while (Game.karts[position] != this) {
                        ++position;
                    }
                    for (; position < Game.kartCount - 1; ++position) {
                        Game.karts[position] = Game.karts[position + 1];
                    }
                    --Game.kartCount;
                }
            }
            else {
                this.splits[this.lap - 1][this.checkpoint] = Game.tick;
                ++this.checkpoint;
            }
            // Moves checkpointOffset on by one five-int record, back to 0 when the current record is
            // the last one. For example, with length 15 and checkpointOffset 10, 10 + 4 == 14, so it
            // wraps to 0.
            this.checkpointOffset = ((this.checkpointOffset + 4 == Track.checkpoints.length - 1) ? 0 : (this.checkpointOffset + 5));
        }
    }

    /**
     * Places a kart at x, y facing angle and sets its tuning. Track.checkpoints, Track.racingLine
     * and Game.kartCount must be set first: splits gets 11 lap rows with one column per five-int
     * record, and nearby gets one slot for each other kart. It also overwrites the shared
     * startHeading.
     */
    public Kart(final int x, final int y, final int angle, final Track track, final Game game, final int index, final int carType) {
        this.pathIndex = 0;
        this.checkpointOffset = 0;
        this.lap = 1;
        this.finished = false;
        this.checkpoint = 0;
        this.splits = null;
        this.targetHeading = 0;
        this.accelStep = 10;
        this.maxSpeed = 120;
        this.brakeForce = 20;
        this.turnStep = 6;
        this.turnLimit = 18;
        this.coastTimer = 4;
        this.trail = new long[5][3];
        this.x = x;
        this.y = y;
        this.targetHeading = angle;
        this.angle = angle;
        Kart.startHeading = angle;
        this.track = track;
        this.game = game;
        this.index = index;
        this.carType = carType;
        this.splits = new int[11][Track.checkpoints.length / 5];
        // The starting targetHeading aims at the first racing-line point, since pathIndex is 0.
        this.targetHeading = GeometryMath.directionDegrees(this.x, this.y, Track.racingLine[this.pathIndex + 2], Track.racingLine[this.pathIndex + 3]);
        if (this.targetHeading < 0) {
            this.targetHeading += 360;
        }
        this.nearby = new int[Game.kartCount - 1];
        // Gives each kart its own maxSpeed in place of the 120 above: 200 + (5 - index) * 6 + the
        // Dice.roll(1, 16) result + difficulty * 4. Index 2 at difficulty 1 gives 222 plus the
        // roll, so lower indices start faster.
        this.maxSpeed = 200 + (5 - index) * 6 + Dice.roll(1, 16) + Game.difficulty * 4;
    }
    
    /**
     * Draws the sprite at its screen position; when Game.showTrails is set, it also draws the
     * trail marks and records new ones, so marks are only kept while drawing runs.
     */
    public final void draw(final Graphics graphics) {
        // Folds angle back by one turn, undoing any overflow from update's turning step.
        if (this.angle >= 360) {
            this.angle -= 360;
        }
        else if (this.angle < 0) {
            this.angle += 360;
        }
        // cell is the angle in 15-degree steps, 0..23, matching 24 cells per frame row: angle 100
        // with frame 3 draws shape 6 + 72 = 78.
        final int cell = (this.angle - this.angle % 15) / 15;
        graphics.setClip(0, 0, 360, 360);
        // Resources 1, 2 and 3 hold the kart sprites; resource 0 holds the trail mark.
        switch (this.carType % 3 + 1) {
            case 1: {
                Track.lqaResources[1].drawShape(graphics, cell + this.frame * 24, this.x - Track.scrollX, this.y - Track.scrollY);
                break;
            }
            case 2: {
                Track.lqaResources[2].drawShape(graphics, cell + this.frame * 24, this.x - Track.scrollX, this.y - Track.scrollY);
                break;
            }
            case 3: {
                Track.lqaResources[3].drawShape(graphics, cell + this.frame * 24, this.x - Track.scrollX, this.y - Track.scrollY);
                break;
            }
        }
        if (Game.showTrails) {
            for (short slot = 0; slot < this.trail.length; ++slot) {
                // Only marks less than 420 behind Game.currentTime are drawn, and their age is
                // passed to drawAtTime.
                if (Game.currentTime - this.trail[slot][2] < 420L) {
                    Track.lqaResources[0].drawAtTime(graphics, 5, Game.currentTime - this.trail[slot][2], (int)(this.trail[slot][0] - Track.scrollX), (int)(this.trail[slot][1] - Track.scrollY), false);
                }
            }
            // A mark is written every other frame above speed 40, into one of 5 slots chosen by
            // Game.tick % 5.
            if (Game.tick % 2 == 1 && this.speed > 40) {
                final int[] rearPoint = this.getRearPoint();
                this.trail[Game.tick % 5][0] = rearPoint[0];
                this.trail[Game.tick % 5][1] = rearPoint[1];
                this.trail[Game.tick % 5][2] = Game.currentTime;
            }
        }
    }
    
    /**
     * Returns the midpoint of the rear edge AB of the same box avoidCollisions uses; draw records
     * each new trail mark there.
     */
    private int[] getRearPoint() {
        int sideAngle = 90 - this.angle;
        if (sideAngle >= 360) {
            sideAngle -= 360;
        }
        else if (sideAngle < 0) {
            sideAngle += 360;
        }
        final int length = Track.motoFrameWidth - 10;
        final int width = Track.motoFrameHeight - 5;
        final int cornerAX = this.x - (Trig.cos(this.angle) * length >> 10) / 2 - (width / 2 * Trig.cos(sideAngle) >> 10);
        final int cornerAY = this.y + (Trig.sin(this.angle) * length >> 10) / 2 - (width / 2 * Trig.sin(sideAngle) >> 10);
        final int cornerBX = this.x - (Trig.cos(this.angle) * length >> 10) / 2 + (width / 2 * Trig.cos(sideAngle) >> 10);
        final int cornerBY = this.y + (Trig.sin(this.angle) * length >> 10) / 2 + (width / 2 * Trig.sin(sideAngle) >> 10);
        return new int[]{(cornerAX + cornerBX) / 2, (cornerAY + cornerBY) / 2};
    }
}
