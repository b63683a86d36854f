import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends MenuScreen {

    // Screen shown once state 7 has waited long enough
    private int pageIndex;

    private boolean dirty;
    // Step counter of the current state (loading steps, intro frames)
    private int cursorPos;

    public int barHeight;
    private String caption;

    private boolean animating;
    private MenuPanel menuBar;

    public MenuPanel bodyPainter;

    // Options restored when a message screen is left with the cancel key
    private int option1;
    private int option2;
    private int option3;
    private boolean pendingFlag;
    private int cancelScreen;
    private int confirmScreen;
    private boolean centered;

    private boolean battleOver;
    private boolean flagE;
    private Image cursorImage;
    private Image cursorIcon;
    private int hudTop;

    public boolean keepBuffers;

    private MIDlet midlet;
    private Image arrowIcon;
    private Image[] frames;

    public int[] cellValues;
    private int gameMode;
    private int lastChoice;

    private int scrollMin;
    private int itemHeight2;
    private int selectedIndex;
    private int visibleCount2;

    private int itemCount2;
    private int gap2;
    private int animState;

    private int itemSize;
    private int margin;
    private int bannerHeight;
    private byte multiplier;

    private int cooldown;

    // Map cursor in screen pixels
    private int centerX;
    private int centerY;

    private int animTime;
    private int mapWidth;
    private int mapHeight;
    private int mapFlags;

    private Image cursorImage2;
    private Image digitsImage;
    private ClipRegion cursor;
    public ClipRegion digitRenderer;
    public ClipRegion bonusRenderer;
    private Image[] iconImages;
    // Bounds of the map regions
    public int[] minX;
    public int[] heights;
    public int[] maxX;
    public int[] maxY;
    private int subPhase;
    public boolean soundOn;

    private byte focusUnit;
    private byte focusTile;

    private int approachTimer;

    // Moving unit position (fixed point, 8 fraction bits) and its step
    private int animX;
    private int animY;
    private int hitX;
    private int hitY;

    private int animSpeedCount;
    private int blinkTimer;
    private int activeIndex2;

    public final void runStep() {
        flags++;

        if (state == 35) {
            updateScroll();

            if (okKey | selectKey | fireKey) {
                gameMode = selectedRow;
                soundOn = false;

                frames = new Image[33];

                cellValues = new int[2];

                for (int i = 0; i < 2; i++) {
                    cellValues[i] = -1;
                }

                keepBuffers = false;

                if (gameMode == 7) {
                    locked = new boolean[2];

                    locked[0] = false;
                    locked[1] = true;

                    moves = new Combatant[2];
                    chosen = new byte[2];

                    chosen[0] = -1;
                    chosen[1] = -1;

                    activeIndex2 = 0;

                    dirty = true;

                    setScreen(42);
                } else {
                    int first = randomInt(6);

                    frames[27] = loadImage("A" + first);

                    if (gameMode == 5) {
                        scrollMin = 1;
                    } else if (gameMode == 4) {
                        int second;

                        do {
                            second = randomInt(6);
                        } while (first == second);

                        frames[28] = loadImage("A" + second);
                    }

                    dirty = true;

                    setScreen(64);
                }
            } else if (cancelKey) {
                dirty = true;

                setScreen(8);
            }
        } else if (state == 64) {
            cursorPos++;

            if (!keepBuffers) {
                if (cursorPos == 1) {
                    for (int i = 0; i < 2; i++) {
                        if (cellValues[i] >= 100 && bonusRenderer == null) {
                            bonusRenderer = new ClipRegion(this);

                            bonusRenderer.load("BU", loadImage("BU"));
                        } else if (cellValues[i] != -1 && digitRenderer == null) {
                            digitRenderer = new ClipRegion(this);

                            digitRenderer.load("UT", loadImage("UT"));
                        }
                    }
                }

                if (cursorPos == 2) {
                    frames[2] = loadImage("EX");
                    frames[3] = loadImage((gameMode == 5 || (gameMode == 1 && mode != 35)
                            || gameMode == 10) ? "R" : "BS");
                } else if (cursorPos == 5) {
                    frames[19] = loadImage("HIL");
                    frames[20] = loadImage("HIR");
                    frames[1] = loadImage("GCUR");
                } else if (cursorPos == 6) {
                    frames[31] = loadImage("BA1");
                    frames[32] = loadImage((gameMode == 7 || gameMode == 9) ? "BH" : "BA2");
                } else if (cursorPos == 7) {
                    frames[4] = loadImage("PUP");

                    int hasUnit = 0;

                    if (mode == 33) {
                        switch (lastChoice) {
                        case 3:
                        case 4:
                        case 5:
                        case 7:
                        case 8:
                            frames[30] = loadImage("UN");
                            hasUnit = 1;
                            break;
                        }
                    }

                    frames[29] = loadImage(((hasUnit != 0) ? "UN"
                            : ((gameMode == 5 || (gameMode == 1 && mode != 35)
                            || gameMode == 10) ? "R" : "BS")) + "SM");
                }
            }

            if (cursorPos == 9) {
                if (!keepBuffers && mode != 49) {
                    setOptions(-1, -1, 92, false);
                }
            } else if (cursorPos >= 10) {
                if (mode != 49) {
                    bodyPainter.update();

                    if (!keepBuffers) {
                        animating = ((flags & 7) < 4);
                    }
                }

                if ((confirmKey && !(keyDown | keyUp)) | keepBuffers || mode == 49) {
                    keepBuffers = false;

                    dirty = true;

                    setScreen(11);
                }
            }
        } else if (state == 51) {
            setOptions(-1, -1, 8, true);

            if (flags > 4) {
                if (mode == 33) {
                    flagE = ((panel.choice == 1 || panel.choice == 3) ^ locked[0]);

                    if (candidates != null) {
                        int src = flagE ? 0 : 1;
                        int dst = ((src + 1) & 1);

                        keepBuffers = true;

                        if (!candidates[dst].applyEffect(chosen[dst], candidates[src])) {
                            writeUnitData(candidates[dst], (flagE) ? phase : 41);

                            saveSettings();

                            flagE = false;

                            moves[dst] = null;

                            chosen[dst] = -1;

                            resolveChoices();

                            if (chosen[dst] != -1) {
                                for (int k = 0; k < 2; k++) {
                                    moves[k] = createMove(chosen[k], chosen[((k + 1) & 1)],
                                            k == 0, candidates[k].owner == -1 || baseValues[candidates[k].owner] == 0);
                                }

                                int slotIdx = ((dst == 0) ^ locked[0]) ? 0 : 1;

                                frames[slotIdx + 27] = null;

                                cellValues[slotIdx] = chosen[dst];

                                setScreen(64);

                                return;
                            } else {
                                activeIndex2 = dst;

                                setScreen(42);

                                return;
                            }
                        }
                    }

                    setPendingState(false, true);
                } else if (mode == 49) {
                    if (soundOn) {

                        index = count / 10 - 4;

                        setScreen(49);
                    } else {
                        moves = null;
                        chosen = null;
                        locked = null;
                        focus = null;
                        candidates = null;

                        if (count != 70) {

                            baseValues = new byte[4];

                            for (int i = 0; i < 4; i++) {
                                baseValues[i] = 1;
                            }

                            costs = new byte[4];

                            playerSide = 1;

                            alwaysShow = true;

                            count += 10;

                            switchTo(31 + count / 10);
                        } else {
                            setScreen(expertMode ? 67 : 32);
                        }
                    }
                } else {
                    if (gameMode == 7) {

                        for (int i = 0; i < 2; i++) {
                            moves[i] = null;

                            moves[i] = createMove(chosen[i], chosen[((i + 1) & 1)],
                                    i == 0, locked[i]);
                        }
                    }

                    showMessage(getString(44), getString(1), getString(2), 64, 8, true);
                }
            }
        } else if (state == 11) {

            if (cancelKey && panel.itemId != 19 && panel.itemId != 85 && panel.itemId != 20) {
                consumeInput();
                onEnter();
            } else {

                if (panel.handleInput(keyLeft, keyRight, keyUp, keyDown, okKey | selectKey, fireKey)) {
                    consumeInput();
                }

                if (panel.selectedIndex > 0) {
                    flags = 0;
                    state = 51;
                }
            }
        } else if (state == 19) {
            updateScroll();

            if (cancelKey) {
                consumeInput();
                selectedRow = 0;
                okKey = true;
            }

            if (fireKey || okKey || selectKey) {
                consumeInput();
                switch (ids[selectedRow]) {

                case 6: {
                    if (!selectable) {
                        selectable = true;
                        select(pad == 44 ? 4 : (gameMode != 7
                                && gameMode != 9 ? 5 : 6));
                    } else {
                        stopSelectionSound();

                        selectable = false;
                    }

                    setItem(selectedRow, getString(10) + ": " + getString(selectable ? 11 : 12));
                }
                break;

                case 8: {
                    if (pad == 11) {
                        int nextScreen;

                        if (mode == 49 && soundOn) {
                            index = count / 10 - 4;

                            nextScreen = 49;
                        } else {
                            if (mode == 35) {
                                index = 35;
                            } else {
                                index = 12;
                            }

                            nextScreen = 8;
                        }

                        String s = getString(123);

                        showMessage(s.substring(1, (mode == 33 && !expertMode) ? s.length()
                                : s.indexOf(92)), getString(1), getString(2), nextScreen, 19, false);
                    } else {
                        state = 44;
                        pendingMask += (1 << 20);
                        showPending();
                    }
                }
                break;

                case 11: {
                    setOptions((activeIndex != -1) ? 3 : ((mode == 49 && !soundOn)
                            ? 102 : -1), 15, -1, false);

                    select(gameMode != 7 && gameMode != 9 ? 5 : 6);

                    state = 11;
                }
                break;

                case 14: {
                    showScreen(14);
                }
                break;

                case 44: {
                    redrawMap();
                    setOptions((!alwaysShow) ? -1 : ((mode == 49) ? 102 : 124), 15, -1, false);

                    select(4);

                    state = 44;
                }
                break;

                case 51: {
                    showMessage(getString(172), getString(1), getString(2), 51, 19, false);
                }
                break;
                }
            }
        } else if (state == 1) { // loading, one step every few frames

            if (flags > 2) {

                flags = 0;
                if (cursorPos == 0) {
                    cursorIcon = loadImage("L2");

                    try {
                        String demo = midlet.getAppProperty("HO-Demo");

                        expertMode = demo == null || demo.compareTo("3BG4DF5DR143") != 0;
                    } catch (Throwable ignored) {
                    }

                    String url = midlet.getAppProperty("HO-URL-" + languages[0]);
                    if (url == null || url.length() == 0) {
                        languages[0] = "en-US";
                    }

                    counter = 0;
                    if (stateBits[0] == 0) {
                        stateBits[0] = 1;
                        stateBits[8] = 1073741824;
                    }

                    index = 12;

                    enabled = ((stateBits[8] & 1073741824) != 0);
                }
                if (cursorPos == 1) {
                    loadFont();
                }
                if (cursorPos == 2) {
                    loadStrings(true);
                }
                if (cursorPos == 3) {
                    ids = new int[25];
                    setOptions(-1, -1, -1, false);
                    hudTop = lineHeight + 8;
                    barHeight = lineHeight + 4;
                    spacing = 5;
                }
                if (cursorPos == 4) {

                    DataReader reader = openData("FPG");

                    statBits = new int[25];
                    mods = new int[25];
                    modifiers = new int[25];
                    kinds = new byte[25];

                    for (int i = 0; i < 25; i++) {

                        statBits[i] = reader.readInt();
                        mods[i] = reader.readInt();
                        modifiers[i] = reader.readCompactInt();
                        kinds[i] = reader.readByte();
                    }

                    prices = new int[11];
                    for (int i = 0; i < 11; i++) {
                        prices[i] = reader.readCompactInt();
                    }
                    weights = new short[16];
                    for (int i = 0; i < 16; i++) {
                        weights[i] = reader.readShort();
                    }

                    spare = new int[6];
                    variants = new byte[6];

                    for (int i = 0; i < 6; i++) {
                        spare[i] = reader.readInt();
                        variants[i] = reader.readByte();
                    }

                    spare[3] = 28688;
                    spare[2] = 328965;
                }
                if (cursorPos == 5) {
                    sounds = new MenuData[7];
                    sounds[0] = openMenu("MMENU");
                    sounds[1] = openMenu("MGOOD");
                    sounds[2] = openMenu("MNEUT");
                    sounds[3] = openMenu("MEVIL");
                    sounds[4] = openMenu("MMAP");
                    sounds[6] = openMenu("MFIGHT");
                    sounds[5] = openMenu("MGAME");
                }
                if (cursorPos == 12) {
                    setScreen(4);
                }
                cursorPos++;
            }
        } else if (state == 3) {
            if (flags > 50) {
                setScreen(6);
            }
        } else if (state == 4) {
            if (flags > 50) {
                setScreen(3);
            }
        } else if (state == 6) {

            if (cancelKey | fireKey) {
                selectable = !(cancelKey | okKey);

                dirty = true;

                setScreen(5);
            }
        } else if (state == 5) {
            if (confirmKey) {
                dirty = true;

                setScreen(8);
            }
        } else if (state == 7) {
            if (flags > 4) {
                setScreen(pageIndex);
            }
        } else if (state == 62) { // map loading steps
            if (cursorPos == 0) {
                cursor = new ClipRegion(this);

                cursor.load("MAP", null);

                mapWidth = cursor.width(0);
                mapHeight = cursor.height(0);
            }
            if (cursorPos == 2) {
                digitRenderer = new ClipRegion(this);

                digitRenderer.load("UT", loadImage("UT"));
            }
            if (cursorPos == 3) {
                bonusRenderer = new ClipRegion(this);

                bonusRenderer.load("BU", loadImage("BU"));
            }
            if (cursorPos == 4) {
                overlayImage = loadImage("BS");
            }
            if (cursorPos == 5) {
                digitsImage = loadImage("FL");
                cursorImage2 = loadImage("MCUR");
            }
            if (cursorPos == 6) {
                setScreen(44);
            }
            cursorPos++;
        } else if (state == 44) { // map
            if (category == 10 && flags > 4) {
                category = lastIndex;
                buildMenu(index);
                if (mode == 49 && subPhase == 0) {
                    showDialog(42, null, null, false);
                }
                return;
            }

            boolean mapChanged = false;

            int oldX = offsetX;
            int oldY = offsetY;

            if (category <= 1) {
                if (pendingMask != 0) {
                    showPending();
                }
                int startX = centerX;
                int startY = centerY;
                boolean autoConfirm = false;

                if (alwaysShow) {
                    // Tutorial: the expected tile confirms itself
                    if (mode == 49 && subPhase != 4) {
                        if (subPhase != 4) {
                            boolean tutorialHit = false;

                            if (count == 10) {
                                if (subPhase == 0) {
                                    if (isTileSelected(12)) {
                                        tutorialHit = true;
                                    }
                                } else if (subPhase == 3 && isTileSelected(phase)) {
                                    tutorialHit = true;
                                }
                            } else if (count == 20 || count == 30
                                    || count == 40) {
                                if (subPhase == 1) {
                                    if (isTileSelected(count != 20 && count == 30 ? 19 : 17)) {
                                        if (cooldown == 50) {
                                            tutorialHit = true;
                                        } else if (cooldown > 75) {
                                            showDialog(31 + count + 3, null, null, false);
                                        }
                                    }
                                } else if (subPhase == 3 && isTileSelected((count == 20)
                                        ? 18 : ((count == 30) ? 16 : 20))) {
                                    tutorialHit = true;

                                    cooldown = 0;
                                }
                            }

                            if (tutorialHit) {
                                consumeInput();
                                autoConfirm = true;
                                selectKey = true;
                            }
                        }
                    } else {
                        if (menuKey && category <= 1) {
                            lastIndex = category;
                            category = 5;
                            animating = false;

                            focusTile = -1;

                            consumeInput();
                        }

                        if (keyLeft | keyUpLeft | keyDownLeft) {
                            centerX -= 2;
                        }

                        if (keyRight | keyUpRight | keyDownRight) {
                            centerX += 2;
                        }

                        if (keyUp | keyUpLeft | keyUpRight) {
                            centerY -= 2;
                        }

                        if (keyDown | keyDownLeft | keyDownRight) {
                            centerY += 2;
                        }
                    }

                    // Scroll the map when the cursor reaches an edge
                    if (centerX < startX && centerX < 16) {
                        offsetX += 12;

                        if (offsetX < 0) {
                            centerX = startX;
                        }

                        if (centerX < 0) {
                            centerX = 0;
                        }
                    }

                    if (centerX > startX && centerX > viewWidth - 32) {
                        offsetX -= 12;

                        if (offsetX > -(mapWidth - viewWidth)) {
                            centerX = startX;
                        }

                        if (centerX >= viewWidth - 2) {
                            centerX = viewWidth - 2 - 1;
                        }
                    }

                    if (centerY < startY && centerY < 16) {
                        offsetY += 12;

                        if (offsetY < 0) {
                            centerY = startY;
                        }

                        if (centerY < 0) {
                            centerY = 0;
                        }
                    }

                    if (centerY > startY && centerY > viewHeight - 32) {
                        offsetY -= 12;

                        if (offsetY > -(mapHeight - viewHeight)) {
                            centerY = startY;
                        }

                        if (centerY >= viewHeight - 2) {
                            centerY = viewHeight - 2 - 1;
                        }
                    }

                    // Find the region and the unit under the cursor
                    if (category != 5 && (centerX != startX || centerY != startY
                            || offsetX != oldX || offsetY != oldY || flags <= 25)) {
                        int tx = centerX - offsetX;
                        int ty = centerY - offsetY;

                        focusUnit = -1;
                        focusTile = -1;

                        boolean searchRegion = true;
                        boolean searchUnit = true;

                        for (byte b = 0; b < 41 && (searchRegion | searchUnit); b++) {

                            if (searchRegion && tx <= maxX[b] && ty <= maxY[b]
                                    && tx >= minX[b] && ty >= heights[b]
                                    && cursor.contains(b, tx, ty)) {
                                focusUnit = b;

                                searchRegion = false;
                            }

                            if (searchUnit && slots[b] != null) {
                                int half = digitRenderer.width(slots[b].type - 6) >> 1;

                                if (tx >= posX[b] - half && tx < posX[b]
                                        + half && ty >= posY[b] - digitRenderer.height(slots[b].type - 6)
                                        && ty < posY[b]) {
                                    focusTile = b;

                                    searchUnit = false;
                                }
                            }
                        }
                    }

                    if (category != 3 && (mode != 49 || fireKey || subPhase == 4
                            || autoConfirm)) {
                        if (selectKey | okKey) {
                            consumeInput();

                            if (category == 0) {
                                if (focusTile != -1 && slots[focusTile].owner == playerSide) {
                                    if (slots[focusTile].rest == 0) {
                                        extra = collectTargets(focusTile, false, slots[focusTile]);

                                        category = 1;

                                        if (autoConfirm && subPhase == 20) {
                                            phase = 18;
                                        }
                                    }
                                } else if (focusUnit != -1 && occupied[focusUnit] == playerSide
                                        && types[focusUnit] == 11 && occupied[focusUnit] == playerSide
                                        && (mode != 49 || count == 10)) {
                                    consumeInput();

                                    lastId = focusUnit;

                                    lastIndex = category;

                                    index = 43;
                                    category = 10;

                                    flags = 0;

                                    setOptions(-1, -1, 8, true);

                                    return;
                                }
                            } else if (category == 1) {
                                if (pad == 44) {
                                    category = 0;
                                }

                                if (focusUnit != -1) {
                                    for (int k = 0; k < extra.length; k++) {

                                        if (focusUnit == extra[k]) {

                                            phase = extra[k];

                                            if (pad == 44) {
                                                focus = slots[lastId];
                                            }

                                            if (slots[phase] != null && slots[phase].owner == playerSide) {
                                                int rc;
                                                String text;

                                                if ((rc = slots[phase].merge(focus, true)) == 0) {
                                                    activeIndex = 25;
                                                    text = getString(99);
                                                } else {
                                                    activeIndex = 26;
                                                    String s;
                                                    int sep = (s = getString(126)).indexOf(42);

                                                    if (rc == 1) {
                                                        text = s.substring(0, sep);
                                                    } else {
                                                        text = s.substring(sep + 1);
                                                    }
                                                }

                                                showDialog(activeIndex, null, text, activeIndex == 25);
                                            }

                                            if (category != 3) {
                                                beginMove(lastId, phase, pad == 43);
                                            }

                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (fireKey) {
                            consumeInput();

                            if (mode == 49) {
                                focus = null;

                                pad = 44;

                                showDialog(31 + count + 5, null, null, false);

                                fireKey = true;
                            } else {
                                String text = getString(94);

                                countNearby();

                                if ((mapFlags & 1) == 0) {
                                    text = text.substring(0, text.indexOf(92));
                                }

                                showDialog(22, null, text, true);
                            }
                        } else if (extraKey && (focusTile != -1 || focusUnit != -1 && types[focusUnit] != -1)) {
                            extraKey = false;

                            lastIndex = category;

                            index = 44;
                            category = 10;

                            flags = 0;

                            setOptions(-1, -1, 8, true);
                        }
                    }

                } else if (--cooldown < 0) { // computer player's turn

                    cooldown = 2;

                    int[] scores = new int[4];
                    int[] counts = new int[4];

                    for (byte b = 0; b < 41; b++) {

                        if (slots[b] != null && slots[b].owner != -1) {
                            counts[slots[b].owner] += slots[b].level;
                            scores[slots[b].owner] += slots[b].power();
                        }
                    }

                    int rank = 1;

                    for (byte b = 0; b < 4; b++) {
                        if (scores[b] > scores[playerSide]) {
                            rank++;
                        }
                    }
                    int targetTile = startValues[playerSide] & 255;
                    int homeCount = startValues[playerSide] < 256 ? 1
                            : (startValues[playerSide] < 65536) ? 2 : 3;
                    int bestThreat = -1;

                    // Pick the most threatened home tile
                    for (int p = 0; p < homeCount; p++) {
                        int cand = startValues[playerSide] >> (p << 3) & 255;
                        int threat = 0;

                        for (int q = 0; q < 41; q++) {
                            if (slots[q] != null && slots[q].owner != playerSide && slots[q].owner != -1) {
                                int dist;

                                if ((dist = distance(cand, q)) == 0) {
                                    dist = 1;
                                }

                                threat += ((dist <= 5 ? slots[q].power()
                                        << 8 : 1280) / dist);
                            }
                        }

                        if (threat > bestThreat || threat == bestThreat && randomInt(100) < 50) {
                            targetTile = cand;
                            bestThreat = threat;
                        }
                    }

                    int threatLevel = bestThreat >> 8;
                    byte[] nearTiles = collectTargets(targetTile, true, null);
                    int ownFirePower = 0;

                    for (int n = 0; n < nearTiles.length; n++) {
                        if (slots[nearTiles[n]] != null && slots[nearTiles[n]].owner == playerSide) {
                            ownFirePower += slots[nearTiles[n]].power();
                        }
                    }
                    int bestCost = 25;

                    if (pendingMask == 0 && randomInt(100) > 60) {
                        category = 1;
                        cooldown = 0;
                    }

                    // Build decisions
                    if (category == 0) {
                        int[] scoresArr = new int[11];

                        for (int q = 0; q < 41; q++) {
                            if (slots[q] != null && slots[q].owner == playerSide) {
                                for (int r = 0; r < slots[q].effects.length; r++) {
                                    int idx;
                                    if ((idx = slots[q].effects[r] - 14) >= 0) {
                                        scoresArr[idx] += slots[q].effectValues[0];
                                    }
                                }
                            }
                        }

                        int bestVal = -1;
                        byte bestLevel = -1;
                        int bestU = -1;

                        for (int u = 0; u < 11; u++) {
                            int available = countOf(u);

                            boolean ok = false;

                            if (available > 0) {
                                focus = new Unit(u + 14, available, playerSide);
                                do {
                                    extra = collectTargets(targetTile, true, focus);

                                    if (extra.length > 0) {
                                        ok = true;
                                        break;
                                    }
                                } while (!focus.applyEffect(u + 14, null));
                            }

                            if (ok) {
                                byte fLevel = focus.level;

                                int val;

                                if ((val = focus.power() / 12
                                        >> (bestU != -1 && scoresArr[u] > scoresArr[bestU] ? 1
                                        : 0)) > bestVal || val == bestVal && randomInt(100) < 60) {
                                    bestU = u;
                                    bestVal = val;
                                    bestLevel = fLevel;
                                }
                            }
                        }

                        bestCost = -1;

                        if (bestU != -1 && (bestU >= 4 || threatLevel >= strengthTable[costs[playerSide]] << 4
                                || rank != 1
                                || ownFirePower == 0 && threatLevel <= strengthTable[costs[playerSide]] << 1
                                || threatLevel > (strengthTable[costs[playerSide]] << 1) + ownFirePower
                                && scores[playerSide] < 3000
                                || count < 3
                                || bestVal > 240 && counts[playerSide] < 50
                                || counts[playerSide] < 10
                                || rank == 4 && bestU > 4 && scores[playerSide] < 5000)) {
                            bestCost = bestU + 14;
                        }

                        if (bestCost != -1) {
                            int lvl = bestLevel;

                            if (bestLevel > 1) {
                                lvl -= randomInt(lvl);
                            }

                            focus = new Unit(bestCost, lvl, playerSide);

                            byte pick = -1;

                            extra = collectTargets(targetTile, true, focus);

                            for (byte b3 = 0; b3 < extra.length; b3++) {
                                if (slots[extra[b3]] == null || slots[extra[b3]].owner == playerSide) {
                                    continue;
                                }

                                int power = focus.power();

                                if (slots[extra[b3]].owner != -1 || power > slots[extra[b3]].power()) {

                                    if (extra[0] == targetTile && slots[extra[0]] != null) {
                                        pick = 0;
                                    } else if (slots[targetTile] == null || slots[targetTile].power() < power) {
                                        pick = b3;
                                    }
                                }
                                break;
                            }

                            if (pick == -1) {
                                byte[] best = new byte[3];
                                int[] dists = new int[3];

                                for (byte b4 = 0; b4 <= 2; b4++) {
                                    dists[b4] = 82;
                                    best[b4] = -1;
                                }

                                for (byte b4 = 0; b4 < extra.length; b4++) {
                                    chooseBest(extra[b4]);

                                    for (byte b5 = 0; b5 <= 2; b5++) {
                                        if (bestCosts[b5] < dists[b5]) {

                                            dists[b5] = bestCosts[b5];
                                            best[b5] = b4;
                                        }
                                    }
                                }

                                if (best[2] != -1 && dists[2] <= dists[0]) {
                                    pick = best[2];
                                } else if (best[0] != -1 && slots[extra[best[0]]] == null) {
                                    pick = best[0];
                                } else {
                                    pick = best[1];
                                }
                            }

                            byte dest = extra[pick];

                            if (lvl < bestLevel && (slots[dest] != null && slots[dest].owner != playerSide
                                    || slots[dest] == null && types[dest] >= 4 && types[dest] <= 9)) {
                                focus = new Unit(bestCost, bestLevel, playerSide);
                            }

                            beginMove((byte) targetTile, (byte) dest, true);

                        } else {
                            focus = null;

                            cooldown = -1;

                            category = 1;
                        }
                    }

                    // Unit moves
                    if (category == 1) {

                        byte bestSrc = -1;
                        byte moveFrom = 0;

                        while (true) {

                            if (moveFrom < 41) {

                                if (slots[moveFrom] == null || slots[moveFrom].owner != playerSide
                                        || slots[moveFrom].rest != 0) {
                                    moveFrom++;
                                    continue;
                                }

                                bestSrc = -1;

                                extra = collectTargets(moveFrom, false,
                                        slots[moveFrom]);

                                if (extra.length <= 0) {
                                    moveFrom++;
                                    continue;
                                }

                                chooseBest(moveFrom);

                                if (slots[moveFrom].target == nearestTiles[3]
                                        && threatLevel < (strengthTable[costs[playerSide]]
                                        >> 1) / 5) {

                                    slots[moveFrom].target = -1;
                                }

                                int gain = slots[moveFrom].power() * 120;

                                for (byte b3 = 0; b3 < extra.length; b3++) {
                                    if (slots[extra[b3]] != null && slots[extra[b3]].owner != playerSide
                                            && (slots[moveFrom].target != nearestTiles[1]
                                            || slots[moveFrom].target == extra[b3])
                                            && gain > slots[extra[b3]].power()) {
                                        bestSrc = b3;
                                    }
                                }

                                if (bestSrc == -1 && threatLevel > strengthTable[costs[playerSide]]
                                        && gain > ownFirePower
                                        && (slots[targetTile] == null
                                        || slots[moveFrom].merge(slots[targetTile], true)
                                        == 0)) {

                                    slots[moveFrom].target = (byte) targetTile;
                                }

                                if (slots[moveFrom].target == -1
                                        || types[slots[moveFrom].target]
                                        != nearestTiles[4] && types[slots[moveFrom].target]
                                        != nearestTiles[1]) {

                                    if (gain <= strengthTable[occupied[nearestTiles[1]]]
                                            * 50 && bestCosts[1] > 5) {

                                        if (nearestTiles[4]
                                                != -1 && bestCosts[0]
                                                * 150 > bestCosts[4]
                                                * 100) {
                                            int mk;

                                            for (mk = 0; mk < 8
                                                    && types[nearestTiles[4]]
                                                    != matchKinds[mk]; mk++) {
                                            }

                                            if (gain > strengthTable[mk] * 80) {
                                                slots[moveFrom].target = nearestTiles[4];
                                            }
                                        }
                                    } else {
                                        slots[moveFrom].target = nearestTiles[1];
                                    }

                                    if (slots[moveFrom].target == -1) {
                                        if (nearestTiles[0] != -1 && bestCosts[0] <= 5 << (scores[playerSide]
                                                > scores[slots[nearestTiles[0]].owner] ? 1
                                                : 0)) {
                                            if (gain > slots[nearestTiles[0]].power() * 100) {
                                                slots[moveFrom].target = nearestTiles[0];
                                            } else {
                                                int d1;
                                                int d2 = d1 = distance(nearestTiles[0], nearestTiles[3]);

                                                if (slots[nearestTiles[0]].rest != 50) {
                                                    d2 = distance(nearestTiles[0]
                                                            + slots[nearestTiles[0]].rest, nearestTiles[3]);
                                                }

                                                if (d1 < 5 && d1 <= d2) {
                                                    slots[moveFrom].target = nearestTiles[3];
                                                }
                                            }
                                        }

                                        if (slots[moveFrom].target == -1) {
                                            if (nearestTiles[5] != -1 && counts[playerSide] > 10) {
                                                slots[moveFrom].target = nearestTiles[5];
                                            } else {
                                                slots[moveFrom].target = nearestTiles[2];
                                            }
                                        }
                                    }
                                }
                                if (slots[moveFrom].target == moveFrom) {
                                    slots[moveFrom].rest = 50;
                                    slots[moveFrom].target = -1;
                                    moveFrom++;
                                    continue;
                                }

                                if (slots[moveFrom].target
                                        == -1) {
                                    moveFrom++;
                                    continue;
                                }

                                if (bestSrc == -1) {
                                    bestCosts[0] = 54;
                                    for (byte b3 = 0; b3 < extra.length; b3++) {
                                        int dist;

                                        if ((dist = distance(slots[moveFrom].target, extra[b3])) < bestCosts[0]) {
                                            bestCosts[0] = dist;
                                            bestSrc = b3;
                                        }
                                    }
                                }

                                focus = slots[moveFrom];

                                beginMove(moveFrom, extra[bestSrc], false);
                            }
                            if (bestSrc == -1) {
                                if (bestCost == 25) {
                                    category = 0;
                                    break;
                                }
                                nextTurn();
                                return;
                            }
                            break;
                        }
                    }
                }
            } else if (category == 2) { // unit moving to its destination

                if (approachTimer <= -2) {

                    if (approachTimer == -2) {
                        int dx = (hitX > 0 ? 1 : -1) * (hitX >> 1) + 1;
                        int dy = (hitY > 0 ? 1 : -1) * (hitY >> 1) + 1;

                        if (animX <= (posX[phase] << 8)
                                + dx && animX >= (posX[phase] << 8)
                                - dx && animY <= (posY[phase] << 8)
                                + dy && animY >= (posY[phase] << 8) - dy) {

                            animX = posX[phase] << 8;
                            animY = posY[phase] << 8;
                            approachTimer = 20;

                            if (pad == 43) {
                                selectedIndex = focus.type - 14;
                            }

                            if (slots[phase] == null && (types[phase] == -1 || types[phase] == 11
                                    && occupied[phase] == playerSide
                                    || types[phase] == 10 || mode == 49)) {

                                slots[phase] = focus;

                                focus = null;

                                occupied[phase] = slots[phase].owner;

                                animTime = 1000000;

                                mapChanged = true;
                            } else if (types[phase] == 0) {

                                int fIdx = -1;

                                for (int k = 0; k
                                        < focus.effects.length; k++) {
                                    if (focus.effects[k] == 24) {
                                        fIdx = k;
                                        break;
                                    }
                                }

                                if (fIdx != -1) {

                                    byte amount = focus.effectValues[fIdx];

                                    for (int k = 0; k < amount; k++) {
                                        if (focus.applyEffect(24, null)) {
                                            focus = null;
                                            break;
                                        }
                                    }

                                    if (focus != null) {
                                        focus.adjust(amount * -5);
                                    }
                                }
                            }

                            if (slots[phase] != null && focus != null && slots[phase].owner == playerSide) {
                                approachTimer = ((lastId == phase) ? -3 : -15);
                            }
                        } else {
                            if (animX > (posX[phase] << 8)
                                    + dx || animX < (posX[phase] << 8) - dx) {

                                animX += hitX;
                            }

                            if (animY > (posY[phase] << 8)
                                    + dy || animY < (posY[phase] << 8) - dy) {

                                animY += hitY;
                            }
                        }
                    } else {
                        approachTimer--;

                        if (approachTimer <= -15) {

                            int result = slots[phase].merge(focus, false);

                            slots[phase].adjust(result);

                            focus = null;

                            approachTimer = 20;
                        }
                    }
                } else {
                    approachTimer--;

                    if (approachTimer <= -1) {

                        lastIndex = 0;

                        int progress = stateBits[12];

                        animating = true;

                        if (focus != null || mode == 49) {
                            pad = 44;
                        }

                        if (focus == null) {

                            if (mode == 49) {
                                if (subPhase == 4) {

                                    subPhase = 5;
                                } else {
                                    if (count == 20) {
                                        slots[phase].rest = 0;
                                    } else if (count == 30) {
                                        int unitType = 14 + randomInt(11);

                                        slots[19] = new Unit(unitType, 1, 1);
                                        slots[19].merge(new Unit(6, 1, -1), false);

                                        animTime = 1000000;
                                        redrawMap();
                                    }

                                    subPhase = 4;
                                }

                                showDialog(31 + count + subPhase, null, null, false);
                            } else if (types[phase] == 10 && slots[phase].rest != 50) {
                                adjustStat(playerSide, 100, 1, 1);
                            }

                            if (pad == 43) {
                                if ((mapFlags & 2) != 0) {
                                    buildMenu(43);

                                    animState = 1001001;
                                } else {
                                    pad = 44;

                                    setOptions((!alwaysShow) ? -1 : ((mode == 49)
                                            ? 102 : 124), 15, -1, false);
                                }
                            }
                        } else if (slots[phase] != null) {
                            if (mode != 49) {

                                if (!alwaysShow && (slots[phase].owner == -1
                                        || baseValues[slots[phase].owner] == 0)) {

                                    switchTo(27);

                                    return;
                                }

                                if ((stateBits[6] & 4) != 0) {
                                    switchTo(27);
                                    return;
                                }

                                showDialog(27, getString(166), getDescription(27, true), false);
                            } else {

                                if (subPhase == 4) {

                                    subPhase = 5;
                                } else {

                                    subPhase = 4;

                                    slots[17] = new Unit(17, 1, 1);
                                }

                                showDialog(31 + count + subPhase, null, null, false);
                            }
                        } else if (types[phase] == 11) {

                            if (!alwaysShow && baseValues[occupied[phase]]
                                    == 0) {

                                switchTo(111);
                                return;
                            }

                            if ((stateBits[6] & 4) != 0) {
                                switchTo(111);
                                return;
                            }

                            showDialog(111, getString(166), getDescription(111, true), false);
                        } else if (types[phase] != -1) {

                            String title;
                            String s1 = (title = getString(75
                                    + types[phase])).substring(0, title.indexOf('*'));
                            String body = getString(128 + types[phase]);

                            boolean wide = false;
                            boolean firstVisit = false;
                            boolean showTip = false;

                            int msgIndex = 100 + types[phase];
                            int mk = -1;

                            switch (types[phase]) {

                            case 0:
                            case 2:
                                wide = true;
                            default: {
                                for (int k = 0; k < 8; k++) {

                                    if (matchKinds[k] == types[phase]) {
                                        if (!(firstVisit = (progress & 1 << k) == 0)) {
                                            if (focus.type >= 14) {
                                                mk = k + 6;
                                            }

                                            if (alwaysShow && (stateBits[6] & 4) == 0) {
                                                showTip = true;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            break;

                            case 1:
                                if (maxCounts[playerSide] < 2000) {

                                    msgIndex = 24;
                                    firstVisit = true;
                                    break;
                                }
                                wide = true;
                                break;
                            }

                            int cut;
                            if ((cut = body.indexOf('*')) != -1) {
                                if (firstVisit) {
                                    body = body.substring(cut + 1);
                                    if (types[phase] == 8) {
                                        int sep = body.indexOf('/');

                                        if ((progress & 256) == 0) {
                                            body = body.substring(sep + 1);
                                        } else {
                                            body = body.substring(0, sep);
                                        }
                                    }
                                } else {
                                    body = body.substring(0, cut);
                                    if (mk != -1) {
                                        String s2;
                                        String s3 = (s2 = getString(mk + 50)).substring(0, s2.indexOf('*'));

                                        body = body + "\\N" + replaceToken(getString(138), "<V>", s3);
                                    }
                                }
                            }

                            if (!firstVisit) {
                                body += getDescription(100 + types[phase], showTip);
                            }

                            showDialog(msgIndex, s1, body, wide);
                        }

                        if (category == 2) {
                            category = 0;
                        }
                    }
                }
            }

            // Dialog on the map
            if (category == 3) {
                boolean done = activeIndex == -1;
                boolean confirmed = false;
                boolean cancelled = false;

                if (mode == 49 && (activeIndex < 29 || activeIndex >= 100)
                        && subPhase != 4 && activeIndex != 20) {
                    if (++cooldown > 25) {
                        confirmed = true;
                        cooldown = 0;
                    }
                } else if (!alwaysShow && activeIndex != 20
                        && activeIndex != 27 && activeIndex != 111) {
                    switch (activeIndex) {

                    case 25: {
                        confirmed = slots[phase].merge(focus, true) == 0;
                    }
                    break;

                    case 101: {
                        boolean check;

                        if ((stateBits[12] & 10 + playerSide) != 0) {
                            check = (stateBits[14] >> (playerSide << 3) & 255) < 2;
                        } else {
                            check = true;
                        }

                        if (check) {
                            int needed = (variants[costs[playerSide]] == 3) ? 3
                                    : ((variants[costs[playerSide]] == 2) ? 4
                                    : 6);

                            confirmed = maxCounts[playerSide] >= needed * 1000;
                        }
                    }
                    break;

                    default: {
                        confirmed = true;
                    }
                    break;
                    }

                    cancelled = !confirmed;
                } else {
                    confirmed = fireKey | okKey | selectKey;
                    cancelled = cancelKey;

                    bodyPainter.update();

                    if (confirmed) {
                        arrowIcon = null;
                        flags = 0;
                    }
                }

                if (confirmed) {
                    consumeInput();
                    flags = -1;
                    if (activeIndex < 22 && activeIndex != -1) {
                        pendingMask -= (1 << activeIndex);
                    }

                    switch (activeIndex) {
                    case 0: {
                        done = true;
                    }
                    break;

                    case 20: {
                        writeStats();
                        dirty = true;
                        if (mode != 49) {
                            index = 12;
                        } else if (soundOn) {
                            index = 0;
                            setScreen(49);
                            return;
                        }
                        setScreen(8);
                        return;
                    }

                    case 22: {
                        pad = 44;

                        nextTurn();
                    }
                    break;

                    case 24: {
                        flagE = false;
                        switchTo(101);
                        done = true;
                    }
                    break;

                    case 25: {

                        setOptions((!alwaysShow) ? -1 : ((mode == 49)
                                ? 102 : 124), 15, -1, false);

                        beginMove(lastId, phase, pad == 43);
                    }
                    break;

                    case 26: {
                        if (pad == 44) {
                            lastIndex = 0;
                            extra = null;
                        } else {
                            lastIndex = 1;
                        }

                        done = true;
                    }
                    break;

                    default: {
                        if (activeIndex != -1 && (activeIndex < 29 || activeIndex >= 100)) {
                            if (activeIndex > 100 && activeIndex < 110) {
                                int progress = stateBits[12];
                                boolean firstVisit = false;

                                for (int k = 0; k < 8; k++) {
                                    if (matchKinds[k] == types[phase]) {
                                        firstVisit = (progress & 1 << k) == 0;
                                        break;
                                    }
                                }

                                if (firstVisit) {
                                    slots[phase] = focus;

                                    focus = null;

                                    occupied[phase] = slots[phase].owner;

                                    mapChanged = true;

                                    animTime = 1000000;

                                    done = true;

                                    if (activeIndex == 108
                                            && (progress & 256) != 0) {
                                        stateBits[12] = progress - 256;
                                        saveSettings();

                                        adjustStat(playerSide,
                                                5000, 1, 1);
                                    }
                                }
                            } else if (activeIndex == 19) {
                                int progress = stateBits[12];
                                int bit = 1 << 26 + playerSide;
                                if ((progress & bit) != 0) {
                                    stateBits[12] = progress - bit;
                                    done = true;
                                }
                            }

                            if (!done) {
                                flagE = activeIndex == 101;
                                switchTo(activeIndex);
                                if (state != 44 || !alwaysShow) {
                                    return;
                                }
                                done = true;
                            }
                        } else if (activeIndex == 29) {

                            showDialog(35, null, null, false);
                        } else if (activeIndex == 30) {

                            showDialog(41, null, null, false);
                        } else if (subPhase == 5) {

                            count += 10;

                            switch (count) {

                            case 10: {
                                for (int k = 0; k < extra.length; k++) {
                                    occupied[extra[k]
                                            - ((extra[k] < 41) ? 0 : 41)] = -1;
                                }

                                extra = null;

                                occupied[startValues[1]] = playerSide;

                                showDialog(30, getString(139), getString(156), false);
                            }
                            break;

                            case 20: {
                                byte[] cleared = collectTargets(12, false, null);

                                slots[12] = null;

                                for (int k = 0; k < cleared.length; k++) {
                                    occupied[cleared[k]] = -1;
                                    slots[cleared[k]] = null;
                                }

                                slots[17] = new Unit(14 + randomInt(11), 5, 1);
                                occupied[17] = 1;
                            }
                            break;

                            case 30: {
                                occupied[17] = -1;

                                byte[] cleared = collectTargets(18, true, null);

                                for (int k = 0; k < cleared.length; k++) {
                                    occupied[cleared[k]] = -1;
                                    slots[cleared[k]] = null;
                                }

                                byte[] placed = collectTargets(19, true, null);

                                for (int k = 0; k < placed.length; k++) {

                                    int unitType, unitLevel;

                                    switch (placed[k]) {
                                    case 16:
                                        unitType = 14 + randomInt(11);
                                        unitLevel = 4;
                                        break;

                                    case 19:
                                        unitType = 14 + randomInt(11);
                                        unitLevel = 1;
                                        break;

                                    case 21:
                                        unitType = 14 + randomInt(11);
                                        unitLevel = 3;
                                        break;

                                    default:
                                        unitType = 7 + randomInt(7);
                                        unitLevel = 1;
                                        break;
                                    }

                                    slots[placed[k]] = new Unit(unitType, unitLevel, 1);

                                    occupied[placed[k]] = 1;

                                    if (k != 0) {
                                        slots[placed[k]].rest = 50;
                                    }
                                }
                            }
                            break;

                            case 40: {
                                byte[] cleared = collectTargets(19, true, null);

                                for (int k = 0; k < cleared.length; k++) {
                                    occupied[cleared[k]] = -1;
                                    slots[cleared[k]] = null;
                                }

                                byte[] placed = collectTargets(17, true, null);

                                for (int k = 0; k < placed.length; k++) {
                                    slots[placed[k]] = new Unit((k == 0)
                                            ? (14 + randomInt(11)) : 16, 1, k + 1
                                            & 3);

                                    occupied[placed[k]] = (byte) (k + 1 & 3);
                                }
                            }
                            break;

                            case 50: {
                                if (soundOn) {
                                    index = 0;

                                    dirty = true;

                                    setScreen(49);
                                    return;
                                }

                                switchTo(36);
                                return;
                            }
                            }

                            cooldown = 0;
                            animTime = 1000000;
                            redrawMap();

                            if (count != 10) {
                                showDialog(31
                                        + count + 1, null, null, false);
                            }
                            return;
                        } else if (subPhase == 4) {
                            if (count == 30 || count == 40) {
                                int tile = count == 30
                                        ? 19 : 17;
                                centerX = offsetX
                                        + posX[tile];
                                centerY = offsetY
                                        + posY[tile] - 3;
                            }
                            done = true;
                        } else {
                            done = true;
                        }
                    }
                    break;
                    }

                    if (!done) {
                        lastIndex = 0;
                    }
                } else if (cancelled) {
                    consumeInput();
                    switch (activeIndex) {
                    case 20: {
                        pendingMask -= (1 << activeIndex);
                        done = true;
                    }
                    break;
                    case 22: {
                        done = true;
                    }
                    break;
                    case 25: {
                        lastIndex = 1;
                        done = true;
                    }
                    break;
                    case 100:
                    case 101:
                    case 102: {
                        flagE = false;
                        lastChoice = activeIndex;

                        setPendingState(false, false);

                        done = true;
                    }
                    break;
                    }
                }
                if (done) {
                    category = lastIndex;
                    lastIndex = 0;
                    if (activeIndex == 20) {
                        onEnter();
                        selectedRow = menuItems.length - 1;
                    } else {
                        setOptions((!alwaysShow) ? -1 : ((mode == 49)
                                ? 102 : 124), (mode == 49 && pad == 43
                                && subPhase != 4) ? -1 : ((pad == 43) ? 5 : 15), -1, false);
                    }
                    if (category == 0 && pendingMask != 0) {
                        showPending();
                    } else {
                        activeIndex = -1;
                        arrowIcon = null;
                        iconImage = null;
                    }
                }
            }

            // Unit details
            if (category == 4) {
                if (battleOver) {
                    flags -= 3;

                    if (flags < 0) {
                        if (pad != 43) {
                            cursorIcon = null;
                            iconImages = null;
                        }

                        arrowIcon = null;
                        target = null;

                        setOptions((mode == 49) ? 102 : 124, (pad == 43) ? 5 : 15, -1, false);

                        if (mode == 49 && count == 0) {
                            byte kind = types[focusUnit];
                            boolean allMarked = true;

                            for (int k = 0; k < 25; k++) {
                                if (extra[k] < 41) {
                                    if (types[extra[k]] == kind) {
                                        extra[k] += 41;
                                    } else {
                                        allMarked = false;
                                    }
                                }
                            }

                            if (allMarked) {
                                category = 0;
                                showDialog(36, null, null, false);
                                return;
                            }
                        }
                        category = lastIndex;
                    }
                } else {

                    if (activeIndex == 23) {
                        if (keyLeft | keyRight) {
                            int step = keyRight ? 1 : -1;
                            consumeInput();
                            if (multiplier + step > 0 && multiplier + step
                                    <= target.effectValues[selectedIndex]) {

                                multiplier += step;
                            }
                        }

                        if (okKey | fireKey | cancelKey) {
                            activeIndex = -1;

                            if (!cancelKey) {
                                consumeInput();
                                int oldCount = target.effects.length;

                                for (int k = 0; k < multiplier; k++) {
                                    extraKey = target.applyEffect(ids[selectedIndex], null);
                                }

                                if (extraKey) {
                                    slots[focusTile] = null;
                                    lastIndex = 0;
                                } else if (oldCount != target.effects.length) {
                                    itemCount2 = target.effects.length;
                                    for (int k = 0; k < itemCount2; k++) {
                                        ids[k] = target.effects[k];
                                    }
                                    if (selectedIndex >= itemCount2) {
                                        selectedIndex = itemCount2 - 1;
                                    }
                                    int cell = itemSize + 2;
                                    itemHeight2 = 7 + textWidth("<", 0);
                                    int space = viewWidth - (itemHeight2 << 1);
                                    visibleCount2 = space / cell;
                                    if (visibleCount2 > itemCount2) {
                                        visibleCount2 = itemCount2;
                                    }
                                    if ((visibleCount2 & 1) == 0) {
                                        visibleCount2--;
                                    }
                                    if (visibleCount2 > 1) {
                                        gap2 = (space
                                                - visibleCount2
                                                * cell) / (visibleCount2 - 1);
                                        if (gap2 > cell >> 1) {
                                            gap2 >>= 1;
                                        }
                                    } else {
                                        gap2 = 0;
                                    }
                                    itemHeight2 += space
                                            - (visibleCount2 * cell + (visibleCount2 - 1) * gap2) >> 1;
                                }
                            } else {
                                consumeInput();
                            }
                            setOptions(17, 5, -1, false);
                        }
                    }

                    if (activeIndex == -1) {
                        updateState();

                        if (fireKey && target.owner == playerSide && mode != 49) {
                            consumeInput();
                            multiplier = target.effectValues[selectedIndex];
                            showDialog(23, null, getString(25), false);
                        }
                        if (cancelKey | extraKey) {
                            consumeInput();
                            battleOver = true;

                            int limit = margin + bannerHeight >> 4;
                            if (flags > limit) {
                                flags = limit;
                            }
                        }
                    }
                }
            }

            // Free map scrolling
            if (category == 5) {

                if (keyLeft | keyRight | keyUpLeft
                        | keyDownLeft | keyUpRight | keyDownRight) {

                    offsetX += ((keyLeft | keyUpLeft | keyDownLeft) ? 24 : -24);
                }

                if (keyUp | keyDown | keyUpLeft | keyUpRight | keyDownLeft | keyDownRight) {
                    offsetY += ((keyUp | keyUpLeft | keyUpRight) ? 24 : -24);
                }

                if (menuKey) {

                    menuKey = false;
                    category = lastIndex;

                    lastIndex = 0;

                    flags = 0;
                    animating = true;
                }
            }

            if (oldX != offsetX || oldY != offsetY) {
                clampView();
                if (oldX != offsetX || oldY != offsetY) {
                    mapChanged = true;
                }
            }

            if (mapChanged) {
                redrawMap();
            }

            if ((category != 3 || activeIndex != 20) && state == 44) {
                animSpeedCount++;

                if (blinkTimer > 0) {
                    blinkTimer--;
                }
            }
            if (cancelKey) {

                if (category == 1 && pad == 43) {

                    if (mode != 49 || subPhase == 4) {

                        buildMenu(43);

                        selectedIndex = focus.type - 14;
                    }
                } else if (category != 3 && (category != 2
                        || !alwaysShow) && category != 5 && (pendingMask & (1 << 21)) == 0) {

                    if (!alwaysShow) {
                        setOptions(-1, -1, 8, true);
                    }
                    pendingMask += (1 << 21);
                }
                if (category != 5) {
                    consumeInput();
                }
            }

        } else if (state == 46) { // paged story text

            bodyPainter.update();

            if (fireKey && flags < 600) {
                consumeInput();
                flags = 600;
            }

            if (flags == 20 || flags == 160 || flags == 300 || flags == 440) {
                String[] pages = splitText(getString(168), 8000000, 0);
                bodyPainter.setText(pages[(flags - 20) / 140]);
            } else if (flags == 140 || flags == 280 || flags == 420 || flags == 580) {
                bodyPainter.setText("");
            } else if (flags == 600) {
                bodyPainter.setText(getString(38));
                setOptions(1, 2, -1, false);
            }

            if (flags > 600) {
                if (cancelKey) {
                    dirty = true;
                    setScreen(32);
                } else if (fireKey | okKey | selectKey) {
                    soundOn = false;
                    mode = 49;
                    dirty = true;
                    setScreen(62);
                }
            }
        } else if (state == 50) {
            bodyPainter.update();

            if (bodyPainter.finished) {
                cursorPos++;
            } else if (okKey | selectKey | fireKey) {
                consumeInput();
                bodyPainter.finished = true;
                cursorPos++;
            }

            if (cursorPos > 25) {
                dirty = true;
                setScreen(8);
            }
        } else if (state == 32) {
            updateState();

            if (animState >= 1000320 && animState < 1001000) {
                dirty = true;
                int bits = stateBits[6];
                if ((bits & 1) != 0) {
                    bits--;
                }
                stateBits[6] = bits;
                mode = 33;
                setScreen(62);
            }

            if (cancelKey) {
                dirty = true;
                setScreen(8);
            }
        } else if (state == 43) {
            if (activeIndex == -1) {
                if (mode == 49 && subPhase != 4) {

                    consumeInput();

                    if (cooldown == 25) {

                        cooldown = 0;

                        if (subPhase == 1) {

                            if (selectedIndex < 3) {
                                keyRight = true;
                            } else {
                                showDialog(43, null, null, false);
                            }
                        }
                    } else if (animState == 0 || selectedIndex < 2) {
                        cooldown++;
                    }
                }

                updateState();

                if (battleOver) {
                    if (hitY > viewHeight) {
                        setOptions((mode == 49) ? 102 : 124, 15, -1, false);
                        category = 0;
                        state = 44;
                        pad = 44;
                        cursorImage = null;
                        iconImages = null;
                        iconImage = null;
                    }
                } else if (okKey | fireKey | selectKey && animState == 0) {
                    consumeInput();
                    boolean available;

                    if (available = countOf(selectedIndex) > 0) {
                        multiplier = 1;
                    }
                    showDialog(available ? 23 : 24, null, getString(available ? 95 : 98), false);
                } else if (cancelKey) {
                    consumeInput();
                    battleOver = true;
                    animState = 1001001;
                }
            } else {
                bodyPainter.update();

                int outcome = -1;

                if (mode == 49 && subPhase != 4 && (animState >= 1001000 || activeIndex < 28)) {

                    consumeInput();
                    updateState();

                    if (cooldown < 25) {
                        cooldown++;
                    }
                }

                if (activeIndex == 23) {
                    if (mode == 49 && subPhase != 4 && cooldown == 25) {

                        cooldown = 0;

                        if (multiplier + 1 <= 2) {
                            keyRight = true;
                        } else if (multiplier == 2) {
                            okKey = true;
                        }
                    }
                    if (keyLeft | keyRight) {
                        int step = keyRight ? 1 : -1;
                        consumeInput();
                        if (multiplier + step > 0 && multiplier
                                + step <= countOf(selectedIndex)) {

                            multiplier += step;
                        }
                    }

                    if (cancelKey) {
                        outcome = 0;
                    } else if (fireKey | okKey | selectKey) {
                        outcome = 1;

                        focus = new Unit(selectedIndex + 14, multiplier, playerSide);

                        extra = collectTargets(lastId, true, slots[lastId]);

                        flags = -1;
                        category = 1;
                        pad = 43;
                        state = 44;
                        if (mode == 49 && subPhase != 4) {
                            phase = extra[randomInt(extra.length - 1) + 1];

                            showDialog(44, null, null, false);
                            outcome = -1;

                            consumeInput();
                        }
                    }
                } else if (activeIndex == 43) {
                    if (okKey | selectKey | fireKey) {
                        consumeInput();
                        multiplier = 1;
                        showDialog(23, null, getString(95), false);
                    }
                } else if (okKey | selectKey | fireKey) {
                    outcome = 0;
                }

                if (outcome != -1) {
                    consumeInput();
                    activeIndex = -1;

                    setOptions((outcome == 1) ? ((mode == 49) ? 102 : 124) : 3, 5, -1, false);

                    if (mode == 49 && subPhase != 4) {
                        pendingMask = 0;
                    }
                }
            }
        } else if (state == 42) {
            updateState();
            if (animState >= 1000320 && (mode != 33 || !locked[activeIndex2])
                    || (okKey || fireKey || selectKey) && mode == 33
                    && locked[activeIndex2]) {

                consumeInput();

                boolean ready = false;

                if (activeIndex2 == 0) {

                    chosen[0] = (byte) ids[selectedIndex];

                    if (chosen[1] != -1 && (!locked[1] || candidates[1].effects.length == 1)) {
                        ready = true;
                    } else {
                        activeIndex2++;

                        if (mode == 33) {

                            buildMenu(42);
                        } else {
                            animState = 0;

                            setOptions(3, 5, -1, false);
                        }
                    }
                } else {
                    chosen[1] = (byte) ids[selectedIndex];
                    ready = true;
                }

                if (ready) {
                    for (int k = 0; k < 2; k++) {
                        moves[k] = createMove(chosen[k], chosen[((k + 1) & 1)],
                                k == 0, locked[k]);

                        int slotIdx = ((k == 0) ^ locked[0]) ? 0 : 1;

                        if (chosen[k] < 6) {
                            frames[slotIdx + 27] = loadImage("A" + chosen[k]);
                        } else {
                            frames[slotIdx + 27] = null;
                            cellValues[slotIdx] = chosen[k];
                        }
                    }
                    setScreen(64);
                }
            } else if (cancelKey && mode == 35) {
                dirty = true;
                setScreen(35);
                selectedRow = 7;
            }
        } else if (state == 8) { // main menu
            updateScroll();

            if (fireKey || okKey || selectKey) {
                consumeInput();
                dirty = true;

                switch (ids[selectedRow]) {

                case 9:
                case 13:
                case 14:
                    index = ids[selectedRow];
                    setScreen(ids[selectedRow]);
                    break;

                case 12:
                    mode = 33;
                    setScreen(62);
                    break;

                case 22:
                    mode = 22;
                    showMessage(getString(170), getString(1), getString(2), expertMode ? 67 : 66, state, false);
                    break;

                case 33: {
                    mode = expertMode ? 49 : 33;

                    if (expertMode) {
                        soundOn = false;
                        setScreen(62);
                        break;
                    }

                    int bits = stateBits[6];
                    if ((bits & 2) == 0) {
                        bits += 2;
                        stateBits[6] = bits;
                        saveSettings();
                    } else if ((bits & 1) != 0) {
                        consumeInput();
                        showMessage(getString(169), getString(1), getString(2), 46, 8, false);
                        return;
                    }
                    setScreen(46);
                }
                break;

                case 35:
                    mode = 35;
                    index = 35;
                    setScreen(35);
                    break;

                case 49:
                    mode = 49;
                    index = 0;
                    setScreen(49);
                    break;

                case 65:
                    if (expertMode) {
                        dirty = true;
                        mode = 8;

                        setScreen(67);
                        break;
                    }
                    showMessage(getString(180), getString(1), getString(2), 65, 8, false);
                    break;
                }
            }
        } else if (state == 9) { // options
            updateScroll();

            if (cancelKey) {
                dirty = true;
                saveSettings();
                index = 9;
                setScreen(8);
            } else if (fireKey || okKey || selectKey) {
                selectKey = false;
                okKey = false;
                fireKey = false;
                switch (ids[selectedRow]) {

                case 6: {
                    if (!selectable) {
                        selectable = true;
                        select(0);
                    } else {
                        stopSelectionSound();
                        selectable = false;
                    }

                    setItem(selectedRow, getString(10) + ": "
                            + getString(selectable ? 11 : 12));
                }
                break;

                case 73: {
                    enabled = !enabled;

                    setItem(selectedRow, getString(43) + ": "
                            + getString(enabled ? 16 : 12));

                    stateBits[8] = (stateBits[8] & 1073741823)
                            + (enabled ? 1073741824 : 0);
                }
                break;
                }
            }
        } else if (state == 13) {
            menuBar.update();

            if (cancelKey) {
                dirty = true;
                index = state;
                setScreen(8);
            }
        } else if (state == 49) {
            updateScroll();

            if (cancelKey) {
                dirty = true;
                index = 49;
                setScreen(8);
            } else if (fireKey || okKey || selectKey) {
                dirty = true;
                soundOn = true;

                if (selectedRow == 0) {
                    setScreen(62);
                } else {

                    baseValues = new byte[4];

                    for (int i = 0; i < 4; i++) {
                        baseValues[i] = 1;
                    }

                    costs = new byte[4];

                    playerSide = 1;
                    alwaysShow = true;
                    count = 40 + selectedRow * 10;

                    switchTo(31 + count / 10);
                }
            }
        }

        if (state == 14) {

            updateScroll();

            if (cancelKey) {
                if (pad == 8) {
                    dirty = true;

                    index = state;
                    setScreen(8);
                } else {
                    consumeInput();

                    onEnter();

                    selectedRow = menuItems.length - 2;
                }
            } else if (fireKey || okKey || selectKey) {
                index = 0;

                if (pad == 8) {
                    dirty = true;
                    setScreen(selectedRow + 70);
                } else {
                    consumeInput();
                    showScreen(selectedRow + 70);
                }
            }
        } else if (state >= 70 && state <= 76) {
            menuBar.update();

            if (cancelKey) {

                menuBar.selectedIcon = null;

                index = state - 70;

                if (pad == 8) {
                    dirty = true;
                    setScreen(14);
                } else {
                    consumeInput();

                    iconImage = (pad == 11) ? frames[29] : null;

                    showScreen(14);
                }
            }
        } else if (state == 67) {
            menuBar.update();

            if (cancelKey || mode != 8 && flags > 250) {
                index = 65;
                dirty = true;

                setScreen(mode == 8 ? 8 : 66);
            } else if (fireKey) {
                consumeInput();
                if (hasPurchaseUrl()) {
                    setScreen(65);
                }
            }
        } else if (state == 66) {
            menuBar.update();

            if (expertMode && flags <= 50) {
                return;
            }
            if (cancelKey && hasPurchaseUrl() || flags > (expertMode
                    ? 50 : 125)) {
                finishLevel();
                return;
            }

            if (fireKey) {
                consumeInput();

                if (hasPurchaseUrl()) {
                    setScreen(65);
                }
            }
        } else if (state == 30) { // message screen
            menuBar.update();

            if (cancelKey && confirmScreen != -1) {
                if (centered) {
                    dirty = true;
                    setScreen(confirmScreen);
                } else {
                    setOptions(option1, option2, option3, pendingFlag);
                    state = confirmScreen;
                    consumeInput();
                }
            } else if (fireKey && cancelScreen != -1) {

                if (cancelScreen == 51) {

                    panel.progress = 0;
                    panel.choice = (candidates != null) ? 2 : ((gameMode == 5) ? 3 : 0);
                    flags = 0;
                    state = 51;
                } else {
                    dirty = true;
                    setScreen(cancelScreen);
                }
            }
        }
    }
}
