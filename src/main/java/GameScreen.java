/*
 * Runs every screen of the game as a numbered state machine. setScreen(id) frees the previous
 * screen's images and tables and builds the new one, runStep advances the screen named by screenId
 * once per tick from the key flags, and render paints it by the same number. Setting pleaseWait
 * before setScreen routes through screen 7, which shows a wait caption for a few ticks and then
 * builds delayedScreen. On the map screen 44 the field category holds the sub-state, activeIndex
 * names the open dialog, and pendingMask collects this turn's event bits. A choice or fight runs
 * through switchTo, loading screen 64, panel screen 11, result screen 51 and finishChoice, which
 * writes results back into the cell arrays, gold and the packed values[] words saved by
 * saveValues.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

////////////////////////////////////////////////////////////////////
// CLASS GameScreen
////////////////////////////////////////////////////////////////////

public final class GameScreen extends MenuScreen {

  // Screen shown once state 7 has waited long enough
  private int delayedScreen;
  /**
   * When set, the next setScreen call clears it, shows string 8 centred with the bar on screen 7,
   * and defers the real target to delayedScreen, so the target's loading runs on a later tick
   * behind the wait caption.
   */
  private boolean pleaseWait;
  /**
   * Title image "T1" for most screens, or the logo on screens 3 and 4; drawOverlay centres it at
   * the top unless the map is the return screen.
   */
  private Image headerImage;
  // Step counter of the current state (loading steps, intro frames)
  private int stateStep;
  /**
   * Height of the bottom caption bar, set to lineHeight + 4 in boot loading step 3; most text
   * layouts subtract it from screenHeight.
   */
  public int barHeight;
  /**
   * Left text of the bottom bar; render draws it and bottomText only while centerText is empty.
   */
  private String caption;
  private String bottomText;
  /**
   * When not empty, render draws this alone in the middle of the bar in place of caption and
   * bottomText.
   */
  private String centerText;
  /**
   * Master switch for the bottom bar; render paints neither the bar nor its texts while it is
   * false.
   */
  private boolean labelsShown;
  /**
   * Text panel of the help, about, legal and message screens, and the item banner text of the icon
   * menus.
   */
  private MenuPanel screenText;
  /**
   * Text panel used by dialogs, by the description on the panel intro screen 64, and by the story
   * and ending texts.
   */
  public MenuPanel bodyPainter;
  // Options restored when a message screen is left with the cancel key
  private int savedCaptionId;
  private int savedBottomTextId;
  private int savedCenterTextId;
  private boolean savedShowBar;
  /**
   * Screen 30 goes to acceptScreen on fire and to backScreen on cancel; -1 disables that key.
   */
  private int acceptScreen;
  private int backScreen;
  /**
   * When true, cancel on screen 30 rebuilds backScreen through setScreen; when false it only
   * switches screenId back and restores the saved bar options, so the previous screen's data is
   * reused as it is.
   */
  private boolean reloadOnBack;
  /**
   * Set when an icon menu is being left: the shop slides its picture out and the map's details
   * menu rewinds stateTicks until it closes.
   */
  private boolean menuClosing;
  /**
   * Whether render fills the bar background behind the bottom texts.
   */
  private boolean showBar;
  /**
   * Outcome of the current choice or fight; finishChoice picks the success or failure effects from
   * it and then resets it to false.
   */
  private boolean success;
  /**
   * Lets drawOverlay draw pictureImage above the bar; setScreen sets it for the screens that get
   * the default picture, except screen 32.
   */
  private boolean showPicture;
  private Image pictureImage;
  /**
   * Progress strip "L2" on the loading screens 1, 62 and 64, or the highlight image "HIL" drawn
   * behind the selected icon in the icon menus.
   */
  private Image cursorIcon;
  /**
   * Top of the text area below the title line, set to lineHeight + 8 in boot loading step 3.
   */
  private int hudTop;
  /**
   * When set, setScreen keeps the sprite sheets and screen 64 skips its loading steps and starts
   * the panel at once; screen 51 sets it to replay a fight round with the art already loaded.
   */
  public boolean keepBuffers;
  /**
   * Dialog title drawn by paintScreen; in lessons it is one page of string 141 chosen from the
   * lesson count.
   */
  private String labelText;
  /**
   * Picture shown in the current dialog, or the first icon of the cell details row.
   */
  private Image subjectIcon;
  /**
   * True when the dialog icon must come from a sprite sheet instead of an image; loadIcon and
   * showDialog set it.
   */
  private boolean iconIsSprite;
  /**
   * Images handed to the panel on screen 11: slots 27 and 28 show the two sides, 29 is the small
   * icon, and screen 64 loads the rest in stages.
   */
  private Image[] frames;
  /**
   * Sprite ids for the two fighter slots, -1 when the slot shows an image from frames instead; ids
   * of 100 and above come from objectSprites.
   */
  public int[] fighterIds;
  /**
   * Panel game played on screen 11, set by switchTo or by the practice list; -1 means the choice
   * has no panel game and is applied at once.
   */
  private int gameMode;
  /**
   * Event, encounter or site id of the choice in progress; switchTo sets it and finishChoice
   * branches on it.
   */
  private int choice;
  /**
   * Percent of the 41 cells the player owns, possibly doubled by a bonus flag; passed to the
   * harvest game as its share.
   */
  private int ownedShare;
  /**
   * Icon row geometry of the icon menus: left edge, top, the number of visible icons (made odd so
   * one sits in the middle), the item count and the gap; itemSize is the largest width or height
   * of any icon in the row.
   */
  private int rowLeft;
  private int rowTop;
  /**
   * Index of the item centred in the icon row; on screen 32 it is also the faction the player
   * picked, which the new campaign assigns to side 0.
   */
  private int selectedIndex;
  private int visibleIcons;
  private int iconCount;
  private int iconGap;
  /**
   * Animation word of the icon menus: 0 idle, a multiple of 4 while the row slides one cell,
   * 1000000 to 1000999 for the confirm effect, and 1001000 or more while the picture slides in or
   * out.
   */
  private int animState;
  private int itemSize;
  /**
   * Top and height of the text banner below the icon row or picture; showDialog also uses them as
   * the dialog box.
   */
  private int bannerTop;
  private int bannerHeight;
  /**
   * Amount picked in the amount dialog (23); the key handlers keep it between 1 and the available
   * count.
   */
  private byte selectedAmount;
  /**
   * Tick counter shared by several states: the computer player's delay between actions, tutorial
   * waits, and the dwell count of moveCursorTo.
   */
  private int cooldown;
  // Map cursor in screen pixels
  private int centerX;
  private int centerY;
  /**
   * Scroll position of the wrapping background buffer, derived by clampView from offsetX and
   * offsetY.
   */
  private int panX;
  private int panY;
  /**
   * Size of the first rectangle drawn by the last drawWrappedTiles call; the value 1000000 in
   * wrapX forces a full redraw on the next call.
   */
  private int wrapX;
  private int wrapY;
  /**
   * Size of frame 0 of mapRegions, the whole map, read in map loading step 0.
   */
  private int mapWidth;
  private int mapHeight;
  /**
   * Bit 0 is set when a ready own unit exists, bit 1 when the gold covers prices[3]; render blinks
   * the end-turn caption when both are clear.
   */
  private int actionFlags;
  private Image mapCursorImage;
  private Image flagsImage;
  /**
   * Map shapes: frame 0 is the whole map and frame c + 1 the outline of cell c, used for drawing,
   * hit tests and bounding boxes.
   */
  private ClipRegion mapRegions;
  /**
   * Created at screen size when screen 44 is built; drawWrappedTiles paints the cells into it
   * through backgroundBuffer, and drawMapContents blits it wrapped at the pan remainders.
   */
  private Image backgroundImage; // background tile
  private Graphics backgroundBuffer;
  /**
   * Sprite sheets for units (frame kind - 6) and for map objects (frame type, or id - 100); both
   * survive screen changes while keepBuffers is set or the next screen is 11.
   */
  public ClipRegion unitSprites;
  public ClipRegion objectSprites;
  /**
   * Icons per item id for the icon menus; only ids below 6 and the player's faction picture are
   * loaded as images, other ids are drawn from the sprite sheets.
   */
  private Image[] iconImages;
  // Bounds of the map regions
  public int[] minX;
  public int[] minY;
  public int[] maxX;
  public int[] maxY;
  /**
   * Lesson step in tutorial mode 49: showDialog derives it from the lesson dialog id; 4 means free
   * play inside the lesson and 5 means the lesson is finished.
   */
  private int subPhase;
  /**
   * True when a lesson was started from the lesson list (screen 49), so finishing or quitting
   * returns there instead of chaining to the next lesson.
   */
  public boolean fromLessonMenu;
  /**
   * Cell whose outline is under the map cursor, and cell whose unit sprite is under it; -1 when
   * none.
   */
  private byte focusRegion;
  private byte focusTile;
  /**
   * State of the moving-unit animation: -2 while travelling, below -2 while waiting to merge into
   * a friendly unit, and 20 down to -1 after arrival before the landing is resolved.
   */
  private int approachTimer;
  // Moving unit position (fixed point, 8 fraction bits) and its step; stepY is also the y of the picture sliding in on screens 32 and 43
  private int animX;
  private int animY;
  private int stepX;
  private int stepY;
  /**
   * Map tick counter that advances unless the quit dialog is open; it phases the bobbing of some
   * unit kinds.
   */
  private int animTime;
  /**
   * Set to 24 by addGold and counted down on the map; render blinks the gold figure while it is
   * positive on a human turn.
   */
  private int blinkTimer;
  /**
   * Side (0 or 1) whose item the choice menu on screen 42 is asking for, -1 when no menu is
   * needed.
   */
  private int choosingSide;
  /**
   * Last initialised screen; the simulated fight in switchTo reaches random through it.
   */
  public static GameScreen instance;

  /**
   * The midlet must be set before runStep runs screen 1, which reads application properties
   * through it.
   */
  public final void setMidlet(MIDlet midlet) { this.midlet = midlet; }

  /**
   * Creates both text panels before setScreen(1), because setScreen clears their lastText;
   * instance is published for static access.
   */
  public final void initialize() {
    selected = NONE_SELECTED;
    bodyPainter = new MenuPanel(this);
    screenText = new MenuPanel(this);
    instance = this;
    setScreen(1);
  }

  private String getLabel() {

    String labelText;
    // Property name is the prefix plus the first language code, the same key scheme as the HO-URL-
    // property read elsewhere.
    String vText = new StringBuffer().append("HO-Label-").append(languages[0]).toString();
    if ((labelText = midlet.getAppProperty(vText)) == null || labelText == "") {
      // Fall back to the built-in label; the text holds two variants separated by '*'
      int starIndex = (labelText = getString(201)).indexOf('*');
      // Text before the '*' is the normal variant and text after it the alternative chosen by
      // altText; for "Buy*Get" the result is "Get" when altText is set and "Buy" otherwise.
      return labelText.substring(altText ? starIndex + 1 : 0, altText ? labelText.length() : starIndex);
    }

    int iBackChar;
    StringBuffer sb;
    if ((iBackChar = labelText.indexOf("\\u")) != -1) {
      // Decode unicode escapes, mapping each character through the "CH" table
      int aType;
      // The "CH" record is a count followed by that many ints; each maps the character in its low
      // 16 bits to the character in its high 16 bits, and characters not in the table are kept.
      DataReader tc = openData("CH");
      int[] globalTC = new int[aType = tc.readUnsigned()];
      for (int i = 0; i < aType; ++i)
        globalTC[i] = tc.readInt();
      sb = new StringBuffer(labelText);
      int i = 0;
      char[] aChar = new char[4];
      do {
        if (sb.charAt(i++) == '\\' && sb.charAt(i) == 'u') {
          sb.getChars(i + 1, i + 5, aChar, 0);
          iBackChar = Character.toUpperCase((char) Integer.parseInt(new String(aChar), 16));
          for (int j = 0; j < globalTC.length; ++j) {
            if (iBackChar == (globalTC[j] & 0xFFFF)) {
              iBackChar = globalTC[j] >>> 16;
              break;
            }
          }
          sb.setCharAt(i - 1, (char) iBackChar);
          sb.delete(i, i + 5);
        }
      } while (i < sb.length() - 1);
      labelText = sb.toString();
    }

    labelText = (labelText.length() > 16) ? labelText.substring(0, 16) : labelText;
    return labelText.toUpperCase();
  }

  /**
   * True only when the HO-BuySetup property mentions "exit" (on screen 66, or on 67 when not
   * entered from the main menu) or "menu" (on every other screen), and a HO-URL- property exists
   * for the current language.
   */
  private boolean hasPurchaseUrl() {
    String text;
    if ((text = midlet.getAppProperty("HO-BuySetup")) != null && (text.indexOf(screenId == 67 && mode != 8 || screenId == 66 ? "exit" : "menu") != -1)) {
      String url;
      if ((url = midlet.getAppProperty(new StringBuffer().append("HO-URL-").append(languages[0]).toString())) != null && url != "") {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Records the arguments for the message screen's restore, then sets the bar texts from string
   * ids: a centre id replaces both side texts; without one, either side id shows both sides, -1
   * giving an empty side; with all three at -1 the bar is hidden and the old strings stay. For
   * example (3, -1, -1, false) shows string 3 on the left and nothing on the right.
   */
  public final void setOptions(int captionId, int bottomTextId, int centerTextId, boolean flag) {
    showBar = flag;
    labelsShown = false;
    savedCaptionId = captionId;
    savedBottomTextId = bottomTextId;
    savedCenterTextId = centerTextId;
    savedShowBar = showBar;
    if (centerTextId == -1) {
      if (captionId != -1 || bottomTextId != -1) {
        centerText = "";
        labelsShown = true;
        caption = (captionId == -1) ? "" : getString(captionId);
        bottomText = (bottomTextId == -1) ? "" : getString(bottomTextId);
        return;
      }
    } else {
      centerText = getString(centerTextId);
      caption = "";
      bottomText = "";
      labelsShown = true;
    }
  }

  /**
   * Opens the pause menu (screen 19) over the current screen. The first row's id is the screen to
   * return to; returnScreen is kept when coming from the help list 14, so leaving help does not
   * make help the return target.
   */
  protected final void onEnter() {
    if (screenId != 14)
      returnScreen = screenId;

    // Four rows normally: resume, sound, help and quit; a fifth row with id 51 appears only while
    // a campaign (mode 33) panel game is running.
    int count = 4;
    if (returnScreen == 11 && mode == 33)
      count++;
    String[] strings = new String[count];
    int i = 0;
    strings[0] = getString(93);
    i++;
    ids[0] = returnScreen;
    if (returnScreen == 11 && mode == 33) {
      strings[1] = getString(100);
      i++;
      ids[1] = 51;
    }

    strings[i] = getString(10) + ": " + getString(soundEnabled ? 11 : 12);
    ids[i++] = 6;
    strings[i] = getString(13);
    ids[i++] = 14;
    strings[i] = getString(101);
    ids[i] = 8;
    // The list is centred vertically between the title area and the bottom bar, with one line of
    // room.
    setupList(spacing, hudTop + ((screenHeight - barHeight - lineHeight -
      hudTop) >> 1), screenWidth - (spacing << 1), lineHeight, strings, 2, 0, 0, 0, 1,
      0, 1);
    labelsShown = true;
    setOptions(3, 5, -1, false);
    screenId = 19;
  }

  /**
   * Builds the help list (14) or one help page (70 to 76) without leaving the current state, so
   * the same pages work from the main menu and from the pause menu.
   */
  private void showScreen(int screen) {
    if (screen == 14) {
      // Rows 0 to 4 come from strings 190 to 194 and rows 5 and 6 from strings 22 and 23 (17 + i);
      // selecting row r opens page 70 + r.
      String[] items = new String[5 + 2];
      for (int i = 5 + 2; --i >= 5;)
        items[i] = getString(17 + i);
      for (int i = 5; --i >= 0;)
        items[i] = getString(190 + i);
      int labelWidth = maxWidth(items, 0, false);
      // Width fits the widest row plus room for an arrow mark on each side, capped at the screen
      // width minus the margin.
      if ((labelWidth += 2 * textWidth("<  ", 0)) > (screenWidth - spacing - 2))
        labelWidth = screenWidth - spacing - 2;
      setupList((screenWidth - labelWidth) >> 1, listY, labelWidth, listHeight,
        items, 2, 0, 0, 0, 1, index, 1);
    } else {
      String text = "";
      // Page 76 is assembled from eight heading and body pairs (strings 159 + i and 182 + i);
      // entries 2 and 3 are cut at their last ':' and blank lines separate the entries.
      if (screen == 76) {
        for (int i = 0; i < 8; ++i) {
          text += (new StringBuffer()).append(getString(i + 159)).append("\\N")
            .toString() + getString(i + 182);
          if (i == 2 || i == 3)
            text = text.substring(0, text.lastIndexOf(':'));
          text += (i != 7) ? "\\N\\N" : "";
        }
      } else {
        // Other pages use one string each, 195 plus the page offset: page 70 reads 195, page 75
        // reads 200.
        text = getString(70 + 125 + (screen - 70));
      }

      // On page 74 the <B> and <V> placeholders receive the purchase label and one half of string
      // 202, or the whole placeholder passage is removed when there is no purchase URL.
      if (screen == 74) {
        if (hasPurchaseUrl()) {
          String text2;
          int indexValue = (text2 = getString(202)).indexOf('*');
          text2 = text2.substring(altText ? indexValue + 1 : 0, altText ? text2.length() : indexValue);
          text = replaceFirst(text, "<B>", getLabel());
          text = replaceFirst(text, "<V>", text2);
        } else {
          text = replaceFirst(text, "\\N\\N<B>\\N<V>.", "");
        }
      }
      if (screen == 71 || screen == 76)
        iconImage = loadImage("BSSM");
      screenText.layoutText(text, spacing, hudTop,
        screenWidth - (spacing << 1), screenHeight - hudTop - barHeight, 16,
        0, 1, 0);

    }
    // Only the list gets a left caption (string 3); the list and the pages all get string 5 on the
    // right.
    setOptions(screen == 14 ? 3 : -1, 5, -1, false);
    screenId = screen;
  }

  /**
   * Shows screen 30 with a text and records where fire (acceptId) and cancel (backId) lead.
   * Non-empty caption strings replace the bar texts; with both empty the bar keeps the texts of
   * the screen it was opened from.
   */
  private void showMessage(String text, String caption, String bottomText, int acceptId, int backId, boolean reloadOnBack) {
    if (caption != "" || bottomText != "") {
      this.caption = caption;
      this.bottomText = bottomText;
      centerText = "";
      labelsShown = true;
      showBar = false;
    }
    screenText.layoutText(text, spacing, barHeight, screenWidth - (spacing << 1), screenHeight -
      (barHeight << 1), 16, 0, 1, 0);

    stateTicks = 0;
    this.reloadOnBack = reloadOnBack;
    acceptScreen = acceptId;
    backScreen = backId;
    screenId = 30;
  }

    /**
     * Switches to a screen and builds it. Resources of the previous screen are dropped first, with
     * a short sleep and System.gc calls between freeing and loading; screen and step counters
     * restart at 0.
     */
    private void setScreen(int screen) {
        ready = false;
        showPicture = false;
        try {
            Thread.sleep(200);
        } catch (Throwable t) {
        }
        screenId = screen;
        pictureImage = null;
        cursorIcon = null;
        // Screen 44 reached here is the details menu opened from the map, which draws over the
        // map, so every map image and table is kept for it.
        if (screenId != 44) {
            headerImage = null;
            iconImage = null;
            overlayImage = null;
            backgroundImage = null;
            subjectIcon = null;
            mapCursorImage = null;
            flagsImage = null;
            // Sprite sheets survive the switch to the panel screen 11 and any switch while
            // keepBuffers is set, so a repeated fight round does not reload them.
            if (screenId != 11 && !keepBuffers) {
                unitSprites = null;
                objectSprites = null;
            }
            mapRegions = null;
            target = null;
            slots = null;
            occupied = null;
            targetTiles = null;
            posX = null;
            posY = null;
            types = null;
            pairs = null;
            difficulties = null;
            // startGold is kept for screen 62 because a new campaign reads each faction's starting
            // gold from it before dropping it.
            if (screenId != 62) {
                startGold = null;
            }
            tributeTurns = null;
            matchKinds = null;
            nearestDists = null;
            nearestTiles = null;
            screenText.lastText = null;
            bodyPainter.lastText = null;
            // panel exists only after the first visit to the panel screen.
            if (panel != null) {
                panel.stopSounds();
            }
        }
        consumeInput();
        stateTicks = 0;
        stateStep = 0;
        // With pleaseWait the bar shows string 8 centred; otherwise the bar is cleared until the
        // new screen sets its own options.
        setOptions(-1, -1, pleaseWait ? 8 : -1, pleaseWait);
        // Only the target is remembered here; screen 7 builds it after a few ticks, and this call
        // returns before any loading.
        if (pleaseWait) {
            pleaseWait = false;
            delayedScreen = screenId;
            screenId = 7;
            ready = true;
            return;
        }
        // Boot, logo, map-loading and end screens load their own art; every other screen gets the
        // title image and, unless it is a map, panel or story screen, the default picture.
        switch (screenId) {
            case 3:
            case 4:
            case 62:
            case 64:
            case 65:
            case 66:
            case 1:
                break;

            default:
                // Map, panel, choice and details screens keep the fight images; screens 32 and 46
                // draw their own picture instead of the title.
                if (screenId != 44 && screenId != 50 && screenId != 11 && screenId != 42) {
                    frames = null;
                    fighterIds = null;
                    if (screenId != 32 && screenId != 46) {
                        headerImage = loadImage("T1");
                    }
                }
                switch (screenId) {
                    case 1:
                    case 11:
                    case 42:
                    case 44:
                    case 46:
                    case 50:
                        break;

                    default:
                        // About (13), the help pages and the trial page 67 use that area for text,
                        // so no default picture is loaded.
                        if (screenId != 13 && (screenId < 70 || screenId > 76) && screenId != 67) {
                            pictureImage = loadImage("L1");
                        }
                        if (screenId != 32) {
                            showPicture = true;
                        }
                        break;
                }
                break;
        }
        // Cell bounding boxes and menu icons belong to the map; every screen except the details
        // menu drops them.
        if (screenId != 44) {
            minX = null;
            minY = null;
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
        // Practice list: drops the campaign tables, lists strings 159 to 166, and starts on the
        // previously chosen row only when it is above 2.
        if (screenId == 35) {
            gold = null;
            sideControl = null;
            factions = null;
            strengthTable = null;
            chosen = null;
            moves = null;
            String options[] = new String[8];
            for (int i = 0; i < 8; i++) {
                options[i] = getString(i + 159);
            }

            int optionsWidth = maxWidth(options, 0, false) + (textWidth("<  ", 0) << 1);
            if (optionsWidth > screenWidth - spacing - 2) {
                optionsWidth = screenWidth - spacing - 2;
            }
            setupList(screenWidth - optionsWidth >> 1, screenHeight - barHeight - lineHeight - 4, optionsWidth, lineHeight, options, 2, 0, 0, 0, 1, selectedRow > 2 ? selectedRow : 0, 1);
            setOptions(3, 5, -1, false);
        } else if (screenId == 64) {
            // Panel intro: shows the description of gameMode above the picture, except in lessons,
            // which start without it.
            pictureImage = loadImage("L1");
            cursorIcon = loadImage("L2");
            if (mode != 49) {
                bodyPainter.layoutText(getDescription(gameMode, false), spacing, 4, screenWidth - (spacing << 1), screenHeight - barHeight - 2 - 4 - pictureImage.getHeight(), 8, 0, 1, 0);
            }
            setOptions(-1, -1, 8, true);
        } else if (screenId == 11) {
            // Panel screen: frame 29 becomes the small icon, the panel is created once and shared
            // with both Combatant moves, and then it is set up for gameMode.
            returnScreen = 11;
            iconImage = frames[29];
            activeIndex = NONE_SELECTED;
            if (panel == null) {
                panel = new EffectPlayer(this);
            }
            if (moves != null) {
                for (int i = 0; i < 2; i++) {
                    moves[i].panel = panel;
                }
            }
            panel.setup(screenWidth, screenHeight, frames);
            switch (gameMode) {
                case 0:
                    panel.play(100 + random(100), 0);
                    break;

                case 1:
                    int bubbleAmt;
                    // Fewer items as the turn count grows: (39 - count) / 10, at least 1, so count
                    // 0 gives 3 and count 25 gives 1; practice (mode 35) uses 1 + random(3).
                    if (mode == 35) {
                        bubbleAmt = 1 + random(3);
                    } else {
                        bubbleAmt = (39 - count) / 10;
                        if (bubbleAmt < 1) {
                            bubbleAmt = 1;
                        }
                    }
                    panel.play(100 + random(100), bubbleAmt);
                    break;

                // Only the entries at indexes variant and symbol get a count of 10 + random(18);
                // all other entries stay 0.
                case 2:
                    int symbolCounts[] = new int[6];
                    symbolCounts[variant] = 10 + random(18);
                    symbolCounts[symbol] = 10 + random(18);
                    panel.setValues(symbolCounts);
                    break;

                // Only the entry at index symbol is used, with unit kind variant and a count
                // clamped to 5..13; in the campaign the count is count / 3, so turn 9 gives 3 and
                // is raised to 5, and turn 45 gives 15 and is cut to 13.
                case 3:
                    int catchCounts[] = new int[6];
                    int unitKinds[] = new int[6];
                    for (int i = 0; i < 6; i++) {
                        if (i == symbol) {
                            unitKinds[i] = variant;
                            if (mode == 33) {
                                catchCounts[i] = count / 3;
                            } else {
                                catchCounts[i] = 5 + random(8);
                            }
                            if (catchCounts[i] < 5) {
                                catchCounts[i] = 5;
                            } else if (catchCounts[i] > 13) {
                                catchCounts[i] = 13;
                            }
                        } else {
                            unitKinds[i] = -1;
                            catchCounts[i] = 0;
                        }
                    }

                    panel.unitKinds = unitKinds;
                    panel.setupRoundUp(catchCounts);
                    break;

                case 4:
                    panel.setRange(128, -1, 100);
                    break;

                case 5:
                    panel.setupHarvest(400, 2, ownedShare);
                    break;

                case 6:
                    // Time per round is 10 - count / 3 but not below 6, and the score target 5 -
                    // count / 3 but not below 2; at turn 6 these are 8 and 3. Practice draws count
                    // as random(50) first.
                    int times[] = new int[6];
                    if (mode == 35) {
                        count = random(50);
                    }
                    for (byte i = 0; i < times.length; i++) {
                        times[i] = 10 - count / 3;
                        if (times[i] < 6) {
                            times[i] = 6;
                        }
                    }

                    int score = 5 - count / 3;
                    if (score < 2) {
                        score = 2;
                    }
                    panel.start(100, times, score);
                    break;

                case 7:
                    panel.start(moves, locked[0]);
                    break;

                case 9:
                    panel.start(moves);
                    break;

                case 10:
                    panel.setupHarvestLesson(400, 2, 48);
                    break;

                case 11:
                    panel.start(0);
                    break;
            }
            // Music 6 for the fight games 7 and 9, music 5 for every other panel game.
            panel.begin();
            playMusic(gameMode == 7 || gameMode == 9 ? 6 : 5);
        } else if (screenId == 1) {
            pictureImage = loadImage("L1");
        } else if (screenId == 3) {
            headerImage = loadImage("VG");
        } else if (screenId == 4) {
            headerImage = loadImage("HOM");
        } else if (screenId == 6) {
            screenText.layoutText(getString(0), spacing, barHeight, screenWidth - (spacing << 1), screenHeight - (barHeight << 1), 16, 0, 1, 0);
            setOptions(1, 2, -1, false);
        } else if (screenId == 5) {
            playMusic(0);
        } else if (screenId == 62) {
            // Map start: loads the cell table and either restores a saved campaign from values[]
            // or deals a new one; blinkTimer and the map sub-state start cleared.
            pictureImage = loadImage("L1");
            cursorIcon = loadImage("L2");
            setOptions(-1, -1, 8, true);
            returnScreen = 44;
            blinkTimer = 0;
            focusTile = -1;
            category = 0;
            prevCategory = 0;
            activeIndex = NONE_SELECTED;
            // The "FP" record holds per faction a tribute turn, a difficulty byte and a start gold
            // short (only the tribute turn is kept here), then 25 strength shorts, 8 match kinds,
            // 41 cells of x, y and type, and a counted list of pairs.
            DataReader ld = openData("FP");
            tributeTurns = new byte[6];
            for (int i = 0; i < 6; i++) {
                tributeTurns[i] = ld.readByte();
                ld.readByte();
                ld.readShort();
            }

            strengthTable = new short[25];
            for (int i = 0; i < 25; i++) {
                strengthTable[i] = ld.readShort();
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

            sideControl = new byte[4];
            gold = new int[4];
            factions = new byte[4];
            occupied = new byte[41];
            slots = new Unit[41];
            castleTiles = new int[4];
            // Bit 0 of values[6] marks a saved campaign; the tutorial always starts fresh.
            if ((values[6] & 1) != 0 && mode != 49) {
                // Save layout: values[10] turn count, [11] player side, low 12 bits of [8]
                // usedMask, [17] pendingMask, [18] and [19] one byte per side of faction and
                // control, [20..23] castle tiles, [35..38] gold, [24..34] cell owners four to an
                // int, [39 + 3i .. 41 + 3i] the unit of cell i, index 41 being the unit in
                // transit, and [165] its destination.
                count = values[10];
                playerSide = (byte) values[11];
                usedMask = values[8] & 0xfff;
                pendingMask = values[17];
                int order = values[18];
                int sideFlags = values[19];
                for (byte i = 0; i < 4; i++) {
                    factions[i] = (byte) (order >> (i << 3));
                    sideControl[i] = (byte) (sideFlags >> (i << 3));
                    castleTiles[i] = values[i + 20];
                    gold[i] = values[i + 35];
                }

                humanTurn = sideControl[playerSide] != 0;
                // Cell owners are read a byte at a time and a new int is fetched whenever (i & 3)
                // is 0, so cells 0 to 3 come from values[24], 4 to 7 from values[25], and so on.
                for (byte i = 0; i < 42; i++) {
                    Unit unit = null;
                    if (i != 41) {
                        int j;
                        if ((j = (i & 3) << 3) == 0) {
                            order = values[24 + (i >> 2)];
                        }
                        occupied[i] = (byte) (order >> j);
                    }
                    int unitWord;
                    // 0x40000000 marks an empty cell
                    if ((unitWord = values[39 + i * 3]) != 1073741824) {
                        int packed;
                        // The second word's low byte is the number of item kinds; each further
                        // byte holds heads in bits 0..2 and the item kind in bits 3..7. The first
                        // three kinds use bytes 1 to 3 of the second word, later kinds the third
                        // word from its low byte up, so up to seven kinds fit.
                        int targetCount = (packed = values[39 + i * 3 + 1]) & 0xff;
                        for (int k = 0; k < targetCount; k++) {
                            if (k == 3) {
                                packed = values[39 + i * 3 + 2];
                            } else {
                                packed >>= 8;
                            }
                            int heads = packed & 7;
                            int typeId = packed >> 3 & 0x1f;
                            if (k == 0) {
                                unit = new Unit(typeId, heads, (byte) (unitWord >> 16));
                            } else {
                                unit.addHeads(typeId, heads);
                            }
                        }

                        // The first word holds the kind in byte 0, hp in byte 1, the owner in byte
                        // 2 (passed to the constructor) and rest in byte 3; the value 0x40000000
                        // marks an empty cell.
                        unit.kind = (byte) unitWord;
                        unit.hp = (byte) (unitWord >> 8);
                        unit.rest = (byte) (unitWord >>> 24);
                        unit.recount();
                    }
                    if (i == 41) {
                        focus = unit;
                    } else {
                        slots[i] = unit;
                    }
                }

                // A saved unit in transit resumes its move animation already at the destination.
                if (focus != null) {
                    category = 2;
                    toTile = (byte) values[165];
                    animX = posX[toTile] << 8;
                    animY = posY[toTile] << 8;
                    approachTimer = -2;
                }
                // values[7] keeps the scroll as two 16-bit fields, each stored as 16 minus the
                // offset.
                offsetX = -(values[7] & 0xffff) + 16;
                offsetY = -(values[7] >> 16 & 0xffff) + 16;
                centerX = screenWidth >> 1;
                centerY = screenHeight >> 1;
                updateActionFlags();
            } else {
                // New game: side 0 is human and sides 1 to 3 are computer-controlled, except in
                // the tutorial, where all four count as human.
                sideControl[0] = 1;
                for (int i = 1; i < 4; i++) {
                    sideControl[i] = (byte) (mode == 49 ? 1 : 0);
                }

                byte castleOwners[] = new byte[4];
                if (mode != 49) {
                    factions[0] = (byte) selectedIndex;
                } else {
                    factions[0] = 0;
                }
                castleOwners[0] = 0;
                // Sides 1 to 3 get random factions, redrawn until each differs from every earlier
                // side; the tutorial uses factions 0 to 3 in order.
                for (byte i = 1; i < 4; i++) {
                    if (mode != 49) {
                        do {
                            factions[i] = (byte) random(6);
                            boolean dup = false;
                            for (int ii = 0; ii < i; ii++) {
                                if (factions[ii] == factions[i]) {
                                    dup = true;
                                    break;
                                }
                            }

                            if (!dup) {
                                break;
                            }
                        } while (true);
                    } else {
                        factions[i] = i;
                    }
                    castleOwners[i] = i;
                }

                // Shuffles the seats in 9 + random(5) rounds. Each round swaps two seats in the
                // faction row and in the castle row, each with its own distinct random pair; the
                // control row (row 1) reuses the faction row's pair, so a faction keeps its human
                // or computer controller. values[6]++ sets the saved-campaign bit, which is clear
                // on this path.
                if (mode != 49) {
                    values[6]++;
                    int swapA = 0;
                    int swapB = 0;
                    byte rows[][] = new byte[3][4];
                    rows[0] = factions;
                    rows[1] = sideControl;
                    rows[2] = castleOwners;
                    int n = 9 + random(5);
                    for (int k = 0; k < n; k++) {
                        for (int row = 0; row < 3; row++) {
                            if (row != 1) {
                                swapA = (random(80) + random(10 + random(20))) % 4;
                                swapB = (random(120 + random(20)) + 1) % 4;
                                if (swapA == swapB) {
                                    row--;
                                    continue;
                                }
                            }
                            byte kept = rows[row][swapA];
                            rows[row][swapA] = rows[row][swapB];
                            rows[row][swapB] = kept;
                        }

                    }

                }
                // Each side's event chance byte depends on its faction's alignment (1: 65, 2: 50,
                // other: 35) and its countdown byte is 2 + random(2); both are packed one byte per
                // side, side 0 lowest, so chances 65, 35, 50, 35 give 0x23322341.
                int eventChances = 0;
                int eventCountdowns = 0;
                for (int i = 0; i < factions.length; i++) {
                    if (mode == 49) {
                        gold[i] = 400;
                    } else {
                        gold[i] = startGold[factions[i]];
                    }
                    int shift = i << 3;
                    int chance = alignments[factions[i]] == 1 ? 65 : alignments[factions[i]] == 2 ? 50 : 35;
                    eventChances += chance << shift;
                    eventCountdowns += 2 + random(2) << shift;
                }

                startGold = null;
                values[15] = eventChances;
                values[13] = eventCountdowns;
                values[14] = 0;
                // Castles are the cells of type 11: the k-th castle in cell order goes to
                // castleOwners[k], whose castleTiles entry takes that cell; every other cell
                // starts unowned.
                int castleNo = 0;
                for (int i = 0; i < 41; i++) {
                    if (types[i] == 11) {
                        occupied[i] = castleOwners[castleNo];
                        castleTiles[castleOwners[castleNo++]] = i;
                    } else {
                        occupied[i] = -1;
                    }
                }
                if (mode != 49) {
                    // Sets bits 0 to 8 of the progress word values[12]; the site and event code
                    // clears them as the matching kinds are taken.
                    values[12] = 511;
                }
                // The tutorial centres the view on cell 12, starts at count -1 in free phase 4,
                // and lists every cell with a map object in targetTiles for the first lesson.
                if (mode == 49) {
                    humanTurn = true;
                    playerSide = 1;
                    offsetX = -(posX[12] - (screenWidth >> 1));
                    offsetY = -(posY[12] - (screenHeight >> 1));
                    centerX = screenWidth >> 1;
                    centerY = screenHeight >> 1;
                    subPhase = 4;
                    count = -1;
                    targetTiles = new byte[25];
                    int ei = 0;
                    for (byte i = 0; i < 41; i++) {
                        if (types[i] != -1) {
                            targetTiles[ei++] = i;
                        }
                    }

                } else {
                    // playerSide -1 and count 0 make nextTurn advance to side 0 and count the
                    // first round as turn 1.
                    usedMask = 0;
                    playerSide = -1;
                    count = 0;
                    nextTurn();
                }
            }
        } else if (screenId == 44) {
            // Map screen: creates the screen-sized background buffer, then scans every cell
            // outline for its bounding box.
            backgroundImage = Image.createImage(screenWidth, screenHeight);
            backgroundBuffer = backgroundImage.getGraphics();
            minX = new int[41];
            minY = new int[41];
            maxX = new int[41];
            maxY = new int[41];
            ClipRegion c = mapRegions;
            for (int i = 0; i < 41; i++) {
                // Each cell record starts with its shape count and a start point, which seeds minX
                // and minY; the maxima start at -100000 so any point replaces them. Each shape
                // then has a header value, a skipped field and a point count.
                c.reader.position = c.offsets[i + 1];
                int shapeAmt = c.reader.readUnsigned();
                minX[i] = c.reader.readShort();
                minY[i] = c.reader.readShort();
                maxX[i] = 0xfffe7960;
                maxY[i] = 0xfffe7960;
                for (int j = 0; j < shapeAmt; j++) {
                    c.reader.readUnsigned();
                    c.reader.skip();
                    short pointCount = c.reader.readShort();
                    for (int k = 0; k < pointCount; k++) {
                        short x = c.reader.readShort();
                        short y = c.reader.readShort();
                        if (x < minX[i]) {
                            minX[i] = x;
                        }
                        if (x > maxX[i]) {
                            maxX[i] = x;
                        }
                        if (y < minY[i]) {
                            minY[i] = y;
                        }
                        if (y > maxY[i]) {
                            maxY[i] = y;
                        }
                    }

                }

            }

            nearestDists = new int[6];
            nearestTiles = new byte[6];
            // Forces a full background redraw after the view is clamped.
            wrapX = 1000000;
            clampView();
            drawWrappedTiles();
            if (mode == 49) {
                showDialog(29, getString(139), getString(155), false);
            } else {
                // End-turn caption 124 appears only on a human turn; string 15 sits on the right.
                setOptions(!humanTurn ? -1 : 124, 15, -1, false);
                labelsShown = category != 2 || !humanTurn;
            }
            playMusic(4);
        } else if (screenId == 42) {
            buildMenu(42);
        } else if (screenId == 32) {
            // Faction menu: reads all per-faction data of "FP", including the start gold that the
            // new campaign on screen 62 uses later.
            DataReader ld = openData("FP");
            difficulties = new byte[6];
            startGold = new short[6];
            tributeTurns = new byte[6];
            for (int i = 0; i < 6; i++) {
                tributeTurns[i] = ld.readByte();
                difficulties[i] = ld.readByte();
                startGold[i] = ld.readShort();
            }

            buildMenu(32);
            playMusic(0);
        } else if (screenId == 46) {
            // Story screen: the text banner fills the space between the castle picture and the
            // bar.
            pictureImage = loadImage("CSTL");
            bannerTop = pictureImage.getHeight();
            bannerHeight = screenHeight - bannerTop - barHeight;
            showDialog(200, null, "", false);
            playMusic(0);
        } else if (screenId == 50) {
            // Game over: the saved-campaign bit is cleared and stored, so a finished game cannot
            // be continued.
            if ((values[6] & 1) != 0) {
                values[6]--;
            }
            saveValues();
            // Picture and text follow the player's faction alignment on success; a loss uses index
            // 4 (picture "EN4", string 176), and "CSTL" replaces a missing picture.
            byte face;
            if (success) {
                face = alignments[factions[playerSide]];
            } else {
                face = 4;
            }
            pictureImage = loadImage("EN" + face);
            if (pictureImage == null) {
                pictureImage = loadImage("CSTL");
            }
            bannerTop = pictureImage.getHeight();
            bannerHeight = screenHeight - bannerTop - barHeight;
            bodyPainter.layoutText(getString(172 + face), 5, bannerTop, screenWidth - 10, bannerHeight, 8, 0, 1, 1);
            setOptions(102, -1, -1, false);
            playMusic(!success ? 3 : face);
        } else if (screenId == 8) {
            // Main menu: clears the fight state, then fills rows and their action ids in the same
            // order the first pass counted them; the optional rows depend on expertMode, bits 0
            // and 1 of values[6] and the purchase URL.
            success = false;
            returnScreen = 8;
            candidates = null;
            chosen = null;
            moves = null;
            locked = null;
            playMusic(0);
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
            ids[0] = 33;
            itc++;
            if (!expertMode) {
                if ((v & 1) != 0) {
                    temp[1] = getString(7);
                    ids[1] = 12;
                    itc++;
                }
                temp[itc] = getString(23);
                ids[itc++] = 35;
                if ((v & 2) != 0) {
                    temp[itc] = getString(139);
                    ids[itc++] = 49;
                }
            }
            temp[itc] = getString(9);
            ids[itc++] = 9;
            temp[itc] = getString(13);
            ids[itc++] = 14;
            temp[itc] = getString(14);
            ids[itc++] = 13;
            if (b) {
                temp[itc] = getLabel();
                ids[itc++] = 65;
            }
            temp[itc] = getString(4);
            ids[itc] = 22;
            findIndexOf(index);
            v = maxWidth(temp, 0, false) + (textWidth("<  ", 0) << 1);
            if (v > screenWidth - spacing - 2) {
                v = screenWidth - spacing - 2;
            }
            setupList(screenWidth - v >> 1, screenHeight - barHeight - lineHeight - 4, v, lineHeight, temp, 2, 0, 0, 0, 1, index, 1);
            setOptions(3, -1, -1, false);
        } else if (screenId == 9) {
            int v = 0;
            String temp[] = new String[2];
            temp[0] = getString(10) + ": " + getString(soundEnabled ? 11 : 12);
            ids[0] = 6;
            temp[1] = getString(43) + ": " + getString(hintsOn ? 16 : 12);
            ids[1] = 73;
            findIndexOf(index);
            v = screenWidth - spacing - 2;
            setupList(screenWidth - v >> 1, listY, v, listHeight, temp, 2, 0, 0, 0, 1, index, 1);
            setOptions(3, 5, -1, false);
            playMusic(0);
        } else if (screenId == 13) {
            // About text: upper-cased MIDlet name, string 179 and the version, then string 167
            // with the upper-cased vendor name in place of <V>.
            String s = midlet.getAppProperty("MIDlet-Name").toUpperCase() + '\\' + 'N' + getString(179) + " " + version + "\\N\\N";
            s += replaceFirst(getString(167), "<V>", midlet.getAppProperty("MIDlet-Vendor").toUpperCase());
            screenText.layoutText(s, spacing, hudTop, screenWidth - (spacing << 1), screenHeight - hudTop - barHeight, 16, 0, 1, 0);
            setOptions(-1, 5, -1, false);
            playMusic(0);
        } else if (screenId == 49) {
            returnScreen = 49;
            playMusic(0);
            String choices[] = new String[4];
            for (int i = 0; i < 4; i++) {
                choices[i] = getString(i + 34);
            }

            int listWidth = maxWidth(choices, 0, false) + (textWidth("<  ", 0) << 1);
            if (listWidth > screenWidth - spacing - 2) {
                listWidth = screenWidth - spacing - 2;
            }
            setupList(screenWidth - listWidth >> 1, screenHeight - barHeight - lineHeight - 4, listWidth, lineHeight, choices, 2, 0, 0, 0, 1, index, 1);
            setOptions(3, 5, -1, false);
        } else if (screenId == 14 || screenId >= 70 && screenId <= 76) {
            showScreen(screenId);
        } else if (screenId == 65) {
            // Opens the purchase URL and exits; if the platform request throws, message string 181
            // is shown with only the exit screen 22 as its way out.
            try {
                midlet.platformRequest(midlet.getAppProperty("HO-URL-" + languages[0]));
                exitGame();
            } catch (Throwable t) {
                index = 65;
                showMessage(getString(181), "", getString(4), -1, 22, true);
            }
        } else if (screenId == 67) {
            // String 203 has a '*' and a '#' mark: the text before '*' is always kept, followed by
            // the part between the marks when a purchase URL exists, or by the part after '#'
            // otherwise, so "A*B#C" gives "AB" or "AC".
            String s = getString(203);
            int p0 = s.indexOf(42), p1 = s.indexOf(35);
            int pLen = s.length();
            boolean b = hasPurchaseUrl();
            s = s.substring(0, p0) + s.substring((b ? p0 : p1) + 1, (b ? p1 : pLen));
            screenText.layoutText(s, spacing, hudTop, screenWidth - (spacing << 1), screenHeight - hudTop - barHeight, 16, 0, 1, 0);
            // Caption 178 only with a URL; the right text is string 5 when entered from the main
            // menu (mode 8), string 4 otherwise.
            setOptions(b ? 178 : -1, mode == 8 ? 5 : 4, -1, false);
            stopMusic();
        } else if (screenId == 66) {
            pictureImage = loadImage("HOM");
            screenText.layoutText("c 2008 ACME STUDIO, INC\\NWWW.ACME.EXAMPLE",
                    1, pictureImage.getHeight() + 1, screenWidth - 2, screenHeight - pictureImage.getHeight() - barHeight - 2, 8, 0, 1, 0);
            labelsShown = false;
            // Only outside expert mode and with a purchase URL does the caption show the purchase
            // label, with string 4 on the right.
            if (!expertMode && hasPurchaseUrl()) {
                setOptions(-1, 4, -1, false);
                caption = getLabel();
            }
            stopMusic();
        } else if (screenId == 22) {
            exitGame();
        }
        consumeInput();
        ready = true;
    }

   public final void refresh() {
      refreshScreen();
   }

   /**
    * Handles the platform's back request: ignored on the pause menu; on the map, when no dialog,
    * human move or free scroll is active and the shop is not the return screen, bit 21 of
    * pendingMask is raised once, with the wait caption on a computer turn; on the panel screen it
    * opens the pause menu unless panel item 19, 20 or 85 is active.
    */
   public final void onBack() {
      if (screenId == 19) {
         consumeInput();
         return;
      }

      if (screenId == 44 && returnScreen != 43 && category != 3 && (category != 2 || !humanTurn) && category != 5) {
         if ((pendingMask & 0x200000) == 0) {
            if (!humanTurn) {
               setOptions(-1, -1, 8, true);
            }
            pendingMask += 2097152;
            consumeInput();
            return;
         }
      } else if (screenId == 11 && panel.itemId != 19 && panel.itemId != 85 && panel.itemId != 20) {
         onEnter();
         consumeInput();
      }
   }

   /**
    * Starts choice choiceIn (an event below 22, an encounter from 22, or a site id from 100):
    * marks the event as pending, sets up the two candidates when there is an opponent, picks the
    * panel game, and either resolves everything at once when no human is involved or routes
    * through the choice menu 42 or the loading screen 64.
    */
   private void switchTo(int choiceIn) {
      activeIndex = NONE_SELECTED;
      choice = choiceIn;
      keepBuffers = false;

      //------ Mark as pending ------//
      if (choiceIn < 22 && choiceIn > -1) {
         final int bit = 1 << choiceIn;
         if ((pendingMask & bit) == 0) {
            pendingMask += bit;
         }
      }

      // locked[i] means side i decides without the human; side 0 is the mover, so it is locked on
      // a computer turn.
      locked = new boolean[] {!humanTurn, false};
      candidates = null;

      //------ Unit for choosing ------//
      if (choiceIn >= 22
          && choiceIn != 36
          && choiceIn != 38) {

         // Encounters (22 and up, except lessons 36 and 38) pit the moving unit focus against an
         // opponent in candidates[1]; the fight lesson 37 builds its own two units.
         candidates = new Unit[] {null, null};

         if (mode == 49
             && choiceIn == 37) {
            focus = new Unit(17, 1, 1);
            candidates[1] = new Unit(16, 1, 2);
         }

         candidates[0] = focus;
      }

      gameMode = -1;

      switch (choiceIn) {

         case 1:
         case 2:
            gameMode = 6;
            break;

         case 3:
            gameMode = 3;
            break;

         case 4:
         case 5:
         case 7:
         case 8:
            gameMode = 3;
            break;

         case 6:
            gameMode = 4;
            break;

         case 9:
         case 10:
         case 11:
            gameMode = 1;
            break;

         case 12:
            gameMode = 4;
            break;

         case 13:
         case 14:
         case 15:
         case 16:
         case 18:
            success = true;
            break;

         case 17:
            gameMode = 6;
            break;

         case 19: {
            gameMode = 5;
            ownedShare = 0;

            //Count own cells
            for (int i = 0; i < 41; i++) {
               if (occupied[i] == playerSide) {
                  ownedShare++;
               }
            }

            // Integer percent of the 41 cells: 10 owned cells give 1000 / 41 = 24, doubled to 48
            // when the side's bonus bit 22 + playerSide of values[12] (set by event 16) is
            // present, and that bit is cleared here.
            ownedShare = ownedShare * 100 / 41;

            //Consume the flag and double the share
            final int bit = 1 << 22 + playerSide;
            if ((values[12] & bit) != 0) {
               values[12] -= bit;
               ownedShare *= 2;
            }
            break;
         }

         case 27:
            gameMode = 7;
            candidates[1] = slots[toTile];
            break;

         case 36:
            gameMode = 11;
            break;

         case 37:
            gameMode = 9;
            break;

         case 38:
            gameMode = 10;
            break;

         case 100:
            gameMode = 3;
            break;

         case 102:
         case 105:
            gameMode = 6;
            break;

         case 103:
            gameMode = 4;
            break;

         case 104:
            gameMode = 7;
            candidates[1] = new Unit(13, 1, -1);
            break;

         case 106:
         case 107:
         case 108:
         case 109: {
            gameMode = 7;
            // Sites 106 to 109 summon the unit of match kind choiceIn - 100: the index k of that
            // kind in matchKinds gives unit kind k + 6.
            final int kind = choiceIn - 100;
            for (byte i = 0; i < 8; i++) {
               if (matchKinds[i] == kind) {
                  candidates[1] = new Unit(i + 6, 1, -1);
                  break;
               }
            }
            break;
         }

         case 111:
            gameMode = 7;
            // Castle attack: the opponent is a unit of the defending owner's faction, owned by
            // that side.
            candidates[1] = new Unit(factions[occupied[toTile]], 1, occupied[toTile]);
            break;

         default:
            break;
      }

      // Without an opponent both sides share side 0's lock; with one, side 1 is locked when it is
      // neutral (owner -1) or computer-controlled (sideControl 0).
      locked[1] = locked[0];

      if (candidates != null) {
         if (candidates[1] != null) {
            locked[1] = candidates[1].owner == -1 || sideControl[candidates[1].owner] == 0;
         } else {
            candidates = null;
         }
      }

      //Both sides decided without player input
      final boolean fromScript = locked[0] & locked[1];

      //------ Prepare animation ------//
      if (!fromScript) {
         // Only a choice with a human needs the 33 panel images and the fighter sprite ids.
         frames = new Image[33];
         fighterIds = new int[] {-1, -1};
         writeStats();
      }

      if (candidates != null) {
         moves = new Combatant[] {null, null};
         chosen = new byte[] {-1, -1};

         // Each pass lets resolveChoices fill chosen[] for sides without a pick, then builds both
         // moves from the pair of picks.
         do {
            //------ Get choice ------//
            resolveChoices();

            if (chosen[0] != -1 && chosen[1] != -1) {
               for (int i = 0; i < 2; i++) {
                  moves[i] = createMove(chosen[i], chosen[i+1&1], i == 0, fromScript ? false : locked[i]);
               }
            }

            //------ Simulate ------//
            if (fromScript) {
               // Simulated round with no panel: for each stat 0 to 16 the gap is side 0's value
               // minus side 1's, each side scaled by its own random(150) + 50 and by a weight of
               // 30 for stat 0, 5 for 1 to 5, 15 for 6 to 8, 15 and 16, 10 for 9 to 11 and 14, 2
               // for 12 and 1 for 13; stats 3 and 13 count negatively.
               final Combatant[] c = moves;

               final int[] gaps = new int[19];
               int total = 0;
               int fieldSum = 0;

               //------ Gap ------//
               for (int i = 0; i <= 16; i++) {
                  int sign = i != 3 && i != 13 ? 1 : -1;
                  int potency = (i == 0
                    ? 30
                    : (i <= 5
                    ? 5
                    : (i == 12
                    ? 2
                    : (i == 13 ? 1 : (i >= 9 && i <= 14 ? 10 : 15)))));

                  gaps[i] = sign * c[0].get(i) * (instance.random(150) + 50) * potency - sign * c[1].get(i) * (instance.random(150) + 50) * potency;

                  // total, which leaves out stats 4 and 5, decides the leader; fieldSum adds stats
                  // 6 to 14 and tilts every adjustment in the next loop.
                  if (i != 4 && i != 5) total += gaps[i];
                  if (i >= 6 && i <= 14) fieldSum += gaps[i];
               }

               //------ Field level ------//
               boolean firstLeads = total > 0;
               Combatant master = firstLeads ? c[0] : c[1];

               // The leader's stats 19 to 22 are set from stat i moved toward the sign of gaps[i]
               // + gaps[i + 15] + fieldSum by (random(60) + 10) percent of stat i + 19, then
               // clamped to at least 2 and at most the old stat i + 19, so they never grow; gaps
               // 17 and 18 are always 0.
               for (int i = 0; i <= 3; i++) {
                  int direction = gaps[i + 0] + gaps[i + 15] + fieldSum;
                  if (direction != 0) {
                     direction /= Math.abs(direction);
                  }

                  int v = master.get(i + 0) + direction * (instance.random(60) + 10) * master.get(i + 19) / 100;
                  if (v < 2) {
                     v = 2;
                  }
                  if (v > master.get(i + 19)) {
                     v = master.get(i + 19);
                  }
                  master.set(i + 19, v);
               }

               //------ Accept check ------//
               final int side = firstLeads ? 1 : 0;
               // The trailing side loses one head of its pick to the other side. When removeHead
               // returns true the loop ends and success is whether the mover still has heads;
               // otherwise the loser's move and pick are cleared and the next pass picks again.
               if (candidates[side].removeHead(chosen[side], candidates[side+1&1])) {
                  if (choiceIn != 27) {
                     category = 0;
                  }
                  success = candidates[0].totalHeads > 0;
                  break;
               }

               moves[side] = null;
               chosen[side] = -1;
               continue;
            }

            //------ Select for real ------//
            choosingSide = -1;

            // The first side still without a pick, or a computer side with more than one item to
            // show, needs the choice menu, which is built one screen later behind the wait
            // caption.
            for (int i = 0; i < 2; i++) {
               //------ Invalid ------//
               if (chosen[i] == -1) {
                  choosingSide = i;
                  break;
               }

               //------ Constraint ------//
               if (locked[i] && candidates[i].itemIds.length != 1) {
                  choosingSide = i;
                  break;
               }
            }

            if (choosingSide != -1) {
               pleaseWait = true;

               setScreen(42);
               return;
            }

            // Slot 0 always shows the side with the human: with locked[0] (a computer moving) side
            // 0 goes to slot 1 and side 1 to slot 0. Picks below 6 are faction pictures, other
            // picks fighter sprites.
            for (int i = 0; i < 2; i++) {
               final int slot = i == 0 ^ locked[0] ? 0 : 1;

               //------ Kind ------//
               if (chosen[i] < 6) {
                  frames[slot + 27] = loadImage("A" + chosen[i]);
               } else {
                  fighterIds[slot] = chosen[i];
               }
            }
            break;
         } while (true);
      } else if (fromScript) {
         // No opponent and no human: the event succeeds if it already had, always for harvest
         // (19), and otherwise when random(100) is above 60.
         category = 0;

         if (!success) {
            success = choiceIn == 19 || random(100) > 60;
         }
      } else {
         // Events with a human: the left picture is the mover's sprite for site events (100 and
         // up) or the player's faction picture; the right one is the event icon, except for
         // harvest and the events 9 to 11, which have none.
         if (choiceIn >= 100) {
            fighterIds[0] = focus.kind;
         } else {
            frames[27] = loadImage("A" + factions[playerSide]);
         }

         if (choiceIn != 19 && (choiceIn < 9 || choiceIn > 11)) {
            frames[28] = loadIcon(choiceIn);

            if (iconIsSprite) {
               // With a sprite icon, event 12 shows unit kind 9, other events below 100 kind 23,
               // and site events their own id.
               fighterIds[1] = choiceIn < 100 ? (choiceIn == 12 ? 9 : 23) : choiceIn;
            }
         }
      }

      // Choices without a panel game, or without a human, are applied at once; the rest load the
      // panel art first.
      if (fromScript || gameMode == -1) finishChoice(fromScript, false); else {
         pleaseWait = true;
         setScreen(64);
      }
   }

   /**
    * Applies the outcome of the current choice.
    * @param fromScript Outcome decided without player input.
    * @param fromEvent Choice screen is being closed.
    */
   private void finishChoice(boolean fromScript, boolean fromEvent) {
      int savedTimer = 0;

      int[] counts = null;
      // Harvest (19) and event 7 read per-item counts from the panel, or from a zero array that
      // the simulated harvest fills below.
      if (choice == 19 || choice == 7) {
         counts = fromScript ? new int[6] : panel.counts;
      }
      // value is the panel score after a panel game, otherwise random(100).
      int value = !fromScript && panel != null ? panel.score : random(100);

      //------ Cancel display ------//
      moves = null;
      chosen = null;
      locked = null;

      // Closing from screen 51 rebuilds the map through setScreen(62). A gold blink just started
      // (blinkTimer 24) is carried over that rebuild, which resets the timer, and focus returns to
      // the moving unit kept in candidates[0].
      if (fromEvent) {
         frames = null;
         fighterIds = null;

         //------ Keep timer across screen change ------//
         savedTimer = blinkTimer == 24 ? blinkTimer : savedTimer;
         setScreen(62);
         blinkTimer = savedTimer == 24 ? savedTimer : blinkTimer;

         //------ Restore focus ------//
         if (candidates != null) {
            focus = candidates[0];
         }
      }

      //------ Cancel reservation ------//
      if (choice < 22 && choice > -1) {
         // Clears the event's pending bit that switchTo set.
         final int bit = 1 << choice;
         if ((pendingMask & bit) != 0) {
            pendingMask -= bit;
         }
      }

      // For encounters (22 and up) the mover takes the target cell at the end unless an effect
      // below cancels it.
      boolean init = choice >= 22;
      int stat = values[12];
      int count = 0;

      //------ Collect target cells ------//
      if (choice == 12 && success || (choice == 5 || choice == 3 || choice == 2) && !success) {
         // Successful event 12 and failed events 2, 3 and 5 need a random own cell: 12 takes cells
         // without a unit below kind 14, 2 cells with an own unit, 3 own type-10 cells without an
         // own unit, 5 non-castle cells without an own unit.
         targetTiles = new byte[41];
         for (byte i = 0; i < 41; i++) {
            if (occupied[i] != playerSide) {
               continue;
            }

            if (choice == 5) {
               if ((slots[i] != null && slots[i].owner == playerSide) || types[i] == 11) continue;
            }

            if (choice == 12) {
               if (slots[i] != null && slots[i].kind < 14) continue;
            }

            if (choice == 2 && (slots[i] == null || slots[i].owner != playerSide)) {
               continue;
            }

            if (choice == 3 && (
                      types[i] != 10 || (slots[i] != null && slots[i].owner == playerSide))) {
               continue;
            }

            targetTiles[count++] = i;
         }
      }

      int breakEff = 0;

      //------ Effect on success ------//
      if (success) {
         boolean fix = false;

         switch (choice) {

            // Event 6 never succeeds; it falls into the failure effects below.
            case 6:
               success = false;
               break;

            case 9:
            case 10:
            case 11:
               addGold(playerSide, 1000, 1, 1);
               break;

            // Adds a kind-9 unit on a random collected cell, merged into any unit already there;
            // clears bit 3 of the progress word and sets the low byte of values[16], the kind-9
            // timer that nextTurn counts down, to 10.
            case 12: {
               final byte k = targetTiles[random(count)];
               final Unit unit = new Unit(9, 1, playerSide);
               if (slots[k] == null) {
                  slots[k] = unit;
               } else {
                  slots[k].adjust(slots[k].merge(unit, false));
               }
               stat -= 8;
               values[16] = (values[16] & ~0xff) + 10;
               break;
            }

            // Event 15 with pendingMask bit 17 set only consumes that bit; otherwise it falls
            // through and sets its flag like 13, 14 and 16.
            case 15:
               if ((pendingMask & 0x20000) != 0) {
                  pendingMask -= 131072;
                  break;
               }
            case 13:
            case 14:
            case 16: {
               // Events 13 to 16 each own a four-bit group, one bit per side: 13 uses bits 10 to
               // 13, 14 bits 14 to 17, 15 bits 18 to 21 and 16 bits 22 to 25. nextTurn reads 10 +
               // side (forced event), 14 + side (extra turn) and 18 + side (skips the tenth-turn
               // bit), and harvest reads 22 + side.
               final int bit = 1 << 10 + (choice - 13 << 2) + playerSide;

               if ((stat & bit) == 0) {
                  stat += bit;
               }
               break;
            }

            case 17:
               breakEff = 65;
               break;

            case 18:
               addGold(playerSide, 1500, 1, 1);
               break;

            case 19: {
               int sum = 0;

               // The simulated harvest draws each of the six counts as 10 + random(30).
               if (fromScript) {
                  for (int i = 0; i < 6; i++) {
                     counts[i] = 10 + random(30);
                  }
               }

               for (byte i = 0; i < 6; i++) {
                  sum += counts[i];
               }

               category = 0;

               // Gold is the summed counts times ownedShare, unscaled: counts summing to 120 with
               // a share of 24 give 2880.
               addGold(playerSide, sum, ownedShare, 1);
               break;
            }

            // Won fight on a cell: the defender is removed, the mover resumes its move onto toTile
            // (category 2), and a neutral defender's item is mounted on the mover below.
            case 27:
               if (candidates[1].owner == -1) {
                  fix = true;
               }
               slots[toTile] = null;
               approachTimer = -2;
               category = 2;
               init = false;
               focus.target = -1;
               break;

            // Site 101 also costs 2000 gold (num -1); both sites set the side's byte of values[14]
            // to 7, the timer that forces events in nextTurn while it is positive.
            case 101:
               addGold(playerSide, 2000, -1, 1);
            case 100: {
               final int shift = playerSide << 3;
               // -1 - x equals ~x, so the side's byte is cleared before the new value is added.
               values[14] = (values[14] & -1 - (255 << shift)) + (7 << shift);
               break;
            }

            case 102:
               addGold(playerSide, 200, 1, 1);
               break;

            case 103:
               addGold(playerSide, 600 + random(600), 1, 1);
               break;

            case 104:
            case 106: case 107: case 108: case 109:
               fix = true;
               break;

            // Gains a tenth of the side's current gold.
            case 105: {
               random(6);
               addGold(playerSide,
                          gold[playerSide] / 10,
                          1, 1);
               break;
            }

            // Castle capture: castleTiles packs up to three cell indexes of a side's castles in
            // bytes 0 to 2, 0 meaning an empty slot.
            case 111: {
               final byte prevOwner = occupied[toTile];
               boolean full = true;

               //------ Take a free slot ------//
               for (int slot = 0; slot < 3; slot++) {
                  final int shift = slot << 3;
                  if ((castleTiles[playerSide] >> shift & 0xff) == 0) {
                     full = false;
                     castleTiles[playerSide] += toTile << shift;
                     break;
                  }
               }

               boolean warp = false;
               // A side already holding three castles ends the game: a human goes straight to the
               // end screen with success still set, a computer ends it with success false.
               if (full) {
                  if (humanTurn) {
                     setScreen(50);
                     return;
                  }
                  warp = true;
               } else {
                  //------ Remove from previous owner ------//
                  int j = 0;
                  int remaining = 0;
                  int castleTile;
                  // Rebuilds the previous owner's packed list without toTile, moving later entries
                  // down; the scan stops at the first empty byte.
                  for (int slot = 0; slot < 3 && (castleTile = castleTiles[prevOwner] >> (slot << 3) & 0xff) != 0; slot++) {
                     if (castleTile != toTile) {
                        remaining += castleTile << (j << 3);
                        j++;
                     }
                  }

                  castleTiles[prevOwner] = remaining;

                  // A defender left without castles: a human defender ends the game as a loss; a
                  // computer defender is eliminated (sideControl 3, which nextTurn skips), its
                  // units go over to the mover at hp 50, and its empty cells become unowned.
                  if (castleTiles[prevOwner] == 0) {
                     if (sideControl[prevOwner] == 1) {
                        warp = true;
                     } else {
                        for (int tile = 0; tile < 41; tile++) {
                           if (occupied[tile] == prevOwner) {
                              if (slots[tile] != null) {
                                 slots[tile].owner = playerSide;
                                 slots[tile].hp = 50;
                                 occupied[tile] = playerSide;
                              } else {
                                 occupied[tile] = -1;
                              }
                           }
                        }

                        sideControl[prevOwner] = 3;
                     }
                  }
               }

               if (warp) {
                  success = false;
                  setScreen(50);
                  return;
               }

               break;
            }

            default:
               break;
         }

         //------ Equipment mounting ------//
         if (fix && focus.merge(candidates[1], true) == 0) {
            // Items from sites and defeated neutrals are mounted when merge's trial (true) returns
            // 0, then merged for real. Kind 10 sets byte 1 of values[16], its timer, to 3, and
            // outside fights the progress bit kind - 6 is cleared, so that site no longer has its
            // event.
            focus.merge(candidates[1], false);
            if (candidates[1].kind == 10) {
               values[16] = (values[16] & ~0xff00) + 768;
            }

            if (choice != 27) {
               stat -= 1 << candidates[1].kind - 6;
            }
         }

         // Harvest keeps category for its own reset and a won fight keeps the move animation;
         // other successes return the map to idle.
         if (choice != 27 && choice != 19) {
            category = 0;
         }
      }

      //------ Effect on failure ------//
      if (!success) {
         switch (choice) {

            // Event 1 costs a fifth of the gold: 1000 becomes 800.
            case 1:
               addGold(playerSide, gold[playerSide], -1, 5);
               break;

            case 2:
               slots[targetTiles[random(count)]] = null;
               break;

            case 3:
            case 5:
               occupied[targetTiles[random(count)]] = -1;
               break;

            // Loses 10 percent plus 0.9 percent per point the panel score fell short of 100: score
            // 100 loses 10 percent, score 50 loses 10 + 45 = 55 percent.
            case 6:
               addGold(playerSide, gold[playerSide], -10 - (100 - value) * 9 / 10, 100);
               break;

            // Loses (10 - counts[0]) twentieths of the gold, 5 percent per missing item, so
            // counts[0] of 4 loses 30 percent; simulated play loses random(9) twentieths.
            case 7:
               addGold(playerSide, gold[playerSide],
                          -(fromScript ? random(9) : 10 - counts[0]), 20);
               break;

            // Sets bit 26 + side of the progress word, which excludes event 8 in nextTurn, skips
            // event 19 once, and crosses out icon 19 in dialogs.
            case 8: {
               final int bit = 1 << 26 + playerSide;
               if ((stat & bit) == 0) {
                  stat += bit;
               }
               break;
            }

            case 17:
               breakEff = 123;
               break;

            // A lost fight puts the defender back on its cell, then falls through with the other
            // fight choices so the mover does not take the cell.
            case 27:
               slots[toTile] = candidates[1];
            case 104:
            case 106: case 107: case 108: case 109:
            case 111:
               init = false;
               break;

            case 103:
               addGold(playerSide, 600 + random(600), -1, 1);
               break;

            case 105:
               addGold(playerSide, gold[playerSide], -1, 10);
               break;

            default:
               break;
         }

         category = 0;
      }

      //------ Scale the player's byte in stat 15 ------//
      if (choice == 17) {
         // Event 17 scales the side's event chance byte in values[15] by breakEff percent (65 on
         // success, 123 on failure), kept within 1..100; a chance of 50 becomes 32 or 61.
         final int shift = playerSide << 3;
         int chance = (values[15] >> shift & 0xff) * breakEff / 100;
         if (chance > 100) chance = 100; else if (chance == 0) chance = 1;

         values[15] = (values[15] & -1 - (255 << shift)) + (chance << shift);
      }

      targetTiles = null;

      //------ Move ------//
      if (init) {
         occupied[toTile] = playerSide;
         slots[toTile] = focus;
      }

      // Only a won fight keeps focus, because that unit is still moving onto the cell.
      if (choice != 27 || !success) {
         focus = null;
      }

      candidates = null;

      // Returns that stay on the map force a full background redraw.
      if (!fromEvent) {
         wrapX = 1000000;
         drawWrappedTiles();
      }

      returnScreen = 44;
      values[12] = stat;

      // A failed event 4 ends the turn at once.
      if (!success && choice == 4) nextTurn(); else writeStats();

      success = false;

      //------ Display pending menu ------//
      if (category == 0
          && pendingMask != 0
          && screenId == 44) {
         // Shows the next pending event when the map is idle.
         showPending();
      }

      if (slots[toTile] != null) {
         slots[toTile].target = -1;
      }
   }

   /**
    * Recomputes actionFlags for the current side; it returns early before the cell tables exist.
    */
   private void updateActionFlags() {
      if(slots == null) {
         return;
      }

      actionFlags = 0;

      for(int i = 0; i < 41; ++i) {
         if(slots[i] != null && slots[i].owner == playerSide && slots[i].rest == 0) {
            ++actionFlags;
            break;
         }
      }

      // The low 24 bits of a prices entry are the purchase price; the top byte is the per-level
      // upkeep that nextTurn charges.
      if(gold[playerSide] >= (prices[3] & 16777215)) {
         actionFlags += 2;
      }

   }

   /**
    * Starts the move animation of focus from cell from to cell to. rest records from - to, the
    * offset back to the origin cell (50 when the unit stays), which marks the unit as moved and
    * which the computer player adds back to a cell index when judging an enemy.
    */
   private void beginMove(byte from, byte to, boolean bought) {
      index = -1;
      this.focus.rest = (byte)(from == to?50:from - to);
      if(this.focus.target == to) {
         this.focus.target = -1;
      }

      this.fromTile = from;
      this.toTile = to;
      this.category = 2;
      this.animX = this.posX[this.fromTile] << 8;
      this.animY = this.posY[this.fromTile] << 8;
      // Travel takes 16 steps (shift 4) on a computer turn and 32 steps (shift 5) on a human one:
      // a 64-pixel move is 64 << 8 = 16384 in 8.8 fixed point, giving steps of 1024 (4 px) or 512
      // (2 px) per tick.
      byte beats = 4;
      if(humanTurn) {
         beats = 5;
      }

      this.stepX = ((this.posX[this.toTile] << 8) - this.animX >> beats);
      this.stepY = ((this.posY[this.toTile] << 8) - this.animY >> beats);
      this.approachTimer = -2;
      this.labelsShown = !humanTurn;
      // Scrolls so the destination stays at least 32 pixels inside each screen edge.
      if(this.posX[this.toTile] + this.offsetX < 32) {
         this.offsetX = 32 - this.posX[this.toTile];
      } else if(this.posX[this.toTile] + this.offsetX > this.screenWidth - 32) {
         this.offsetX = this.screenWidth - 32 - this.posX[this.toTile];
      }

      if(this.posY[this.toTile] + this.offsetY < 32) {
         this.offsetY = 32 - this.posY[this.toTile];
      } else if(this.posY[this.toTile] + this.offsetY > this.screenHeight - 32) {
         this.offsetY = this.screenHeight - 32 - this.posY[this.toTile];
      }

      this.wrapX = 1000000;
      // A bought unit is paid here, price times heads; a unit from the map leaves its source cell
      // instead.
      if(bought) {
         this.addGold(this.playerSide, this.prices[this.focus.kind - 14] & 16777215, -this.focus.totalHeads, 1);
      } else {
         this.slots[from] = null;
      }

      this.targetTiles = null;
      if(humanTurn) {
         this.updateActionFlags();
      }

   }

   /**
    * Ends the current turn: selects the next side, or the same side again when its extra-turn bit
    * 14 + side is set; on a new round advances the turn count and relocates wandering neutral
    * units; makes the side's units ready and charges their upkeep; then queues this turn's events
    * in pendingMask and refreshes the view.
    */
   private void nextTurn() {
      this.category = 0;
      boolean roundComplete = this.count == 0;
      int status = this.values[12];
      boolean resume = (status & 1 << 14 + this.playerSide) != 0;
      this.focus = null;
      this.animTime = 0;
      if(resume) {
         status -= 1 << 14 + this.playerSide;
      } else {
         // Skips eliminated sides (sideControl 3); wrapping from side 3 to side 0 completes a
         // round.
         do {
            if(this.playerSide == 3) {
               this.playerSide = 0;
               roundComplete = true;
            } else {
               ++this.playerSide;
            }
         } while(this.sideControl[this.playerSide] == 3);

         this.humanTurn = this.sideControl[this.playerSide] != 0;
      }

      if(roundComplete) {
         ++this.count;
         // While progress bit 4 or 6 is set, the neutral units of kinds 10 and 12 are lifted off
         // the board and dropped on random empty cells of type -1 or 10, creating any that are
         // missing; units of those kinds owned by a side stay put but still count as present.
         if((status & 16) != 0 || (status & 64) != 0) {
            Unit[] moved = new Unit[2];
            boolean[] present = new boolean[2];

            for(int tile = 0; tile < 41; ++tile) {
               if(this.slots[tile] != null && (this.slots[tile].kind == 10 || this.slots[tile].kind == 12)) {
                  int k = this.slots[tile].kind == 10?0:1;
                  present[k] = true;
                  if(this.slots[tile].owner == -1) {
                     moved[k] = this.slots[tile];
                     this.slots[tile] = null;
                  }
               }
            }

            for(int k = 0; k < 2; ++k) {
               if(!present[k]) {
                  moved[k] = new Unit(k == 0?10:12, 1, -1);
               }
            }

            byte[] freeTiles = new byte[41];
            int freeCount = 0;

            for(byte tile = 0; tile < 41; ++tile) {
               if((this.types[tile] == -1 || this.types[tile] == 10) && this.slots[tile] == null) {
                  freeTiles[freeCount++] = tile;
               }
            }

            byte lastTile = -1;

            for(int k = 0; k < 2; ++k) {
               if(moved[k] != null && freeCount > 0) {
                  byte tile;
                  do {
                     tile = freeTiles[this.random(freeCount)];
                  } while(tile == lastTile);

                  lastTile = tile;
                  --freeCount;
                  this.slots[lastTile] = moved[k];
                  this.occupied[lastTile] = -1;
               }
            }
         }
      }

      this.pendingMask = 0;
      // The low byte of castleTiles is the side's first castle, which the view centres on for a
      // fresh turn.
      int home = this.castleTiles[this.playerSide] & 255;
      if(!resume) {
         this.offsetX = -(this.posX[home] - (this.screenWidth >> 1));
         this.offsetY = -(this.posY[home] - (this.screenHeight >> 1));
         if(this.screenId == 44) {
            this.clampView();
         }

         this.centerX = this.screenWidth >> 1;
         this.centerY = this.screenHeight >> 1;
      }

      // Every unit of the side becomes ready (rest 0); on a fresh turn it also pays its per-turn
      // costs.
      for(int unit = 0; unit < 41; ++unit) {
         if(this.slots[unit] != null && this.slots[unit].owner == this.playerSide) {
            this.slots[unit].rest = 0;
            if(!resume) {
               int penalty = 0;

               for(int k = 0; k < this.slots[unit].itemIds.length; ++k) {
                  byte ability = this.slots[unit].itemIds[k];
                  // Items 9 and 10 have one shared timer per kind in values[16] (kind 9 low byte,
                  // kind 10 byte 1); every carrying unit decrements it, and once it is no longer
                  // positive a head is removed, each removal that leaves the unit alive costing 30
                  // hp.
                  if(ability == 9 || ability == 10) {
                     // per-ability timers packed into values[16]
                     int shift = ability == 10?8:0;
                     int timers = this.values[16] - (1 << shift);
                     this.values[16] = timers;
                     if((timers >> shift & 255) > 0) {
                        continue;
                     }

                     if(!this.slots[unit].removeHead(ability, null)) {
                        --k;
                        penalty += -30;
                        continue;
                     }

                     this.slots[unit] = null;
                     break;
                  }

                  // Items 21 and 23 cost level times upkeep (top byte of their prices entry) each
                  // turn; if the gold runs out it is set to 0, the unit loses 5 hp per level and
                  // all of those heads, and vanishes when no heads remain.
                  if(ability == 21 || ability == 23) {
                     byte level = this.slots[unit].headCounts[k];
                     this.gold[this.playerSide] -= level * (this.prices[ability - 14] >> 24);
                     if(this.gold[this.playerSide] < 0) {
                        this.gold[this.playerSide] = 0;
                        penalty += level * -5;

                        for(int n = 0; n < level; ++n) {
                           this.slots[unit].removeHead(ability, null);
                        }

                        if(this.slots[unit].totalHeads <= 0) {
                           this.slots[unit] = null;
                           break;
                        }
                     }
                  }
               }

               // hp is clamped at 0 so a large penalty cannot wrap the byte.
               if(penalty != 0 && this.slots[unit] != null) {
                  int hp = this.slots[unit].hp + penalty;
                  if(hp < 0) {
                     this.slots[unit].hp = 0;
                  } else {
                     this.slots[unit].hp = (byte)hp;
                  }
               }
            }
         }
      }

      if(!resume) {
         // Bit 0 of pendingMask always opens a fresh turn; bit 18 marks the faction's tribute
         // turn, bit 17 comes every tenth turn unless the side's skip flag (bit 18 + side) is set,
         // which is consumed instead, and bit 19 comes every third turn.
         ++this.pendingMask;
         if(this.count == tributeTurns[this.factions[this.playerSide]]) {
            this.pendingMask += 262144;
         }

         if(this.count % 10 == 0) {
            int bit = 1 << 18 + this.playerSide;
            if((status & bit) == 0) {
               this.pendingMask += 131072;
            } else {
               status -= bit;
            }
         }

         if(this.count % 3 == 0) {
            this.pendingMask += 524288;
         }

         // values[13], [14] and [15] hold one byte per player
         int shift = this.playerSide << 3;
         // The side's byte of values[14] is a timer that forces events while positive; it counts
         // down to 0 and stays there.
         int timer = this.values[14] >> shift & 255;
         if(--timer < 0) {
            timer = 0;
         }

         this.values[14] = (this.values[14] & -1 - (255 << shift)) + (timer << shift);
         // The side's byte of values[13] counts turns to the next random event; on reaching 0 it
         // restarts at 2 + random(2) and one event is picked.
         int countdown = this.values[13] >> shift & 255;
         if(--countdown <= 0) {
            countdown = 2 + this.random(2);
            boolean forced = timer > 0;
            int bit = 1 << 10 + this.playerSide;
            if((status & bit) != 0) {
               status -= bit;
               forced = true;
            }

            // The event comes from events 1 to 8 with the side's chance byte as a percentage,
            // otherwise from 9 to 16; a running timer or the forced flag (bit 10 + side, consumed
            // here) makes the chance 0, so only 9 to 16 remain. With chance 65, random(100) below
            // 65 selects the low group.
            int chance = forced?0:this.values[15] >> shift & 255;
            boolean lowGroup = this.random(100) < chance;
            boolean[] excluded = new boolean[8];
            int base = lowGroup?1:9;

            // Marks events the side cannot use; events 4, 9, 10, 11 and 13 to 16 are never
            // excluded.
            for(int i = 0; i < 8; ++i) {
               switch(base + i) {
               // Event 2 is excluded when an own unit carries item 23, when the side has no unit
               // on its cells, or when random(41) exceeds four times the owned cell count; with 5
               // cells, draws above 20 exclude it.
               case 2: {
                  int owned = 0;
                  excluded[i] = false;

                  boolean noUnits = true;

                  for(int tile = 0; tile < 41; ++tile) {
                     if(this.occupied[tile] == this.playerSide) {
                        ++owned;
                        if(this.slots[tile] != null && this.slots[tile].owner == this.playerSide) {
                           noUnits = false;

                           for(int k = 0; k < this.slots[tile].itemIds.length; ++k) {
                              if(this.slots[tile].itemIds[k] == 23) {
                                 excluded[i] = true;
                                 break;
                              }
                           }
                        }
                     }
                  }

                  if(!excluded[i]) {
                     excluded[i] = noUnits | this.random(41) > owned << 2;
                  }
                  break;
               }
               // Event 3 needs an own type-10 cell that is empty or holds a neutral unit; event 5
               // needs such a cell that is not a castle.
               case 3:
                  excluded[i] = true;

                  for(int tile = 0; tile < 41; ++tile) {
                     if(this.occupied[tile] == this.playerSide && this.types[tile] == 10 && (this.slots[tile] == null || this.slots[tile].owner == -1)) {
                        excluded[i] = false;
                        break;
                     }
                  }
                  break;
               case 4:
               default:
                  excluded[i] = false;
                  break;
               case 5:
                  excluded[i] = true;

                  for(int tile = 0; tile < 41; ++tile) {
                     if(this.occupied[tile] == this.playerSide && this.types[tile] != 11 && (this.slots[tile] == null || this.slots[tile].owner == -1)) {
                        excluded[i] = false;
                        break;
                     }
                  }
                  break;
               // Gold events 1, 6 and 7 need at least 100 gold; event 8 is out after it failed
               // once (bit 26 + side); event 12 needs progress bit 3 and an own cell that is empty
               // or holds a unit of kind 14 or above.
               case 1:
               case 6:
               case 7:
                  excluded[i] = this.gold[this.playerSide] < 100;
                  break;
               case 8:
                  excluded[i] = (this.values[12] & 1 << 26 + this.playerSide) != 0;
                  break;
               case 12:
                  excluded[i] = (status & 8) == 0;
                  if(!excluded[i]) {
                     excluded[i] = true;

                     for(int tile = 0; tile < 41; ++tile) {
                        if(this.occupied[tile] == this.playerSide && (this.slots[tile] == null || this.slots[tile].kind >= 14)) {
                           excluded[i] = false;
                           break;
                        }
                     }
                  }
               }
            }

            // Draws until an allowed event comes up; pick + base sets one bit from 1 to 16 of
            // pendingMask.
            int pick;
            while(true) {
               pick = this.random(8);
               if(!excluded[pick]) {
                  break;
               }
            }

            this.pendingMask += 1 << pick + base;
         }

         this.values[13] = (this.values[13] & -1 - (255 << shift)) + (countdown << shift);
         if(this.screenId == 44) {
            this.showPending();
         }
      }

      this.values[12] = status;
      // On a computer turn, or an extra turn for the same side, the action delay restarts and the
      // bar is refreshed at once.
      if(this.screenId == 44 && (!this.humanTurn || resume)) {
         this.cooldown = 0;
         this.setOptions(!this.humanTurn?-1:124, 15, -1, false);
      }

      this.updateActionFlags();
      this.writeStats();
      if(this.screenId == 44) {
         this.wrapX = 1000000;
         this.drawWrappedTiles();
      }

      this.stateTicks = 0;
   }

   /**
    * Keeps the view within 16 pixels beyond each map edge and makes offsetY even; a 400-pixel map
    * on a 176-pixel screen keeps offsetX between -240 and 16. panX and panY add map size + 64 -
    * screen size, which keeps them at 48 or more for the modulo in drawWrappedTiles.
    */
   private void clampView() {
      if(this.offsetY < -(this.mapHeight - this.screenHeight + 16)) {
         this.offsetY = -(this.mapHeight - this.screenHeight + 16);
      }

      if(this.offsetY > 16) {
         this.offsetY = 16;
      }

      if(this.offsetX < -(this.mapWidth - this.screenWidth + 16)) {
         this.offsetX = -(this.mapWidth - this.screenWidth + 16);
      }

      if(this.offsetX > 16) {
         this.offsetX = 16;
      }

      if((this.offsetY & 1) == 1) {
         ++this.offsetY;
      }

      this.panX = this.offsetX + (this.mapWidth + 64 - this.screenWidth);
      this.panY = this.offsetY + (this.mapHeight + 64 - this.screenHeight);
   }

   /**
    * Builds an icon menu of the given type (42 fight item choice, 43 castle shop, 44 unit or cell
    * details, 32 faction choice): fills ids with the item ids, loads their icons, lays out the row
    * and text banner, sets the slide animation, and describes the centred item.
    */
   private void buildMenu(int type) {
      this.index = -1;
      this.subjectIcon = null;
      if(type == 42 && this.mode == 33 || type == 44) {
         // An empty cell shows as a pseudo unit 100 + cell type; a site whose match kind still has
         // its progress bit (or any site in the tutorial) adds the summoned unit kind k + 6, and
         // an owned castle adds the owner's faction.
         if(type == 44 && this.focusTile == -1) {
            this.target = new Unit(100 + this.types[this.focusRegion], 1, -1);
            this.subjectIcon = this.loadIcon(100 + this.types[this.focusRegion]);
            int extraAbility = -1;
            if(this.types[this.focusRegion] != 11) {
               for(int k = 0; k < 8; ++k) {
                  if(this.matchKinds[k] == this.types[this.focusRegion]) {
                     if(this.mode != 49 && (this.values[12] & 1 << k) == 0) {
                        break;
                     }

                     extraAbility = k + 6;
                     break;
                  }
               }
            } else if(this.occupied[this.focusRegion] != -1) {
               extraAbility = this.factions[this.occupied[this.focusRegion]];
            }

            if(extraAbility != -1) {
               this.target.addHeads(extraAbility, 1);
            }
         } else {
            // Otherwise the items are those of the unit on the cell, or of the side choosing in a
            // fight.
            this.target = type == 44?this.slots[this.focusTile]:this.candidates[this.choosingSide];
         }

         this.iconCount = this.target.itemIds.length;

         for(int i = 0; i < this.iconCount; ++i) {
            this.ids[i] = this.target.itemIds[i];
         }
      } else {
         // Fixed ranges: the shop lists ids 14 to 24, a practice fight choice 0 to 24, the faction
         // menu 0 to 5.
         int end;
         int start;
         if(type != 43 && type != 42) {
            end = 6;
            start = 0;
         } else {
            end = 25;
            start = type == 43?14:0;
         }

         this.iconCount = end - start;

         for(int i = start; i < end; ++i) {
            this.ids[i - start] = i;
         }
      }

      String prefix = "A";
      if(type == 43 && this.returnScreen != 43) {
         this.pictureImage = this.loadImage("CSTL");
      } else if(type == 42 && this.mode == 33) {
         this.pictureImage = this.loadImage(prefix + this.factions[this.target.owner]);
      } else if(type == 42) {
         this.pictureImage = this.loadImage("L1");
      }

      if(this.iconImage == null) {
         this.iconImage = this.loadImage("BSSM");
      }

      if(this.returnScreen != 43) {
         this.cursorIcon = this.loadImage("HIL");
      }

      if(this.returnScreen != 43) {
         this.iconImages = new Image[25];
      }

      this.itemSize = 0;

      // itemSize ends as the largest width or height of all icons; ids without an image are
      // measured from their sprite frame (id - 6, or id - 100 for objects), loading the unit sheet
      // when it is missing.
      for(int i = 0; i < this.iconCount; ++i) {
         int id = this.ids[i];
         Image image = null;
         if(i == 0 && this.subjectIcon != null) {
            image = this.subjectIcon;
         } else if(id < 6) {
            if(type != 43 || this.returnScreen != 43) {
               this.iconImages[id] = this.loadImage(prefix + id);
            }

            image = this.iconImages[id];
         }

         int width;
         int height;
         if(image == null) {
            if(this.unitSprites == null) {
               this.unitSprites = new ClipRegion(this);
               this.unitSprites.load("UT", this.loadImage("UT"));
            }

            ClipRegion renderer = id >= 100?this.objectSprites:this.unitSprites;
            int frame = id - (id >= 100?100:6);
            width = renderer.widthOf(frame);
            height = renderer.heightOf(frame);
         } else {
            width = image.getWidth();
            height = image.getHeight();
         }

         if(width > this.itemSize) {
            this.itemSize = width;
         }

         if(height > this.itemSize) {
            this.itemSize = height;
         }
      }

      if(type == 43 && this.returnScreen != 43) {
         this.iconImages[this.factions[this.playerSide]] = this.loadImage("A" + this.factions[this.playerSide]);
      }

      // Visible icons fit between the arrow margins and are made odd so one sits in the middle.
      // Example: screen 176, rowLeft 12, itemSize 24 give cell 26, 152 / 26 = 5 icons, gap (152 -
      // 130) / 4 = 5, and the row starts at (176 - 130 - 20 + 2) / 2 = 14.
      int cellWidth = this.itemSize + 2;
      int cellHeight = this.itemSize + 2;
      this.rowLeft = 6 + this.textWidth("<", 0);
      int available = this.screenWidth - (this.rowLeft << 1);
      this.visibleIcons = available / cellWidth;
      if(this.visibleIcons > this.iconCount) {
         this.visibleIcons = this.iconCount;
      }

      if((this.visibleIcons & 1) == 0) {
         --this.visibleIcons;
      }

      if(this.visibleIcons > 1) {
         this.iconGap = (available - this.visibleIcons * cellWidth) / (this.visibleIcons - 1);
         // A gap wider than half a cell is halved so a few icons do not spread out to the edges.
         if(this.iconGap > cellWidth >> 1) {
            this.iconGap >>= 1;
         }
      } else {
         this.iconGap = 0;
      }

      this.rowLeft = this.screenWidth - this.visibleIcons * cellWidth - (this.visibleIcons - 1) * this.iconGap + 2 >> 1;
      int bottomMargin;
      // Details sit at the top over the map, a quarter of the screen above the bottom; other menus
      // start below the picture, one text line lower in practice mode.
      if(type == 44) {
         this.rowTop = 4 + (this.screenHeight >> 6);
         bottomMargin = this.screenHeight >> 2;
      } else {
         this.rowTop = this.pictureImage.getHeight() + (this.screenHeight >> (type == 32?4:5));
         if(this.mode == 35) {
            this.rowTop += this.lineHeight + 2;
         }

         bottomMargin = this.barHeight;
      }

      this.bannerTop = this.rowTop + cellHeight + 4 + (this.screenHeight >> 6);
      this.bannerHeight = this.screenHeight - this.bannerTop - bottomMargin;
      // The selection resets except while the second practice side chooses, and the shop keeps it
      // when reopened after a placement.
      if(this.mode != 35 || this.choosingSide != 1) {
         if(type != 43 || this.returnScreen != 43) {
            this.selectedIndex = 0;
         }

         this.stateTicks = 0;
      }

      // When the campaign shows a computer side's pick, the cursor starts on that pick.
      if(type == 42 && this.mode == 33 && this.locked[this.choosingSide]) {
         for(int i = 0; i < this.iconCount; ++i) {
            if(this.ids[i] == this.chosen[this.choosingSide]) {
               this.selectedIndex = i;
               break;
            }
         }
      }

      // Shop and faction menu slide their picture in from the bottom, so stepY starts at
      // screenHeight.
      if(type == 43 || type == 32) {
         this.stepY = this.screenHeight;
         this.animState = 1001000;
      } else {
         this.animState = 0;
      }

      this.menuClosing = false;
      // Details of an own unit outside the tutorial get caption 17; the campaign fight choice gets
      // no right text.
      this.setOptions(type != 44?3:(this.target.owner == this.playerSide && this.mode != 49?17:-1), type == 42 && this.mode == 33?-1:5, -1, false);
      this.screenId = type;
      if(type == 44) {
         this.category = 4;
      }

      this.screenText.layoutText(this.describe(this.ids[this.selectedIndex]), this.spacing, this.bannerTop + this.lineHeight + 2, this.screenWidth - (this.spacing << 1), this.bannerHeight - this.lineHeight - 2, 12, 0, 4, 0);
   }

  /** changes the selection index */
  private void updateState()
  {
    final int prevSelected = selectedIndex;
    if(iconCount != 1) { // no shifting around if we only have one item

      // One cell of travel in quarter steps: the slide adds 4 to animState per tick and paintTiles
      // shifts the row by animState pixels, so the slide ends after about one cell pitch; itemSize
      // 24 and gap 5 give stepSize 7.
      final int stepSize = (itemSize + 2 + iconGap)>>2;
      if(animState >= 1000000) {

        // Confirm effect: 16 per tick; screens 32 and 42 act on it once it reaches 1000320, 20
        // ticks later.
        if(animState < 1001000) {
          animState += 16;
        } else {
          if(screenId == 43 || screenId == 32){
            if (!iconIsSprite && anyKey) animState = 1001001;

            final int targetY = screenId == 43 ? 0 : (rowTop - (screenHeight>>6) - (pictureImage != null ? pictureImage.getHeight() : 0))>>1;
            // The picture slides by screenHeight / 32 per tick at 1001000 or screenHeight / 16
            // once a key moved past it, twice as fast on the shop; menuClosing reverses the
            // direction and keeps it moving.
            final int step = (menuClosing? -1 : 1) * screenHeight >> (animState == 1001000 ? 5 : 4) - (screenId == 43 ? 1 : 0);
            if(stepY > targetY || menuClosing) {
              stepY -= step;
              if(stepY <= targetY) {
                stepY = targetY;
                animState = 0;
              }
            }
          }
        }
      }
      else if(animState != 0) // move to the selectedIndex item
      {
        // Once animState / 4 reaches stepSize the slide stops and the selection moves one item
        // opposite to the slide direction.
        final int dir = animState > 0 ? 1 : -1;
        animState += dir<<2;

        if(dir*(animState>>2) == stepSize) {
          animState = 0;
          selectedIndex -= dir;
        }
      }

      boolean canScroll = true;
      // A computer side's pick in the campaign cannot be changed; its confirm effect starts by
      // itself at tick 4.
      if(screenId == 42 && mode == 33 && locked[choosingSide]) {
        canScroll = false;
        if(stateTicks == 4) animState = 1000000;
      }

      if(animState == 0 && canScroll) {
        if ((fireKey | okKey | selectKey) && screenId != 44 && screenId != 43) {

          // Practice stores the pick as the row index here; screen 42 stores the item id once the
          // effect has run.
          if(screenId == 42 && mode == 35) chosen[choosingSide] = (byte) selectedIndex;
          animState = 1000000;
          setOptions(-1, -1, 8, true);
        } else if (keyRight | keyLeft) // left or right handling
        {
          // Left slides the row right (positive animState) and therefore ends on the previous
          // item.
          animState = keyLeft ? 4 : -4;
          consumeInput();
        }
        // wrap the index and update the item banner if the selection changed
        if(selectedIndex != prevSelected) {
          // Wraps the selection: with 5 items, -1 becomes 4 and 5 becomes 0.
          if(selectedIndex < 0) {
            selectedIndex = iconCount + selectedIndex;
          } else if(selectedIndex >= iconCount) selectedIndex %= iconCount;

          // The banner text switches to the new item but keeps its scroll position, unless that
          // would leave the view past the last line.
          final int savedFirstRow = screenText.firstLine;
          final int savedScroll = screenText.scrollOffset;
          screenText.setText(describe(ids[selectedIndex]));
          screenText.firstLine = savedFirstRow;
          screenText.scrollOffset = savedScroll;
          if(screenText.firstLine + screenText.visibleLines >= screenText.lines.length) screenText.scrollOffset = 0;
        }
      }
    }
    screenText.update();
  }

  /**
   * Draws the active options on the screen.
   * @param g to draw with.
   */
  private void paintTiles(final Graphics g)
  {
    // start left corner with animated offset
    final int listWidth = (visibleIcons*(itemSize + 2+iconGap)) - iconGap + 4 + 1 - 1;
    // Clip covers the whole row plus a 3-pixel border for the frames.
    g.setClip(rowLeft - 3, rowTop - 3, listWidth, itemSize + 6);

    final int offset = animState < 1000000 ? animState : 0; // no sliding during the confirm animation
    int x = rowLeft + offset;

    // Drawing starts half the visible count left of the selection; a rightward slide brings one
    // extra icon in on the left and a leftward slide one on the right. With 5 visible and
    // selection 0 of 7 items, items 5, 6, 0, 1, 2 are drawn.
    int first = (selectedIndex - (visibleIcons>>1));
    if(offset > 0) {
      first--;
      x -= itemSize + 2+iconGap;
    }
    final int last = selectedIndex + visibleIcons - (visibleIcons>>1) + (animState < 0 ? 1 : 0);
    for (int j = first; j < last; j++)
    {
      // While the amount dialog is open only the selected icon is drawn.
      if (activeIndex != 23 || j == selectedIndex) {
        // wrap the item number into the item range
        int idx = j;
        if(j < 0) {
          idx = iconCount + idx;
        } else if(idx >= iconCount) idx %= iconCount;

        boolean isSelected;
        // Only the centred icon at rest counts as selected and gets the highlight image and the
        // confirm effect.
        if((isSelected = j == (selectedIndex) && offset == 0)) {

          // confirm animation around the selected item
          if(animState >= 1000000 && animState < 1001000) {
            g.setClip(0, 0, screenWidth, screenHeight);
            transitionEffect.draw(g, screenWidth >> 1, rowTop + (itemSize >> 1), animState - 1000000, itemSize);
          }

          g.setClip(x, rowTop, itemSize, itemSize);
          g.drawImage(cursorIcon, x, rowTop, Graphics.TOP | Graphics.LEFT);
          g.setClip(rowLeft - 3, rowTop - 3, listWidth, itemSize + 6);
        }
        else {
          g.setColor(5636360);
          g.fillRect(x, rowTop, itemSize, itemSize);
        }

        Image image;
        // Ids of 100 and above use the pseudo unit's picture; a missing image falls back to the
        // sprite frame, centred in the cell and clipped to the row.
        if ((image = ids[idx] >= 100 ? subjectIcon : iconImages[ids[idx]]) == null) {

          // no image: draw the icon frame from the matching renderer
          final ClipRegion renderer = (ids[idx] >= 100 ? objectSprites : unitSprites);
          final int iconIdx = ids[idx] - (ids[idx] >= 100 ? 100 : 6);

          renderer.setRegion(g, rowLeft - 3, rowTop - 3, (rowLeft - 3) + listWidth, rowTop + itemSize + 3);
          renderer.drawSprite(g, x + (itemSize-renderer.widthOf(iconIdx) >> 1), rowTop + (itemSize-renderer.heightOf(iconIdx) >> 1), iconIdx, 0);
          g.setClip(rowLeft - 3, rowTop - 3, listWidth, itemSize + 6);
        }
        else {
          // Images are centred horizontally and bottom-aligned in the cell.
          g.drawImage(image, x + (itemSize-image.getWidth()>>1), rowTop + (itemSize-image.getHeight()), Graphics.TOP | Graphics.LEFT);
        }

        if (isSelected) {

          // Faction items get their faction colour as frame; all other items share one colour.
          g.setColor(ids[selectedIndex] < 6 ? factionColors[ids[selectedIndex]] : 16758272);
          g.drawRect(x - 1, rowTop - 1, itemSize + 1, itemSize + 1);
          g.drawRect(x - 2, rowTop - 2, itemSize + 3, itemSize + 3);
        }
        else
        {
          g.setColor(0);
          g.drawRect(x - 1, rowTop - 1, itemSize + 1, itemSize + 1);
          g.setColor(7366912);
          g.drawRect(x - 2, rowTop - 2, itemSize + 3, itemSize + 3);
        }

        /* per item overlay: count, cross mark or player tag */
        if ((screenId == 42 && mode == 33) ||
                (screenId == 44 && focusTile != -1))
        {
          // Fight choices and unit details show the head count, minus the amount being removed in
          // the details amount dialog; the number is drawn only when it fits inside the row clip.
          final String s = String.valueOf(target.headCounts[idx] - ((screenId == 44 && activeIndex == 23 && idx == selectedIndex ?
                  selectedAmount : 0)));
          final int textWidth = textWidth(s, 0);

          // draw only if the text fits inside the row
          final int textX;
          final int textY = rowTop + itemSize - lineHeight;
          if((textX = x + itemSize - textWidth) >= (rowLeft - 3) && (textX + textWidth) < (rowLeft - 3)+listWidth) {

            drawText(g, s, textX, textY, 0, 8, 0, 0);
            g.setClip(rowLeft - 3, rowTop - 3, listWidth, itemSize + 6);
          }
        }
        else if(screenId == 43) {

          // The shop crosses out kinds for which countOf reports 0, blinking the cross on the
          // selected one.
          if(countOf(idx) == 0) {
            drawCross(g, x + itemSize - 5 - 2, rowTop + itemSize - 5 - 2, 5,
                    isSelected && (stateTicks & 0x7) > 3 ? 0xFFFFFF : 0xFF0000, 0);
          }
        }
        else if (screenId == 42 && (ids[idx] == chosen[0] || ids[idx] == chosen[1]))
        {
          // Fight choice tags: "1UP" on side 0's pick and "CPU" on side 1's; when both picked the
          // same item the tag alternates every 8 ticks.
          final String s = (ids[idx] == chosen[0] && (chosen[0] != chosen[1] || (stateTicks & 0xf) < 8) ? "1UP" : "CPU");
          final int textWidth = textWidth(s, 0);
          final int textX;
          final int textY = rowTop + itemSize - lineHeight - 1;
          if((textX = x + itemSize - textWidth + 2) >= (rowLeft - 3) && (textX + textWidth) < (rowLeft - 3)+listWidth) {

            drawText(g, s, textX, textY, 0, 12, 0, 0);
            g.setClip(rowLeft - 3, rowTop - 3, listWidth, itemSize + 6);
          }
        }
      }
      x += iconGap + itemSize + 2;
    }

    boolean canScroll = true;
    if(screenId == 42 && mode == 33 && locked[choosingSide]) {
      canScroll = false;
    }

    // blinking scroll arrows
    if((stateTicks & 0x7) > 3 && activeIndex == NONE_SELECTED && iconCount != 1 && canScroll) {
      final int cy = rowTop + ((itemSize-lineHeight)>>1);
      drawText(g, ">", (rowLeft) + listWidth - 2, cy, 0, 12, 0, 0);
      final int textWidth = textWidth("<", 0);
      drawText(g, "<", (rowLeft - textWidth - 3 - 1), cy, 0, 12, 0, 0);
    }

    // With a dialog open on the shop or the details menu, the dialog is painted over the banner
    // and the item text is skipped.
    if((activeIndex != NONE_SELECTED) && (screenId == 43 || screenId == 44)) {

      paintScreen(g);

      // amount selector
      if(activeIndex == 23) {
        // The amount box sits halfway between the end of the dialog text and the banner bottom;
        // its arrows blink only where a step is possible (above 1, below the available count).
        int y = (bodyPainter.measure(true) + bodyPainter.measure(false)) + bodyPainter.margin;
        y += ((bannerTop + bannerHeight) - y - lineHeight - 4)>>1;
        final int totalBarWidth = textWidth("10", 0)+4;

        final int barX = (screenWidth - totalBarWidth)>>1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16758272);
        g.fillRect(barX, y - 1, totalBarWidth, (lineHeight + 3));
        g.setColor(5636360);
        g.fillRect(barX + 1, y, totalBarWidth - 2, (lineHeight + 1));

        if((stateTicks & 0x7) > 3) {
          if(selectedAmount != 1) {
            drawText(g, "<", barX - textWidth("<", 0) - 1, y, 0, 8, 0, 0);
          }
          if(selectedAmount != (screenId == 43 ? countOf(selectedIndex) : target.headCounts[selectedIndex])) {
            drawText(g, ">", barX + totalBarWidth + 1, y, 0, 8, 0, 0);
          }
        }

        // center the amount
        final String s = String.valueOf(selectedAmount);
        final int textWidth = textWidth(s, 0);

        drawText(g, s, (screenWidth-textWidth)>>1, y, 0, 8, 0, 0);
      }
      return;
    }

    // render the item banner, its title ends at the first '*'
    final String label = getString(ids[selectedIndex] + (ids[selectedIndex] < 100 ? 50 : -25));
    // Banner title: string id + 50 for items or id - 25 for cell pseudo units, up to its '*'.
    final String str = label.substring(0, label.indexOf('*'));
    drawText(g, str, 0, bannerTop + 1, 0, 8, 1, screenWidth - textWidth(str, 0));

    screenText.paint(g);

    // The details menu over the map draws no frame of its own.
    if(screenId != 44) drawFrame(g, -10000, bannerTop, bannerTop + bannerHeight);
  }

  /**
   * Moves the position two pixels per call towards the given slot.
   * Returns true once it has waited on the slot for 25 calls.
   */
  private boolean moveCursorTo(final int idx) {

    // The target is 3 pixels above the cell's anchor; within 2 pixels an axis snaps, so an odd
    // distance still ends exactly. cooldown keeps growing past 25, which lets the tutorial wait
    // for 50 or 75.
    final int targetX = offsetX + posX[idx];
    final int targetY = (offsetY + posY[idx]) - 3;
    if(centerX == targetX && centerY == targetY) {
      cooldown++;
      if(cooldown >= 25) return true;
      return false;
    }

    if(centerX >= targetX - 2 && centerX <= targetX + 2) centerX = targetX;
    else centerX += (2 * (centerX < targetX ? 1 : -1));

    if(centerY >= targetY - 2 && centerY <= targetY + 2) centerY = targetY;
    else centerY += (2 * (centerY < targetY ? 1 : -1));

    return false;
  }

    /**
     * Advances the current screen by one tick: each branch reads the key flags, updates its state
     * and may call setScreen, usually with pleaseWait set so the next screen builds behind the
     * wait caption.
     */
    public final void runStep() {
        stateTicks++;

        // Practice list: the chosen row number is the game mode.
        if (screenId == 35) {
            updateScroll();

            if (okKey | selectKey | fireKey) {
                gameMode = selectedRow;
                fromLessonMenu = false;

                frames = new Image[33];

                fighterIds = new int[2];

                for (int i = 0; i < 2; i++) {
                    fighterIds[i] = -1;
                }

                keepBuffers = false;

                // The fight game needs item picks: the player chooses for side 0 while side 1 is
                // computer-controlled.
                if (gameMode == 7) {
                    locked = new boolean[2];

                    locked[0] = false;
                    locked[1] = true;

                    moves = new Combatant[2];
                    chosen = new byte[2];

                    chosen[0] = -1;
                    chosen[1] = -1;

                    choosingSide = 0;

                    pleaseWait = true;

                    setScreen(42);
                } else {
                    // Other games show a random faction; the duel (4) adds a second, different
                    // one, and harvest gets a share of 1.
                    int first = random(6);

                    frames[27] = loadImage("A" + first);

                    if (gameMode == 5) {
                        ownedShare = 1;
                    } else if (gameMode == 4) {
                        int second;

                        do {
                            second = random(6);
                        } while (first == second);

                        frames[28] = loadImage("A" + second);
                    }

                    pleaseWait = true;

                    setScreen(64);
                }
            } else if (cancelKey) {
                pleaseWait = true;

                setScreen(8);
            }
        } else if (screenId == 64) {
            // Panel loading spreads the loads over ticks: sprite sheets at step 1, image groups at
            // steps 2, 5, 6 and 7, the key prompt at step 9, and from step 10 the description
            // scrolls and a key starts the game.
            stateStep++;

            if (!keepBuffers) {
                if (stateStep == 1) {
                    for (int i = 0; i < 2; i++) {
                        if (fighterIds[i] >= 100 && objectSprites == null) {
                            objectSprites = new ClipRegion(this);

                            objectSprites.load("BU", loadImage("BU"));
                        } else if (fighterIds[i] != -1 && unitSprites == null) {
                            unitSprites = new ClipRegion(this);

                            unitSprites.load("UT", loadImage("UT"));
                        }
                    }
                }

                if (stateStep == 2) {
                    frames[2] = loadImage("EX");
                    // Harvest, game 1 outside practice, and lesson game 10 use the "R" art set,
                    // the others "BS"; frame 29 adds "SM" to that set or to "UN".
                    frames[3] = loadImage((gameMode == 5 || (gameMode == 1 && mode != 35)
                            || gameMode == 10) ? "R" : "BS");
                } else if (stateStep == 5) {
                    frames[19] = loadImage("HIL");
                    frames[20] = loadImage("HIR");
                    frames[1] = loadImage("GCUR");
                } else if (stateStep == 6) {
                    frames[31] = loadImage("BA1");
                    frames[32] = loadImage((gameMode == 7 || gameMode == 9) ? "BH" : "BA2");
                } else if (stateStep == 7) {
                    frames[4] = loadImage("PUP");

                    int hasUnit = 0;

                    // Campaign events 3, 4, 5, 7 and 8 use the "UN" unit art.
                    if (mode == 33) {
                        switch (choice) {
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

            if (stateStep == 9) {
                if (!keepBuffers && mode != 49) {
                    setOptions(-1, -1, 92, false);
                }
            } else if (stateStep >= 10) {
                if (mode != 49) {
                    bodyPainter.update();

                    if (!keepBuffers) {
                        labelsShown = ((stateTicks & 7) < 4);
                    }
                }

                // Up and down scroll the description without starting; a repeat round
                // (keepBuffers) and lessons start at once.
                if ((anyKey && !(keyDown | keyUp)) | keepBuffers || mode == 49) {
                    keepBuffers = false;

                    pleaseWait = true;

                    setScreen(11);
                }
            }
        } else if (screenId == 51) {
            // Result screen: acts after 4 ticks, with the wait caption shown.
            setOptions(-1, -1, 8, true);

            if (stateTicks > 4) {
                if (mode == 33) {
                    // Results 1 and 3 are success for the side in slot 0; the XOR with locked[0]
                    // turns that into side 0's success, since slot 0 holds side 1 on a computer's
                    // move.
                    success = ((panel.choice == 1 || panel.choice == 3) ^ locked[0]);

                    if (candidates != null) {
                        int winner = success ? 0 : 1;
                        int loser = ((winner + 1) & 1);

                        keepBuffers = true;

                        // The loser gives up one head of its pick; while it still has heads the
                        // unit is saved and a new round begins: with a fresh computer pick the
                        // panel reloads at once (keepBuffers), otherwise the loser chooses on
                        // screen 42.
                        if (!candidates[loser].removeHead(chosen[loser], candidates[winner])) {
                            // The loser goes back to its save slot: the defender's cell on
                            // success, slot 41 (the unit in transit) on failure.
                            writeUnitData(candidates[loser], (success) ? toTile : 41);

                            saveValues();

                            success = false;

                            moves[loser] = null;

                            chosen[loser] = -1;

                            resolveChoices();

                            if (chosen[loser] != -1) {
                                for (int k = 0; k < 2; k++) {
                                    moves[k] = createMove(chosen[k], chosen[((k + 1) & 1)],
                                            k == 0, candidates[k].owner == -1 || sideControl[candidates[k].owner] == 0);
                                }

                                int slotIdx = ((loser == 0) ^ locked[0]) ? 0 : 1;

                                frames[slotIdx + 27] = null;

                                fighterIds[slotIdx] = chosen[loser];

                                setScreen(64);

                                return;
                            } else {
                                choosingSide = loser;

                                setScreen(42);

                                return;
                            }
                        }
                    }

                    finishChoice(false, true);
                } else if (mode == 49) {
                    // Lessons: from the lesson list return to its row (count / 10 - 4); otherwise
                    // chain to the next lesson, each started by switchTo(31 + count / 10) on a
                    // fresh four-side board, until count reaches 70.
                    if (fromLessonMenu) {

                        index = count / 10 - 4;

                        setScreen(49);
                    } else {
                        moves = null;
                        chosen = null;
                        locked = null;
                        focus = null;
                        candidates = null;

                        if (count != 70) {

                            sideControl = new byte[4];

                            for (int i = 0; i < 4; i++) {
                                sideControl[i] = 1;
                            }

                            factions = new byte[4];

                            playerSide = 1;

                            humanTurn = true;

                            count += 10;

                            switchTo(31 + count / 10);
                        } else {
                            setScreen(expertMode ? 67 : 32);
                        }
                    }
                } else {
                    // Practice: the fight game rebuilds its moves for a replay, and the result
                    // message offers the panel again or the main menu.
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
        } else if (screenId == 11) {

            // Cancel opens the pause menu unless panel item 19, 20 or 85 is active;
            // panel.selectedIndex above 0 moves to the result screen.
            if (cancelKey && panel.itemId != 19 && panel.itemId != 85 && panel.itemId != 20) {
                consumeInput();
                onEnter();
            } else {

                if (panel.handleInput(keyLeft, keyRight, keyUp, keyDown, okKey | selectKey, fireKey)) {
                    consumeInput();
                }

                if (panel.selectedIndex > 0) {
                    stateTicks = 0;
                    screenId = 51;
                }
            }
        } else if (screenId == 19) {
            updateScroll();

            // Cancel acts as choosing row 0, which always resumes.
            if (cancelKey) {
                consumeInput();
                selectedRow = 0;
                okKey = true;
            }

            if (fireKey || okKey || selectKey) {
                consumeInput();
                switch (ids[selectedRow]) {

                case 6: {
                    if (!soundEnabled) {
                        soundEnabled = true;
                        // Music matches the screen being returned to: 4 for the map, 6 for the
                        // fight games, 5 for other panel games.
                        playMusic(returnScreen == 44 ? 4 : (gameMode != 7
                                && gameMode != 9 ? 5 : 6));
                    } else {
                        stopMusic();

                        soundEnabled = false;
                    }

                    setItem(selectedRow, getString(10) + ": " + getString(soundEnabled ? 11 : 12));
                }
                break;

                case 8: {
                    // Quitting a panel game asks first: string 123 from its second character, cut
                    // at the first backslash except in the campaign outside expert mode; accept
                    // leads to the lesson list or main menu, back to the pause menu.
                    if (returnScreen == 11) {
                        int nextScreen;

                        if (mode == 49 && fromLessonMenu) {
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
                        // Quitting from the map raises pendingMask bit 20, which the quit dialog
                        // (20) clears when it closes.
                        screenId = 44;
                        pendingMask += (1 << 20);
                        showPending();
                    }
                }
                break;

                case 11: {
                    // Resuming the panel restores its bar: caption 3 while a dialog is open, 102
                    // in chained lessons.
                    setOptions((activeIndex != NONE_SELECTED) ? 3 : ((mode == 49 && !fromLessonMenu)
                            ? 102 : -1), 15, -1, false);

                    playMusic(gameMode != 7 && gameMode != 9 ? 5 : 6);

                    screenId = 11;
                }
                break;

                case 14: {
                    showScreen(14);
                }
                break;

                case 44: {
                    drawWrappedTiles();
                    setOptions((!humanTurn) ? -1 : ((mode == 49) ? 102 : 124), 15, -1, false);

                    playMusic(4);

                    screenId = 44;
                }
                break;

                case 51: {
                    showMessage(getString(172), getString(1), getString(2), 51, 19, false);
                }
                break;
                }
            }
        } else if (screenId == 1) { // loading, one step every few frames

            // Boot loading: one step every third tick, ending at step 12 on the logo screen 4;
            // render fills the progress bar over 12 steps.
            if (stateTicks > 2) {

                stateTicks = 0;
                if (stateStep == 0) {
                    cursorIcon = loadImage("L2");

                    try {
                        // expertMode is cleared only when the HO-Demo property equals one fixed
                        // string; a missing property or any other value sets it.
                        String demo = midlet.getAppProperty("HO-Demo");

                        expertMode = demo == null || demo.compareTo("3BG4DF5DR143") != 0;
                    } catch (Throwable ignored) {
                    }

                    // Without a purchase URL for the device language the first language falls back
                    // to en-US.
                    String url = midlet.getAppProperty("HO-URL-" + languages[0]);
                    if (url == null || url.length() == 0) {
                        languages[0] = "en-US";
                    }

                    counter = 0;
                    // First run: values[0] marks the store as set up, and bit 30 of values[8], the
                    // hints flag, starts on.
                    if (values[0] == 0) {
                        values[0] = 1;
                        values[8] = 1073741824;
                    }

                    index = 12;

                    hintsOn = ((values[8] & 1073741824) != 0);
                }
                if (stateStep == 1) {
                    loadFont();
                }
                if (stateStep == 2) {
                    loadStrings(true);
                }
                if (stateStep == 3) {
                    ids = new int[25];
                    setOptions(-1, -1, -1, false);
                    hudTop = lineHeight + 8;
                    barHeight = lineHeight + 4;
                    spacing = 5;
                }
                if (stateStep == 4) {

                    // The "FPG" record: 25 item entries (stat bits, mods, a compact modifier and a
                    // kind byte), 11 prices (price in the low 24 bits, upkeep in the top byte), 16
                    // weights, and a colour and alignment per faction.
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

                    factionColors = new int[6];
                    alignments = new byte[6];

                    for (int i = 0; i < 6; i++) {
                        factionColors[i] = reader.readInt();
                        alignments[i] = reader.readByte();
                    }

                    // Factions 3 and 2 get fixed colours in place of the loaded ones.
                    factionColors[3] = 28688;
                    factionColors[2] = 328965;
                }
                if (stateStep == 5) {
                    sounds = new MenuData[7];
                    sounds[0] = openMusic("MMENU");
                    sounds[1] = openMusic("MGOOD");
                    sounds[2] = openMusic("MNEUT");
                    sounds[3] = openMusic("MEVIL");
                    sounds[4] = openMusic("MMAP");
                    sounds[6] = openMusic("MFIGHT");
                    sounds[5] = openMusic("MGAME");
                }
                if (stateStep == 12) {
                    setScreen(4);
                }
                stateStep++;
            }
        } else if (screenId == 3) {
            // Logo screens last 50 ticks each: 4, then 3, then the sound prompt 6.
            if (stateTicks > 50) {
                setScreen(6);
            }
        } else if (screenId == 4) {
            if (stateTicks > 50) {
                setScreen(3);
            }
        } else if (screenId == 6) {

            if (cancelKey | fireKey) {
                // Fire alone turns sound on; cancel or OK turns it off.
                soundEnabled = !(cancelKey | okKey);

                pleaseWait = true;

                setScreen(5);
            }
        } else if (screenId == 5) {
            if (anyKey) {
                pleaseWait = true;

                setScreen(8);
            }
        } else if (screenId == 7) {
            if (stateTicks > 4) {
                setScreen(delayedScreen);
            }
        } else if (screenId == 62) { // map loading steps
            // Map loading: region shapes at step 0, sprite sheets at 2 and 3, overlay at 4, flags
            // and cursor at 5, the map itself at 6; render fills its bar over 7 steps.
            if (stateStep == 0) {
                mapRegions = new ClipRegion(this);

                mapRegions.load("MAP", null);

                mapWidth = mapRegions.widthOf(0);
                mapHeight = mapRegions.heightOf(0);
            }
            if (stateStep == 2) {
                unitSprites = new ClipRegion(this);

                unitSprites.load("UT", loadImage("UT"));
            }
            if (stateStep == 3) {
                objectSprites = new ClipRegion(this);

                objectSprites.load("BU", loadImage("BU"));
            }
            if (stateStep == 4) {
                overlayImage = loadImage("BS");
            }
            if (stateStep == 5) {
                flagsImage = loadImage("FL");
                mapCursorImage = loadImage("MCUR");
            }
            if (stateStep == 6) {
                setScreen(44);
            }
            stateStep++;
        } else if (screenId == 44) { // map
            // Category 10 opens a menu (index 43 shop or 44 details) after 4 ticks of wait
            // caption.
            if (category == 10 && stateTicks > 4) {
                category = prevCategory;
                buildMenu(index);
                if (mode == 49 && subPhase == 0) {
                    showDialog(42, null, null, false);
                }
                return;
            }

            boolean mapChanged = false;

            int oldX = offsetX;
            int oldY = offsetY;

            // Categories 0 and 1: cursor and target choice on a human turn, the computer player
            // otherwise.
            if (category <= 1) {
                if (pendingMask != 0) {
                    showPending();
                }
                int startX = centerX;
                int startY = centerY;
                boolean autoConfirm = false;

                if (humanTurn) {
                    // Tutorial: the expected tile confirms itself
                    if (mode == 49 && subPhase != 4) {
                        if (subPhase != 4) {
                            boolean tutorialHit = false;

                            // Each lesson has a scripted cursor path; on arrival and a dwell the
                            // selection is confirmed as if the select key were pressed.
                            if (count == 10) {
                                if (subPhase == 0) {
                                    if (moveCursorTo(12)) {
                                        tutorialHit = true;
                                    }
                                } else if (subPhase == 3 && moveCursorTo(toTile)) {
                                    tutorialHit = true;
                                }
                            } else if (count == 20 || count == 30
                                    || count == 40) {
                                if (subPhase == 1) {
                                    if (moveCursorTo(count != 20 && count == 30 ? 19 : 17)) {
                                        if (cooldown == 50) {
                                            tutorialHit = true;
                                        } else if (cooldown > 75) {
                                            showDialog(31 + count + 3, null, null, false);
                                        }
                                    }
                                } else if (subPhase == 3 && moveCursorTo((count == 20)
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
                        if (mapKey && category <= 1) {
                            prevCategory = category;
                            category = 5;
                            labelsShown = false;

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
                        // Moving within 16 pixels of an edge scrolls the map 12 pixels; the cursor
                        // holds its place while the map can still scroll and moves on once it
                        // reaches the limit, stopping at the screen edge.
                        offsetX += 12;

                        if (offsetX < 0) {
                            centerX = startX;
                        }

                        if (centerX < 0) {
                            centerX = 0;
                        }
                    }

                    if (centerX > startX && centerX > screenWidth - 32) {
                        offsetX -= 12;

                        if (offsetX > -(mapWidth - screenWidth)) {
                            centerX = startX;
                        }

                        if (centerX >= screenWidth - 2) {
                            centerX = screenWidth - 2 - 1;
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

                    if (centerY > startY && centerY > screenHeight - 32) {
                        offsetY -= 12;

                        if (offsetY > -(mapHeight - screenHeight)) {
                            centerY = startY;
                        }

                        if (centerY >= screenHeight - 2) {
                            centerY = screenHeight - 2 - 1;
                        }
                    }

                    // Find the region and the unit under the cursor
                    if (category != 5 && (centerX != startX || centerY != startY
                            || offsetX != oldX || offsetY != oldY || stateTicks <= 25)) {
                        // Recomputed when the cursor or view moved and during the first 25 ticks;
                        // the region test checks the bounding box before the exact shape, and a
                        // unit is hit inside its sprite box standing on the cell's anchor.
                        int tx = centerX - offsetX;
                        int ty = centerY - offsetY;

                        focusRegion = -1;
                        focusTile = -1;

                        boolean searchRegion = true;
                        boolean searchUnit = true;

                        for (byte b = 0; b < 41 && (searchRegion | searchUnit); b++) {

                            if (searchRegion && tx <= maxX[b] && ty <= maxY[b]
                                    && tx >= minX[b] && ty >= minY[b]
                                    && mapRegions.contains(b, tx, ty)) {
                                focusRegion = b;

                                searchRegion = false;
                            }

                            if (searchUnit && slots[b] != null) {
                                int half = unitSprites.widthOf(slots[b].kind - 6) >> 1;

                                if (tx >= posX[b] - half && tx < posX[b]
                                        + half && ty >= posY[b] - unitSprites.heightOf(slots[b].kind - 6)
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

                            // Idle: select on an own ready unit lists its targets (category 1);
                            // select on an own castle opens the shop through category 10, in
                            // lessons only during the first one.
                            if (category == 0) {
                                if (focusTile != -1 && slots[focusTile].owner == playerSide) {
                                    if (slots[focusTile].rest == 0) {
                                        targetTiles = collectTargets(focusTile, false, slots[focusTile]);

                                        category = 1;

                                        if (autoConfirm && subPhase == 20) {
                                            toTile = 18;
                                        }
                                    }
                                } else if (focusRegion != -1 && occupied[focusRegion] == playerSide
                                        && types[focusRegion] == 11 && occupied[focusRegion] == playerSide
                                        && (mode != 49 || count == 10)) {
                                    consumeInput();

                                    fromTile = focusRegion;

                                    prevCategory = category;

                                    index = 43;
                                    category = 10;

                                    stateTicks = 0;

                                    setOptions(-1, -1, 8, true);

                                    return;
                                }
                            } else if (category == 1) {
                                // Target choice: a move onto an own unit first tries merge; 0
                                // opens the confirm dialog 25, otherwise dialog 26 shows one half
                                // of string 126, and the move waits for the dialog.
                                if (returnScreen == 44) {
                                    category = 0;
                                }

                                if (focusRegion != -1) {
                                    for (int k = 0; k < targetTiles.length; k++) {

                                        if (focusRegion == targetTiles[k]) {

                                            toTile = targetTiles[k];

                                            if (returnScreen == 44) {
                                                focus = slots[fromTile];
                                            }

                                            if (slots[toTile] != null && slots[toTile].owner == playerSide) {
                                                int rc;
                                                String text;

                                                if ((rc = slots[toTile].merge(focus, true)) == 0) {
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
                                                beginMove(fromTile, toTile, returnScreen == 43);
                                            }

                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (fireKey) {
                            consumeInput();

                            // Fire ends the turn: lessons show their own dialog, otherwise dialog
                            // 22 asks, its text cut at the backslash when no unit can still move.
                            if (mode == 49) {
                                focus = null;

                                returnScreen = 44;

                                showDialog(31 + count + 5, null, null, false);

                                fireKey = true;
                            } else {
                                String text = getString(94);

                                updateActionFlags();

                                if ((actionFlags & 1) == 0) {
                                    text = text.substring(0, text.indexOf(92));
                                }

                                showDialog(22, null, text, true);
                            }
                        } else if (extraKey && (focusTile != -1 || focusRegion != -1 && types[focusRegion] != -1)) {
                            // The extra key opens details for a unit, or for a cell with a map
                            // object.
                            extraKey = false;

                            prevCategory = category;

                            index = 44;
                            category = 10;

                            stateTicks = 0;

                            setOptions(-1, -1, 8, true);
                        }
                    }

                } else if (--cooldown < 0) { // computer player's turn

                    // The computer acts every third tick: cooldown restarts at 2 and fires again
                    // once it drops below 0.
                    cooldown = 2;

                    // Heads and total power per side; rank is 1 plus the number of sides with more
                    // power.
                    int[] scores = new int[4];
                    int[] counts = new int[4];

                    for (byte b = 0; b < 41; b++) {

                        if (slots[b] != null && slots[b].owner != -1) {
                            counts[slots[b].owner] += slots[b].totalHeads;
                            scores[slots[b].owner] += slots[b].power();
                        }
                    }

                    int rank = 1;

                    for (byte b = 0; b < 4; b++) {
                        if (scores[b] > scores[playerSide]) {
                            rank++;
                        }
                    }
                    int targetTile = castleTiles[playerSide] & 255;
                    int homeCount = castleTiles[playerSide] < 256 ? 1
                            : (castleTiles[playerSide] < 65536) ? 2 : 3;
                    int bestThreat = -1;

                    // Pick the most threatened home tile
                    for (int p = 0; p < homeCount; p++) {
                        // Each castle's threat sums enemy units: power × 256 / distance within 5
                        // cells, 1280 / distance beyond. A power-10 unit 2 cells away adds 1280,
                        // any unit 8 cells away adds 160. Ties are broken at random.
                        int cand = castleTiles[playerSide] >> (p << 3) & 255;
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

                        if (threat > bestThreat || threat == bestThreat && random(100) < 50) {
                            targetTile = cand;
                            bestThreat = threat;
                        }
                    }

                    // threatLevel is the best threat in power units.
                    int threatLevel = bestThreat >> 8;
                    byte[] nearTiles = collectTargets(targetTile, true, null);
                    int ownFirePower = 0;

                    for (int n = 0; n < nearTiles.length; n++) {
                        if (slots[nearTiles[n]] != null && slots[nearTiles[n]].owner == playerSide) {
                            ownFirePower += slots[nearTiles[n]].power();
                        }
                    }
                    int buildKind = 25;

                    // With no pending events the build step is skipped when random(100) exceeds
                    // 60.
                    if (pendingMask == 0 && random(100) > 60) {
                        category = 1;
                        cooldown = 0;
                    }

                    // Build decisions
                    if (category == 0) {
                        // Heads per buildable item (ids 14 to 24) the side already owns.
                        int[] headsOfKind = new int[11];

                        for (int q = 0; q < 41; q++) {
                            if (slots[q] != null && slots[q].owner == playerSide) {
                                for (int r = 0; r < slots[q].itemIds.length; r++) {
                                    int idx;
                                    if ((idx = slots[q].itemIds[r] - 14) >= 0) {
                                        headsOfKind[idx] += slots[q].headCounts[r];
                                    }
                                }
                            }
                        }

                        int bestVal = -1;
                        byte bestLevel = -1;
                        int bestU = -1;

                        // For each kind countOf allows, the largest count that still has a
                        // placement from the castle is found by removing heads; its value is power
                        // / 12, halved when the side already has more of it than of the current
                        // best.
                        for (int u = 0; u < 11; u++) {
                            int available = countOf(u);

                            boolean ok = false;

                            if (available > 0) {
                                focus = new Unit(u + 14, available, playerSide);
                                do {
                                    targetTiles = collectTargets(targetTile, true, focus);

                                    if (targetTiles.length > 0) {
                                        ok = true;
                                        break;
                                    }
                                } while (!focus.removeHead(u + 14, null));
                            }

                            if (ok) {
                                int val;

                                if ((val = focus.power() / 12
                                        >> (bestU != -1 && headsOfKind[u] > headsOfKind[bestU] ? 1
                                        : 0)) > bestVal || val == bestVal && random(100) < 60) {
                                    bestU = u;
                                    bestVal = val;
                                    bestLevel = focus.totalHeads;
                                }
                            }
                        }

                        buildKind = -1;

                        // Builds when the kind is 4 or higher (ids 18 and up) or one of the
                        // pressures holds: heavy threat, not leading, an undefended castle, threat
                        // beyond defence while weak, the first turns, few heads, a strong cheap
                        // option, or trailing last.
                        if (bestU != -1 && (bestU >= 4 || threatLevel >= strengthTable[factions[playerSide]] << 4
                                || rank != 1
                                || ownFirePower == 0 && threatLevel <= strengthTable[factions[playerSide]] << 1
                                || threatLevel > (strengthTable[factions[playerSide]] << 1) + ownFirePower
                                && scores[playerSide] < 3000
                                || count < 3
                                || bestVal > 240 && counts[playerSide] < 50
                                || counts[playerSide] < 10
                                || rank == 4 && bestU > 4 && scores[playerSide] < 5000)) {
                            buildKind = bestU + 14;
                        }

                        // A random smaller count lvl - random(lvl) is tried before the destination
                        // is chosen.
                        if (buildKind != -1) {
                            int lvl = bestLevel;

                            if (bestLevel > 1) {
                                lvl -= random(lvl);
                            }

                            focus = new Unit(buildKind, lvl, playerSide);

                            byte pick = -1;

                            targetTiles = collectTargets(targetTile, true, focus);

                            // Only the first enemy or neutral unit in reach is judged: if it
                            // belongs to a side or the build beats it, the castle cell is chosen
                            // when it holds a unit, else that unit's cell when the castle is empty
                            // or weaker.
                            for (byte t = 0; t < targetTiles.length; t++) {
                                if (slots[targetTiles[t]] == null || slots[targetTiles[t]].owner == playerSide) {
                                    continue;
                                }

                                int power = focus.power();

                                if (slots[targetTiles[t]].owner != -1 || power > slots[targetTiles[t]].power()) {

                                    if (targetTiles[0] == targetTile && slots[targetTiles[0]] != null) {
                                        pick = 0;
                                    } else if (slots[targetTile] == null || slots[targetTile].power() < power) {
                                        pick = t;
                                    }
                                }
                                break;
                            }

                            // Otherwise chooseBest rates each reachable cell by the distances it
                            // reports for goals 0 to 2: goal 2 wins when at least as close as goal
                            // 0, then goal 0 when its cell is empty, else goal 1.
                            if (pick == -1) {
                                byte[] best = new byte[3];
                                int[] dists = new int[3];

                                for (byte goal = 0; goal <= 2; goal++) {
                                    dists[goal] = 82;
                                    best[goal] = -1;
                                }

                                for (byte t = 0; t < targetTiles.length; t++) {
                                    chooseBest(targetTiles[t]);

                                    for (byte goal = 0; goal <= 2; goal++) {
                                        if (nearestDists[goal] < dists[goal]) {

                                            dists[goal] = nearestDists[goal];
                                            best[goal] = t;
                                        }
                                    }
                                }

                                if (best[2] != -1 && dists[2] <= dists[0]) {
                                    pick = best[2];
                                } else if (best[0] != -1 && slots[targetTiles[best[0]]] == null) {
                                    pick = best[0];
                                } else {
                                    pick = best[1];
                                }
                            }

                            byte dest = targetTiles[pick];

                            // A reduced build heading into a unit of another side or onto a site
                            // of type 4 to 9 is restored to the full count.
                            if (lvl < bestLevel && (slots[dest] != null && slots[dest].owner != playerSide
                                    || slots[dest] == null && types[dest] >= 4 && types[dest] <= 9)) {
                                focus = new Unit(buildKind, bestLevel, playerSide);
                            }

                            // Built units start from the castle cell.
                            beginMove((byte) targetTile, dest, true);

                        } else {
                            // Nothing worth building: go to unit moves with no delay.
                            focus = null;

                            cooldown = -1;

                            category = 1;
                        }
                    }

                    // Unit moves
                    if (category == 1) {

                        byte destIndex = -1;
                        byte moveFrom = 0;

                        // Takes the first own ready unit with a reachable cell, decides its goal
                        // (kept in the unit across turns) and moves it; units whose goal is their
                        // own cell rest with rest 50 and are skipped.
                        while (true) {

                            if (moveFrom < 41) {

                                if (slots[moveFrom] == null || slots[moveFrom].owner != playerSide
                                        || slots[moveFrom].rest != 0) {
                                    moveFrom++;
                                    continue;
                                }

                                destIndex = -1;

                                targetTiles = collectTargets(moveFrom, false,
                                        slots[moveFrom]);

                                if (targetTiles.length <= 0) {
                                    moveFrom++;
                                    continue;
                                }

                                chooseBest(moveFrom);

                                if (slots[moveFrom].target == nearestTiles[3]
                                        && threatLevel < (strengthTable[factions[playerSide]]
                                        >> 1) / 5) {

                                    slots[moveFrom].target = -1;
                                }

                                // gain is power × 120 for comparison with other units' power; a
                                // reachable enemy weaker than that is attacked directly, and when
                                // the unit's goal is nearestTiles[1] only that cell qualifies.
                                int gain = slots[moveFrom].power() * 120;

                                for (byte t = 0; t < targetTiles.length; t++) {
                                    if (slots[targetTiles[t]] != null && slots[targetTiles[t]].owner != playerSide
                                            && (slots[moveFrom].target != nearestTiles[1]
                                            || slots[moveFrom].target == targetTiles[t])
                                            && gain > slots[targetTiles[t]].power()) {
                                        destIndex = t;
                                    }
                                }

                                // Under heavy threat a strong unit goes home when the castle is
                                // empty or the unit can merge into it.
                                if (destIndex == -1 && threatLevel > strengthTable[factions[playerSide]]
                                        && gain > ownFirePower
                                        && (slots[targetTile] == null
                                        || slots[moveFrom].merge(slots[targetTile], true)
                                        == 0)) {

                                    slots[moveFrom].target = (byte) targetTile;
                                }

                                // Without a usable goal, new goals come from chooseBest's results
                                // in the order of the checks below, comparing gain with strength
                                // table entries and distances.
                                if (slots[moveFrom].target == -1
                                        || types[slots[moveFrom].target]
                                        != nearestTiles[4] && types[slots[moveFrom].target]
                                        != nearestTiles[1]) {

                                    if (gain <= strengthTable[occupied[nearestTiles[1]]]
                                            * 50 && nearestDists[1] > 5) {

                                        if (nearestTiles[4]
                                                != -1 && nearestDists[0]
                                                * 150 > nearestDists[4]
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
                                        if (nearestTiles[0] != -1 && nearestDists[0] <= 5 << (scores[playerSide]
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

                                // Without a direct attack the unit steps to the reachable cell
                                // closest to its goal.
                                if (destIndex == -1) {
                                    nearestDists[0] = 54;
                                    for (byte t = 0; t < targetTiles.length; t++) {
                                        int dist;

                                        if ((dist = distance(slots[moveFrom].target, targetTiles[t])) < nearestDists[0]) {
                                            nearestDists[0] = dist;
                                            destIndex = t;
                                        }
                                    }
                                }

                                focus = slots[moveFrom];

                                beginMove(moveFrom, targetTiles[destIndex], false);
                            }
                            // No unit could move: after a skipped build the build step runs next
                            // (category 0); otherwise the turn ends.
                            if (destIndex == -1) {
                                if (buildKind == 25) {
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

                // Category 2: the moving unit steps animX and animY toward the target and snaps
                // once within half a step plus 1 on both axes.
                if (approachTimer <= -2) {

                    if (approachTimer == -2) {
                        int dx = (stepX > 0 ? 1 : -1) * (stepX >> 1) + 1;
                        int dy = (stepY > 0 ? 1 : -1) * (stepY >> 1) + 1;

                        if (animX <= (posX[toTile] << 8)
                                + dx && animX >= (posX[toTile] << 8)
                                - dx && animY <= (posY[toTile] << 8)
                                + dy && animY >= (posY[toTile] << 8) - dy) {

                            animX = posX[toTile] << 8;
                            animY = posY[toTile] << 8;
                            approachTimer = 20;

                            if (returnScreen == 43) {
                                selectedIndex = focus.kind - 14;
                            }

                            // Landing on an empty free cell, an own castle, a type-10 cell, or any
                            // cell in lessons occupies it at once.
                            if (slots[toTile] == null && (types[toTile] == -1 || types[toTile] == 11
                                    && occupied[toTile] == playerSide
                                    || types[toTile] == 10 || mode == 49)) {

                                slots[toTile] = focus;

                                focus = null;

                                occupied[toTile] = slots[toTile].owner;

                                wrapX = 1000000;

                                mapChanged = true;
                            } else if (types[toTile] == 0) {

                                // Cells of type 0 strip every head of item 24 and take 5 hp per
                                // stripped head; a unit that loses its last head vanishes.
                                int fIdx = -1;

                                for (int k = 0; k
                                        < focus.itemIds.length; k++) {
                                    if (focus.itemIds[k] == 24) {
                                        fIdx = k;
                                        break;
                                    }
                                }

                                if (fIdx != -1) {

                                    byte amount = focus.headCounts[fIdx];

                                    for (int k = 0; k < amount; k++) {
                                        if (focus.removeHead(24, null)) {
                                            focus = null;
                                            break;
                                        }
                                    }

                                    if (focus != null) {
                                        focus.adjust(amount * -5);
                                    }
                                }
                            }

                            // Joining an own unit waits 12 ticks when staying put (-3 counting to
                            // -15) or merges on the next tick after a move (-15).
                            if (slots[toTile] != null && focus != null && slots[toTile].owner == playerSide) {
                                approachTimer = ((fromTile == toTile) ? -3 : -15);
                            }
                        } else {
                            if (animX > (posX[toTile] << 8)
                                    + dx || animX < (posX[toTile] << 8) - dx) {

                                animX += stepX;
                            }

                            if (animY > (posY[toTile] << 8)
                                    + dy || animY < (posY[toTile] << 8) - dy) {

                                animY += stepY;
                            }
                        }
                    } else {
                        approachTimer--;

                        if (approachTimer <= -15) {

                            slots[toTile].adjust(slots[toTile].merge(focus, false));

                            focus = null;

                            approachTimer = 20;
                        }
                    }
                } else {
                    // After arrival 20 ticks pass, then the landing is resolved: lesson dialogs,
                    // gold on type-10 cells, the shop reopening, a fight, a castle attack or a
                    // site event.
                    approachTimer--;

                    if (approachTimer <= -1) {

                        prevCategory = 0;

                        int progress = values[12];

                        labelsShown = true;

                        if (focus != null || mode == 49) {
                            returnScreen = 44;
                        }

                        if (focus == null) {

                            // Lessons: a scripted step leads to free play (phase 4), free play to
                            // the end of the lesson (phase 5); dialog 31 + count + subPhase
                            // explains each.
                            if (mode == 49) {
                                if (subPhase == 4) {

                                    subPhase = 5;
                                } else {
                                    if (count == 20) {
                                        slots[toTile].rest = 0;
                                    } else if (count == 30) {
                                        slots[19] = new Unit(14 + random(11), 1, 1);
                                        slots[19].merge(new Unit(6, 1, -1), false);

                                        wrapX = 1000000;
                                        drawWrappedTiles();
                                    }

                                    subPhase = 4;
                                }

                                showDialog(31 + count + subPhase, null, null, false);
                            } else if (types[toTile] == 10 && slots[toTile].rest != 50) {
                                addGold(playerSide, 100, 1, 1);
                            }

                            // After a shop placement the shop reopens, skipping its slide-in,
                            // while the gold still covers a unit.
                            if (returnScreen == 43) {
                                if ((actionFlags & 2) != 0) {
                                    buildMenu(43);

                                    animState = 1001001;
                                } else {
                                    returnScreen = 44;

                                    setOptions((!humanTurn) ? -1 : ((mode == 49)
                                            ? 102 : 124), 15, -1, false);
                                }
                            }
                        } else if (slots[toTile] != null) {
                            if (mode != 49) {

                                // Fights between computer or neutral sides, and every fight while
                                // bit 2 of values[6] is set, skip the confirmation dialog.
                                if (!humanTurn && (slots[toTile].owner == -1
                                        || sideControl[slots[toTile].owner] == 0)) {

                                    switchTo(27);

                                    return;
                                }

                                if ((values[6] & 4) != 0) {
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
                        } else if (types[toTile] == 11) {

                            if (!humanTurn && sideControl[occupied[toTile]]
                                    == 0) {

                                switchTo(111);
                                return;
                            }

                            if ((values[6] & 4) != 0) {
                                switchTo(111);
                                return;
                            }

                            showDialog(111, getString(166), getDescription(111, true), false);
                        } else if (types[toTile] != -1) {

                            String siteEntry;
                            String siteName = (siteEntry = getString(75
                                    + types[toTile])).substring(0, siteEntry.indexOf('*'));
                            String body = getString(128 + types[toTile]);

                            boolean yesNo = false;
                            boolean noEvent = false;
                            boolean showTip = false;

                            int msgIndex = 100 + types[toTile];
                            int guardianKind = -1;

                            // Sites: types 0 and 2 ask yes or no; a type with a match kind has its
                            // event only while that progress bit is set, with a hint on human
                            // turns and a summoned guardian when a built unit (kind 14 and up)
                            // arrives; type 1 needs 2000 gold or shows message 24 instead.
                            switch (types[toTile]) {

                            case 0:
                            case 2:
                                yesNo = true;
                            default: {
                                for (int k = 0; k < 8; k++) {

                                    if (matchKinds[k] == types[toTile]) {
                                        if (!(noEvent = (progress & 1 << k) == 0)) {
                                            if (focus.kind >= 14) {
                                                guardianKind = k + 6;
                                            }

                                            if (humanTurn && (values[6] & 4) == 0) {
                                                showTip = true;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            break;

                            case 1:
                                if (gold[playerSide] < 2000) {

                                    msgIndex = 24;
                                    noEvent = true;
                                    break;
                                }
                                yesNo = true;
                                break;
                            }

                            // Site text holds the event version before '*' and the no-event
                            // version after it; type 8's no-event text splits again on '/' by
                            // progress bit 8.
                            int cut;
                            if ((cut = body.indexOf('*')) != -1) {
                                if (noEvent) {
                                    body = body.substring(cut + 1);
                                    if (types[toTile] == 8) {
                                        int sep = body.indexOf('/');

                                        if ((progress & 256) == 0) {
                                            body = body.substring(sep + 1);
                                        } else {
                                            body = body.substring(0, sep);
                                        }
                                    }
                                } else {
                                    body = body.substring(0, cut);
                                    if (guardianKind != -1) {
                                        String guardianEntry;
                                        String guardianName = (guardianEntry = getString(guardianKind + 50)).substring(0, guardianEntry.indexOf('*'));

                                        body = body + "\\N" + replaceFirst(getString(138), "<V>", guardianName);
                                    }
                                }
                            }

                            if (!noEvent) {
                                body += getDescription(100 + types[toTile], showTip);
                            }

                            showDialog(msgIndex, siteName, body, yesNo);
                        }

                        if (category == 2) {
                            category = 0;
                        }
                    }
                }
            }

            // Dialog on the map
            if (category == 3) {
                // done ends the dialog and restores the saved category; a dialog already closed
                // (NONE_SELECTED) is done at once.
                boolean done = activeIndex == NONE_SELECTED;
                boolean confirmed = false;
                boolean cancelled = false;

                // Lesson dialogs close by themselves after 25 ticks, except in free play and the
                // quit dialog.
                if (mode == 49 && (activeIndex < 29 || activeIndex >= 100)
                        && subPhase != 4 && activeIndex != 20) {
                    if (++cooldown > 25) {
                        confirmed = true;
                        cooldown = 0;
                    }
                } else if (!humanTurn && activeIndex != 20
                        && activeIndex != 27 && activeIndex != 111) {
                    // Computer decisions: merge only when it fits; accept site 101 unless the
                    // side's forced flag is set with its timer at 2 or more, and only with 3000,
                    // 4000 or 6000 gold for alignment 3, 2 or other; accept the rest.
                    switch (activeIndex) {

                    case 25: {
                        confirmed = slots[toTile].merge(focus, true) == 0;
                    }
                    break;

                    case 101: {
                        boolean wantsBlessing;

                        if ((values[12] & 1 << 10 + playerSide) != 0) {
                            wantsBlessing = (values[14] >> (playerSide << 3) & 255) < 2;
                        } else {
                            wantsBlessing = true;
                        }

                        if (wantsBlessing) {
                            int needed = (alignments[factions[playerSide]] == 3) ? 3
                                    : ((alignments[factions[playerSide]] == 2) ? 4
                                    : 6);

                            confirmed = gold[playerSide] >= needed * 1000;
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
                        subjectIcon = null;
                        stateTicks = 0;
                    }
                }

                if (confirmed) {
                    consumeInput();
                    stateTicks = -1;
                    // Accepting an event clears its pending bit.
                    if (activeIndex < 22 && activeIndex != NONE_SELECTED) {
                        pendingMask -= (1 << activeIndex);
                    }

                    switch (activeIndex) {
                    case 0: {
                        done = true;
                    }
                    break;

                    // Dialog 20 quits to the main menu, or to the lesson list from a lesson
                    // started there.
                    case 20: {
                        writeStats();
                        pleaseWait = true;
                        if (mode != 49) {
                            index = 12;
                        } else if (fromLessonMenu) {
                            index = 0;
                            setScreen(49);
                            return;
                        }
                        setScreen(8);
                        return;
                    }

                    case 22: {
                        returnScreen = 44;

                        nextTurn();
                    }
                    break;

                    case 24: {
                        success = false;
                        switchTo(101);
                        done = true;
                    }
                    break;

                    case 25: {

                        setOptions((!humanTurn) ? -1 : ((mode == 49)
                                ? 102 : 124), 15, -1, false);

                        beginMove(fromTile, toTile, returnScreen == 43);
                    }
                    break;

                    case 26: {
                        if (returnScreen == 44) {
                            prevCategory = 0;
                            targetTiles = null;
                        } else {
                            prevCategory = 1;
                        }

                        done = true;
                    }
                    break;

                    default: {
                        // Encounters and sites: a site whose kind is already taken is simply
                        // occupied (site 108 with progress bit 8 also pays 5000 once); event 19 is
                        // skipped once while its failure flag is set, clearing it; others start
                        // through switchTo and return unless it finished on the map on a human
                        // turn.
                        if (activeIndex != NONE_SELECTED && (activeIndex < 29 || activeIndex >= 100)) {
                            if (activeIndex > 100 && activeIndex < 110) {
                                int progress = values[12];
                                boolean guardianBeaten = false;

                                for (int k = 0; k < 8; k++) {
                                    if (matchKinds[k] == types[toTile]) {
                                        guardianBeaten = (progress & 1 << k) == 0;
                                        break;
                                    }
                                }

                                if (guardianBeaten) {
                                    slots[toTile] = focus;

                                    focus = null;

                                    occupied[toTile] = slots[toTile].owner;

                                    mapChanged = true;

                                    wrapX = 1000000;

                                    done = true;

                                    if (activeIndex == 108
                                            && (progress & 256) != 0) {
                                        values[12] = progress - 256;
                                        saveValues();

                                        addGold(playerSide,
                                                5000, 1, 1);
                                    }
                                }
                            } else if (activeIndex == 19) {
                                int progress = values[12];
                                int bit = 1 << 26 + playerSide;
                                if ((progress & bit) != 0) {
                                    values[12] = progress - bit;
                                    done = true;
                                }
                            }

                            if (!done) {
                                success = activeIndex == 101;
                                switchTo(activeIndex);
                                if (screenId != 44 || !humanTurn) {
                                    return;
                                }
                                done = true;
                            }
                        } else if (activeIndex == 29) {

                            showDialog(35, null, null, false);
                        } else if (activeIndex == 30) {

                            showDialog(41, null, null, false);
                        } else if (subPhase == 5) {

                            // A finished lesson advances count by 10 and rearranges the board: 10
                            // releases the cells viewed earlier, 20 clears around cell 12 and adds
                            // a unit at 17, 30 and 40 rebuild unit groups, and 50 leaves the map.
                            count += 10;

                            switch (count) {

                            case 10: {
                                for (int k = 0; k < targetTiles.length; k++) {
                                    // Entries of 41 and above were marked by adding 41 on the
                                    // details screen.
                                    occupied[targetTiles[k]
                                            - ((targetTiles[k] < 41) ? 0 : 41)] = -1;
                                }

                                targetTiles = null;

                                occupied[castleTiles[1]] = playerSide;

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

                                slots[17] = new Unit(14 + random(11), 5, 1);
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
                                        unitType = 14 + random(11);
                                        unitLevel = 4;
                                        break;

                                    case 19:
                                        unitType = 14 + random(11);
                                        unitLevel = 1;
                                        break;

                                    case 21:
                                        unitType = 14 + random(11);
                                        unitLevel = 3;
                                        break;

                                    default:
                                        unitType = 7 + random(7);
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
                                            ? (14 + random(11)) : 16, 1, k + 1
                                            & 3);

                                    occupied[placed[k]] = (byte) (k + 1 & 3);
                                }
                            }
                            break;

                            case 50: {
                                if (fromLessonMenu) {
                                    index = 0;

                                    pleaseWait = true;

                                    setScreen(49);
                                    return;
                                }

                                switchTo(36);
                                return;
                            }
                            }

                            cooldown = 0;
                            wrapX = 1000000;
                            drawWrappedTiles();

                            if (count != 10) {
                                showDialog(31
                                        + count + 1, null, null, false);
                            }
                            return;
                        } else if (subPhase == 4) {
                            // Free play in lessons 30 and 40 puts the cursor back on the lesson's
                            // unit.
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
                        prevCategory = 0;
                    }
                } else if (cancelled) {
                    // Cancel: quitting clears its pending bit, merging returns to target choice,
                    // and sites 100 to 102 apply their refusal through finishChoice.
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
                        prevCategory = 1;
                        done = true;
                    }
                    break;
                    case 100:
                    case 101:
                    case 102: {
                        success = false;
                        choice = activeIndex;

                        finishChoice(false, false);

                        done = true;
                    }
                    break;
                    }
                }
                // Closing restores the saved category; the quit dialog returns to the pause menu
                // with its last row selected, and another pending event opens at once when the map
                // is idle.
                if (done) {
                    category = prevCategory;
                    prevCategory = 0;
                    if (activeIndex == 20) {
                        onEnter();
                        selectedRow = items.length - 1;
                    } else {
                        setOptions((!humanTurn) ? -1 : ((mode == 49)
                                ? 102 : 124), (mode == 49 && returnScreen == 43
                                && subPhase != 4) ? -1 : ((returnScreen == 43) ? 5 : 15), -1, false);
                    }
                    if (category == 0 && pendingMask != 0) {
                        showPending();
                    } else {
                        activeIndex = NONE_SELECTED;
                        subjectIcon = null;
                        iconImage = null;
                    }
                }
            }

            // Unit details
            if (category == 4) {
                // Closing rewinds stateTicks by 3 per tick, which render uses to slide the map
                // back up.
                if (menuClosing) {
                    stateTicks -= 3;

                    if (stateTicks < 0) {
                        if (returnScreen != 43) {
                            cursorIcon = null;
                            iconImages = null;
                        }

                        subjectIcon = null;
                        target = null;

                        setOptions((mode == 49) ? 102 : 124, (returnScreen == 43) ? 5 : 15, -1, false);

                        // First lesson: viewing a cell marks every target cell of the same type by
                        // adding 41; once all are marked dialog 36 follows.
                        if (mode == 49 && count == 0) {
                            byte kind = types[focusRegion];
                            boolean allMarked = true;

                            for (int k = 0; k < 25; k++) {
                                if (targetTiles[k] < 41) {
                                    if (types[targetTiles[k]] == kind) {
                                        targetTiles[k] += 41;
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
                        category = prevCategory;
                    }
                } else {

                    // Amount dialog on own unit details removes that many heads; extraKey is
                    // reused to note that the unit vanished. When item kinds disappear, the row is
                    // laid out again with the rules of buildMenu.
                    if (activeIndex == 23) {
                        if (keyLeft | keyRight) {
                            int step = keyRight ? 1 : -1;
                            consumeInput();
                            if (selectedAmount + step > 0 && selectedAmount + step
                                    <= target.headCounts[selectedIndex]) {

                                selectedAmount += step;
                            }
                        }

                        if (okKey | fireKey | cancelKey) {
                            activeIndex = NONE_SELECTED;

                            if (!cancelKey) {
                                consumeInput();
                                int oldCount = target.itemIds.length;

                                for (int k = 0; k < selectedAmount; k++) {
                                    extraKey = target.removeHead(ids[selectedIndex], null);
                                }

                                if (extraKey) {
                                    slots[focusTile] = null;
                                    prevCategory = 0;
                                } else if (oldCount != target.itemIds.length) {
                                    iconCount = target.itemIds.length;
                                    for (int k = 0; k < iconCount; k++) {
                                        ids[k] = target.itemIds[k];
                                    }
                                    if (selectedIndex >= iconCount) {
                                        selectedIndex = iconCount - 1;
                                    }
                                    int cell = itemSize + 2;
                                    rowLeft = 7 + textWidth("<", 0);
                                    int space = screenWidth - (rowLeft << 1);
                                    visibleIcons = space / cell;
                                    if (visibleIcons > iconCount) {
                                        visibleIcons = iconCount;
                                    }
                                    if ((visibleIcons & 1) == 0) {
                                        visibleIcons--;
                                    }
                                    if (visibleIcons > 1) {
                                        iconGap = (space
                                                - visibleIcons
                                                * cell) / (visibleIcons - 1);
                                        if (iconGap > cell >> 1) {
                                            iconGap >>= 1;
                                        }
                                    } else {
                                        iconGap = 0;
                                    }
                                    rowLeft += space
                                            - (visibleIcons * cell + (visibleIcons - 1) * iconGap) >> 1;
                                }
                            } else {
                                consumeInput();
                            }
                            setOptions(17, 5, -1, false);
                        }
                    }

                    if (activeIndex == NONE_SELECTED) {
                        updateState();

                        // Fire on an own unit outside lessons opens the amount dialog at the full
                        // count.
                        if (fireKey && target.owner == playerSide && mode != 49) {
                            consumeInput();
                            selectedAmount = target.headCounts[selectedIndex];
                            showDialog(23, null, getString(25), false);
                        }
                        if (cancelKey | extraKey) {
                            consumeInput();
                            menuClosing = true;

                            // The close animation starts from at most (bannerTop + bannerHeight) /
                            // 16 ticks.
                            int limit = bannerTop + bannerHeight >> 4;
                            if (stateTicks > limit) {
                                stateTicks = limit;
                            }
                        }
                    }
                }
            }

            // Free map scrolling
            if (category == 5) {

                // Free scrolling moves 24 pixels per tick; the map key returns to the saved
                // category.
                if (keyLeft | keyRight | keyUpLeft
                        | keyDownLeft | keyUpRight | keyDownRight) {

                    offsetX += ((keyLeft | keyUpLeft | keyDownLeft) ? 24 : -24);
                }

                if (keyUp | keyDown | keyUpLeft | keyUpRight | keyDownLeft | keyDownRight) {
                    offsetY += ((keyUp | keyUpLeft | keyUpRight) ? 24 : -24);
                }

                if (mapKey) {

                    mapKey = false;
                    category = prevCategory;

                    prevCategory = 0;

                    stateTicks = 0;
                    labelsShown = true;
                }
            }

            // Clamping may undo the scroll, so only a real change redraws.
            if (oldX != offsetX || oldY != offsetY) {
                clampView();
                if (oldX != offsetX || oldY != offsetY) {
                    mapChanged = true;
                }
            }

            if (mapChanged) {
                drawWrappedTiles();
            }

            if ((category != 3 || activeIndex != 20) && screenId == 44) {
                animTime++;

                if (blinkTimer > 0) {
                    blinkTimer--;
                }
            }
            // Cancel on the map: during a shop placement it reopens the shop on the same kind;
            // otherwise it raises pendingMask bit 21 once, as onBack does.
            if (cancelKey) {

                if (category == 1 && returnScreen == 43) {

                    if (mode != 49 || subPhase == 4) {

                        buildMenu(43);

                        selectedIndex = focus.kind - 14;
                    }
                } else if (category != 3 && (category != 2
                        || !humanTurn) && category != 5 && (pendingMask & (1 << 21)) == 0) {

                    if (!humanTurn) {
                        setOptions(-1, -1, 8, true);
                    }
                    pendingMask += (1 << 21);
                }
                if (category != 5) {
                    consumeInput();
                }
            }

        } else if (screenId == 46) { // paged story text

            // Story: four pages of string 168 appear at ticks 20, 160, 300 and 440, each cleared
            // before the next; fire jumps to tick 600, where prompt string 38 shows. The page
            // index is (stateTicks - 20) / 140, so tick 300 gives page 2.
            bodyPainter.update();

            if (fireKey && stateTicks < 600) {
                consumeInput();
                stateTicks = 600;
            }

            if (stateTicks == 20 || stateTicks == 160 || stateTicks == 300 || stateTicks == 440) {
                String[] pages = wrapText(getString(168), 8000000, 0);
                bodyPainter.setText(pages[(stateTicks - 20) / 140]);
            } else if (stateTicks == 140 || stateTicks == 280 || stateTicks == 420 || stateTicks == 580) {
                bodyPainter.setText("");
            } else if (stateTicks == 600) {
                bodyPainter.setText(getString(38));
                setOptions(1, 2, -1, false);
            }

            // Cancel goes to the faction menu; confirm starts the tutorial map.
            if (stateTicks > 600) {
                if (cancelKey) {
                    pleaseWait = true;
                    setScreen(32);
                } else if (fireKey | okKey | selectKey) {
                    fromLessonMenu = false;
                    mode = 49;
                    pleaseWait = true;
                    setScreen(62);
                }
            }
        } else if (screenId == 50) {
            // Ending: once the text finished, or a key finishes it, stateStep counts up; after 25
            // the main menu returns, and render drops parts by stateStep.
            bodyPainter.update();

            if (bodyPainter.finished) {
                stateStep++;
            } else if (okKey | selectKey | fireKey) {
                consumeInput();
                bodyPainter.finished = true;
                stateStep++;
            }

            if (stateStep > 25) {
                pleaseWait = true;
                setScreen(8);
            }
        } else if (screenId == 32) {
            updateState();

            // Faction confirmed: the campaign (mode 33) starts, with the saved-campaign bit
            // cleared.
            if (animState >= 1000320 && animState < 1001000) {
                pleaseWait = true;
                int bits = values[6];
                if ((bits & 1) != 0) {
                    bits--;
                }
                values[6] = bits;
                mode = 33;
                setScreen(62);
            }

            if (cancelKey) {
                pleaseWait = true;
                setScreen(8);
            }
        } else if (screenId == 43) {
            if (activeIndex == NONE_SELECTED) {
                // Tutorial shop: every 25 ticks the cursor is moved right until item 3, then
                // dialog 43 explains.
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

                if (menuClosing) {
                    if (stepY > screenHeight) {
                        setOptions((mode == 49) ? 102 : 124, 15, -1, false);
                        category = 0;
                        screenId = 44;
                        returnScreen = 44;
                        pictureImage = null;
                        iconImages = null;
                        iconImage = null;
                    }
                } else if (okKey | fireKey | selectKey && animState == 0) {
                    consumeInput();
                    boolean available;

                    // Confirm opens the amount dialog (23) when countOf allows a unit, otherwise
                    // dialog 24.
                    if (available = countOf(selectedIndex) > 0) {
                        selectedAmount = 1;
                    }
                    showDialog(available ? 23 : 24, null, getString(available ? 95 : 98), false);
                } else if (cancelKey) {
                    consumeInput();
                    menuClosing = true;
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

                // Amount dialog: the tutorial steps up to 2 and confirms; confirming creates the
                // unit and starts placement from the castle (category 1 on the map, returnScreen
                // 43), the tutorial picking a random target other than index 0.
                if (activeIndex == 23) {
                    if (mode == 49 && subPhase != 4 && cooldown == 25) {

                        cooldown = 0;

                        if (selectedAmount + 1 <= 2) {
                            keyRight = true;
                        } else if (selectedAmount == 2) {
                            okKey = true;
                        }
                    }
                    if (keyLeft | keyRight) {
                        int step = keyRight ? 1 : -1;
                        consumeInput();
                        if (selectedAmount + step > 0 && selectedAmount
                                + step <= countOf(selectedIndex)) {

                            selectedAmount += step;
                        }
                    }

                    if (cancelKey) {
                        outcome = 0;
                    } else if (fireKey | okKey | selectKey) {
                        outcome = 1;

                        focus = new Unit(selectedIndex + 14, selectedAmount, playerSide);

                        targetTiles = collectTargets(fromTile, true, slots[fromTile]);

                        stateTicks = -1;
                        category = 1;
                        returnScreen = 43;
                        screenId = 44;
                        if (mode == 49 && subPhase != 4) {
                            toTile = targetTiles[random(targetTiles.length - 1) + 1];

                            showDialog(44, null, null, false);
                            outcome = -1;

                            consumeInput();
                        }
                    }
                } else if (activeIndex == 43) {
                    if (okKey | selectKey | fireKey) {
                        consumeInput();
                        selectedAmount = 1;
                        showDialog(23, null, getString(95), false);
                    }
                } else if (okKey | selectKey | fireKey) {
                    outcome = 0;
                }

                if (outcome != -1) {
                    consumeInput();
                    activeIndex = NONE_SELECTED;

                    // After a placement the map caption returns; after a refusal the shop's own.
                    setOptions((outcome == 1) ? ((mode == 49) ? 102 : 124) : 3, 5, -1, false);

                    if (mode == 49 && subPhase != 4) {
                        pendingMask = 0;
                    }
                }
            }
        } else if (screenId == 42) {
            // Confirm effect done, or a key on a shown computer pick: side 0's pick is stored; if
            // side 1 already has a pick that needs no showing both are set, else side 1 chooses
            // next.
            updateState();
            if (animState >= 1000320 && (mode != 33 || !locked[choosingSide])
                    || (okKey || fireKey || selectKey) && mode == 33
                    && locked[choosingSide]) {

                consumeInput();

                boolean bothChosen = false;

                if (choosingSide == 0) {

                    chosen[0] = (byte) ids[selectedIndex];

                    if (chosen[1] != -1 && (!locked[1] || candidates[1].itemIds.length == 1)) {
                        bothChosen = true;
                    } else {
                        choosingSide++;

                        if (mode == 33) {

                            buildMenu(42);
                        } else {
                            animState = 0;

                            setOptions(3, 5, -1, false);
                        }
                    }
                } else {
                    chosen[1] = (byte) ids[selectedIndex];
                    bothChosen = true;
                }

                // Builds both moves and fills the two panel slots, human side in slot 0, then
                // loads the panel.
                if (bothChosen) {
                    for (int k = 0; k < 2; k++) {
                        moves[k] = createMove(chosen[k], chosen[((k + 1) & 1)],
                                k == 0, locked[k]);

                        int slotIdx = ((k == 0) ^ locked[0]) ? 0 : 1;

                        if (chosen[k] < 6) {
                            frames[slotIdx + 27] = loadImage("A" + chosen[k]);
                        } else {
                            frames[slotIdx + 27] = null;
                            fighterIds[slotIdx] = chosen[k];
                        }
                    }
                    setScreen(64);
                }
            } else if (cancelKey && mode == 35) {
                pleaseWait = true;
                setScreen(35);
                selectedRow = 7;
            }
        } else if (screenId == 8) { // main menu
            updateScroll();

            // Main menu rows act by the ids that setScreen(8) assigned.
            if (fireKey || okKey || selectKey) {
                consumeInput();
                pleaseWait = true;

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
                    showMessage(getString(170), getString(1), getString(2), expertMode ? 67 : 66, screenId, false);
                    break;

                // New game: expert mode goes straight to the tutorial map; otherwise the first
                // time sets bit 1 of values[6] and shows the story, and with a saved game a
                // warning (string 169) comes first.
                case 33: {
                    mode = expertMode ? 49 : 33;

                    if (expertMode) {
                        fromLessonMenu = false;
                        setScreen(62);
                        break;
                    }

                    int bits = values[6];
                    if ((bits & 2) == 0) {
                        bits += 2;
                        values[6] = bits;
                        saveValues();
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
                        pleaseWait = true;
                        mode = 8;

                        setScreen(67);
                        break;
                    }
                    showMessage(getString(180), getString(1), getString(2), 65, 8, false);
                    break;
                }
            }
        } else if (screenId == 9) { // options
            updateScroll();

            if (cancelKey) {
                pleaseWait = true;
                saveValues();
                index = 9;
                setScreen(8);
            } else if (fireKey || okKey || selectKey) {
                selectKey = false;
                okKey = false;
                fireKey = false;
                switch (ids[selectedRow]) {

                case 6: {
                    if (!soundEnabled) {
                        soundEnabled = true;
                        playMusic(0);
                    } else {
                        stopMusic();
                        soundEnabled = false;
                    }

                    setItem(selectedRow, getString(10) + ": "
                            + getString(soundEnabled ? 11 : 12));
                }
                break;

                case 73: {
                    hintsOn = !hintsOn;

                    setItem(selectedRow, getString(43) + ": "
                            + getString(hintsOn ? 16 : 12));

                    // Hints are bit 30 of values[8]; the other 30 bits are kept.
                    values[8] = (values[8] & 1073741823)
                            + (hintsOn ? 1073741824 : 0);
                }
                break;
                }
            }
        } else if (screenId == 13) {
            screenText.update();

            if (cancelKey) {
                pleaseWait = true;
                index = screenId;
                setScreen(8);
            }
        } else if (screenId == 49) {
            updateScroll();

            if (cancelKey) {
                pleaseWait = true;
                index = 49;
                setScreen(8);
            } else if (fireKey || okKey || selectKey) {
                pleaseWait = true;
                fromLessonMenu = true;

                if (selectedRow == 0) {
                    setScreen(62);
                } else {

                    sideControl = new byte[4];

                    for (int i = 0; i < 4; i++) {
                        sideControl[i] = 1;
                    }

                    factions = new byte[4];

                    playerSide = 1;
                    humanTurn = true;
                    count = 40 + selectedRow * 10;

                    switchTo(31 + count / 10);
                }
            }
        }

        // The help list and pages run either as real screens from the main menu (returnScreen 8)
        // or in place over the pause menu, rebuilt by showScreen.
        if (screenId == 14) {

            updateScroll();

            if (cancelKey) {
                if (returnScreen == 8) {
                    pleaseWait = true;

                    index = screenId;
                    setScreen(8);
                } else {
                    consumeInput();

                    onEnter();

                    selectedRow = items.length - 2;
                }
            } else if (fireKey || okKey || selectKey) {
                index = 0;

                if (returnScreen == 8) {
                    pleaseWait = true;
                    setScreen(selectedRow + 70);
                } else {
                    consumeInput();
                    showScreen(selectedRow + 70);
                }
            }
        } else if (screenId >= 70 && screenId <= 76) {
            screenText.update();

            if (cancelKey) {

                screenText.lastText = null;

                index = screenId - 70;

                if (returnScreen == 8) {
                    pleaseWait = true;
                    setScreen(14);
                } else {
                    consumeInput();

                    iconImage = (returnScreen == 11) ? frames[29] : null;

                    showScreen(14);
                }
            }
        } else if (screenId == 67) {
            screenText.update();

            // Trial page: leaves after 250 ticks unless entered from the menu; fire opens the
            // purchase URL when one exists.
            if (cancelKey || mode != 8 && stateTicks > 250) {
                index = 65;
                pleaseWait = true;

                setScreen(mode == 8 ? 8 : 66);
            } else if (fireKey) {
                consumeInput();
                if (hasPurchaseUrl()) {
                    setScreen(65);
                }
            }
        } else if (screenId == 66) {
            screenText.update();

            // Exit screen: ignores input for 50 ticks in expert mode, exits on cancel with a
            // purchase URL or after 50 or 125 ticks, and fire opens the URL.
            if (expertMode && stateTicks <= 50) {
                return;
            }
            if (cancelKey && hasPurchaseUrl() || stateTicks > (expertMode
                    ? 50 : 125)) {
                exitGame();
                return;
            }

            if (fireKey) {
                consumeInput();

                if (hasPurchaseUrl()) {
                    setScreen(65);
                }
            }
        } else if (screenId == 30) { // message screen
            screenText.update();

            // Message screen: cancel reloads or returns to backScreen; accept 51 restarts the
            // result screen with a preset panel choice (2 for a fight, 3 for harvest, else 0).
            if (cancelKey && backScreen != -1) {
                if (reloadOnBack) {
                    pleaseWait = true;
                    setScreen(backScreen);
                } else {
                    setOptions(savedCaptionId, savedBottomTextId, savedCenterTextId, savedShowBar);
                    screenId = backScreen;
                    consumeInput();
                }
            } else if (fireKey && acceptScreen != -1) {

                if (acceptScreen == 51) {

                    panel.progress = 0;
                    panel.choice = (candidates != null) ? 2 : ((gameMode == 5) ? 3 : 0);
                    stateTicks = 0;
                    screenId = 51;
                } else {
                    pleaseWait = true;
                    setScreen(acceptScreen);
                }
            }
        }
    }

  /////////////////////////

  private void drawOverlay(Graphics g, String label)
    {
      ///// DRAW BACKGROUND:
      if ((screenId != 19) &&
          ((screenId != 14) || (returnScreen == 8)))
        {
          // Screens get a plain background, except the pause menu and the help list opened from
          // it, which draw over the game.
          g.setColor(1118220);
          g.fillRect(0, 0, screenWidth, screenHeight);
        }
      if ((headerImage != null) && (returnScreen != 44))
        {
          g.drawImage(headerImage,
                      (screenWidth - headerImage.getWidth()) >> 1, 0,
                      20);
          // The picture sits just above the bar, one text line higher.
          if (showPicture &&
              (pictureImage != null) &&
              (screenId != 30))
            g.drawImage(pictureImage, 
                        (screenWidth - pictureImage.getWidth()) >> 1,
                        screenHeight - pictureImage.getHeight() - barHeight - lineHeight - 6,
                        20);
        }

      ///////// DRAW PROVIDED TEXT (IF ANY):
      if (label != "")
        drawScrollingText(g, (hudTop - lineHeight) >> 1,  label, 12, 0);
    }

  /////////////////////////

  private void drawWrappedTiles()
    {
      // The buffer is a wrapping window on the map, split at (w, h) into four rectangles; only
      // strips exposed since the last call are redrawn by comparing w and h with wrapX and wrapY,
      // and a change on both axes or a jump over 48 pixels forces a full redraw. Tile width 176
      // and panX 200 give originX 176 and w 152.
      int tileWidth = backgroundImage.getWidth();
      int tileHeight = backgroundImage.getHeight();
      int originX = (panX / tileWidth) * tileWidth; // start draw pos
      int originY = (panY / tileHeight) * tileHeight;
      int w = tileWidth - (panX % tileWidth); // width of 1st rect
      int h = tileHeight - (panY % tileHeight); // height of 1st rect

      // 1000000 marks the buffer as needing a full redraw
      if ((wrapX != 1000000) && (((wrapX != w) && (wrapY != h))
          || (Math.abs(wrapX - w) > 48) || (Math.abs(wrapY - h) > 48)))
        wrapX = 1000000;
      boolean shiftedX = (wrapX == 1000000) || (wrapX == w);
      boolean shiftedY = (wrapX == 1000000) || (wrapY == h);
      if ((wrapX == 1000000) || (w > wrapX) || (h > wrapY))
        drawTileRegion(backgroundBuffer, originX, originY, 
                shiftedX ? 0 : wrapX, 
                shiftedY ? 0 : wrapY, 
                w, h);
      if ((wrapX == 1000000) || (w < wrapX) || (h > wrapY))
        drawTileRegion(backgroundBuffer, originX + tileWidth, originY,
                w, shiftedY ? 0 : wrapY,
                shiftedX ? tileWidth : wrapX, h);
      if ((wrapX == 1000000) || (w > wrapX) || (h < wrapY))
        drawTileRegion(backgroundBuffer, originX, originY + tileHeight, 
                shiftedX ? 0 : wrapX,
                h, 
                w, shiftedY ? tileHeight : wrapY);
      if ((wrapX == 1000000) || (w < wrapX) || (h < wrapY))
        drawTileRegion(backgroundBuffer, originX + tileWidth, originY + tileHeight,
                w, h, 
                shiftedX ? tileWidth : wrapX,
                shiftedY ? tileHeight : wrapY);
      // Kept so the next call knows which strips are new.
      wrapX = w;
      wrapY = h;
    }

  private void drawTileRegion(Graphics g, int originX, int originY, 
              int mX1, int mY1, int mX2, int mY2)
    {
      // NOTE: mX1 and mY1 are the top left corner, of the new stamp being drawn
      // NOTE: mX2 and mY2 are the bottom right corner, of the new stamp being drawn
      g.setClip(mX1, mY1, mX2 - mX1, mY2 - mY1);
      // Fills the rectangle with a base colour, then draws every cell whose bounding box is on
      // screen, first in a colour computed from its index and, when owned, again in the owner's
      // faction colour.
      g.setColor(255);
      g.fillRect(mX1, mY1, mX2 - mX1, mY2 - mY1);
  
      mapRegions.setRegion(g, mX1, mY1, mX2, mY2);

      for (int c = 0; c < 41; c++)
        {
          /// RENDER TILE:

          if (
              (offsetX + minX[c] <= screenWidth) &&
              (offsetY + minY[c] <= screenHeight) &&
              (offsetX + maxX[c] >= 0) && (offsetY + maxY[c] >= 0))
            {
                mapRegions.drawSprite(g, 
                        -panX + offsetX + originX,
                        -panY + offsetY + originY,
                        c + 1, 37405456 + (c*c * 3 + c/3 & 63) - ((c*c*c*c*c * 11 + c*c/3 & 63) << 8) + ((c*c*c * 5 - c*7 & 63) << 16));
    
              /// RENDER OWNER COLOUR (IF ANY):
              
              if (occupied[c] != -1)
                mapRegions.drawSprite(g,
                        -panX + offsetX + originX,
                        -panY + offsetY + originY,
                        c + 1, factionColors[factions[occupied[c]]]);
            }
        }
    }

  /////////////////////////

  private void drawMapContents(Graphics g, int mapTop, int clipY)
    {

      ///// RENDER PLAYFIELD BACKGROUND:

      int w = backgroundImage.getWidth();
      int h = backgroundImage.getHeight();


      // Blits the buffer in four pieces split at the pan remainders so the wrapped content lines
      // up; each piece is drawn only when clipTo returns false.
      int offX = Math.abs(panX % w);
      int offY = Math.abs(panY % h);

      /// RENDER TILES:

      if (!clipTo(g, offX, mapTop + offY,
                  w - offX, h - offY, clipY, null))
        g.drawImage(backgroundImage, offX, mapTop + offY, 20);

      if (!clipTo(g, 0, mapTop + offY,
                  offX, h - offY, clipY, null))
        g.drawImage(backgroundImage, -w + offX, mapTop + offY, 20);

      if (!clipTo(g, offX, mapTop,
                  w - offX, offY, clipY, null))
        g.drawImage(backgroundImage, offX, -h + offY + mapTop, 20);
      
      if (!clipTo(g, 0, mapTop,
                  offX, offY, clipY, null))
        g.drawImage(backgroundImage,-w + offX, -h + offY + mapTop, 20);


      int drawTop = mapTop + offsetY;

      // On the map the region under the cursor blinks when no unit is hovered (white on own
      // cells), and during target choice the target cells blink, the one under the cursor slower
      // and in the player's colour.
      if (screenId == 44)
        {
          /// RENDER TARGETING CROSSHAIR:

          if ((category == 0) &&
              humanTurn && (focusTile == -1) && (focusRegion != -1) && ((stateTicks & 7) > 3) &&
              (offsetX + minX[focusRegion] <= screenWidth) &&
              (offsetY + minY[focusRegion] <= screenHeight) &&
              (offsetX + maxX[focusRegion] >= 0) && (offsetY + maxY[focusRegion] >= 0) &&
              (!clipTo(g, 0,0, screenWidth,screenHeight, clipY, mapRegions)))
            mapRegions.drawSprite(g, offsetX,offsetY, focusRegion + 1,
                    (occupied[focusRegion] != playerSide) ?
                    9474192 : 16777215);

          /// RENDER HIGHLIGHTED TILES (IF ANY):

          if (((category == 1) ||
               ((category == 5) && (prevCategory == 1))) && humanTurn
              || ((mode == 49) && (count == 0)))
            for (int c = 0; c < targetTiles.length; c++)
              if (targetTiles[c] < 41)
                {
                  // Mask 15 shows for 8 of every 16 ticks, mask 7 for 4 of every 8.
                  int mask = (targetTiles[c] == focusRegion) ? 15 : 7;

                  if (((stateTicks & mask) > (mask >> 1)) &&
                      (offsetX + minX[targetTiles[c]] <= screenWidth) &&
                      (offsetY + minY[targetTiles[c]] <= screenHeight) &&
                      (offsetX + maxX[targetTiles[c]] >= 0) && (offsetY + maxY[targetTiles[c]] >= 0) &&
                      (!clipTo(g, 0,0,screenWidth,screenHeight, clipY, mapRegions)))
                    {
                      mapRegions.drawSprite(g, offsetX,drawTop, targetTiles[c] + 1,
                             (mask != 15) ?
                             16777215 : factionColors[factions[playerSide]]);
                      if (mask == 15)
                        mapRegions.drawSprite(g, offsetX,drawTop, targetTiles[c] + 1,
                                16777216 + factionColors[factions[playerSide]]);
                    }
                }
        }

      ///// RENDER PLAYFIELD OBJECTS:

      int flagW = flagsImage.getWidth() / 6;
      int flagH = flagsImage.getHeight();
      Unit scanUnit;
      // Objects and units are drawn from cell 40 down to 0, then the unit in transit (c == -1), so
      // it appears on top.
      for (int c = 40; c >= -1; c--)
        {

          /// RENDER MAP OBJECT (IF ANY):

          if ((c > -1) && (types[c] != -1))
            {
              byte type = types[c];
              int tileWidth = objectSprites.widthOf(type),
                  tileHeight = objectSprites.heightOf(type);
              int tileX = offsetX + posX[c] - (tileWidth >> 1);
              int tileY = drawTop + posY[c] - tileHeight;
              if (!clipTo(g, tileX, tileY,
                          tileWidth, tileHeight, clipY, objectSprites))
                objectSprites.drawSprite(g, tileX, tileY, type, 0);
            }

          if (c != -1) // (c == -1: the unit being moved)
            scanUnit = slots[c];
          else if ((category == 2) || (category == 3))
            {
              if ((activeIndex == 25) || (activeIndex == 26))
                break; // (only sometimes)
              scanUnit = focus;
            }
          else
            break;

          /// RENDER ENTITY (IF ANY):

          if (scanUnit != null)
            {
              int spriteWidth = unitSprites.widthOf(scanUnit.kind - 6);
              int spriteHeight = unitSprites.heightOf(scanUnit.kind - 6);
              int spriteX = offsetX - (spriteWidth >> 1);
              int spriteY = drawTop - spriteHeight;
              // Kinds 14, 24 and 9 bob by a wave offset phased by animTime, kind, owner and cell.
              if ((scanUnit.kind == 14) || (scanUnit.kind == 24) ||
                  (scanUnit.kind == 9))
                spriteY += (wave((animTime + (scanUnit.kind << 3) +
                                 ((scanUnit.owner + 2) << 4) + ((c + 1) << 5)) << 2) >> 7) - 2;
              int unitX,unitY;
              if (c > -1)
                {
                  unitX = spriteX + posX[c];
                  unitY = spriteY + posY[c];
                }
              else
                {
                  unitX = spriteX + (animX >> 8);
                  unitY = spriteY + (animY >> 8);
                }


              ///// PREPARE AND RENDER HEALTH BANNER:

              boolean blinkHidden = ((screenId == 44) && ((stateTicks & 7) > 4) &&
                                      (focusTile != -1) && (c == focusTile) && (slots[focusTile].owner == playerSide) && (slots[focusTile].rest == 0) &&
                                      (category == 0) && humanTurn);

              // The ready own unit under the cursor blinks off, flag included.
              if ((scanUnit.owner != -1) && (scanUnit.owner < 4)
                  && (!blinkHidden))
                {
                  // The flag strip holds six faction frames; it is drawn shifted by faction and
                  // clipped to one frame, offset per unit kind.
                  int dX = unitX - (((scanUnit.kind != 7) && (scanUnit.kind != 19)) ?
                    flagW >> ((scanUnit.kind == 10) ? 2 : 1) : 0);
                  int dY = unitY + spriteHeight - 3 * (flagH >> 1) + ((scanUnit.kind == 19) ? 3 : 0);
                  if (!clipTo(g, dX, dY,
                              flagW, flagH, clipY, null))
                    {
                      g.drawImage(flagsImage,
                                  dX - (factions[scanUnit.owner] * flagW),
                                  dY, 20);
                      if ((humanTurn && ((category == 1) || (c == focusTile))) ||
                          (c == -1))
                        {
                          // Health shows hp / 34 + 1 dots: hp 20 gives one red dot, 50 two yellow,
                          // 80 three green; shown during target choice, for the hovered unit on a
                          // human turn, and for the moving unit.
                          int dots = (scanUnit.hp / 34) + 1;
                          int barX = dX + (flagW - 4);
                          dY++;
                          g.setColor(0);
                          g.fillRect(barX, dY, 3, 3*dots);
                          barX++;
                          dY++;
                          g.setColor((dots == 1) ? 16711680 : 
                                     ((dots == 2) ? 16776960 : 65280));
                          for (byte c2 = 0; c2 < dots; c2++)
                            {
                              g.fillRect(barX, dY, 1, 1);
                              dY += 3;
                            }
                        }
                    }
                }


              ///// DRAW ENTITY ITSELF:

              if ((!blinkHidden) && (!clipTo(g, unitX, unitY, spriteWidth, spriteHeight, clipY, unitSprites)))
                {
                  unitSprites.drawSprite(g, unitX, unitY, scanUnit.kind - 6, 0);
                  /// PRINT STACK SIZE:

                  if (scanUnit.totalHeads > 1)
                    drawText(g, 
                        Integer.toString(scanUnit.totalHeads),
                        unitX + spriteWidth - 6, unitY + spriteHeight - 6,
                        0, 8, 0, 0);
                }
            }
        }
    }

  /////////////////////////

  /** Adds base * num / den gold to side (none below 0) and makes the gold blink. */

  public final void addGold(int side, int base, int num, int den)
    {
      // num / den scales base: addGold(s, 1000, -1, 5) removes 200.
      gold[side] += base * num / den;
      if (gold[side] < 0)
        gold[side] = 0;
      // Starts a 24-tick gold blink; the action flags follow the new total on a human turn.
      blinkTimer = 24;
      if (humanTurn)
        updateActionFlags();
    }

  //////////////////////////////


  /** Opens dialog dialogId with its title and message; yesNo gives it the Yes/No options. */

  public final void showDialog(int dialogId, String title, String msg, boolean yesNo)
    {
        iconIsSprite = false;

      ///// CLEAR OLD CONTENTS:

      if (screenId != 43)
        subjectIcon = null;

      activeIndex = dialogId;


      // Contents are laid out only when visible: on a human turn, on the panel screen, or for
      // dialogs 20, 27, 111 and 200; a computer turn only records the id and category.
      if ((screenId == 11)
          || (activeIndex == 200) || humanTurn
          || (activeIndex == 20) || (activeIndex == 27)
          || (activeIndex == 111))
        {
          /////// SET LABEL AND MESSAGE:

          if ((mode == 49) && (screenId != 11) &&
              (activeIndex >= 31) && (activeIndex < 100))
            {
              // Lesson dialog ids are 31 + count + subPhase: id 53 gives subPhase 2 and count 20,
              // so the title is page 2 of string 141 and the text joins strings 157 and 144.
              cooldown = 0;
              subPhase = (activeIndex - 31) % 10;
              count = activeIndex - 31 - subPhase;
              labelText =
                wrapText(getString(141), 8000000, 0)[count / 10];
              if (subPhase == 4)
                msg = new StringBuffer()
                  .append(getString(148))
                  .append(":\\N")
                  .append(getString(150+(count / 10)))
                  .append((count > 10) ? 
                          new StringBuffer()
                          .append("\\N\\N")
                          .append(getString(149))
                          .toString() : "")
                  .toString();
              else if (subPhase == 5)
                msg = getString(140);
              else
                msg = new StringBuffer()
                  .append(getString(157))
                  .append("\\N")
                  .append(getString(142+subPhase))
                  .toString();
            }
          else
            labelText = title;

          /// LOAD ICON (IF SHOWN ON THIS SCREEN):
          if ((screenId == 44) || (screenId == 11))
            subjectIcon = loadIcon(dialogId);


          ///////// MEASURE ICON:

          int offset = 2;
          // The text starts below the title and icon: a sprite icon takes its frame height + 6, an
          // image strip one of its 7 or 6 frames, plus 3 pixels of spacing.
          if (screenId != 43)
            {
              if (iconIsSprite)
                {
                  int spriteId = (dialogId == 12 || dialogId == 2) ?
                                                 ((dialogId == 12) ? 9 : 23) : dialogId;
                  if (dialogId == 24) spriteId = 101;
                  offset = ((spriteId >= 100) ? objectSprites : unitSprites)
                    .heightOf(spriteId - ((spriteId >= 100) ? 100 : 6))	+ 6;
                }
              else if (subjectIcon != null)
                offset = 2 + subjectIcon.getHeight() / (
                          ((dialogId <= -10) ? 7 :
                          ((dialogId >= 9) &&
                           (dialogId <= 11) ? 6 : 1)));

              if (offset != 2)
                offset += 3;
            }
          
          /// TEXT OFFSET:

          offset += 2 + ((labelText != null) ? lineHeight : 0)
            + ((mode == 49) && ((activeIndex >= 31) && (activeIndex < 100) ||
                                                    (activeIndex <= -10)) ?
               lineHeight + 2 : 0);

          // Ordinary dialogs take the middle three fifths of the screen; the shop, the story and
          // the amount dialog keep the banner already laid out.
          if ((screenId != 43) && (dialogId != 200) && (dialogId != 23))
            {
              bannerTop = (screenHeight / 5);
              bannerHeight = (screenHeight - (bannerTop << 1));
            }
          /// STYLE TEXT:
          bodyPainter.layoutText(msg, 4, bannerTop + offset, screenWidth - 8, bannerHeight - offset -
                      (((screenId == 11) && (panel.icon != null)) ?
                                (panel.frameHeights[32] + 4) : 0) -
                      ((dialogId == 23) ? lineHeight + 5 : 0), 
                      8, 0, 1, 0);


          ///////// SET OPTIONS:

          setOptions(yesNo ? 1 : ((dialogId == 200) ? 102 : 3),
                     yesNo ? 2 : 
                     ((screenId == 11) && (dialogId != -70)) ? 15 : ((dialogId == 23) ? 5 : -1),
                     -1, false);
        }

      ///////// REMEMBER PREVIOUS STATE:

      if ((screenId == 44) && (category != 4))
        {
          // On the map the dialog becomes category 3; the interrupted category is kept to return
          // to, except a dialog or, in lessons, anything but target choice, which return to idle.
          prevCategory = ((category != 3) &&
                       ((mode != 49) || (category == 1))) ? 
            category : 0;
          category = 3;
        }
    }

  /////////////////////////////////
  

  private Image loadIcon(int iconId)
    {
      // Picks the picture for a dialog or event id and sets iconIsSprite when the id must come
      // from a sprite sheet: ids 12 and 2, or an id of 100 or more without an image. Id 0 and
      // castle capture show a faction picture, -10 to -15 the "BS" strip and 9 to 11 the "R"
      // strip.
      iconIsSprite = false;
      Image skin;
      if ((iconId <= -10) && (iconId > -16))
        skin = loadImage("BS");
      else if ((iconId >= 9) && (iconId <= 11))
        skin = loadImage("R");
      else
        {
          String folder = "E";
          if (((iconId == 111) && (activeIndex != NONE_SELECTED)) || (iconId == 0))
            {
              folder = "A";
              iconId = ((iconId == 0) ?
                        playerSide : occupied[toTile]);
              iconId = factions[iconId];
            }
          else if ((iconId == 12) || (iconId == 2))
            iconIsSprite = true;
          else if (iconId == 24)
            iconId = 101;
          skin = loadImage(new StringBuffer().append(folder).append(iconId).toString());
          if ((skin == null) && (iconId >= 100))
                {
                    iconIsSprite = true;
                }

        }
      return skin;
    }

  /////////////////////////////

  /** Renders the built-in screen elements to the canvas. */

  public final void paintScreen(Graphics g)
    {

      ///////// DRAW BACKGROUND:

      if ((screenId != 43) &&
          (activeIndex != 200) && (activeIndex != 23))
        {
          // The dialog background covers only the banner area; the shop and amount dialogs draw
          // over their own screen instead.
          g.setClip(0, bannerTop, screenWidth, bannerHeight);
          g.setColor(1118220);
          g.fillRect(0, 0, screenWidth, screenHeight);
        }


      ///////// DRAW ANY TITLE (IF ANY):

      int top = bannerTop + 2;
      if (labelText != null)
        {
          // Lesson dialogs have two title lines: string 139 with the lesson number, then the page
          // title.
          boolean lessonTitle = (mode == 49) && (((activeIndex >= 31) && (activeIndex < 100)) || (activeIndex <= -10));

          /// DRAW ONTOP CAPTION TEXT:

          drawScrollingText(g, top, lessonTitle ? (getString(139) + " " + ((count / 10) + 1) + ".") :
                             labelText, 12, 0);
          top += lineHeight;

          if (lessonTitle)
            {
              /// RENDER BOTTOM CAPTION TEXT:

              drawScrollingText(g, top + 1, labelText, 12, 0);
              top += lineHeight + 2;
            }
        }

      ///// DRAW ICON:
      if (((subjectIcon != null) || iconIsSprite) && (screenId != 43))
        {
          int width = 0, height=0, frame=0;
          ClipRegion sprites = null;
          if (iconIsSprite)
            {
                int spriteId = activeIndex;
                if ((activeIndex == 12) || (activeIndex == 2))
                  spriteId = (activeIndex == 12) ? 9 : 23;
                if (activeIndex == 24)
                  spriteId = 101;

                sprites = (spriteId >= 100)
                                 ? objectSprites : unitSprites;
                frame = spriteId - ((spriteId >= 100) ? 100 : 6);
                width = sprites.widthOf(frame);
                height = sprites.heightOf(frame);
            }
          else
            {
              width = subjectIcon.getWidth();
              height = subjectIcon.getHeight();

              // Strip icons stack frames vertically; a frame is shown by drawing the image shifted
              // up by frame × height inside a one-frame clip.
              if (activeIndex <= -10)
                {
                  height = height / 7;
                  frame = -10-activeIndex;
                }
              else if (activeIndex >= 9 && (activeIndex <= 11))
                {
                  height = height / 6;
                  frame = (activeIndex-9);
                }
            }
          if (iconIsSprite) { width += 2; height += 2; }
          // The icon is centred between the title and the start of the text.
          int y = top +
            ((bodyPainter.measure(true) - top - height) >> 1);
          int x = (screenWidth - width) >> 1;
          g.setClip(x, y, width, height);
          g.setColor(5636360);
          g.fillRect(x, y, width, height);
          if (iconIsSprite)
            {
              sprites.setRegion(g, x, y, x+width, y+height);
              sprites.drawSprite(g, x+1, y+1, frame, 0);
            }
          else g.drawImage(subjectIcon, x, y-(height*frame), 20);
          g.setClip(0, 0, screenWidth, screenHeight);
          g.setColor((activeIndex == 0) ?
                     factionColors[factions[playerSide]] : 7366912);
          g.drawRect(x-1, y-1, width+1, height+1);

          // Events 22 and 15, and 19 while its failure flag is set, get a red cross over the icon.
          if ((activeIndex == 22) || (activeIndex == 15))
            {
              g.setColor(16711680);
              g.drawLine(x, y, x+width-1, y+height-1);
              g.drawLine(x, y+height-1, x+width-1, y);
            }
          else if (activeIndex == 19)
            {
              if ((values[12] & 
                   (1 << (26 + playerSide))) != 0)
                {
                  g.setColor(16711680);
                  g.drawLine(x, y, x+width-1, y+height-1);
                  g.drawLine(x, y+height-1, x+width-1, y);
                }
            }
        }

      drawFrame(g, -10000,
              bannerTop, bannerTop + bannerHeight);
      bodyPainter.paint(g);
    }

   // Paints the screen in layers: the map or panel background, the screen's own contents, then the bottom caption bar.
   public final void render(Graphics graphics) {
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // The panel paints itself on screen 11 and under its own pause menu or help list; the map is
      // drawn for screen 44 and for the pause menu or help opened over it.
      if (GameScreen.screenId != 11 && (GameScreen.screenId != 19 && GameScreen.screenId != 14 || GameScreen.returnScreen != 11)) {
         if (GameScreen.screenId == 44
            || (GameScreen.screenId == 19 || GameScreen.screenId == 14) && GameScreen.returnScreen == 44) {
            int y = 0;
            int clipY = 0;
            boolean drawMapLater = true;
            // Details slide in: the map moves down 16 pixels per tick (stateTicks << 4), at most
            // far enough to keep the cursor below the panel; once past the banner bottom the map
            // is drawn first and clipped under the panel.
            if (GameScreen.category == 4) {
               int bannerBottom = this.bannerTop + this.bannerHeight;
               y = clipY = GameScreen.stateTicks << 4;
               if (clipY > bannerBottom) {
                  clipY = bannerBottom;
                  drawMapLater = false;
               }

               int maxMapY = GameScreen.screenHeight - (GameScreen.screenHeight - bannerBottom >> 1) - this.centerY;
               if (y > maxMapY) {
                  y = maxMapY;
               }

               if (y < 0) {
                  y = 0;
               } else if (y > clipY) {
                  y = clipY;
               }

               if (!drawMapLater) {
                  this.drawMapContents(graphics, y, clipY);
               }

               graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               graphics.setColor(3937036);
               graphics.fillRect(0, 0, GameScreen.screenWidth, this.bannerTop + this.bannerHeight);
               this.paintTiles(graphics);
               this.drawFrame(graphics, -10000, this.bannerTop, -10000);
            }

            if (drawMapLater) {
               this.drawMapContents(graphics, y, clipY);
            }

            // Mini map in free scroll: cells are scaled in 8.8 fixed point to fit the screen minus
            // the margin; (176 - 5) × 256 / 400 = 109 draws a 400-pixel map 170 pixels wide.
            // Castles blink as dots and a rectangle marks the visible area.
            if (GameScreen.category == 5) {
               int mapW = this.mapWidth;
               int mapH = this.mapHeight;
               int scale = ((GameScreen.screenWidth - GameScreen.spacing) << 8) / mapW;
               int scaleY = ((GameScreen.screenHeight - GameScreen.spacing) << 8) / mapH;
               if (scaleY < scale) {
                  scale = scaleY;
               }

               int scaledW = mapW * scale >> 8;
               int scaledH = mapH * scale >> 8;
               int left = GameScreen.screenWidth - scaledW >> 1;
               int top = GameScreen.screenHeight - scaledH >> 1;
               this.mapRegions.setRegion(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

               for (int cell = 0; cell < 41; cell++) {
                  // Each cell's scale is set only for its own draw and then restored to 256 (1.0).
                  this.mapRegions.scales[cell + 1] = scale;
                  int color = this.occupied[cell] == -1 ? 10799168 : factionColors[this.factions[this.occupied[cell]]];
                  this.mapRegions.drawSprite(graphics, left, top, cell + 1, 16777216 + color);
                  this.mapRegions.scales[cell + 1] = 256;
                  if (this.types[cell] == 11 && (GameScreen.stateTicks & 7) < 4) {
                     graphics.setColor(16777215);
                     graphics.fillRect(left + (this.posX[cell] * scale >> 8) - 1,
                        top + (this.posY[cell] * scale >> 8) - (GameScreen.screenHeight >> 6) - 1, 3, 3);
                  }
               }

               int viewWidth = (GameScreen.screenWidth * scale >> 8) - 1;
               int viewHeight = (GameScreen.screenHeight * scale >> 8) - 1;
               int viewX = left - (this.offsetX * scale >> 8);
               int viewY = top - (this.offsetY * scale >> 8);
               graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               graphics.setColor(factionColors[this.factions[GameScreen.playerSide]]);
               graphics.drawRect(viewX, viewY, viewWidth, viewHeight);
            }

            int bannerEdge = -10000;
            // Dialogs are painted over the map only under the same condition showDialog uses to
            // lay them out.
            if (GameScreen.category == 3
               && (GameScreen.humanTurn
                  || GameScreen.activeIndex == 20
                  || GameScreen.activeIndex == 27
                  || GameScreen.activeIndex == 111)) {
               this.paintScreen(graphics);
            } else if (GameScreen.category == 4) {
               bannerEdge = this.bannerTop + this.bannerHeight;
               if (clipY != bannerEdge) {
                  bannerEdge = -10000;
               }
            }

            this.drawFrame(graphics, GameScreen.screenWidth >> 1, -10000, bannerEdge);
            if (GameScreen.screenId == 44 && GameScreen.category != 4) {
               if (GameScreen.mode == 49) {
                  String hint = this.getString(this.subPhase >= 4 ? 139 : 158);
                  if ((GameScreen.stateTicks & 7) < 4 || this.subPhase >= 4) {
                     this.drawText(
                        graphics, hint, GameScreen.screenWidth - this.textWidth(hint, 0) >> 1, 5, 0, 0, 0, 0
                     );
                  }
               } else {
                  // HUD: the side's flag, the turn number (string 96), a marker sprite while the
                  // forced-event timer or flag is active, and the gold total, which blinks after a
                  // change on a human turn.
                  int iconW = this.flagsImage.getWidth() / 6;
                  String label = this.getString(96) + " " + GameScreen.count;
                  int iconX = 4;
                  graphics.setClip(iconX, 4, iconW, this.flagsImage.getHeight());
                  graphics.drawImage(this.flagsImage, 4 - this.factions[GameScreen.playerSide] * iconW, 4, 20);
                  if ((this.values[14] >> (GameScreen.playerSide << 3) & 255) > 0
                     || (this.values[12] & 1 << 10 + GameScreen.playerSide) != 0) {
                     int markX = iconX + (4 + this.textWidth(label, 0) + iconW);
                     int markY = 4 + (this.flagsImage.getHeight() - this.unitSprites.heightOf(19) >> 1);
                     this.unitSprites.setRegion(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                     this.unitSprites.drawSprite(graphics, markX, markY, 19, 0);
                  }

                  int iconY = 4 + (this.flagsImage.getHeight() - GameScreen.lineHeight >> 1);
                  this.drawText(graphics, label, iconX + iconW + 2, iconY, 0, 0, 0, 0);
                  int symbolSize = this.overlayImage.getWidth();
                  int symbolX = GameScreen.screenWidth - iconX - symbolSize;
                  String total = String.valueOf(this.gold[GameScreen.playerSide]);
                  if (!GameScreen.humanTurn || this.blinkTimer <= 0 || (this.blinkTimer & 7) > 3) {
                     this.drawText(graphics, total, symbolX - 2 - this.textWidth(total, 0), iconY, 0, 0, 0, 0);
                  }

                  int iconTop = iconY + (GameScreen.lineHeight - symbolSize >> 1);
                  graphics.setClip(symbolX, iconTop, symbolSize, symbolSize);
                  // The symbol next to the gold is frame 6 of the overlay strip.
                  graphics.drawImage(this.overlayImage, symbolX, iconTop - symbolSize * 6, 20);
               }
            }

            // The cursor is hidden while events are pending.
            if (GameScreen.category <= 1 && GameScreen.screenId == 44 && GameScreen.humanTurn && this.pendingMask == 0) {
               graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               graphics.drawImage(this.mapCursorImage, this.centerX - 2, this.centerY - 2, 20);
            }
         }
      } else {
         this.panel.paint(graphics);
      }

      // Non-panel screens: each group paints its own layout; the bar texts follow at the end.
      if (GameScreen.screenId != 19 && (GameScreen.screenId != 14 || GameScreen.returnScreen == 8)) {
         if (GameScreen.screenId != 1 && GameScreen.screenId != 64 && GameScreen.screenId != 62) {
            if (GameScreen.screenId != 3 && GameScreen.screenId != 4) {
               if (GameScreen.screenId != 6) {
                  if (GameScreen.screenId == 5) {
                     this.drawOverlay(graphics, "");
                     this.drawFrame(graphics, GameScreen.screenWidth >> 1, -10000, -10000);
                     if ((GameScreen.stateTicks & 21) < 8) {
                        this.drawText(
                           graphics,
                           this.getString(92),
                           0,
                           GameScreen.screenHeight - this.barHeight + (this.barHeight - GameScreen.lineHeight >> 1) - 1,
                           0,
                           8,
                           1,
                           GameScreen.screenWidth - this.textWidth(this.getString(92), 0)
                        );
                     }
                  } else if (GameScreen.screenId == 42
                     || GameScreen.screenId == 32
                     || GameScreen.screenId == 46
                     || GameScreen.screenId == 43
                     || GameScreen.screenId == 50) {
                     graphics.setColor(1118220);
                     graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                     int y = 0;
                     int titleY = 0;
                     // The ending hides its picture after step 15 and its text after step 7.
                     if (GameScreen.screenId != 50 || this.stateStep <= 15) {
                        if (GameScreen.screenId != 46 && GameScreen.screenId != 50) {
                           this.paintTiles(graphics);
                        }

                        if (GameScreen.screenId == 46 || GameScreen.screenId == 50 && this.stateStep < 7) {
                           this.bodyPainter.paint(graphics);
                        }

                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        // Pictures of the choice, story and ending screens fall in from above: y
                        // is (stateTicks - 2 × height) << 5, or << 4 at 1001000, held at 0 once
                        // positive; the shop and faction menu use stepY from updateState.
                        if (GameScreen.screenId != 43 && GameScreen.screenId != 32) {
                           titleY = 0;
                           int animRange = -(this.pictureImage.getHeight() << 1);
                           int animStep = this.animState == 1001000 ? 4 : 5;
                           y = animRange + (GameScreen.stateTicks << animStep);
                           if (y >> animStep > 0) {
                              y = 0;
                           }
                        } else {
                           y = this.stepY;
                        }

                        graphics.drawImage(
                           this.pictureImage, GameScreen.screenWidth - this.pictureImage.getWidth() >> 1, y, 20
                        );
                     }

                     if (GameScreen.screenId == 42 || GameScreen.screenId == 43) {
                        titleY = y + this.pictureImage.getHeight();
                        this.drawFrame(graphics, -10000, titleY, -10000);
                        // The practice fight choice shows whose pick it is: the part of string 127
                        // before or after '*', by choosingSide.
                        if (GameScreen.mode == 35) {
                           titleY += this.rowTop - titleY - GameScreen.lineHeight - 2 >> 1;
                           String text;
                           int heroEnd = (text = this.getString(127)).indexOf(42);
                           this.drawScrollingText(
                              graphics,
                              titleY,
                              text.substring(this.choosingSide == 0 ? 0 : heroEnd + 1, this.choosingSide == 0 ? heroEnd : text.length()),
                              8,
                              0
                           );
                        }
                     }

                     // Shop: the map slides away below the falling picture, the player's faction
                     // picture slides in from the left, and the gold shown already subtracts the
                     // price of the amount being chosen.
                     if (GameScreen.screenId == 43) {
                        if (y > 0) {
                           this.drawMapContents(
                              graphics, y - GameScreen.screenHeight, y - GameScreen.screenHeight
                           );
                        }

                        int pigW = this.iconImages[this.factions[GameScreen.playerSide]].getWidth();
                        int pigH = this.iconImages[this.factions[GameScreen.playerSide]].getHeight();
                        int pigX = -(pigW << 1) - this.overlayImage.getWidth() + (pigW >> 3) * GameScreen.stateTicks;
                        int pigY = titleY - pigH - 2;
                        if (pigX > 6) {
                           pigX = 6;
                        }

                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        graphics.setColor(5636360);
                        graphics.fillRect(pigX, pigY, pigW, pigH);
                        graphics.drawImage(
                           this.iconImages[this.factions[GameScreen.playerSide]], pigX, pigY, 20
                        );

                        for (byte border = 1; border < 4; border++) {
                           graphics.setColor(border == 1 ? 0 : factionColors[this.factions[GameScreen.playerSide]]);
                           graphics.drawRect(
                              pigX - border,
                              pigY - border,
                              pigW + (border << 1) - 1,
                              pigH + (border << 1) - 1
                           );
                        }

                        int symbolX = pigX + (pigW + 4);
                        int symbolW = this.overlayImage.getWidth();
                        int symbolH = this.overlayImage.getHeight() / 7;
                        int symbolY = pigY + (pigH - symbolH >> 1);
                        String amount = "" + (this.gold[GameScreen.playerSide]
                           - (GameScreen.activeIndex == 23 ? this.selectedAmount * (this.prices[this.selectedIndex] & 16777215) : 0));
                        graphics.setClip(symbolX, symbolY, symbolW, symbolH);
                        graphics.drawImage(this.overlayImage, symbolX, symbolY - symbolH * 6, 20);
                        int textX = symbolX + (symbolW + 3);
                        int middleY = symbolY + (symbolH >> 1);
                        this.drawText(graphics, this.getString(49), textX, middleY - GameScreen.lineHeight - 1, 0, 12, 0, 0);
                        this.drawText(graphics, amount, textX, middleY + 1, 0, 8, 0, 0);
                        if (GameScreen.mode == 49) {
                           String hint = this.getString(this.subPhase >= 4 ? 139 : 158);
                           if ((GameScreen.stateTicks & 7) < 4 || this.subPhase >= 4) {
                              this.drawText(
                                 graphics,
                                 hint,
                                 GameScreen.screenWidth - this.textWidth(hint, 0) >> 1,
                                 5,
                                 0,
                                 0,
                                 0,
                                 0
                              );
                           }
                        }
                     }

                     int frameTop = -10000;
                     int frameBottom = -10000;
                     if (GameScreen.screenId == 46
                        || GameScreen.screenId == 50 && this.stateStep < 22) {
                        frameTop = this.bannerTop;
                        frameBottom = this.bannerTop + this.bannerHeight;
                     }

                     this.drawFrame(graphics, GameScreen.screenWidth >> 1, frameTop, frameBottom);
                  } else if (GameScreen.screenId == 8
                     || GameScreen.screenId == 14
                     || GameScreen.screenId == 9
                     || GameScreen.screenId == 35
                     || GameScreen.screenId == 49) {
                     // Titles: 24 practice, 13 help, 9 options, 139 lessons, and the main menu 177
                     // or 171 by expertMode.
                     int title = GameScreen.screenId == 35
                        ? 24
                        : (GameScreen.screenId == 14
                           ? 13
                           : (GameScreen.screenId == 9 ? 9 : (GameScreen.screenId == 49 ? 139 : (GameScreen.expertMode ? 177 : 171))));
                     this.drawOverlay(graphics, title != -1 ? this.getString(title) : "");
                     this.drawList(graphics);
                     this.drawFrame(graphics, GameScreen.screenWidth >> 1, -10000, -10000);
                  } else if (GameScreen.screenId == 13 || GameScreen.screenId >= 70 && GameScreen.screenId <= 76) {
                     // About uses title 14, pages 70 to 74 strings 190 to 194, and pages 75 and 76
                     // strings 22 and 23.
                     int titleId = GameScreen.screenId == 13
                        ? 14
                        : (
                           GameScreen.screenId >= 75
                              ? 17
                              : 190
                        ) + (GameScreen.screenId - 70);
                     this.drawOverlay(graphics, this.getString(titleId));
                     this.screenText.paint(graphics);
                     this.drawFrame(graphics, GameScreen.screenWidth >> 1, -10000, -10000);
                  } else if (GameScreen.screenId == 66) {
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                     graphics.drawImage(
                        this.pictureImage,
                        GameScreen.screenWidth - this.pictureImage.getWidth() >> 1,
                        this.screenText.measure(true) - this.pictureImage.getHeight() >> 1,
                        20
                     );
                     this.screenText.paint(graphics);
                  } else if (GameScreen.screenId == 30 || GameScreen.screenId == 67) {
                     this.drawOverlay(graphics, "");
                     this.screenText.paint(graphics);
                     this.drawFrame(graphics, GameScreen.screenWidth >> 1, -10000, -10000);
                  }
               } else {
                  this.drawOverlay(graphics, "");
                  this.screenText.paint(graphics);
                  this.drawFrame(graphics, GameScreen.screenWidth >> 1, -10000, -10000);
               }
            } else {
               graphics.setColor(0);
               graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               // Logo screens draw the logo image, or fallback text when it is missing; screen 3
               // slides it in from the left by 8 pixels per tick.
               int logoWidth = this.headerImage != null
                  ? this.headerImage.getWidth()
                  : this.textWidth("ACME STUDIO", 0);
               int centeredX = GameScreen.screenWidth - logoWidth >> 1;
               int logoX = GameScreen.screenId == 3 ? -logoWidth + (GameScreen.stateTicks << 3) : centeredX;
               if (logoX > centeredX) {
                  logoX = centeredX;
               }

               if (this.headerImage != null) {
                  graphics.drawImage(
                     this.headerImage, logoX, GameScreen.screenHeight - this.headerImage.getHeight() >> 1, 20
                  );
               } else {
                  this.drawText(
                     graphics, "ACME STUDIO", logoX, GameScreen.screenHeight - GameScreen.lineHeight >> 1, 0, 8, 0, 0
                  );
               }
            }
         } else {
            int steps = GameScreen.screenId == 1 ? 12 : (GameScreen.screenId == 62 ? 7 : 10);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (GameScreen.screenId == 64 && GameScreen.mode != 49) {
               int boxTop = this.bodyPainter.measure(true);
               int boxHeight = this.bodyPainter.measure(false);
               if (this.bodyPainter.pageIndex == this.bodyPainter.pages.length) {
                  boxTop -= GameScreen.lineHeight >> 1;
                  boxHeight += GameScreen.lineHeight;
               } else {
                  boxTop -= 2;
               }

               int boxWidth = GameScreen.screenWidth - (GameScreen.spacing << 1);
               graphics.setColor(5636360);
               graphics.fillRect(GameScreen.spacing, boxTop, boxWidth, boxHeight);
               graphics.setColor(7366912);
               graphics.drawRect(GameScreen.spacing - 2, boxTop - 2, boxWidth + 3, boxHeight + 3);
               this.bodyPainter.paint(graphics);
               graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }

            int y = GameScreen.screenHeight
               - this.pictureImage.getHeight()
               - (GameScreen.screenId == 1 ? 0 : this.barHeight + 2);
            if (GameScreen.screenId == 1) {
               y >>= 1;
            }

            int logoX = GameScreen.screenWidth - this.pictureImage.getWidth() >> 1;
            graphics.drawImage(this.pictureImage, logoX, y, 20);
            int progress = this.stateStep + 1;
            if (progress > steps) {
               progress = steps;
            }

            if (this.cursorIcon != null) {
               int iconWidth = this.cursorIcon.getWidth();
               int filled = iconWidth * progress / steps;
               int iconX = logoX + (this.pictureImage.getWidth() - iconWidth >> 1);
               int iconY = y + (iconWidth == 143 ? 31 : (iconWidth == 105 ? 23 : 16));
               graphics.setClip(iconX, iconY, filled, this.cursorIcon.getHeight());
               graphics.drawImage(this.cursorIcon, iconX, iconY, 20);
            }
         }
      } else {
         this.drawOverlay(graphics, this.getString(GameScreen.screenId == 19 ? 6 : 13));
         this.drawList(graphics);
      }

      if (this.labelsShown
         && (
            GameScreen.mode != 49
               || GameScreen.screenId != 43
               || this.subPhase == 4
               || GameScreen.activeIndex >= 29
               || GameScreen.activeIndex != NONE_SELECTED && this.selectedAmount == 2
               || GameScreen.activeIndex == NONE_SELECTED && this.animState == 0 && this.selectedIndex == 3
         )) {
         if (this.showBar) {
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            graphics.setColor(1387287);
            graphics.fillRect(0, GameScreen.screenHeight - this.barHeight, GameScreen.screenWidth, this.barHeight);
            graphics.setColor(6646543);
            graphics.fillRect(0, GameScreen.screenHeight - this.barHeight - 1, GameScreen.screenWidth, 1);
         }

         int y = GameScreen.screenHeight - this.barHeight + (this.barHeight - GameScreen.lineHeight >> 1) - 1;
         int x = GameScreen.screenId == 66 ? 0 : 4;
         if (this.centerText == "") {
            if (this.caption != ""
               && (
                  GameScreen.mode != 49
                     || (GameScreen.stateTicks & 7) >= 4
                     || (GameScreen.screenId != 44 || GameScreen.category != 3)
                        && (
                           GameScreen.screenId != 43
                              || (GameScreen.activeIndex == NONE_SELECTED || this.selectedAmount != 2)
                                 && (GameScreen.activeIndex != NONE_SELECTED || this.animState != 0 || this.selectedIndex != 3)
                        )
                     || this.subPhase == 4
                     || GameScreen.activeIndex >= 29
                     || GameScreen.activeIndex < -1
                     || GameScreen.activeIndex == 20
               )
               && (
                  GameScreen.screenId != 44
                     || !GameScreen.humanTurn
                     || (GameScreen.stateTicks & 7) >= 4
                     || this.actionFlags != 0
                     || !this.caption.equals(this.getString(124))
               )) {
               this.drawText(graphics, this.caption, x, y, 0, 16, 0, 0);
            }

            if (this.bottomText != "") {
               this.drawText(
                  graphics,
                  this.bottomText,
                  -x,
                  y,
                  0,
                  16,
                  2,
                  GameScreen.screenWidth - this.textWidth(this.bottomText, 0)
               );
            }
         } else {
            this.drawText(graphics, this.centerText, GameScreen.screenWidth - this.textWidth(this.centerText, 0) >> 1, y, 0, 16, 0, 0);
         }
      }
   }
}
