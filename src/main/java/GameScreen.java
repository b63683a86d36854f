import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends MenuScreen {

  private int pageIndex;
  private boolean dirty;
  private Image headerImage;
  private int cursorPos;
  public int barHeight;
  private String caption;
  private String bottomText;
  private String centerText;
  private boolean animating;
  private MenuPanel menuBar;
  public MenuPanel bodyPainter;
  private int option1;
  private int option2;
  private int option3;
  private boolean pendingFlag;
  private int cancelScreen;
  private int confirmScreen;
  private boolean centered;
  private boolean battleOver;
  private boolean showBar;
  private boolean flagE;
  private boolean paused;
  private Image cursorImage;
  private Image cursorIcon;
  private int hudTop;
  public boolean keepBuffers;
  private MIDlet midlet;
  private String labelText;
  private Image arrowIcon;
  private boolean busy;
  private Image[] frames;
  public int[] cellValues;
  private int gameMode;
  private int lastChoice;
  private int scrollMin;
  private int itemHeight2;
  private int itemCount;
  private int selectedIndex;
  private int visibleCount2;
  private int itemCount2;
  private int gap2;
  private int animState;
  private int itemSize;
  private int rowSpan;
  private int bannerHeight;
  private byte multiplier;
  private int cooldown;
  private int centerX;
  private int centerY;
  private int maxPanX;
  private int maxPanY;
  private int frameIndex;
  private int frameCount;
  private int mapWidth;
  private int mapHeight;
  private int animSpeed;
  private Image cursorImage2;
  private Image digitsImage;
  private ClipRegion cursor;
  private Image logoIcon;
  private Graphics cachedGraphics;
  public ClipRegion digitRenderer;
  public ClipRegion bonusRenderer;
  private Image[] iconImages;
  public int[] minX;
  public int[] heights;
  public int[] maxX;
  public int[] maxY;
  private int frameDelay;
  public boolean soundOn;
  private byte focusUnit;
  private byte focusTile;
  private int moveTimer;
  private int animX;
  private int animY;
  private int coins;
  private int lives;
  private int animTime;
  private int blinkTimer;
  private int activeIndex2;
  public static GameScreen instance;

  public final void setMidlet(MIDlet midlet) { this.midlet = midlet; }

  public final void initialize() {
    super.selected = -1;
    bodyPainter = new MenuPanel(this);
    menuBar = new MenuPanel(this);
    instance = this;
    setScreen(1);
  }

  private String getLabel() {

    String labelText;
    String vText = new StringBuffer().append("HO-Label-").append(labels[0]).toString();
    if ((labelText = midlet.getAppProperty(vText)) == null || labelText == "") {
      // Fall back to the built-in label; the text holds two variants separated by '*'
      int starIndex = (labelText = getString(201)).indexOf('*');
      return labelText.substring(altText ? starIndex + 1 : 0, altText ? labelText.length() : starIndex);
    }

    int iBackChar;
    StringBuffer sb;
    if ((iBackChar = labelText.indexOf("\\u")) != -1) {
      // Decode unicode escapes, mapping each character through the "CH" table
      int aType;
      DataReader tc = openReader("CH");
      int[] globalTC = new int[aType = tc.readCount()];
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

  private boolean hasPurchaseUrl() {
    String text;
    if ((text = midlet.getAppProperty("HO-BuySetup")) != null && (text.indexOf(screen == 67 && mode != 8 || screen == 66 ? "exit" : "menu") != -1)) {
      String url;
      if ((url = midlet.getAppProperty(new StringBuffer().append("HO-URL-").append(labels[0]).toString())) != null && url != "") {
        return true;
      }
      return false;
    }
    return false;
  }

  public final void setOptions(int id1, int id2, int id3, boolean flag) {
    showBar = flag;
    animating = false;
    option1 = id1;
    option2 = id2;
    option3 = id3;
    pendingFlag = showBar;
    if (id3 == -1) {
      if (id1 != -1 || id2 != -1) {
        centerText = "";
        animating = true;
        caption = (id1 == -1) ? "" : getString(id1);
        bottomText = (id2 == -1) ? "" : getString(id2);
        return;
      }
    } else {
      centerText = getString(id3);
      caption = "";
      bottomText = "";
      animating = true;
    }
  }

  protected final void onEnter() {
    if (screen != 14)
      pad = screen;

    int count = 4;
    if (pad == 11 && mode == 33)
      count++;
    String[] strings = new String[count];
    int i = 0;
    strings[0] = getString(93);
    i++;
    ids[0] = pad;
    if (pad == 11 && mode == 33) {
      strings[1] = getString(100);
      i++;
      ids[1] = 51;
    }

    strings[i] = getString(10) + ": " + getString(selectable ? 11 : 12);
    ids[i++] = 6;
    strings[i] = getString(13);
    ids[i++] = 14;
    strings[i] = getString(101);
    ids[i] = 8;
    setupList(padding, hudTop + ((height - barHeight - lineHeight -
      hudTop) >> 1), width - (padding << 1), lineHeight, strings, 2, 0, 0, 0, 1,
      0, 1);
    animating = true;
    setOptions(3, 5, -1, false);
    screen = 19;
  }

  private void showScreen(int screen) {
    if (screen == 14) {
      String[] items = new String[5 + 2];
      for (int i = 5 + 2; --i >= 5;)
        items[i] = getString(17 + i);
      for (int i = 5; --i >= 0;)
        items[i] = getString(190 + i);
      int labelWidth = maxWidth(items, 0, false);
      if ((labelWidth += 2 * textWidth("<  ", 0)) > (width - padding - 2))
        labelWidth = width - padding - 2;
      setupList((width - labelWidth) >> 1, listY, labelWidth, listHeight,
        items, 2, 0, 0, 0, 1, index, 1);
    } else {
      String text = "";
      if (screen == 76) {
        for (int i = 0; i < 8; ++i) {
          text += (new StringBuffer()).append(getString(i + 159)).append("\\N")
            .toString() + getString(i + 182);
          if (i == 2 || i == 3)
            text = text.substring(0, text.lastIndexOf(':'));
          text += (i != 7) ? "\\N\\N" : "";
        }
      } else {
        text = getString(70 + 125 + (screen - 70));
      }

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
      menuBar.layoutText(text, padding, hudTop,
        width - (padding << 1), height - hudTop - barHeight, 16,
        0, 1, 0);

    }
    setOptions(screen == 14 ? 3 : -1, 5, -1, false);
    this.screen = screen;
  }

  private void showMessage(String text, String caption, String bottomText, int cancelId, int confirmId, boolean centered) {
    if (caption != "" || bottomText != "") {
      this.caption = caption;
      this.bottomText = bottomText;
      centerText = "";
      animating = true;
      showBar = false;
    }
    menuBar.layoutText(text, padding, barHeight, width - (padding << 1), height -
      (barHeight << 1), 16, 0, 1, 0);

    flags = 0;
    this.centered = centered;
    cancelScreen = cancelId;
    confirmScreen = confirmId;
    screen = 30;
  }

}
