/**
 * Holds the state and per-frame behaviour of every kind of map object in one class: the byte kind
 * (1, 2, 3, 4, 6, 7, 8 or 9) picks the branch in each kind-dependent method, and typeId picks
 * sprites, footprint sizes and table rows. The static factories create, createAtTile and
 * createFromData choose a slot in GameCanvas.units and run one of three private constructors,
 * which place the unit by pixel, by tile or from a short[] record. Each frame, tick advances
 * timers and state machines, update advances part animations and draws some kinds directly,
 * updateSprites moves parts to camera-relative positions, and draw hands frames to Painter at
 * world positions. All units share static state: scratchBox for hit boxes, spawnCount for running
 * alerts, and queueIds with its head, tail and tickCount for the queue drained by the
 * spriteKind-86 unit. A walk is started with moveTo and carried out by repeated updatePath calls
 * along a GameCanvas.pathFinder route.
 */
final class Unit
{
  /**
   * Selects the behaviour branch; the constructors and the kind-dependent methods switch on it,
   * and values outside 1, 2, 3, 4, 6, 7, 8 and 9 fall to defaults that do nothing or return 0,
   * false, null or an empty string.
   */
  public byte kind;
  public int typeId;
  public int id;
  public int team;
  /**
   * Tile coordinates of the footprint's origin; setTile recomputes posX/posY from them, and
   * clearTiles, findSpawnTile and the path code read them.
   */
  public int tileX;
  public int tileY;
  /**
   * World pixel position; parts are placed at posX - cameraX4 and posY - cameraY3, while draw and
   * the hit tests use it unchanged.
   */
  public int posX;
  public int posY;
  /**
   * Footprint in tiles, 1 by 1 until a constructor looks it up with widthFor/heightFor or reads it
   * from a record; placeAt, centerCamera and clearTiles depend on it.
   */
  public int width = 1;
  public int height = 1;
  /**
   * Animated layers whose slot meaning depends on kind: kind 1 fills only slots 1 and 2, kinds 2,
   * 4 and 6 use slot 0 for the body and slot 1 for an overlay, kinds 3 and 9 build slot 0 only. It
   * is null until a constructor builds it, and several methods return early on null.
   */
  Part[] parts = null;
  boolean placed;
  public int mode = -1;
  public byte tint = 1;
  /**
   * Bit set: 1 selected, 2 cleared by levelUp, 4 set by setWanderFlag and needed by updateDrawing
   * for walking, 8 task pending. setFlags and restore overwrite every bit at once.
   */
  public int flags;
  public int group = -1;
  public String name;
  public int spriteKind;
  /**
   * Frame for an optional animated part of kind 8: when it is 0 or more the record constructor
   * builds parts[0] with it, and isUnderPointer and isOnScreen then use that part; kind 7 sets it
   * to -1.
   */
  private int frame;
  /**
   * Kind 8 sprite frame that update and draw paint straight from GameCanvas.sprites[spriteKind];
   * when no animated part exists, its collision rectangles are also the hit area.
   */
  private int decorationFrame;
  /**
   * 1 makes setTile centre posX/posY on the whole footprint through centerCamera; any other value
   * uses GameCanvas.toScreen for the origin tile alone. It stays -1 until a constructor sets it.
   */
  private int sizeClass = -1;
  /**
   * Must be above 0 for isInteractionReady to let tick run the alert state machine.
   */
  private int idleTimer;
  /**
   * Offset of the alert part in slot 1 from the body part, applied in drawAlert; the record
   * constructor reads it for kinds 3 and 6.
   */
  private int offsetX;
  private int offsetY;
  /**
   * Alert state driven by updateAction: 0 idle, 1 start animation playing, 3 counting the cooldown
   * down, 2 set by setActionState and returned to 0 once its animation ends.
   */
  private int actionState;
  /**
   * Alert countdown, refilled to 240 by initAlertParts and setActionState(2); each updateAction
   * call in state 3 removes 1, and drawAlertBar scales it to a bar up to 40 pixels wide.
   */
  private int cooldown;
  /**
   * Alerts started minus alerts ended across all units, shared because it is static; updateAction
   * starts a new alert only while it is below 4, and initAlertParts resets it to 0 for every unit.
   */
  private static int spawnCount;
  /**
   * Hint state for the slot-2 overlay: 0 none shown, 1 shown by updateAction, 2 set by setPending,
   * which keeps updateAction from showing it again.
   */
  private int pendingCount;
  /**
   * Palette used for sprite 91 by kind 7; usePlacingPalettes sets it to the sprite's last palette
   * and useNormalPalettes to 0.
   */
  private int markerPalette = -1;
  /**
   * Shared [left, top, right, bottom] box written and returned by computeBounds and computeHitBox
   * and filled in isUnderPointer and isOnScreen; every call overwrites it, so a result must be
   * used before the next bounds call.
   */
  private static int[] scratchBox = new int[4];
  private int subAction;
  int depth;
  /**
   * Crop id for kind 3, used by getCropSprite, growTimeOf and getPayout, and stock count 0 to 3
   * for the kind 1 stock methods; it is -1 until startCrop or setStage sets it.
   */
  int stage;
  /**
   * Ticks per progress step while progress is below 4; decayStepTime is the step length from 4 up
   * to 6.
   */
  private int growStepTime;
  private int decayStepTime;
  /**
   * Count kept alongside the stock of kind 1: addStock raises it and removeStock lowers it only
   * while the unit is not ready, and getStoredValue multiplies it by the price for market types.
   */
  private int readyCount;
  /**
   * Crop progress 0 to 6: steps up to 4 take growStepTime ticks each, later steps decayStepTime; 6
   * is final and stops tick accumulation. updateAction also sets it to 6 when an alert expires on
   * a unit that is not kind 6.
   */
  int progress;
  /**
   * Field state derived from progress by updateFieldState: 3 for progress 0 to 3, then 4, 5 and 6;
   * below 3 (initially -1) tick does not progress the crop and update and draw do not paint it.
   */
  byte stage2;
  /**
   * Ticks added by updateProgress while stage2 is 3.
   */
  public int counter = 0;
  boolean busy = false;
  private int walkDir;
  private int initialFacing;
  int facing;
  /**
   * Idle behaviour of kind 2 read by updateDrawing: 1 walking one tile, 2 standing, 3 and 5
   * returning to prevAiMode.
   */
  private int aiMode;
  /**
   * Mode replaced by the last setAiMode call; modes 3 and 5 restore it.
   */
  int prevAiMode;
  int level;
  /**
   * Tick accumulator whose meaning depends on kind: the work timer for kind 2, the remainder of
   * the current crop step for kind 3, and the value store saves and restore copies back.
   */
  long ticks;
  /**
   * Kind 1 request to recompute the fill frame; set by setState changes, store and removeSlot, and
   * consumed in tick.
   */
  private boolean dirty;
  /**
   * Work progress of kind 2: 0 idle, 1 and 2 intermediate, 3 done (isDone); tick and setWorkStage
   * pick the overlay animation from it.
   */
  int workStage;
  /**
   * Redraw request consumed in tick: kind 1 refreshes its overlay from it, kind 2 its work
   * overlay.
   */
  private boolean changed;
  private boolean canWander;
  /**
   * Six caller-supplied values, allocated on the first setTaskPending(true) or setTargetInfo call
   * and reused afterwards.
   */
  int[] targetInfo;
  /**
   * Four values kept only for type 12, reset to 2, 1, 10 and 60 by resetLevels; null for other
   * types, which resetLevels tolerates.
   */
  private int[] levels;
  /**
   * Unit ids waiting for the spriteKind-86 unit; entries run from queueHead to queueTail, and both
   * indexes return to 0 once drained, so at most 100 ids fit between drains.
   */
  private static short[] queueIds = new short[100];
  private static int queueHead = 0;
  private static int queueTail = 0;
  /**
   * Counts tick calls of spriteKind-86 units so that only every fourth call takes a queued id;
   * shared by all such units.
   */
  private static int tickCount = 0;
  private boolean noneQueued = false;
  private int prevStepDir = -1;
  private int stepDir = -1;
  /**
   * Pixel target of the current wander step; tileTargetX/tileTargetY hold the tile adopted on
   * arrival.
   */
  private int targetX = 0;
  private int targetY = 0;
  private int tileTargetX = 0;
  private int tileTargetY = 0;
  public boolean moving = false;
  /**
   * 7 by default; 9 switches the kind 1 frame sets, the kind 7 marker frame and the type-60
   * animation. The record constructor reads it for kinds 1, 7 and 9.
   */
  public int variant;
  /**
   * Occupied storage slots of kind 1; store raises it, removeSlot lowers it down to 0, and the
   * fill frame compares it with getCapacity.
   */
  public int quantity = 0;
  /**
   * Kind 1 production clock in ticks, running only while state is 1 and the unit is unselected,
   * and compared with getLifetime.
   */
  public long idleTime = 0L;
  public int hp = 0;
  // Saved with kind-2 units by packUnits; nothing sets or reads it back.
  public byte speedA;
  /**
   * Kind 1 production state: 1 producing, 2 ready (isReady), 4 empty. setState marks the unit
   * dirty only when the value changes.
   */
  public int state = 0;
  /**
   * One row per capacity slot: [0] is 1 when occupied, [1] level, [2] tint and [3] flags of the
   * stored unit, while queueTimes keeps its ticks. Allocated only when getCapacity is above 0.
   */
  public int[][] queue;
  public long[] queueTimes;
  /**
   * Kind 6 phase: 1 idle, then the timed phases 3, 4 and 5, 6 finished, and 2 and 7 used by the
   * random idle mode; setFrameAnim maps it to an animation.
   */
  public int subState = 0;
  /**
   * Kind 6 phase timer in ticks, reset to 0 on each phase change.
   */
  public int timer = 0;
  /**
   * Cycles counted by calmDown; reaching tileMap column 6 of the type's row ends the unit.
   */
  public int stepCounter = 0;
  /**
   * Set once the cycle limit is reached; tick then skips all kind 6 timing.
   */
  public boolean done = false;
  /**
   * True inside the alert window of subState 1; update animates the overlay while it is set, and
   * isAlerted reports it.
   */
  public boolean alerted = false;
  public boolean fast = false;
  public boolean slow = false;
  public boolean enraged = false;
  /**
   * Idle reroll period in ticks, read from the record in seconds times 1000 and used only in mode
   * 1.
   */
  public int timeout = 0;
  /**
   * When set, tick stops adding time to ticks for kind 2 in mode 1 and to timer for kind 6; set by
   * clearIdleTime.
   */
  public boolean skipTick = false;
  /**
   * Kind 6 phase lengths in ticks from loadTimings: maxTimer ends subState 1, waitTime and
   * waitLength bound the alert window, and pauseA, pauseB and pauseC bound subStates 3, 4 and 5.
   */
  public int maxTimer = 0;
  private int waitTime = 0;
  private int waitLength = 0;
  private int pauseA = 0;
  private int pauseB = 0;
  private int pauseC = 0;
  /**
   * True from moveTo until updatePath finishes phase 3.
   */
  private boolean active = false;
  private int phase = -1;
  /**
   * Goal tile of the walk; pathX/pathY hold its screen centre, from which the walk's fixed
   * direction is taken.
   */
  private int goalX = -1;
  private int goalY = -1;
  private int pathX = -1;
  private int pathY = -1;
  private int pathDir = -1;
  /**
   * Route nodes copied from the path finder and consumed from pathIndex down to 0; null when no
   * walk is in progress.
   */
  public short[] path = null;
  private int pathLength = -1;
  public int pathIndex = -1;
  /**
   * Node being walked to; its cell is marked 2 meanwhile, and nextTileValue keeps the value it had
   * so it can be put back on arrival.
   */
  private int nextX = -1;
  private int nextY = -1;
  private int nextTileValue = -1;

  // Creates a unit positioned by pixel coordinates; the last argument only distinguishes this overload.
  private Unit(byte kind, int typeId, int unitId, int team, int x, int y, byte pixelMarker)
  {
    // Each branch copies the identity fields and sizes the footprint before setPositionPixels,
    // because setTile reads width, height and sizeClass; the given pixels are snapped to the
    // resulting tile, so posX/posY end up at that tile's screen point rather than at x and y.
    switch (kind) {
    case 1:
      this.kind = kind;
      this.typeId = typeId;
      this.id = unitId;
      this.team = team;
      this.posX = x;
      this.posY = y;
      this.dirty = true;
      this.variant = 7;
      this.placed = false;
      // Only these type ids build parts; any other kind-1 type keeps parts null, which draw,
      // update and updateSelection treat as nothing to show.
      switch (typeId) {
      case 3:
        initWorker();
        break;
      case 7:
        initMarket();
        break;
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
        initSpecial();
        break;
      default:
        break;
      }
      this.width = widthFor(this.typeId);
      this.height = heightFor(this.typeId);
      this.sizeClass = sizeClassOf(this.typeId);
      setPositionPixels(this.posX, this.posY);
      updateSelection();
      return;
    case 2:
      this.kind = kind;
      this.typeId = typeId;
      // Level 1 gives updateDrawing stand frame 0 and is the multiplier getCount starts from.
      this.level = 1;
      this.ticks = 0L;
      this.width = widthFor(typeId);
      this.height = heightFor(typeId);
      this.sizeClass = sizeClassOf(typeId);
      this.id = unitId;
      // Team is fixed at 0 for kind 2 whatever is passed.
      this.team = 0;
      this.posX = x;
      this.posY = y;
      this.aiMode = 2;
      // initActionSprites must run before updateParts, which places the parts it creates; for
      // types other than 4 and 12 parts stays null and updateParts returns at once.
      initActionSprites();
      setPositionPixels(this.posX, this.posY);
      updateParts();
      this.prevAiMode = 2;
      this.walkDir = -1;
      this.initialFacing = 6;
      this.facing = this.initialFacing;
      // Flag bit 4 lets updateDrawing keep the wander modes instead of forcing a stand.
      setWanderFlag(true);
      this.canWander = true;
      if (isWorkerType()) {
        this.levels = new int[4];
        resetLevels();
      }
      return;
    case 3:
      this.kind = kind;
      this.typeId = typeId;
      this.id = unitId;
      this.team = team;
      this.posX = x;
      this.posY = y;
      // -1 in stage and stage2 means no crop is planted yet; tick, update and draw leave the crop
      // alone until stage2 reaches 3.
      this.stage = -1;
      this.growStepTime = -1;
      this.decayStepTime = -1;
      this.readyCount = -1;
      this.ticks = 0L;
      this.counter = 0;
      this.stage2 = -1;
      this.progress = 0;
      // Four slots are allocated but only slot 0 is filled, with sprite 11 and animation 1, which
      // setGrowthFrame switches between 0 and 1.
      this.parts = new Part[4];
      setPart(GameCanvas.sprites[11], 0);
      assignPart(0, 1, -1);
      this.width = widthFor(this.typeId);
      this.height = heightFor(this.typeId);
      this.sizeClass = sizeClassOf(this.typeId);
      setPositionPixels(x, y);
      positionPart0();
      return;
    case 4:
      this.kind = kind;
      this.typeId = typeId;
      this.id = unitId;
      this.team = team;
      this.posX = x;
      this.posY = y;
      this.width = widthFor(typeId);
      this.height = heightFor(typeId);
      this.sizeClass = sizeClassOf(typeId);
      this.depth = -1;
      initSprites();
      return;
    case 6:
      this.kind = kind;
      this.typeId = typeId;
      this.id = unitId;
      this.team = team;
      this.timer = 0;
      // resetAnimation sets subState to 1 so setFrameAnim below assigns the idle animations; slot
      // 2 stays empty until initAlertParts.
      resetAnimation();
      this.parts = new Part[3];
      setPart(GameCanvas.sprites[spriteOfType(this.typeId)], 0);
      setPart(GameCanvas.sprites[8], 1);
      setFrameAnim(this.subState);
      this.width = widthFor(this.typeId);
      this.height = heightFor(this.typeId);
      this.sizeClass = sizeClassOf(this.typeId);
      setPositionPixels(x, y);
      // Campaign stage 1 leaves the unit unregistered; otherwise it is placed on the map at once.
      if (GameCanvas.campaignStage == 1) {
        this.placed = false;
      } else {
        this.placed = true;
        GameCanvas.placeUnit(this);
      }
      positionAnimalParts();
      // Phase lengths are read last; they depend only on typeId.
      loadTimings();
      return;
    case 7:
      this.kind = kind;
      this.typeId = typeId;
      this.id = unitId;
      this.team = team;
      this.posX = x;
      this.posY = y;
      this.variant = 7;
      this.parts = new Part[1];
      this.frame = -1;
      this.width = 1;
      this.height = 4;
      // Fixed 1 by 4 footprint with size class 2, so setTile positions from the origin tile with
      // toScreen.
      this.sizeClass = 2;
      setPositionPixels(x, y);
      return;
    case 9:
      this.kind = kind;
      this.typeId = typeId;
      this.id = unitId;
      this.team = team;
      this.posX = x;
      this.posY = y;
      this.width = widthFor(typeId);
      this.height = heightFor(typeId);
      this.sizeClass = sizeClassOf(typeId);
      this.placed = false;
      this.parts = new Part[1];
      // Sprite 88 with an animation chosen by type; variant is not set in this constructor, so
      // type 60 takes animation 2.
      setPart(GameCanvas.sprites[88], 0);
      assignPart(0, animationOfType(this.typeId), -1);
      setPositionPixels(this.posX, this.posY);
      GameCanvas.placeUnit(this);
      positionSinglePart();
      break;
    default:
      break;
    }
  }

  // Creates a unit positioned by tile coordinates.
  private Unit(byte kind, int typeId, int unitId, int team, int tileX, int tileY)
  {
    // Same branches as the pixel constructor, but posX/posY come from the tile: centerCamera or
    // GameCanvas.toScreen writes GameCanvas.pointerX/pointerY, which are copied right after.
    switch (kind) {
    case 1:
      this.kind = kind;
      this.typeId = typeId;
      this.id = unitId;
      this.team = team;
      this.tileX = tileX;
      this.tileY = tileY;
      this.variant = 7;
      this.placed = false;
      this.dirty = true;
      switch (typeId) {
      case 3:
        initWorker();
        break;
      case 7:
        initMarket();
        break;
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
        initSpecial();
        break;
      default:
        break;
      }
      this.width = widthFor(this.typeId);
      this.height = heightFor(this.typeId);
      this.sizeClass = sizeClassOf(this.typeId);
      // Mirrors setTile: size class 1 uses the footprint's centre, other classes the origin tile's
      // point.
      if (this.sizeClass == 1) {
        centerCamera();
      } else {
        GameCanvas.toScreen(this.tileX, this.tileY);
      }
      this.posX = GameCanvas.pointerX;
      this.posY = GameCanvas.pointerY;
      updateSelection();
      return;
    case 2:
      this.kind = kind;
      this.typeId = typeId;
      this.level = 1;
      this.ticks = 0L;
      this.width = widthFor(typeId);
      this.height = heightFor(typeId);
      this.sizeClass = sizeClassOf(typeId);
      this.id = unitId;
      this.team = 0;
      this.tileX = tileX;
      this.tileY = tileY;
      this.aiMode = 2;
      initActionSprites();
      centerCamera();
      this.posX = GameCanvas.pointerX;
      this.posY = GameCanvas.pointerY;
      updateParts();
      this.prevAiMode = 2;
      this.walkDir = -1;
      this.initialFacing = 6;
      this.facing = this.initialFacing;
      setWanderFlag(true);
      this.canWander = true;
      if (isWorkerType()) {
        this.levels = new int[4];
        resetLevels();
      }
      return;
    case 3:
      this.kind = kind;
      this.typeId = typeId;
      this.id = unitId;
      this.team = team;
      this.tileX = tileX;
      this.tileY = tileY;
      this.width = widthFor(this.typeId);
      this.height = heightFor(this.typeId);
      this.sizeClass = sizeClassOf(this.typeId);
      // The footprint must be set before centerCamera, which boxes tileX..tileX+width and
      // tileY..tileY+height.
      centerCamera();
      this.posX = GameCanvas.pointerX;
      this.posY = GameCanvas.pointerY;
      this.stage = -1;
      this.growStepTime = -1;
      this.decayStepTime = -1;
      this.readyCount = -1;
      this.ticks = 0L;
      this.counter = 0;
      this.stage2 = -1;
      this.progress = 0;
      this.parts = new Part[4];
      setPart(GameCanvas.sprites[11], 0);
      assignPart(0, 1, -1);
      positionPart0();
      return;
    case 4:
      this.kind = kind;
      this.typeId = typeId;
      this.id = unitId;
      this.team = team;
      this.tileX = tileX;
      this.tileY = tileY;
      this.width = widthFor(typeId);
      this.height = heightFor(typeId);
      this.sizeClass = sizeClassOf(typeId);
      this.depth = -1;
      // Inlines the part setup of initSprites but positions by tile instead of converting pixels.
      this.placed = true;
      this.subAction = -1;
      switch (this.typeId) {
      case 0:
        this.parts = new Part[2];
        addPart(GameCanvas.sprites[6], 0);
        addPart(GameCanvas.sprites[6], 1);
        assignPart(0, 0, -1);
        break;
      case 30:
        this.parts = new Part[2];
        setPart(GameCanvas.sprites[80], 0);
        setPart(GameCanvas.sprites[89], 1);
        assignPart(0, 0, -1);
        assignPart(1, 1, -1);
        break;
      case 37:
        this.parts = new Part[2];
        setPart(GameCanvas.sprites[97], 0);
        setPart(GameCanvas.sprites[89], 1);
        assignPart(0, 0, -1);
        assignPart(1, 1, -1);
        break;
      case 38:
        this.parts = new Part[2];
        setPart(GameCanvas.sprites[98], 0);
        setPart(GameCanvas.sprites[89], 1);
        assignPart(0, 0, -1);
        assignPart(1, 1, -1);
        break;
      default:
        break;
      }
      // toScreenCenter gives the centre of the tile, unlike the toScreen used by kinds 1, 7 and 9.
      GameCanvas.toScreenCenter(this.tileX, this.tileY);
      this.posX = GameCanvas.pointerX;
      this.posY = GameCanvas.pointerY;
      GameCanvas.placeUnit(this);
      positionParts();
      return;
    case 6:
      this.kind = kind;
      this.typeId = typeId;
      this.id = unitId;
      this.team = team;
      this.timer = 0;
      // Unlike the pixel constructor, this path never registers the unit, whatever the campaign
      // stage.
      this.placed = false;
      resetAnimation();
      this.parts = new Part[3];
      setPart(GameCanvas.sprites[spriteOfType(this.typeId)], 0);
      setPart(GameCanvas.sprites[8], 1);
      setFrameAnim(this.subState);
      this.width = widthFor(this.typeId);
      this.height = heightFor(this.typeId);
      this.sizeClass = sizeClassOf(this.typeId);
      this.tileX = tileX;
      this.tileY = tileY;
      centerCamera();
      this.posX = GameCanvas.pointerX;
      this.posY = GameCanvas.pointerY;
      positionAnimalParts();
      loadTimings();
      return;
    case 7:
      this.kind = kind;
      this.typeId = typeId;
      this.id = unitId;
      this.team = team;
      this.variant = 7;
      this.parts = new Part[1];
      this.frame = -1;
      this.width = 1;
      this.height = 4;
      this.tileX = tileX;
      this.tileY = tileY;
      // With the fixed 1 by 4 footprint the sizes differ, so this picks size class 2 and toScreen.
      if (this.width == this.height) {
        this.sizeClass = 1;
        centerCamera();
      } else {
        this.sizeClass = 2;
        GameCanvas.toScreen(this.tileX, this.tileY);
      }
      this.posX = GameCanvas.pointerX;
      this.posY = GameCanvas.pointerY;
      return;
    case 9:
      this.kind = kind;
      this.typeId = typeId;
      this.id = unitId;
      this.team = team;
      this.tileX = tileX;
      this.tileY = tileY;
      // The screen point comes from the origin tile before the footprint is looked up.
      GameCanvas.toScreen(this.tileX, this.tileY);
      this.posX = GameCanvas.pointerX;
      this.posY = GameCanvas.pointerY;
      this.width = widthFor(typeId);
      this.height = heightFor(typeId);
      this.sizeClass = sizeClassOf(typeId);
      this.placed = false;
      this.parts = new Part[1];
      setPart(GameCanvas.sprites[88], 0);
      assignPart(0, animationOfType(this.typeId), -1);
      GameCanvas.placeUnit(this);
      positionSinglePart();
      break;
    default:
      break;
    }
  }

  // Creates a unit from saved or level data.
  private Unit(short[] data)
  {
    // Record layout as read here: [1] unit id, [2] and [3] pixel position, [4] sprite kind, [5]
    // team, [6] kind, [7] type; most kinds keep width, height and size class at [13] to [15], kind
    // 3 at [12] to [14]. createFromData fills [1] and adjusts [2] before this runs.
    switch (data[6]) {
    case 1:
      this.kind = (byte) data[6];
      this.typeId = data[7];
      this.id = data[1];
      this.team = data[5];
      this.posX = data[2];
      this.posY = data[3];
      // Kind 1 takes its footprint from the record rather than from widthFor/heightFor, and its
      // variant from [16].
      this.width = data[13];
      this.height = data[14];
      this.sizeClass = data[15];
      this.dirty = true;
      this.variant = data[16];
      this.placed = false;
      switch (this.typeId) {
      case 3:
        initWorker();
        break;
      case 7:
        initMarket();
        break;
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
        initSpecial();
        break;
      default:
        break;
      }
      setPositionPixels(this.posX, this.posY);
      updateSelection();
      return;
    case 2:
      // A non-zero sprite kind from [4] is kept by initActionSprites; 0 lets it choose between 38
      // and 39 for type 12.
      this.spriteKind = data[4];
      this.kind = (byte) data[6];
      this.typeId = data[7];
      this.id = data[1];
      this.team = data[5];
      this.posX = data[2];
      this.posY = data[3];
      this.level = 1;
      this.ticks = 0L;
      this.width = data[13];
      this.height = data[14];
      this.sizeClass = data[15];
      // Mode from [24] and reroll period from [23] in seconds; for example 15 gives a timeout of
      // 15000 ticks.
      this.mode = data[24];
      this.timeout = data[23] * 1000;
      this.aiMode = 2;
      initActionSprites();
      setPositionPixels(this.posX, this.posY);
      updateParts();
      this.prevAiMode = 2;
      this.walkDir = -1;
      this.initialFacing = 6;
      this.facing = this.initialFacing;
      setWanderFlag(true);
      this.canWander = true;
      if (isWorkerType()) {
        this.levels = new int[4];
        resetLevels();
      }
      return;
    case 3:
      this.kind = (byte) data[6];
      this.typeId = data[7];
      this.id = data[1];
      this.team = data[5];
      this.posX = data[2];
      this.posY = data[3];
      this.width = data[12];
      this.height = data[13];
      this.sizeClass = data[14];
      // Alert offsets from [17] and [18].
      this.offsetX = data[17];
      this.offsetY = data[18];
      this.stage = -1;
      this.growStepTime = -1;
      this.decayStepTime = -1;
      this.readyCount = -1;
      this.ticks = 0L;
      this.counter = 0;
      this.stage2 = -1;
      this.progress = 0;
      this.parts = new Part[4];
      setPart(GameCanvas.sprites[11], 0);
      assignPart(0, 1, -1);
      setPositionPixels(this.posX, this.posY);
      // Placed at once and its tile area marked with this id; setPositionPixels must run first so
      // tileX/tileY are valid.
      this.placed = true;
      GameCanvas.markArea(this.tileX, this.tileY, this.id);
      positionPart0();
      return;
    case 4:
      this.kind = (byte) data[6];
      this.typeId = data[7];
      this.id = data[1];
      this.team = data[5];
      this.posX = data[2];
      this.posY = data[3];
      this.width = data[13];
      this.height = data[14];
      this.sizeClass = data[15];
      this.depth = -1;
      initSprites();
      return;
    case 6:
      this.kind = (byte) data[6];
      this.typeId = data[7];
      this.id = data[1];
      this.team = data[5];
      this.posX = data[2];
      this.posY = data[3];
      this.width = data[13];
      this.height = data[14];
      this.sizeClass = data[15];
      // Kind 6 reads mode [17], timeout seconds [16], idle subState [18], [19], where 0 freezes
      // the timer, and alert offsets [21] and [22].
      this.mode = data[17];
      this.timeout = data[16] * 1000;
      this.offsetX = data[21];
      this.offsetY = data[22];
      resetAnimation();
      // The saved subState replaces the 1 set by resetAnimation and picks the body animation
      // through setFrameAnim below.
      this.subState = data[18];
      // clearIdleTime sets skipTick, so a 0 in [19] or mode 1 freezes the phase timer.
      if (data[19] == 0) {
        clearIdleTime();
      }
      if (this.mode == 1) {
        clearIdleTime();
      }
      this.timer = 0;
      this.parts = new Part[3];
      setPart(GameCanvas.sprites[spriteOfType(this.typeId)], 0);
      setPart(GameCanvas.sprites[8], 1);
      setFrameAnim(this.subState);
      setPositionPixels(this.posX, this.posY);
      this.placed = true;
      GameCanvas.placeUnit(this);
      positionAnimalParts();
      loadTimings();
      return;
    case 7:
      this.kind = (byte) data[6];
      this.typeId = data[7];
      this.id = data[1];
      this.team = data[5];
      this.posX = data[2];
      this.posY = data[3];
      this.width = data[13];
      this.height = data[14];
      this.sizeClass = data[15];
      this.variant = data[16];
      this.frame = -1;
      this.placed = true;
      this.parts = new Part[1];
      setPositionPixels(this.posX, this.posY);
      return;
    case 8:
      this.kind = (byte) data[6];
      this.typeId = data[7];
      this.id = data[1];
      this.team = data[5];
      this.posX = data[2];
      this.posY = data[3];
      // Decoration: [8] is the frame painted directly, [9] an optional animated frame, [11] and
      // [12] the text lookup for name, and [16] a palette.
      this.frame = data[9];
      this.decorationFrame = data[8];
      this.spriteKind = data[4];
      this.width = data[13];
      this.height = data[14];
      this.sizeClass = data[15];
      // -1 in [12] means no name, leaving name null.
      if (data[12] != -1) {
        this.name = GameCanvas.getText(data[12], data[11]);
      }
      setPositionPixels(this.posX, this.posY);
      this.placed = true;
      // An animated frame gets its own part at a camera-relative position, and placed is reset to
      // false on this path.
      if (this.frame >= 0) {
        this.placed = false;
        this.parts = new Part[1];
        setPart(GameCanvas.sprites[this.spriteKind], 0);
        assignPart(0, this.frame, -1);
        this.parts[0].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3);
      }
      // The palette is set on the shared sprite, so every user of GameCanvas.sprites[spriteKind]
      // draws with it.
      if (data[16] > 0) {
        GameCanvas.sprites[this.spriteKind].setPalette(data[16]);
      }
      GameCanvas.placeUnit(this);
      return;
    case 9:
      this.kind = (byte) data[6];
      this.typeId = data[7];
      this.id = data[1];
      this.team = data[5];
      this.posX = data[2];
      this.posY = data[3];
      this.width = data[13];
      this.height = data[14];
      this.sizeClass = data[15];
      // variant from [16] is set before animationOfType, so type 60 picks 0 for variant 9, 1 for 7
      // and 2 otherwise.
      this.variant = data[16];
      this.placed = true;
      this.parts = new Part[1];
      setPart(GameCanvas.sprites[88], 0);
      assignPart(0, animationOfType(this.typeId), -1);
      setPositionPixels(this.posX, this.posY);
      GameCanvas.placeUnit(this);
      positionSinglePart();
      break;
    default:
      break;
    }
  }

  /**
   * Advances part animations once per call; kinds 3, 7 and 8 instead paint straight onto
   * GameCanvas.screenGraphics at camera-relative positions, unlike draw, which gives Painter world
   * positions.
   */
  public final void update()
  {
    switch (this.kind) {
    case 1:
      // Kind 1's initializers fill only slots 1 and 2, hence the null checks.
      if (this.parts != null) {
        for (int i = 0; i < this.parts.length; i++) {
          if (this.parts[i] != null) {
            this.parts[i].advance();
          }
        }
      }
      return;
    case 2:
      // Parts whose animation has finished are left on their last frame.
      for (int i = 0; i < this.parts.length; i++) {
        if (this.parts[i] != null && !this.parts[i].isDone()) {
          this.parts[i].advance();
        }
      }
      return;
    case 3:
      if (this.stage2 >= 3) {
        // The crop sprite follows the crop id and its frame follows progress; updateFieldState
        // keeps stage2 in step as a side effect, and either lookup returning -1 skips the paint.
        int iconIndex = getCropSprite();
        int stageFrame = clampStage(this.progress);
        updateFieldState(this.progress);
        if (stageFrame >= 0 && iconIndex >= 0) {
          // Mirrors the body part's palette onto the shared crop sprite: palette 1 stays 1,
          // anything else paints with 0.
          if (this.parts[0].getPalette() == 1) {
            GameCanvas.sprites[iconIndex].setPalette(1);
          } else {
            GameCanvas.sprites[iconIndex].setPalette(0);
          }
          GameCanvas.sprites[iconIndex].drawFrame(GameCanvas.screenGraphics, stageFrame, this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3, 0);
        }
      }
      return;
    case 4:
      if (this.typeId == 30) {
        // On currentLevel 12 a type-30 unit advances neither part.
        if (GameCanvas.currentLevel != 12) {
          this.parts[0].advance();
          if (GameCanvas.isValidLevel(GameCanvas.currentLevel)) {
            boolean inMode = GameCanvas.campaignStage == 2;
            boolean firstType = GameCanvas.currentLevel == 0;
            boolean category4 = GameCanvas.levelStates[GameCanvas.currentLevel] == 4;
            boolean groupA = GameCanvas.currentLevel == 7 || GameCanvas.currentLevel == 5
                || GameCanvas.currentLevel == 12 || GameCanvas.currentLevel == 21;
            boolean groupB = GameCanvas.currentLevel == 3 || GameCanvas.currentLevel == 10
                || GameCanvas.currentLevel == 23 || GameCanvas.currentLevel == 33;
            boolean groupBCategory = GameCanvas.levelStates[GameCanvas.currentLevel] == 4;
            boolean category2 = GameCanvas.levelStates[GameCanvas.currentLevel] == 2;
            // The overlay in slot 1 animates only in campaign stage 2 when the current level and
            // its levelStates entry match one of the listed combinations; the body in slot 0
            // animates whenever the level is not 12.
            if (inMode && (category2 && groupA || firstType && category4 || groupB && groupBCategory)) {
              this.parts[1].advance();
            }
          }
          break;
        }
      } else {
        if (this.typeId == 37) {
          this.parts[0].advance();
          if (GameCanvas.isValidLevel(GameCanvas.currentLevel)) {
            boolean inMode = GameCanvas.campaignStage == 3;
            boolean groupA = GameCanvas.currentLevel == 6 || GameCanvas.currentLevel == 15
                || GameCanvas.currentLevel == 27 || GameCanvas.currentLevel == 32;
            boolean category2 = GameCanvas.levelStates[GameCanvas.currentLevel] == 2;
            boolean groupB = GameCanvas.currentLevel == 19 || GameCanvas.currentLevel == 8
                || GameCanvas.currentLevel == 26 || GameCanvas.currentLevel == 34;
            boolean category4 = GameCanvas.levelStates[GameCanvas.currentLevel] == 4;
            // Same gating for type 37, with campaign stage 3 and its own level lists.
            if (inMode && (category2 && groupA || groupB && category4)) {
              this.parts[1].advance();
            }
          }
          break;
        }
        if (this.typeId == 38) {
          this.parts[0].advance();
          if (GameCanvas.isValidLevel(GameCanvas.currentLevel)) {
            boolean inMode = GameCanvas.campaignStage == 4;
            boolean groupA = GameCanvas.currentLevel == 11 || GameCanvas.currentLevel == 21;
            boolean category2 = GameCanvas.levelStates[GameCanvas.currentLevel] == 2;
            boolean groupB = GameCanvas.currentLevel == 25;
            boolean category4 = GameCanvas.levelStates[GameCanvas.currentLevel] == 4;
            // Same gating for type 38, with campaign stage 4.
            if (inMode && (category2 && groupA || groupB && category4)) {
              this.parts[1].advance();
            }
          }
          break;
        }
        // Other kind-4 types, including type 0 whose slot 1 has no animation assigned, advance
        // every unfinished part.
        for (int i = 0; i < this.parts.length; i++) {
          if (this.parts[i] != null && !this.parts[i].isDone()) {
            this.parts[i].advance();
          }
        }
      }
      return;
    case 6:
      // The body always animates; the slot-1 overlay animates when alerted or in subState 2,
      // except in subState 1 on level 14 of campaign stage 5.
      this.parts[0].advance();
      if ((this.alerted || this.subState == 2)
          && (GameCanvas.currentLevel != 14 || GameCanvas.campaignStage != 5 || this.subState != 1)) {
        this.parts[1].advance();
      }
      return;
    case 7:
      Sprite sprite = GameCanvas.sprites[91];
      // Sprite 91 is shared, so its palette is saved and restored around the paint.
      int saved = sprite.getPalette();
      sprite.setPalette(this.markerPalette);
      sprite.drawFrame(GameCanvas.screenGraphics, getMarkerFrame(), this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3, 0);
      sprite.setPalette(saved);
      return;
    case 8:
      // Kind 8 has no update step beyond painting its decoration frame.
      GameCanvas.sprites[this.spriteKind].drawFrame(GameCanvas.screenGraphics, this.decorationFrame, this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3, 0);
      return;
    case 9:
      this.parts[0].advance();
      break;
    default:
      break;
    }
  }

  /**
   * Hands the unit's visible frame to Painter on layer 0 at world coordinates; kinds 2 and 4 paint
   * nothing here.
   */
  public final void draw()
  {
    // Kind 8 can draw without parts because it reads its sprite directly.
    if (this.parts == null && 8 != this.kind) {
      return;
    }
    int layer;
    Sprite sprite;
    int spriteFrame;
    int x;
    int y;
    int transform;
    switch (this.kind) {
    case 1:
      // Kind 1 shows slot 1 and, in state 2, the slot-2 overlay 50 pixels right and 30 up, the
      // same offset updateSelection uses for non-market types.
      Painter.paint(0, this.parts[1].sprite(), this.parts[1].spriteFrame(), this.posX, this.posY, 0);
      if (this.state == 2) {
        Painter.paint(0, this.parts[2].sprite(), this.parts[2].spriteFrame(), this.posX + 50, this.posY - 30, 0);
      }
      return;
    case 2:
      return;
    case 3:
      // Same crop painting as update, but through Painter and at world coordinates.
      if (this.stage2 >= 3) {
        int iconIndex = getCropSprite();
        int stageFrame = clampStage(this.progress);
        updateFieldState(this.progress);
        if (stageFrame >= 0 && iconIndex >= 0) {
          if (this.parts[0].getPalette() == 1) {
            GameCanvas.sprites[iconIndex].setPalette(1);
          } else {
            GameCanvas.sprites[iconIndex].setPalette(0);
          }
          Painter.paint(0, GameCanvas.sprites[iconIndex], stageFrame, this.posX, this.posY, 0);
        }
      }
      return;
    case 4:
      return;
    case 6:
      // The type sprite is shared, so its palette is switched to the body part's for this paint
      // and restored afterwards; the frame painted is the body part's animation number.
      int savedPalette = GameCanvas.sprites[spriteOfType(this.typeId)].getPalette();
      GameCanvas.sprites[spriteOfType(this.typeId)].setPalette(this.parts[0].getPalette());
      Painter.paint(0, GameCanvas.sprites[spriteOfType(this.typeId)], this.parts[0].getAnimation(), this.posX, this.posY, 0);
      GameCanvas.sprites[spriteOfType(this.typeId)].setPalette(savedPalette);
      return;
    case 7:
      layer = 0;
      sprite = GameCanvas.sprites[91];
      spriteFrame = getMarkerFrame();
      x = this.posX;
      y = this.posY;
      transform = 0;
      break;
    case 8:
      layer = 0;
      sprite = GameCanvas.sprites[this.spriteKind];
      spriteFrame = this.decorationFrame;
      x = this.posX;
      y = this.posY;
      transform = 0;
      break;
    case 9:
      layer = 0;
      sprite = this.parts[0].sprite();
      spriteFrame = this.parts[0].spriteFrame();
      x = this.posX;
      y = this.posY;
      Part part = this.parts[0];
      // The flip transform of the part's current frame is passed on so mirrored frames paint
      // mirrored.
      transform = part == null ? 0 : part.sprite().transformOf(part.getAnimation(), part.getFrame());
      break;
    default:
      return;
    }
    // Kinds 7, 8 and 9 reach this shared paint call.
    Painter.paint(layer, sprite, spriteFrame, x, y, transform);
  }

  /**
   * Moves the unit to a pixel point and snaps it to a tile through setPositionPixels; kinds not
   * listed, such as 8, stay where they are.
   */
  public final void placeAt(int x, int y)
  {
    switch (this.kind) {
    case 1:
    case 2:
    case 6:
      // Footprint units convert an anchor point to their origin: x moves back tileHalfWidth per half
      // tile of width plus height, and y by tileHalfHeight times the half-width minus half-height. For
      // example, a 4x4 unit shifts x by 4*tileHalfWidth.
      setPositionPixels(x - GameCanvas.tileHalfWidth * (this.height / 2 + this.width / 2), y + GameCanvas.tileHalfHeight * (this.width / 2 - this.height / 2));
      return;
    case 3:
    case 4:
    case 7:
    case 9:
      // These kinds use the point as their anchor directly.
      setPositionPixels(x, y);
      break;
    default:
      break;
    }
  }

  /**
   * Stores the tile and recomputes posX/posY from it; GameCanvas.pointerX/pointerY are overwritten
   * as the working result.
   */
  public final void setTile(int tileX, int tileY)
  {
    this.tileX = tileX;
    this.tileY = tileY;
    // Size class 1 centres on the footprint box, so a 4 by 4 unit lands at the middle of its
    // sixteen tiles rather than at its origin tile.
    if (this.sizeClass == 1) {
      centerCamera();
    } else {
      GameCanvas.toScreen(tileX, tileY);
    }
    this.posX = GameCanvas.pointerX;
    this.posY = GameCanvas.pointerY;
  }

  /**
   * Advances the timed state machines of each kind by one frame; state changes are published
   * through assignPart calls and drawUnitBody or drawUnitLayers requests.
   */
  public final void tick()
  {
    switch (this.kind) {
    case 1:
      // Production runs only while state is 1 and the unit is not selected.
      if (!isSelected() && this.state != 4 && this.state == 1) {
        // frameDelta << 2 scales the frame time by four; every timer in this class accumulates in
        // these same units.
        this.idleTime += GameCanvas.frameDelta << 2;
        if (this.idleTime >= getLifetime()) {
          this.state = 2;
          // The surplus carries over: with a lifetime of 120000 and idleTime 120500 the unit turns
          // ready with 500 already counted.
          this.idleTime -= getLifetime();
          GameCanvas.drawUnitBody(this.id);
          this.changed = true;
        }
      }
      // Types for which isSpecialKind holds refresh their overlay and fill frame from the changed
      // and dirty flags.
      if (GameCanvas.isSpecialKind(this.typeId)) {
        // Overlay slot 2 shows animation 9 only while ready and is blanked with -1 otherwise.
        if (this.changed) {
          this.changed = false;
          if (this.state == 2) {
            assignPart(2, 9, -1);
          } else {
            assignPart(2, -1, -1);
          }
        }
        if (this.dirty) {
          this.dirty = false;
          int partFrame = 0;
          // Variant 9 uses a second frame set starting at 4. Worked example: variant 9 with 4 of 8
          // slots filled gives 4 + 2 = 6; an empty unit keeps the base frame and drops to state 4.
          if (this.variant == 9) {
            partFrame = 4;
          }
          // Full takes +3, at least half-full +2 and any other non-empty quantity +1.
          if (isFull()) {
            partFrame += 3;
          } else if (this.quantity >= getCapacity() >> 1) {
            partFrame += 2;
          } else if (!isEmpty()) {
            partFrame++;
          } else {
            this.state = 4;
          }
          assignPart(1, partFrame, -1);
          GameCanvas.drawUnitBody(this.id);
        }
        // drawUnitBody runs again only if the flags were set after the blocks above cleared them.
        if (!this.dirty && !this.changed) {
          break;
        }
        GameCanvas.drawUnitBody(this.id);
        break;
      }
      // Market types recompute everything whenever either flag is set.
      if (GameCanvas.isMarketType(this.typeId)) {
        if (this.changed || this.dirty) {
          this.changed = false;
          this.dirty = false;
          // Frame is the stat offset, +3 for variant 9, +2 when ready with overlay 9, +1 when
          // producing; for example offset 10, variant 9 and state 1 give 14.
          int partFrame = GameCanvas.getStatOffset(this.typeId);
          int overlay = -1;
          if (this.variant == 9) {
            partFrame += 3;
          }
          if (this.state == 2) {
            partFrame += 2;
            overlay = 9;
          } else if (this.state == 1) {
            partFrame++;
          }
          GameCanvas.drawUnitBody(this.id);
          assignPart(1, partFrame, -1);
          assignPart(2, overlay, -1);
        }
      }
      return;
    case 2:
      // The unit with sprite kind 86 works the shared queue instead of running its own work cycle.
      if (this.spriteKind == 86) {
        // Its body shows animation 1 while anything has been enqueued since the last drain.
        if (!isQueueEmpty()) {
          assignPart(0, 1, -1);
        }
        // Queued units are handled every fourth tick.
        if (tickCount++ % 4 != 0) {
          break;
        }
        // Once every entry is consumed both indexes reset to 0, freeing the whole array for new
        // enqueue calls.
        if (queueHead >= queueTail) {
          queueHead = 0;
          queueTail = 0;
          break;
        }
        short queuedId = queueIds[queueHead];
        Unit target = GameCanvas.units[queuedId];
        // Only ids that classifyUnit reports as 2 earn experience, the cue, gold and the events;
        // every processed id is redrawn and its body palette set to 0.
        if (GameCanvas.classifyUnit(queuedId) == 2) {
          GameCanvas.queueExperience(1, target);
          GameCanvas.playCue(17, 1);
          int gold;
          if ((gold = target.getGoldValue()) > 0) {
            GameCanvas.queueGold(gold, target);
          }
          // Gold is read before calmDown, which may clear fast, slow and enraged.
          target.calmDown();
          GameCanvas.onEvent(11, target, 8);
          GameCanvas.onEvent(14, target, 8);
          GameCanvas.advanceAchievement(7);
        }
        GameCanvas.drawUnitLayers(queuedId);
        target.setAction(0);
        queueHead++;
      } else {
        // Mode 1 units reroll a random work stage instead of progressing.
        if (this.mode == 1) {
          if (!this.skipTick) {
            this.ticks += GameCanvas.frameDelta << 2;
          }
          int current = this.workStage;
          // Stage 0 is rerolled here only when timeout is at most 10000 ticks; with a longer
          // timeout the 10000-tick branch below fires first for stage 0 as well. Both branches
          // restart ticks at 0.
          if (this.ticks > this.timeout && current == 0) {
            this.ticks = 0L;
            int roll;
            // randomRange(0, 100) splits into bands: 21..100 resets to stage 0, 11..20 picks stage 1
            // and 1..10 picks stage 2; a roll of 0 leaves the stage unchanged.
            if ((roll = GameCanvas.randomRange(0, 100)) <= 100 && roll > 20) {
              setWorkStage(0);
            } else if (roll <= 20 && roll > 10) {
              setWorkStage(1);
            } else if (roll <= 10 && roll > 0) {
              setWorkStage(2);
            }
          } else if (this.ticks > 10000L) {
            this.ticks = 0L;
            int roll = GameCanvas.randomRange(0, 100);
            // From stage 0 a roll above 40 stays at 0, 21 to 40 picks 1 and 1 to 20 picks 2;
            // stages 1 and 2 always drop back to 0.
            switch (current) {
            case 0:
              if (roll <= 100 && roll > 40) {
                setWorkStage(0);
                break;
              }
              if (roll <= 40 && roll > 20) {
                setWorkStage(1);
                break;
              }
              if (roll <= 20 && roll > 0) {
                setWorkStage(2);
              }
              break;
            case 1:
              setWorkStage(0);
              break;
            case 2:
              setWorkStage(0);
              break;
            default:
              break;
            }
          }
          // updateDrawing is skipped once the work is done (stage 3).
          if (!isDone()) {
            updateDrawing();
          }
          break;
        }
        // Normal units advance only while unselected and not done.
        if (!isSelected() && !isDone()) {
          if (GameCanvas.currentLevel == 35) {
            // Tripled accumulation while currentLevel is 35 makes every stage complete three times
            // as fast.
            this.ticks += (GameCanvas.frameDelta << 2) * 3;
          } else {
            this.ticks += GameCanvas.frameDelta << 2;
          }
          // Stage 0 lasts firstStageDuration and the remainder can carry straight into the next
          // check; for example unitStat column 5 = 1 gives 60000, and 70000 accumulated ticks
          // leave 10000 towards stage 2.
          if (this.workStage == 0 && this.ticks >= firstStageDuration()) {
            this.workStage = 1;
            this.ticks -= firstStageDuration();
            this.changed = true;
          }
          // Stages 1 and 2 each last stageDuration; at most one of these two steps happens per
          // call.
          if (this.ticks >= stageDuration()) {
            this.changed = true;
            if (this.workStage == 1) {
              this.workStage = 2;
              this.ticks -= stageDuration();
            } else if (this.workStage == 2) {
              this.workStage = 3;
              this.ticks -= stageDuration();
            }
          }
        } else if (GameCanvas.currentLevel == 35) {
          // On level 35 a selected or done unit loses every flag bit, selection included, and
          // restarts at stage 0.
          this.flags = 0;
          this.workStage = 0;
        }
        // The overlay follows the stage: none, animation 0, animation 1; reaching stage 3 also
        // stops walking, stands the unit and switches the body to animation 6.
        if (this.changed) {
          this.changed = false;
          if (this.workStage == 0) {
            assignPart(1, -1, -1);
          } else if (this.workStage == 1) {
            assignPart(1, 0, -1);
          } else if (this.workStage == 2) {
            assignPart(1, 1, -1);
          } else if (this.workStage == 3) {
            stopWalking();
            setAiMode(2);
            assignPart(1, -1, -1);
            assignPart(0, 6, -1);
          }
        }
        if (!isDone()) {
          updateDrawing();
        }
      }
      return;
    case 3:
      // Alert handling runs only where isInteractionReady allows it.
      if (isInteractionReady()) {
        updateAction();
      }
      if (!isSelected() && this.stage2 >= 3) {
        int before = this.progress;
        // updateProgress may step several stages in one call; notifyProgress receives the id and
        // the value from before.
        updateProgress();
        if (before != this.progress) {
          GameCanvas.notifyProgress(this.id, before);
        }
        // A crop in its final state no longer counts as busy.
        if (this.stage2 == 6) {
          this.busy = false;
        }
      }
      return;
    case 4:
      return;
    case 6:
      if (isInteractionReady()) {
        updateAction();
      }
      if (!this.done) {
        // Mode 1 units loop through random idle subStates and return before the timed phases
        // below.
        if (this.mode == 1) {
          if (!this.skipTick) {
            this.timer += GameCanvas.frameDelta << 2;
          }
          int current;
          // As for kind 2, this branch governs subState 1 only when timeout is at most 10000; a
          // roll above 50 keeps 1, 21 to 50 picks 7, 11 to 20 picks 3 and 1 to 10 picks 2.
          if ((current = this.subState) == 1 && this.timer > this.timeout) {
            this.timer = 0;
            int roll = GameCanvas.randomRange(0, 100);
            GameCanvas.drawUnitLayers(this.id);
            if (roll <= 100 && roll > 50) {
              this.subState = 1;
            } else if (roll <= 50 && roll > 20) {
              this.subState = 7;
            } else if (roll <= 20 && roll > 10) {
              this.subState = 3;
            } else if (roll <= 10 && roll > 0) {
              this.subState = 2;
            }
          } else if (this.timer > 10000) {
            this.timer = 0;
            int roll = GameCanvas.randomRange(0, 100);
            GameCanvas.drawUnitLayers(this.id);
            // After 10000 ticks subStates 2 and 3 return to 1, 7 moves on to 3 on a roll above 50
            // and otherwise to 1, and 1 rerolls with the same bands.
            switch (current) {
            case 1:
              if (roll <= 100 && roll > 50) {
                this.subState = 1;
              } else if (roll <= 50 && roll > 20) {
                this.subState = 7;
              } else if (roll <= 20 && roll > 10) {
                this.subState = 3;
              } else if (roll <= 10 && roll > 0) {
                this.subState = 2;
              }
              break;
            case 2:
              this.subState = 1;
              break;
            case 3:
              this.subState = 1;
              break;
            case 7:
              if (roll > 50) {
                this.subState = 3;
              } else {
                this.subState = 1;
              }
              break;
            default:
              break;
            }
          }
          return;
        }
        if (!this.skipTick) {
          this.timer += GameCanvas.frameDelta << 2;
        }
        // Remembered so a phase change triggers one redraw and clears alerted.
        int previous = this.subState;
        switch (this.subState) {
        case 1:
          // After maxTimer idle ticks phase 3 begins with its animation; for example tileMap
          // column 7 = 3 gives 180000 ticks.
          if (this.timer >= this.maxTimer) {
            this.subState = 3;
            this.timer = 0;
            setFrameAnim(3);
            GameCanvas.drawUnitLayers(this.id);
          }
          // A unit neither alerted nor fast becomes alerted while the timer lies strictly between
          // waitTime and waitTime + waitLength; fast units never enter the window.
          if (!this.alerted && !this.fast) {
            if (this.timer > this.waitTime && this.timer < this.waitTime + this.waitLength) {
              this.alerted = true;
              GameCanvas.drawUnitLayers(this.id);
            }
            break;
          }
          // Leaving the window clears alerted and resets the body palette to 0.
          if (this.alerted && this.timer > this.waitTime + this.waitLength) {
            this.alerted = false;
            setAction(0);
            GameCanvas.drawUnitLayers(this.id);
          }
          break;
        case 3:
          // pauseA ticks in phase 3 lead to phase 4 with slow set, which halves getGoldValue.
          if (this.timer >= this.pauseA) {
            this.subState = 4;
            this.slow = true;
            this.timer = 0;
          }
          break;
        case 4:
          // pauseB ticks in phase 4 lead to phase 5 with enraged set, which makes getGoldValue 0.
          if (this.timer >= this.pauseB) {
            this.subState = 5;
            this.enraged = true;
            this.timer = 0;
            if (GameCanvas.isModeOne()) {
              GameCanvas.advanceAchievement(25);
            }
          }
          break;
        case 5:
          // Here the timer wraps every pauseC ticks and subState stays 5; calmDown, which the
          // queue processing calls, counts cycles and restarts the unit at subState 1.
          if (this.timer >= this.pauseC) {
            this.timer = 0;
          }
          break;
        default:
          break;
        }
        if (previous != this.subState) {
          GameCanvas.drawUnitLayers(this.id);
          // Finishing the pauseC phase (leaving subState 5) counts one cycle; after
          // tileMap[..][6] cycles the unit is done for good and stays in subState 6.
          if (previous == 5) {
            this.stepCounter++;
            if (this.stepCounter >= GameCanvas.tileMap[GameCanvas.findEffectRow(this.typeId)][6]) {
              this.done = true;
              this.subState = 6;
              return;
            }
            resetAnimation();
          }
          this.alerted = false;
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Re-runs the kind's positioning, needed after the camera or the unit moves because parts hold
   * screen coordinates; kinds 7 and 8 have nothing to position.
   */
  public final void updateSprites()
  {
    switch (this.kind) {
    case 1:
      updateSelection();
      return;
    case 2:
      updateParts();
      return;
    case 3:
      positionPart0();
      return;
    case 4:
      positionParts();
      return;
    case 6:
      positionAnimalParts();
      return;
    case 7:
      return;
    case 9:
      positionSinglePart();
      break;
    default:
      break;
    }
  }

  /**
   * Hit-tests the current touch point, usually first against the frame's bounding box and then
   * against the sprite's collision rectangles for that frame.
   */
  public final boolean isUnderPointer()
  {
    switch (this.kind) {
    case 1:
      // Kind 1 tests slot 1, its body; a null parts array means nothing can be hit.
      return this.parts != null && isInsidePartBounds(this.parts[1]) && isInsideTarget(this.parts[1]);
    case 2:
      // A blank body (-1) cannot be hit; this check also keeps computeBounds from returning null.
      if (this.parts[0].getAnimation() == -1) {
        return false;
      }
      if (this.typeId == 4) {
        return isInsidePartBounds(this.parts[0]) && isInsideTarget(this.parts[0]);
      }
      // Other kind-2 types accept any point inside the frame's bounding box.
      return isInsidePartBounds(this.parts[0]);
    case 3:
    case 4:
    case 6:
      return isInsidePartBounds(this.parts[0]) && isInsideTarget(this.parts[0]);
    case 7:
      return false;
    case 8:
      if (this.frame >= 0) {
        return isInsidePartBounds(this.parts[0]) && isInsideTarget(this.parts[0]);
      }
      // Without an animated part, each collision rectangle of the decoration frame is tested at
      // posX/posY with no offset or flip.
      Sprite sprite = GameCanvas.sprites[this.spriteKind];
      int spriteFrame = this.decorationFrame;
      if (spriteFrame >= 0) {
        int count = sprite.partCount(spriteFrame);
        for (int i = 0; i < count; i++) {
          int x = sprite.partX(spriteFrame, i);
          int y = sprite.partY(spriteFrame, i);
          int w = sprite.partW(spriteFrame, i);
          int h = sprite.partH(spriteFrame, i);
          if (isInsideTargetBounds(scratchBox = computeHitBox(this.posX, this.posY, 0, 0, x, y, w, h, 0))) {
            return true;
          }
        }
      }
      return false;
    case 9:
      if (this.typeId != 33 && this.typeId != 34 && this.typeId != 35 && this.typeId != 36) {
        return isInsidePartBounds(this.parts[0]) && isInsideTarget(this.parts[0]);
      }
      // These types get a slightly enlarged touch area.
      computeBounds(this.parts[0]);
      // For example a box of 100..140 by 50..90 becomes 92..147 by 40..100.
      scratchBox[0] -= 8;
      scratchBox[1] -= 10;
      scratchBox[2] += 7;
      scratchBox[3] += 10;
      return isInsideTargetBounds(scratchBox);
    default:
      return false;
    }
  }

  /**
   * Only kind 2 has a range, unitCosts column 4 times level, so 3 at level 2 gives 6; every other
   * kind returns 0.
   */
  public final int getRange()
  {
    switch (this.kind) {
    case 1:
      return 0;
    case 2:
      return getCount();
    case 3:
      return 0;
    case 6:
      return 0;
    default:
      return 0;
    }
  }

  /**
   * Looks up a text by kind and type; unknown types of kinds 1, 2 and 6 give null and other kinds
   * an empty string, so callers must handle both.
   */
  public final String getTooltip()
  {
    switch (this.kind) {
    case 1:
      switch (this.typeId) {
      case 3:
        return GameCanvas.getText(1075, 1);
      case 7:
        return GameCanvas.getText(1076, 1);
      case 41:
        return GameCanvas.getText(1082, 1);
      case 42:
        return GameCanvas.getText(1083, 1);
      case 43:
        return GameCanvas.getText(1084, 1);
      case 44:
        return GameCanvas.getText(1085, 1);
      case 45:
        return GameCanvas.getText(1086, 1);
      case 46:
        return GameCanvas.getText(1087, 1);
      case 47:
        return GameCanvas.getText(1088, 1);
      default:
        return null;
      }
    case 2:
      switch (this.typeId) {
      case 4:
        return GameCanvas.getText(1061, 1);
      case 12:
        // Type 12 picks its text by body sprite; 38 and 39 are the two defaults initActionSprites
        // chooses between.
        if (this.spriteKind == 38) {
          return GameCanvas.getText(1060, 1);
        }
        if (this.spriteKind == 39) {
          return GameCanvas.getText(1062, 1);
        }
        if (this.spriteKind == 17) {
          return GameCanvas.getText(1066, 1);
        }
        return null;
      default:
        return null;
      }
    case 3:
      return GameCanvas.getText(1091, 1);
    case 6:
      switch (this.typeId) {
      case 15:
        return GameCanvas.getText(1068, 1);
      case 16:
        return GameCanvas.getText(1069, 1);
      case 19:
        return GameCanvas.getText(1072, 1);
      case 20:
        return GameCanvas.getText(1070, 1);
      case 25:
        return GameCanvas.getText(1071, 1);
      default:
        return null;
      }
    default:
      return "";
    }
  }

  /**
   * Moves to a tile without pixel conversion; kinds 1, 2 and 6 also re-register with placeUnit,
   * kind 3 ignores the call, and kind 4 is moved but not re-registered. updatePath calls it at
   * each node.
   */
  public final void placeAtTile(int tx, int ty)
  {
    switch (this.kind) {
    case 1:
    case 2:
    case 6:
      setTile(tx, ty);
      GameCanvas.placeUnit(this);
      return;
    case 3:
      return;
    case 4:
      this.tileX = tx;
      this.tileY = ty;
      GameCanvas.toScreenCenter(tx, ty);
      this.posX = GameCanvas.pointerX;
      this.posY = GameCanvas.pointerY;
      break;
    default:
      break;
    }
  }

  /**
   * True when posX/posY lie inside the view with margins of 48 left, 64 right, 80 top and 48
   * bottom; with cameraX4 100 and a 240-wide canvas, posX must be within 148..276.
   */
  public final boolean isFullyVisible()
  {
    if (this.posX < GameCanvas.cameraX4 + 48) {
      return false;
    }
    if (this.posX > GameCanvas.cameraX4 + GameCanvas.getCanvasWidth() - 64) {
      return false;
    }
    if (this.posY < GameCanvas.cameraY3 + 80) {
      return false;
    }
    if (this.posY > GameCanvas.cameraY3 + GameCanvas.getCanvasHeight() - 48) {
      return false;
    }
    return true;
  }

  /**
   * Each edge test has its own margin (80 right, 48 left, 128 bottom, 80 top), separate from
   * isFullyVisible's.
   */
  public final boolean awayFromRightEdge()
  {
    return this.posX < GameCanvas.cameraX4 + GameCanvas.getCanvasWidth() - 80;
  }

  public final boolean awayFromLeftEdge()
  {
    return this.posX > GameCanvas.cameraX4 + 48;
  }

  public final boolean awayFromBottomEdge()
  {
    return this.posY < GameCanvas.cameraY3 + GameCanvas.getCanvasHeight() - 128;
  }

  public final boolean awayFromTopEdge()
  {
    return this.posY > GameCanvas.cameraY3 + 80;
  }

  /**
   * Culling test with slack outside the view: kinds 6 and 7 allow 48 pixels left and right and 80
   * above and below, other kinds 80 left and right, 48 above and 32 below.
   */
  public final boolean isVisible()
  {
    if (this.kind == 6) {
      if (this.posX < GameCanvas.cameraX4 - 48) {
        return false;
      }
      if (this.posX > GameCanvas.cameraX4 + GameCanvas.getCanvasWidth() + 48) {
        return false;
      }
      if (this.posY < GameCanvas.cameraY3 - 80) {
        return false;
      }
      if (this.posY > GameCanvas.cameraY3 + GameCanvas.getCanvasHeight() + 80) {
        return false;
      }
      return true;
    }
    if (this.kind == 7) {
      if (this.posX < GameCanvas.cameraX4 - 48) {
        return false;
      }
      if (this.posX > GameCanvas.cameraX4 + GameCanvas.getCanvasWidth() + 48) {
        return false;
      }
      if (this.posY < GameCanvas.cameraY3 - 80) {
        return false;
      }
      if (this.posY > GameCanvas.cameraY3 + GameCanvas.getCanvasHeight() + 80) {
        return false;
      }
      return true;
    }
    if (this.posX < GameCanvas.cameraX4 - 80) {
      return false;
    }
    if (this.posX > GameCanvas.cameraX4 + GameCanvas.getCanvasWidth() + 80) {
      return false;
    }
    if (this.posY < GameCanvas.cameraY3 - 48) {
      return false;
    }
    if (this.posY > GameCanvas.cameraY3 + GameCanvas.getCanvasHeight() + 32) {
      return false;
    }
    return true;
  }

  /**
   * Kinds 1, 4 and 6 report -16, every other kind 0.
   */
  public final int getZOffset()
  {
    if (this.kind != 2 && this.kind != 7) {
      if (this.kind != 6 && this.kind != 1 && this.kind != 4) {
        return 0;
      }
      return -16;
    }
    return 0;
  }

  /**
   * Builds a unit from a record and returns its slot; the record is changed in place, with [1] set
   * to the slot and [2] shifted.
   */
  public static int createFromData(short[] data)
  {
    int unitId;
    // Slot 0 is reserved: any record of type 0 that is not kind 7 goes there, replacing what it
    // held; others take GameCanvas.findFreeSlot.
    if (data[6] != 7 && data[7] == 0) {
      unitId = 0;
    } else {
      unitId = GameCanvas.findFreeSlot();
    }
    if (data[6] == 3) {
      // The x coordinate moves by tileHalfWidth minus squareOffset of the footprint, read from the
      // positions that the kind uses.
      data[2] = (short) (data[2] - GameCanvas.squareOffset(data[12], data[13], data[14]) + GameCanvas.tileHalfWidth);
    } else {
      if (data[6] != 8 && data[6] == 7) {
        // Kind 7 type ids are raised by 72 before construction.
        data[7] += 72;
      }
      data[2] = (short) (data[2] - GameCanvas.squareOffset(data[13], data[14], data[15]) + GameCanvas.tileHalfWidth);
    }
    data[1] = (short) unitId;
    GameCanvas.units[unitId] = new Unit(data);
    return unitId;
  }

  /**
   * Constructs by pixel position with team 0 and stores the unit in GameCanvas.units; the slot
   * follows the same type-0 rule as createFromData.
   */
  public static int create(byte kind, int typeId, int requestedId, int x, int y)
  {
    int unitId;
    if (kind != 7 && typeId == 0) {
      unitId = 0;
    } else {
      unitId = GameCanvas.findFreeSlot();
    }
    GameCanvas.units[unitId] = new Unit(kind, typeId, unitId, 0, x, y, (byte) 0);
    // Kind 3 is also marked placed and its tile area tagged with the slot id, after construction
    // has set tileX/tileY.
    if (kind == 3) {
      GameCanvas.units[unitId].placed = true;
      GameCanvas.markArea(GameCanvas.units[unitId].tileX, GameCanvas.units[unitId].tileY, unitId);
    }
    return unitId;
  }

  /**
   * Tile-position counterpart of create, with the same slot rule and kind-3 marking.
   */
  public static int createAtTile(byte kind, int typeId, int requestedId, int tileX, int tileY)
  {
    int unitId;
    if (kind != 7 && typeId == 0) {
      unitId = 0;
    } else {
      unitId = GameCanvas.findFreeSlot();
    }
    GameCanvas.units[unitId] = new Unit(kind, typeId, unitId, 0, tileX, tileY);
    if (kind == 3) {
      GameCanvas.units[unitId].placed = true;
      GameCanvas.markArea(GameCanvas.units[unitId].tileX, GameCanvas.units[unitId].tileY, unitId);
    }
    return unitId;
  }

  /**
   * Always makes a new Part, discarding any animation state in that slot; addPart does the same.
   */
  private void setPart(Sprite sprite, int index)
  {
    this.parts[index] = new Part();
    this.parts[index].setSprite(sprite);
  }

  private void addPart(Sprite sprite, int index)
  {
    this.parts[index] = new Part();
    this.parts[index].setSprite(sprite);
  }

  /**
   * Keeps the Part but swaps its sprite; the slot must already hold a Part.
   */
  public final void setPartSprite(Sprite sprite, int index)
  {
    this.parts[index].setSprite(sprite);
  }

  /**
   * Animation -1 is used throughout to blank a part, and computeBounds treats it as no frame.
   */
  public final void assignPart(int index, int animation, int loops)
  {
    this.parts[index].setAnimation(animation, loops);
  }

  public final int getPartAnimation(int index)
  {
    return this.parts[index].getAnimation();
  }

  // Switches the parts to the second half of their sprite palettes.
  public final void usePlacingPalettes()
  {
    // Kind 3 jumps straight to the last palette of sprite 11.
    if (this.kind == 3) {
      this.parts[0].setPalette(GameCanvas.sprites[11].paletteCount() - 1);
      return;
    }
    if (this.kind == 7) {
      this.markerPalette = GameCanvas.sprites[91].paletteCount() - 1;
      return;
    }
    if (this.parts != null) {
      for (int i = 0; i < this.parts.length; i++) {
        if (this.parts[i] != null) {
          int count = this.parts[i].sprite().paletteCount();
          int palette;
          // Palettes are split in halves: with 4 palettes, palette 1 moves to 3; palettes already
          // in the upper half stay, and a negative palette counts as 0.
          if ((palette = this.parts[i].getPalette()) < 0) {
            palette = 0;
          }
          if (palette < count / 2) {
            this.parts[i].setPalette(palette + count / 2);
          }
        }
      }
    }
  }

  // Switches the parts back to the first half of their sprite palettes.
  public final void useNormalPalettes()
  {
    if (this.kind == 7) {
      this.markerPalette = 0;
      return;
    }
    if (this.parts != null) {
      for (int i = 0; i < this.parts.length; i++) {
        if (this.parts[i] != null) {
          int count;
          // Sprites with fewer than two palettes reset to 0; otherwise the palette folds into the
          // lower half, for example 3 % (4 / 2) = 1.
          if ((count = this.parts[i].sprite().paletteCount()) < 2) {
            this.parts[i].setPalette(0);
          } else {
            int palette;
            if ((palette = this.parts[i].getPalette()) < 0) {
              palette = 0;
            }
            this.parts[i].setPalette(palette % (count / 2));
          }
        }
      }
    }
  }

  /**
   * Passes a step length to every part; a null parts array makes this a no-op.
   */
  public final void setPartStep(int millis)
  {
    if (this.parts == null) {
      return;
    }
    // The parts stand where the view shows the unit this frame.
    updateSprites();
    for (int i = 0; i < this.parts.length; i++) {
      if (this.parts[i] != null) {
        this.parts[i].setStep(millis);
      }
    }
  }

  public final void setTint(byte tint)
  {
    this.tint = tint;
  }

  public final byte getTint()
  {
    return this.tint;
  }

  /**
   * Replaces every flag bit, selection and task pending included.
   */
  public final void setFlags(int flags)
  {
    this.flags = flags;
  }

  public final void setSelected(boolean selected)
  {
    if (selected) {
      this.flags |= 1;
      return;
    }
    this.flags &= ~1;
  }

  public final boolean isSelected()
  {
    return (this.flags & 1) != 0;
  }

  /**
   * Sets bit 4; in this class only setFlags, restore and the level-35 reset in tick clear it.
   */
  private void setWanderFlag(boolean value)
  {
    this.flags |= 4;
  }

  /**
   * Bit 8 marks a pending task; the first time it is set, a zeroed six-value targetInfo is
   * allocated.
   */
  public final void setTaskPending(boolean pending)
  {
    if (pending) {
      this.flags |= 8;
      if (this.targetInfo == null) {
        this.targetInfo = new int[6];
      }
    } else {
      this.flags &= ~8;
    }
  }

  public final boolean isTaskPending()
  {
    return (this.flags & 8) != 0;
  }

  /**
   * Allocates targetInfo if needed and overwrites all six values.
   */
  public final void setTargetInfo(int v0, int v1, int v2, int v3, int v4, int v5)
  {
    if (this.targetInfo == null) {
      this.targetInfo = new int[6];
    }
    this.targetInfo[0] = v0;
    this.targetInfo[1] = v1;
    this.targetInfo[2] = v2;
    this.targetInfo[3] = v3;
    this.targetInfo[4] = v4;
    this.targetInfo[5] = v5;
  }

  public final void setGroup(int group)
  {
    this.group = group;
  }

  /**
   * Writes -1, 0 into every footprint cell; a 4 by 3 unit at tile (10, 5) clears x 10..13 and y
   * 5..7.
   */
  public final void clearTiles()
  {
    for (int x = this.tileX; x < this.tileX + this.width; x++) {
      for (int y = this.tileY; y < this.tileY + this.height; y++) {
        GameCanvas.setCell(x, y, -1, 0);
      }
    }
  }

  /**
   * computeScreenDelta turns the pixel point into GameCanvas.gridU/gridV, then setTile snaps
   * posX/posY back to that tile; width, height and sizeClass must already be set.
   */
  private void setPositionPixels(int x, int y)
  {
    GameCanvas.computeScreenDelta(x, y);
    setTile(GameCanvas.gridU, GameCanvas.gridV);
  }

  /**
   * Writes the midpoint of the footprint's screen box into GameCanvas.pointerX/pointerY; a box
   * spanning 100..160 and 40..80 gives (130, 60).
   */
  public final void centerCamera()
  {
    GameCanvas.computeBox(this.tileX, this.tileY, this.width, this.height);
    GameCanvas.pointerX = (GameCanvas.boxLeft + GameCanvas.boxRight) / 2;
    GameCanvas.pointerY = (GameCanvas.boxTop + GameCanvas.boxBottom) / 2;
  }

  // Picks a free tile next to this unit for the given action and stores it in GameCanvas.gridU/gridV.
  public final void findSpawnTile(int action)
  {
    // Action 19, or actions 4 and 5 on kind 2, search a ring around the footprint and fall back to
    // the unit's own tile; a tile counts as free when GameCanvas.units[0] stands on it or its
    // layer-1 cell is at most 1.
    if (action == 19 || this.kind == 2 && (action == 4 || action == 5)) {
      GameCanvas.gridU = this.tileX;
      GameCanvas.gridV = this.tileY;
      // First the row below, from one past the right edge to one before the left edge; for a 2 by
      // 2 unit at (5, 5) that is x 7 down to 4 on row 7.
      if (this.tileY + this.height < GameCanvas.mapSize - 1) {
        int y = this.tileY + this.height;
        for (int x = this.tileX + this.width; x >= this.tileX - 1; x--) {
          boolean playerThere = GameCanvas.units[0].tileX == x && GameCanvas.units[0].tileY == y;
          if (playerThere || x >= 0 && x < GameCanvas.mapSize && GameCanvas.getCell(x, y, 1) <= 1) {
            GameCanvas.gridU = x;
            GameCanvas.gridV = y;
            return;
          }
        }
      }
      // Then both side columns from the bottom footprint row up to the row above, right side
      // first: rows 6, 5 and 4 at x 7 and x 4 in the same example.
      int y = this.tileY + this.height - 1;
      while (y >= this.tileY - 1) {
        int right = this.tileX + this.width;
        boolean playerRight = GameCanvas.units[0].tileX == right && GameCanvas.units[0].tileY == y;
        // The right column is skipped when off-map, at y < 0 or blocked; the player standing
        // there still counts as free.
        if (!playerRight && (right >= GameCanvas.mapSize || y < 0 || GameCanvas.getCell(right, y, 1) > 1)) {
          int left = this.tileX - 1;
          boolean playerLeft = GameCanvas.units[0].tileX == left && GameCanvas.units[0].tileY == y;
          if (!playerLeft && (left < 0 || y < 0 || GameCanvas.getCell(left, y, 1) > 1)) {
            y--;
            continue;
          }
          GameCanvas.gridU = left;
          GameCanvas.gridV = y;
          return;
        }
        GameCanvas.gridU = right;
        GameCanvas.gridV = y;
        return;
      }
      // Last the row above across the footprint's own columns: x 6 then 5 on row 4.
      int top;
      if ((top = this.tileY - 1) >= 0) {
        for (int x = this.tileX + this.width - 1; x >= this.tileX; x--) {
          boolean playerThere = GameCanvas.units[0].tileX == x && GameCanvas.units[0].tileY == top;
          if (playerThere || GameCanvas.getCell(x, top, 1) <= 1) {
            GameCanvas.gridU = x;
            GameCanvas.gridV = top;
            return;
          }
        }
      }
      return;
    }
    // Other actions above 8 except 13 use fixed offsets without consulting the map: action 9 gives
    // three rows above for type 0 and three below otherwise, the rest two rows above.
    if (action > 8 && action != 13) {
      if (action == 9) {
        if (this.typeId == 0) {
          GameCanvas.gridU = this.tileX;
          GameCanvas.gridV = this.tileY - 3;
          return;
        }
        GameCanvas.gridU = this.tileX;
        GameCanvas.gridV = this.tileY + 3;
        return;
      }
      GameCanvas.gridU = this.tileX;
      GameCanvas.gridV = this.tileY - 2;
    } else {
      // Tries right, below, above and left in that order; if none is free, gridU/gridV keep
      // whatever they held before.
      if (this.tileX + this.width < GameCanvas.mapSize - 1 && GameCanvas.getCell(this.tileX + this.width, this.tileY + this.height - 1, 1) <= 1) {
        // For a 2 by 2 unit at (5, 5) the candidates are (7, 6), (6, 7), (6, 4) and (4, 6), in
        // that order.
        GameCanvas.gridU = this.tileX + this.width;
        GameCanvas.gridV = this.tileY + this.height - 1;
        return;
      }
      if (this.tileY + this.height < GameCanvas.mapSize - 1 && GameCanvas.getCell(this.tileX + this.width - 1, this.tileY + this.height, 1) <= 1) {
        GameCanvas.gridU = this.tileX + this.width - 1;
        GameCanvas.gridV = this.tileY + this.height;
        return;
      }
      if (this.tileY >= 1 && GameCanvas.getCell(this.tileX + this.width - 1, this.tileY - 1, 1) <= 1) {
        GameCanvas.gridU = this.tileX + this.width - 1;
        GameCanvas.gridV = this.tileY - 1;
        return;
      }
      if (this.tileX >= 1 && GameCanvas.getCell(this.tileX - 1, this.tileY + this.height - 1, 1) <= 1) {
        GameCanvas.gridU = this.tileX - 1;
        GameCanvas.gridV = this.tileY + this.height - 1;
        return;
      }
    }
  }

  // Computes the world-space box of the part's current frame, honouring horizontal and vertical flips.
  private int[] computeBounds(Part part)
  {
    int animation = part.getAnimation();
    int partFrame = part.getFrame();
    if (animation != -1 && partFrame != -1) {
      // The entry index is the animation start plus the entry number; sprite frames are read as
      // unsigned bytes.
      int entry = part.sprite().animStart[animation] + partFrame;
      int spriteFrame = part.sprite().entryFrames[entry] & 0xff;
      byte flip = part.sprite().entryFlags[entry];
      int w = part.sprite().getFrameWidth(spriteFrame);
      int h = part.sprite().getFrameHeight(spriteFrame);
      int mx = part.sprite().frameLeft(spriteFrame);
      int my = part.sprite().frameTop(spriteFrame);
      int ox = part.sprite().animOffsetX(animation, partFrame);
      int oy = part.sprite().animOffsetY(animation, partFrame);
      // A horizontal flip mirrors the frame around posX: with frameLeft -4, width 20 and no offset
      // at posX 100 the box spans 96..116 unflipped and 84..104 flipped; vertical flips work the
      // same on y.
      if ((flip & 1) != 0) {
        scratchBox[0] = -mx - w - ox + this.posX;
      } else {
        scratchBox[0] = mx + ox + this.posX;
      }
      if ((flip & 2) != 0) {
        scratchBox[1] = -my - h - oy + this.posY;
      } else {
        scratchBox[1] = my + oy + this.posY;
      }
      scratchBox[2] = scratchBox[0] + w;
      scratchBox[3] = scratchBox[1] + h;
      return scratchBox;
    }
    // Returns null when there is no animation or frame, and isInsideTargetBounds does not accept
    // null, so callers of isInsidePartBounds need a set animation.
    return null;
  }

  private boolean isInsidePartBounds(Part part)
  {
    return isInsideTargetBounds(computeBounds(part));
  }

  // Tests whether the current pointer position lies inside the box.
  private static boolean isInsideTargetBounds(int[] box)
  {
    // Uses the touch-down point while a touch is down, else the touch-up point, else screen point
    // (0, 0); adding the camera turns it into world coordinates, and all four edges are inclusive.
    int x = 0;
    int y = 0;
    if (GameCanvas.touchDown) {
      x = GameCanvas.touchDownX;
      y = GameCanvas.touchDownY;
    } else if (GameCanvas.touchUp) {
      x = GameCanvas.touchUpX;
      y = GameCanvas.touchUpY;
    }
    return box[0] <= x + GameCanvas.cameraX4 && box[2] >= x + GameCanvas.cameraX4
        && box[1] <= y + GameCanvas.cameraY3 && box[3] >= y + GameCanvas.cameraY3;
  }

  /**
   * Tests each collision rectangle of the part's current sprite frame after offsetting and
   * flipping it like the frame itself; false when the part shows no frame.
   */
  private boolean isInsideTarget(Part part)
  {
    Sprite sprite = part.sprite();
    int animation = part.getAnimation();
    int partFrame = part.getFrame();
    int transform = sprite.transformOf(animation, partFrame);
    int spriteFrame;
    if ((spriteFrame = part.spriteFrame()) < 0) {
      return false;
    }
    int count = sprite.partCount(spriteFrame);
    int ox = sprite.animOffsetX(animation, partFrame);
    int oy = sprite.animOffsetY(animation, partFrame);
    for (int i = 0; i < count; i++) {
      int x = sprite.partX(spriteFrame, i);
      int y = sprite.partY(spriteFrame, i);
      int w = sprite.partW(spriteFrame, i);
      int h = sprite.partH(spriteFrame, i);
      // computeHitBox writes scratchBox, so a box returned earlier by computeBounds is gone after
      // the first rectangle.
      if (isInsideTargetBounds(scratchBox = computeHitBox(this.posX, this.posY, ox, oy, x, y, w, h, transform))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rejects boxes wholly right of or below the canvas; on the left and top it allows extra room
   * equal to the canvas size minus the screen size, which is 0 when they match.
   */
  private static boolean isBoundsVisible(int[] box)
  {
    if (box == null) {
      return false;
    }
    if (box[0] > GameCanvas.cameraX4 + GameCanvas.getCanvasWidth()) {
      return false;
    }
    if (box[1] > GameCanvas.cameraY3 + GameCanvas.getCanvasHeight()) {
      return false;
    }
    if (box[2] < GameCanvas.cameraX4 - (GameCanvas.getCanvasWidth() - GameCanvas.screenWidth)) {
      return false;
    }
    if (box[3] < GameCanvas.cameraY3 - (GameCanvas.getCanvasHeight() - GameCanvas.screenHeight)) {
      return false;
    }
    return true;
  }

  // Transforms a rectangle by the flip mode (0 none, 1 horizontal, 2 vertical, 3 both) and offsets it.
  private static int[] computeHitBox(int baseX, int baseY, int offX, int offY, int x, int y, int w, int h, int transform)
  {
    // Worked example: rectangle x 2, y 3, w 10, h 5 with transform 1 becomes -12..-2 by 3..8, then
    // shifts by baseX + offX and baseY + offY.
    GameCanvas.tempBox[0] = x;
    GameCanvas.tempBox[1] = y;
    GameCanvas.tempBox[2] = x + w;
    GameCanvas.tempBox[3] = y + h;
    if (transform == 0) {
      scratchBox[0] = GameCanvas.tempBox[0];
      scratchBox[1] = GameCanvas.tempBox[1];
      scratchBox[2] = GameCanvas.tempBox[2];
      scratchBox[3] = GameCanvas.tempBox[3];
    } else if (transform == 1) {
      scratchBox[0] = -GameCanvas.tempBox[2];
      scratchBox[2] = -GameCanvas.tempBox[0];
      scratchBox[1] = GameCanvas.tempBox[1];
      scratchBox[3] = GameCanvas.tempBox[3];
    } else if (transform == 2) {
      scratchBox[1] = -GameCanvas.tempBox[3];
      scratchBox[3] = -GameCanvas.tempBox[1];
      scratchBox[0] = GameCanvas.tempBox[0];
      scratchBox[2] = GameCanvas.tempBox[2];
    } else if (transform == 3) {
      scratchBox[0] = -GameCanvas.tempBox[2];
      scratchBox[2] = -GameCanvas.tempBox[0];
      scratchBox[1] = -GameCanvas.tempBox[3];
      scratchBox[3] = -GameCanvas.tempBox[1];
    }
    scratchBox[0] += baseX + offX;
    scratchBox[1] += baseY + offY;
    scratchBox[2] += baseX + offX;
    scratchBox[3] += baseY + offY;
    return scratchBox;
  }

  /**
   * Maps a type to its name text; unknown types look up text id 0.
   */
  public static String typeName(int type)
  {
    int textId = 0;
    switch (type) {
    case 3:
      textId = 1075;
      break;
    case 4:
      textId = 1061;
      break;
    case 5:
      textId = 1091;
      break;
    case 7:
      textId = 1076;
      break;
    case 12:
      textId = 1060;
      break;
    case 15:
      textId = 1068;
      break;
    case 16:
      textId = 1069;
      break;
    case 19:
      textId = 1072;
      break;
    case 20:
      textId = 1070;
      break;
    case 25:
      textId = 1071;
      break;
    default:
      break;
    }
    return GameCanvas.getText(textId, 1);
  }

  /**
   * Builds the kind 4 parts by type, then snaps the pixel position to a tile, registers the unit
   * and places the parts; posX/posY and the footprint must be set first.
   */
  public final void initSprites()
  {
    this.placed = true;
    this.subAction = -1;
    switch (this.typeId) {
    case 0:
      // Type 0 gets two parts on sprite 6, but only the first is given an animation.
      this.parts = new Part[2];
      addPart(GameCanvas.sprites[6], 0);
      addPart(GameCanvas.sprites[6], 1);
      assignPart(0, 0, -1);
      break;
    case 30:
      // Types 30, 37 and 38 pair a body sprite with overlay sprite 89, which positionParts lifts
      // 50 pixels and update gates by level.
      this.parts = new Part[2];
      setPart(GameCanvas.sprites[80], 0);
      setPart(GameCanvas.sprites[89], 1);
      assignPart(0, 0, -1);
      assignPart(1, 1, -1);
      break;
    case 37:
      this.parts = new Part[2];
      setPart(GameCanvas.sprites[97], 0);
      setPart(GameCanvas.sprites[89], 1);
      assignPart(0, 0, -1);
      assignPart(1, 1, -1);
      break;
    case 38:
      this.parts = new Part[2];
      setPart(GameCanvas.sprites[98], 0);
      setPart(GameCanvas.sprites[89], 1);
      assignPart(0, 0, -1);
      assignPart(1, 1, -1);
      break;
    default:
      break;
    }
    setPositionPixels(this.posX, this.posY);
    GameCanvas.placeUnit(this);
    positionParts();
  }

  public final void setDepth(int depth)
  {
    this.depth = depth;
  }

  /**
   * Screen position is world minus camera; other type ids keep their parts where they are.
   */
  private void positionParts()
  {
    if (this.parts == null) {
      return;
    }
    switch (this.typeId) {
    case 0:
      this.parts[0].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3);
      this.parts[1].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3);
      return;
    case 30:
    case 37:
    case 38:
      this.parts[0].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3);
      this.parts[1].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3 - 50);
      break;
    default:
      break;
    }
  }

  /**
   * Replaces slots 1 and 2 with the alert sprites and rearms the countdown, so the parts array
   * needs at least three slots; resetting the static spawnCount affects the alert limit of every
   * unit.
   */
  public final void initAlertParts()
  {
    setPart(GameCanvas.sprites[106], 1);
    setPart(GameCanvas.sprites[8], 2);
    assignPart(1, 3, 1);
    assignPart(2, 2, -1);
    setActionState(0);
    this.cooldown = 240;
    this.pendingCount = 0;
    spawnCount = 0;
  }

  /**
   * True while more than 20 of the 240 countdown steps remain.
   */
  public final boolean hasCooldown()
  {
    return this.cooldown > 20;
  }

  public final void setIdleTimer(int value)
  {
    this.idleTimer = value;
  }

  public final void setCooldown(int value)
  {
    this.cooldown = value;
  }

  /**
   * Campaign stages 2, 3 and 4 allow alerts only on levels 7, 32 and 21 respectively, other stages
   * on any level; in every case idleTimer must be positive.
   */
  public final boolean isInteractionReady()
  {
    if (GameCanvas.campaignStage == 2 && GameCanvas.currentLevel != 7 || GameCanvas.campaignStage == 4 && GameCanvas.currentLevel != 21
        || GameCanvas.campaignStage == 3 && GameCanvas.currentLevel != 32) {
      return false;
    }
    return this.idleTimer > 0;
  }

  /**
   * Keeps the alert part on the body plus offset, and shows the bar and the slot-2 hint while an
   * alert runs; on level 21 the bar sits 80 pixels higher.
   */
  public final void drawAlert()
  {
    if (isInteractionReady()) {
      this.parts[1].setPosition(this.parts[0].x + this.offsetX, this.parts[0].y + this.offsetY);
      this.parts[1].advance();
      if (this.cooldown != 0 && isActionActive()) {
        if (GameCanvas.currentLevel == 21) {
          drawAlertBar(this.parts[0].x, this.parts[0].y - 80, this.cooldown);
        } else {
          drawAlertBar(this.parts[0].x, this.parts[0].y, this.cooldown);
        }
      }
      this.parts[2].setPosition(this.parts[0].x, this.parts[0].y);
      if (this.cooldown != 0 && isActionActive()) {
        this.parts[2].advance();
      }
    }
  }

  // Draws the remaining-time bar: green above 160, yellow above 80, red otherwise.
  private void drawAlertBar(int x, int y, int value)
  {
    // Frame 22 of the alert sprite is the bar's backdrop; the bar starts 20 pixels left of x and
    // is value*40/240 wide, so 120 remaining gives 20 pixels in yellow.
    this.parts[1].sprite().drawFrame(GameCanvas.screenGraphics, 22, x, y, 0);
    GameCanvas.setPaintColor(value > 160 ? 65280 : value > 80 ? 16776960 : 16711680);
    GameCanvas.fillRect(GameCanvas.screenGraphics, x - 20, y, value * 40 / 240, 4);
  }

  /**
   * Value 2 closes an alert early: countdown refilled, closing animation played once, body palette
   * reset, one fewer running alert, and hints switched off globally.
   */
  public final void setActionState(int value)
  {
    this.actionState = value;
    if (value == 2) {
      this.cooldown = 240;
      this.parts[1].setAnimation(1, 1);
      GameCanvas.drawUnitLayers(this.id);
      setAction(0);
      spawnCount--;
      GameCanvas.hintsEnabled = false;
    }
  }

  /**
   * Hides the hint overlay; pendingCount 2 keeps updateAction from showing it again.
   */
  public final void setPending()
  {
    this.pendingCount = 2;
    assignPart(2, -1, -1);
  }

  public final boolean isActionActive()
  {
    return this.actionState == 3 || this.actionState == 1;
  }

  /**
   * Runs once per tick while isInteractionReady holds; outside a valid level, or with levelStates
   * above 4, it forces the idle state and hides the alert part.
   */
  private void updateAction()
  {
    if (!GameCanvas.isValidLevel(GameCanvas.currentLevel) || GameCanvas.levelStates[GameCanvas.currentLevel] > 4) {
      this.actionState = 0;
      assignPart(1, -1, 1);
    }
    if (this.actionState == 0) {
      // An idle unit starts an alert on a roll below 4 of randomRange(0, 1000), or at once when
      // none is running, provided its countdown is positive, fewer than 4 are running and the
      // level state is 4.
      if ((GameCanvas.randomRange(0, 1000) < 4 || spawnCount == 0) && this.cooldown > 0 && spawnCount < 4
          && GameCanvas.isValidLevel(GameCanvas.currentLevel) && GameCanvas.levelStates[GameCanvas.currentLevel] == 4) {
        this.parts[1].setAnimation(0, 1);
        this.actionState = 1;
        if (GameCanvas.hintsEnabled && this.pendingCount == 0) {
          this.pendingCount = 1;
          assignPart(2, 2, -1);
        }
        spawnCount++;
        return;
      }
    } else if (this.actionState == 1) {
      // When the start animation ends, the looping animation 2 takes over and the countdown
      // begins.
      if (this.parts[1].isDone()) {
        this.parts[1].setAnimation(2, -1);
        this.actionState = 3;
        return;
      }
    } else if (this.actionState == 3) {
      // One step per call, so a full countdown lasts 240 calls; at 0 the unit returns to idle with
      // cooldown 0, which blocks a new alert until the countdown is refilled.
      if (this.cooldown > 0) {
        this.cooldown--;
        if (this.cooldown == 0) {
          this.parts[1].setAnimation(3, 1);
          this.actionState = 0;
          GameCanvas.markUnitWithDirection(this.id, this.progress);
          if (GameCanvas.hintsEnabled && this.parts[2] != null) {
            assignPart(2, -1, -1);
          }
          // An expired alert finishes the unit: kind 6 goes to subState 6, other kinds to progress
          // 6.
          if (this.kind == 6) {
            setAction(0);
            this.subState = 6;
            spawnCount--;
            GameCanvas.drawUnitLayers(this.id);
          } else {
            setAction(0);
            this.progress = 6;
            spawnCount--;
          }
          // Only selected types 7, 21 and 32 count toward unitLevels on expiry.
          if (GameCanvas.currentLevel == 7 || GameCanvas.currentLevel == 21 || GameCanvas.currentLevel == 32) {
            GameCanvas.unitLevels[GameCanvas.currentLevel]++;
            return;
          }
        }
      }
    } else if (this.actionState == 2 && this.parts[1].isDone()) {
      this.actionState = 0;
      this.parts[1].setAnimation(3, 1);
    }
  }

  public final void setGrowthFrame(int value)
  {
    if (value == 0) {
      assignPart(0, 0, -1);
      return;
    }
    assignPart(0, 1, -1);
  }

  /**
   * Paints sprite 11 with the body part's palette and restores the shared sprite's palette
   * afterwards.
   */
  public final void drawCrop()
  {
    int saved = GameCanvas.sprites[11].getPalette();
    GameCanvas.sprites[11].setPalette(this.parts[0].getPalette());
    Painter.paint(0, GameCanvas.sprites[11], this.parts[0].spriteFrame(), this.posX, this.posY, 0);
    GameCanvas.sprites[11].setPalette(saved);
  }

  /**
   * Sets the body part's palette; callers pass 0 to drop the alert or placing look.
   */
  public final void setAction(int palette)
  {
    if (this.parts != null) {
      this.parts[0].setPalette(palette);
    }
  }

  private void positionPart0()
  {
    this.parts[0].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3);
  }

  /**
   * Reads unitStats column 3 of the row given by stage, which must be a valid row and so not the
   * initial -1.
   */
  public final int getPayout()
  {
    return GameCanvas.unitStats[this.stage][3];
  }

  /**
   * Crop ids 0 to 19 map to consecutive text ids; any other id gives null.
   */
  public static String cropName(int cropId)
  {
    String text = null;
    switch (cropId) {
    case 0:
      text = GameCanvas.getText(1039, 1);
      break;
    case 1:
      text = GameCanvas.getText(1040, 1);
      break;
    case 2:
      text = GameCanvas.getText(1041, 1);
      break;
    case 3:
      text = GameCanvas.getText(1042, 1);
      break;
    case 4:
      text = GameCanvas.getText(1043, 1);
      break;
    case 5:
      text = GameCanvas.getText(1044, 1);
      break;
    case 6:
      text = GameCanvas.getText(1045, 1);
      break;
    case 7:
      text = GameCanvas.getText(1046, 1);
      break;
    case 8:
      text = GameCanvas.getText(1047, 1);
      break;
    case 9:
      text = GameCanvas.getText(1048, 1);
      break;
    case 10:
      text = GameCanvas.getText(1049, 1);
      break;
    case 11:
      text = GameCanvas.getText(1050, 1);
      break;
    case 12:
      text = GameCanvas.getText(1051, 1);
      break;
    case 13:
      text = GameCanvas.getText(1052, 1);
      break;
    case 14:
      text = GameCanvas.getText(1053, 1);
      break;
    case 15:
      text = GameCanvas.getText(1054, 1);
      break;
    case 16:
      text = GameCanvas.getText(1055, 1);
      break;
    case 17:
      text = GameCanvas.getText(1056, 1);
      break;
    case 18:
      text = GameCanvas.getText(1057, 1);
      break;
    case 19:
      text = GameCanvas.getText(1058, 1);
      break;
    default:
      break;
    }
    return text;
  }

  final void setProgress(int progress)
  {
    this.progress = progress;
  }

  final void setStage2(byte stage2)
  {
    this.stage2 = stage2;
  }

  static int growTimeOf(int cropId)
  {
    // unitStats stores seconds; converting to ticks multiplies by 1000. For example, 30 becomes
    // 30000.
    return GameCanvas.unitStats[cropId][2] * 1000;
  }

  /**
   * Decay step length from unitStats column 5, scaled by 1000 like growTimeOf.
   */
  static int decayTimeOf(int cropId)
  {
    return GameCanvas.unitStats[cropId][5] * 1000;
  }

  /**
   * Plants crop id stage: step lengths come from its table row and ticks resumes from the given
   * value; progress is left as it is.
   */
  final void startCrop(int stage, int unused, long ticks)
  {
    this.stage = stage;
    this.growStepTime = growTimeOf(stage);
    this.decayStepTime = decayTimeOf(stage);
    this.readyCount = 0;
    this.ticks = ticks;
  }

  /**
   * Sets explicit step lengths and restarts ticks at 0.
   */
  final void setTimes(int growStepTime, int decayStepTime, int unused, long unusedTicks)
  {
    this.growStepTime = growStepTime;
    this.decayStepTime = decayStepTime;
    this.readyCount = 0;
    this.ticks = 0L;
  }

  /**
   * Values outside 0..6 leave stage2 unchanged.
   */
  final void updateFieldState(int progress)
  {
    switch (progress) {
    case 0:
    case 1:
    case 2:
    case 3:
      this.stage2 = 3;
      return;
    case 4:
      this.stage2 = 4;
      return;
    case 5:
      this.stage2 = 5;
      return;
    case 6:
      this.stage2 = 6;
      break;
    default:
      break;
    }
  }

  /**
   * Sprite index per crop id 0 to 20; anything else gives -1, which keeps update and draw from
   * painting.
   */
  final int getCropSprite()
  {
    switch (this.stage) {
    case 0:
      return 12;
    case 1:
      return 13;
    case 2:
      return 21;
    case 3:
      return 22;
    case 4:
      return 20;
    case 5:
      return 28;
    case 6:
      return 24;
    case 7:
      return 25;
    case 8:
      return 23;
    case 9:
      return 19;
    case 10:
      return 60;
    case 11:
      return 61;
    case 12:
      return 62;
    case 13:
      return 63;
    case 14:
      return 64;
    case 15:
      return 65;
    case 16:
      return 66;
    case 17:
      return 68;
    case 18:
      return 69;
    case 19:
      return 70;
    case 20:
      return 87;
    default:
      return -1;
    }
  }

  public final int advanceProgress()
  {
    return updateProgress();
  }

  // Grows the crop through stages 0-3 at the growth rate, then 4-6 at the decay rate.
  private int updateProgress()
  {
    // Worked example: growStepTime 30000, progress 2 and 65000 accumulated ticks step to 3, then
    // 4, leaving 5000 for the decay phase.
    int value = this.progress;
    if (this.stage2 == 3) {
      this.counter += GameCanvas.frameDelta << 2;
    }
    // Ticks stop accruing once progress is 6.
    if (value < 6) {
      this.ticks += GameCanvas.frameDelta << 2;
    }
    while (value < 4 && this.ticks >= this.growStepTime) {
      value++;
      this.ticks -= this.growStepTime;
    }
    while (value >= 4 && this.ticks >= this.decayStepTime) {
      value++;
      this.ticks -= this.decayStepTime;
      // Progress is capped at 6 with ticks cleared; in mode one this also advances achievement 25.
      if (value >= 6) {
        value = 6;
        this.ticks = 0L;
        if (GameCanvas.isModeOne()) {
          GameCanvas.advanceAchievement(25);
        }
      }
    }
    this.progress = value;
    return this.progress;
  }

  final void resetTicks()
  {
    this.ticks = 0L;
  }

  /**
   * Values of 6 and above become 6, 0..5 pass through and negatives give -1.
   */
  static int clampStage(int value)
  {
    if (value >= 6) {
      value = 6;
    }
    switch (value) {
    case 0:
      return 0;
    case 1:
      return 1;
    case 2:
      return 2;
    case 3:
      return 3;
    case 4:
      return 4;
    case 5:
      return 5;
    case 6:
      return 6;
    default:
      return -1;
    }
  }

  public final boolean isKind(int kind)
  {
    return this.kind == kind;
  }

  /**
   * Compares this unit's own kind and type with 2 and 12.
   */
  public final boolean isWorker(int kind, int typeId)
  {
    return this.kind == 2 && this.typeId == 12;
  }

  /**
   * Minutes from unitStat column 7 times 60000; 2 gives 120000.
   */
  private int stageDuration()
  {
    return GameCanvas.unitStat(this.typeId, 7) * 60000;
  }

  public final int firstStageDuration()
  {
    return GameCanvas.unitStat(this.typeId, 5) * 60000;
  }

  /**
   * Clearing it stops updateDrawing from starting new walks.
   */
  public final void setLevelFlag(boolean canWander)
  {
    this.canWander = canWander;
  }

  private boolean isWorkerType()
  {
    return this.typeId == 12;
  }

  public final void addTicks(long amount)
  {
    this.ticks += amount;
  }

  /**
   * Stage 0 blanks the overlay, 1 shows animation 0 and 2 animation 11; stage 3 leaves the overlay
   * as it is.
   */
  public final void setWorkStage(int workStage)
  {
    this.workStage = workStage;
    if (this.workStage == 0) {
      assignPart(1, -1, -1);
      return;
    }
    if (this.workStage == 1) {
      assignPart(1, 0, -1);
      return;
    }
    if (this.workStage == 2) {
      assignPart(1, 11, -1);
    }
  }

  /**
   * Appends to the shared queue; the spriteKind-86 unit takes one id per fourth tick.
   */
  public static void enqueue(int unitId)
  {
    queueIds[queueTail++] = (short) unitId;
  }

  /**
   * True only when nothing has been enqueued since the last full drain.
   */
  public static boolean isQueueEmpty()
  {
    return queueTail == 0;
  }

  private static boolean isFreeTile(int x, int y)
  {
    // Out-of-range coordinates count as blocked; only cellBlocked value 0 is free.
    if (x >= 0 && y >= 0) {
      if (x < GameCanvas.mapSize && y < GameCanvas.mapSize) {
        try {
          // Row-major index: tile (x, y) is entry y * mapSize + x.
          return GameCanvas.cellBlocked[y * GameCanvas.mapSize + x] == 0;
        } catch (Exception e) {
          e.printStackTrace();
          return false;
        }
      }
      return false;
    }
    return false;
  }

  // Drives the idle/wander behaviour: aiMode 1 walks one tile at a time, 2 stands, 3 and 5 revert to the previous mode.
  void updateDrawing()
  {
    // Level picks the stand frame: 0 at level 1, 2 at level 2, 4 from level 3.
    int standFrame = 0;
    if (this.level == 1) {
      standFrame = 0;
    } else if (this.level == 2) {
      standFrame = 2;
    } else if (this.level >= 3) {
      standFrame = 4;
    }
    // Without flag bit 4 the unit always stands.
    if ((this.flags & 4) == 0) {
      setAiMode(2);
    }
    // A standing, idle type-12 unit that may wander and is not the open menu's unit starts a walk
    // on a roll below 3 of randomRange(0, 100).
    if (this.aiMode == 2 && this.workStage == 0 && GameCanvas.menuUnitIndex != this.id) {
      if (this.canWander && this.typeId == 12 && GameCanvas.randomRange(0, 100) < 3) {
        setAiMode(1);
      }
    }
    if (this.aiMode == 1) {
      if (this.workStage != 0 || GameCanvas.menuUnitIndex == this.id) {
        setAiMode(2);
        this.moving = false;
      }
      // Walking units erase their sprite each call and re-register with placeUnit at the end.
      GameCanvas.eraseSprite(this);
      if (!this.moving) {
        // randomRange(5, 7) picks direction 5 (right, tileX+1) or 6 (left, tileX-1); any other
        // result leaves the tile unchanged.
        this.walkDir = GameCanvas.randomRange(5, 7);
        int walkFrame = -1;
        if (this.walkDir == 6) {
          walkFrame = 7;
        } else if (this.walkDir == 5) {
          walkFrame = 8;
        }
        // Each level from 2 adds 2, so walking right at level 3 uses animation 8 + 4 = 12.
        if (this.level >= 2) {
          walkFrame += 2;
        }
        if (this.level >= 3) {
          walkFrame += 2;
        }
        assignPart(0, walkFrame, -1);
        if (this.stepDir != this.walkDir) {
          this.stepDir = this.walkDir;
        }
        if (this.prevStepDir != this.stepDir) {
          this.prevStepDir = this.stepDir;
        }
        int nextTileX = this.tileX;
        int nextTileY = this.tileY;
        switch (this.stepDir) {
        case 5:
          nextTileX++;
          break;
        case 6:
          nextTileX--;
          break;
        default:
          break;
        }
        // A blocked or off-map neighbour leaves moving false, so the next call picks a new
        // direction.
        if (isFreeTile(nextTileX, nextTileY)) {
          this.tileTargetX = nextTileX;
          this.tileTargetY = nextTileY;
          // Isometric projection: tile (x,y) maps to origin + (y+x)*tileHalfWidth horizontally and
          // (y-x)*tileHalfHeight vertically.
          this.targetX = GameCanvas.originX + (this.tileTargetY + this.tileTargetX) * GameCanvas.tileHalfWidth;
          // For tile (3, 2) with origin (100, 50) and half sizes 16 and 8: x = 100 + 5*16 = 180
          // and y = 50 - 8 = 42.
          this.targetY = GameCanvas.originY + (this.tileTargetY - this.tileTargetX) * GameCanvas.tileHalfHeight;
          this.moving = true;
        }
      } else if (this.moving) {
        int dx = this.targetX - this.posX;
        int dy = this.targetY - this.posY;
        // One pixel per axis per call until within one pixel, then a snap: a 5-pixel gap takes
        // four steps and a snap.
        if (dx * dx > 3) {
          this.posX += dx > 0 ? 1 : -1;
        } else {
          this.posX = this.targetX;
        }
        if (dy * dy > 3) {
          this.posY += dy > 0 ? 1 : -1;
        } else {
          this.posY = this.targetY;
        }
        // On arrival the tile is adopted and the unit stands again.
        if (this.posY == this.targetY && this.targetX == this.posX) {
          this.tileX = this.tileTargetX;
          this.tileY = this.tileTargetY;
          this.moving = false;
          setAiMode(2);
        }
      }
      GameCanvas.placeUnit(this);
      return;
    }
    if (this.aiMode == 2) {
      assignPart(0, standFrame, -1);
      return;
    }
    // Modes 3 and 5 fall back to prevAiMode with the stand frame.
    if (this.aiMode == 3) {
      setAiMode(this.prevAiMode);
      assignPart(0, standFrame, -1);
      return;
    }
    if (this.aiMode == 5) {
      setAiMode(this.prevAiMode);
      assignPart(0, standFrame, -1);
    }
  }

  /**
   * Resets the levels, stands the unit and clears the walk direction.
   */
  public final void stopWalking()
  {
    resetLevels();
    setAiMode(2);
    this.walkDir = -1;
  }

  public final void setWalkDirection(int direction)
  {
    this.walkDir = direction;
  }

  public final boolean isDone()
  {
    return this.workStage == 3;
  }

  public final boolean isWorking()
  {
    return this.workStage != 0;
  }

  /**
   * Back to stage 0 with ticks cleared; changed makes the next tick blank the overlay.
   */
  public final void resetWork()
  {
    this.workStage = 0;
    this.changed = true;
    this.ticks = 0L;
    setAiMode(2);
  }

  /**
   * unitCosts column 4 of the type's row times level.
   */
  public final int getCount()
  {
    return GameCanvas.unitCosts[GameCanvas.findUnitRow(this.typeId)][4] * this.level;
  }

  /**
   * Type 4 places its overlay 40 pixels above the body, type 12 one pixel right and 16 above.
   */
  private void updateParts()
  {
    if (this.parts == null) {
      return;
    }
    switch (this.typeId) {
    case 4:
      this.parts[0].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3);
      this.parts[1].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3 - 40);
      return;
    case 12:
      this.parts[0].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3);
      this.parts[1].setPosition(this.posX - GameCanvas.cameraX4 + 1, this.posY - GameCanvas.cameraY3 - 16);
      break;
    default:
      break;
    }
  }

  /**
   * prevAiMode keeps the mode being replaced, which modes 3 and 5 return to; setting the current
   * mode again makes both equal.
   */
  public final void setAiMode(int mode)
  {
    this.prevAiMode = this.aiMode;
    this.aiMode = mode;
  }

  /**
   * Types other than 4 and 12 pass hint -1 to playCue.
   */
  public final void showWorkHint()
  {
    int hint = -1;
    switch (this.typeId) {
    case 4:
      hint = 11;
      break;
    case 12:
      if (this.spriteKind == 39) {
        hint = 26;
      } else {
        hint = 9;
      }
      break;
    default:
      break;
    }
    GameCanvas.playCue(hint, 1);
  }

  public final void setLevel(int level)
  {
    this.level = level;
    GameCanvas.drawUnitLayers(this.id);
  }

  public final int getLevel()
  {
    return this.level;
  }

  /**
   * Also clears flag bit 2 and requests a redraw.
   */
  public final void levelUp()
  {
    this.level++;
    this.flags &= ~2;
    GameCanvas.drawUnitLayers(this.id);
  }

  public final void resetTicksOnly()
  {
    this.ticks = 0L;
  }

  /**
   * Sets the work stage without touching ticks; changed lets the next tick refresh the overlay.
   */
  public final void setRankAndRedraw(int workStage)
  {
    this.workStage = workStage;
    this.changed = true;
  }

  private void resetLevels()
  {
    if (this.levels != null) {
      this.levels[0] = 2;
      this.levels[1] = 1;
      this.levels[2] = 10;
      this.levels[3] = 60;
    }
  }

  /**
   * Builds body and overlay parts for types 4 and 12; other types keep parts null.
   */
  private void initActionSprites()
  {
    switch (this.typeId) {
    case 4:
      this.parts = new Part[2];
      setPart(GameCanvas.sprites[4], 0);
      setPart(GameCanvas.sprites[8], 1);
      assignPart(0, 0, -1);
      assignPart(1, -1, -1);
      this.parts[0].restart();
      return;
    case 12:
      if (this.spriteKind == 0) {
        // Falls back to the default sprite when the saved value cannot be read.
        this.spriteKind = 38;
        if (!GameCanvas.variantLocked) {
          try {
            int saved = GameCanvas.readIntAt(GameCanvas.tableBlock, 0);
            // The stored value read from tableBlock selects sprite 39 only in campaign stages 5
            // and 2 for the listed values; anything else, or a failed read, keeps 38.
            if (GameCanvas.campaignStage == 5 && (saved == 35 || saved == -1)
                || GameCanvas.campaignStage == 2 && (saved == 30 || saved == 31 || saved == -1 || saved == 35)) {
              this.spriteKind = 39;
            }
          } catch (Exception e) {
          }
        }
      }
      this.parts = new Part[2];
      setPart(GameCanvas.sprites[this.spriteKind], 0);
      setPart(GameCanvas.sprites[8], 1);
      assignPart(0, 0, -1);
      assignPart(1, -1, -1);
      // Type-12 bodies start on palette 1.
      this.parts[0].setPalette(1);
      this.parts[0].restart();
      break;
    default:
      break;
    }
  }

  /**
   * Restarts the production clock and asks tick to refresh the overlay.
   */
  private void resetIdleTime()
  {
    this.idleTime = 0L;
    this.changed = true;
  }

  private long getLifetime()
  {
    // buildingTemplates stores minutes; times 60000 gives ticks. For example, 2 gives 120000.
    return GameCanvas.buildingTemplates[GameCanvas.findSkillRow(this.typeId)][6] * 60000;
  }

  private void setState(int state)
  {
    if (this.state != state) {
      this.dirty = true;
      this.state = state;
    }
  }

  public final boolean isReady()
  {
    return this.state == 2;
  }

  public final int getStage()
  {
    return this.stage;
  }

  public final void setStage(int stage)
  {
    this.stage = stage;
  }

  public final boolean isStockFull()
  {
    return this.stage >= 3;
  }

  public final boolean isStockEmpty()
  {
    return this.stage <= 0;
  }

  public final int getReadyCount()
  {
    return this.readyCount;
  }

  public final void setReadyCount(int value)
  {
    this.readyCount = value;
  }

  public final int getLevelValue()
  {
    return this.level;
  }

  public final void setLevelValue(int level)
  {
    this.level = level;
  }

  public final void addStock()
  {
    addStock(1);
  }

  /**
   * Adds up to the cap of 3, so stage 2 plus 5 adds only 1; gaining stock while empty (state 4)
   * restarts production at state 1.
   */
  public final void addStock(int amount)
  {
    if (amount > 0 && !isStockFull()) {
      if (this.stage + amount > 3) {
        amount = 3 - this.stage;
      }
      this.stage += amount;
      if (this.state == 4 && this.stage > 0) {
        setState(1);
        resetIdleTime();
      }
      if (!isReady() && this.readyCount < 3) {
        this.readyCount += amount;
      }
    }
  }

  /**
   * Stock never drops below 0; emptying a unit that is not ready sets state 4 and restarts the
   * clock.
   */
  public final void removeStock()
  {
    this.stage--;
    if (this.stage <= 0) {
      this.stage = 0;
      if (!isReady()) {
        setState(4);
        resetIdleTime();
      }
    }
    if (!isReady() && this.readyCount > 0) {
      this.readyCount--;
    }
  }

  public final boolean hasWaiting()
  {
    return this.quantity > 0;
  }

  public final int getQuantity()
  {
    return this.quantity;
  }

  /**
   * Same value as getLifetime: template column 6 minutes times 60000.
   */
  public final int getProductionTime()
  {
    return GameCanvas.buildingTemplates[GameCanvas.findSkillRow(this.typeId)][6] * 60000;
  }

  public final boolean isFull()
  {
    return this.quantity >= getCapacity();
  }

  /**
   * Template column 7; also the number of storage rows initWorker and initMarket allocate.
   */
  private int getCapacity()
  {
    return GameCanvas.buildingTemplates[GameCanvas.findSkillRow(this.typeId)][7];
  }

  /**
   * Template column 5 times quantity for isSpecialKind types and times readyCount for market
   * types, otherwise 0; for example 15 times 3 gives 45.
   */
  public final int getStoredValue()
  {
    int value = 0;
    if (GameCanvas.isSpecialKind(this.typeId)) {
      value = GameCanvas.buildingTemplates[GameCanvas.findSkillRow(this.typeId)][5] * this.quantity;
    } else if (GameCanvas.isMarketType(this.typeId)) {
      value = GameCanvas.buildingTemplates[GameCanvas.findSkillRow(this.typeId)][5] * this.readyCount;
    }
    return value;
  }

  public final boolean isEmpty()
  {
    return this.quantity <= 0;
  }

  /**
   * Copies the unit's level, tint, flags and ticks into the first free slot; when every slot is
   * taken nothing is stored, and the first item stored restarts production at state 1.
   */
  public final void store(Unit unit)
  {
    for (int i = 0; i < this.queue.length; i++) {
      if (this.queue[i][0] != 1) {
        this.queue[i][0] = 1;
        this.queue[i][1] = unit.level;
        this.queue[i][2] = unit.tint;
        this.queue[i][3] = unit.flags;
        this.queueTimes[i] = unit.ticks;
        this.quantity++;
        this.dirty = true;
        if (this.quantity <= 1) {
          this.quantity = 1;
          setState(1);
          resetIdleTime();
        }
        GameCanvas.drawUnitBody(this.id);
        return;
      }
    }
  }

  /**
   * Index of the first occupied slot, or -1 when every slot is free.
   */
  public final int firstStoredSlot()
  {
    for (int i = 0; i < this.queue.length; i++) {
      if (this.queue[i][0] == 1) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Copies a slot back into a unit, puts it at work stage 0 and clears its pending task; the slot
   * stays occupied until removeSlot.
   */
  public final void restore(int slot, Unit unit)
  {
    unit.setLevel(this.queue[slot][1]);
    unit.tint = (byte) this.queue[slot][2];
    unit.flags = this.queue[slot][3];
    unit.ticks = this.queueTimes[slot];
    unit.setRankAndRedraw(0);
    unit.setTaskPending(false);
  }

  /**
   * Frees the slot; the last removal sets state 4 through setState, which also marks the unit
   * dirty.
   */
  public final void removeSlot(int slot)
  {
    this.queue[slot][0] = 0;
    this.quantity--;
    this.dirty = true;
    if (this.quantity <= 0) {
      this.quantity = 0;
      setState(4);
    }
    GameCanvas.drawUnitBody(this.id);
  }

  /**
   * Market types without stock return to empty, others to producing; the clock restarts and the
   * overlay is refreshed.
   */
  public final void resetState()
  {
    if (GameCanvas.isMarketType(this.typeId) && isStockEmpty()) {
      this.state = 4;
    } else {
      this.state = 1;
    }
    this.idleTime = 0L;
    this.changed = true;
  }

  /**
   * Places slot 1 and, when present, slot 2 at 50 pixels right: 90 up for market types, 30 up
   * otherwise.
   */
  private void updateSelection()
  {
    if (this.parts == null) {
      return;
    }
    this.parts[1].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3);
    if (this.parts.length >= 3) {
      if (GameCanvas.isMarketType(this.typeId)) {
        this.parts[2].setPosition(this.posX - GameCanvas.cameraX4 + 50, this.posY - GameCanvas.cameraY3 - 90);
        return;
      }
      this.parts[2].setPosition(this.posX - GameCanvas.cameraX4 + 50, this.posY - GameCanvas.cameraY3 - 30);
    }
  }

  /**
   * Starts empty with stock 0 and level 0; no storage queue is allocated for these types.
   */
  private void initSpecial()
  {
    this.state = 4;
    this.stage = 0;
    this.readyCount = 0;
    this.level = 0;
    this.parts = new Part[3];
    setPart(GameCanvas.sprites[101], 1);
    setPart(GameCanvas.sprites[8], 2);
    assignPart(1, GameCanvas.getStatOffset(this.typeId), -1);
  }

  /**
   * Starts empty with one storage row per unit of capacity; slot 0 of parts stays empty.
   */
  private void initWorker()
  {
    this.quantity = 0;
    this.state = 4;
    this.idleTime = 0L;
    int capacity;
    if ((capacity = getCapacity()) > 0) {
      this.queue = new int[capacity][4];
      this.queueTimes = new long[capacity];
    }
    this.parts = new Part[3];
    setPart(GameCanvas.sprites[2], 1);
    setPart(GameCanvas.sprites[8], 2);
    assignPart(1, 0, -1);
  }

  /**
   * Same setup as initWorker, with body sprite 32.
   */
  private void initMarket()
  {
    this.quantity = 0;
    this.state = 4;
    this.idleTime = 0L;
    int capacity;
    if ((capacity = getCapacity()) > 0) {
      this.queue = new int[capacity][4];
      this.queueTimes = new long[capacity];
    }
    this.parts = new Part[3];
    setPart(GameCanvas.sprites[32], 1);
    setPart(GameCanvas.sprites[8], 2);
    assignPart(1, 0, -1);
  }

  /**
   * Start of a cycle: subState 1, timer 0 and every modifier cleared.
   */
  private void resetAnimation()
  {
    this.timer = 0;
    this.subState = 1;
    this.alerted = false;
    this.fast = false;
    this.slow = false;
    this.enraged = false;
  }

  /**
   * Mode 1 jumps to subState 7; other modes set fast, which doubles gold and keeps the alert
   * window from opening.
   */
  public final void alert()
  {
    if (this.mode == 1) {
      this.subState = 7;
      setFrameAnim(7);
      this.timer = 0;
      GameCanvas.drawUnitLayers(this.id);
      return;
    }
    this.alerted = false;
    this.fast = true;
    GameCanvas.drawUnitLayers(this.id);
  }

  /**
   * Mode 1 returns to subState 1; otherwise one cycle is counted. With a limit of 3 in tileMap
   * column 6, counting from 0, the third call marks the unit done in subState 6 and earlier calls
   * restart it at subState 1.
   */
  public final void calmDown()
  {
    if (this.mode == 1) {
      this.subState = 1;
      setFrameAnim(1);
      GameCanvas.drawUnitLayers(this.id);
      this.timer = 0;
      return;
    }
    this.stepCounter++;
    if (this.stepCounter >= GameCanvas.tileMap[GameCanvas.findEffectRow(this.typeId)][6]) {
      this.done = true;
      this.subState = 6;
      return;
    }
    resetAnimation();
  }

  private void loadTimings()
  {
    // tileMap stores minutes; pauseA and pauseB both read column 8, so phases 3 and 4 always
    // last equally long.
    this.maxTimer = GameCanvas.tileMap[GameCanvas.findEffectRow(this.typeId)][7] * 60000;
    this.waitTime = GameCanvas.tileMap[GameCanvas.findEffectRow(this.typeId)][9] * 60000;
    this.waitLength = GameCanvas.tileMap[GameCanvas.findEffectRow(this.typeId)][10] * 60000;
    this.pauseA = GameCanvas.tileMap[GameCanvas.findEffectRow(this.typeId)][8] * 60000;
    this.pauseB = GameCanvas.tileMap[GameCanvas.findEffectRow(this.typeId)][8] * 60000;
    this.pauseC = GameCanvas.tileMap[GameCanvas.findEffectRow(this.typeId)][11] * 60000;
  }

  public final boolean isAlerted()
  {
    return this.alerted || this.subState == 2;
  }

  /**
   * Starts from tileMap column 5, doubles when fast, halves when slow and is 0 when enraged; 10
   * gives 20 when fast and 10 when both fast and slow.
   */
  public final int getGoldValue()
  {
    int delay = GameCanvas.tileMap[GameCanvas.findEffectRow(this.typeId)][5];
    if (this.fast) {
      delay <<= 1;
    }
    if (this.slow) {
      delay /= 2;
    }
    if (this.enraged) {
      delay = 0;
    }
    return delay;
  }

  /**
   * Re-assigns the animation for subState before placing; type 20's overlay sits 33 pixels up,
   * other types' 50.
   */
  private void positionAnimalParts()
  {
    if (this.parts == null) {
      return;
    }
    setFrameAnim(this.subState);
    this.parts[0].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3);
    if (this.typeId == 20) {
      this.parts[1].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3 - 33);
      return;
    }
    this.parts[1].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3 - 50);
  }

  public final void setTimer(int value)
  {
    this.timer = value;
  }

  /**
   * Maps a subState to body animations: 1 uses 0 (4 when fast) and sets overlay 8, 2 uses 0, and 3
   * to 7 use 1, 2, 3, 5 and 4; other values change nothing.
   */
  private void setFrameAnim(int value)
  {
    switch (value) {
    case 1:
      assignPart(1, 8, -1);
      if (this.fast) {
        assignPart(0, 4, -1);
        return;
      }
      assignPart(0, 0, -1);
      return;
    case 2:
      assignPart(0, 0, -1);
      break;
    case 3:
      assignPart(0, 1, -1);
      return;
    case 4:
      assignPart(0, 2, -1);
      return;
    case 5:
      assignPart(0, 3, -1);
      return;
    case 6:
      assignPart(0, 5, -1);
      return;
    case 7:
      assignPart(0, 4, -1);
      return;
    default:
      break;
    }
  }

  /**
   * Sprite index for five types; anything else gives -1, which is not a valid index into
   * GameCanvas.sprites.
   */
  private static int spriteOfType(int type)
  {
    int index = -1;
    switch (type) {
    case 15:
      index = 44;
      break;
    case 16:
      index = 45;
      break;
    case 19:
      index = 47;
      break;
    case 20:
      index = 46;
      break;
    case 25:
      index = 53;
      break;
    default:
      break;
    }
    return index;
  }

  /**
   * Freezes the timers through skipTick; kind 2 also blanks its overlay.
   */
  private void clearIdleTime()
  {
    this.skipTick = true;
    if (this.kind == 2) {
      assignPart(1, -1, -1);
    }
  }

  /**
   * Uses the body part's bounds when frame is 0 or more and slot 0 exists, otherwise the bounds of
   * decorationFrame in GameCanvas.sprites[spriteKind], computed into scratchBox.
   */
  public final boolean isOnScreen()
  {
    if (this.frame >= 0 && this.parts[0] != null) {
      return isBoundsVisible(computeBounds(this.parts[0]));
    }
    GameCanvas.computeSpriteBounds(GameCanvas.sprites[this.spriteKind], this.decorationFrame, this.posX, this.posY, scratchBox);
    return isBoundsVisible(scratchBox);
  }

  /**
   * Frame 4, or 5 for variant 9; as a side effect sprite 91 is left on palette 1.
   */
  public final int getMarkerFrame()
  {
    int markerFrame = 4;
    if (this.variant == 9) {
      markerFrame++;
    }
    GameCanvas.sprites[91].setPalette(1);
    return markerFrame;
  }

  /**
   * Unknown types are 1 wide; for example type 3 is 10 by 10 and types 41 to 47 are 4 by 3.
   */
  private static int widthFor(int type)
  {
    int result;
    switch (type) {
    case 0:
      result = 1;
      break;
    case 3:
      result = 10;
      break;
    case 4:
      result = 3;
      break;
    case 5:
      result = 4;
      break;
    case 7:
      result = 10;
      break;
    case 12:
      result = 1;
      break;
    case 15:
      result = 4;
      break;
    case 16:
      result = 4;
      break;
    case 19:
      result = 4;
      break;
    case 20:
      result = 4;
      break;
    case 25:
      result = 4;
      break;
    case 33:
    case 34:
    case 35:
    case 36:
    case 60:
      result = 1;
      break;
    case 41:
    case 42:
    case 43:
    case 44:
    case 45:
    case 46:
    case 47:
      result = 4;
      break;
    case 61:
      result = 1;
      break;
    default:
      result = 1;
      break;
    }
    return result;
  }

  /**
   * Paired with widthFor: types 33 to 36 and 60 are 1 by 2.
   */
  private static int heightFor(int type)
  {
    int result;
    switch (type) {
    case 0:
      result = 1;
      break;
    case 3:
      result = 10;
      break;
    case 4:
      result = 3;
      break;
    case 5:
      result = 4;
      break;
    case 7:
      result = 10;
      break;
    case 12:
      result = 1;
      break;
    case 15:
      result = 4;
      break;
    case 16:
      result = 4;
      break;
    case 19:
      result = 4;
      break;
    case 20:
      result = 4;
      break;
    case 25:
      result = 4;
      break;
    case 33:
    case 34:
    case 35:
    case 36:
    case 60:
      result = 2;
      break;
    case 41:
    case 42:
    case 43:
    case 44:
    case 45:
    case 46:
    case 47:
      result = 3;
      break;
    case 61:
      result = 1;
      break;
    default:
      result = 1;
      break;
    }
    return result;
  }

  /**
   * Size class 2 only for types 3, 33 to 36 and 60; every other type, unknown ones included, is 1.
   */
  private static int sizeClassOf(int type)
  {
    int result;
    switch (type) {
    case 0:
      result = 1;
      break;
    case 3:
      result = 2;
      break;
    case 4:
    case 5:
    case 41:
    case 42:
    case 43:
    case 44:
    case 45:
    case 46:
    case 47:
      result = 1;
      break;
    case 7:
    case 12:
    case 15:
    case 16:
    case 19:
    case 20:
    case 25:
      result = 1;
      break;
    case 33:
    case 34:
    case 35:
    case 36:
    case 60:
      result = 2;
      break;
    default:
      result = 1;
      break;
    }
    return result;
  }

  private void positionSinglePart()
  {
    if (this.parts == null) {
      return;
    }
    this.parts[0].setPosition(this.posX - GameCanvas.cameraX4, this.posY - GameCanvas.cameraY3);
  }

  /**
   * Type 60 depends on variant, so variant must be set before the call.
   */
  private int animationOfType(int type)
  {
    int result;
    switch (type) {
    case 33:
      result = 3;
      break;
    case 34:
      result = 6;
      break;
    case 35:
      result = 5;
      break;
    case 36:
      result = 4;
      break;
    case 60:
      if (this.variant != 7) {
        if (this.variant == 9) {
          result = 0;
          break;
        }
        result = 2;
        break;
      }
      // variant 7 uses the default sprite
    default:
      result = 1;
      break;
    }
    return result;
  }

  /**
   * Starts a walk to a goal tile; the next updatePath call plans the route, and any walk in
   * progress is dropped.
   */
  public final void moveTo(int goalX, int goalY)
  {
    this.active = true;
    this.phase = 0;
    this.goalX = goalX;
    this.goalY = goalY;
    int[] pixel = GameCanvas.screenCenterOf(this.goalX, this.goalY);
    this.pathX = pixel[0];
    this.pathY = pixel[1];
    this.path = null;
    this.pathLength = -1;
    this.pathIndex = -1;
    this.nextX = -1;
    this.nextY = -1;
    this.nextTileValue = -1;
  }

  // Patrol point of a level record (loadLevel): tile x and tile y, walked to by startPatrol.
  private int patrolX;
  private int patrolY;

  final void setPatrolX(int tileX)
  {
    this.patrolX = tileX;
  }

  final void setPatrolY(int tileY)
  {
    this.patrolY = tileY;
  }

  final void startPatrol()
  {
    moveTo(this.patrolX, this.patrolY);
  }

  public final boolean isPathActive()
  {
    return this.active;
  }

  // Path following: phase 0 plans the route, 1 walks it, 2 picks the standing frame, 3 finishes.
  public final void updatePath()
  {
    if (!this.active) {
      return;
    }
    switch (this.phase) {
    case 0:
      // pathDir is the direction to the goal's screen centre and stays fixed for the whole walk;
      // phase 1 compares each step's direction with it to choose walking animations.
      this.pathDir = directionTo(this.pathX, this.pathY);
      GameCanvas.pathFinder.findPath(this.tileX, this.tileY, 1, this.goalX, this.goalY);
      short[] nodes = GameCanvas.pathFinder.getPath();
      this.pathLength = GameCanvas.pathFinder.getPathLength();
      // The first pathLength nodes are copied and walked from the second-to-last entry down to
      // entry 0; a route of one node or none ends on the next call.
      this.path = new short[this.pathLength];
      for (int i = 0; i < this.pathLength; i++) {
        this.path[i] = nodes[i];
      }
      this.pathIndex = this.pathLength - 2;
      if (this.pathIndex >= 0 && this.path != null && this.pathLength > 0) {
        // The starting cell is set to 0 unless it holds 1, and the first node's value is saved
        // before that cell is marked 2.
        if (1 != GameCanvas.getCell(this.tileX, this.tileY, 1)) {
          GameCanvas.setCellState(this.tileX, this.tileY, 0);
        }
        this.nextX = GameCanvas.toColumn(this.path[this.pathIndex]);
        this.nextY = GameCanvas.toRow(this.path[this.pathIndex]);
        this.nextTileValue = GameCanvas.getCell(this.nextX, this.nextY, 1);
        GameCanvas.setCellState(this.nextX, this.nextY, 2);
      }
      this.phase = 1;
      return;
    case 1:
      if (this.pathIndex >= 0 && this.path != null && this.pathLength > 0) {
        int[] pixel = GameCanvas.screenCenterOf(this.nextX, this.nextY);
        int px = pixel[0];
        int py = pixel[1];
        // Walking animations 2 to 5 follow the step direction; straight steps choose among them
        // from pathDir and the animation already showing.
        int direction = directionTo(px, py);
        switch (direction) {
        case 0:
          if (4 != this.pathDir) {
            if (5 == this.pathDir) {
              assignPart(0, 5, -1);
              break;
            }
            if (this.pathDir == 0) {
              if (2 != getPartAnimation(0) && 0 != getPartAnimation(0) && 4 != getPartAnimation(0)) {
                if (3 == getPartAnimation(0) || 1 == getPartAnimation(0) || 5 == getPartAnimation(0)) {
                  assignPart(0, 5, -1);
                }
              } else {
                assignPart(0, 4, -1);
              }
            }
            break;
          }
          assignPart(0, 4, -1);
          break;
        case 1:
          if (6 == this.pathDir) {
            assignPart(0, 2, -1);
            break;
          }
          if (7 == this.pathDir) {
            assignPart(0, 3, -1);
            break;
          }
          if (1 == this.pathDir) {
            if (2 != getPartAnimation(0) && 0 != getPartAnimation(0)) {
              if (3 == getPartAnimation(0) || 1 == getPartAnimation(0)) {
                assignPart(0, 3, -1);
              }
            } else {
              assignPart(0, 2, -1);
            }
          }
          break;
        case 2:
          if (6 == this.pathDir) {
            assignPart(0, 2, -1);
            break;
          }
          if (4 != this.pathDir) {
            if (2 == this.pathDir) {
              if (3 != getPartAnimation(0) && 1 != getPartAnimation(0) && 2 != getPartAnimation(0) && 0 != getPartAnimation(0)) {
                if (5 == getPartAnimation(0) || 4 == getPartAnimation(0)) {
                  assignPart(0, 4, -1);
                }
              } else {
                assignPart(0, 2, -1);
              }
            }
            break;
          }
          assignPart(0, 4, -1);
          break;
        case 3:
          if (7 == this.pathDir) {
            assignPart(0, 3, -1);
            break;
          }
          if (5 == this.pathDir) {
            assignPart(0, 3, -1);
            break;
          }
          if (3 == this.pathDir) {
            if (3 != getPartAnimation(0) && 1 != getPartAnimation(0) && 2 != getPartAnimation(0) && 0 != getPartAnimation(0)) {
              if (5 == getPartAnimation(0) || 4 == getPartAnimation(0)) {
                assignPart(0, 5, -1);
              }
            } else {
              assignPart(0, 3, -1);
            }
          }
          break;
        case 4:
          assignPart(0, 4, -1);
          break;
        case 5:
          assignPart(0, 5, -1);
          break;
        case 6:
          assignPart(0, 2, -1);
          break;
        case 7:
          assignPart(0, 3, -1);
          break;
        default:
          break;
        }
        // Straight steps move 3 pixels, diagonal steps 6 across and 3 up or down, snapping to the
        // node once another step would reach or pass it; a node 20 left and 10 up takes three
        // diagonal steps and a snap.
        switch (direction) {
        case 0:
          if (this.posY - 3 <= py) {
            this.posX = px;
            this.posY = py;
            break;
          }
          this.posY -= 3;
          break;
        case 1:
          if (this.posY + 3 >= py) {
            this.posX = px;
            this.posY = py;
            break;
          }
          this.posY += 3;
          break;
        case 2:
          if (this.posX - 3 <= px) {
            this.posX = px;
            this.posY = py;
            break;
          }
          this.posX -= 3;
          break;
        case 3:
          if (this.posX + 3 >= px) {
            this.posX = px;
            this.posY = py;
            break;
          }
          this.posX += 3;
          break;
        case 4:
          if (this.posX - 6 > px && this.posY - 3 > py) {
            this.posX -= 6;
            this.posY -= 3;
            break;
          }
          this.posX = px;
          this.posY = py;
          break;
        case 5:
          if (this.posX + 6 < px && this.posY - 3 > py) {
            this.posX += 6;
            this.posY -= 3;
            break;
          }
          this.posX = px;
          this.posY = py;
          break;
        case 6:
          if (this.posX - 6 > px && this.posY + 3 < py) {
            this.posX -= 6;
            this.posY += 3;
            break;
          }
          this.posX = px;
          this.posY = py;
          break;
        case 7:
          if (this.posX + 6 < px && this.posY + 3 < py) {
            this.posX += 6;
            this.posY += 3;
            break;
          }
          this.posX = px;
          this.posY = py;
          break;
        default:
          break;
        }
        // On reaching the node the unit moves to that tile and re-registers; the reached cell gets
        // its saved value back and the next node is reserved with 2.
        if (this.posX == px && this.posY == py) {
          placeAtTile(this.nextX, this.nextY);
          this.pathIndex--;
          if (this.pathIndex >= 0) {
            GameCanvas.setCellState(this.tileX, this.tileY, this.nextTileValue);
            this.nextX = GameCanvas.toColumn(this.path[this.pathIndex]);
            this.nextY = GameCanvas.toRow(this.path[this.pathIndex]);
            this.nextTileValue = GameCanvas.getCell(this.nextX, this.nextY, 1);
            GameCanvas.setCellState(this.nextX, this.nextY, 2);
          }
        }
      }
      // Route finished: the final cell gets the saved value back unless it holds 1, and phase 2
      // picks the standing frame next.
      if (this.pathIndex < 0) {
        if (1 != GameCanvas.getCell(this.tileX, this.tileY, 1)) {
          GameCanvas.setCellState(this.tileX, this.tileY, this.nextTileValue);
        }
        this.pathIndex = -1;
        this.pathLength = 0;
        this.path = null;
        this.phase = 2;
        return;
      }
      break;
    case 2:
      // Walking animations 2 and 4 stand as 0, 3 and 5 as 1.
      switch (getPartAnimation(0)) {
      case 2:
        assignPart(0, 0, -1);
        break;
      case 3:
        assignPart(0, 1, -1);
        break;
      case 4:
        assignPart(0, 0, -1);
        break;
      case 5:
        assignPart(0, 1, -1);
        break;
      default:
        break;
      }
      this.phase = 3;
      return;
    case 3:
      this.active = false;
      this.phase = -1;
      this.path = null;
      this.pathLength = -1;
      this.pathIndex = -1;
      this.nextX = -1;
      this.nextY = -1;
      this.nextTileValue = -1;
      // In campaign stage 2 on level 12 the unit removes itself: its footprint cells are cleared
      // and its GameCanvas.units slot is set to null.
      if (GameCanvas.campaignStage == 2 && GameCanvas.currentLevel == 12) {
        GameCanvas.units[this.id].clearTiles();
        GameCanvas.units[this.id] = null;
      }
      break;
    default:
      break;
    }
  }

  // Returns the screen direction towards the point: 0 up, 1 down, 2 left, 3 right, 4-7 diagonals, -1 if equal.
  private int directionTo(int x, int y)
  {
    if (x > this.posX) {
      if (y > this.posY) {
        return 7;
      }
      if (y < this.posY) {
        return 5;
      }
      return 3;
    }
    if (x < this.posX) {
      if (y > this.posY) {
        return 6;
      }
      if (y < this.posY) {
        return 4;
      }
      return 2;
    }
    if (y > this.posY) {
      return 1;
    }
    if (y < this.posY) {
      return 0;
    }
    return -1;
  }
}
