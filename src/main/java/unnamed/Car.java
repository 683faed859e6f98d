/*
 * Simulates one driven vehicle on a scrolling tile track. Each update applies hazard drag,
 * steering and one of two energy models, then turns the heading. It then checks path and
 * checkpoint crossings, pushes off other racers and walls, recomputes rank and scrolls the map.
 * The car stays near a fixed screen anchor while the shared Track scroll and offset fields carry
 * its world motion, so a world position is a screen position plus scroll. Crashes, hazard timeouts
 * and leaving the map in mode 5 all lead to startReset, which respawns from zone records saved
 * when the trouble began. Lap crossings feed recordProgress, which sets static achievement flags
 * shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Car
{
  /**
   * Countdown that gates each brake step. Every brake path pre-decrements it and puts it back to 1
   * once it reaches 0, so with the value 1 braking applies on every call.
   */
  public int brakeTimer = 1;

  /**
   * Has 13 entries, the same count as the achieved and achievedSent flag arrays; nothing in this
   * class reads it.
   */
  public static final short[] ACHIEVEMENT_VALUES = new short[] { 4, 10, 10, 6, 4, 10, 6, 4, 4, 8, 12, 16, 24 };

  /**
   * Screen anchor set in the constructor. After each move the drawn position is this anchor minus
   * the tilt offset.
   */
  public int startX;
  public int startY;

  // Screen position
  public int positionX;
  /**
   * positionX and positionY are screen coordinates. Adding Track.scrollX and scrollY gives world
   * coordinates, and several checks also subtract Track.tileSize.
   */
  public int positionY;

  // Movement state
  public int steerRate;
  /**
   * update adds turn / 2 without wrapping, so the value can briefly leave 0-359 until render or
   * enterCrash folds it back by one 360 step.
   */
  public int heading;        // 0-359 degrees
  /**
   * Acts as speed: applyMotion moves energy / 20 pixels per call along the quantized heading. For
   * example, 280 gives 14 pixels, and any value under 20 adds nothing from this term.
   */
  public int energy = 0;
  /**
   * In update, 0 takes the player-controlled energy path and any other value takes the gear-gated
   * path; gear only matters outside transmission 0.
   */
  public int transmission;

  // Vehicle physics constants
  public int accel = 7;
  /**
   * Energy gains use accel and braking removes brakeRate, which brakeHard doubles. Steering moves
   * steerRate by steerStep up to plus or minus maxSteerRate.
   */
  public int brakeRate = 10;
  /**
   * Ceiling for transmission 0. The hazard floor is a third of it (93), and the 60, 80 and 90
   * percent tiers in update fall at 168, 224 and 252.
   */
  public int maxEnergy = 280;
  public int steerStep = 3;
  /**
   * With steerStep 3, seven steps from 0 reach 21, which exceeds maxSteerRate - 1 and switches the
   * sprite row to full lock.
   */
  public int maxSteerRate = 21;

  // Energy-based gear gates
  public static final int[] RPM_TABLE = new int[]
  {
    0, 130, 180, 230, 270, 290, 300
  };
  /**
   * Index into RPM_TABLE. shiftUp caps it at 6, the last entry, and shiftDown stops at 0.
   */
  public int gear;

  /**
   * At full lock, drift changes by 2 / driftDivisor per update. With the default 1 it moves in
   * steps of 2 until its magnitude reaches 6, and a divisor of 3 or more makes the step 0.
   */
  public int driftDivisor = 1;
  /**
   * Signed: it goes negative while left is held at full lock and positive while right is held. It
   * drops to 0 whenever neither direction is held.
   */
  public int drift;
  /**
   * Sprite row that render uses as turnState * 24 + frame. Value 1 is the handbrake state, and
   * rows 4 and 5 also bleed energy in update.
   */
  public int turnState;
  /**
   * Set to 20 on entering turnState 1 and back to 0 on leaving it; it is added to the energy
   * gains.
   */
  public int boost;

  // Track progress
  public int checkpointIndex = 0;
  public int lap = 1;
  /**
   * Counts checkpoint crossings within a lap. It starts at 0, so the first crossing gives 1, and
   * the crossing after the last checkpoint wraps it to 1 and adds a lap.
   */
  public int sector = 0;

  /**
   * Cleared at each update and set only on the crossing that ends the race, so it stays true until
   * the next update.
   */
  public boolean raceOver = false;
  public boolean finished = false;
  /**
   * Game.tick of the most recent lap or flagged checkpoint crossing.
   */
  public int lastTick = 0;

  // Race ranking
  public short rank;
  /**
   * rank is recomputed every update, while lastRank is refreshed only every 20 ticks, so the stats
   * gain is measured over that window.
   */
  public short lastRank;
  /**
   * Index of the last path point crossed. It is always even, pointing at an x entry in
   * Track.pathPoints.
   */
  public int pathIndex = 0;
  /**
   * Holds Game.tick of the last crossing that went backward along the path, and 0 after a forward
   * one.
   */
  public int penalty = 0;
  /**
   * Input flags read by update and the movement helpers. Crashes and respawns clear them.
   */
  public boolean turningLeft;
  public boolean turningRight;
  public boolean accelerating;
  public boolean braking;
  public boolean handbrake;

  private Game game;
  private Track track;
  /**
   * onHazard is the raw tile test of the current update. hazardActive stays set from entry until
   * the hazard timer resets the car, or until the car leaves while not resetting.
   */
  public boolean onHazard = false;
  public boolean hazardActive = false;
  /**
   * Ring of 10 (x, y, time) entries in world coordinates minus tileSize. render writes slot tick %
   * 10 only on odd ticks, so only the odd slots ever fill.
   */
  public long[][] hazardTrail = new long[10][3];
  /**
   * Ring of 5 slots using the same x, y, time layout as hazardTrail.
   */
  public long[][] skidMarks = new long[5][3];
  /**
   * Game.tick deadline: 20 ticks after entering a hazard, or 15 after a reset starts.
   */
  public int timeout = 0;
  /**
   * True from startReset until checkHazard sees the timeout pass while off a hazard; render blinks
   * the sprite during this time.
   */
  public boolean resetting = false;
  /**
   * Cycles 0-9 once per render. While resetting, the sprite is drawn only for values 6-9.
   */
  public int frame;
  /**
   * Zone indices under the four corners, captured when trouble starts. respawn reads it, so it
   * must be set before any startReset.
   */
  private int[] savedZones;
  /**
   * Set by detectWalls and cleared at the end of each handleWallContact, so it only lives within
   * one call.
   */
  private boolean nearWall = false;
  private short scannedObject;
  /**
   * Record index of the last object scanned, which is the object that was hit when detectWalls
   * found contact.
   */
  private int wallRecordIndex;
  public boolean crashed = false;
  /**
   * Static, so every Car shares it. render compares Game.currentTime against it to run the
   * 2300-unit crash animation.
   */
  private static long crashTime;
  /**
   * Crash animation row that enterCrash picks from the heading quadrant.
   */
  private int facing;
  /**
   * Set by a crash while achievements are enabled; it blocks flag 4 at the next lap.
   */
  private boolean crashedThisLap = false;
  /**
   * Baseline for positions gained in recordProgress; kartCount + 1 is last place once the other
   * racers are counted.
   */
  private int startingRank;
  /**
   * Static flags shared across instances and cleared only by reset.
   */
  public static boolean[] achieved = new boolean[13];
  /**
   * Marks flags already reported. recordProgress sets it for every flag already achieved before
   * evaluating new ones.
   */
  public static boolean[] achievedSent = new boolean[13];
  public static int frameCounter;
  /** Race ticks before the red wheel shows beside the speed gauge; the countdown ends at tick 60. */
  public static int graceTicks = 60;

  // Movement state
  public boolean firstMove = true;
  /**
   * Screen offset of the car from its anchor, kept within plus or minus 90 by applyMotion. Because
   * the drawn position subtracts it, the view leads the car in the direction of travel.
   */
  public int tiltX = 0;
  public int tiltY = 0;

  // -------------------------------------------------------------------------
  // Constructor
  // -------------------------------------------------------------------------

  /**
   * @param x Initial screen X
   * @param y Initial screen Y
   * @param heading Initial heading (0-359)
   */
  public Car(int x, int y, int heading, Track track, Game game)
  {
    // The anchor and the drawn position start equal, with zero tilt.
    this.startX = x;
    this.positionX = x;

    this.startY = y;
    this.positionY = y;

    this.heading = heading;
    this.track = track;
    this.game = game;
    startingRank = Game.kartCount + 1;
    // Starting at the last path point means the first crossing of point 0 counts as a forward wrap
    // and leaves penalty at 0.
    pathIndex = Track.pathPoints.length - 2;
  }

  // -------------------------------------------------------------------------
  // State management
  // -------------------------------------------------------------------------

  public final void reset()
  {
    // Clears every achievement flag and the per-race baselines; position, energy and lap counters
    // are left as they are.
    for (int i = 0; i < Car.achieved.length; ++i)
    {
      Car.achieved[i] = false;
      Car.achievedSent[i] = false;
    }

    this.crashedThisLap = false;
    this.startingRank = Game.kartCount + 1;
  }

  // -------------------------------------------------------------------------
  // Movement physics
  // -------------------------------------------------------------------------

  private void applyMotion()
  {
    // Motion is built in fixed point with 10 fractional bits. Trig results shifted right by 10
    // become pixels, and dx and dy stay scaled until they are added to the shifted scroll values.
    int dx = 0;
    int dy = 0;
    // Quantizing to 15 degrees keeps the movement direction in step with the 24 sprite frames
    // render picks by the same rounding; for example, 37 becomes 30.
    int angle = this.heading - this.heading % 15;

    // In the mostly horizontal bands the X tilt grows toward plus or minus 90, and the same amount
    // is added to dx. The view shifts ahead while positionX + scrollX changes only by the speed
    // term. The diagonal bands below ease the tilt back toward 0 with a matching opposite scroll.
    if (this.heading > 315 || this.heading < 45)
    {
      if (this.tiltX < 90)
      {
        this.tiltX += 5 * Trig.cos(angle) >> 10;
        if (this.tiltX > 90)
        {
          this.tiltX = 90;
        }

        dx += 5 * Trig.cos(angle);
      }
    }
    else if (this.heading > 135 && this.heading < 225)
    {
      if (this.tiltX > -90)
      {
        this.tiltX += 5 * Trig.cos(angle) >> 10;
        if (this.tiltX < -90)
        {
          this.tiltX = -90;
        }

        dx += 5 * Trig.cos(angle);
      }
    }
    else if (this.heading >= 270 && this.heading <= 315 || this.heading <= 90 && this.heading >= 45)
    {
      // Near the diagonals the tilt relaxes, shrinking a positive tilt or growing a negative one,
      // and clamps at 0 so it never crosses sides.
      if (this.tiltX > 0)
      {
        this.tiltX -= 5 * Trig.cos(angle) >> 10;
        if (this.tiltX < 0)
        {
          this.tiltX = 0;
        }

        dx -= 5 * Trig.cos(angle);
      }
      else if (this.tiltX < 0)
      {
        this.tiltX += 5 * Trig.cos(angle) >> 10;
        if (this.tiltX > 0)
        {
          this.tiltX = 0;
        }

        dx += 5 * Trig.cos(angle);
      }
    }
    else if (this.heading >= 90 && this.heading <= 135 || this.heading <= 270 && this.heading >= 225)
    {
      if (this.tiltX < 0)
      {
        this.tiltX -= 5 * Trig.cos(angle) >> 10;
        if (this.tiltX > 0)
        {
          this.tiltX = 0;
        }

        dx -= 5 * Trig.cos(angle);
      }
      else if (this.tiltX > 0)
      {
        this.tiltX += 5 * Trig.cos(angle) >> 10;
        if (this.tiltX < 0)
        {
          this.tiltX = 0;
        }

        dx += 5 * Trig.cos(angle);
      }
    }

    // The Y tilt follows the same scheme with the screen y axis pointing down, hence the negated
    // sine.
    if (this.heading > 225 && this.heading < 315)
    {
      if (this.tiltY < 90)
      {
        this.tiltY += -(5 * Trig.sin(angle) >> 10);
        if (this.tiltY > 90)
        {
          this.tiltY = 90;
        }

        dy += -(5 * Trig.sin(angle));
      }
    }
    else if (this.heading > 45 && this.heading < 135)
    {
      if (this.tiltY > -90)
      {
        this.tiltY += -(5 * Trig.sin(angle) >> 10);
        if (this.tiltY < -90)
        {
          this.tiltY = -90;
        }

        dy += -(5 * Trig.sin(angle));
      }
    }
    else if (this.heading >= 180 && this.heading <= 225 || this.heading <= 360 && this.heading >= 315)
    {
      if (this.tiltY > 0)
      {
        this.tiltY -= -(5 * Trig.sin(angle) >> 10);
        if (this.tiltY < 0)
        {
          this.tiltY = 0;
        }

        dy -= -(5 * Trig.sin(angle));
      }
      else if (this.tiltY < 0)
      {
        this.tiltY += -(5 * Trig.sin(angle) >> 10);
        if (this.tiltY > 0)
        {
          this.tiltY = 0;
        }

        dy += -(5 * Trig.sin(angle));
      }
    }
    else if (this.heading >= 0 && this.heading <= 45 || this.heading <= 180 && this.heading >= 135)
    {
      if (this.tiltY < 0)
      {
        this.tiltY -= -(5 * Trig.sin(angle) >> 10);
        if (this.tiltY > 0)
        {
          this.tiltY = 0;
        }

        dy -= -(5 * Trig.sin(angle));
      }
      else if (this.tiltY > 0)
      {
        this.tiltY += -(5 * Trig.sin(angle) >> 10);
        if (this.tiltY < 0)
        {
          this.tiltY = 0;
        }

        dy += -(5 * Trig.sin(angle));
      }
    }

    // Speed term: with energy 100 and a full-scale cosine at heading 0, this adds 5 * 1024 to dx,
    // so scrollX grows by 5 pixels.
    dx += this.energy / 20 * Trig.cos(angle);
    dy += -(this.energy / 20 * Trig.sin(angle));
    // Shifting the short scroll value up 10 bits, adding the scaled step and shifting back gives
    // the new whole-pixel scroll and drops the fraction. Scroll and the in-tile offset move
    // together.
    Track.scrollX = (short)((Track.scrollX << 10) + dx >> 10);
    Track.offsetX = (short)((Track.offsetX << 10) + dx >> 10);
    Track.scrollY = (short)((Track.scrollY << 10) + dy >> 10);
    Track.offsetY = (short)((Track.offsetY << 10) + dy >> 10);

    // The map cannot scroll past its top or left edge. The overshoot goes into the tilt instead,
    // so the car itself moves on screen, capped at 90 plus the negative scroll; for example, a
    // scroll of -4 adds 4 with a cap of 86. The camera tile and offset reset to 0.
    if (Track.scrollY < 0)
    {
      this.tiltY -= Track.scrollY;
      if (this.tiltY > Track.scrollY + 90)
      {
        this.tiltY = Track.scrollY + 90;
      }

      Track.scrollY = 0;
      Track.cameraTileY = 0;
      Track.offsetY = 0;
    }

    if (Track.scrollX < 0)
    {
      this.tiltX -= Track.scrollX;
      if (this.tiltX > Track.scrollX + 90)
      {
        this.tiltX = Track.scrollX + 90;
      }

      Track.scrollX = 0;
      Track.cameraTileX = 0;
      Track.offsetX = 0;
    }

    // Each loop pass redraws one tile row or column per tileSize of offset, so even a step larger
    // than a tile ends with the offset inside [0, tileSize).
    if (Track.offsetY < 0)
    {
      while (Track.offsetY < 0)
      {
        Track.scrollMapUp();
        Track.offsetY += Track.tileSize;
      }
    }
    else if (Track.offsetY >= Track.tileSize)
    {
      while (Track.offsetY >= Track.tileSize)
      {
        Track.scrollMapDown();
        Track.offsetY -= Track.tileSize;
      }
    }

    if (Track.offsetX < 0)
    {
      while (Track.offsetX < 0)
      {
        Track.scrollMapLeft();
        Track.offsetX += Track.tileSize;
      }
    }
    else if (Track.offsetX >= Track.tileSize)
    {
      while (Track.offsetX >= Track.tileSize)
      {
        Track.scrollMapRight();
        Track.offsetX -= Track.tileSize;
      }
    }
  }

  /**
   * Corner order: 0 and 1 sit at the +sin / -cos end of the car body, 2 and 3 at the other end,
   * with even corners on the minus-width side. getWorldPoint and the collision code depend on
   * this order.
   */
  private int[][] getCorners()
  {
    int[][] corners = new int[4][2];
    int perpendicular;

    // Folds 90 - heading into 0-359; for example, heading 120 gives -30, which folds to 330.
    if ((perpendicular = 90 - this.heading) >= 360)
    {
      perpendicular -= 360;
    }
    else if (perpendicular < 0)
    {
      perpendicular += 360;
    }

    // Each corner is the position plus or minus half motoFrameWidth along the heading and half
    // motoFrameHeight along the perpendicular, in screen coordinates.
    corners[0][0] = this.positionX - (Trig.cos(this.heading) * Track.motoFrameWidth >> 10) / 2 - (Track.motoFrameHeight / 2 * Trig.cos(perpendicular) >> 10);
    corners[0][1] = this.positionY + (Trig.sin(this.heading) * Track.motoFrameWidth >> 10) / 2 - (Track.motoFrameHeight / 2 * Trig.sin(perpendicular) >> 10);
    corners[1][0] = this.positionX - (Trig.cos(this.heading) * Track.motoFrameWidth >> 10) / 2 + (Track.motoFrameHeight / 2 * Trig.cos(perpendicular) >> 10);
    corners[1][1] = this.positionY + (Trig.sin(this.heading) * Track.motoFrameWidth >> 10) / 2 + (Track.motoFrameHeight / 2 * Trig.sin(perpendicular) >> 10);
    corners[2][0] = this.positionX + (Trig.cos(this.heading) * Track.motoFrameWidth >> 10) / 2 - (Track.motoFrameHeight / 2 * Trig.cos(perpendicular) >> 10);
    corners[2][1] = this.positionY - (Trig.sin(this.heading) * Track.motoFrameWidth >> 10) / 2 - (Track.motoFrameHeight / 2 * Trig.sin(perpendicular) >> 10);
    corners[3][0] = this.positionX + (Trig.cos(this.heading) * Track.motoFrameWidth >> 10) / 2 + (Track.motoFrameHeight / 2 * Trig.cos(perpendicular) >> 10);
    corners[3][1] = this.positionY - (Trig.sin(this.heading) * Track.motoFrameWidth >> 10) / 2 + (Track.motoFrameHeight / 2 * Trig.sin(perpendicular) >> 10);
    return corners;
  }

  // -------------------------------------------------------------------------
  // Per-frame update
  // -------------------------------------------------------------------------

  /**
   * Main physics update: drivetrain, steering, friction, drift accumulation,
   * checkpoint detection, and ranking.
   */
  public final void update()
  {
    boolean onHazardTile = false;

    // checkHazard also runs the hazard and reset timers, so it must run first in each update.
    if (this.checkHazard())
    {
      onHazardTile = true;
      // A hazard drains energy but never below a third of the current ceiling: maxEnergy / 3 = 93
      // with transmission 0, or RPM_TABLE[gear] / 3 with transmission 1.
      if (this.energy != 0)
      {
        this.energy -= 2;
        if (this.transmission == 0)
        {
          if (this.energy < this.maxEnergy / 3)
          {
            this.energy = this.maxEnergy / 3;
          }
        }
        else if (this.transmission == 1 && this.energy < RPM_TABLE[this.gear] / 3)
        {
          this.energy = RPM_TABLE[this.gear] / 3;
        }
      }
    }

    // Steering only changes while moving and not crashed; otherwise steerRate and turnState keep
    // their values.
    if (this.energy != 0 && !this.crashed)
    {
      // Holding the handbrake while going straight enters turnState 1 with a boost of 20. Any
      // other case leaves that state first.
      if (this.handbrake && this.steerRate == 0 && !this.braking && !onHazardTile)
      {
        this.turnState = 1;
        this.boost = 20;
      }
      else
      {
        if (this.turnState == 1)
        {
          this.turnState = 0;
          this.boost = 0;
        }

        // steerRate is signed, with left positive and right negative.
        // turnState picks the sprite row: 2 and 3 are turning, 4 and 5 are full lock at maxSteerRate -
        // 1 or more.
        if (this.turningLeft)
        {
          // From neutral or while already turning left, each update adds steerStep. For example,
          // 18 + 3 = 21 exceeds 20 and gives the full-lock row.
          if (this.steerRate >= 0 && Math.abs(this.steerRate) < this.maxSteerRate)
          {
            if ((this.steerRate += this.steerStep) > this.maxSteerRate - 1)
            {
              this.turnState = 5;
            }
            else
            {
              this.turnState = 3;
            }
          }
          else if (this.steerRate < 0)
          {
            // While still steered right, pressing left unwinds by steerStep and picks the row from
            // the new sign and magnitude.
            this.steerRate += this.steerStep;
            if (Math.abs(this.steerRate) > this.maxSteerRate - 1)
            {
              if (this.steerRate > 0)
              {
                this.turnState = 5;
              }
              else
              {
                this.turnState = 4;
              }
            }
            else if (this.steerRate == 0)
            {
              this.turnState = 0;
            }
            else if (this.steerRate > 0)
            {
              this.turnState = 3;
            }
            else
            {
              this.turnState = 2;
            }
          }
          else if (Math.abs(this.steerRate) == this.maxSteerRate && Math.abs(this.drift) < 6)
          {
            // Holding on at full lock builds drift, stopping once its magnitude reaches 6: 0, -2,
            // -4, -6.
            this.drift -= 2 / this.driftDivisor;
          }
        }
        else if (this.turningRight)
        {
          // Mirror of the left branch, with steerStep subtracted.
          if (this.steerRate <= 0 && Math.abs(this.steerRate) < this.maxSteerRate)
          {
            if (Math.abs(this.steerRate -= this.steerStep) > this.maxSteerRate - 1)
            {
              this.turnState = 4;
            }
            else
            {
              this.turnState = 2;
            }
          }
          else if (this.steerRate > 0)
          {
            this.steerRate -= this.steerStep;
            if (Math.abs(this.steerRate) > this.maxSteerRate - 1)
            {
              if (this.steerRate > 0)
              {
                this.turnState = 5;
              }
              else
              {
                this.turnState = 4;
              }
            }
            else if (this.steerRate == 0)
            {
              this.turnState = 0;
            }
            else if (this.steerRate > 0)
            {
              this.turnState = 3;
            }
            else
            {
              this.turnState = 2;
            }
          }
          else if (Math.abs(this.steerRate) == this.maxSteerRate)
          {
            if (Math.abs(this.drift) < 6)
            {
              this.drift += 2 / this.driftDivisor;
            }
          }
        }
        else
        {
          // With no direction held, steerRate returns toward 0 by steerStep and snaps to 0 when
          // within one step; drift is dropped.
          if (this.steerRate > 0)
          {
            if (Math.abs(this.steerRate) > this.steerStep)
            {
              this.steerRate -= this.steerStep;
              this.turnState = 3;
            }
            else
            {
              this.steerRate = 0;
              this.turnState = 0;
            }
          }
          else if (this.steerRate < 0)
          {
            if (Math.abs(this.steerRate) > this.steerStep)
            {
              this.steerRate += this.steerStep;
              this.turnState = 2;
            }
            else
            {
              this.steerRate = 0;
              this.turnState = 0;
            }
          }

          this.drift = 0;
        }

        // Rates under 6 in magnitude always show the straight row, overriding the rows set above;
        // for example, 3 after one step shows row 0.
        if (this.steerRate < 6 && this.steerRate > -6)
        {
          this.turnState = 0;
        }
      }
    }

    // Full lock bleeds 1/60 of energy per update; for example, 240 loses 4, and below 60 it loses
    // nothing.
    if (this.turnState == 5 || this.turnState == 4)
    {
      this.energy -= this.energy / 60;
    }

    // Transmission 0: energy only rises while accelerating in a straight line off hazards, in ever
    // smaller steps as it nears maxEnergy.
    if (this.transmission == 0)
    {
      if (this.firstMove)
      {
        this.firstMove = false;
        Sound.play(1, 1);
      }

      if (this.accelerating && !onHazardTile && !this.turningLeft && !this.turningRight)
      {
        // With maxEnergy 280, energy up to 168 gains accel + boost (7 with no boost) and 169-224
        // gains 2 + boost. The range 225-252 gains 1 unless the handbrake is on, 253-280 gains 1
        // every second tick, and above 280 it gains one every fifth tick.
        if (this.energy > this.maxEnergy)
        {
          if (Game.tick % 5 == 0)
          {
            ++this.energy;
          }
        }
        else if (this.energy > this.maxEnergy * 9 / 10)
        {
          if (Game.tick % 2 == 0)
          {
            ++this.energy;
          }
        }
        else if (this.energy > this.maxEnergy * 8 / 10)
        {
          if (!this.handbrake)
          {
            ++this.energy;
          }
        }
        else if (this.energy > this.maxEnergy * 6 / 10)
        {
          if (this.handbrake)
          {
            ++this.energy;
          }
          else
          {
            this.energy += this.accel / 3 + this.boost;
          }
        }
        else
        {
          this.energy += this.accel + this.boost;
        }
      }
      else if (this.braking && --this.brakeTimer == 0)
      {
        // Braking never drops energy below 60 with transmission 0, so the car keeps moving.
        this.energy -= this.brakeRate;
        if (this.energy < 60)
        {
          this.energy = 60;
        }

        this.brakeTimer = 1;
      }
    }
    else
    {
      // Gear 0 or energy above the gate only creeps up 1 every 5 ticks. The pull-back further
      // down then holds energy near the gate.
      if (this.gear == 0 || this.energy > RPM_TABLE[this.gear])
      {
        if (Game.tick % 5 == 0)
        {
          ++this.energy;
        }
      }
      else if (this.gear > 1 && this.energy < RPM_TABLE[this.gear] / 2)
      {
        // In gears 2 and up, energy below half the gate gains only 1 per update; for example, gear
        // 3 below 115.
        ++this.energy;
      }
      else if (!this.handbrake && this.energy > this.maxEnergy * 9 / 10)
      {
        // This tier needs energy above 252 while at or under the gate, which only gears 5 and 6,
        // with gates 290 and 300, allow.
        if (Game.tick % 2 == 0)
        {
          ++this.energy;
        }
      }
      else if (!this.handbrake && this.energy > RPM_TABLE[this.gear] * 8 / 10)
      {
        // Within the top fifth below the gate, energy gains 1; for example, 185-230 in gear 3.
        this.energy += 1;
      }
      else if (this.handbrake)
      {
        this.energy += 1;
      }
      else
      {
        // Otherwise energy gains the full accel; for example, gear 1 from 0 climbs 7 per update
        // toward 130.
        this.energy += this.accel;
      }

      // The handbrake boost applies only below 168.
      if (this.handbrake && this.energy < this.maxEnergy * 6 / 10)
      {
        this.energy += this.boost;
      }

      // Gear 0 has gate 0, so any energy of 3 or more loses accel, and the floor below then zeroes
      // anything under 7. A 1 gained on a fifth tick is cleared at once, so the car does not move
      // in gear 0.
      if (this.gear == 0)
      {
        if (this.energy >= RPM_TABLE[this.gear] + this.accel / 2)
        {
          this.energy -= this.accel;
        }
      }
      else if (this.energy >= RPM_TABLE[this.gear] + this.accel / 2)
      {
        // Once past the gate by at least accel / 2, a tenth of the excess is removed; for example,
        // gear 3 at 240 loses 1. An excess of 3 to 9 loses nothing here.
        this.energy -= (this.energy - RPM_TABLE[this.gear]) / 10;
      }

      // In this path, energy under accel drops to 0.
      if (this.energy < this.accel)
      {
        this.energy = 0;
      }
    }

    // Heading turns only while moving, and not while the held direction opposes the sign of
    // steerRate, so counter-steering first unwinds the rate without turning.
    if (this.energy != 0 && this.steerRate != 0 && (this.steerRate < 0 || !this.turningRight) && (this.steerRate > 0 || !this.turningLeft))
    {
      int turn;

      // Rates up to half the maximum (10) turn directly, and larger ones use 12 with their sign.
      // After halving, heading changes by at most 6 degrees per update; for example, 9 turns by 4.
      if (Math.abs(this.steerRate) <= this.maxSteerRate / 2)
      {
        turn = this.steerRate;
      }
      else
      {
        turn = Math.abs(this.steerRate) / this.steerRate * 12;
      }

      this.heading += turn / 2;
    }

    // Path tracking is skipped while resetting or crashed.
    if (!this.resetting && !this.crashed)
    {
      for (int point = 0; point < Track.pathPoints.length; point += 2)
      {
        short pointX = Track.pathPoints[point];
        short pointY = Track.pathPoints[point + 1];

        // Only path points inside the 360-pixel view, widened by viewMargin on each side, are
        // tested.
        if (pointX > Track.scrollX - Track.viewMargin && pointX < Track.scrollX + 360 + Track.viewMargin && pointY > Track.scrollY - Track.viewMargin && pointY < Track.scrollY + 360 + Track.viewMargin)
        {
          long prevX;
          int prevEnd;
          int segmentAngle;

          // Point 0 uses the last point as its predecessor, closing the loop.
          if (point == 0)
          {
            prevX = Track.pathPoints[Track.pathPoints.length - 2];
            prevEnd = Track.pathPoints.length;
          }
          else
          {
            prevX = Track.pathPoints[point - 2];
            prevEnd = point;
          }

          // Negative angles from directionDegrees are folded into 0-359.
          if ((segmentAngle = GeometryMath.directionDegrees(prevX, Track.pathPoints[prevEnd - 1], Track.pathPoints[point], Track.pathPoints[point + 1])) < 0)
          {
            segmentAngle += 360;
          }

          // Crossing the perpendicular through a path point advances the path index
          if (GeometryMath.segmentsIntersect(
                this.positionX + Track.scrollX - Track.tileSize - (25 * Trig.cos(360 - this.heading) >> 10) << 10,
                this.positionY + Track.scrollY - Track.tileSize - (25 * Trig.sin(360 - this.heading) >> 10) << 10,
                this.positionX + Track.scrollX - Track.tileSize + (25 * Trig.cos(360 - this.heading) >> 10) << 10,
                this.positionY + Track.scrollY - Track.tileSize + (25 * Trig.sin(360 - this.heading) >> 10) << 10,
                Track.pathPoints[point] - (120 * Trig.sin(segmentAngle) >> 10) << 10,
                Track.pathPoints[point + 1] - (120 * Trig.cos(segmentAngle) >> 10) << 10,
                Track.pathPoints[point] + (120 * Trig.sin(segmentAngle) >> 10) << 10,
                Track.pathPoints[point + 1] + (120 * Trig.cos(segmentAngle) >> 10) << 10,
                null) && point != this.pathIndex)
          {
            // A step to a higher index is backward only when going from point 0 to the last point.
            // A step to a lower index is backward unless it is the wrap from the last point to 0.
            // Backward steps store the tick and forward steps clear it.
            if (point > this.pathIndex)
            {
              this.penalty = this.pathIndex != 0 || point != Track.pathPoints.length - 2 ? 0 : Game.tick;
            }
            else if (point < this.pathIndex)
            {
              this.penalty = this.pathIndex == Track.pathPoints.length - 2 && point == 0 ? 0 : Game.tick;
            }

            this.pathIndex = point;
          }
        }
      }
    }

    // Opponent pushes and wall contact run before rank and motion, so their scroll changes and
    // crashes take effect in this same update.
    this.resolveRacerCollisions();
    this.handleWallContact();
    this.rank = this.getRank();

    // Every 20 ticks, the positions gained since the last sample are added to several Game.stats
    // counters; index 2 receives the gain twice. For example, going from 5th to 3rd adds 2 to the
    // others and 4 to index 2.
    if (Game.tick % 20 == 0)
    {
      if (this.rank < this.lastRank)
      {
        Game.stats[0] += this.lastRank - this.rank;
        Game.stats[1] += this.lastRank - this.rank;
        Game.stats[2] += this.lastRank - this.rank;
        Game.stats[2] += this.lastRank - this.rank;
        Game.stats[3] += this.lastRank - this.rank;
        Game.stats[5] += this.lastRank - this.rank;
      }

      this.lastRank = this.rank;
    }

    // Motion runs only with energy, and the drawn position is then re-derived from the anchor and
    // the updated tilt.
    if (this.energy != 0)
    {
      this.applyMotion();
      this.positionX = this.startX - this.tiltX;
      this.positionY = this.startY - this.tiltY;
    }

    // In game mode 5, passing world y 4300 resets the car from the zones under its current
    // corners.
    if (Game.gameMode == 5 && this.positionY + Track.scrollY > 4300)
    {
      this.savedZones = this.getCornerZones();
      this.startReset();
    }

    this.raceOver = false;

    // The car's line runs 25 pixels either way along the heading, in world coordinates offset by
    // tileSize. The checkpoint line is the current group of five entries: x1, y1, x2, y2 and a
    // flag.
    if (GeometryMath.segmentsIntersect(
          this.positionX + Track.scrollX - Track.tileSize - (25 * Trig.cos(360 - this.heading) >> 10) << 10,
          this.positionY + Track.scrollY - Track.tileSize - (25 * Trig.sin(360 - this.heading) >> 10) << 10,
          this.positionX + Track.scrollX - Track.tileSize + (25 * Trig.cos(360 - this.heading) >> 10) << 10,
          this.positionY + Track.scrollY - Track.tileSize + (25 * Trig.sin(360 - this.heading) >> 10) << 10,
          Track.checkpoints[this.checkpointIndex] << 10,
          Track.checkpoints[this.checkpointIndex + 1] << 10,
          Track.checkpoints[this.checkpointIndex + 2] << 10,
          Track.checkpoints[this.checkpointIndex + 3] << 10,
          null))
    {
      ++this.sector;
      // With four checkpoints (20 entries), crossings take sector from 1 to 4. The next crossing
      // of the first checkpoint gives 5, which wraps to 1 and adds a lap.
      if (this.sector > Track.checkpoints.length / 5)
      {
        this.sector = 1;
        ++this.lap;
        if (Game.achievementsEnabled)
        {
          this.recordProgress(true);
        }

        this.finished = true;
        this.lastTick = Game.tick;

        // These checks use Game.car rather than this. The race ends past lapCount laps when
        // lapCount is nonzero, in knockout when that car is last or leads a single opponent, and
        // in time trial once time has run out.
        if ((Game.lapCount != 0 && Game.car.lap > Game.lapCount)
            || (Game.knockoutMode && (Game.car.rank == Game.kartCount + 1 || Game.car.rank == 1 && Game.kartCount == 1))
            || (Game.timeTrial && Game.timeLeft <= 0))
        {
          this.raceOver = true;

          // The finish row comes from allocateResultSlot, keyed by rank - 1, and gets -1 and the
          // finishing tick.
          int row = Game.allocateResultSlot(this.rank - 1);
          Game.rankings[row][0] = -1;
          Game.rankings[row][1] = Game.tick;
        }

        Sound.play(2, 1);
      }
      else if (Track.checkpoints[this.checkpointIndex + 4] == 1 && (this.sector != 1 || this.lap != 1))
      {
        // Checkpoints flagged 1 record progress mid-lap, except on the race's first crossing,
        // where sector is 1 on lap 1.
        if (Game.achievementsEnabled)
        {
          this.recordProgress(false);
        }

        this.finished = true;
        this.lastTick = Game.tick;
        Sound.play(3, 1);
      }

      // The index steps by 5 and wraps to 0 after the group whose flag entry is the array's last.
      if (this.checkpointIndex + 4 == Track.checkpoints.length - 1)
      {
        this.checkpointIndex = 0;
      }
      else
      {
        this.checkpointIndex += 5;
      }
    }
  }

  /**
   * Turns race state into achievement flags; update passes true on each lap and false on flagged
   * checkpoints. Every flag already set is first marked sent, so only flags newly set in this call
   * stay unsent.
   */
  public final void recordProgress(boolean lapCompleted)
  {
    for (int i = 0; i < Car.achieved.length; ++i)
    {
      if (Car.achieved[i])
      {
        Car.achievedSent[i] = true;
      }
    }

    // Positions gained against startingRank: 2 sets flag 0, and 3 to 5 set flag 1. startingRank is never
    // lowered here.
    if (this.rank < this.startingRank)
    {
      // For example, starting last of 6 and now 3rd gives a gain of 3, which sets flag 1. A gain
      // of 1, or of more than 5, sets nothing.
      switch (this.startingRank - this.rank)
      {
        case 2:
          if (!Car.achieved[0])
          {
            Car.achieved[0] = true;
          }
          break;

        case 3:
        case 4:
        case 5:
          if (!Car.achieved[1])
          {
            Car.achieved[1] = true;
          }
          break;
      }
    }

    if (lapCompleted)
    {
      // Flag 4 needs a lap with no crash since the previous lap. crashedThisLap is cleared only in
      // the failing case, and only while flag 4 is unset.
      if (!Car.achieved[4])
      {
        // A crash since the last lap (crashedThisLap) stops flag 4 for this lap and is cleared.
        if (!this.crashedThisLap)
        {
          Car.achieved[4] = true;
        }
        else
        {
          this.crashedThisLap = false;
        }
      }

      // Leading when lap turns 2, i.e. right after the first lap, sets flag 2.
      if (this.lap == 2 && this.rank == 1)
      {
        Car.achieved[2] = true;
      }

      // Number of opponents lapped
      int lappedCount = 0;

      // An opponent counts as lapped when it is at least two behind the new lap value; for
      // example, this car on lap 4 and the opponent on lap 2 or lower.
      for (int i = 0; i < Game.kartCount; ++i)
      {
        if (Game.karts[i].lap <= this.lap - 2)
        {
          ++lappedCount;
        }
      }

      // Higher counts also set every lower lapped flag and mark those lower ones sent, so only the
      // top one stays unsent. Counts above 5 set nothing.
      switch (lappedCount)
      {
        case 1:
          if (!Car.achieved[8])
          {
            Car.achieved[8] = true;
          }
          break;

        case 2:
          if (!Car.achieved[9])
          {
            Car.achieved[8] = true;
            Car.achievedSent[8] = true;
            Car.achieved[9] = true;
          }
          break;

        case 3:
          if (!Car.achieved[10])
          {
            Car.achieved[8] = true;
            Car.achievedSent[8] = true;
            Car.achieved[9] = true;
            Car.achievedSent[9] = true;
            Car.achieved[10] = true;
          }
          break;

        case 4:
          if (!Car.achieved[11])
          {
            Car.achieved[8] = true;
            Car.achievedSent[8] = true;
            Car.achieved[9] = true;
            Car.achievedSent[9] = true;
            Car.achieved[10] = true;
            Car.achievedSent[10] = true;
            Car.achieved[11] = true;
          }
          break;

        case 5:
          if (!Car.achieved[12])
          {
            Car.achieved[8] = true;
            Car.achievedSent[8] = true;
            Car.achieved[9] = true;
            Car.achievedSent[9] = true;
            Car.achieved[10] = true;
            Car.achievedSent[10] = true;
            Car.achieved[11] = true;
            Car.achievedSent[11] = true;
            Car.achieved[12] = true;
          }
      }

      // Past lapCount the race is done. Finishing with the handbrake held sets flag 3, and exactly
      // one of flags 5, 6 and 7 marks 1st, 2nd or 3rd, or none of them below that. A win also
      // increments Game.stats 11 to 16.
      if (this.lap > Game.lapCount)
      {
        if (this.handbrake)
        {
          Car.achieved[3] = true;
        }

        switch (this.rank)
        {
          case 1:
            Car.achieved[5] = true;
            Car.achieved[6] = false;
            Car.achieved[7] = false;

            Game.stats[11] += 1;
            Game.stats[12] += 1;
            Game.stats[13] += 1;
            Game.stats[14] += 1;
            Game.stats[15] += 1;
            Game.stats[16] += 1;
            return;

          case 2:
            Car.achieved[5] = false;
            Car.achieved[6] = true;
            Car.achieved[7] = false;
            return;

          case 3:
            Car.achieved[5] = false;
            Car.achieved[6] = false;
            Car.achieved[7] = true;
            return;

          default:
            Car.achieved[5] = false;
            Car.achieved[6] = false;
            Car.achieved[7] = false;
            return;
        }
      }
    }
  }

  /**
   * Movement step with no steering, friction or checks: it adds accel + boost while accelerating,
   * capped at maxEnergy, then moves and re-derives the drawn position.
   */
  public final void accelerate()
  {
    if (this.accelerating)
    {
      this.energy += this.accel + this.boost;
      if (this.energy > this.maxEnergy)
      {
        this.energy = this.maxEnergy;
      }
    }

    this.applyMotion();
    this.positionX = this.startX - this.tiltX;
    this.positionY = this.startY - this.tiltY;
  }

  /**
   * Like accelerate, but it also brakes, down to 0 rather than update's floor of 60, and tracks
   * checkpoints. Its test line reaches 50 pixels behind and 14 ahead along the heading, without
   * the tileSize offset. A crossing only advances checkpointIndex, with no sector or lap change.
   */
  public final void coast()
  {
    if (this.accelerating)
    {
      this.energy += this.accel + this.boost;
      if (this.energy > this.maxEnergy)
      {
        this.energy = this.maxEnergy;
      }
    }
    else if (this.braking && --this.brakeTimer == 0)
    {
      this.energy -= this.brakeRate;
      if (this.energy < 0)
      {
        this.energy = 0;
      }

      this.brakeTimer = 1;
    }

    this.applyMotion();
    this.positionX = this.startX - this.tiltX;
    this.positionY = this.startY - this.tiltY;

    if (GeometryMath.segmentsIntersect(
          this.positionX + Track.scrollX - (50 * Trig.cos(360 - this.heading) >> 10) << 10,
          this.positionY + Track.scrollY - (50 * Trig.sin(360 - this.heading) >> 10) << 10,
          this.positionX + Track.scrollX + (14 * Trig.cos(360 - this.heading) >> 10) << 10,
          this.positionY + Track.scrollY + (14 * Trig.sin(360 - this.heading) >> 10) << 10,
          Track.checkpoints[this.checkpointIndex] << 10,
          Track.checkpoints[this.checkpointIndex + 1] << 10,
          Track.checkpoints[this.checkpointIndex + 2] << 10,
          Track.checkpoints[this.checkpointIndex + 3] << 10,
          null))
    {
      this.checkpointIndex += 5;
      // Here the wrap happens when the index reaches the array length, after stepping past the
      // last group.
      if (this.checkpointIndex == Track.checkpoints.length)
      {
        this.checkpointIndex = 0;
      }
    }
  }

  /**
   * Brakes at twice brakeRate (20 per call) down to 0 regardless of the input flags, then moves.
   */
  public final void brakeHard()
  {
    if (--this.brakeTimer == 0)
    {
      this.energy -= this.brakeRate * 2;
      if (this.energy < 0)
      {
        this.energy = 0;
      }

      this.brakeTimer = 1;
    }

    this.applyMotion();
    this.positionX = this.startX - this.tiltX;
    this.positionY = this.startY - this.tiltY;
  }

  // -------------------------------------------------------------------------
  // Hazard and wall detection
  // -------------------------------------------------------------------------

  private boolean isHazardTile()
  {
    // Samples only the tile under the car's position plus scroll, not the corners.
    short tile = Track.tileAt(this.positionX + Track.scrollX, this.positionY + Track.scrollY);

    // Matches the tile pairs i and i + 1 for i = 4, 20, 36 and so on up to 148, then the fixed
    // ranges below.
    for (int i = 4; i < 149; i += 16)
    {
      if (tile == i || tile == i + 1)
      {
        return true;
      }
    }

    return (tile >= 74 && tile <= 79)
           || (tile >= 90 && tile <= 95)
           || (tile >= 161 && tile <= 164)
           || (tile >= 169 && tile <= 207)
           || (tile >= 212 && tile <= 223)
           || (tile >= 285 && tile <= 287);
  }

  /**
   * Four-way timer. Entering a hazard arms a 20-tick timer and saves the zones for a respawn, and
   * staying until it expires starts a reset. Leaving while not resetting disarms it. Once a
   * reset's 15-tick timeout passes off a hazard, the reset ends and steering and crash are
   * cleared. It returns the raw tile test.
   */
  private boolean checkHazard()
  {
    this.onHazard = this.isHazardTile();

    if (this.onHazard && !this.hazardActive && !this.crashed)
    {
      this.timeout = Game.tick + 20;
      this.hazardActive = true;
      this.savedZones = this.getCornerZones();
      // A fresh array holds all times at 0, so marks from an earlier hazard stop drawing.
      this.hazardTrail = new long[10][3];
    }
    else if (this.onHazard && this.hazardActive)
    {
      if (this.timeout <= Game.tick)
      {
        this.startReset();
      }
    }
    else if (!this.resetting)
    {
      this.timeout = 0;
      this.hazardActive = false;
    }
    else if (this.timeout < Game.tick)
    {
      this.turningLeft = false;
      this.turningRight = false;
      this.resetting = false;
      this.crashed = false;
    }

    return this.onHazard;
  }

  /**
   * respawn runs first, using the zones saved earlier. The 15-tick timeout then keeps resetting
   * set and the sprite blinking.
   */
  private void startReset()
  {
    this.respawn();
    this.resetting = true;
    this.timeout = Game.tick + 15;
    this.hazardActive = false;
  }

  /**
   * Moves the map so the car, fixed at screen 180,180, sits on a point of a saved zone. It then
   * stops the car and aligns its heading with the nearest path segment.
   */
  private void respawn()
  {
    short type = Track.noIndex;
    short objectX = Track.noIndex;
    short objectY = Track.noIndex;
    int[] tiles = this.savedZones;

    // Scanning from the last corner down means the lowest-numbered corner with a zone wins. If all
    // four are noIndex, nothing changes.
    for (int i = tiles.length - 1; i >= 0; --i)
    {
      int tile = tiles[i];

      if (tile != Track.noIndex)
      {
        type = Track.zoneRecords[tile];
        objectX = Track.zoneRecords[tile + Track.xOffset];
        objectY = Track.zoneRecords[tile + Track.yOffset];
      }
    }

    if (type != Track.noIndex)
    {
      this.energy = 0;
      this.accelerating = false;
      this.braking = false;

      if (this.transmission == 1)
      {
        this.gear = 0;
      }

      // 180,180 is the middle of the 360 by 360 area that render clips to.
      this.positionX = 180;
      this.positionY = 180;
      this.tiltX = 0;
      this.tiltY = 0;

      // Zone types 8, 10, 16 and 17 aim at a quarter point of the zone instead of its centre; for
      // example, type 8 at three quarters of the width and height. The rest use the centre.
      if (type == 8)
      {
        Track.scrollX = (short)(objectX + 3 * Track.tileWidths[type] / 4 - this.positionX);
        Track.scrollY = (short)(objectY + 3 * Track.tileHeights[type] / 4 - this.positionY);
      }
      else if (type == 10)
      {
        Track.scrollX = (short)(objectX + Track.tileWidths[type] / 4 - this.positionX);
        Track.scrollY = (short)(objectY + 3 * Track.tileHeights[type] / 4 - this.positionY);
      }
      else if (type == 16)
      {
        Track.scrollX = (short)(objectX + 3 * Track.tileWidths[type] / 4 - this.positionX);
        Track.scrollY = (short)(objectY + Track.tileHeights[type] / 4 - this.positionY);
      }
      else if (type == 17)
      {
        Track.scrollX = (short)(objectX + Track.tileWidths[type] / 4 - this.positionX);
        Track.scrollY = (short)(objectY + Track.tileHeights[type] / 4 - this.positionY);
      }
      else
      {
        Track.scrollX = (short)(objectX + Track.tileWidths[type] / 2 - this.positionX);
        Track.scrollY = (short)(objectY + Track.tileHeights[type] / 2 - this.positionY);
      }

      // The camera tile and in-tile offset are rebuilt from the new scroll, and redrawMap then
      // repaints the whole view.
      Track.cameraTileX = (short)(Track.scrollX / Track.tileSize);
      Track.cameraTileY = (short)(Track.scrollY / Track.tileSize);
      Track.offsetX = (short)(Track.scrollX % Track.tileSize);
      Track.offsetY = (short)(Track.scrollY % Track.tileSize);
      this.heading = this.nearestPathHeading();
      this.steerRate = 0;
      this.turningLeft = false;
      this.turningRight = false;
      this.turnState = 0;
      this.penalty = 0;
      Track.redrawMap();
    }
  }

  // -------------------------------------------------------------------------
  // Ranking and helpers
  // -------------------------------------------------------------------------

  public final long getDistanceToCheckpoint()
  {
    int[] point;
    // Squared distance from the car centre in world coordinates to the midpoint of the current
    // checkpoint line. Squared values order racers in getRank without a root.
    return GeometryMath.squaredDistance(
             (point = this.getWorldPoint())[0],
             point[1],
             (Track.checkpoints[this.checkpointIndex] + Track.checkpoints[this.checkpointIndex + 2]) / 2,
             (Track.checkpoints[this.checkpointIndex + 1] + Track.checkpoints[this.checkpointIndex + 3]) / 2
           );
  }

  /**
   * Rank is 1 plus the number of opponents ahead: those on a later lap, on the same lap with a
   * higher checkpoint count, or level on both and closer to their checkpoint. Ties do not count as
   * ahead, so equal racers share a rank.
   */
  public final short getRank()
  {
    short rank = 1;

    for (int i = 0; i < Game.kartCount; ++i)
    {
      if (this.lap < Game.karts[i].lap
          || this.lap == Game.karts[i].lap
          && (this.sector < Game.karts[i].checkpoint
              || this.sector == Game.karts[i].checkpoint
              && this.getDistanceToCheckpoint() > Game.karts[i].distanceToCheckpoint()))
      {
        ++rank;
      }
    }

    return rank;
  }

  /**
   * Returns the centre of the car body plus scroll. Each quadrant picks corner pairs that differ
   * along each axis, so half of each difference added to the first corner lands on the centre. For
   * example, at heading 0, corners 0 and 2 span x and corners 0 and 1 span y. Every heading, even
   * out of range, matches one branch.
   */
  public final int[] getWorldPoint()
  {
    int[][] corners = this.getCorners();
    int[] point = new int[] { -1, -1 };

    if (this.heading > 45 && this.heading <= 135)
    {
      point[0] = corners[2][0] + (corners[3][0] - corners[2][0]) / 2 + Track.scrollX;
      point[1] = corners[2][1] + (corners[0][1] - corners[2][1]) / 2 + Track.scrollY;
    }
    else if (this.heading > 135 && this.heading <= 225)
    {
      point[0] = corners[3][0] + (corners[1][0] - corners[3][0]) / 2 + Track.scrollX;
      point[1] = corners[3][1] + (corners[2][1] - corners[3][1]) / 2 + Track.scrollY;
    }
    else if (this.heading > 225 && this.heading <= 315)
    {
      point[0] = corners[1][0] + (corners[0][0] - corners[1][0]) / 2 + Track.scrollX;
      point[1] = corners[1][1] + (corners[3][1] - corners[1][1]) / 2 + Track.scrollY;
    }
    else if (this.heading > 315 || this.heading <= 45)
    {
      point[0] = corners[0][0] + (corners[2][0] - corners[0][0]) / 2 + Track.scrollX;
      point[1] = corners[0][1] + (corners[1][1] - corners[0][1]) / 2 + Track.scrollY;
    }

    return point;
  }

  /**
   * Linear scan for the path point closest to the car centre, with the first point seeding the
   * best distance and ties keeping the earlier point. It returns the direction from that point to
   * the next, wrapping to 0 after the last.
   */
  private int nearestPathHeading()
  {
    int nearest = -1;
    int[] point;
    int pointX = (point = this.getWorldPoint())[0];
    int pointY = point[1];
    long bestDistance = -1L;

    for (int i = 0; i < Track.pathPoints.length; i += 2)
    {
      long distance;

      if ((distance = GeometryMath.squaredDistance(pointX, pointY, Track.pathPoints[i], Track.pathPoints[i + 1])) < bestDistance || i == 0)
      {
        bestDistance = distance;
        nearest = i;
      }
    }

    int next = nearest == Track.pathPoints.length - 2 ? 0 : nearest + 2;
    return GeometryMath.directionDegrees(Track.pathPoints[nearest], Track.pathPoints[nearest + 1], Track.pathPoints[next], Track.pathPoints[next + 1]);
  }

  /**
   * Zone index under each corner in world coordinates, in getCorners order.
   */
  private int[] getCornerZones()
  {
    int[] tiles = new int[4];
    int[][] corners = this.getCorners();

    for (int i = 0; i < 4; ++i)
    {
      tiles[i] = Car.zoneIndexAt(corners[i][0] + Track.scrollX, corners[i][1] + Track.scrollY);
    }

    return tiles;
  }

  /**
   * Binary search on the sorted axis, then step back while earlier objects still span the
   * coordinate, down to index 0. The search starts one stride after the first that does not.
   */
  private static int zoneIndexAt(int x, int y)
  {
    int index;

    // scrollAxisX selects which coordinate the zone records are searched by.
    if (Track.scrollAxisX == 1)
    {
      index = Game.searchIndex(Track.zoneRecords, Track.xOffset, Track.recordStride, x);

      while ((index -= Track.recordStride) >= 0
             && Track.zoneRecords[index + Track.xOffset] <= x
             && Track.tileWidths[Track.zoneRecords[index]] + Track.zoneRecords[index + Track.xOffset] >= x)
      {
        ;
      }
    }
    else
    {
      index = Game.searchIndex(Track.zoneRecords, Track.yOffset, Track.recordStride, y);

      while ((index -= Track.recordStride) >= 0
             && Track.zoneRecords[index + Track.yOffset] <= y
             && Track.tileHeights[Track.zoneRecords[index]] + Track.zoneRecords[index + Track.yOffset] >= y)
      {
        ;
      }
    }

    // findAt receives the first record index that may still span the coordinate.
    int start = index + Track.recordStride;
    int found = Game.findAt(Track.zoneRecords, start, x, y);
    return found;
  }

  // -------------------------------------------------------------------------
  // Collision detection
  // -------------------------------------------------------------------------

  private void resolveRacerCollisions()
  {
    // Tests this car's rectangle against each opponent's, built with the getCorners formula from
    // the opponent's world x, y and angle. This car's corners get scroll added so both shapes are
    // in world coordinates, and every point is shifted 10 bits as in the other crossing tests.
    int[][] corners = this.getCorners();

    for (int i = 0; i < Game.kartCount; ++i)
    {
      int perpendicular;

      if ((perpendicular = 90 - Game.karts[i].angle) >= 360)
      {
        perpendicular -= 360;
      }
      else if (perpendicular < 0)
      {
        perpendicular += 360;
      }

      int x0 = Game.karts[i].x - (Trig.cos(Game.karts[i].angle) * Track.motoFrameWidth >> 10) / 2 - (Track.motoFrameHeight / 2 * Trig.cos(perpendicular) >> 10);
      int y0 = Game.karts[i].y + (Trig.sin(Game.karts[i].angle) * Track.motoFrameWidth >> 10) / 2 - (Track.motoFrameHeight / 2 * Trig.sin(perpendicular) >> 10);
      int x1 = Game.karts[i].x - (Trig.cos(Game.karts[i].angle) * Track.motoFrameWidth >> 10) / 2 + (Track.motoFrameHeight / 2 * Trig.cos(perpendicular) >> 10);
      int y1 = Game.karts[i].y + (Trig.sin(Game.karts[i].angle) * Track.motoFrameWidth >> 10) / 2 + (Track.motoFrameHeight / 2 * Trig.sin(perpendicular) >> 10);
      int x2 = Game.karts[i].x + (Trig.cos(Game.karts[i].angle) * Track.motoFrameWidth >> 10) / 2 - (Track.motoFrameHeight / 2 * Trig.cos(perpendicular) >> 10);
      int y2 = Game.karts[i].y - (Trig.sin(Game.karts[i].angle) * Track.motoFrameWidth >> 10) / 2 - (Track.motoFrameHeight / 2 * Trig.sin(perpendicular) >> 10);
      int x3 = Game.karts[i].x + (Trig.cos(Game.karts[i].angle) * Track.motoFrameWidth >> 10) / 2 + (Track.motoFrameHeight / 2 * Trig.cos(perpendicular) >> 10);
      int y3 = Game.karts[i].y - (Trig.sin(Game.karts[i].angle) * Track.motoFrameWidth >> 10) / 2 + (Track.motoFrameHeight / 2 * Trig.sin(perpendicular) >> 10);

      // Any edge of this car crossing any edge of the opponent
      if (GeometryMath.segmentsIntersect(corners[0][0] + Track.scrollX << 10, corners[0][1] + Track.scrollY << 10, corners[1][0] + Track.scrollX << 10, corners[1][1] + Track.scrollY << 10, x0 << 10, y0 << 10, x1 << 10, y1 << 10, null)
          || GeometryMath.segmentsIntersect(corners[0][0] + Track.scrollX << 10, corners[0][1] + Track.scrollY << 10, corners[1][0] + Track.scrollX << 10, corners[1][1] + Track.scrollY << 10, x1 << 10, y1 << 10, x3 << 10, y3 << 10, null)
          || GeometryMath.segmentsIntersect(corners[0][0] + Track.scrollX << 10, corners[0][1] + Track.scrollY << 10, corners[1][0] + Track.scrollX << 10, corners[1][1] + Track.scrollY << 10, x2 << 10, y2 << 10, x3 << 10, y3 << 10, null)
          || GeometryMath.segmentsIntersect(corners[0][0] + Track.scrollX << 10, corners[0][1] + Track.scrollY << 10, corners[1][0] + Track.scrollX << 10, corners[1][1] + Track.scrollY << 10, x2 << 10, y2 << 10, x0 << 10, y0 << 10, null)
          || GeometryMath.segmentsIntersect(corners[1][0] + Track.scrollX << 10, corners[1][1] + Track.scrollY << 10, corners[3][0] + Track.scrollX << 10, corners[3][1] + Track.scrollY << 10, x0 << 10, y0 << 10, x1 << 10, y1 << 10, null)
          || GeometryMath.segmentsIntersect(corners[1][0] + Track.scrollX << 10, corners[1][1] + Track.scrollY << 10, corners[3][0] + Track.scrollX << 10, corners[3][1] + Track.scrollY << 10, x1 << 10, y1 << 10, x3 << 10, y3 << 10, null)
          || GeometryMath.segmentsIntersect(corners[1][0] + Track.scrollX << 10, corners[1][1] + Track.scrollY << 10, corners[3][0] + Track.scrollX << 10, corners[3][1] + Track.scrollY << 10, x2 << 10, y2 << 10, x3 << 10, y3 << 10, null)
          || GeometryMath.segmentsIntersect(corners[1][0] + Track.scrollX << 10, corners[1][1] + Track.scrollY << 10, corners[3][0] + Track.scrollX << 10, corners[3][1] + Track.scrollY << 10, x2 << 10, y2 << 10, x0 << 10, y0 << 10, null)
          || GeometryMath.segmentsIntersect(corners[2][0] + Track.scrollX << 10, corners[2][1] + Track.scrollY << 10, corners[3][0] + Track.scrollX << 10, corners[3][1] + Track.scrollY << 10, x0 << 10, y0 << 10, x1 << 10, y1 << 10, null)
          || GeometryMath.segmentsIntersect(corners[2][0] + Track.scrollX << 10, corners[2][1] + Track.scrollY << 10, corners[3][0] + Track.scrollX << 10, corners[3][1] + Track.scrollY << 10, x1 << 10, y1 << 10, x3 << 10, y3 << 10, null)
          || GeometryMath.segmentsIntersect(corners[2][0] + Track.scrollX << 10, corners[2][1] + Track.scrollY << 10, corners[3][0] + Track.scrollX << 10, corners[3][1] + Track.scrollY << 10, x2 << 10, y2 << 10, x3 << 10, y3 << 10, null)
          || GeometryMath.segmentsIntersect(corners[2][0] + Track.scrollX << 10, corners[2][1] + Track.scrollY << 10, corners[3][0] + Track.scrollX << 10, corners[3][1] + Track.scrollY << 10, x2 << 10, y2 << 10, x0 << 10, y0 << 10, null)
          || GeometryMath.segmentsIntersect(corners[2][0] + Track.scrollX << 10, corners[2][1] + Track.scrollY << 10, corners[0][0] + Track.scrollX << 10, corners[0][1] + Track.scrollY << 10, x0 << 10, y0 << 10, x1 << 10, y1 << 10, null)
          || GeometryMath.segmentsIntersect(corners[2][0] + Track.scrollX << 10, corners[2][1] + Track.scrollY << 10, corners[0][0] + Track.scrollX << 10, corners[0][1] + Track.scrollY << 10, x1 << 10, y1 << 10, x3 << 10, y3 << 10, null)
          || GeometryMath.segmentsIntersect(corners[2][0] + Track.scrollX << 10, corners[2][1] + Track.scrollY << 10, corners[0][0] + Track.scrollX << 10, corners[0][1] + Track.scrollY << 10, x2 << 10, y2 << 10, x3 << 10, y3 << 10, null)
          || GeometryMath.segmentsIntersect(corners[2][0] + Track.scrollX << 10, corners[2][1] + Track.scrollY << 10, corners[0][0] + Track.scrollX << 10, corners[0][1] + Track.scrollY << 10, x2 << 10, y2 << 10, x0 << 10, y0 << 10, null))
      {
        // The opponent is shoved 10 pixels along the direction from this car to it, and this car,
        // through the scroll, 10 pixels the other way.
        int angle = GeometryMath.directionDegrees(this.positionX + Track.scrollX, this.positionY + Track.scrollY, Game.karts[i].x, Game.karts[i].y);
        Game.karts[i].x = (int)(Game.karts[i].x + (GeometryMath.cosScaled(angle) * 10L >> 10));
        Game.karts[i].y = (int)(Game.karts[i].y - (GeometryMath.sinScaled(angle) * 10L >> 10));
        int pushX = (int)(GeometryMath.cosScaled(180 + angle) * 10L);
        int pushY = (int)(-GeometryMath.sinScaled(180 + angle) * 10L);
        Track.scrollX = (short)((Track.scrollX << 10) + pushX >> 10);
        Track.offsetX = (short)((Track.offsetX << 10) + pushX >> 10);
        Track.scrollY = (short)((Track.scrollY << 10) + pushY >> 10);
        Track.offsetY = (short)((Track.offsetY << 10) + pushY >> 10);

        // Only one tile step per axis is applied here, unlike the loops in applyMotion.
        if (Track.offsetY < 0)
        {
          Track.scrollMapUp();
          Track.offsetY += Track.tileSize;
        }
        else if (Track.offsetY >= Track.tileSize)
        {
          Track.scrollMapDown();
          Track.offsetY -= Track.tileSize;
        }

        if (Track.offsetX < 0)
        {
          Track.scrollMapLeft();
          Track.offsetX += Track.tileSize;
        }
        else if (Track.offsetX >= Track.tileSize)
        {
          Track.scrollMapRight();
          Track.offsetX -= Track.tileSize;
        }

        // Headings at least 50 degrees apart count as a hard hit and crash this car, except when
        // both lie within 25 degrees of the 0/360 seam. For example, 10 and 350 pass as aligned,
        // while 30 and 350 crash.
        if (Math.abs(this.heading - Game.karts[i].angle) >= 50
            && (this.heading >= 25 || Game.karts[i].angle <= 335)
            && (this.heading <= 335 || Game.karts[i].angle >= 25))
        {
          if (!this.crashed)
          {
            this.enterCrash();

            // The opponent keeps half its speed, but never less than 20.
            Game.karts[i].speed = Game.karts[i].speed / 2;

            if (Game.karts[i].speed < 20)
            {
              Game.karts[i].speed = 20;
            }
          }
          else
          {
            // When already crashed, setting i to the end stops the loop, so later opponents are
            // not tested this update.
            i = Game.kartCount;
          }
        }
        else
        {
          // Aligned contact matches speeds: energy drops to 80% of the opponent's speed when above
          // it, or else to 80% of its own. For example, 200 against 150 gives 120, and 100 against
          // 150 gives 80.
          this.energy = this.energy > Game.karts[i].speed * 8 / 10 && Game.karts[i].speed != 0
                        ? Game.karts[i].speed * 8 / 10
                        : this.energy * 8 / 10;

          // Transmission 0 keeps a moving car at 60 or more, as braking does.
          if (this.transmission == 0 && this.energy != 0)
          {
            if (this.energy < 60)
            {
              this.energy = 60;
            }
          }
        }
      }
    }
  }

  private void detectWalls()
  {
    // Scans the object records from firstRecordIndex by recordStride. It tests the four corners
    // against each solid object whose y lies within viewMargin above and viewExtent below the
    // scroll line. Each tested object overwrites all four hit flags, and its rectangle is moved
    // into screen coordinates by subtracting scroll and tileSize.
    int[][] corners = this.getCorners();
    boolean hit2 = false;
    boolean hit3 = false;
    boolean hit0 = false;
    boolean hit1 = false;
    int index = Track.firstRecordIndex;

    // The scan stops at the first wall object with any corner inside it, and wallRecordIndex keeps that
    // object for handleWallContact.
    while (index < Track.lastRecordIndex && !hit2 && !hit3 && !hit0 && !hit1)
    {
      this.scannedObject = Track.objectRecords[index];
      this.wallRecordIndex = index;

      if (Car.isSolidObject(this.scannedObject))
      {
        short wallX = Track.objectRecords[index + Track.xOffset];
        short wallY;

        if ((wallY = Track.objectRecords[index + Track.yOffset]) > Track.scrollY - Track.viewMargin && wallY < Track.scrollY + Track.viewExtent)
        {
          int width = Track.getObjectWidth(Track.objectRecords[index]);
          int height = Track.getObjectHeight(Track.objectRecords[index]);
          hit0 = Car.pointInRect(corners[0][0], corners[0][1], wallX - Track.scrollX - Track.tileSize, wallY - Track.scrollY - Track.tileSize, width, height);
          hit1 = Car.pointInRect(corners[1][0], corners[1][1], wallX - Track.scrollX - Track.tileSize, wallY - Track.scrollY - Track.tileSize, width, height);
          hit2 = Car.pointInRect(corners[2][0], corners[2][1], wallX - Track.scrollX - Track.tileSize, wallY - Track.scrollY - Track.tileSize, width, height);
          hit3 = Car.pointInRect(corners[3][0], corners[3][1], wallX - Track.scrollX - Track.tileSize, wallY - Track.scrollY - Track.tileSize, width, height);
        }
      }

      index += Track.recordStride;
    }

    if (hit2 || hit3 || hit0 || hit1)
    {
      this.nearWall = true;
    }
  }

  private void clearWallFlag()
  {
    this.nearWall = false;
  }

  /**
   * Folds heading into 0-359, picks the crash animation row from its quadrant, drops all input and
   * steering, and marks the crash.
   */
  private void enterCrash()
  {
    if (this.heading >= 360)
    {
      this.heading -= 360;
    }
    else if (this.heading < 0)
    {
      this.heading += 360;
    }

    if (this.heading > 45 && this.heading <= 135)
    {
      this.facing = 1;
    }
    else if (this.heading > 135 && this.heading <= 225)
    {
      this.facing = 0;
    }
    else if (this.heading > 225 && this.heading <= 315)
    {
      this.facing = 3;
    }
    else if (this.heading > 315 || this.heading <= 45)
    {
      this.facing = 2;
    }

    this.accelerating = false;
    this.braking = false;
    this.turningLeft = false;
    this.turningRight = false;
    this.turnState = 0;
    this.steerRate = 0;
    this.crashed = true;

    // On a hazard, the zones saved at hazard entry are kept, so a respawn still goes back to where
    // the car first touched it.
    if (!this.onHazard)
    {
      this.savedZones = this.getCornerZones();
    }

    if (Game.achievementsEnabled && !this.crashedThisLap)
    {
      this.crashedThisLap = true;
    }

    // Shared start time for the crash animation and the delay before render starts the reset.
    Car.crashTime = Game.currentTime;
    Sound.play(0, 1);
  }

  /**
   * At or below half of maxEnergy (140) and without the handbrake, contact bounces the car 15
   * pixels away and halves its energy. Faster or handbrake contact crashes it. Either way the
   * device vibrates, for 1000 on a bounce and 500 on a crash.
   */
  private void handleWallContact()
  {
    this.detectWalls();
    int duration;

    if (this.nearWall && !this.crashed)
    {
      if (this.energy <= this.maxEnergy / 2 && !this.handbrake)
      {
        short wallX = Track.objectRecords[this.wallRecordIndex + Track.xOffset];
        short wallY = Track.objectRecords[this.wallRecordIndex + Track.yOffset];
        // The push direction is taken from the record's stored x, y, which detectWalls uses as the
        // rectangle's top-left.
        int angle = GeometryMath.directionDegrees(this.positionX + Track.scrollX, this.positionY + Track.scrollY, wallX, wallY);
        int pushX = (int)(GeometryMath.cosScaled(180 + angle) * 15L);
        int pushY = (int)(-GeometryMath.sinScaled(180 + angle) * 15L);
        Track.scrollX = (short)((Track.scrollX << 10) + pushX >> 10);
        Track.offsetX = (short)((Track.offsetX << 10) + pushX >> 10);
        Track.scrollY = (short)((Track.scrollY << 10) + pushY >> 10);
        Track.offsetY = (short)((Track.offsetY << 10) + pushY >> 10);

        if (Track.offsetY < 0)
        {
          Track.scrollMapUp();
          Track.offsetY += Track.tileSize;
        }
        else if (Track.offsetY >= Track.tileSize)
        {
          Track.scrollMapDown();
          Track.offsetY -= Track.tileSize;
        }

        if (Track.offsetX < 0)
        {
          Track.scrollMapLeft();
          Track.offsetX += Track.tileSize;
        }
        else if (Track.offsetX >= Track.tileSize)
        {
          Track.scrollMapRight();
          Track.offsetX -= Track.tileSize;
        }

        // For example, 120 becomes 60, and transmission 0 then holds a floor of 60.
        this.energy /= 2;

        if (this.transmission == 0 && this.energy < 60)
        {
          this.energy = 60;
        }

        duration = 1000;
      }
      else
      {
        this.enterCrash();
        duration = 500;
      }

      Game.vibrate(duration);
    }

    this.clearWallFlag();
  }

  // -------------------------------------------------------------------------
  // Tile validation
  // -------------------------------------------------------------------------

  public static boolean isSolidObject(int type)
  {
    // Any type below 52 except -1 counts as solid.
    return type != -1 && type < 52;
  }

  // -------------------------------------------------------------------------
  // Mode and ability toggles
  // -------------------------------------------------------------------------

  public final void setTransmission(int transmission)
  {
    // Switching to 1 starts at gear 0, whose gate keeps the car still until shiftUp.
    this.transmission = transmission;
    if (this.transmission == 1)
    {
      this.gear = 0;
    }
  }

  public final void shiftUp()
  {
    // The first shift plays sound 1 once, the same cue update plays on the first transmission 0
    // move.
    if (this.firstMove)
    {
      this.firstMove = false;
      Sound.play(1, 1);
    }

    if (this.gear < 6)
    {
      ++this.gear;
    }
  }

  public final void shiftDown()
  {
    if (this.gear > 0)
    {
      --this.gear;
    }
  }

  // -------------------------------------------------------------------------
  // Rendering
  // -------------------------------------------------------------------------

  public final void render(Graphics graphics)
  {
    // update can leave heading one turn out of range, and one fold brings it back for frame
    // selection and getCorners.
    if (this.heading >= 360)
    {
      this.heading -= 360;
    }
    else if (this.heading < 0)
    {
      this.heading += 360;
    }

    // 15-degree frames give indices 0-23, and each turnState row holds 24 of them.
    int frameAngle = this.heading - this.heading % 15;

    // Shake the sprite while on a hazard at higher levels
    if (this.hazardActive && this.gear > 1)
    {
      frameAngle += Dice.range(-10, 10);
    }

    // With a shake between -10 and 10 the index stays 0-23: -10 / 15 truncates to 0, and 345 + 10
    // gives 355, which is index 23.
    int frameIndex = frameAngle / 15;
    graphics.setClip(0, 0, 360, 360);
    int[][] corners = this.getCorners();

    // The crash animation plays for 2300 units of Game.currentTime after crashTime. When it ends,
    // the crash clears and a reset starts, unless the mode 5 mission is complete or, in other
    // modes, the race is over.
    if (this.crashed && !this.resetting)
    {
      if (Game.currentTime < Car.crashTime + 2300L)
      {
        Track.lqaResources[0].drawAtTime(graphics, this.facing, Game.currentTime - Car.crashTime, this.positionX, this.positionY, false);
      }
      else
      {
        this.crashed = false;

        if (Game.gameMode == 5 && !Game.missionComplete || Game.gameMode != 5 && !this.raceOver)
        {
          this.startReset();
        }
      }
    }
    else if (!this.resetting || this.resetting && this.frame > 5)
    {
      // While resetting, the car and its trails draw only on frames 6-9 of each 10, which makes it
      // blink.
      for (short i = 0; i < this.hazardTrail.length; ++i)
      {
        // Each mark plays its animation for 420 time units after it was stored and is drawn back
        // at its world point minus scroll plus tileSize.
        if (Game.currentTime - this.hazardTrail[i][2] < 420L)
        {
          Track.lqaResources[0].drawAtTime(
            graphics,
            4,
            Game.currentTime - this.hazardTrail[i][2],
            (int)(this.hazardTrail[i][0] - Track.scrollX + Track.tileSize),
            (int)(this.hazardTrail[i][1] - Track.scrollY + Track.tileSize),
            false
          );
        }
      }

      // On odd ticks, with energy above 40 on a hazard, the body centre in world coordinates minus
      // tileSize goes into slot tick % 10.
      if (this.hazardActive && this.energy > 40 && Game.tick % 2 == 1)
      {
        int centerX = (corners[0][0] + corners[1][0] + corners[2][0] + corners[3][0]) / 4 + Track.scrollX - Track.tileSize;
        int centerY = (corners[0][1] + corners[1][1] + corners[2][1] + corners[3][1]) / 4 + Track.scrollY - Track.tileSize;
        this.hazardTrail[Game.tick % 10][0] = centerX;
        this.hazardTrail[Game.tick % 10][1] = centerY;
        this.hazardTrail[Game.tick % 10][2] = Game.currentTime;
      }

      if (Game.showSkidMarks)
      {
        for (short i = 0; i < this.skidMarks.length; ++i)
        {
          if (Game.currentTime - this.skidMarks[i][2] < 420L)
          {
            Track.lqaResources[0].drawAtTime(
              graphics,
              5,
              Game.currentTime - this.skidMarks[i][2],
              (int)(this.skidMarks[i][0] - Track.scrollX + Track.tileSize),
              (int)(this.skidMarks[i][1] - Track.scrollY + Track.tileSize),
              false
            );
          }
        }

        // Skid marks use slot tick % 5, and odd ticks reach every slot in turn: ticks 1, 3, 5, 7
        // and 9 fill slots 1, 3, 0, 2 and 4.
        if (Game.tick % 2 == 1 && this.energy > 40)
        {
          int centerX = (corners[0][0] + corners[1][0] + corners[2][0] + corners[3][0]) / 4 + Track.scrollX - Track.tileSize;
          int centerY = (corners[0][1] + corners[1][1] + corners[2][1] + corners[3][1]) / 4 + Track.scrollY - Track.tileSize;
          this.skidMarks[Game.tick % 5][0] = centerX;
          this.skidMarks[Game.tick % 5][1] = centerY;
          this.skidMarks[Game.tick % 5][2] = Game.currentTime;
        }
      }

      // The shape index is the turnState row times 24 plus the frame; for example, row 5 at
      // heading 90 gives 126.
      Track.lqaResources[0].drawShape(graphics, this.turnState * 24 + frameIndex, this.positionX, this.positionY);
    }
    // frame advances on every render, including crash and reset renders.
    this.frame = (this.frame + 1) % 10;
  }

  /**
   * Points on any of the four edges count as inside.
   */
  private static boolean pointInRect(int x, int y, int rectX, int rectY, int width, int height)
  {
    return x >= rectX && y >= rectY && x <= rectX + width && y <= rectY + height;
  }
}
