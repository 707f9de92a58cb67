/**
 * Drives one map character through per-tick movement, animation and drawing on a tile grid.
 * Callers queue intents (handleInput, setTarget, waitFor, setDirection, setNextState), and
 * update() applies queued states and directions only when the sprite sits exactly on its tile,
 * then advances the position, the animation frame and the wandering or waypoint behavior. draw()
 * reads the frame fields update() left and queues the body, shadow, effect, bubble and player
 * marker with a depth based on posY. The target tile (tileX, tileY) runs one tile ahead of the
 * pixel position (posX, posY), and the sprite counts as on its tile when posY equals tileY + 1.
 * Scripted actions report completion once through the listener stored by setFinishListener.
 */
public final class Sprite {

    private Game stage;
    /**
     * Number of update ticks per position step and per animation timer decrement while walking;
     * taken from frameDelayTable.
     */
    private int frameDelay;
    /**
     * Counts ticks up to frameDelay; the position moves only on the tick where this is 0.
     */
    private int frameTick;
    /**
     * Divisor of the tile width that gives stepSize, so a larger pace means smaller, more numerous
     * steps per tile.
     */
    private int pace;
    /**
     * Pace restored on every on-tile tick before the player overrides are applied.
     */
    private int basePace;
    private int stepSize;
    /**
     * Facing used to choose the animation row; copied from queuedDirection only on tile.
     */
    int direction;
    /**
     * Facing requested by setDirection, held until the next on-tile tick.
     */
    int queuedDirection;
    /**
     * Added to the vertical draw offset while the state is 13, one entry per tick, indexed by
     * blinkIndex.
     */
    private static byte[] blinkFrames = {0, -2, -4, -6, -4, -2, 0, -2, -4, -2, 0};
    private byte blinkIndex;
    int posX;
    int posY;
    /**
     * Direction the current tile step moves in; copied from nextDirection only on tile, so a turn
     * never starts halfway between tiles.
     */
    int lastDirection;
    int nextDirection;
    int moveAccumX;
    int moveAccumY;
    private short spriteWidth = 16;
    private int stepDx = 0;
    private int stepDy = 0;
    /**
     * Current state: -2 moves the sprite, -1 loops the standing frames, 13 runs the blinkFrames
     * sequence, and other values pick that row of the frame table.
     */
    byte state;
    /**
     * State to enter at the next on-tile tick.
     */
    byte nextState;
    private byte imageFrame;
    /**
     * Index into the current row of the frame table; advanced when animTimer runs out.
     */
    int animFrame;
    byte behavior;//0 none  1 random wandering  2 waypoint route
    private byte animCycle;
    /**
     * Image handle looked up by name; -1 means no image was found and draw() queues nothing.
     */
    short imageId;
    boolean specialFlag;//特殊标志位
    private int teamId;
    int modelId;
    boolean visible = true;
    private boolean showShadow;
    private byte offsetX;
    private byte offsetY;
    byte animTimer = 0;//当前帧剩余计时
    private byte flipX;
    /**
     * Route points as {x, y} pairs; behavior 2 walks them in order and loops back to the first.
     */
    private short[][] waypoints;
    private short spriteCode;
    boolean moveRequested;
    private boolean hasTarget;
    private int targetX;
    private int targetY;
    int tileX;
    int tileY;
    /**
     * True when posX equals tileX and posY equals tileY + 1, recomputed at the start of each
     * update.
     */
    boolean atTile;
    private byte waitTimer;//ticks before the next wandering decision
    private static byte defaultWait = 3;//default value for waiting timing
    private byte routeIndex;
    private byte[][] bubbleImages = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}};
    private int[] bubblePos;
    private int effectId = -1;
    private int effectFrame;
    private byte effectTimer;
    /**
     * Whether the last tile step found its target tile enterable; the pixel position only advances
     * while this is true.
     */
    private boolean moved;
    private byte inputDirection;
    /**
     * Script runner notified once by finish() when a scripted action ends; cleared after the call.
     */
    private ScriptRunner finishListener;
    private short finishTag;
    /**
     * Number of tile arrivals left before a waitFor() action may end.
     */
    private int delay;
    private boolean waiting;
    private boolean blinking;
    private static byte[] paceTable = {1, 2, 4, 8, 16};
    private static byte[] frameDelayTable = {1, 2, 3, 4};
    /**
     * Team whose sprites draw a fixed frame from focusFrame; shared by all sprites, -1 disables
     * it.
     */
    private static int focusTeam;
    private static byte focusFrame;

    static {
        String[] directionNames = {"", "right", "down", "left"};
        // Starts with no focused team, so draw() uses each sprite's own frame.
        focusTeam = -1;
    }

    /**
     * The team is cast to byte before it is stored, so values outside -128..127 wrap.
     */
    public Sprite(Game stage, int team) {
        this.teamId = (byte) team;
        this.stage = stage;
    }

    /**
     * Resets the animation, route and pace fields, then reads position, facing and model from the
     * array that config[5] decodes to. The decoded config[0] value is discarded. Without that
     * array, position and facing keep their previous values.
     */
    public final void loadConfig(short[] config) {
        ScriptRunner.decodeString(config[0]);
        visible = ScriptRunner.decodeBoolean(config[1]);
        behavior = (byte) ScriptRunner.decodeInt(config[2]);
        specialFlag = ScriptRunner.decodeBoolean(config[3]);
        showShadow = ScriptRunner.decodeBoolean(config[4]);
        spriteCode = config[5];
        Sprite sprite = this;
        this.state = -1;
        sprite.nextState = sprite.state;
        sprite.animFrame = 0;
        sprite.animCycle = 8;
        sprite.animTimer = 0;
        sprite.frameTick = 0;
        sprite.routeIndex = 0;
        sprite.waypoints = null;
        sprite.pace = 4;
        sprite.basePace = 4;
        sprite.frameDelay = 1;
        short[] data;
        // Field 0 of the decoded array is the model, which selects both the frame tables and the
        // image name.
        if ((data = ScriptRunner.decodeArray(sprite.spriteCode)) != null) {
            sprite.modelId = (byte) data[0];
        }
        if (sprite.modelId == 28) {
            sprite.imageId = Game.findSpriteId("");
        } else if (sprite.modelId == 29) {
            sprite.imageId = Game.findSpriteId("bomb1");
        } else {
            sprite.imageId = Game.findSpriteId("s" + sprite.modelId);
        }
        if (sprite.imageId == -1) {
            System.out.println("not find the Sprite`s imageIndex!!");
        }
        if (data != null) {
            sprite.posX = data[1];
            // The stored y is shifted by field 4 and by 16, e.g. field 2 = 100 and field 4 = 32
            // give posY = 84.
            sprite.posY = data[2] - data[4] + 16;
            sprite.lastDirection = sprite.nextDirection = data[5];
            sprite.queuedDirection = sprite.direction = sprite.lastDirection;
        }
        // Aligning the tile with the new position makes the first update count as on tile, so
        // nextState takes effect at once.
        sprite.syncTile();
        // Model 24 with the special flag starts in state 7, applied on that first on-tile update.
        if (sprite.modelId == 24 && sprite.specialFlag) {
            sprite.nextState = (byte) 7;
        }
    }

    /**
     * Makes the current position the target tile, so a step in progress is dropped and the sprite
     * counts as on its tile.
     */
    public final void syncTile() {
        this.tileX = this.posX;
        this.tileY = this.posY - 1;
    }

    /**
     * Maps arrow key codes and the numeric keys 6, 4, 8 and 2 to inputDirection 1, 3, 2 and 0, and
     * asks for the walking state. Keys are ignored while a scripted target or wait is running or
     * while the script loader is not ready, so player input cannot interrupt a cutscene.
     */
    public final void handleInput(int key) {
        if ((this.hasTarget) || (this.waiting) || (!ScriptLoader.ready)) {
            return;
        }
        switch (key) {
            case -4:
            case '6':
                this.nextState = (byte) -2;
                this.inputDirection = 1;
                this.stopMove();
                break;
            case -3:
            case '4':
                this.nextState = (byte) -2;
                this.inputDirection = 3;
                this.stopMove();
                break;
            case -2:
            case '8':
                this.nextState = (byte) -2;
                this.inputDirection = 2;
                this.stopMove();
                break;
            case -1:
            case '2':
                this.nextState = (byte) -2;
                this.inputDirection = 0;
                this.stopMove();
                break;
        }
    }

    /**
     * Cancels a pending stop request; when the sprite is idle, the standing animation also
     * restarts from its first frame.
     */
    private void stopMove() {
        this.moveRequested = false;
        if (this.state == -1) {
            this.animFrame = 0;
        }
    }

    /**
     * The request is read in update(): a walking sprite that reaches its tile with this set
     * switches to idle.
     */
    public final void requestMove() {
        if (!ScriptLoader.ready) {
            return;
        }
        this.moveRequested = true;
    }

    /**
     * Reads one field of the current frame from bufferC[model][part][animFrame]. If that part has
     * no row, part 0 is used with animFrame wrapped by its length. If the table or the model entry
     * is missing, 0 is returned.
     */
    private byte getFrameValue(byte part, byte field) {
        if ((GameTables.bufferC != null) && (this.modelId >= 0) && (GameTables.bufferC[this.modelId] != null)) {
            if (GameTables.bufferC[this.modelId][part] == null) {
                return GameTables.bufferC[this.modelId][0][this.animFrame % GameTables.bufferC[this.modelId][0].length][field];
            }
            return GameTables.bufferC[this.modelId][part][this.animFrame][field];
        }
        return 0;
    }

    /**
     * Copies image frame, flip, offsets and duration from the frame table. Field 1 holds the flip
     * bit, which mirroring XORs. Fields 3 and 4 give the x offset for normal and mirrored drawing,
     * and field 5 gives the y offset. The duration in field 2 is loaded only after the timer has
     * run out, so a frame's time is not reset every tick.
     */
    private void updateFrame(byte part, boolean mirrored) {
        this.imageFrame = this.getFrameValue(part, (byte) 0);
        // For model 23 facing 0 or 2, a flip that is already set keeps the mirrored reading.
        if ((this.modelId == 23) && ((this.direction == 0) || (this.direction == 2)) && (this.flipX != 0) && (!mirrored)) {
            mirrored = !mirrored;
        }
        this.flipX = ((byte) (mirrored ? this.getFrameValue(part, (byte) 1) ^ 1 : this.getFrameValue(part, (byte) 1)));
        this.offsetX = ((byte) (-this.getFrameValue(part, mirrored ? (byte) 4 : (byte) 3)));
        this.offsetY = ((byte) (-this.getFrameValue(part, (byte) 5)));
        if (this.animTimer <= 0) {
            this.animTimer = this.getFrameValue(part, (byte) 2);
        }
    }

    /**
     * Runs one tick. First it checks whether a scripted wait or target has finished, then applies
     * queued changes if on tile, then plays the state's animation and movement, and last runs the
     * automatic behavior.
     */
    public final void update() {
        if (this.waiting) {
            // A wait ends only after the delay has counted down to zero and the sprite stands
            // exactly on its tile.
            if ((this.delay == 0) && (this.posX == this.tileX) && (this.posY == this.tileY + 1)) {
                this.nextState = (byte) -1;
                this.waiting = false;
                this.nextDirection = this.direction;
                this.finish();
            }
        } else if (this.hasTarget) {
            if (this.posX < this.targetX) {
                this.setDirection(1);
            } else if (this.posX > this.targetX) {
                this.setDirection(3);
            } else if (this.posY < this.targetY) {
                this.setDirection(2);
            } else if (this.posY > this.targetY) {
                this.setDirection(0);
            } else {
                this.nextState = (byte) -1;
                this.hasTarget = false;
                this.finish();
            }
        }
        this.moveAccumX = 0;
        this.moveAccumY = 0;
        this.atTile = (this.posX == this.tileX) && (this.posY == this.tileY + 1);
        if (this.atTile) {
            // A pending stop request ends walking here, except in the mini game when state 6 is
            // already queued.
            if ((this.state == -2) && (this.moveRequested) && (!this.hasTarget) && (!this.waiting)) {
                if (!(Game.miniGameActive) || (this.nextState != 6)) {
                    this.nextState = (byte) -1;
                }
                this.moveRequested = false;
                this.animFrame = 0;
            }
            // A state change restarts the animation counters so the new row begins at frame 0.
            if (this.state != this.nextState) {
                this.state = this.nextState;
                this.animTimer = 0;
                this.animFrame = 0;
                this.frameTick = 0;
            }
            // Only the active team's walking sprite reads player input, and only on tile, so a
            // held key keeps choosing the next step.
            if ((ScriptLoader.ready) && (this.state == -2) && (this.teamId == Game.activeIndex)) {
                byte wanted = this.inputDirection;
                int dx = wanted == 1 ? 1 : wanted == 3 ? -1 : 0;
                int dy = wanted == 2 ? 1 : wanted == 0 ? -1 : 0;
                int nextX = this.tileX + (dx * MapRenderer.nMapWidth);
                int nextY = this.tileY + (dy * MapRenderer.nMapHeight);
                int chosen;
                // blocked by terrain: try to slide sideways around the obstacle
                if ((!this.canEnter(nextX, nextY)) && (Game.findAliveNpc(nextX, nextY) == -1)) {
                    // probeStep gives 1 when the cell beside the blocked one is free and
                    // Integer.MAX_VALUE otherwise. Moving up with only the left neighbor free
                    // gives left = 1 and right = MAX, so the sprite turns to direction 3 if its
                    // own left cell is enterable. When both sides are free the values are equal,
                    // neither strict comparison holds, and the wanted direction is kept.
                    switch (wanted) {
                        case 0:
                        case 2:
                            int left = this.probeStep(nextX, nextY, -MapRenderer.nMapWidth, 0);
                            int right = this.probeStep(nextX, nextY, MapRenderer.nMapWidth, 0);
                            if (((left < right) && (this.canMoveSteps(-MapRenderer.nMapWidth, 0, left))) || ((left > right) && (left <= 1) && (this.canMoveSteps(-MapRenderer.nMapWidth, 0, left)) && (!this.canMoveSteps(MapRenderer.nMapWidth, 0, right)))) {
                                chosen = 3;
                            } else if (((right < left) && (this.canMoveSteps(MapRenderer.nMapWidth, 0, right))) || ((left < right) && (right <= 1) && (this.canMoveSteps(MapRenderer.nMapWidth, 0, right)) && (!this.canMoveSteps(-MapRenderer.nMapWidth, 0, left)))) {
                                chosen = 1;
                            } else {
                                chosen = wanted;
                            }
                            break;
                        case 1:
                        case 3:
                            int up = this.probeStep(nextX, nextY, 0, -MapRenderer.nMapWidth);
                            int down = this.probeStep(nextX, nextY, 0, MapRenderer.nMapWidth);
                            if (((up < down) && (this.canMoveSteps(0, -MapRenderer.nMapWidth, up))) || ((up > down) && (up <= 1) && (this.canMoveSteps(0, -MapRenderer.nMapWidth, up)) && (!this.canMoveSteps(0, MapRenderer.nMapWidth, down)))) {
                                chosen = 0;
                            } else if (((down < up) && (this.canMoveSteps(0, MapRenderer.nMapWidth, down))) || ((up < down) && (down <= 1) && (this.canMoveSteps(0, MapRenderer.nMapWidth, down)) && (!this.canMoveSteps(0, -MapRenderer.nMapWidth, up)))) {
                                chosen = 2;
                            } else {
                                chosen = wanted;
                            }
                            break;
                        default:
                            chosen = wanted;
                            break;
                    }
                } else {
                    chosen = wanted;
                }
                this.setDirection(chosen);
            }
            // Queued directions are committed only here, on tile, so the step that starts now uses
            // them.
            this.lastDirection = this.nextDirection;
            this.direction = this.queuedDirection;
            this.pace = this.basePace;
            if ((ScriptLoader.ready) && (Game.activeIndex == this.teamId)) {
                // The active team's sprite walks at pace 2 when scripts are ready, and at
                // Game.moveStep in the mini game.
                this.pace = 2;
            }
            if ((Game.activeIndex == this.teamId) && (Game.miniGameActive)) {
                this.pace = Game.moveStep;
            }
        }

        // Pixels moved per step. For example, with a 16 pixel tile and pace 4 the step is 4, so
        // four position updates cover one tile.
        this.stepSize = MapRenderer.nMapWidth / this.pace;
        switch (this.state) {
            case -2:
                switch (this.direction) {
                    case 0:
                        this.updateFrame(((byte) 4), false);
                        break;
                    case 1:
                        this.updateFrame(((byte) 5), true);
                        break;
                    case 2:
                        this.updateFrame(((byte) 3), false);
                        break;
                    case 3:
                        this.updateFrame(((byte) 5), false);
                        break;
                    default:
                        break;
                }
                // The step direction comes from lastDirection, not from the facing, so movement
                // and animation may differ for one tile.
                this.stepDx = this.lastDirection == 1 ? 1 : this.lastDirection == 3 ? -1 : 0;
                this.stepDy = this.lastDirection == 2 ? 1 : this.lastDirection == 0 ? -1 : 0;
                // On arrival the target tile moves one tile further if it can be entered;
                // otherwise moved stays false and the sprite walks in place.
                if (this.atTile) {
                    int offsetTileX = this.stepDx * MapRenderer.nMapWidth;
                    int offsetTileY = this.stepDy * MapRenderer.nMapWidth;
                    if (this.canEnter(this.tileX + offsetTileX, this.tileY + offsetTileY)) {
                        this.tileX = this.tileX + offsetTileX;
                        this.tileY = this.tileY + offsetTileY;
                        this.moved = true;
                    } else {
                        this.moved = false;
                    }

                    // Each tile reached while walking uses up one unit of a waitFor delay.
                    if (this.delay > 0) {
                        this.delay = this.delay - 1;
                    }
                }
                // With frameDelay 2, the position advances on every other tick, which halves the
                // speed without changing the step size.
                if ((this.moved) && (this.frameTick == 0)) {
                    this.posX = this.posX + (this.stepDx * this.stepSize);
                    this.posY = this.posY + (this.stepDy * this.stepSize);
                }
                this.frameTick = this.frameTick + 1;
                if (this.frameTick >= this.frameDelay) {
                    this.frameTick = 0;
                    this.animTimer = (byte) (this.animTimer - 1);
                    if (this.animTimer <= 0) {
                        this.animFrame = this.animFrame + 1;
                    }

                    // The walking cycle wraps at animCycle, which loadConfig sets to 8, not at the
                    // row's length.
                    if (this.animFrame == this.animCycle) {
                        this.animFrame = 0;
                        this.animTimer = 0;
                    }
                }
                break;
            case -1:
                switch (this.direction) {
                    case 0:
                        this.updateFrame(((byte) 1), false);
                        break;
                    case 1:
                        this.updateFrame(((byte) 2), true);
                        break;
                    case 2:
                        this.updateFrame(((byte) 0), false);
                        break;
                    case 3:
                        this.updateFrame(((byte) 2), false);
                        break;
                    default:
                        break;
                }
                // An idle sprite drops any pending stop request.
                this.moveRequested = false;
                this.animTimer = (byte) (this.animTimer - 1);
                if (this.animTimer <= 0) {
                    this.animFrame = this.animFrame + 1;
                }
                // Idle frames wrap at the length of part 0 of the model's table, or at 0 when the
                // model has no table.
                if ((this.modelId != -1) && (this.animFrame == (GameTables.bufferC[this.modelId] == null ? 0 : GameTables.bufferC[this.modelId][0].length))) {
                    this.animFrame = 0;
                    this.animTimer = 0;
                }
                break;
            // Holds frame 0 and counts blinkIndex up each tick. After blinkFrames.length ticks
            // (11), the sprite returns to idle and the listener is notified.
            case 13:
                this.animFrame = 0;
                switch (this.direction) {
                    case 0:
                        this.updateFrame(((byte) 1), false);
                        break;
                    case 1:
                        this.updateFrame(((byte) 2), true);
                        break;
                    case 2:
                        this.updateFrame(((byte) 0), false);
                        break;
                    case 3:
                        this.updateFrame(((byte) 2), false);
                        break;
                    default:
                        break;
                }
                this.blinkIndex = ((byte) (this.blinkIndex + 1));
                if (this.blinkIndex >= Sprite.blinkFrames.length) {
                    this.blinkIndex = 0;
                    this.nextState = (byte) -1;
                    this.finish();
                    this.blinking = false;
                }
                break;
            default:
                // Other states use their own number as the table part, mirrored when facing
                // direction 1.
                this.updateFrame(this.state, this.direction == 1);
                this.animTimer = (byte) (this.animTimer - 1);
                if (this.animTimer <= 0) {
                    this.animFrame = this.animFrame + 1;
                }
                if (this.animFrame >= (GameTables.bufferC[this.modelId] == null ? 0 : GameTables.bufferC[this.modelId][this.state] == null ? 0 : GameTables.bufferC[this.modelId][this.state].length)) {
                    this.animFrame = 0;
                    this.animTimer = 0;
                    // Model 2 in state 8 stops on its last frame instead of looping.
                    if ((this.modelId == 2) && (this.state == 8)) {
                        this.animFrame = GameTables.bufferC[this.modelId][this.state].length - 1;
                    }
                }
                break;
        }
        this.posX = this.posX + this.moveAccumX;
        this.posY = this.posY + this.moveAccumY;
        this.updateBehavior();
    }

    /**
     * Applies the automatic behavior after each tick's animation; behavior 0 leaves the sprite
     * alone.
     */
    private void updateBehavior() {
        if (this.behavior == 0) {
            return;
        }
        switch (this.behavior) {
            case 1:
                // Random wandering decides only on the first frame of a cycle, and it fixes the
                // pace at 8 and the frame delay at 1.
                if (this.animFrame != 0) {
                    break;
                }
                this.pace = 8;
                this.basePace = 8;
                this.frameDelay = 1;
                switch (this.state) {
                    case -2:
                        // A walking sprite counts waitTimer down while it keeps walking, then
                        // stops and waits defaultWait decisions.
                        if (this.waitTimer > 0) {
                            this.waitTimer--;
                            this.nextState = (byte) -2;
                            return;
                        }
                        this.nextState = (byte) -1;
                        this.waitTimer = defaultWait;
                        return;

                    case -1:
                        if (this.waitTimer > 0) {
                            this.waitTimer = (byte) (this.waitTimer - 1);
                            return;
                        }
                        // An idle sprite picks a random direction and a random state. A walk into
                        // a cell it cannot enter becomes idle, and a walk lasts one extra decision
                        // through waitTimer = 1.
                        byte[] directions = new byte[]{0, 1, 2, 3};
                        byte[] states = new byte[]{-1, -2};
                        this.setDirection(directions[Game.randomIndex(directions.length - 1)]);
                        int dx = this.nextDirection == 1 ? 1 : this.nextDirection == 3 ? -1 : 0;
                        int dy = this.nextDirection == 2 ? 1 : this.nextDirection == 0 ? -1 : 0;
                        int nextX = this.tileX + (dx * MapRenderer.nMapWidth);
                        int nextY = this.tileY + (dy * MapRenderer.nMapHeight);
                        this.nextState = states[Game.randomIndex(states.length - 1)];
                        if ((this.nextState == -2) && (!this.canEnter(nextX, nextY))) {
                            this.nextState = (byte) -1;
                        }

                        if (this.nextState == -2) {
                            this.waitTimer = 1;
                        } else {
                            this.waitTimer = defaultWait;
                        }
                        return;
                    default:
                        return;
                }

            case 2:
                // The current waypoint becomes the target, then the sprite steers along x first
                // and then y. Arriving at it advances routeIndex, wrapping at the end of the list.
                if (this.waypoints != null) {
                    this.targetX = this.waypoints[this.routeIndex][0];
                    this.targetY = this.waypoints[this.routeIndex][1];
                }
                if (this.posX < this.targetX) {
                    this.setDirection(1);
                } else if (this.posX > this.targetX) {
                    this.setDirection(3);
                } else if (this.posY < this.targetY) {
                    this.setDirection(2);
                } else if (this.posY > this.targetY) {
                    this.setDirection(0);
                } else {
                    this.nextState = (byte) -1;
                    this.routeIndex = (byte) ((this.routeIndex + 1) % this.waypoints.length);
                }
                // Any state other than walking is replaced by walking at the next tile, so the
                // route continues after each point is reached.
                if (this.state != -2) {
                    this.nextState = (byte) -2;
                }
                break;
            default:
                break;

        }
    }

    /**
     * Queues the sprite's images for this frame; depth posY + 30 orders sprites lower on screen in
     * front. The body drawing is chosen by which tables exist for the model. With neither bufferA
     * nor bufferC, the whole image is centered in 16 pixels. With only bufferC, the whole image is
     * drawn with frame offsets. With bufferA but no bufferB, one region is drawn with flip. With
     * both tables, the composite frame is drawn.
     */
    public final void draw() {
        if ((this.visible) && (this.imageId != -1)) {
            if ((this.showShadow)) {
                Game.drawEllipse((this.posX + 8), ((this.posY - 8 - 4) + 4), 16, 8, 0, ((this.posY + 30)));
            }
            if ((this.state == 13)) {
                // The blink offset is added on top of the offset updateFrame set this tick.
                this.offsetY += Sprite.blinkFrames[this.blinkIndex];
            }
            if ((GameTables.bufferA[this.modelId] == null)) {
                if ((GameTables.bufferC[this.modelId] == null)) {
                    SpriteRenderer.queueImage(this.imageId, (this.posX + (16 - SpriteRenderer.getImage(this.imageId).getWidth()) / 2), (this.posY - 8 + 4), 36, ((byte) 0), ((this.posY + 30)));
                } else {
                    SpriteRenderer.queueImage(this.imageId, (this.posX + this.offsetX + 8), ((this.posY - 8 + this.offsetY - 4) + 4), 36, ((byte) 0), ((this.posY + 30)));
                }
            } else if ((GameTables.bufferB[this.modelId] == null)) {
                SpriteRenderer.queueImage(this.imageId, (this.posX + this.offsetX + 8), ((this.posY - 8 + this.offsetY - 4) + 4), GameTables.bufferA[this.modelId][this.imageFrame], 36, ((byte) (this.flipX == 0 ? 0 : 1)), ((this.posY + 30)));
            } else {
                int depth = this.posY + 30;
                // Model 33 draws one depth unit behind a sprite at the same y, and in the mini
                // game all bodies use depth 9000.
                if ((this.modelId == 33)) {
                    depth--;
                }
                if ((Game.miniGameActive)) {
                    depth = 9000;
                }
                // A focused team shows the first frame of the focusFrame part instead of its
                // animation, and its animFrame is reset.
                if ((Sprite.focusTeam != -1) && (Sprite.focusTeam == this.teamId)) {
                    this.animFrame = 0;
                    this.imageFrame = this.getFrameValue(Sprite.focusFrame, ((byte) 0));
                }

                SpriteRenderer.queueFrame(this.imageId, GameTables.bufferB[this.modelId], GameTables.bufferA[this.modelId], (this.posX + this.offsetX + 8), ((this.posY - 8 + this.offsetY) - 4 + 4), this.imageFrame, this.flipX != 0, depth);
            }
            int effectX = this.posX;
            int effectY = this.posY - 40;
            int effectDepth = this.posY + 30;
            // The effect animation advances here in draw(), not in update(). It reads image,
            // duration and offsets from fields 0, 2, 3 and 5 of bufferL[1], and when its last
            // frame is done it clears effectId and notifies the listener.
            if (this.effectId != -1) {
                int effectOffsetX = -GameTables.bufferL[1][this.effectId][this.effectFrame][3];
                int effectOffsetY = -GameTables.bufferL[1][this.effectId][this.effectFrame][5];
                byte effectImage = GameTables.bufferL[1][this.effectId][this.effectFrame][0];
                if (this.effectTimer <= 0) {
                    this.effectTimer = GameTables.bufferL[1][this.effectId][this.effectFrame][2];
                }
                SpriteRenderer.queueFrame(((short) 27), GameTables.bufferK[1], GameTables.bufferJ[1], ((effectX + this.spriteWidth / 2) + effectOffsetX + 2), (effectY + effectOffsetY - 3), effectImage, false, effectDepth);
                this.effectTimer -= 1;
                if (this.effectTimer <= 0) {
                    this.effectFrame += 1;
                }
                if (this.effectFrame >= GameTables.bufferL[1][this.effectId].length) {
                    this.effectFrame = 0;
                    this.effectId = -1;
                    this.finish();
                }
            }

            if (this.bubblePos != null) {
                // frameCount % 12 / 3 steps through the four bubble regions, one every three
                // frames.
                SpriteRenderer.queueImage(124, this.bubblePos[0], this.bubblePos[1], this.bubbleImages[HudState.frameCount % 12 / 3], 36, ((byte) 0), 2000);
            }

            // The marker over the active team's sprite is hidden on screen 70; frameCount % 12 / 2
            // cycles through its six frames, and only columns 0, 3 and 5 are read.
            if (Game.showPlayerMarker && teamId == Game.activeIndex && ScriptLoader.ready && HudState.screen != 70) {
                int markerX = this.posX + 8;
                int markerY = this.posY - 8;
                int markerFrame = HudState.frameCount % 12 / 2;
                int baseY = this.posY;

                byte[][] markerFrames = {{0, 0, 1, 0, 0, 0, 0}, {0, 0, 1, 0, 0, 2, 0}, {0, 0, 1, 0, 0, 4, 0}, {0, 0, 1, 0, 0, 6, 0}, {0, 0, 1, 0, 0, 4, 0}, {0, 0, 1, 0, 0, 2, 0}};
                byte markerImage = markerFrames[markerFrame][0];
                byte markerOffsetX = (byte) -markerFrames[markerFrame][3];
                byte markerOffsetY = (byte) -markerFrames[markerFrame][5];
                SpriteRenderer.queueFrame((short) 100, new byte[][]{{0, 0, 0, 0, 0}}, new byte[][]{{0, 0, 16, 16}}, markerX + markerOffsetX, markerY + markerOffsetY, markerImage, false, (baseY + 30) + 1);
            }
        }
    }

    public final void setBubble(int x, int y) {
        this.bubblePos = (new int[]{x, y});
    }

    public final void clearBubble() {
        this.bubblePos = null;
    }

    /**
     * Starts the effect at its first frame; draw() plays it once and then notifies the listener.
     */
    public final void setEffect(int effectId) {
        this.effectId = effectId;
        this.effectFrame = 0;
    }

    public final int getTileX() {
        return this.tileX;
    }

    /**
     * Lower edge of the target tile, matching posY when the sprite is on its tile.
     */
    public final int getTileEndY() {
        return this.tileY + 1;
    }

    /**
     * While isPaneling is set, every cell can be entered. Model 23 uses the map's canPass rule,
     * and the mini game checks only standable ground. Otherwise a cell must be standable and free
     * of live NPCs and map objects.
     */
    private boolean canEnter(int x, int y) {
        MapRenderer map = Game.map;
        if (MapRenderer.isPaneling) {
            return true;
        }
        if (this.modelId == 23) {
            return map.canPass(x, y);
        }
        if (Game.miniGameActive) {
            return map.canStand(x, y);
        }
        if (!map.canStand(x, y) || Game.findAliveNpc(x, y) != -1 || map.objectAt(x, y) != -1) {
            return false;
        }
        return true;
    }

    /**
     * The loop runs once, checking only the cell one offset away from (x, y); an open cell gives 1
     * and a blocked one gives Integer.MAX_VALUE.
     */
    private int probeStep(int x, int y, int dx, int dy) {
        int step = 1;
        while (step <= 1) {
            if (this.canEnter(x + dx, y + dy)) {
                return step;
            }
            ++step;
        }
        return 0x7FFFFFFF;
    }

    /**
     * Checks cells from the sprite's own tile outward, but never more than one cell, so a steps
     * value of Integer.MAX_VALUE still checks just one.
     */
    private boolean canMoveSteps(int dx, int dy, int steps) {
        int step = 1;
        while (step <= Math.min(steps, 1)) {
            if (!this.canEnter((this.tileX + (dx * step)), (this.tileY + (dy * step)))) {
                return false;
            }
            step++;
        }
        return true;
    }

    public final void setFinishListener(ScriptRunner listener, short tag) {
        this.finishListener = listener;
        this.finishTag = tag;
    }

    /**
     * Expects a listener to be set; clearing it afterward makes each setFinishListener call report
     * once.
     */
    private void finish() {
        this.finishListener.runStoredCommand(this.finishTag);
        this.finishListener = null;
    }

    /**
     * Starts a scripted walk; update() ends it on exact arrival, and player input is ignored until
     * then.
     */
    public final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.nextState = (byte) -2;
        this.hasTarget = true;
    }

    /**
     * Starts a scripted walk that ends once delay tiles have been reached. turnAround reverses the
     * step direction, e.g. 1 becomes 3 and 2 becomes 0.
     */
    public final void waitFor(boolean turnAround, int delay) {
        if (turnAround) {
            this.nextDirection = ((this.lastDirection + 2)) % 4;
        }
        this.delay = delay;
        this.nextState = (byte) -2;
        this.waiting = true;
    }

    /**
     * Sets the pace used from the next tile on; an index past the end of paceTable is ignored.
     */
    public final void setPace(int index) {
        if (index >= Sprite.paceTable.length) {
            return;
        }
        this.basePace = Sprite.paceTable[index];
    }

    /**
     * An index past the end of frameDelayTable is ignored.
     */
    public final void setFrameDelay(int index) {
        if (index >= Sprite.frameDelayTable.length) {
            return;
        }
        this.frameDelay = Sprite.frameDelayTable[index];
    }

    /**
     * Switches the frame tables and looks up the image named "s" followed by the model number.
     */
    final void setModel(int model) {
        this.modelId = ((byte) model);
        System.out.println(new StringBuffer().append("this.modle====").append(this.modelId).toString());
        this.imageId = Game.findSpriteId(new StringBuffer().append("s").append(this.modelId).toString());
    }

    /**
     * Sets all four direction fields so no turn is pending, and aligns the tile with the new
     * position.
     */
    public final void placeAt(int x, int y, int dir) {
        this.visible = true;
        this.posX = x;
        this.posY = y;
        this.lastDirection = dir;
        this.queuedDirection = dir;
        this.nextDirection = dir;
        this.direction = dir;
        this.syncTile();
    }

    public final void hide() {
        this.visible = false;
        SpriteRenderer.releaseImage(this.imageId);
    }

    /**
     * Reads x, y pairs in order; with an odd length the last value is dropped. It also switches
     * the sprite to waypoint behavior, starting from the current routeIndex.
     */
    final void setWaypoints(short[] points) {
        this.behavior = 2;
        this.waypoints = new short[points.length / 2][2];
        int index = 0;
        while (index < this.waypoints.length) {
            this.waypoints[index][0] = points[index << 1];
            this.waypoints[index][1] = points[(index << 1) + 1];
            ++index;
        }
    }

    public static void setFocus(int team, int frame) {
        Sprite.focusTeam = team;
        Sprite.focusFrame = ((byte) frame);
    }

    /**
     * Both queued directions take effect together at the next on-tile tick.
     */
    public final void setDirection(int dir) {
        this.nextDirection = dir;
        this.queuedDirection = dir;
    }

    /**
     * Applied at the next on-tile tick, where it restarts the animation.
     */
    public final void setNextState(int newState) {
        this.nextState = ((byte) newState);
    }
}
