import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends MenuScreen {

    private int pendingScreen;
    private boolean dirty;
    private Image headerImage;
    private int cursorPos;
    public int barHeight;
    private String caption;
    private boolean animating;
    private MenuPanel menuBar;
    public MenuPanel bodyPainter;
    private boolean showFactionEnding;
    private boolean paused;
    private Image cursorImage;
    private Image cursorImage2;
    private int hudTop;
    public boolean keepBuffers;
    private MIDlet midlet;
    private Image arrowIcon;
    private Image[] frames;
    public int[] cellValues;
    private int gameMode;
    private int scrollMin;
    private int playerFaction;
    private int serverVolHeight;
    private int sliderStep;
    private int centerX;
    private int centerY;
    private int minDistance;
    private Image panelImage;
    private Image digitsImage;
    private ClipRegion cursor;
    private Image bufferImage;
    private Graphics cachedGraphics;
    public ClipRegion digitRenderer;
    public ClipRegion bonusRenderer;
    private Image[] iconImages;
    public int minX[];
    public int heights[];
    public int maxX[];
    public int maxY[];
    private int frameDelay;
    private byte button;
    private int moveTimer;
    private int animX;
    private int animY;
    private int turnCounter;

    private void setScreen(int mode) {
        ready = false;
        paused = false;
        try {
            Thread.sleep(200);
        } catch (Throwable t) {
        }
        screen = mode;
        cursorImage = null;
        cursorImage2 = null;
        if (screen != 44) {
            headerImage = null;
            iconImage = null;
            overlayImage = null;
            bufferImage = null;
            arrowIcon = null;
            panelImage = null;
            digitsImage = null;
            if (screen != 11 && !keepBuffers) {
                digitRenderer = null;
                bonusRenderer = null;
            }
            cursor = null;
            target = null;
            slots = null;
            occupied = null;
            extra = null;
            posX = null;
            posY = null;
            types = null;
            pairs = null;
            nameIndexes = null;
            if (screen != 62) {
                damages = null;
            }
            ranges = null;
            matchKinds = null;
            matchCounts = null;
            bestIds = null;
            menuBar.lastIndex = null;
            bodyPainter.lastIndex = null;
            if (panel != null) {
                panel.stopSelectionSound();
            }
        }
        resetLists();
        flags = 0;
        cursorPos = 0;
        setOptions(-1, -1, dirty ? 8 : -1, dirty);
        if (dirty) {
            dirty = false;
            pendingScreen = screen;
            screen = 7;
            ready = true;
            return;
        }
        switch (screen) {
            case 3: // '\003'
            case 4: // '\004'
            case 62: // '>'
            case 64: // '@'
            case 65: // 'A'
            case 66: // 'B'
            case 1: // '\001'
                break;

            default:
                if (screen != 44 && screen != 50 && screen != 11 && screen != 42) {
                    frames = null;
                    cellValues = null;
                    if (screen != 32 && screen != 46) {
                        headerImage = loadImage("T1");
                    }
                }
                switch (screen) {
                    case 1: // '\001'
                    case 11: // '\013'
                    case 42: // '*'
                    case 44: // ','
                    case 46: // '.'
                    case 50: // '2'
                        break;

                    default:
                        if (screen != 13 && (screen < 70 || screen > 76) && screen != 67) {
                            cursorImage = loadImage("L1");
                        }
                        if (screen != 32) {
                            paused = true;
                        }
                        break;
                }
                break;
        }
        if (screen != 44) {
            minX = null;
            heights = null;
            maxX = null;
            maxY = null;
            iconImages = null;
        }
        System.gc();
        try {
            Thread.sleep(100);
        } catch (Throwable t) {
        }
        System.gc();
        if (screen == 35) {
            maxCounts = null;
            baseValues = null;
            costs = null;
            scores = null;
            chosen = null;
            moves = null;
            String options[] = new String[8];
            for (int i = 0; i < 8; i++) {
                options[i] = getString(i + 159);
            }

            int optionsWidth = maxWidth(options, 0, false) + (textWidth("<  ", 0) << 1);
            if (optionsWidth > width - spacing - 2) {
                optionsWidth = width - spacing - 2;
            }
            setupList(width - optionsWidth >> 1, height - barHeight - lineHeight - 4, optionsWidth, lineHeight, options, 2, 0, 0, 0, 1, selectedRow > 2 ? selectedRow : 0, 1);
            setOptions(3, 5, -1, false);
        } else if (screen == 64) {
            cursorImage = loadImage("L1");
            cursorImage2 = loadImage("L2");
            if (gameType != 49) {
                bodyPainter.drawText(getString(gameMode, false), spacing, 4, width - (spacing << 1), height - barHeight - 2 - 4 - cursorImage.getHeight(), 8, 0, 1, 0);
            }
            setOptions(-1, -1, 8, true);
        } else if (screen == 11) {
            prevScreen = 11;
            iconImage = frames[29];
            selectedEffect = -1;
            if (panel == null) {
                panel = new EffectPlayer(this);
            }
            if (chosen != null) {
                for (int i = 0; i < 2; i++) {
                    chosen[i].panel = panel;
                }
            }
            panel.setup(width, height, frames);
            switch (gameMode) {
                case 0: // '\0'
                    panel.play(100 + random(100), 0);
                    break;

                case 1: // '\001'
                    int bubbleAmt;
                    if (gameType == 35) {
                        bubbleAmt = 1 + random(3);
                    } else {
                        bubbleAmt = (39 - gameDuration) / 10;
                        if (bubbleAmt < 1) {
                            bubbleAmt = 1;
                        }
                    }
                    panel.play(100 + random(100), bubbleAmt);
                    break;

                case 2: // '\002'
                    int maxScore[] = new int[6];
                    maxScore[imageIndex] = 10 + random(18);
                    maxScore[activeIndex] = 10 + random(18);
                    panel.setValues(maxScore);
                    break;

                case 3: // '\003'
                    int values[] = new int[6];
                    int ts[] = new int[6];
                    for (int i = 0; i < 6; i++) {
                        if (i == activeIndex) {
                            ts[i] = imageIndex;
                            if (gameType == 33) {
                                values[i] = gameDuration / 3;
                            } else {
                                values[i] = 5 + random(8);
                            }
                            if (values[i] < 5) {
                                values[i] = 5;
                            } else if (values[i] > 13) {
                                values[i] = 13;
                            }
                        } else {
                            ts[i] = -1;
                            values[i] = 0;
                        }
                    }

                    panel.counter = ts;
                    panel.setCosts(values);
                    break;

                case 4: // '\004'
                    panel.setRange(128, -1, 100);
                    break;

                case 5: // '\005'
                    panel.spread(400, 2, scrollMin);
                    break;

                case 6: // '\006'
                    int times[] = new int[6];
                    if (gameType == 35) {
                        gameDuration = random(50);
                    }
                    for (byte i = 0; i < times.length; i++) {
                        times[i] = 10 - gameDuration / 3;
                        if (times[i] < 6) {
                            times[i] = 6;
                        }
                    }

                    int score = 5 - gameDuration / 3;
                    if (score < 2) {
                        score = 2;
                    }
                    panel.start(100, times, score);
                    break;

                case 7: // '\007'
                    panel.start(chosen, scaleMode[0]);
                    break;

                case 9: // '\t'
                    panel.start(chosen);
                    break;

                case 10: // '\n'
                    panel.scatter(400, 2, 48);
                    break;

                case 11: // '\013'
                    panel.start(0);
                    break;
            }
            panel.finish();
            select(gameMode == 7 || gameMode == 9 ? 6 : 5);
        } else if (screen == 1) {
            cursorImage = loadImage("L1");
        } else if (screen == 3) {
            headerImage = loadImage("VG");
        } else if (screen == 4) {
            headerImage = loadImage("HOM");
        } else if (screen == 6) {
            menuBar.drawText(getString(0), spacing, barHeight, width - (spacing << 1), height - (barHeight << 1), 16, 0, 1, 0);
            setOptions(1, 2, -1, false);
        } else if (screen == 5) {
            select(0);
        } else if (screen == 62) {
            cursorImage = loadImage("L1");
            cursorImage2 = loadImage("L2");
            setOptions(-1, -1, 8, true);
            prevScreen = 44;
            turnCounter = 0;
            button = -1;
            category = 0;
            panelType = 0;
            DataReader ld = openData("FP");
            ranges = new byte[6];
            for (int i = 0; i < 6; i++) {
                ranges[i] = ld.readByte();
                ld.readByte();
                ld.readShort();
            }

            scores = new short[25];
            for (int i = 0; i < 25; i++) {
                scores[i] = ld.readShort();
            }

            matchKinds = new byte[8];
            for (int i = 0; i < 8; i++) {
                matchKinds[i] = ld.readByte();
            }

            posX = new short[41];
            posY = new short[41];
            types = new byte[41];
            for (int i = 0; i < 41; i++) {
                posX[i] = ld.readShort();
                posY[i] = ld.readShort();
                types[i] = ld.readByte();
            }

            pairs = new short[ld.readByte()];
            for (int i = 0; i < pairs.length; i++) {
                pairs[i] = ld.readShort();
            }

            GameScreen game = this;
            baseValues = new byte[4];
            maxCounts = new int[4];
            costs = new byte[4];
            game.occupied = new byte[41];
            game.slots = new Unit[41];
            startValues = new int[4];
            if ((game.values[6] & 1) != 0 && game.gameType != 49) {
                game.gameDuration = game.values[10];
                playerSide = (byte) game.values[11];
                game.usedMask = game.values[8] & 0xfff;
                game.pendingMask = game.values[17];
                int order = game.values[18];
                int sideFlags = game.values[19];
                for (byte i = 0; i < 4; i++) {
                    costs[i] = (byte) (order >> (i << 3));
                    baseValues[i] = (byte) (sideFlags >> (i << 3));
                    startValues[i] = game.values[i + 20];
                    maxCounts[i] = game.values[i + 35];
                }

                alwaysShow = baseValues[playerSide] != 0;
                for (byte i = 0; i < 42; i++) {
                    Unit unit = null;
                    if (i != 41) {
                        int j;
                        if ((j = (i & 3) << 3) == 0) {
                            order = game.values[24 + (i >> 2)];
                        }
                        game.occupied[i] = (byte) (order >> j);
                    }
                    int v1;
                    // 0x40000000 marks an empty cell
                    if ((v1 = game.values[39 + i * 3]) != 1073741824) {
                        int packed;
                        int targetCount = (packed = game.values[39 + i * 3 + 1]) & 0xff;
                        for (int k = 0; k < targetCount; k++) {
                            if (k == 3) {
                                packed = game.values[39 + i * 3 + 2];
                            } else {
                                packed >>= 8;
                            }
                            int tt = packed & 7;
                            int typeId = packed >> 3 & 0x1f;
                            if (k == 0) {
                                unit = new Unit(typeId, tt, (byte) (v1 >> 16));
                            } else {
                                unit.addTarget(typeId, tt);
                            }
                        }

                        unit.typeId = (byte) v1;
                        unit.rank = (byte) (v1 >> 8);
                        unit.flagBits = (byte) (v1 >>> 24);
                        unit.finish();
                    }
                    if (i == 41) {
                        game.focus = unit;
                    } else {
                        game.slots[i] = unit;
                    }
                }

                if (game.focus != null) {
                    game.category = 2;
                    game.phase = (byte) game.values[165];
                    game.animX = posX[game.phase] << 8;
                    game.animY = posY[game.phase] << 8;
                    game.moveTimer = -2;
                }
                game.offsetX = -(game.values[7] & 0xffff) + 16;
                game.offsetY = -(game.values[7] >> 16 & 0xffff) + 16;
                game.centerX = game.width >> 1;
                game.centerY = game.height >> 1;
                game.countNearby();
            } else {
                baseValues[0] = 1;
                for (int i = 1; i < 4; i++) {
                    baseValues[i] = (byte) (game.gameType == 49 ? 1 : 0);
                }

                byte map[] = new byte[4];
                if (game.gameType != 49) {
                    costs[0] = (byte) game.playerFaction;
                } else {
                    costs[0] = 0;
                }
                map[0] = 0;
                for (byte i = 1; i < 4; i++) {
                    if (game.gameType != 49) {
                        do {
                            costs[i] = (byte) game.random(6);
                            boolean dup = false;
                            for (int ii = 0; ii < i; ii++) {
                                if (costs[ii] == costs[i]) {
                                    dup = true;
                                    break;
                                }
                            }

                            if (!dup) {
                                break;
                            }
                        } while (true);
                    } else {
                        costs[i] = i;
                    }
                    map[i] = i;
                }

                if (game.gameType != 49) {
                    int t = game.values[6];
                    game.values[6] = t + 1;
                    int i1 = 0;
                    int i2 = 0;
                    byte tb[][] = new byte[3][4];
                    tb[0] = costs;
                    tb[1] = baseValues;
                    tb[2] = map;
                    int n = 9 + game.random(5);
                    for (int k = 0; k < n; k++) {
                        for (int li = 0; li < 3; li++) {
                            if (li != 1) {
                                i1 = (game.random(80) + game.random(10 + game.random(20))) % 4;
                                i2 = (game.random(120 + game.random(20)) + 1) % 4;
                                if (i1 == i2) {
                                    li--;
                                    continue;
                                }
                            }
                            byte tt = tb[li][i1];
                            tb[li][i1] = tb[li][i2];
                            tb[li][i2] = tt;
                        }

                    }

                }
                int s1 = 0;
                int s2 = 0;
                for (int i = 0; i < costs.length; i++) {
                    if (game.gameType == 49) {
                        maxCounts[i] = 400;
                    } else {
                        maxCounts[i] = damages[costs[i]];
                    }
                    int s1a = i << 3;
                    int s1b = variants[costs[i]] == 1 ? 65 : variants[costs[i]] == 2 ? 50 : 35;
                    s1 += s1b << s1a;
                    s2 += 2 + game.random(2) << s1a;
                }

                damages = null;
                game.values[15] = s1;
                game.values[13] = s2;
                game.values[14] = 0;
                int actRes = 0;
                for (int i = 0; i < 41; i++) {
                    if (types[i] == 11) {
                        game.occupied[i] = map[actRes];
                        startValues[map[actRes++]] = i;
                    } else {
                        game.occupied[i] = -1;
                    }
                }
                if (game.gameType != 49) {
                    game.values[12] = 511;
                }
                if (game.gameType == 49) {
                    alwaysShow = true;
                    playerSide = 1;
                    game.offsetX = -(posX[12] - (game.width >> 1));
                    game.offsetY = -(posY[12] - (game.height >> 1));
                    game.centerX = game.width >> 1;
                    game.centerY = game.height >> 1;
                    game.frameDelay = 4;
                    game.gameDuration = -1;
                    game.extra = new byte[25];
                    int ei = 0;
                    for (byte i = 0; i < 41; i++) {
                        if (types[i] != -1) {
                            game.extra[ei++] = i;
                        }
                    }

                } else {
                    game.usedMask = 0;
                    playerSide = -1;
                    game.gameDuration = 0;
                    game.nextTurn();
                }
            }
        } else if (screen == 44) {
            int v = width;
            int h = height;
            bufferImage = Image.createImage(v, h);
            cachedGraphics = bufferImage.getGraphics();
            minX = new int[41];
            heights = new int[41];
            maxX = new int[41];
            maxY = new int[41];
            ClipRegion c = cursor;
            for (int i = 0; i < 41; i++) {
                DataReader ld = c.reader;
                ld.pos = c.offsets[i + 1];
                int shapeAmt = c.reader.readUnsigned();
                c.owner.minX[i] = c.reader.readShort();
                c.owner.heights[i] = c.reader.readShort();
                c.owner.maxX[i] = 0xfffe7960;
                c.owner.maxY[i] = 0xfffe7960;
                for (int j = 0; j < shapeAmt; j++) {
                    c.reader.readUnsigned();
                    c.reader.skip();
                    short ptr = c.reader.readShort();
                    for (int k = 0; k < ptr; k++) {
                        short x = c.reader.readShort();
                        short y = c.reader.readShort();
                        if (x < c.owner.minX[i]) {
                            c.owner.minX[i] = x;
                        }
                        if (x > c.owner.maxX[i]) {
                            c.owner.maxX[i] = x;
                        }
                        if (y < c.owner.heights[i]) {
                            c.owner.heights[i] = y;
                        }
                        if (y > c.owner.maxY[i]) {
                            c.owner.maxY[i] = y;
                        }
                    }

                }

            }

            matchCounts = new int[6];
            bestIds = new byte[6];
            minDistance = 1000000;
            clampView();
            drawWrappedTiles();
            if (gameType == 49) {
                setOptionTexts(29, getString(139), getString(155), false);
            } else {
                setOptions(!alwaysShow ? -1 : 124, 15, -1, false);
                animating = category != 2 || !alwaysShow;
            }
            select(4);
        } else if (screen == 42) {
            buildMenu(42);
        } else if (screen == 32) {
            DataReader ld = openData("FP");
            nameIndexes = new byte[6];
            damages = new short[6];
            ranges = new byte[6];
            for (int i = 0; i < 6; i++) {
                ranges[i] = ld.readByte();
                nameIndexes[i] = ld.readByte();
                damages[i] = ld.readShort();
            }

            buildMenu(32);
            select(0);
        } else if (screen == 46) {
            cursorImage = loadImage("CSTL");
            serverVolHeight = cursorImage.getHeight();
            sliderStep = height - serverVolHeight - barHeight;
            setOptionTexts(200, null, "", false);
            select(0);
        } else if (screen == 50) {
            if ((values[6] & 1) != 0) {
                values[6]--;
            }
            resolveChoices();
            byte face;
            if (showFactionEnding) {
                face = variants[costs[playerSide]];
            } else {
                face = 4;
            }
            cursorImage = loadImage("EN" + face);
            if (cursorImage == null) {
                cursorImage = loadImage("CSTL");
            }
            serverVolHeight = cursorImage.getHeight();
            sliderStep = height - serverVolHeight - barHeight;
            bodyPainter.drawText(getString(172 + face), 5, serverVolHeight, width - 10, sliderStep, 8, 0, 1, 1);
            setOptions(102, -1, -1, false);
            int i = !showFactionEnding ? 3 : face;
            select(i);
        } else if (screen == 8) {
            showFactionEnding = false;
            prevScreen = 8;
            candidates = null;
            chosen = null;
            moves = null;
            scaleMode = null;
            select(0);
            int itc = 0;
            int v = values[6];
            itc++;
            if (!expertMode) {
                if ((v & 1) != 0) {
                    itc++;
                }
                itc++;
                if ((v & 2) != 0) {
                    itc++;
                }
            }
            itc++;
            itc++;
            itc++;
            boolean b = hasPurchaseUrl();
            if (b) {
                itc++;
            }
            itc++;
            String temp[] = new String[itc];
            itc = 0;
            temp[0] = getString(22);
            menuTargets[0] = 33;
            itc++;
            if (!expertMode) {
                if ((v & 1) != 0) {
                    temp[1] = getString(7);
                    menuTargets[1] = 12;
                    itc++;
                }
                temp[itc] = getString(23);
                menuTargets[itc++] = 35;
                if ((v & 2) != 0) {
                    temp[itc] = getString(139);
                    menuTargets[itc++] = 49;
                }
            }
            temp[itc] = getString(9);
            menuTargets[itc++] = 9;
            temp[itc] = getString(13);
            menuTargets[itc++] = 14;
            temp[itc] = getString(14);
            menuTargets[itc++] = 13;
            if (b) {
                temp[itc] = getLabel();
                menuTargets[itc++] = 65;
            }
            temp[itc] = getString(4);
            menuTargets[itc] = 22;
            setListSelection(selectedIndex);
            v = maxWidth(temp, 0, false) + (textWidth("<  ", 0) << 1);
            if (v > width - spacing - 2) {
                v = width - spacing - 2;
            }
            setupList(width - v >> 1, height - barHeight - lineHeight - 4, v, lineHeight, temp, 2, 0, 0, 0, 1, selectedIndex, 1);
            setOptions(3, -1, -1, false);
        } else if (screen == 9) {
            int v = 0;
            String temp[] = new String[2];
            temp[0] = getString(10) + ": " + getString(selectable ? 11 : 12);
            menuTargets[0] = 6;
            temp[1] = getString(43) + ": " + getString(enabled ? 16 : 12);
            menuTargets[1] = 73;
            setListSelection(selectedIndex);
            v = width - spacing - 2;
            setupList(width - v >> 1, listY, v, listHeight, temp, 2, 0, 0, 0, 1, selectedIndex, 1);
            setOptions(3, 5, -1, false);
            select(0);
        } else if (screen == 13) {
            String s = midlet.getAppProperty("MIDlet-Name").toUpperCase() + '\\' + 'N' + getString(179) + " " + version + "\\N\\N";
            s += replaceFirst(getString(167), "<V>", midlet.getAppProperty("MIDlet-Vendor").toUpperCase());
            menuBar.drawText(s, spacing, hudTop, width - (spacing << 1), height - hudTop - barHeight, 16, 0, 1, 0);
            setOptions(-1, 5, -1, false);
            select(0);
        } else if (screen == 49) {
            prevScreen = 49;
            select(0);
            String choices[] = new String[4];
            for (int i = 0; i < 4; i++) {
                choices[i] = getString(i + 34);
            }

            int listWidth = maxWidth(choices, 0, false) + (textWidth("<  ", 0) << 1);
            if (listWidth > width - spacing - 2) {
                listWidth = width - spacing - 2;
            }
            setupList(width - listWidth >> 1, height - barHeight - lineHeight - 4, listWidth, lineHeight, choices, 2, 0, 0, 0, 1, selectedIndex, 1);
            setOptions(3, 5, -1, false);
        } else if (screen == 14 || screen >= 70 && screen <= 76) {
            showScreen(screen);
        } else if (screen == 65) {
            try {
                midlet.platformRequest(midlet.getAppProperty("HO-URL-" + languages[0]));
                exitGame();
            } catch (Throwable t) {
                selectedIndex = 65;
                showMessage(getString(181), "", getString(4), -1, 22, true);
            }
        } else if (screen == 67) {
            String s = getString(203);
            int p0 = s.indexOf(42), p1 = s.indexOf(35);
            int pLen = s.length();
            boolean b = hasPurchaseUrl();
            s = s.substring(0, p0) + s.substring((b ? p0 : p1) + 1, (b ? p1 : pLen));
            menuBar.drawText(s, spacing, hudTop, width - (spacing << 1), height - hudTop - barHeight, 16, 0, 1, 0);
            setOptions(b ? 178 : -1, gameType == 8 ? 5 : 4, -1, false);
            stopSelectionSound();
        } else if (screen == 66) {
            cursorImage = loadImage("HOM");
            menuBar.drawText("c 2008 ACME STUDIO, INC\\NWWW.ACME.EXAMPLE",
                    1, cursorImage.getHeight() + 1, width - 2, height - cursorImage.getHeight() - barHeight - 2, 8, 0, 1, 0);
            animating = false;
            if (!expertMode && hasPurchaseUrl()) {
                setOptions(-1, 4, -1, false);
                caption = getLabel();
            }
            stopSelectionSound();
        } else if (screen == 22) {
            exitGame();
        }
        resetLists();
        ready = true;
    }

}
