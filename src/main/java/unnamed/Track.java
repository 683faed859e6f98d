/*
 * Loads and caches the game's animations, images and bitmap fonts, and draws every screen of the
 * game onto a 360 by 360 canvas from the state held in Game, Car and Settings. loadResource is the
 * single entry for loading: types 0 to 2 fill the lqaResources, pngImages and fonts tables and
 * derive layout sizes from them, type 3 computes menu layout, and type 4 loads a map and prepares
 * a race or mini-game. The race view scrolls a 26 by 26 tile ring buffer: redrawMap fills it
 * around the camera, the four scrollMap methods rewrite one edge strip per tile moved, and
 * drawScrollingRoad splits it at the seam. Map objects are (id, x, y) short records that
 * buildObjectList narrows into visibleRecords, which drawObjects paints in depth order with the
 * player and rivals. Most draw methods index the resource tables without null checks, so the
 * matching loads must run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static and shared by all screens; an instance exists only so the constructor can
 * record the owning Game and create the loader.
 */
public final class Track {
    /**
     * Set by the constructor and read by loadResource type 4 case 1 to start a game and by
     * drawPortraitNotice for the canvas size; it is null until a Track is constructed.
     */
    private static Game game;
    /**
     * Animation sets indexed by the LQA number given to loadResource type 0. Slots 1 to 3 are
     * filled together by request 1, slot 6 supplies the menu cursor, slot 7 the arrows, slot 8 the
     * status bar and slot 9 the map previews.
     */
    public static FrameAnimation[] lqaResources = new FrameAnimation[15];
    /**
     * Images indexed by the PNG number given to loadResource type 1. Requests for 7 and 15 reach
     * the default branch, so those slots stay null.
     */
    public static Image[] pngImages = new Image[25];
    /**
     * Fonts indexed by the SSF number given to loadResource type 2: slot 0 is the default font,
     * slots 1 and 3 are also reachable as menuFont and smallFont, slot 2 sets smallLineHeight, and
     * slots 4 and 5 draw the large and small digits in the status bar, countdown and gauge.
     */
    public static BitmapFont[] fonts = new BitmapFont[6];
    /**
     * Default font height plus its spacing, set when font 0 loads and 0 before that; most text
     * rows, soft-key clips and menu offsets are measured in it.
     */
    public static int lineHeight;
    /**
     * Height plus spacing of font 2, set when that font loads; drawHelmetBonus uses it to place
     * the helmet below the bonus title.
     */
    public static int smallLineHeight;
    /**
     * Anchor values in the encoding of javax.microedition.lcdui.Graphics: 20 is TOP|LEFT, 24
     * TOP|RIGHT, 17 TOP|HCENTER and 3 HCENTER|VCENTER. Literal anchors elsewhere follow the same
     * encoding, such as 36 for BOTTOM|LEFT, 40 for BOTTOM|RIGHT and 33 for BOTTOM|HCENTER.
     */
    public static int anchorTopLeft = 20;
    public static int anchorTopRight = 24;
    public static int anchorTopCenter = 17;
    public static int anchorCenter = 3;
    /**
     * Height of the loading bar's fill; drawProgressBar makes its rounded outline barHeight + 3
     * tall around it.
     */
    public static short barHeight = 6;
    public static ResourceLoader loader = null;
    public static short hudOffset = 35;
    /**
     * Edge of a map tile in pixels, both on the tile sheet and in the world. The map buffer size,
     * the scroll seam steps and tileAt's cell arithmetic are all multiples of it.
     */
    public static short tileSize = 16;
    /**
     * Tile id returned by tileAt when no zone covers the requested point; drawTileAt draws it from
     * the tile sheet like any other id.
     */
    public static short noValue = 170;
    /**
     * Span beyond a zone's start, 368 pixels across and 480 down, within which tileAt's backward
     * scan still treats an earlier zone as covering a point.
     */
    public static short tileRangeX = (short) (Track.tileSize * 23);
    public static short tileRangeY = (short) (Track.tileSize * 30);
    /**
     * Number of tiles in each row of the tile sheet pngImages[2]. Tile id 37 sits at column 37 %
     * 16 = 5 and row 37 / 16 = 2, so drawTileAt reads it from source pixel (80, 32).
     */
    public static short tilesPerRow = 16;
    /**
     * Sentinel compared with Game.findAt's result in tileAt to detect that no zone matched.
     */
    public static short noIndex = -1;
    // Object records are stored as (id, x, y) triples.
    public static short xOffset = 1;
    public static short yOffset = 2;
    public static short idOffset = 0;
    /**
     * Each record takes three shorts, so index + recordStride is the next record and the 900
     * shorts of visibleRecords hold 300 records.
     */
    public static short recordStride = 3;
    /**
     * Extra pixels added beyond the view on both sides of the scroll axis when buildObjectList
     * bounds its search; drawSprite also uses it as the width and height of each sprite's clip.
     */
    public static short cullMargin = 300;
    /**
     * Band for filterObjects: a record survives only if its coordinate lies strictly between
     * scroll - 500 and scroll + 360 + 500. With scrollY 1000 that keeps y from 501 to 1859.
     */
    public static short viewMargin = 500;
    public static short originIndex = 0;
    /**
     * Needle length in pixels for paintSpeedGauge; the needle's pivot sits needleCenterX,
     * needleCenterY from the gauge image's top-left corner.
     */
    public static short needleLength = 20;
    public static short needleCenterX = 34;
    public static short needleCenterY = 29;
    /**
     * Selects the axis for object and zone searches: 1 searches objectRecords and zoneRecords
     * along x, any other value along y.
     */
    public static short scrollAxisX = 0;
    /**
     * Zone records in the same triple layout: the first short picks a row of tileIndexTable and
     * tileColumns, and the other two give the zone's world origin in pixels.
     */
    public static short[] zoneRecords = null;
    /**
     * Every object record of the loaded map; buildObjectList and filterObjects copy the ones near
     * the camera into visibleRecords.
     */
    public static short[] objectRecords = null;
    /**
     * Records near the view, rebuilt by buildObjectList. A slot whose y is -1 holds no object;
     * filterObjects writes that mark and drawObjects skips on it.
     */
    public static short[] visibleRecords = new short[900];
    public static short[] tileData = null;
    public static short[] labelBuffer = null;
    /**
     * Mini-map outline as (x, y) pairs already in mini-map pixels; drawMiniMap joins them in order
     * and closes the loop back to the first pair.
     */
    public static short[] miniMapPoints = null;
    /**
     * Size of the mini-map, used by drawRaceScreen to place it against the bottom-right corner of
     * the screen.
     */
    public static short miniMapWidth = 0;
    public static short miniMapHeight = 0;
    public static short[] sortedRecords = null;
    public static short[] zoneList = null;
    /**
     * Inclusive index range walked by filterObjects. buildObjectList sets firstRecordIndex from
     * the far bound, camera + 360 + cullMargin, and lastRecordIndex from the near bound, camera -
     * cullMargin.
     */
    public static int firstRecordIndex;
    public static int lastRecordIndex;
    /**
     * One tile-id layout per zone kind, indexed first by the zone record's first short and then by
     * column + tileColumns[kind] * row.
     */
    public static int[][] tileIndexTable = null;
    /**
     * Width in tiles of each zone layout, the row stride tileAt multiplies by.
     */
    public static short[] tileColumns = null;
    public static short[] tileWidths = null;
    public static short[] tileHeights = null;
    /**
     * Camera top-left in world pixels; objects and the map buffer are drawn at world position
     * minus these.
     */
    public static short scrollX;
    public static short scrollY;
    /** The camera's offset inside its tile, 0 to tileSize; Car keeps it in step with the scroll. */
    public static short offsetX;
    public static short offsetY;
    /** Closed loops of (x, y) pairs in world pixels, read from the map. */
    public static short[] pathPoints;
    public static short[] racingLine;
    public static short[] alternateLine;
    /** Gates as records of five: x1, y1, x2, y2, flag; gate 0 is the start and finish line. */
    public static short[] checkpoints;
    /** How far below the view wall objects are still tested. */
    public static short viewExtent;
    /**
     * World tile column and row of the buffer's top-left slot as the scroll methods count it; each
     * scroll step adds or subtracts one.
     */
    public static short cameraTileX = 0;
    public static short cameraTileY = 0;
    public static short spanX;
    public static short spanY;
    /**
     * Map buffer size in tiles, both set to 26 by createMapBuffer; the scroll methods iterate a
     * full edge of this many tiles.
     */
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    /**
     * Mutable off-screen image of the tiles around the camera, created in createMapBuffer and
     * written by redrawMap and the scroll methods through its own Graphics.
     */
    public static Image mapBuffer;
    /**
     * 26 * 16 = 416 pixels each way, with 676 tiles in all; the buffer is 56 pixels wider and
     * taller than the 360-pixel view.
     */
    public static short mapPixelWidth;
    public static short mapPixelHeight;
    public static short mapTileCount;
    /**
     * Seam of the ring buffer in buffer pixels, the slot holding the top-left world tile. It stays
     * a multiple of tileSize from 0 to 400, and redrawMap resets it to 208.
     */
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    /**
     * State of the 20 speed lines, created by initParticles: positions in screen pixels and a grey
     * level per line, with particleAngle as the drift direction fed to Trig.
     */
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleShade;
    public static int particleAngle;
    /**
     * True while one of the four mini-game maps is loaded, and set false when a race map loads in
     * loadResource type 4.
     */
    public static boolean miniGameMap;
    /**
     * Widths and heights of the drag-race backdrop images, recorded as they load in loadResource
     * type 1; roadHeight also positions the fence and the mini-game bike.
     */
    public static int skyTileWidth;
    public static int cloudBigWidth;
    public static int cloudSmallWidth;
    public static int fenceWidth;
    public static int roadWidth;
    public static int roadHeight;
    public static int mountainWidth;
    public static int mountainHeight;
    /**
     * Copies per row for the drag-race layers, each 360 / width + 1: a 100-pixel image gives 4
     * copies spanning 400 pixels, so a row shifted right by up to one width still covers the
     * screen once drawDragRaceScreen adds its extra copy on the left.
     */
    public static int skyTileCount;
    public static int fenceTileCount;
    public static int roadTileCount;
    public static int mountainTileCount;
    /**
     * Height of font 0 alone and of font 2 alone, without spacing; screens use them as vertical
     * steps.
     */
    public static int menuFontAscent;
    public static int smallFontLeading;
    /**
     * Size of frame 0 of the money animation, the width padded by 4 so the entry text placed after
     * the icon in paintMenu has a gap.
     */
    public static int moneyIconWidth;
    public static int moneyIconHeight;
    public static int logoHeight;
    public static int arrowHeight;
    public static int arrowWidth;
    /**
     * Index of the first menu entry shown. paintMenu and drawCupMenu clamp it so a full page is
     * shown: with 10 entries, 6 visible and scrollIndex 7, it becomes 10 - 6 = 4.
     */
    public static int scrollIndex;
    /**
     * Entries drawn on the current menu page, maxVisibleRows or fewer when the menu is shorter;
     * paintScrollArrows reads it after paintMenu sets it.
     */
    public static int visibleCount;
    /**
     * Space left for menu rows after the logo, five text lines and two arrow rows, set by
     * loadResource type 3.
     */
    public static int menuAreaHeight;
    /**
     * Shared popup rectangle for the race menu and confirmations: 312 pixels wide from x 24, so it
     * is centred on x 180.
     */
    public static int panelX = 24;
    public static int panelY = 60;
    public static int panelWidth = 312;
    public static int panelHeight = 225;
    /**
     * Title and body for drawTextScreen; both must be non-null when it runs, and an empty title is
     * skipped.
     */
    public static String titleText;
    public static String bodyText;
    /**
     * Inner text rectangle for drawTextScreen.
     */
    public static int bodyX = 36;
    public static int bodyY = 90;
    public static int bodyWidth = 288;
    /**
     * Evaluated once at class load: 225 - (90 - 60) - 4 = 191, so the box ends at y 281, 4 pixels
     * above the panel's bottom edge at 285.
     */
    public static int bodyHeight = Track.panelHeight - (Track.bodyY - Track.panelY) - 4;
    /**
     * Scroll position handed to drawParagraph and replaced by its return value each frame, so
     * paragraph scrolling persists between frames; drawConfirmationPanel passes it too but does
     * not store the result.
     */
    public static int textScroll;
    /**
     * Highlighted row on the upgrades screen, 0 to 2; drawUpgradesScreen places its highlight at
     * 360 * (2 + selectorIndex) / 8 - 4, that is y 86, 131 or 176.
     */
    public static int selectorIndex;
    /**
     * x of the image slid in by drawChampionshipScreen. Each frame moves it a sixth of the way to
     * 180 with integer division, so from 360 it goes 330, 305, 285 and comes to rest at 185, where
     * (185 - 180) / 6 is 0.
     */
    public static int slideX = 360;
    /**
     * drawRaceSettings eases this the same way from its default of 0, through 30 and 55, and it
     * comes to rest at 175, where -5 / 6 is 0.
     */
    public static int settingsSlideX;
    /**
     * Height of the header strips in the score tables; each table's column headings sit on the
     * rule at 60 + 3 * rowPitch.
     */
    private static int rowPitch = 14;
    /**
     * Height of popup.png, set when PNG 18 loads. drawPanel cuts the image into cells popupHeight
     * / 2 square, and panel text and labels are inset by fractions of it.
     */
    private static int popupHeight;
    /**
     * Scroll positions of the controls and about pages, each passed to drawParagraph and replaced
     * by its result.
     */
    public static int controlsScroll;
    public static int aboutScroll;
    /**
     * Menu rows that fit in menuAreaHeight, set by loadResource type 3 and used as the page size
     * by paintMenu and drawCupMenu.
     */
    public static int maxVisibleRows;
    private static int mapPreviewWidth;
    private static int mapPreviewHeight;
    private static int helmetWidth;
    /**
     * Holds the widest frame width of scoreboard animation 0; drawStatusBar uses it as the clip
     * height and halves it for the x of the time.
     */
    private static int scoreBoardHeight;
    /**
     * Tallest frame height of scoreboard animation 0; drawStatusBar places its numbers at a third
     * of it.
     */
    private static int scoreBoardLineY;
    private static int velocimeterWidth;
    private static int velocimeterHeight;
    /**
     * Size of frame 6 of motos set 0, recorded when LQA 0 loads.
     */
    public static int motoFrameWidth;
    public static int motoFrameHeight;
    public static BitmapFont smallFont;
    public static BitmapFont menuFont;
    /**
     * Ranking fetched once per finish window, as string triples; drawRaceMessages reuses it until
     * Car.lastTick changes.
     */
    private static String[] rankingEntries;
    /**
     * The lastTick value rankingEntries was fetched for; starting at -1 makes the first finish
     * window fetch unless lastTick itself is -1.
     */
    static int rankingTick = -1;

    /**
     * The constructor must run before any PNG or font is loaded, since those loads go through
     * loader. The owner is kept for startGame and for the screen size used in drawPortraitNotice.
     */
    public Track(Game owner) {
        game = owner;
        loader = new ResourceLoader();
    }

    /**
     * Loads or prepares one resource. type picks the table: 0 animations, 1 images, 2 fonts, 3
     * derived menu layout, 4 map and game actions. For types 0 to 2 a filled slot turns resource
     * into -1 so the inner switch returns early, which makes repeated loads cheap. The slot is
     * read before the switch, so a number beyond the table, such as PNG 30 against 25 slots,
     * throws ArrayIndexOutOfBoundsException rather than reaching the default branch. Any other
     * type does nothing.
     */
    public static void loadResource(byte resource, byte type) {
        System.out.println("   Load resource res=" + resource + " type=" + type);
        switch (type) {
            case 0:
                if (lqaResources[resource] != null) {
                    System.out.println("     RES_CACHE: LQA resource number " + resource + " already loaded");
                    resource = -1;
                }
                switch (resource) {
                    case -1:
                        return;
                    case 0:
                        // Set 0 of motos.lqa; the moto frame size is taken from frame 6 of it.
                        lqaResources[resource] = new FrameAnimation(Trig.openResource("/motos.lqa"), 0);
                        motoFrameWidth = lqaResources[0].getWidth(6);
                        motoFrameHeight = lqaResources[0].getHeight(6);
                        return;
                    case 1:
                        // Request 1 fills slots 3, 2 and 1 in one go, but the cache check tests
                        // only slot 1, and requests 2 or 3 have no case of their own and reach the
                        // default branch.
                        lqaResources[3] = new FrameAnimation(Trig.openResource("/motos.lqa"), 3);
                        lqaResources[2] = new FrameAnimation(Trig.openResource("/motos.lqa"), 2);
                        lqaResources[1] = new FrameAnimation(Trig.openResource("/motos.lqa"), 1);
                        return;
                    case 4:
                        lqaResources[resource] = new FrameAnimation(Trig.openResource("/objetos.lqa"));
                        return;
                    case 5:
                        lqaResources[resource] = new FrameAnimation(Trig.openResource("/sombras_objetos.lqa"));
                        return;
                    case 6:
                        lqaResources[resource] = new FrameAnimation(Trig.openResource("/rollover.lqa"));
                        return;
                    case 7:
                        lqaResources[resource] = new FrameAnimation(Trig.openResource("/arrows.lqa"));
                        // Arrow cells are the widest and tallest frames of animation 2 plus 2
                        // pixels; drawSetupSelector offsets the left arrow by half of arrowWidth.
                        arrowWidth = lqaResources[7].maxWidth(2) + 2;
                        arrowHeight = lqaResources[7].maxHeight(2) + 2;
                        return;
                    case 8:
                        lqaResources[resource] = new FrameAnimation(Trig.openResource("/scoreBoard.lqa"));
                        scoreBoardHeight = lqaResources[8].maxWidth(0);
                        scoreBoardLineY = lqaResources[8].maxHeight(0);
                        return;
                    case 9:
                        lqaResources[resource] = new FrameAnimation(Trig.openResource("/mapas.lqa"));
                        mapPreviewWidth = lqaResources[9].maxWidth(1);
                        mapPreviewHeight = lqaResources[9].maxHeight(1);
                        return;
                    case 10:
                        lqaResources[resource] = new FrameAnimation(Trig.openResource("/moto_minijuegos.lqa"));
                        // The bike's ground line comes from the road image, so PNG 13 must load
                        // before LQA 10; otherwise roadHeight is still 0 and the bike stands at
                        // 288.
                        Game.bikeY = 288 - roadHeight;
                        return;
                    case 11:
                        lqaResources[resource] = new FrameAnimation(Trig.openResource("/casco.lqa"));
                        helmetWidth = lqaResources[11].maxWidth(0);
                        return;
                    case 12:
                        lqaResources[resource] = new FrameAnimation(Trig.openResource("/introChamphionship.lqa"));
                        return;
                    case 13:
                        lqaResources[resource] = new FrameAnimation(Trig.openResource("/rueda_roja.lqa"));
                        return;
                    case 14:
                        lqaResources[resource] = new FrameAnimation(Trig.openResource("/money.lqa"));
                        moneyIconWidth = lqaResources[14].getWidth(0) + 4;
                        moneyIconHeight = lqaResources[14].getHeight(0);
                        return;
                    default:
                        System.out.println("ERRROR: Can't load LQA resource number " + resource);
                        return;
                }
            case 1:
                if (pngImages[resource] != null) {
                    System.out.println("      RES_CACHE: PNG resource number " + resource + " already loaded");
                    resource = -1;
                }
                switch (resource) {
                    case -1:
                        return;
                    case 0:
                        pngImages[resource] = loader.loadImage("splash.png");
                        return;
                    case 1:
                        pngImages[resource] = loader.loadImage("cover.png");
                        return;
                    case 2:
                        pngImages[resource] = loader.loadImage("mockup.png");
                        return;
                    case 3:
                        pngImages[resource] = loader.loadImage("menu_bg.png");
                        return;
                    case 4:
                        pngImages[resource] = loader.loadImage("menu_bg2.png");
                        return;
                    case 5:
                        pngImages[resource] = loader.loadImage("menu_bg3.png");
                        return;
                    case 6:
                        pngImages[resource] = loader.loadImage("logo.png");
                        logoHeight = pngImages[resource].getHeight();
                        return;
                    case 8:
                        pngImages[resource] = loader.loadImage("velocimeter.png");
                        velocimeterWidth = pngImages[8].getWidth();
                        velocimeterHeight = pngImages[8].getHeight();
                        return;
                    case 9:
                        pngImages[resource] = loader.loadImage("sky.png");
                        skyTileWidth = pngImages[9].getWidth();
                        pngImages[9].getHeight();
                        // Sky copies are laid from x 0 and never shifted, unlike the layers below;
                        // skyY puts their top at 72.
                        skyTileCount = 360 / skyTileWidth + 1;
                        Game.skyY = 72;
                        return;
                    case 10:
                        pngImages[10] = loader.loadImage("cloud_big.png");
                        cloudBigWidth = pngImages[10].getWidth();
                        pngImages[10].getHeight();
                        // Both clouds share a top line of 90; only their x positions, held in
                        // Game, differ.
                        Game.bigCloudY = 90;
                        return;
                    case 11:
                        pngImages[11] = loader.loadImage("cloud_small.png");
                        cloudSmallWidth = pngImages[11].getWidth();
                        pngImages[11].getHeight();
                        Game.cloudOffsetY = 90;
                        return;
                    case 12:
                        pngImages[12] = loader.loadImage("fence.png");
                        fenceWidth = pngImages[12].getWidth();
                        pngImages[12].getHeight();
                        fenceTileCount = 360 / fenceWidth + 1;
                        // The fence is drawn bottom-anchored at 288 - roadHeight, the top of the
                        // road, which is itself bottom-anchored at 288; PNG 13 therefore has to
                        // load before PNG 12.
                        Game.fenceOffsetY = 288 - roadHeight;
                        return;
                    case 13:
                        pngImages[13] = loader.loadImage("road.png");
                        roadWidth = pngImages[13].getWidth();
                        roadHeight = pngImages[13].getHeight();
                        roadTileCount = 360 / roadWidth + 1;
                        // Road copies are anchored by their bottom edge at 288, leaving the band
                        // from 288 to 360 below them.
                        Game.roadOffsetY = 288;
                        return;
                    case 14:
                        pngImages[14] = loader.loadImage("mountain.png");
                        mountainWidth = pngImages[14].getWidth();
                        mountainHeight = pngImages[14].getHeight();
                        mountainTileCount = 360 / mountainWidth + 1;
                        // The mountain row's bottom sits 4 pixels above the road baseline of 288:
                        // drawDragRaceScreen anchors these rows by their bottom edge.
                        Game.mountainOffsetY = 288 - 4;
                        return;
                    case 16:
                        pngImages[resource] = loader.loadImage("selector.png");
                        return;
                    case 17:
                        pngImages[resource] = loader.loadImage("moto.png");
                        return;
                    case 18:
                        pngImages[resource] = loader.loadImage("popup.png");
                        // popupHeight sets the cell size of every panel drawn by drawPanel, so PNG
                        // 18 must load before any panel is drawn; while it is 0 drawPanel's cell
                        // count divides by zero.
                        popupHeight = pngImages[resource].getHeight();
                        return;
                    case 19:
                        pngImages[resource] = loader.loadImage("moto4.png");
                        return;
                    case 20:
                        pngImages[20] = loader.loadImage("endChamphionship.png");
                        return;
                    case 21:
                        pngImages[resource] = loader.loadImage("flagsEndGame.png");
                        return;
                    case 22:
                        pngImages[resource] = loader.loadImage("trophyPopup.png");
                        return;
                    case 23:
                        pngImages[23] = loader.loadImage("copa.png");
                        return;
                    case 24:
                        pngImages[resource] = loader.loadImage("arrow_enhance.png");
                        return;
                    default:
                        System.out.println("ERRROR: Can't load PNG resource number " + resource);
                        return;
                }
            case 2:
                if (fonts[resource] != null) {
                    System.out.println("      RES_CACHE: SSF resource number " + resource + " already loaded");
                    resource = -1;
                }
                switch (resource) {
                    case -1:
                        return;
                    case 0:
                        // Font 0 alone is built with an extra int table; the other fonts pass
                        // null.
                        fonts[resource] = new BitmapFont(loader.openStream("fontMenu.ssf"), new int[][]{{33539398}, {32571295}});
                        // lineHeight and menuFontAscent come from this font, and much of the menu
                        // layout, including loadResource type 3, needs them.
                        lineHeight = fonts[0].height + fonts[0].spacing;
                        menuFontAscent = fonts[0].height;
                        return;
                    case 1:
                        fonts[resource] = new BitmapFont(loader.openStream("fontMenu2.ssf"), null);
                        // menuFont and smallFont are aliases for slots 1 and 3 set at load;
                        // unloadResource clears only the slot, so the alias keeps referring to the
                        // old font.
                        menuFont = fonts[1];
                        return;
                    case 2:
                        fonts[resource] = new BitmapFont(loader.openStream("fontSmall.ssf"), null);
                        smallLineHeight = fonts[2].height + fonts[2].spacing;
                        smallFontLeading = fonts[2].height;
                        return;
                    case 3:
                        fonts[resource] = new BitmapFont(loader.openStream("fontSmall2.ssf"), null);
                        smallFont = fonts[3];
                        return;
                    case 4:
                        fonts[resource] = new BitmapFont(loader.openStream("fontNumbersBig.ssf"), null);
                        return;
                    case 5:
                        fonts[resource] = new BitmapFont(loader.openStream("fontNumbersSmall.ssf"), null);
                        return;
                    default:
                        System.out.println("ERRROR: Can't load SSF resource number " + resource);
                        return;
                }
            case 3:
                // Type 3 derives menu layout from resources already loaded: PNG 6, font 0, LQA 6
                // and LQA 7 must come first. For example a 60-pixel logo, lineHeight 20 and
                // arrowHeight 12 leave 360 - 60 - 100 - 24 = 176 pixels; with a 24-pixel cursor
                // frame and spacing 2 that is 176 / 22 = 8 rows.
                switch (resource) {
                    case -1:
                        return;
                    case 0:
                        menuAreaHeight = 360 - logoHeight - lineHeight * 5 - arrowHeight * 2;
                        maxVisibleRows = menuAreaHeight / (lqaResources[6].maxHeight(0) - fonts[0].spacing);
                        return;
                    default:
                        System.out.println("ERRROR: Can't load SSF resource number " + resource);
                        return;
                }
            case 4:
                // Type 4 cases 0 to 2 return straight away; cases 3 to 6 load a mini-game map with
                // no rivals and then leave the switch for Game.initRace and buildObjectList. Any
                // other number does nothing.
                switch (resource) {
                    case 0:
                        miniGameMap = false;
                        // mapIds is indexed here even for a single race, so it has to accept the
                        // current trackIndex and mapColumn in that case too.
                        System.out.println("------------>CARGANDO MAPA " + Game.mapIds[Game.trackIndex][Game.mapColumn]);
                        // In a tournament the map comes from mapIds by the cup's race; a single race
                        // uses the selected track instead.
                        if (Game.tournament) {
                            Game.loadMap("mapa" + Game.mapIds[Game.trackIndex][Game.mapColumn] + ".lev");
                        } else {
                            Game.loadMap("mapa" + Game.selections[Game.trackRow] + ".lev");
                        }
                        // Unlike the mini-game maps, a race map is followed only by
                        // Game.onMapLoaded; initRace and buildObjectList are not called from this
                        // case.
                        Game.onMapLoaded();
                        return;
                    case 1:
                        game.startGame();
                        return;
                    case 2:
                        // Builds the map buffer and fills it through redrawMap, which reads tiles
                        // around scrollX and scrollY, so the map and camera must already be set
                        // when this request runs.
                        createMapBuffer();
                        return;
                    case 3:
                        miniGameMap = true;
                        // With kartCount 0 the mini-map, status bar rank and drawObjects skip all
                        // rival handling.
                        Game.kartCount = 0;
                        Game.loadMap("mapaAceleracion.lev");
                        break;
                    case 4:
                        miniGameMap = true;
                        Game.kartCount = 0;
                        Game.loadMap("mapaFrenada.lev");
                        break;
                    case 5:
                        miniGameMap = true;
                        Game.kartCount = 0;
                        Game.loadMap("mapaZigZag.lev");
                        break;
                    case 6:
                        miniGameMap = true;
                        Game.kartCount = 0;
                        Game.loadMap("mapaMiniCircuit.lev");
                        break;
                    default:
                        return;
                }
                // buildObjectList runs after initRace, so the object window is taken from the
                // scroll position as initRace leaves it.
                Game.initRace();
                buildObjectList();
                break;
            default:
                break;
        }
    }

    /**
     * Drops one cached animation, image or font so the next loadResource call for it reloads;
     * layout values derived at load, such as lineHeight or arrowWidth, keep their old values.
     * Types other than 0 to 2 are ignored, and an index beyond the table throws.
     */
    public static void unloadResource(byte resource, byte type) {
        Object[] cache;
        switch (type) {
            case 0:
                cache = lqaResources;
                break;
            case 1:
                cache = pngImages;
                break;
            case 2:
                cache = fonts;
                break;
            default:
                return;
        }
        cache[resource] = null;
    }

    /**
     * May return null until font 0 loads; drawPauseScreen and drawProgressBar test for that before
     * drawing text.
     */
    private static BitmapFont getDefaultFont() {
        return fonts[0];
    }

    /**
     * Launch mini-game screen. Over the shared field it shows the countdown in state 40, the
     * timing graph in state 41 or during the first 2 seconds after Game.introStart, and the
     * verdict with a back key in state 42. The branches are tried in that order and only one
     * draws; the countdown and graph also need Game.running.
     */
    public static void drawLaunchScreen(Graphics graphics) {
        drawMiniGameField(graphics);
        if (Game.state == 40 && Game.running) {
            drawRaceMessages(graphics);
            return;
        }
        // The 2000 ms window keeps the graph up in any state but 40 until 2 seconds after
        // introStart.
        if (Game.running && (Game.state == 41 || System.currentTimeMillis() < Game.introStart + 2000L)) {
            graphics.setClip(270, Game.graphY - 3, 60, Game.graphBottom + 3);
            int blue = 0;
            // The graph is stacked downward from graphY + 1 in 2-pixel stripes: a blue ramp 2 *
            // barStep + barGap tall, a band where green rises, a solid band 2 * barStep tall, a
            // band where green falls, then a fading blue tail to graphBottom. Each stripe moves
            // its channel by 10, clamped to 0..255.
            int rampLength = Game.barStep * 2 + Game.barGap;
            int rampStart;
            for (int y = rampStart = Game.graphY + 1; y < rampStart + rampLength; y += 2) {
                graphics.setColor(0, 0, blue);
                graphics.fillRect(271, y, 49, 2);
                if ((blue += 10) > 255) {
                    blue = 255;
                }
            }
            // Example: with barStep 20 and barGap 10 the blue ramp is 50 pixels, 25 stripes; the
            // rise is 10 stripes and leaves green at 100 for the solid band, which starts 70
            // pixels down; the fall band starts 110 pixels down and brings green back to 0.
            int green = 0;
            int riseLength = Game.barStep;
            int riseStart;
            for (int y = riseStart = Game.graphY + 1 + Game.barStep * 2 + Game.barGap; y < riseStart + riseLength; y += 2) {
                graphics.setColor(0, green, 255);
                graphics.fillRect(271, y, 49, 2);
                if ((green += 10) > 255) {
                    green = 255;
                }
            }
            // green keeps the value the rise loop ended on, so the solid band matches the end of
            // the rise and the fall starts from it.
            graphics.setColor(0, green, 255);
            graphics.fillRect(271, Game.graphY + 1 + Game.barStep * 3 + Game.barGap, 49, Game.barStep * 2);
            int fallLength = Game.barStep;
            int fallStart;
            for (int y = fallStart = Game.graphY + 1 + Game.barStep * 5 + Game.barGap; y < fallStart + fallLength; y += 2) {
                graphics.setColor(0, green, 255);
                graphics.fillRect(271, y, 49, 2);
                if ((green -= 10) < 0) {
                    green = 0;
                }
            }
            int tailBlue = 255;
            for (int y = Game.graphY + 1 + Game.barStep * 6 + Game.barGap; y < Game.graphBottom; y += 2) {
                graphics.setColor(0, 0, tailBlue);
                graphics.fillRect(271, y, 49, 2);
                if ((tailBlue -= 10) < 0) {
                    tailBlue = 0;
                }
            }
            // Outline of the graph, then the needle at Game.needleY: two short end ticks 6 pixels
            // tall and a 1-pixel line across the full width.
            graphics.setColor(0);
            graphics.drawRect(270, Game.graphY, 50, Game.graphHeight);
            graphics.setColor(0);
            graphics.drawRect(270, Game.needleY - 3, 1, 6);
            graphics.drawRect(319, Game.needleY - 3, 1, 6);
            graphics.fillRect(270, Game.needleY, 50, 1);
            // Rating text 67, 76 or 77 for launchRating 0, 1 or 2; any other rating draws nothing.
            if (Game.showRating) {
                switch (Game.launchRating) {
                    case 0:
                        getDefaultFont().draw(graphics, Game.texts[67].toCharArray(), 345, 180, 10);
                        break;
                    case 1:
                        getDefaultFont().draw(graphics, Game.texts[76].toCharArray(), 345, 180, 10);
                        break;
                    case 2:
                        getDefaultFont().draw(graphics, Game.texts[77].toCharArray(), 345, 180, 10);
                        break;
                    default:
                        break;
                }
            }
            // After the first 2 seconds the hint text 164 sits in the bottom-left corner, or
            // bottom-right when Settings.mirrored is set.
            if (System.currentTimeMillis() > Game.introStart + 2000L && Game.running) {
                if (!Settings.mirrored) {
                    smallFont.draw(graphics, Game.texts[164].toCharArray(), 4, 360, 36);
                    return;
                }
                smallFont.draw(graphics, Game.texts[164].toCharArray(), 356, 360, 40);
            }
            return;
        }
        // Result state: a tournament shows text 65 with the points; otherwise launchScore 0 or 5
        // picks text 33, 10 picks 32 and 15 picks 31, and other scores show no verdict.
        if (Game.state == 42) {
            if (Game.tournament) {
                getDefaultFont().draw(graphics, (Game.texts[65] + " : " + Game.launchScore).toCharArray(), 180, 180,
                        anchorCenter);
            } else {
                switch (Game.launchScore) {
                    case 0:
                        getDefaultFont().drawFitted(graphics, Game.texts[33].toCharArray(), 2, 180, 356,
                                lineHeight * 3, anchorCenter, 0, 3);
                        break;
                    case 5:
                        getDefaultFont().drawFitted(graphics, Game.texts[33].toCharArray(), 2, 180, 356,
                                lineHeight * 3, anchorCenter, 0, 3);
                        break;
                    case 10:
                        getDefaultFont().drawFitted(graphics, Game.texts[32].toCharArray(), 2, 180, 356,
                                lineHeight * 3, anchorCenter, 0, 3);
                        break;
                    case 15:
                        getDefaultFont().drawFitted(graphics, Game.texts[31].toCharArray(), 2, 180, 356,
                                lineHeight * 3, anchorCenter, 0, 3);
                        break;
                    default:
                        break;
                }
            }
            paintSoftKeys(graphics, Game.texts[35], "");
        }
    }

    /**
     * Braking mini-game: countdown in state 43, running view in 44 with the distance still to go,
     * the verdict in 45 and the score in 46; other states stop after the field and status bar.
     */
    public static void drawBrakingScreen(Graphics graphics) {
        drawMiniGameField(graphics);
        drawStatusBar(graphics);
        if (Game.state == 43 && Game.running) {
            drawRaceMessages(graphics);
            return;
        }
        if (Game.state == 44 && Game.running) {
            // The distance label is 400 - 10 * checkpointIndex for indices 5, 10 and so on up to
            // 40: index 15 shows 250 and 40 shows 0. Indices between these steps show no label.
            switch (Game.car.checkpointIndex) {
                case 5:
                    getDefaultFont().draw(graphics, ("350 " + Game.texts[78] + ".").toCharArray(), 180, 180, anchorCenter);
                    break;
                case 10:
                    getDefaultFont().draw(graphics, ("300 " + Game.texts[78] + ".").toCharArray(), 180, 180, anchorCenter);
                    break;
                case 15:
                    getDefaultFont().draw(graphics, ("250 " + Game.texts[78] + ".").toCharArray(), 180, 180, anchorCenter);
                    break;
                case 20:
                    getDefaultFont().draw(graphics, ("200 " + Game.texts[78] + ".").toCharArray(), 180, 180, anchorCenter);
                    break;
                case 25:
                    getDefaultFont().draw(graphics, ("150 " + Game.texts[78] + ".").toCharArray(), 180, 180, anchorCenter);
                    break;
                case 30:
                    getDefaultFont().draw(graphics, ("100 " + Game.texts[78] + ".").toCharArray(), 180, 180, anchorCenter);
                    break;
                case 35:
                    getDefaultFont().draw(graphics, ("50 " + Game.texts[78] + ".").toCharArray(), 180, 180, anchorCenter);
                    break;
                case 40:
                    getDefaultFont().draw(graphics, ("0 " + Game.texts[78] + ".").toCharArray(), 180, 180, anchorCenter);
                    break;
                default:
                    break;
            }
            // The gauge sits 15 pixels above the bottom normally and 5 when mirrored, while the
            // hint moves between the two lower corners.
            if (!Settings.mirrored) {
                paintSpeedGauge(graphics, 5, 360 - velocimeterHeight - 15);
                smallFont.draw(graphics, Game.texts[164].toCharArray(), 4, 360, 36);
                return;
            }
            paintSpeedGauge(graphics, 5, 360 - velocimeterHeight - 5);
            smallFont.draw(graphics, Game.texts[164].toCharArray(), 356, 360, 40);
            return;
        }
        int labelIndex;
        if (Game.state == 45) {
            // Any energy left means the verdict is text 79. At zero energy, checkpointIndex 45
            // shows text 77, 40 or 50 shows text 76, and every other index shows text 67.
            if (Game.car.energy != 0) {
                getDefaultFont().draw(graphics, Game.texts[79].toCharArray(), 180, 180, anchorCenter);
            } else if (Game.car.checkpointIndex == 45) {
                getDefaultFont().draw(graphics, Game.texts[77].toCharArray(), 180, 180, anchorCenter);
            } else if (Game.car.checkpointIndex != 40 && Game.car.checkpointIndex != 50) {
                getDefaultFont().draw(graphics, Game.texts[67].toCharArray(), 180, 180, anchorCenter);
            } else {
                getDefaultFont().draw(graphics, Game.texts[76].toCharArray(), 180, 180, anchorCenter);
            }
            // labelIndex picks the left soft key: text 28 after the verdict and text 35 after the
            // score.
            labelIndex = 28;
        } else {
            if (Game.state != 46) {
                return;
            }
            if (Game.tournament) {
                getDefaultFont().draw(graphics, (Game.texts[65] + " : " + Game.brakingScore).toCharArray(), 180, 180,
                        anchorCenter);
            } else if (Game.brakingScore > 10) {
                getDefaultFont().drawFitted(graphics, Game.texts[31].toCharArray(), 2, 180, 356, lineHeight * 3,
                        anchorCenter, 0, 3);
            } else if (Game.brakingScore > 5) {
                getDefaultFont().drawFitted(graphics, Game.texts[32].toCharArray(), 2, 180, 356, lineHeight * 3,
                        anchorCenter, 0, 3);
            } else {
                getDefaultFont().drawFitted(graphics, Game.texts[33].toCharArray(), 2, 180, 356, lineHeight * 3,
                        anchorCenter, 0, 3);
            }
            labelIndex = 35;
        }
        paintSoftKeys(graphics, Game.texts[labelIndex], "");
    }

    /**
     * Drag-race mini-game, drawn without the tile map: a black background, then back to front the
     * sky, two clouds, mountains, fence and road, then the bike at x 180 and the state's overlay.
     */
    public static void drawDragRaceScreen(Graphics graphics) {
        setFullClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
        for (int tile = 0; tile < skyTileCount; tile++) {
            graphics.drawImage(pngImages[9], skyTileWidth * tile, Game.skyY, anchorTopLeft);
        }
        graphics.drawImage(pngImages[10], Game.bigCloudX, Game.bigCloudY, anchorTopLeft);
        graphics.drawImage(pngImages[11], Game.cloudOffsetX, Game.cloudOffsetY, anchorTopLeft);
        // Mountain, fence and road rows are drawn bottom-anchored from their offset, plus one copy
        // a full width to the left while the offset is positive. With a 120-pixel image and offset
        // 30 the copies start at 30, 150, 270 and 390, and the extra one at -90 fills 0 to 30.
        for (int tile = 0; tile < mountainTileCount; tile++) {
            graphics.drawImage(pngImages[14], mountainWidth * tile + Game.mountainOffsetX, Game.mountainOffsetY, 36);
        }
        if (Game.mountainOffsetX > 0) {
            graphics.drawImage(pngImages[14], -mountainWidth + Game.mountainOffsetX, Game.mountainOffsetY, 36);
        }
        for (int tile = 0; tile < fenceTileCount; tile++) {
            graphics.drawImage(pngImages[12], fenceWidth * tile + Game.fenceOffsetX, Game.fenceOffsetY, 36);
        }
        if (Game.fenceOffsetX > 0) {
            graphics.drawImage(pngImages[12], -fenceWidth + Game.fenceOffsetX, Game.fenceOffsetY, 36);
        }
        for (int tile = 0; tile < roadTileCount; tile++) {
            graphics.drawImage(pngImages[13], roadWidth * tile + Game.roadOffsetX, Game.roadOffsetY, 36);
        }
        if (Game.roadOffsetX > 0) {
            graphics.drawImage(pngImages[13], -roadWidth + Game.roadOffsetX, Game.roadOffsetY, 36);
        }
        // Before the start the bike shows frame 0; after a good shift it plays animation 0 timed
        // from goodShiftStart, otherwise it holds the frame Game.bikeShape.
        if (Game.state == 47) {
            lqaResources[10].drawShape(graphics, 0, 180, Game.bikeY);
        } else if (!Game.goodShift) {
            lqaResources[10].drawShape(graphics, Game.bikeShape, 180, Game.bikeY);
        } else {
            lqaResources[10].drawAtTime(graphics, 0, Game.animTime - Game.goodShiftStart, 180, Game.bikeY, false);
        }
        if (Game.state == 47 && Game.running) {
            drawRaceMessages(graphics);
            return;
        }
        if (Game.state == 48 && Game.running) {
            // While racing, raceTime is shown as minutes and seconds through formatTime.
            getDefaultFont().draw(graphics, formatTime(Game.raceTime).toCharArray(), 180, 2, anchorTopCenter);
            if (!Settings.mirrored) {
                smallFont.draw(graphics, Game.texts[164].toCharArray(), 4, 360, 36);
                return;
            }
            smallFont.draw(graphics, Game.texts[164].toCharArray(), 356, 360, 40);
            return;
        }
        int labelIndex;
        if (Game.state == 49) {
            // State 49 shows pass or fail text; state 50 shows the score, bucketed like the launch
            // game: 0 or 5 give text 33, 10 gives 32, 15 gives 31.
            if (Game.miniGamePassed) {
                getDefaultFont().draw(graphics, Game.texts[80].toCharArray(), 180, 180, anchorCenter);
            } else {
                getDefaultFont().draw(graphics, Game.texts[81].toCharArray(), 180, 180, anchorCenter);
            }
            labelIndex = 28;
        } else {
            if (Game.state != 50) {
                return;
            }
            if (Game.tournament) {
                getDefaultFont().draw(graphics, (Game.texts[65] + " : " + Game.dragScore).toCharArray(), 180, 180, anchorCenter);
            } else {
                switch (Game.dragScore) {
                    case 0:
                    case 5:
                        getDefaultFont().drawFitted(graphics, Game.texts[33].toCharArray(), 2, 180, 356,
                                lineHeight * 3, anchorCenter, 0, 3);
                        break;
                    case 10:
                        getDefaultFont().drawFitted(graphics, Game.texts[32].toCharArray(), 2, 180, 356,
                                lineHeight * 3, anchorCenter, 0, 3);
                        break;
                    case 15:
                        getDefaultFont().drawFitted(graphics, Game.texts[31].toCharArray(), 2, 180, 356,
                                lineHeight * 3, anchorCenter, 0, 3);
                        break;
                    default:
                        break;
                }
            }
            labelIndex = 35;
        }
        paintSoftKeys(graphics, Game.texts[labelIndex], "");
    }

    /**
     * Zig-zag mini-game: states 51 to 54 follow the same pattern as the braking screen, countdown,
     * running with the gauge, verdict, then score.
     */
    public static void drawZigzagScreen(Graphics graphics) {
        drawMiniGameField(graphics);
        drawStatusBar(graphics);
        if (Game.state == 51 && Game.running) {
            drawRaceMessages(graphics);
            return;
        }
        if (Game.state == 52 && Game.running) {
            if (!Settings.mirrored) {
                paintSpeedGauge(graphics, 5, 360 - velocimeterHeight - 15);
                smallFont.draw(graphics, Game.texts[164].toCharArray(), 4, 360, 36);
                return;
            }
            paintSpeedGauge(graphics, 5, 360 - velocimeterHeight - 5);
            smallFont.draw(graphics, Game.texts[164].toCharArray(), 356, 360, 40);
            return;
        }
        int labelIndex;
        if (Game.state == 53) {
            // The run counts as passed only when the car's checkpointIndex has come back to 0 and
            // Game.gatePassed is set.
            if (Game.car.checkpointIndex == 0 && Game.gatePassed) {
                getDefaultFont().draw(graphics, Game.texts[80].toCharArray(), 180, 180, anchorCenter);
            } else {
                getDefaultFont().draw(graphics, Game.texts[81].toCharArray(), 180, 180, anchorCenter);
            }
            labelIndex = 28;
        } else {
            if (Game.state != 54) {
                return;
            }
            if (Game.tournament) {
                getDefaultFont().draw(graphics, (Game.texts[65] + " : " + Game.zigzagScore).toCharArray(), 180, 180,
                        anchorCenter);
            } else {
                switch (Game.zigzagScore) {
                    case 0:
                    case 5:
                        getDefaultFont().drawFitted(graphics, Game.texts[33].toCharArray(), 2, 180, 356,
                                lineHeight * 3, anchorCenter, 0, 3);
                        break;
                    case 10:
                        getDefaultFont().drawFitted(graphics, Game.texts[32].toCharArray(), 2, 180, 356,
                                lineHeight * 3, anchorCenter, 0, 3);
                        break;
                    case 15:
                        getDefaultFont().drawFitted(graphics, Game.texts[31].toCharArray(), 2, 180, 356,
                                lineHeight * 3, anchorCenter, 0, 3);
                        break;
                    default:
                        break;
                }
            }
            labelIndex = 35;
        }
        paintSoftKeys(graphics, Game.texts[labelIndex], "");
    }

    /**
     * Mini-circuit: countdown in 55, gauge and hint in 56, and in 57 either tournament points or a
     * lap count. The count shown is Car.lap - 1, so a car whose lap is 4 shows 3.
     */
    public static void drawMiniCircuitScreen(Graphics graphics) {
        drawMiniGameField(graphics);
        drawStatusBar(graphics);
        if (Game.state == 55 && Game.running) {
            drawRaceMessages(graphics);
            return;
        }
        if (Game.state == 56 && Game.running) {
            if (!Settings.mirrored) {
                paintSpeedGauge(graphics, 5, 360 - velocimeterHeight - 15);
                smallFont.draw(graphics, Game.texts[164].toCharArray(), 4, 360, 36);
                return;
            }
            paintSpeedGauge(graphics, 5, 360 - velocimeterHeight - 5);
            smallFont.draw(graphics, Game.texts[164].toCharArray(), 356, 360, 40);
            return;
        }
        if (Game.state == 57) {
            if (Game.tournament) {
                getDefaultFont().draw(graphics, (Game.texts[65] + " : " + Game.circuitScore).toCharArray(), 180, 180,
                        anchorCenter);
            } else {
                getDefaultFont().drawFitted(graphics,
                        (Game.texts[83] + " " + (Game.car.lap - 1) + " " + Game.texts[43]).toCharArray(), 2, 180, 356,
                        lineHeight * 3, anchorCenter, 0, 3);
            }
            paintSoftKeys(graphics, Game.texts[35], "");
        }
    }

    /**
     * Common background for the tile-based mini-games: white fill, the scrolling map, then
     * objects, car and rivals. The penalty text shows only in states 52 and 56, the running states
     * of zig-zag and mini-circuit.
     */
    private static void drawMiniGameField(Graphics graphics) {
        setFullClip(graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 360, 360);
        drawScrollingRoad(graphics);
        drawObjects(graphics);
        if ((Game.state == 56 || Game.state == 52) && Game.car.penalty != 0) {
            getDefaultFont().draw(graphics, Game.texts[196].toCharArray(), 180, 90, anchorCenter);
        }
    }

    /**
     * Main race view. Layers go map, objects with car and rivals, the wheel animation, optional
     * speed lines, the status bar, then gauge, hint and mini-map while racing, and the race
     * messages last so they cover everything.
     */
    public static void drawRaceScreen(Graphics graphics) {
        setFullClip(graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 360, 360);
        drawScrollingRoad(graphics);
        drawObjects(graphics);
        // The wheel animation beside the gauge appears only once Game.tick passes Car.graceTicks,
        // and not at the finish.
        if (Game.state != Game.FINISHED && Game.tick > Car.graceTicks) {
            lqaResources[13].drawAtTime(graphics, 0, Game.animTime, 10 + velocimeterWidth, 335, true);
        }
        if (Game.speedLinesOn) {
            drawSpeedLines(graphics);
        }
        drawStatusBar(graphics);
        if (Game.state != Game.FINISHED && Game.state != Game.COUNTDOWN) {
            if (!Settings.mirrored) {
                paintSpeedGauge(graphics, 5, 360 - velocimeterHeight - 15);
                // The hint is hidden whenever an overlay such as help, the race menu or a
                // confirmation is open, and while the car is crashed.
                if (Game.state != Game.RACE_HELP && Game.state != Game.CONFIRM_RESTART && Game.state != Game.CONFIRM_MENU
                        && Game.state != Game.CONFIRM_EXIT && Game.state != Game.RACE_MENU
                        && !Game.car.crashed) {
                    smallFont.draw(graphics, Game.texts[164].toCharArray(), 4, 360, 36);
                }
                // The mini-map is placed against the bottom-right corner, 5 pixels in normally and
                // 10 when mirrored.
                drawMiniMap(graphics, 360 - miniMapWidth - 5, 360 - miniMapHeight - 15);
            } else {
                paintSpeedGauge(graphics, 5, 360 - velocimeterHeight - 5);
                if (Game.state != Game.RACE_HELP && Game.state != Game.CONFIRM_RESTART && Game.state != Game.CONFIRM_MENU
                        && Game.state != Game.CONFIRM_EXIT && Game.state != Game.RACE_MENU
                        && !Game.car.crashed) {
                    smallFont.draw(graphics, Game.texts[164].toCharArray(), 356, 360, 40);
                }
                drawMiniMap(graphics, 360 - miniMapWidth - 10, 360 - miniMapHeight - 15);
            }
        } else if (Game.state == Game.FINISHED) {
            paintSoftKeys(graphics, Game.texts[35], "");
        }
        drawRaceMessages(graphics);
    }

    /**
     * Scatters the 20 speed lines over the screen and sets their drift angle to 250; it must run
     * before drawSpeedLines, which reads these arrays.
     */
    public static void initParticles() {
        particleX = new int[20];
        particleY = new int[20];
        particleShade = new int[20];
        for (int index = 0; index < 20; index++) {
            particleX[index] = Math.abs(Dice.range(0, 360));
            particleY[index] = Math.abs(Dice.range(0, 360));
            // Grey levels are 80 plus the absolute value of Dice.range(0, 155), so no line is
            // darker than 80.
            particleShade[index] = Math.abs(Dice.range(0, 155)) + 80;
        }
        particleAngle = 250;
    }

    /**
     * Moves each speed line one step along particleAngle and draws it as a short streak. The >> 10
     * treats Trig's results as fixed point with 1024 as one, so a step is about 10 pixels long.
     */
    private static void drawSpeedLines(Graphics graphics) {
        int stepX = Trig.cos(particleAngle) * 10 >> 10;
        int stepY = Trig.sin(particleAngle) * 10 >> 10;
        for (int index = 0; index < 20; index++) {
            particleX[index] = particleX[index] + stepX;
            particleY[index] = particleY[index] - stepY;
            // A line that leaves past the left or bottom edge restarts at y -10, just above the
            // screen, with x from the absolute value of Dice.range(0, 540), which can lie beyond
            // the right edge; the reset test expects lines to move left and down.
            if (particleX[index] <= -10 || particleY[index] >= 360) {
                particleX[index] = Math.abs(Dice.range(0, 540));
                particleY[index] = -10;
            }
        }
        // The streak runs back against the direction of motion: the step adds the cosine term and
        // subtracts the sine term, while the streak subtracts the cosine term and adds the sine
        // term.
        int lineX = -(Trig.cos(particleAngle) * 10) >> 10;
        int lineY = Trig.sin(particleAngle) * 10 >> 10;
        graphics.setClip(0, 0, 360, 360);
        for (int index = 0; index < 20; index++) {
            int shade = particleShade[index];
            graphics.setColor(shade, shade, shade);
            graphics.drawLine(particleX[index], particleY[index], particleX[index] + lineX, particleY[index] + lineY);
        }
    }

    /**
     * Overlay text for races and mini-games. Countdown states show the count; FINISHED shows the
     * result; other states show, in priority order, the penalty text, the lap or ranking message
     * for 40 ticks after Car.lastTick, and in a tournament the helmet bonus from 40 to 79 ticks
     * after it.
     */
    private static void drawRaceMessages(Graphics graphics) {
        if (Game.state != Game.COUNTDOWN && Game.state != 40 && Game.state != 43 && Game.state != 47 && Game.state != 51
                && Game.state != 55) {
            if (Game.state == Game.FINISHED) {
                // Outside a tournament, or when the tournament car's energy is 0, the finish shows
                // the flag image and result text; a tournament finish with energy left skips to
                // the helmet bonus instead.
                if (!Game.tournament || Game.car.energy == 0) {
                    setFullClip(graphics);
                    graphics.drawImage(pngImages[21], 180, 120, anchorCenter);
                    if (Game.survivalMode) {
                        getDefaultFont().drawFitted(graphics,
                                (Game.texts[83] + " " + (Game.car.lap - 1) + " " + Game.texts[43]).toCharArray(), 2,
                                180, 356, lineHeight * 3, anchorCenter, 0, 3);
                        return;
                    }
                    getDefaultFont().draw(graphics, Game.texts[84].toCharArray(), 180, 180, anchorCenter);
                    // Ranks 1, 2 and 3 get suffix texts 185, 186 and 187, ranks 4 to 6 share text
                    // 188, and any other rank is shown as the bare number before text 61.
                    String place = Game.car.rank + "";
                    switch (Game.car.rank) {
                        case 1:
                            place = place + Game.texts[185] + " ";
                            break;
                        case 2:
                            place = place + Game.texts[186] + " ";
                            break;
                        case 3:
                            place = place + Game.texts[187] + " ";
                            break;
                        case 4:
                        case 5:
                        case 6:
                            place = place + Game.texts[188] + " ";
                            break;
                        default:
                            break;
                    }
                    getDefaultFont().draw(graphics, (place + Game.texts[61]).toCharArray(), 180,
                            180 + getDefaultFont().height * 2, anchorCenter);
                    return;
                }
            } else {
                if (Game.car.penalty != 0) {
                    getDefaultFont().draw(graphics, Game.texts[196].toCharArray(), 180, 90, anchorCenter);
                    return;
                }
                // lastTick 0 is treated as no lap event yet; otherwise the message holds for 40
                // ticks, 2 seconds at 20 ticks per second.
                if (Game.car.lastTick != 0 && Game.car.lastTick + 40L > Game.tick) {
                    if (Game.survivalMode) {
                        getDefaultFont().draw(graphics, Game.texts[82].toCharArray(), 180, 180, anchorCenter);
                        return;
                    }
                    // The ranking is fetched once, on the first frame drawn from finishTick on, and
                    // reused for the rest of the window; Game.startGame clears rankingTick.
                    if (rankingTick != Game.car.lastTick) {
                        rankingEntries = Game.loadRanking();
                        rankingTick = Game.car.lastTick;
                    }
                    getDefaultFont().draw(graphics, Game.texts[105].toCharArray(), 180, 90, anchorCenter);
                    int y = 90 + getDefaultFont().height;
                    // entries are (name, rank, score) triples; the player's own entry alone is shown highlighted
                    if (rankingEntries[0].equals(Game.nameAt(-1))) {
                        y += smallFont.height;
                        smallFont.draw(graphics, Game.texts[106].toCharArray(), 180, y, anchorCenter);
                        y += getDefaultFont().height;
                        graphics.setColor(16777215);
                        graphics.setClip(45, y, 315, 1);
                        graphics.drawLine(45, y, 315, y);
                        y += getDefaultFont().height;
                        smallFont.draw(graphics, (rankingEntries[1] + ". " + rankingEntries[0]).toCharArray(), 45, y,
                                anchorTopLeft);
                        smallFont.draw(graphics, rankingEntries[2].toCharArray(), 315, y, anchorTopRight);
                        return;
                    }
                    graphics.setColor(16777215);
                    graphics.setClip(45, y, 315, 1);
                    graphics.drawLine(45, y, 315, y);
                    y += getDefaultFont().height;
                    BitmapFont font = fonts[2];
                    for (int entry = 0; entry < rankingEntries.length; entry += 3) {
                        font.draw(graphics, (rankingEntries[entry + 1] + ". " + rankingEntries[entry]).toCharArray(), 45, y,
                                anchorTopLeft);
                        font.draw(graphics, rankingEntries[entry + 2].toCharArray(), 315, y, anchorTopRight);
                        y += fonts[2].height + 5;
                    }
                    return;
                }
                if (!Game.tournament || Game.car.lastTick == 0 || Game.car.lastTick + 80L <= Game.tick) {
                    return;
                }
            }
            drawHelmetBonus(graphics);
        } else {
            BitmapFont font = fonts[4];
            // Countdown digits come from (80 - tick) / 20: tick 0 shows 4, ticks 1 to 20 show 3,
            // 21 to 40 show 2 and 41 to 60 show 1; from tick 61 the text is GO!.
            if (Game.tick <= 60) {
                font.draw(graphics, ((80 - Game.tick) / 20 + "...").toCharArray(), 180, 190, anchorCenter);
                return;
            }
            font.draw(graphics, "GO!".toCharArray(), 180, 190, anchorCenter);
        }
    }

    /**
     * Shows the achievements earned but not yet sent, scanned from Car.achieved and
     * Car.achievedSent. One pending bonus shows its own name and value from getBonusTexts; several
     * show their summed value and a count through text 160, so pending bonuses worth 100 and 50
     * show 150 with text 64 and a count of 2. Nothing is drawn when none are pending.
     */
    private static void drawHelmetBonus(Graphics graphics) {
        int firstBonus = -1;
        int count = 0;
        int points = 0;
        for (int bonus = 0; bonus < Car.achieved.length; bonus++) {
            if (Car.achieved[bonus] && !Car.achievedSent[bonus]) {
                if (count == 0) {
                    firstBonus = bonus;
                }
                points += Car.ACHIEVEMENT_VALUES[bonus];
                count++;
            }
        }
        if (count == 1) {
            // The helmet animation is clipped to its own cell just left of x 90, one small line
            // below the title.
            graphics.setClip(90 - helmetWidth, 90 + smallLineHeight, helmetWidth, lqaResources[11].maxHeight(0));
            lqaResources[11].drawAtTime(graphics, 0, Game.animTime, 90 - helmetWidth, 90 + smallLineHeight, true);
            getDefaultFont().draw(graphics, getBonusTexts(firstBonus)[1].toCharArray(), 90, 90, anchorTopLeft);
            smallFont.draw(graphics, getBonusTexts(firstBonus)[0].toCharArray(), 90, 90 + lineHeight + smallFontLeading,
                    anchorTopLeft);
            return;
        }
        if (count > 1) {
            graphics.setClip(90 - helmetWidth, 90 + smallLineHeight, helmetWidth, lqaResources[11].maxHeight(0));
            lqaResources[11].drawAtTime(graphics, 0, Game.animTime, 90 - helmetWidth, 90 + smallLineHeight, true);
            // Text 160 gets the number of pending bonuses in place of $NUMBER$.
            String label = Trig.replace(Game.texts[160], "$NUMBER$", count + "");
            getDefaultFont().draw(graphics, (points + " " + Game.texts[64]).toCharArray(), 90, 90, anchorTopLeft);
            smallFont.draw(graphics, label.toCharArray(), 90, 90 + lineHeight + smallFontLeading, anchorTopLeft);
        }
    }

    /**
     * Returns a name line and a value line for one bonus index. Indices 9 to 12 share text 153
     * with $x$ replaced by 2 to 5; any index outside 0 to 12 returns both lines as null.
     */
    private static String[] getBonusTexts(int bonus) {
        String[] lines = new String[2];
        switch (bonus) {
            case 0:
                lines[0] = Game.texts[150];
                break;
            case 1:
                lines[0] = Game.texts[151];
                break;
            case 2:
                lines[0] = Game.texts[155];
                break;
            case 3:
                lines[0] = Game.texts[154];
                break;
            case 4:
                lines[0] = Game.texts[159];
                break;
            case 5:
                lines[0] = Game.texts[156];
                break;
            case 6:
                lines[0] = Game.texts[157];
                break;
            case 7:
                lines[0] = Game.texts[158];
                break;
            case 8:
                lines[0] = Game.texts[152];
                break;
            case 9:
                lines[0] = Trig.replace(Game.texts[153], "$x$", "2");
                break;
            case 10:
                lines[0] = Trig.replace(Game.texts[153], "$x$", "3");
                break;
            case 11:
                lines[0] = Trig.replace(Game.texts[153], "$x$", "4");
                break;
            case 12:
                lines[0] = Trig.replace(Game.texts[153], "$x$", "5");
                break;
            default:
                return lines;
        }
        // The value line is Car.ACHIEVEMENT_VALUES for the index followed by text 64, the same
        // values drawHelmetBonus sums for several bonuses.
        lines[1] = Car.ACHIEVEMENT_VALUES[bonus] + " " + Game.texts[64];
        return lines;
    }

    /**
     * Draws the track outline twice, first in black shifted one pixel right and down as a shadow
     * and then in colour, with a dot on the first point. The player and visible rivals are plotted
     * at world position / 32: a car at (1600, 960) lands 50 pixels right and 30 down from (x, y).
     */
    private static void drawMiniMap(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, miniMapWidth + 10, miniMapHeight + 10);
        graphics.setColor(0);
        // shadow of the track outline
        for (int point = 0; point < miniMapPoints.length; point += 2) {
            // point > length - 4 holds only for the last pair, which is joined back to pair 0 to
            // close the loop.
            if (point > miniMapPoints.length - 4) {
                graphics.drawLine(x + miniMapPoints[point] + 1, y + miniMapPoints[point + 1] + 1,
                        x + miniMapPoints[0] + 1, y + miniMapPoints[1] + 1);
            } else {
                graphics.drawLine(x + miniMapPoints[point] + 1, y + miniMapPoints[point + 1] + 1,
                        x + miniMapPoints[point + 2] + 1, y + miniMapPoints[point + 3] + 1);
            }
        }
        graphics.setColor(10865407);
        for (int point = 0; point < miniMapPoints.length; point += 2) {
            if (point > miniMapPoints.length - 4) {
                graphics.fillArc(x - 2 + miniMapPoints[0], y - 2 + miniMapPoints[1], 4, 4, 0, 360);
                graphics.drawLine(x + miniMapPoints[point], y + miniMapPoints[point + 1], x + miniMapPoints[0],
                        y + miniMapPoints[1]);
            } else {
                graphics.drawLine(x + miniMapPoints[point], y + miniMapPoints[point + 1],
                        x + miniMapPoints[point + 2], y + miniMapPoints[point + 3]);
            }
        }
        int[] position = Game.car.getWorldPoint();
        graphics.setColor(16743452);
        graphics.fillArc(x - 2 + position[0] / 32, y - 2 + position[1] / 32, 4, 4, 0, 360);
        if (Game.kartCount != 0) {
            for (int rival = 0; rival < Game.kartCount; rival++) {
                if (!Game.karts[rival].hidden) {
                    // Rival colours cycle through three by carType % 3; hidden rivals are skipped.
                    switch (Game.karts[rival].carType % 3 + 1) {
                        case 1:
                            graphics.setColor(14208102);
                            break;
                        case 2:
                            graphics.setColor(11361535);
                            break;
                        case 3:
                            graphics.setColor(5242748);
                            break;
                        default:
                            break;
                    }
                    graphics.drawRect(x - 1 + Game.karts[rival].x / 32, y - 1 + Game.karts[rival].y / 32, 1, 1);
                }
            }
        }
    }

    /**
     * Status bar across the top: the scoreboard animation, rank out of kartCount + 1 when there
     * are rivals, the lap counter, and a large time picked by state and view.
     */
    private static void drawStatusBar(Graphics graphics) {
        graphics.setClip(0, 0, 360, scoreBoardHeight);
        lqaResources[8].drawAtTime(graphics, 0, Game.animTime, 65, 0, true);
        BitmapFont smallNumbers = fonts[5];
        if (Game.kartCount != 0) {
            smallNumbers.draw(graphics, (Game.car.rank + "/" + (Game.kartCount + 1)).toCharArray(), 110,
                    scoreBoardLineY / 3 - 2, anchorTopLeft);
        }
        // View 6 shows only the current lap; other views show lap/lapCount when lapCount is set,
        // except views 3 and 5, and at the finish the first number is held at lapCount.
        if (Game.viewType == 6) {
            smallNumbers.draw(graphics, (Game.car.lap + "").toCharArray(), 250, scoreBoardLineY / 3 - 2, anchorTopRight);
        } else if (Game.lapCount != 0 && Game.viewType != 3 && Game.viewType != 5) {
            if (Game.state == Game.FINISHED) {
                smallNumbers.draw(graphics, (Game.lapCount + "/" + Game.lapCount).toCharArray(), 270,
                        scoreBoardLineY / 3 - 2, anchorTopRight);
            } else {
                smallNumbers.draw(graphics, (Game.car.lap + "/" + Game.lapCount).toCharArray(), 270,
                        scoreBoardLineY / 3 - 2, anchorTopRight);
            }
        }
        BitmapFont bigNumbers = fonts[4];
        // The finish time is read from Game.rankings at the player's place, so rankings must
        // already hold this race's results when FINISHED is drawn.
        if (Game.state == Game.FINISHED) {
            bigNumbers.draw(graphics, formatTime(Game.rankings[Game.car.rank - 1][1]).toCharArray(),
                    scoreBoardHeight / 2, scoreBoardLineY / 3, anchorTopCenter);
            return;
        }
        if (Game.state == Game.COUNTDOWN) {
            bigNumbers.draw(graphics, "00.00".toCharArray(), scoreBoardHeight / 2, scoreBoardLineY / 3, anchorTopCenter);
            return;
        }
        // Time choice: states 43 and 44, or view 3 behind an overlay, show distanceTime; states 51
        // to 53 and 55 to 57, or views 5 and 6 behind an overlay, show stageTime; any other state
        // shows survivalTime in survival mode and Game.tick otherwise. The overlays are help, the
        // race menu and the restart, menu and mini-game exit confirmations.
        if (Game.state != 44 && Game.state != 43
                && (Game.viewType != 3 || Game.state != Game.RACE_HELP && Game.state != Game.RACE_MENU
                        && Game.state != Game.CONFIRM_RESTART && Game.state != Game.CONFIRM_MENU
                        && Game.state != Game.CONFIRM_EXIT_MINI)) {
            if (Game.state != 52 && Game.state != 51 && Game.state != 53 && Game.state != 56 && Game.state != 57
                    && Game.state != 55 && (Game.viewType != 5 && Game.viewType != 6 || Game.state != Game.RACE_HELP
                            && Game.state != Game.RACE_MENU && Game.state != Game.CONFIRM_RESTART
                            && Game.state != Game.CONFIRM_MENU && Game.state != Game.CONFIRM_EXIT_MINI)) {
                if (Game.survivalMode) {
                    bigNumbers.draw(graphics, formatTime(Game.survivalTime).toCharArray(), scoreBoardHeight / 2,
                            scoreBoardLineY / 3, anchorTopCenter);
                    return;
                }
                bigNumbers.draw(graphics, formatTime(Game.tick).toCharArray(), scoreBoardHeight / 2,
                        scoreBoardLineY / 3, anchorTopCenter);
                return;
            }
            bigNumbers.draw(graphics, formatTime(Game.stageTime).toCharArray(), scoreBoardHeight / 2,
                    scoreBoardLineY / 3, anchorTopCenter);
            return;
        }
        bigNumbers.draw(graphics, formatTime(Game.distanceTime).toCharArray(), scoreBoardHeight / 2,
                scoreBoardLineY / 3, anchorTopCenter);
    }

    /**
     * Speed gauge at (x, y): the energy value, a gear letter or number, and a needle sweeping a
     * half circle from left at 0 to right at the top of the scale.
     */
    private static void paintSpeedGauge(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, velocimeterWidth, velocimeterHeight);
        graphics.drawImage(pngImages[8], x, y, anchorTopLeft);
        BitmapFont font = fonts[5];
        font.draw(graphics, ("" + Game.car.energy).toCharArray(), x + velocimeterWidth / 2 + font.height - 3,
                y + velocimeterHeight / 2 + font.height, anchorTopCenter);
        // A transmission of 1 shows the gear, with N for gear 0; any other transmission shows A.
        if (Game.car.transmission == 1) {
            if (Game.car.gear == 0) {
                font.draw(graphics, "N".toCharArray(), x + font.height, y + 3 * velocimeterHeight / 4, anchorTopCenter);
            } else {
                font.draw(graphics, ("" + Game.car.gear).toCharArray(), x + font.height, y + 3 * velocimeterHeight / 4,
                        anchorTopCenter);
            }
        } else {
            font.draw(graphics, "A".toCharArray(), x + font.height, y + 3 * velocimeterHeight / 4, anchorTopCenter);
        }
        int topSpeed;
        // The needle's full scale is Car.RPM_TABLE for the gear, using entry 1 for gear 0, or
        // Car.maxSteerRate when the transmission is not 1.
        if (Game.car.transmission == 1) {
            if (Game.car.gear == 0) {
                topSpeed = Car.RPM_TABLE[1];
            } else {
                topSpeed = Car.RPM_TABLE[Game.car.gear];
            }
        } else {
            topSpeed = Game.car.maxSteerRate;
        }
        int angle;
        // The angle is 180 * energy / topSpeed, capped at 180: energy 60 against 120 gives 90, a
        // needle pointing straight up.
        if ((angle = 180 * Game.car.energy / topSpeed) > 180) {
            angle = 180;
        }
        int centerX = x + needleCenterX;
        int centerY = y + needleCenterY;
        // tipX subtracts the cosine term, so angle 0 points left and 180 right; tipY subtracts the
        // sine term, so the needle rises above the pivot, and the clip keeps only that upper half
        // circle.
        int tipX = centerX - (needleLength * Trig.cos(angle) >> 10);
        int tipY = centerY + (needleLength * -Trig.sin(angle) >> 10);
        graphics.setClip(centerX - needleLength, centerY - needleLength, needleLength * 2, needleLength + 1);
        // A black line offset one pixel down and right gives the shadow, then two white lines side
        // by side make a 2-pixel needle.
        graphics.setColor(0);
        graphics.drawLine(centerX + 1, centerY + 1, tipX + 1, tipY + 1);
        graphics.setColor(16777215);
        graphics.drawLine(centerX - 1, centerY, tipX - 1, tipY);
        graphics.setColor(16777215);
        graphics.drawLine(centerX, centerY, tipX, tipY);
    }

    /**
     * Labels at the bottom corners of a panel, inset by a quarter of popupHeight;
     * Settings.mirrored swaps the sides. Emptiness is tested by reference against the "" literal,
     * which callers pass to leave a side blank.
     */
    private static void paintTwoLabels(Graphics graphics, String left, String right, int x, int width, int bottom) {
        if (!Settings.mirrored) {
            if (left != "") {
                getDefaultFont().draw(graphics, left.toCharArray(), x + popupHeight / 4, bottom - popupHeight / 4, 68);
            }
            if (right != "") {
                getDefaultFont().draw(graphics, right.toCharArray(), x + width - popupHeight / 4,
                        bottom - popupHeight / 4, 72);
                return;
            }
        } else {
            if (right != "") {
                getDefaultFont().draw(graphics, right.toCharArray(), x + popupHeight / 4, bottom - popupHeight / 4, 68);
            }
            if (left != "") {
                getDefaultFont().draw(graphics, left.toCharArray(), x + width - popupHeight / 4,
                        bottom - popupHeight / 4, 72);
            }
        }
    }

    /**
     * Soft-key labels at the bottom corners of the screen, swapped when mirrored. The right label
     * is left off on the top level of the main menu, where Game.menu.kind is -1, and the same ""
     * reference test marks a blank label.
     */
    private static void paintSoftKeys(Graphics graphics, String left, String right) {
        if (!Settings.mirrored) {
            if (left != "") {
                getDefaultFont().draw(graphics, left.toCharArray(), 2, 358, 68);
            }
            if (right != "") {
                if (Game.state != Game.MENU) {
                    getDefaultFont().draw(graphics, right.toCharArray(), 358, 358, 72);
                    return;
                }
                if (Game.menu.kind != -1) {
                    getDefaultFont().draw(graphics, right.toCharArray(), 358, 358, 72);
                    return;
                }
            }
        } else {
            if (right != "") {
                if (Game.state == Game.MENU) {
                    if (Game.menu.kind != -1) {
                        getDefaultFont().draw(graphics, right.toCharArray(), 2, 358, 68);
                    }
                } else {
                    getDefaultFont().draw(graphics, right.toCharArray(), 2, 358, 68);
                }
            }
            if (left != "") {
                getDefaultFont().draw(graphics, left.toCharArray(), 358, 358, 72);
            }
        }
    }

    /**
     * Sound question screen: message text 0 over the backdrop with keys texts 1 and 2.
     */
    public static void drawSoundQuestion(Graphics graphics) {
        paintMessage(graphics, Game.texts[0]);
    }

    /**
     * Pause screen that works before texts or fonts exist: without Game.texts it falls back to
     * fixed English strings, and without font 0 it uses the platform font, with the title ending
     * at y 180, the message starting there and the extra line ending at 210.
     */
    public static void drawPauseScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
        String extraLine = "";
        String title;
        String message;
        if (Game.texts != null) {
            title = Game.texts[190];
            message = Game.texts[191];
        } else {
            title = "GAME PAUSED";
            message = "PRESS 5 OR FIRE";
            extraLine = "TO CONTINUE...";
        }
        if (getDefaultFont() == null) {
            graphics.setColor(16777215);
            graphics.drawString(title, 180, 180, 33);
            graphics.drawString(message, 180, 180, anchorTopCenter);
            graphics.drawString(extraLine, 180, 210, 33);
            return;
        }
        // With font 0 the message is boxed into 270 pixels by four lines, starting two ascents
        // below the title.
        getDefaultFont().draw(graphics, title.toCharArray(), 180, bodyY, anchorCenter);
        getDefaultFont().drawBoxed(graphics, message.toCharArray(), 45, bodyY + 2 * menuFontAscent, 270,
                getDefaultFont().height * 4, anchorCenter);
    }

    public static void drawBlackScreen(Graphics graphics) {
        setFullClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
    }

    /**
     * Scrollable text panel over whatever is already on screen: the title, then the body paragraph
     * through drawParagraph with textScroll carried between frames.
     */
    public static void drawTextScreen(Graphics graphics) {
        drawPanel(graphics, bodyX, bodyY, bodyWidth, bodyHeight);
        if (!titleText.equals("")) {
            menuFont.draw(graphics, titleText.toCharArray(), 180, bodyY + popupHeight / 2, anchorCenter);
        }
        textScroll = smallFont.drawParagraph(graphics, bodyText.toCharArray(), bodyX + popupHeight / 2,
                bodyY + popupHeight * 2 / 3, bodyWidth - popupHeight, bodyHeight - popupHeight * 3 / 2, anchorTopLeft,
                textScroll, 5, 16777215);
        // After an upgrades text is confirmed, the patch of backdrop pngImages[5] where text 13
        // would stand in the right soft-key corner is repainted, the left corner when mirrored.
        if (Game.dialogState == Game.TEXT && Game.confirmed && Game.menu.selectedEntry().kind == Game.E_UPGRADES) {
            if (!Settings.mirrored) {
                graphics.setClip(358 - getDefaultFont().textWidth(Game.texts[13].toCharArray()), 358 - lineHeight, 360,
                        360);
            } else {
                graphics.setClip(0, 358 - lineHeight, 2 + getDefaultFont().textWidth(Game.texts[13].toCharArray()),
                        360);
            }
            graphics.drawImage(pngImages[5], 0, 360, 36);
        }
        // Help opened from a race keeps its key inside the panel; a plain text screen repaints the
        // bottom strip behind the soft keys before drawing them.
        if (Game.dialogState == Game.RACE_HELP) {
            paintTwoLabels(graphics, Game.texts[35], "", bodyX, bodyWidth, bodyY + bodyHeight);
            return;
        }
        if (Game.dialogState == Game.TEXT) {
            graphics.setClip(2, 360 - menuFontAscent - 2, 356, menuFontAscent + 2);
            graphics.drawImage(pngImages[5], 0, 360, 36);
        }
        paintSoftKeys(graphics, Game.texts[35], "");
    }

    /**
     * Redraws the current game view for Game.viewType, 0 and 1 for races and 2 to 6 for the
     * mini-games; any other view type gets only the panel.
     */
    public static void drawRaceMenu(Graphics graphics) {
        if (Game.viewType != 0 && Game.viewType != 1) {
            if (Game.viewType == 2) {
                drawLaunchScreen(graphics);
            } else if (Game.viewType == 3) {
                drawBrakingScreen(graphics);
            } else if (Game.viewType == 4) {
                drawDragRaceScreen(graphics);
            } else if (Game.viewType == 5) {
                drawZigzagScreen(graphics);
            } else if (Game.viewType == 6) {
                drawMiniCircuitScreen(graphics);
            }
        } else {
            drawRaceScreen(graphics);
        }
        // drawRaceMenu and drawConfirmation draw the same screen underneath and differ only
        // in the panel painted on top.
        drawRaceMenuPanel(graphics);
    }

    /**
     * Race menu popup: a bold title, Game.labels as rows spaced by the cursor frame height plus
     * font spacing, and the cursor beside the selected row.
     */
    private static void drawRaceMenuPanel(Graphics graphics) {
        int x = panelX;
        int y = panelY;
        drawPanel(graphics, x, y, panelWidth, panelHeight);
        long now = System.currentTimeMillis();
        fonts[0].setStyle(1);
        fonts[0].draw(graphics, Game.texts[164].toCharArray(), 180, y + popupHeight / 2, anchorCenter);
        fonts[0].setStyle(0);
        for (int row = 0; row < Game.labels.length; row++) {
            if (Game.labelCursor == row) {
                int markerX = x + 2 * popupHeight;
                // For 350 ms after Game.flashStart the cursor plays animation 1 timed from
                // flashStart; after that it shows animation 0 on Game.animTime.
                if (now - Game.flashStart < 350L) {
                    lqaResources[6].drawAtTime(graphics, 1, now - Game.flashStart, markerX,
                            y + row * (lqaResources[6].maxHeight(0) + fonts[0].spacing) + lineHeight * 2 + 5, false);
                } else {
                    lqaResources[6].drawAtTime(graphics, 0, Game.animTime, markerX,
                            y + row * (lqaResources[6].maxHeight(0) + fonts[0].spacing) + lineHeight * 2 + 5, true);
                }
            }
            fonts[0].draw(graphics, Game.labels[row].toCharArray(), 180,
                    y + row * (lqaResources[6].maxHeight(0) + fonts[0].spacing) + fonts[0].height + lineHeight * 2 + 5,
                    anchorCenter);
        }
        String left;
        String right;
        // The race menu gets SELECT and text 13, the three confirmation states return here without
        // keys, and other states get text 35.
        if (Game.state == Game.RACE_MENU) {
            left = "SELECT";
            right = Game.texts[13];
        } else {
            if (Game.state == Game.CONFIRM_RESTART || Game.state == Game.CONFIRM_MENU || Game.state == Game.CONFIRM_EXIT) {
                return;
            }
            left = Game.texts[35];
            right = "";
        }
        paintTwoLabels(graphics, left, right, x, panelWidth, y + panelHeight);
    }

    public static void drawConfirmation(Graphics graphics) {
        if (Game.viewType != 0 && Game.viewType != 1) {
            if (Game.viewType == 2) {
                drawLaunchScreen(graphics);
            } else if (Game.viewType == 3) {
                drawBrakingScreen(graphics);
            } else if (Game.viewType == 4) {
                drawDragRaceScreen(graphics);
            } else if (Game.viewType == 5) {
                drawZigzagScreen(graphics);
            } else if (Game.viewType == 6) {
                drawMiniCircuitScreen(graphics);
            }
        } else {
            drawRaceScreen(graphics);
        }
        drawConfirmationPanel(graphics);
    }

    /**
     * Confirmation popup: text 42 for restart, 41 for returning to the menu, 7 for either exit,
     * and keys texts 1 and 2 inside the panel.
     */
    private static void drawConfirmationPanel(Graphics graphics) {
        int x = panelX;
        int y = panelY;
        drawPanel(graphics, x, y, panelWidth, panelHeight);
        if (Game.state == Game.CONFIRM_RESTART) {
            getDefaultFont().drawParagraph(graphics, Game.texts[42].toCharArray(), x + popupHeight / 2,
                    y + popupHeight * 2 / 3, panelWidth - popupHeight, panelHeight - popupHeight * 3 / 2,
                    anchorTopCenter, textScroll, 5, 16777215);
        } else if (Game.state == Game.CONFIRM_MENU) {
            getDefaultFont().drawParagraph(graphics, Game.texts[41].toCharArray(), x + popupHeight / 2,
                    y + popupHeight * 2 / 3, panelWidth - popupHeight, panelHeight - popupHeight * 3 / 2,
                    anchorTopCenter, textScroll, 5, 16777215);
        } else if (Game.state == Game.CONFIRM_EXIT || Game.state == Game.CONFIRM_EXIT_MINI) {
            getDefaultFont().drawParagraph(graphics, Game.texts[7].toCharArray(), x + popupHeight / 2,
                    y + popupHeight * 2 / 3, panelWidth - popupHeight, panelHeight - popupHeight * 3 / 2,
                    anchorTopCenter, textScroll, 5, 16777215);
        }
        paintTwoLabels(graphics, Game.texts[1], Game.texts[2], x, panelWidth, y + panelHeight);
    }

    /**
     * Nine-slice panel from popup.png with cells popupHeight / 2 square. Corners anchor the whole
     * image at each panel corner and clip to one cell; edge and inner cells shift the image by a
     * quarter of popupHeight so its middle fills them. The cell count is (size - cell) / cell and
     * Math.min trims the last cell: popupHeight 40 and width 312 give 20-pixel cells and 14
     * columns, the last starting 280 in and trimmed to 12 pixels, meeting the right corner at 292.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, popupHeight / 2, popupHeight / 2);
        graphics.drawImage(pngImages[18], x, y, anchorTopLeft);
        graphics.setClip(x + width - popupHeight / 2, y, popupHeight / 2, popupHeight / 2);
        graphics.drawImage(pngImages[18], x + width, y, anchorTopRight);
        graphics.setClip(x, y + height - popupHeight / 2, popupHeight / 2, popupHeight / 2);
        graphics.drawImage(pngImages[18], x, y + height, 36);
        graphics.setClip(x + width - popupHeight / 2, y + height - popupHeight / 2, popupHeight / 2, popupHeight / 2);
        graphics.drawImage(pngImages[18], x + width, y + height, 40);
        for (int column = 0; column < (width - popupHeight / 2) / (popupHeight / 2); column++) {
            graphics.setClip(x + (column + 1) * popupHeight / 2, y,
                    Math.min(width - popupHeight / 2 - (column + 1) * popupHeight / 2, popupHeight / 2),
                    popupHeight / 2);
            graphics.drawImage(pngImages[18], x + (column + 1) * popupHeight / 2 - popupHeight / 4, y, anchorTopLeft);
            graphics.setClip(x + (column + 1) * popupHeight / 2, y + height - popupHeight / 2,
                    Math.min(width - popupHeight / 2 - (column + 1) * popupHeight / 2, popupHeight / 2),
                    popupHeight / 2);
            graphics.drawImage(pngImages[18], x + (column + 1) * popupHeight / 2 - popupHeight / 4, y + height, 36);
        }
        for (int row = 0; row < (height - popupHeight / 2) / (popupHeight / 2); row++) {
            graphics.setClip(x, y + (row + 1) * popupHeight / 2, popupHeight / 2,
                    Math.min(height - popupHeight / 2 - (row + 1) * popupHeight / 2, popupHeight / 2));
            graphics.drawImage(pngImages[18], x, y + (row + 1) * popupHeight / 2 - popupHeight / 4, anchorTopLeft);
            graphics.setClip(x + width - popupHeight / 2, y + (row + 1) * popupHeight / 2, popupHeight / 2,
                    Math.min(height - popupHeight / 2 - (row + 1) * popupHeight / 2, popupHeight / 2));
            graphics.drawImage(pngImages[18], x + width, y + (row + 1) * popupHeight / 2 - popupHeight / 4, anchorTopRight);
        }
        for (int column = 0; column < (width - popupHeight / 2) / (popupHeight / 2); column++) {
            for (int row = 0; row < (height - popupHeight / 2) / (popupHeight / 2); row++) {
                graphics.setClip(x + (column + 1) * popupHeight / 2, y + (row + 1) * popupHeight / 2,
                        Math.min(width - popupHeight / 2 - (column + 1) * popupHeight / 2, popupHeight / 2),
                        Math.min(height - popupHeight / 2 - (row + 1) * popupHeight / 2, popupHeight / 2));
                graphics.drawImage(pngImages[18], x + (column + 1) * popupHeight / 2 - popupHeight / 4,
                        y + (row + 1) * popupHeight / 2 - popupHeight / 4, anchorTopLeft);
            }
        }
    }

    public static void drawExitQuestion(Graphics graphics) {
        paintMessage(graphics, Game.texts[7]);
    }

    /**
     * Full-screen error page with a single key, text 28.
     */
    public static void drawTooManyObjects(Graphics graphics) {
        graphics.setClip(0, 0, 360, 360);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
        getDefaultFont().drawFitted(graphics, "ERROR. TOO MANY OBJECTS ON SCREEN".toCharArray(), 0, 180, 360,
                2 * lineHeight, anchorCenter, 0, 2);
        paintSoftKeys(graphics, Game.texts[28], "");
    }

    /**
     * Controls or about page over the backdrop; each keeps its own scroll value, returned by
     * drawParagraph, between frames.
     */
    public static void drawHelpPage(Graphics graphics) {
        drawBackdrop(graphics);
        if (Game.state == Game.CONTROLS) {
            controlsScroll = menuFont.drawParagraph(graphics, (Game.texts[166] + Game.texts[167]).toCharArray(), 36,
                    90, 288, 240, anchorTopLeft, controlsScroll, 5, 16777215);
        } else {
            aboutScroll = menuFont.drawParagraph(graphics, Game.texts[168].toCharArray(), 36, 90, 288, 240,
                    anchorTopLeft, aboutScroll, 5, 16777215);
        }
        paintSoftKeys(graphics, "", Game.texts[13]);
    }

    /**
     * Main menu: backdrop with logo, the menu list placed below the logo, then Notice on top.
     */
    public static void drawMainMenu(Graphics graphics) {
        drawBackdrop(graphics);
        paintMenu(graphics, 45, logoHeight + 20);
        Notice.draw(graphics);
    }

    /**
     * High-score table: heading strips, column titles, then rows from Game.prepareScores as (name
     * id, points, time) triples. Rows whose id is -1 use smallFont, setting them apart from the
     * others drawn in font 2.
     */
    public static void drawHighScores(Graphics graphics) {
        setFullClip(graphics);
        drawBackdrop(graphics);
        fonts[0].setStyle(1);
        fonts[0].draw(graphics, Game.texts[15].toCharArray(), 180, fonts[0].height * 2, anchorCenter);
        fonts[0].setStyle(0);
        graphics.setClip(19, 60, 322, rowPitch);
        graphics.drawImage(pngImages[16], 19, 60, anchorTopLeft);
        menuFont.draw(graphics, Game.texts[169].toCharArray(), 180, 60 + rowPitch / 2, anchorCenter);
        graphics.setClip(18, 60 + rowPitch - 1, 341, 2);
        graphics.setColor(16777215);
        graphics.drawLine(19, 60 + rowPitch, 340, 60 + rowPitch);
        graphics.setClip(19, 60 + rowPitch + 1, 322, rowPitch * 2);
        graphics.drawImage(pngImages[16], 19, 60 + rowPitch + 1, anchorTopLeft);
        graphics.setClip(18, 60 + rowPitch * 3 - 1, 341, 2);
        graphics.setColor(16777215);
        graphics.drawLine(19, 60 + rowPitch * 3, 340, 60 + rowPitch * 3);
        fonts[2].draw(graphics, Game.texts[163].toCharArray(), 21, 60 + rowPitch * 3 - 2, 36);
        fonts[2].draw(graphics, Game.texts[62].toCharArray(), 49, 60 + rowPitch * 3 - 2, 36);
        fonts[2].draw(graphics, Game.texts[57].toCharArray(), 282, 60 + rowPitch * 3 - 2, 40);
        fonts[2].draw(graphics, Game.texts[63].toCharArray(), 339, 60 + rowPitch * 3 - 2, 40);
        int y = 60 + rowPitch * 3 + menuFont.height;
        Game.prepareScores();
        for (int entry = 0; entry < Game.scoreList.length; entry += 3) {
            BitmapFont font = Game.scoreList[entry] == -1 ? smallFont : fonts[2];
            menuFont.draw(graphics, (entry / 3 + 1 + ".").toCharArray(), 21, y, anchorTopLeft);
            font.draw(graphics, Game.nameAt(Game.scoreList[entry]).toCharArray(), 49, y, anchorTopLeft);
            font.draw(graphics, (Game.scoreList[entry + 1] + "").toCharArray(), 282, y, anchorTopRight);
            font.draw(graphics, formatLapTime(Game.scoreList[entry + 2]).toCharArray(), 339, y, anchorTopRight);
            y += fonts[0].height * 2;
        }
        paintSoftKeys(graphics, "", Game.texts[13]);
    }

    public static void drawNewCupQuestion(Graphics graphics) {
        drawBackdrop(graphics);
        fonts[0].drawFitted(graphics, Game.texts[30].toCharArray(), 2, 180, 356, lineHeight * 3, anchorCenter, 0, 3);
        paintSoftKeys(graphics, Game.texts[1], Game.texts[2]);
    }

    /**
     * Cup intro: animation 0 of LQA 12 timed from Game.startTime, a title above it, then the cup
     * image centred below.
     */
    public static void drawIntroScreen(Graphics graphics) {
        long now = System.currentTimeMillis();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
        graphics.setClip(180, 90, lqaResources[12].maxWidth(0), lqaResources[12].maxHeight(0));
        lqaResources[12].drawAtTime(graphics, 0, now - Game.startTime, 58, 90, false);
        fonts[0].drawFitted(graphics, Game.texts[99].toCharArray(), 90, 90 - lineHeight, 180, lineHeight, anchorCenter,
                0, 2);
        graphics.setClip(180 - pngImages[23].getWidth() / 2, 180, pngImages[23].getWidth(), pngImages[23].getHeight());
        graphics.drawImage(pngImages[23], 180 - pngImages[23].getWidth() / 2, 180, anchorTopLeft);
        paintSoftKeys(graphics, Game.texts[34], "");
    }

    /**
     * Map information for the current cup race: the map preview, race number counted from 1, then
     * values from scoreTable and mapIds; a bonus column of 0 shows text 46, anything else text 47.
     */
    public static void drawMapInfo(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
        lqaResources[9].drawAtTime(graphics, Game.mapIds[Game.trackIndex][Game.mapColumn], Game.animTime,
                180 - mapPreviewWidth / 2, 120, true);
        int y = 120 + (mapPreviewHeight + 2 * smallFontLeading);
        fonts[0].draw(graphics, (Game.texts[56] + ": " + (Game.trackIndex + 1)).toCharArray(), 180, y, anchorCenter);
        y += 4 * smallFontLeading;
        fonts[2].draw(graphics, (Game.texts[85] + ": " + Game.scoreTable[Game.trackRow][Game.trackIndex]).toCharArray(),
                180, y, anchorCenter);
        y += 2 * smallFontLeading;
        fonts[2].draw(graphics, (Game.texts[43] + ": " + Game.mapIds[Game.trackIndex][Game.lapsColumn]).toCharArray(),
                180, y, anchorCenter);
        y += 2 * smallFontLeading;
        String answer;
        if (Game.mapIds[Game.trackIndex][Game.bonusColumn] == 0) {
            answer = Game.texts[46];
        } else {
            answer = Game.texts[47];
        }
        fonts[2].draw(graphics, (Game.texts[45] + ": " + answer).toCharArray(), 180, y, anchorCenter);
        paintSoftKeys(graphics, Game.texts[34], "");
    }

    /**
     * Cup setup: two option values from scoreTable with the selector and arrows, and pngImages[19]
     * easing in from the right; the right key appears only when Game.canNext is set.
     */
    public static void drawChampionshipScreen(Graphics graphics) {
        drawBackdrop(graphics);
        drawCupSetupSelector(graphics);
        fonts[0].draw(graphics, Game.texts[86].toCharArray(), 180, fonts[0].height * 2, anchorCenter);
        smallFont.draw(graphics, Game.texts[51].toCharArray(), 180, 72, 1);
        fonts[2].draw(graphics, (Game.scoreTable[Game.difficultyRow][Game.optionValues[0]] + "").toCharArray(), 180, 84, 1);
        smallFont.draw(graphics, Game.texts[87].toCharArray(), 180, 126, 1);
        fonts[2].draw(graphics, (Game.scoreTable[Game.gearboxRow][Game.optionValues[1]] + "").toCharArray(), 180, 138,
                1);
        slideX -= (slideX - 180) / 6;
        setFullClip(graphics);
        graphics.drawImage(pngImages[19], slideX, 240, anchorCenter);
        if (Game.canNext) {
            paintSoftKeys(graphics, "", Game.texts[13]);
        }
    }

    /**
     * Cup results in three pages chosen by state: race times, race points, then totals, each
     * ending with a strip reading text 189 and the page number. Other states draw nothing past the
     * headings and return without keys.
     */
    public static void drawResultsScreen(Graphics graphics) {
        drawBackdrop(graphics);
        fonts[0].setStyle(1);
        fonts[0].draw(graphics, (Game.texts[11] + " " + Game.texts[94]).toCharArray(), 180, fonts[0].height * 2,
                anchorCenter);
        fonts[0].setStyle(0);
        graphics.setClip(19, 60, 322, rowPitch);
        graphics.drawImage(pngImages[16], 19, 60, anchorTopLeft);
        menuFont.draw(graphics, Game.texts[60].toCharArray(), 180, 60 + rowPitch / 2, anchorCenter);
        graphics.setClip(18, 60 + rowPitch - 1, 341, 2);
        graphics.setColor(16777215);
        graphics.drawLine(19, 60 + rowPitch, 340, 60 + rowPitch);
        graphics.setClip(19, 60 + rowPitch + 1, 322, rowPitch * 2);
        graphics.drawImage(pngImages[16], 19, 60 + rowPitch + 1, anchorTopLeft);
        graphics.setClip(18, 60 + rowPitch * 3 - 1, 341, 2);
        graphics.setColor(16777215);
        graphics.drawLine(19, 60 + rowPitch * 3, 340, 60 + rowPitch * 3);
        fonts[2].draw(graphics, Game.texts[163].toCharArray(), 21, 60 + rowPitch * 3 - 2, 36);
        fonts[2].draw(graphics, Game.texts[62].toCharArray(), 49, 60 + rowPitch * 3 - 2, 36);
        int y = 60 + rowPitch * 3 + menuFont.height;
        String left;
        String right;
        switch (Game.state) {
            case Game.CUP_TIMES:
                // Times page: one row per entry of Game.rankings as (name id, time), with the
                // player's row, id -1, in smallFont.
                fonts[2].draw(graphics, Game.texts[63].toCharArray(), 339, 60 + rowPitch * 3 - 2, 40);
                for (int place = 0; place < Game.rankings.length; place++) {
                    BitmapFont font = Game.rankings[place][0] == -1 ? smallFont : fonts[2];
                    menuFont.draw(graphics, (place + 1 + ".").toCharArray(), 21, y, anchorTopLeft);
                    font.draw(graphics, Game.nameAt(Game.rankings[place][0]).toCharArray(), 49, y, anchorTopLeft);
                    font.draw(graphics, formatLapTime(Game.rankings[place][1]).toCharArray(), 339, y, anchorTopRight);
                    y += fonts[0].height * 2;
                }
                graphics.setClip(19, y, 322, rowPitch);
                graphics.drawImage(pngImages[16], 19, y, anchorTopLeft);
                menuFont.draw(graphics, (Game.texts[189] + " 1/3").toCharArray(), 180, y + rowPitch / 2, anchorCenter);
                left = Game.texts[34];
                right = Game.texts[36];
                break;
            case Game.CUP_POINTS:
                // Points page: the same rows, with each place's points from Game.scoreAt.
                fonts[2].draw(graphics, Game.texts[57].toCharArray(), 339, 60 + rowPitch * 3 - 2, 40);
                for (int place = 0; place < Game.rankings.length; place++) {
                    BitmapFont font = Game.rankings[place][0] == -1 ? smallFont : fonts[2];
                    menuFont.draw(graphics, (place + 1 + ".").toCharArray(), 21, y, anchorTopLeft);
                    font.draw(graphics, Game.nameAt(Game.rankings[place][0]).toCharArray(), 49, y, anchorTopLeft);
                    font.draw(graphics, (Game.scoreAt(place) + "").toCharArray(), 339, y, anchorTopRight);
                    y += fonts[0].height * 2;
                }
                graphics.setClip(19, y, 322, rowPitch);
                graphics.drawImage(pngImages[16], 19, y, anchorTopLeft);
                menuFont.draw(graphics, (Game.texts[189] + " 2/3").toCharArray(), 180, y + rowPitch / 2, anchorCenter);
                left = Game.texts[34];
                right = Game.texts[36];
                break;
            case Game.CUP_TOTALS:
                // Totals come as (name id, total, gained) triples and are written as earlier
                // total, gain and new total: 45 with 10 gained reads 35 (+10) 45.
                int[] results = Game.getResults();
                fonts[2].draw(graphics, Game.texts[57].toCharArray(), 339, 60 + rowPitch * 3 - 2, 40);
                for (int entry = 0; entry < results.length; entry += 3) {
                    BitmapFont font = results[entry] == -1 ? smallFont : fonts[2];
                    menuFont.draw(graphics, (entry / 3 + 1 + ".").toCharArray(), 21, y, anchorTopLeft);
                    font.draw(graphics, Game.nameAt(results[entry]).toCharArray(), 49, y, anchorTopLeft);
                    font.draw(graphics, (results[entry + 1] - results[entry + 2] + " (+" + results[entry + 2] + ")"
                            + " " + results[entry + 1]).toCharArray(), 339, y, anchorTopRight);
                    y += fonts[0].height * 2;
                }
                graphics.setClip(19, y, 322, rowPitch);
                graphics.drawImage(pngImages[16], 19, y, anchorTopLeft);
                menuFont.draw(graphics, (Game.texts[189] + " 3/3").toCharArray(), 180, y + rowPitch / 2, anchorCenter);
                left = Game.texts[34];
                right = "";
                break;
            default:
                return;
        }
        paintSoftKeys(graphics, left, right);
    }

    /**
     * Upgrades: the balance, a highlighted row, three stat bars and the next level or cap message
     * for the selected stat.
     */
    public static void drawUpgradesScreen(Graphics graphics) {
        drawBackdrop(graphics);
        fonts[0].draw(graphics, Game.texts[39].toCharArray(), 180, fonts[0].height * 2, anchorCenter);
        fonts[2].draw(graphics, Game.texts[66].toCharArray(), 90, 45 + fonts[2].height, anchorCenter);
        menuFont.draw(graphics, (Game.shownBalance + "").toCharArray(), 90, 45 + fonts[0].height * 2, anchorCenter);
        setFullClip(graphics);
        graphics.setClip(32, 360 * (2 + selectorIndex) / 8 - 4, 140, 100);
        graphics.drawImage(pngImages[16], 32, 360 * (2 + selectorIndex) / 8 - 4, anchorTopLeft);
        switch (selectorIndex) {
            case 0:
                // A stat can go up only while setting plus bonus is below 20; then the upgrade
                // arrow and the next level appear, otherwise text 170.
                if (Game.brakeSetting + Game.brakeBonus < 20) {
                    graphics.drawImage(pngImages[24], 158, 360 * (2 + selectorIndex) / 8 + smallFont.height * 3 / 2,
                            anchorTopLeft);
                    fonts[2].draw(graphics, Game.texts[161].toCharArray(), 90, 225 + fonts[2].height, anchorCenter);
                    menuFont.draw(graphics, (Game.brakeSetting + Game.brakeBonus + 1 + "").toCharArray(), 90,
                            225 + fonts[0].height * 2, anchorCenter);
                    break;
                }
                fonts[2].draw(graphics, Game.texts[170].toCharArray(), 32, 225 + fonts[2].height, anchorTopLeft);
                break;
            case 1:
                if (Game.steerSetting + Game.steerBonus < 20) {
                    graphics.drawImage(pngImages[24], 158, 360 * (2 + selectorIndex) / 8 + smallFont.height * 3 / 2,
                            anchorTopLeft);
                    fonts[2].draw(graphics, Game.texts[161].toCharArray(), 90, 225 + fonts[2].height, anchorCenter);
                    menuFont.draw(graphics, (Game.steerSetting + Game.steerBonus + 1 + "").toCharArray(), 90,
                            225 + fonts[0].height * 2, anchorCenter);
                    break;
                }
                fonts[2].draw(graphics, Game.texts[170].toCharArray(), 32, 225 + fonts[2].height, anchorTopLeft);
                break;
            case 2:
                if (Game.accelSetting + Game.accelBonus < 20) {
                    graphics.drawImage(pngImages[24], 158, 360 * (2 + selectorIndex) / 8 + smallFont.height * 3 / 2,
                            anchorTopLeft);
                    fonts[2].draw(graphics, Game.texts[161].toCharArray(), 90, 225 + fonts[2].height, anchorCenter);
                    menuFont.draw(graphics, (Game.accelSetting + Game.accelBonus + 1 + "").toCharArray(), 90,
                            225 + fonts[0].height * 2, anchorCenter);
                    break;
                }
                fonts[2].draw(graphics, Game.texts[170].toCharArray(), 32, 225 + fonts[2].height, anchorTopLeft);
                break;
            default:
                break;
        }
        menuFont.draw(graphics, Game.texts[194].toCharArray(), 36, 90, anchorTopLeft);
        menuFont.draw(graphics, Game.texts[23].toCharArray(), 36, 135, anchorTopLeft);
        menuFont.draw(graphics, Game.texts[58].toCharArray(), 36, 180, anchorTopLeft);
        graphics.setClip(36, 90 + smallFont.height * 3 / 2, 121, 11);
        graphics.setColor(16777215);
        graphics.drawRect(36, 90 + smallFont.height * 3 / 2, 120, 10);
        graphics.setColor(13828096);
        // Bars fill 119 * level / 20 pixels inside a 120-pixel outline: level 10 fills 59 pixels
        // and level 20 all 119.
        int brakeBar = 119 * (Game.brakeSetting + Game.brakeBonus) / 20;
        graphics.fillRect(37, 90 + smallFont.height * 3 / 2 + 1, brakeBar, 8);
        graphics.setClip(36, 135 + smallFont.height * 3 / 2, 121, 11);
        graphics.setColor(16777215);
        graphics.drawRect(36, 135 + smallFont.height * 3 / 2, 120, 10);
        graphics.setColor(13828096);
        int steerBar = 119 * (Game.steerSetting + Game.steerBonus) / 20;
        graphics.fillRect(37, 135 + smallFont.height * 3 / 2 + 1, steerBar, 8);
        graphics.setClip(36, 180 + smallFont.height * 3 / 2, 121, 11);
        graphics.setColor(16777215);
        graphics.drawRect(36, 180 + smallFont.height * 3 / 2, 120, 10);
        graphics.setColor(13828096);
        int accelBar = 119 * (Game.accelSetting + Game.accelBonus) / 20;
        graphics.fillRect(37, 180 + smallFont.height * 3 / 2 + 1, accelBar, 8);
        setFullClip(graphics);
        graphics.drawImage(pngImages[17], 370, 180, 10);
        graphics.setClip(35, 269, 324, 3);
        graphics.setColor(16777215);
        graphics.drawLine(36, 270, 324, 270);
        fonts[2].draw(graphics, Game.texts[97].toCharArray(), 180, 270 + fonts[2].height * 3, anchorCenter);
        fonts[2].draw(graphics, Game.texts[98].toCharArray(), 180, 270 + fonts[2].height * 5, anchorCenter);
        graphics.setClip(35, 314, 324, 3);
        graphics.setColor(16777215);
        graphics.drawLine(36, 315, 324, 315);
        String left;
        String right;
        // The right key, text 13, shows only while Game.canSelect is set; both branches show text
        // 35 on the left.
        if (!Game.canSelect) {
            left = Game.texts[35];
            right = "";
        } else {
            left = Game.texts[35];
            right = Game.texts[13];
        }
        paintSoftKeys(graphics, left, right);
    }

    /**
     * Credits: menu background, the closing image along the bottom, fitted text 73 and 74 near the
     * top and a back key.
     */
    public static void drawCreditsScreen(Graphics graphics) {
        graphics.drawImage(pngImages[3], 0, 0, anchorTopLeft);
        graphics.drawImage(pngImages[20], 0, 360 - pngImages[20].getHeight(), anchorTopLeft);
        fonts[0].drawFitted(graphics, (Game.texts[73] + " " + Game.texts[74]).toCharArray(), 2, 30, 356,
                lineHeight * 3, anchorCenter, 0, 3);
        paintSoftKeys(graphics, Game.texts[35], "");
    }

    /**
     * Sizes the map buffer at 26 by 26 tiles and fills it at once; a new image is created on each
     * call.
     */
    private static void createMapBuffer() {
        mapWidthTiles = 26;
        mapHeightTiles = 26;
        mapPixelWidth = (short) (mapWidthTiles * tileSize);
        mapPixelHeight = (short) (mapHeightTiles * tileSize);
        mapTileCount = (short) (mapWidthTiles * mapHeightTiles);
        mapBuffer = Image.createImage(mapPixelWidth, mapPixelHeight);
        redrawMap();
    }

    /**
     * Draws one tile from the tile sheet by clipping to its 16-pixel cell at (x, y) and placing
     * the sheet so the tile's source cell lands inside that clip.
     */
    private static void drawTileAt(Graphics graphics, short tile, int x, int y) {
        int sourceX = tile % tilesPerRow * tileSize;
        int sourceY = tile / tilesPerRow * tileSize;
        graphics.setClip(x, y, tileSize, tileSize);
        graphics.drawImage(pngImages[2], x - sourceX, y - sourceY, anchorTopLeft);
    }

    /**
     * Shadow from LQA 5 then the object from LQA 4 with the same shape index, both shifted up and
     * left by tileSize; -1 means no sprite.
     */
    private static void drawSprite(Graphics graphics, short sprite, int x, int y) {
        if (sprite != -1) {
            graphics.setClip(x, y, cullMargin, cullMargin);
            lqaResources[5].drawShape(graphics, sprite, x - tileSize, y - tileSize);
            lqaResources[4].drawShape(graphics, sprite, x - tileSize, y - tileSize);
        }
    }

    // The map buffer is a ring buffer; draw its four quadrants around the wrap point.
    private static void drawScrollingRoad(Graphics graphics) {
        // leftWidth and topHeight are the buffer's extent from the seam to its right and bottom
        // edges. With the seam at x 208 in a 416 buffer, leftWidth is 208, so buffer columns 208
        // to 415 reach the left of the screen and columns 0 to 207 follow them.
        int leftWidth = mapPixelWidth - scrollOffsetX;
        int topHeight = mapPixelHeight - scrollOffsetY;
        // Every quadrant is pulled up and left by the camera's offset inside its tile plus
        // tileSize - 1. With tileSize 16 and scrollX 37 that is 5 + 15 = 20 pixels.
        int shiftX = scrollX % tileSize + tileSize - 1;
        int shiftY = scrollY % tileSize + tileSize - 1;
        graphics.setClip(0 - shiftX, 0 - shiftY, leftWidth, topHeight);
        graphics.drawImage(mapBuffer, -scrollOffsetX - shiftX, -scrollOffsetY - shiftY, anchorTopLeft);
        graphics.setClip(leftWidth - shiftX, 0 - shiftY, scrollOffsetX, topHeight);
        graphics.drawImage(mapBuffer, leftWidth - shiftX, -scrollOffsetY - shiftY, anchorTopLeft);
        graphics.setClip(0 - shiftX, topHeight - shiftY, leftWidth, scrollOffsetY);
        graphics.drawImage(mapBuffer, -scrollOffsetX - shiftX, topHeight - shiftY, anchorTopLeft);
        graphics.setClip(leftWidth - shiftX, topHeight - shiftY, scrollOffsetX, scrollOffsetY);
        graphics.drawImage(mapBuffer, leftWidth - shiftX, topHeight - shiftY, anchorTopLeft);
    }

    /**
     * Refills the whole buffer from tileAt around the camera and resets both seams to the buffer
     * centre, 208. Each tile's slot is rotated by the seam: tile x 0 goes to slot x 208 and tile x
     * 208 wraps to slot 0, matching how drawScrollingRoad reads the buffer.
     */
    public static void redrawMap() {
        Graphics bufferGraphics = mapBuffer.getGraphics();
        // These locals shadow the static offsetX and offsetY; the fields are not read or changed
        // here.
        int offsetX = scrollX % tileSize;
        int offsetY = scrollY % tileSize;
        scrollOffsetX = mapPixelWidth / 2;
        scrollOffsetY = mapPixelHeight / 2;
        for (short tile = 0; tile < mapTileCount; tile++) {
            int tileX = tile % mapWidthTiles * tileSize;
            int tileY = tile / mapWidthTiles * tileSize;
            // Here the world origin is the camera rounded down to a tile. The scroll methods
            // instead compute world positions from cameraTileX and cameraTileY. Those counters must
            // match the camera's tile position, or newly fetched strips will not line up with this
            // fill.
            short id = tileAt(scrollX - offsetX + tileX, scrollY - offsetY + tileY);
            int drawX;
            int drawY;
            // The x and y rotations are independent; the final branch covers both bottom-half
            // cases and picks x inside.
            if (tileX < scrollOffsetX && tileY < scrollOffsetY) {
                drawX = scrollOffsetX + tileX;
                drawY = scrollOffsetY + tileY;
            } else if (tileX >= scrollOffsetX && tileY < scrollOffsetY) {
                drawX = tileX - scrollOffsetX;
                drawY = scrollOffsetY + tileY;
            } else {
                if (tileX < scrollOffsetX && tileY >= scrollOffsetY) {
                    drawX = scrollOffsetX + tileX;
                } else {
                    drawX = tileX - scrollOffsetX;
                }
                drawY = tileY - scrollOffsetY;
            }
            drawTileAt(bufferGraphics, id, drawX, drawY);
        }
    }

    public static void scrollMapRight() {
        Graphics bufferGraphics = mapBuffer.getGraphics();
        // The counter advances before the fetch, so the new strip is world column cameraTileX +
        // mapWidthTiles - 1, the rightmost one now in view. It overwrites the slot at the seam,
        // which held the column that just left on the left.
        cameraTileX++;
        int column = scrollOffsetX;
        for (short row = 0; row < mapHeightTiles; row++) {
            int rowY = row * tileSize;
            int worldX = (cameraTileX + mapWidthTiles - 1) * tileSize;
            int worldY = (cameraTileY + row) * tileSize;
            int drawY;
            // Rows are rotated by the vertical seam exactly as redrawMap places them, so the new
            // strip lines up with the rows already in the buffer.
            if (rowY < mapPixelHeight - scrollOffsetY) {
                drawY = rowY + scrollOffsetY;
            } else {
                drawY = rowY - (mapPixelHeight - scrollOffsetY);
            }
            drawTileAt(bufferGraphics, tileAt(worldX, worldY), column, drawY);
        }
        // The seam then moves one tile right, wrapping from 416 back to 0.
        scrollOffsetX += tileSize;
        if (scrollOffsetX >= mapWidthTiles * tileSize) {
            scrollOffsetX = 0;
        }
    }

    public static void scrollMapLeft() {
        Graphics bufferGraphics = mapBuffer.getGraphics();
        // This mirrors scrollMapRight. The seam steps back first, wrapping from below 0 to the
        // last column slot (400 with 26 tiles of 16). The new leftmost column, cameraTileX after the
        // decrement, is then written into that slot.
        scrollOffsetX -= tileSize;
        if (scrollOffsetX < 0) {
            scrollOffsetX = (mapWidthTiles - 1) * tileSize;
        }
        cameraTileX--;
        int column = scrollOffsetX;
        for (short row = 0; row < mapHeightTiles; row++) {
            int rowY = row * tileSize;
            int worldX = cameraTileX * tileSize;
            int worldY = (cameraTileY + row) * tileSize;
            bufferGraphics.setColor(16776960);
            int drawY;
            if (rowY < mapPixelHeight - scrollOffsetY) {
                drawY = rowY + scrollOffsetY;
            } else {
                drawY = rowY - (mapPixelHeight - scrollOffsetY);
            }
            drawTileAt(bufferGraphics, tileAt(worldX, worldY), column, drawY);
        }
    }

    public static void scrollMapUp() {
        Graphics bufferGraphics = mapBuffer.getGraphics();
        // The seam steps up a tile first, wrapping to the last row slot. World row cameraTileY,
        // already decremented, is then drawn into it.
        scrollOffsetY -= tileSize;
        if (scrollOffsetY < 0) {
            scrollOffsetY = (mapHeightTiles - 1) * tileSize;
        }
        cameraTileY--;
        int row = scrollOffsetY;
        for (short column = 0; column < mapWidthTiles; column++) {
            int columnX = column * tileSize;
            int worldX = (cameraTileX + column) * tileSize;
            int worldY = cameraTileY * tileSize;
            int drawX;
            // Columns rotate by the horizontal seam the same way rows do in the horizontal
            // scrolls.
            if (columnX < mapPixelWidth - scrollOffsetX) {
                drawX = columnX + scrollOffsetX;
            } else {
                drawX = columnX - (mapPixelWidth - scrollOffsetX);
            }
            drawTileAt(bufferGraphics, tileAt(worldX, worldY), drawX, row);
        }
    }

    public static void scrollMapDown() {
        Graphics bufferGraphics = mapBuffer.getGraphics();
        // The new bottom row, cameraTileY + mapHeightTiles, goes into the seam slot, which held the
        // row that scrolled off the top. Only after that do the seam and cameraTileY advance, the
        // reverse of the order in scrollMapUp.
        int row = scrollOffsetY;
        for (short column = 0; column < mapWidthTiles; column++) {
            int columnX = column * tileSize;
            int worldX = (cameraTileX + column) * tileSize;
            int worldY = (cameraTileY + mapHeightTiles) * tileSize;
            int drawX;
            if (columnX < mapPixelWidth - scrollOffsetX) {
                drawX = columnX + scrollOffsetX;
            } else {
                drawX = columnX - (mapPixelWidth - scrollOffsetX);
            }
            drawTileAt(bufferGraphics, tileAt(worldX, worldY), drawX, row);
        }
        scrollOffsetY += tileSize;
        if (scrollOffsetY >= mapHeightTiles * tileSize) {
            scrollOffsetY = 0;
        }
        cameraTileY++;
    }

    /**
     * Copies records inside the view band into visibleRecords. buildObjectList found the range
     * along one axis and this pass tests the other: scrollAxisX 1 tests y here, any other value
     * tests x.
     */
    private static void filterObjects() {
        int count = 0;
        if (scrollAxisX == 1) {
            for (int index = firstRecordIndex; index <= lastRecordIndex; index += recordStride) {
                if (objectRecords[index + yOffset] > scrollY - viewMargin
                        && objectRecords[index + yOffset] < scrollY + 360 + viewMargin) {
                    // Past 300 records the copy runs off the array end; the exception is logged
                    // with code 68 and later records in the range are still tried.
                    try {
                        visibleRecords[count + idOffset] = objectRecords[index + idOffset];
                        visibleRecords[count + xOffset] = objectRecords[index + xOffset];
                        visibleRecords[count + yOffset] = objectRecords[index + yOffset];
                        count += recordStride;
                    } catch (Exception ex) {
                        Game.logError((byte) 68, visibleRecords);
                    }
                }
            }
        } else {
            for (int index = firstRecordIndex; index <= lastRecordIndex; index += recordStride) {
                if (objectRecords[index + xOffset] > scrollX - viewMargin
                        && objectRecords[index + xOffset] < scrollX + 360 + viewMargin) {
                    try {
                        visibleRecords[count + idOffset] = objectRecords[index + idOffset];
                        visibleRecords[count + xOffset] = objectRecords[index + xOffset];
                        visibleRecords[count + yOffset] = objectRecords[index + yOffset];
                        count += recordStride;
                    } catch (Exception ex) {
                        Game.logError((byte) 68, visibleRecords);
                    }
                }
            }
        }
        // mark the remaining slots as empty
        for (int index = count; index < visibleRecords.length - 1; index += recordStride) {
            visibleRecords[index + yOffset] = -1;
        }
    }

    /**
     * Finds the index range of objectRecords near the camera with Game.searchIndex on the scroll
     * axis, widened by cullMargin on both sides, filters it with filterObjects, and replaces
     * visibleRecords with the array Game.compact returns.
     */
    public static void buildObjectList() {
        short[] records;
        short axis;
        short stride;
        short camera;
        if (scrollAxisX == 1) {
            lastRecordIndex = Game.searchIndex(objectRecords, xOffset, recordStride, scrollX - cullMargin);
            records = objectRecords;
            axis = xOffset;
            stride = recordStride;
            camera = scrollX;
        } else {
            lastRecordIndex = Game.searchIndex(objectRecords, yOffset, recordStride, scrollY - cullMargin);
            records = objectRecords;
            axis = yOffset;
            stride = recordStride;
            camera = scrollY;
        }
        firstRecordIndex = Game.searchIndex(records, axis, stride, camera + 360 + cullMargin);
        filterObjects();
        visibleRecords = Game.compact(visibleRecords, yOffset, recordStride, yOffset, visibleRecords.length - 1);
    }

    private static void drawObjects(Graphics graphics) {
        // rivalDrawn has kartCount entries, so with no rivals every rival loop does nothing.
        boolean carDrawn = false;
        // Records whose id Car.isSolidObject rejects are drawn first, beneath everything. The
        // second pass draws the rest, placing the car and each rival just before the first object
        // whose y lies below them, so that object covers them.
        boolean[] rivalDrawn = new boolean[Game.kartCount];
        for (int rival = 0; rival < Game.kartCount; rival++) {
            rivalDrawn[rival] = false;
        }
        int index;
        // Both passes walk the records from the end of the array back to the start.
        for (int length = visibleRecords.length; (index = length - recordStride) >= 0; length = index) {
            if (visibleRecords[index + yOffset] != -1 && !Car.isSolidObject(visibleRecords[index])) {
                drawSprite(graphics, visibleRecords[index + idOffset], visibleRecords[index + xOffset] - scrollX,
                        visibleRecords[index + yOffset] - scrollY);
            }
        }
        // depth-sorted objects are interleaved with the player and the rivals
        for (int length = visibleRecords.length; (index = length - recordStride) >= 0; length = index) {
            if (visibleRecords[index + yOffset] != -1 && Car.isSolidObject(visibleRecords[index])) {
                // The car's positionY is offset by scrollY before the comparison; the rivals' posY
                // is compared as it stands. A crashed car is skipped here, so it always ends up
                // drawn after every object.
                if (!Game.car.crashed && !carDrawn && Game.car.positionY + scrollY < visibleRecords[index + yOffset]) {
                    Game.car.render(graphics);
                    carDrawn = true;
                }
                for (int rival = 0; rival < Game.kartCount; rival++) {
                    if (!rivalDrawn[rival] && Game.karts[rival].y < visibleRecords[index + yOffset]) {
                        Game.karts[rival].draw(graphics);
                        rivalDrawn[rival] = true;
                    }
                }
                drawSprite(graphics, visibleRecords[index + idOffset], visibleRecords[index + xOffset] - scrollX,
                        visibleRecords[index + yOffset] - scrollY);
            }
        }
        // A car or rival not placed during the pass, because no solid object lies below it or the
        // car crashed, is drawn last, on top of all objects.
        if (!carDrawn) {
            Game.car.render(graphics);
        }
        for (int rival = 0; rival < Game.kartCount; rival++) {
            if (!rivalDrawn[rival]) {
                Game.karts[rival].draw(graphics);
            }
        }
    }

    /**
     * Looks up the map tile at world point (x, y). A search on the scroll axis gives a zone index,
     * the loop steps back over earlier zones still within tileRange of the point, and Game.findAt
     * looks for the matching zone from the record after that.
     */
    public static short tileAt(int x, int y) {
        int start;
        if (scrollAxisX == 1) {
            int index = Game.searchIndex(zoneRecords, xOffset, recordStride, x);
            // step back over zones that still cover the point
            while ((index -= recordStride) >= 0 && zoneRecords[index + xOffset] <= x
                    && tileRangeX + zoneRecords[index + xOffset] >= x) {
            }
            start = index;
        } else {
            int index = Game.searchIndex(zoneRecords, yOffset, recordStride, y);
            while ((index -= recordStride) >= 0 && zoneRecords[index + yOffset] <= y
                    && tileRangeY + zoneRecords[index + yOffset] >= y) {
            }
            start = index;
        }
        int candidate = start + recordStride;
        int zone;
        // The tile comes from the zone's layout at column (x - zoneX) / 16 and row (y - zoneY) /
        // 16. For a zone at (320, 480) the point (360, 520) is column 2, row 2, and with 23
        // columns it reads entry 2 + 23 * 2 = 48. With no match the result is noValue.
        if ((zone = Game.findAt(zoneRecords, candidate, x, y)) != noIndex && zone < zoneRecords.length) {
            return (short) tileIndexTable[zoneRecords[zone]][(x - zoneRecords[zone + xOffset]) / tileSize
                    + tileColumns[zoneRecords[zone]] * ((y - zoneRecords[zone + yOffset]) / tileSize)];
        }
        return noValue;
    }

    /**
     * Axis-aligned overlap with strict comparisons, so rectangles that only share an edge do not
     * overlap: (0, 0, 10, 10) and (10, 0, 10, 10) give false.
     */
    public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if (y1 + height1 > y2 && y1 < y2 + height2 && x1 < x2 + width2 && x1 + width1 > x2) {
            return true;
        }
        return false;
    }

    /**
     * Submenu: backdrop and the menu list, without the Notice layer the main menu adds.
     */
    public static void drawSubmenu(Graphics graphics) {
        drawBackdrop(graphics);
        paintMenu(graphics, 45, logoHeight + 20);
    }

    /**
     * Cup menu: race header and preview, track facts, then the menu list with the same paging
     * rules as paintMenu, its rows starting from y 170.
     */
    public static void drawCupMenu(Graphics graphics) {
        drawBackdrop(graphics);
        fonts[0].draw(graphics, (Game.texts[11] + " " + Game.texts[94]).toCharArray(), 180, fonts[0].height * 2,
                anchorCenter);
        graphics.setClip(18, 46, 324, 21);
        graphics.drawImage(pngImages[16], 18, 46, anchorTopLeft);
        String answer;
        if (Game.mapIds[Game.trackIndex][Game.bonusColumn] == 0) {
            answer = Game.texts[46];
        } else {
            answer = Game.texts[47];
        }
        menuFont.draw(graphics, (Game.texts[88] + " " + (Game.trackIndex + 1) + "/" + Game.mapIds.length + " : "
                + Game.scoreTable[Game.lengthRow][Game.trackIndex]).toCharArray(), 28, 56, 6);
        lqaResources[9].drawAtTime(graphics, Game.mapIds[Game.trackIndex][Game.mapColumn], Game.animTime,
                342 - mapPreviewWidth, 71, true);
        fonts[2].draw(graphics, (Game.texts[88] + " : " + Game.scoreTable[Game.trackRow][Game.trackIndex]).toCharArray(),
                18, 77, anchorTopLeft);
        fonts[2].draw(graphics, (Game.texts[43] + " : " + Game.mapIds[Game.trackIndex][Game.lapsColumn]).toCharArray(),
                18, 77 + fonts[2].height * 2, anchorTopLeft);
        fonts[2].draw(graphics, (Game.texts[45] + ": " + answer).toCharArray(), 18, 77 + fonts[2].height * 4,
                anchorTopLeft);
        graphics.setClip(18, 160, 324, 21);
        graphics.drawImage(pngImages[16], 18, 160, anchorTopLeft);
        graphics.setClip(17, 180, 342, 182);
        graphics.setColor(16777215);
        graphics.drawLine(18, 181, 340, 181);
        if (Game.menu.kind == -1) {
            menuFont.draw(graphics, Game.texts[16].toCharArray(), 28, 170, 6);
        } else {
            menuFont.draw(graphics, Game.texts[38].toCharArray(), 28, 170, 6);
        }
        int row = 0;
        visibleCount = maxVisibleRows;
        long now = System.currentTimeMillis();
        // Page size and scrollIndex are clamped exactly as in paintMenu; visibleCount and
        // scrollIndex are shared fields, so both screens see the same values.
        if (Game.menu.entryCount() < visibleCount) {
            visibleCount = Game.menu.entryCount();
        }
        if (Game.menu.entryCount() - scrollIndex < visibleCount) {
            scrollIndex = Game.menu.entryCount() - visibleCount;
        }
        int entry = scrollIndex;
        while (entry < scrollIndex + visibleCount) {
            int y = 170 + row * (lqaResources[6].maxHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5;
            if (Game.menu.cursor == entry) {
                if (now - Game.flashStart < 350L) {
                    lqaResources[6].drawAtTime(graphics, 1, now - Game.flashStart, 13, y - fonts[0].height / 2, false);
                } else {
                    lqaResources[6].drawAtTime(graphics, 0, Game.animTime, 13, y - fonts[0].height / 2, true);
                }
            }
            fonts[0].draw(graphics, Game.texts[Game.menu.entryAt(entry).kind].toCharArray(), 18, y, anchorTopLeft);
            entry++;
            row++;
        }
        graphics.setClip(17, 305, 342, 307);
        graphics.setColor(16777215);
        graphics.drawLine(18, 306, 340, 306);
        fonts[2].draw(graphics, (Game.texts[66] + " : " + Game.balance).toCharArray(), 180, 316, anchorCenter);
        // An upgrades menu that is not yet confirmed opens the confirmation dialog whenever this
        // is drawn and returns before the soft keys.
        if (Game.menu.kind == Game.E_UPGRADES && !Game.confirmed) {
            Game.showDialog(Game.texts[102], Game.texts[103], Game.state);
            return;
        }
        String left;
        // Game.hideNextKey blanks the left key.
        if (Game.hideNextKey) {
            left = "";
        } else {
            left = Game.texts[34];
        }
        paintSoftKeys(graphics, left, Game.texts[13]);
    }

    /**
     * Menu list at (x, y): a bold title, a rule, then one page of entries with the animated
     * cursor, a money icon for the continue-cup entry and a volume meter on sound entries. Soft
     * keys depend on the state and menu, and the scroll arrows follow.
     */
    private static void paintMenu(Graphics graphics, int x, int y) {
        int row = 0;
        // The cursor sits the width of one letter M to the left of the text.
        int markerWidth = fonts[0].charWidth('M');
        fonts[0].setStyle(1);
        // On the top-level menu, kind -1, the title text 89 shows only in state MENU; a submenu is
        // titled with its selected entry's parent text.
        if (Game.menu.kind == -1) {
            if (Game.state == Game.MENU) {
                fonts[0].draw(graphics, Game.texts[89].toCharArray(), x, y, anchorTopLeft);
            }
        } else {
            fonts[0].draw(graphics, Game.texts[Game.menu.selectedEntry().parentKind()].toCharArray(), x, y, anchorTopLeft);
        }
        fonts[0].setStyle(0);
        graphics.setClip(45, y + lineHeight + 5, 315, y + lineHeight + 5);
        graphics.setColor(16777215);
        graphics.drawLine(45, y + lineHeight + 5, 315, y + lineHeight + 5);
        long now = System.currentTimeMillis();
        visibleCount = maxVisibleRows;
        if (Game.menu.entryCount() < visibleCount) {
            visibleCount = Game.menu.entryCount();
        }
        if (Game.menu.entryCount() - scrollIndex < visibleCount) {
            scrollIndex = Game.menu.entryCount() - visibleCount;
        }
        int entry = scrollIndex;
        while (entry < scrollIndex + visibleCount) {
            if (Game.menu.cursor == entry) {
                if (now - Game.flashStart < 350L) {
                    lqaResources[6].drawAtTime(graphics, 1, now - Game.flashStart, x - markerWidth,
                            y + row * (lqaResources[6].maxHeight(0) - fonts[0].spacing) - fonts[0].height / 2
                                    + lineHeight * 2 + 5, false);
                } else {
                    lqaResources[6].drawAtTime(graphics, 0, Game.animTime, x - markerWidth,
                            y + row * (lqaResources[6].maxHeight(0) - fonts[0].spacing) - fonts[0].height / 2
                                    + lineHeight * 2 + 5, true);
                }
            }
            if (Game.menu.entryAt(entry).kind == Game.E_CONTINUE_CUP) {
                // The continue-cup row draws the money icon centred in its cell and the entry text
                // after it in style 2, then restores style 0.
                int iconY = y + row * (lqaResources[6].maxHeight(0) - fonts[0].spacing) + lineHeight * 2 + 3;
                lqaResources[14].drawAtTime(graphics, 1, Game.animTime, x + moneyIconWidth / 2,
                        iconY + moneyIconHeight / 2, true);
                fonts[0].setStyle(2);
                fonts[0].draw(graphics, Game.texts[Game.menu.entryAt(entry).kind].toCharArray(), x + moneyIconWidth,
                        y + row * (lqaResources[6].maxHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5,
                        anchorTopLeft);
                fonts[0].setStyle(0);
            } else if (Sound.enabled) {
                if (Game.menu.entryAt(entry).kind != Game.E_SOUND_ON && Game.menu.entryAt(entry).kind != Game.E_SOUND_OFF) {
                    fonts[0].draw(graphics, Game.texts[Game.menu.entryAt(entry).kind].toCharArray(), x,
                            y + row * (lqaResources[6].maxHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5,
                            anchorTopLeft);
                } else {
                    // The meter starts 40 pixels past the width of text 9 and is drawn only while
                    // a sound entry is selected, with arrows at the screen edges when the volume
                    // can go down or up.
                    int barX = fonts[0].textWidth(Game.texts[9].toCharArray()) + 40;
                    int rowY = y + row * (lqaResources[6].maxHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5;
                    if (Game.menu.selectedEntry().kind == Game.E_SOUND_ON
                            || Game.menu.selectedEntry().kind == Game.E_SOUND_OFF) {
                        if (Game.volume > 0) {
                            paintArrow(graphics, 2, 10, rowY);
                        }
                        if (Game.volume < 100) {
                            paintArrow(graphics, 3, 345, rowY);
                        }
                        graphics.setClip(barX, rowY - lineHeight / 5, barX + 14, rowY + lineHeight);
                        graphics.setColor(16777215);
                        // five bars of rising height, filled up to the current level
                        switch (Game.volume) {
                            // Five bars sit 4 pixels apart, with heights from 1/5 to 5/5 of
                            // lineHeight. volume / 20 of them are filled, and only levels that
                            // are multiples of 20 from 0 to 100 draw any bars.
                            case 0:
                                // With lineHeight 20 the bar tops sit at rowY + 16, 12, 8, 4 and
                                // 0. An outlined bar is drawn 2 wide and 1 short because drawRect
                                // covers one pixel more than its size each way, so it fills the
                                // same 3 by height area as a filled bar.
                                graphics.drawRect(barX, rowY + 4 * lineHeight / 5, 2, lineHeight - 4 * lineHeight / 5 - 1);
                                graphics.drawRect(barX + 4, rowY + 3 * lineHeight / 5, 2, lineHeight - 3 * lineHeight / 5 - 1);
                                graphics.drawRect(barX + 8, rowY + 2 * lineHeight / 5, 2, lineHeight - 2 * lineHeight / 5 - 1);
                                graphics.drawRect(barX + 12, rowY + lineHeight / 5, 2, lineHeight - lineHeight / 5 - 1);
                                graphics.drawRect(barX + 16, rowY, 2, lineHeight - 1);
                                break;
                            case 20:
                                graphics.fillRect(barX, rowY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
                                graphics.drawRect(barX + 4, rowY + 3 * lineHeight / 5, 2, lineHeight - 3 * lineHeight / 5 - 1);
                                graphics.drawRect(barX + 8, rowY + 2 * lineHeight / 5, 2, lineHeight - 2 * lineHeight / 5 - 1);
                                graphics.drawRect(barX + 12, rowY + lineHeight / 5, 2, lineHeight - lineHeight / 5 - 1);
                                graphics.drawRect(barX + 16, rowY, 2, lineHeight - 1);
                                break;
                            case 40:
                                graphics.fillRect(barX, rowY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
                                graphics.fillRect(barX + 4, rowY + 3 * lineHeight / 5, 3, lineHeight - 3 * lineHeight / 5);
                                graphics.drawRect(barX + 8, rowY + 2 * lineHeight / 5, 2, lineHeight - 2 * lineHeight / 5 - 1);
                                graphics.drawRect(barX + 12, rowY + lineHeight / 5, 2, lineHeight - lineHeight / 5 - 1);
                                graphics.drawRect(barX + 16, rowY, 2, lineHeight - 1);
                                break;
                            case 60:
                                graphics.fillRect(barX, rowY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
                                graphics.fillRect(barX + 4, rowY + 3 * lineHeight / 5, 3, lineHeight - 3 * lineHeight / 5);
                                graphics.fillRect(barX + 8, rowY + 2 * lineHeight / 5, 3, lineHeight - 2 * lineHeight / 5);
                                graphics.drawRect(barX + 12, rowY + lineHeight / 5, 2, lineHeight - lineHeight / 5 - 1);
                                graphics.drawRect(barX + 16, rowY, 2, lineHeight - 1);
                                break;
                            case 80:
                                graphics.fillRect(barX, rowY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
                                graphics.fillRect(barX + 4, rowY + 3 * lineHeight / 5, 3, lineHeight - 3 * lineHeight / 5);
                                graphics.fillRect(barX + 8, rowY + 2 * lineHeight / 5, 3, lineHeight - 2 * lineHeight / 5);
                                graphics.fillRect(barX + 12, rowY + lineHeight / 5, 3, lineHeight - lineHeight / 5);
                                graphics.drawRect(barX + 16, rowY, 2, lineHeight - 1);
                                break;
                            case 100:
                                graphics.fillRect(barX, rowY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
                                graphics.fillRect(barX + 4, rowY + 3 * lineHeight / 5, 3, lineHeight - 3 * lineHeight / 5);
                                graphics.fillRect(barX + 8, rowY + 2 * lineHeight / 5, 3, lineHeight - 2 * lineHeight / 5);
                                graphics.fillRect(barX + 12, rowY + lineHeight / 5, 3, lineHeight - lineHeight / 5);
                                graphics.fillRect(barX + 16, rowY, 3, lineHeight);
                                break;
                            default:
                                break;
                        }
                    }
                    fonts[0].draw(graphics, Game.texts[Game.menu.entryAt(entry).kind].toCharArray(), x, rowY,
                            anchorTopLeft);
                }
            } else {
                fonts[0].draw(graphics, Game.texts[Game.menu.entryAt(entry).kind].toCharArray(), x,
                        y + row * (lqaResources[6].maxHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5,
                        anchorTopLeft);
            }
            entry++;
            row++;
        }
        // Outside OPTIONS, state SUBMENU first paints texts 59 and 13; then a top-level menu adds
        // text 59 in state MENU, and any other menu paints text 13 on the right and on the left
        // SELECT when the parent entry's text is OPTIONS, text 59 otherwise.
        if (Game.state == Game.OPTIONS) {
            paintSoftKeys(graphics, "", Game.texts[13]);
        } else {
            if (Game.state == Game.SUBMENU) {
                paintSoftKeys(graphics, Game.texts[59], Game.texts[13]);
            }
            if (Game.menu.kind == -1) {
                if (Game.state == Game.MENU) {
                    paintSoftKeys(graphics, Game.texts[59], "");
                }
            } else {
                String left;
                if (Game.texts[Game.menu.selectedEntry().parentKind()].equals("OPTIONS")) {
                    left = "SELECT";
                } else {
                    left = Game.texts[59];
                }
                paintSoftKeys(graphics, left, Game.texts[13]);
            }
        }
        paintScrollArrows(graphics);
    }

    /**
     * Directions 0 and 1 play animations 2 and 3, which paintScrollArrows puts above and below the
     * list; 2 and 3 play animations 0 and 1, drawn on the left and right of the volume meter.
     * Other directions draw nothing.
     */
    private static void paintArrow(Graphics graphics, int direction, int x, int y) {
        switch (direction) {
            case 0:
                lqaResources[7].drawAtTime(graphics, 2, Game.animTime, x, y, true);
                return;
            case 1:
                lqaResources[7].drawAtTime(graphics, 3, Game.animTime, x, y, true);
                return;
            case 2:
                lqaResources[7].drawAtTime(graphics, 0, Game.animTime, x, y, true);
                return;
            case 3:
                lqaResources[7].drawAtTime(graphics, 1, Game.animTime, x, y, true);
                break;
            default:
                break;
        }
    }

    /**
     * The up arrow shows once the list is scrolled, the down arrow while entries remain past the
     * page. With 10 entries, scrollIndex 4 and 6 visible, the last shown index is 9 and no down
     * arrow appears.
     */
    private static void paintScrollArrows(Graphics graphics) {
        if (scrollIndex > 0) {
            paintArrow(graphics, 0, 5, logoHeight + lineHeight * 4);
        }
        if (scrollIndex + visibleCount - 1 < Game.menu.entryCount() - 1) {
            paintArrow(graphics, 1, 5, 360 - lineHeight * 2);
        }
    }

    /**
     * Menu background: image 3 always, then image 5 anchored to the bottom in a tournament (except
     * the splash) and on text, cup setup and cup intro screens, or image 4 on the cup menu, cup
     * result and upgrades screens. The logo at the top centre is left off in a tournament and on
     * the cup setup, intro and menu, upgrades, sound question and splash screens.
     */
    private static void drawBackdrop(Graphics graphics) {
        graphics.drawImage(pngImages[3], 0, 0, anchorTopLeft);
        if (Game.tournament && Game.state != Game.SPLASH || Game.state == Game.TEXT || Game.state == Game.CUP_SETUP
                || Game.state == Game.CUP_INTRO) {
            graphics.drawImage(pngImages[5], 0, 360, 36);
        } else if (Game.state == Game.CUP_MENU || Game.state == Game.CUP_TIMES || Game.state == Game.CUP_POINTS
                || Game.state == Game.CUP_TOTALS || Game.state == Game.UPGRADES) {
            graphics.drawImage(pngImages[4], 0, 0, anchorTopLeft);
        }
        if (Game.state != Game.CUP_SETUP && Game.state != Game.CUP_INTRO && Game.state != Game.CUP_MENU && !Game.tournament
                && Game.state != Game.UPGRADES
                && Game.state != Game.SOUND_QUESTION && Game.state != Game.SPLASH) {
            graphics.drawImage(pngImages[6], 180, 0, anchorTopCenter);
        }
    }

    /**
     * Splash: menu background with the splash image centred.
     */
    public static void drawSplashImage(Graphics graphics) {
        setFullClip(graphics);
        graphics.drawImage(pngImages[3], 0, 0, anchorTopLeft);
        graphics.drawImage(pngImages[0], 180, 180, anchorCenter);
    }

    /**
     * Loading screen: backdrop, text 3 when font 0 exists, and a bar whose fill is loadedCount *
     * 216 / loadTotal + 1 pixels wide, so 5 of 20 loaded gives 55.
     */
    public static void drawProgressBar(Graphics graphics) {
        setFullClip(graphics);
        drawBackdrop(graphics);
        if (getDefaultFont() != null) {
            getDefaultFont().draw(graphics, Game.texts[3].toCharArray(), 180, 288, anchorCenter);
        }
        setFullClip(graphics);
        graphics.setColor(16777215);
        graphics.drawRoundRect(70, 298, 219, barHeight + 3, 10, 10);
        graphics.fillRoundRect(71, 300, Game.loadedCount * 216 / Game.loadTotal + 1, barHeight, 5, 5);
    }

    /**
     * Centred message in font 0 over the backdrop, with keys texts 1 and 2.
     */
    private static void paintMessage(Graphics graphics, String message) {
        drawBackdrop(graphics);
        fonts[0].draw(graphics, message.toCharArray(), 180, 180, anchorCenter);
        paintSoftKeys(graphics, Game.texts[1], Game.texts[2]);
    }

    public static void drawLogoScreen(Graphics graphics) {
        setFullClip(graphics);
        graphics.drawImage(pngImages[1], 180, 180, anchorCenter);
    }

    /**
     * Race results table in one of three forms: the records list when Game.showRecords, a single
     * survival row with laps completed, or race times from Game.rankings. The last column's
     * heading switches to text 43 in the first two forms.
     */
    public static void drawRaceResults(Graphics graphics) {
        setFullClip(graphics);
        drawBackdrop(graphics);
        fonts[0].setStyle(1);
        fonts[0].draw(graphics, Game.texts[12].toCharArray(), 180, fonts[0].height * 2, anchorCenter);
        fonts[0].setStyle(0);
        graphics.setClip(19, 60, 322, rowPitch);
        graphics.drawImage(pngImages[16], 19, 60, anchorTopLeft);
        menuFont.draw(graphics, Game.texts[60].toCharArray(), 180, 60 + rowPitch / 2, anchorCenter);
        graphics.setClip(18, 60 + rowPitch - 1, 341, 2);
        graphics.setColor(16777215);
        graphics.drawLine(19, 60 + rowPitch, 340, 60 + rowPitch);
        graphics.setClip(19, 60 + rowPitch + 1, 322, rowPitch * 2);
        graphics.drawImage(pngImages[16], 19, 60 + rowPitch + 1, anchorTopLeft);
        graphics.setClip(18, 60 + rowPitch * 3 - 1, 341, 2);
        graphics.setColor(16777215);
        graphics.drawLine(19, 60 + rowPitch * 3, 340, 60 + rowPitch * 3);
        fonts[2].draw(graphics, Game.texts[163].toCharArray(), 21, 60 + rowPitch * 3 - 2, 36);
        fonts[2].draw(graphics, Game.texts[62].toCharArray(), 49, 60 + rowPitch * 3 - 2, 36);
        if (!Game.showRecords && !Game.survivalMode) {
            fonts[2].draw(graphics, Game.texts[63].toCharArray(), 339, 60 + rowPitch * 3 - 2, 40);
        } else {
            fonts[2].draw(graphics, Game.texts[43].toCharArray(), 339, 60 + rowPitch * 3 - 2, 40);
        }
        int y = 60 + rowPitch * 3 + menuFont.height;
        if (Game.showRecords) {
            int length = Game.recordList.length;
            for (int place = 0; place < length; place++) {
                BitmapFont font = Game.recordList[place] == -1 ? smallFont : fonts[2];
                menuFont.draw(graphics, (place + 1 + ".").toCharArray(), 21, y, anchorTopLeft);
                font.draw(graphics, Game.nameAt(Game.recordList[place]).toCharArray(), 49, y, anchorTopLeft);
                // The number shown counts down from length - 1 on the top row to 0 on the bottom
                // one.
                font.draw(graphics, (length - place - 1 + "").toCharArray(), 339, y, anchorTopRight);
                y += fonts[0].height * 2;
            }
        } else if (Game.survivalMode) {
            menuFont.draw(graphics, "1.".toCharArray(), 21, y, anchorTopLeft);
            smallFont.draw(graphics, Game.nameAt(-1).toCharArray(), 49, y, anchorTopLeft);
            smallFont.draw(graphics, (Game.car.lap - 1 + "").toCharArray(), 339, y, anchorTopRight);
        } else {
            for (int place = 0; place < Game.rankings.length; place++) {
                BitmapFont font = Game.rankings[place][0] == -1 ? smallFont : fonts[2];
                menuFont.draw(graphics, (place + 1 + ".").toCharArray(), 21, y, anchorTopLeft);
                font.draw(graphics, Game.nameAt(Game.rankings[place][0]).toCharArray(), 49, y, anchorTopLeft);
                font.draw(graphics, formatLapTime(Game.rankings[place][1]).toCharArray(), 339, y, anchorTopRight);
                y += fonts[0].height * 2;
            }
        }
        paintSoftKeys(graphics, Game.texts[34], "");
    }

    /**
     * Single-race setup with five rows titled by texts 55, 85, 43, 44 and 45 and the selector on
     * Game.rowSelect. Row 2 shows its value only when the mode selection is 0, and row 3 shows an
     * X only when it is 1.
     */
    public static void drawRaceSetup(Graphics graphics) {
        setFullClip(graphics);
        drawBackdrop(graphics);
        drawSetupSelector(graphics);
        fonts[0].draw(graphics, Game.texts[96].toCharArray(), 180, fonts[0].height * 2, 1);
        fonts[0].draw(graphics, Game.texts[96].toCharArray(), 180, fonts[0].height * 2, 1);
        smallFont.draw(graphics, Game.texts[55].toCharArray(), 180, 54, 1);
        fonts[2].draw(graphics, Game.scoreTable[Game.modeRow][Game.selections[Game.modeRow]].toCharArray(), 180,
                66, 1);
        smallFont.draw(graphics, Game.texts[85].toCharArray(), 180, 90, 1);
        graphics.setClip(180 - mapPreviewWidth / 2, 96, mapPreviewWidth, mapPreviewHeight);
        lqaResources[9].drawAtTime(graphics, Game.selections[Game.trackRow], Game.animTime, 180 - mapPreviewWidth / 2,
                96, true);
        fonts[2].draw(graphics, Game.scoreTable[Game.lengthRow][Game.selections[Game.trackRow]].toCharArray(), 180, 169, 1);
        fonts[2].draw(graphics, Game.scoreTable[Game.trackRow][Game.selections[Game.trackRow]].toCharArray(), 180, 181,
                1);
        smallFont.draw(graphics, Game.texts[43].toCharArray(), 180, 212, 1);
        if (Game.selections[Game.modeRow] == 0) {
            fonts[2].draw(graphics, Game.scoreTable[2][Game.selections[2]].toCharArray(), 180, 224, 1);
        } else {
            fonts[2].draw(graphics, "X".toCharArray(), 180, 224, 1);
        }
        smallFont.draw(graphics, Game.texts[44].toCharArray(), 180, 259, 1);
        if (Game.selections[Game.modeRow] == 1) {
            fonts[2].draw(graphics, "X".toCharArray(), 180, 271, 1);
        } else {
            fonts[2].draw(graphics, Game.scoreTable[3][Game.selections[3]].toCharArray(), 180, 271, 1);
        }
        smallFont.draw(graphics, Game.texts[45].toCharArray(), 180, 306, 1);
        fonts[2].draw(graphics, Game.scoreTable[4][Game.selections[4]].toCharArray(), 180, 318, 1);
        paintSoftKeys(graphics, Game.texts[34], Game.texts[13]);
    }

    /**
     * Race settings: option rows 5 and 6 from scoreTable, selected through drawSetupSelector, with
     * pngImages[19] easing in as settingsSlideX describes.
     */
    public static void drawRaceSettings(Graphics graphics) {
        setFullClip(graphics);
        drawBackdrop(graphics);
        drawSetupSelector(graphics);
        fonts[0].draw(graphics, Game.texts[95].toCharArray(), 180, fonts[0].height * 2, 1);
        smallFont.draw(graphics, Game.texts[51].toCharArray(), 180, 72, 1);
        fonts[2].draw(graphics, Game.scoreTable[5][Game.selections[5]].toCharArray(), 180, 84, 1);
        smallFont.draw(graphics, Game.texts[87].toCharArray(), 180, 126, 1);
        fonts[2].draw(graphics, Game.scoreTable[6][Game.selections[6]].toCharArray(), 180, 138, 1);
        settingsSlideX -= (settingsSlideX - 180) / 6;
        setFullClip(graphics);
        graphics.drawImage(pngImages[19], settingsSlideX, 240, anchorCenter);
        paintSoftKeys(graphics, Game.texts[34], Game.texts[13]);
    }

    private static void setFullClip(Graphics graphics) {
        graphics.setClip(0, 0, 360, 360);
    }

    // Ticks run at 20 per second.
    private static String formatTime(int ticks) {
        // Minutes and seconds as MM.SS: 1500 ticks are 75 seconds, shown as 01.15. Negative input
        // gives 00.00.
        if (ticks < 0) {
            return "00.00";
        }
        int seconds = ticks / 20 % 60;
        int minutes;
        String minuteText;
        if ((minutes = ticks / 20 / 60) < 10 && minutes >= 0) {
            minuteText = "0" + minutes;
        } else {
            minuteText = "" + minutes;
        }
        String secondText;
        if (seconds < 10 && seconds >= 0) {
            secondText = "0" + seconds;
        } else {
            secondText = "" + seconds;
        }
        return "" + minuteText + "." + secondText;
    }

    /**
     * Seconds within the minute plus one digit: ticks % 20 * 3 / 10 runs 0 to 5, so 1513 ticks
     * read 15.3. Minutes are dropped, so 75 seconds show as 15.
     */
    public static String formatClock(int ticks) {
        if (ticks < 0) {
            return "00.00";
        }
        int tenths = ticks % 20 * 3 / 10;
        int seconds;
        String secondText;
        if ((seconds = ticks / 20 % 60) < 10 && seconds >= 0) {
            secondText = "0" + seconds;
        } else {
            secondText = "" + seconds;
        }
        String tenthText = "" + tenths;
        return secondText + "." + tenthText;
    }

    /**
     * Minutes, colon, seconds and the same extra digit: 1513 ticks give 01:15.3.
     */
    public static String formatLapTime(int ticks) {
        if (ticks < 0) {
            return "00.00";
        }
        int tenths = ticks % 20 * 3 / 10;
        int seconds = ticks / 20 % 60;
        int minutes;
        String minuteText;
        if ((minutes = ticks / 20 / 60) < 10 && minutes >= 0) {
            minuteText = "0" + minutes;
        } else {
            minuteText = "" + minutes;
        }
        String secondText;
        if (seconds < 10 && seconds >= 0) {
            secondText = "0" + seconds;
        } else {
            secondText = "" + seconds;
        }
        String tenthText = "" + tenths;
        return minuteText + ":" + secondText + "." + tenthText;
    }

    public static int getObjectWidth(short sprite) {
        return lqaResources[4].getWidth(sprite);
    }

    /**
     * Adds the frame's origin y in LQA 4 to its height.
     */
    public static int getObjectHeight(short sprite) {
        return lqaResources[4].getHeight(sprite) + lqaResources[4].getOriginY(sprite);
    }

    /**
     * Highlight and arrows for the selected setup row. The half-width is the value's character
     * count * fonts[2].height / 3 + 10: six characters in a 12-pixel font give 34, a 68-pixel
     * strip. The track row uses a fixed 60 and no strip, leaving the map preview uncovered.
     */
    private static void drawSetupSelector(Graphics graphics) {
        int rowY = 0;
        int halfWidth = Game.scoreTable[Game.rowSelect][Game.selections[Game.rowSelect]].toCharArray().length
                * fonts[2].height / 3 + 10;
        // These y positions match the rows drawn in drawRaceSetup (rows 0 to 4) and
        // drawRaceSettings (rows 5 and 6).
        switch (Game.rowSelect) {
            case 0:
                rowY = 66;
                break;
            case 1:
                rowY = 102 + mapPreviewHeight / 2 - 5;
                halfWidth = 60;
                break;
            case 2:
                rowY = 224;
                break;
            case 3:
                rowY = 271;
                break;
            case 4:
                rowY = 318;
                break;
            case 5:
                rowY = 84;
                break;
            case 6:
                rowY = 138;
                break;
            default:
                break;
        }
        if (Game.rowSelect != 1) {
            graphics.setClip(180 - halfWidth, rowY - 1 - 6, halfWidth * 2, 10);
            graphics.drawImage(pngImages[16], 180, rowY - 1 - 6, anchorTopCenter);
        }
        // Arrows are left off the rows that drawRaceSetup shows as "X": row 2 when the current
        // selection is not 0, and row 3 when it is 1.
        if ((Game.selections[Game.modeRow] == 0 || Game.rowSelect != 2)
                && (Game.selections[Game.modeRow] != 1 || Game.rowSelect != 3)) {
            // The left arrow shows when the selection can go down, the right one while a later
            // value exists in that scoreTable row.
            if (Game.selections[Game.rowSelect] != 0) {
                lqaResources[7].drawAtTime(graphics, 0, System.currentTimeMillis(), 180 - halfWidth - arrowWidth / 2,
                        rowY - 1 - 6, true);
            }
            if (Game.selections[Game.rowSelect] < Game.scoreTable[Game.rowSelect].length - 1) {
                lqaResources[7].drawAtTime(graphics, 1, System.currentTimeMillis(), 180 + halfWidth, rowY - 1 - 6, true);
            }
        }
    }

    /**
     * Selector for the two cup options; their values are listed in scoreTable row optionIndex +
     * optionBase + 1 and drawn at y 84 and 138, where drawChampionshipScreen writes them.
     */
    private static void drawCupSetupSelector(Graphics graphics) {
        int rowY = 0;
        int halfWidth = Game.scoreTable[Game.optionIndex + Game.optionBase + 1][Game.optionValues[Game.optionIndex]]
                .toCharArray().length * fonts[2].height / 3 + 10;
        switch (Game.optionIndex) {
            case 0:
                rowY = 84;
                break;
            case 1:
                rowY = 138;
                break;
            default:
                break;
        }
        graphics.setClip(180 - halfWidth, rowY - 1 - 6, halfWidth * 2, 10);
        graphics.drawImage(pngImages[16], 180, rowY - 1 - 6, anchorTopCenter);
        if (Game.optionValues[Game.optionIndex] != 0) {
            lqaResources[7].drawAtTime(graphics, 0, System.currentTimeMillis(), 180 - halfWidth - arrowWidth / 2,
                    rowY - 1 - 6, true);
        }
        if (Game.optionValues[Game.optionIndex] < Game.scoreTable[Game.optionIndex + Game.optionBase + 1].length - 1) {
            lqaResources[7].drawAtTime(graphics, 1, System.currentTimeMillis(), 180 + halfWidth, rowY - 1 - 6, true);
        }
    }

    /**
     * Framed box from trophyPopup, with 8-pixel corners and 20-pixel edge and fill cells, each
     * drawn through a clip. The right and bottom corners place the image 36 pixels back so the
     * 8-pixel clip shows its pixels 28 to 35, and other cells show its pixels 8 to 27. The loops
     * run to (size - 16) / 20 inclusive and Math.min trims the last cell: width 100 gives columns
     * 0 to 4, the last 4 pixels wide.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, 8, 8);
        graphics.drawImage(pngImages[22], x, y, anchorTopLeft);
        graphics.setClip(x + width - 8, y, 8, 8);
        graphics.drawImage(pngImages[22], x + width - 36, y, anchorTopLeft);
        graphics.setClip(x, y + height - 8, 8, 8);
        graphics.drawImage(pngImages[22], x, y + height - 36, anchorTopLeft);
        graphics.setClip(x + width - 8, y + height - 8, 8, 8);
        graphics.drawImage(pngImages[22], x + width - 36, y + height - 36, anchorTopLeft);
        for (int column = 0; column <= (width - 16) / 20; column++) {
            graphics.setClip(x + 8 + column * 20, y, Math.min(width - 16 - column * 20, 20), 8);
            graphics.drawImage(pngImages[22], x + column * 20, y, anchorTopLeft);
            graphics.setClip(x + 8 + column * 20, y + height - 8, Math.min(width - 16 - column * 20, 20), 8);
            graphics.drawImage(pngImages[22], x + column * 20, y + height, 36);
        }
        for (int row = 0; row <= (height - 16) / 20; row++) {
            graphics.setClip(x, y + 8 + row * 20, 8, Math.min(height - 16 - row * 20, 20));
            graphics.drawImage(pngImages[22], x, y + row * 20, anchorTopLeft);
            graphics.setClip(x + width - 8, y + 8 + row * 20, 8, Math.min(height - 16 - row * 20, 20));
            graphics.drawImage(pngImages[22], x + width, y + row * 20, anchorTopRight);
        }
        for (int column = 0; column <= (width - 16) / 20; column++) {
            for (int row = 0; row <= (height - 16) / 20; row++) {
                graphics.setClip(x + 8 + column * 20, y + 8 + row * 20, Math.min(width - 16 - column * 20, 20),
                        Math.min(height - 16 - row * 20, 20));
                graphics.drawImage(pngImages[22], x + column * 20, y + row * 20, anchorTopLeft);
            }
        }
    }

    /**
     * Notice sized to the real canvas from game.getWidth and getHeight rather than the fixed 360.
     * It falls back to fixed English text without Game.texts and to the platform font without font
     * 0, both lines anchored at a third of the height.
     */
    public static void drawPortraitNotice(Graphics graphics) {
        setFullClip(graphics);
        graphics.setClip(0, 0, game.getWidth(), game.getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
        String secondLine = "";
        String firstLine;
        if (Game.texts != null) {
            firstLine = Game.texts[197];
        } else {
            firstLine = "PLEASE RETURN TO PORTRAIT POSITION";
            secondLine = "TO CONTINUE PLAYING";
        }
        if (fonts[0] == null) {
            graphics.setColor(16777215);
            graphics.drawString(firstLine, game.getWidth() / 2, game.getHeight() / 3, 33);
            graphics.drawString(secondLine, game.getWidth() / 2, game.getHeight() / 3, anchorTopCenter);
            return;
        }
        fonts[0].drawBoxed(graphics, firstLine.toCharArray(), game.getWidth() / 10,
                game.getHeight() / 8, 8 * game.getWidth() / 10,
                3 * game.getHeight() / 4, anchorCenter);
    }
}
