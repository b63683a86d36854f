import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

////////////////////////////////////////////////////////////////////
// CLASS GameScreen
////////////////////////////////////////////////////////////////////


public final class GameScreen extends MenuScreen {

  /////////
  // IMAGES:
  private Image headerImage;
  private Image footerImage;
  private Image logoIcon; // background tile
  private Image digitsImage;
  private Graphics backgroundBuffer;

  /////////
  // NEEDED FOR SCROLLING:
  private int maxPanX;
  private int maxPanY;
  private int       frameIndex;
  private int       frameCount;

  /////////
  // OTHER NEEDED DATA:
  public int barHeight;
  private boolean paused;
  private int hudTop;

  /////////
  // GRAPHICS SETTINGS:
  public ClipRegion digitRenderer;
  public int[] minX; // cached location of left edge
  public int[] heights; // cached location of top edge
  public int[] maxX; // cached location of right edge
  public int[] maxY; // cached location of bottom edge
  public ClipRegion bonusRenderer;
  private ClipRegion mapRenderer;

  /////////
  // NEW SCREEN NEEDS:
  private int panelTop;
  private int bannerHeight;
  public MenuPanel bodyPainter;
  private String labelText;
  private boolean busy;
  
  private Image arrowIcon;


  /////////
  // CURSOR/ANIMATION DATA:
  private byte focusUnit;
  private byte focusTile;
  private int animX;
  private int animY;
  private int animTime;


  ////////
  // OTHER MISC THINGS:
  private int cooldown;
  private int frameDelay;
  private int blinkTimer;


  /////////////////////////

  private void drawOverlay(Graphics g, String label)
    {
      ///// DRAW BACKGROUND:
      if ((screenId != 19) &&
          ((screenId != 14) || (pad == 8)))
        {
          g.setColor(1118220);
          g.fillRect(0, 0, screenWidth, screenHeight);
        }
      if ((headerImage != null) && (pad != 44))
        {
          g.drawImage(headerImage,
                      (screenWidth - headerImage.getWidth()) >> 1, 0,
                      20);
          if (paused &&
              (footerImage != null) &&
              (screenId != 30))
            g.drawImage(footerImage, 
                        (screenWidth - footerImage.getWidth()) >> 1,
                        screenHeight - footerImage.getHeight() - barHeight - lineHeight - 6,
                        20);
        }

      ///////// DRAW PROVIDED TEXT (IF ANY):
      if (label != "")
        drawScrollingText(g, (hudTop - lineHeight) >> 1,  label, 12, 0);
    }

  /////////////////////////

  private void drawWrappedTiles()
    {
      int tileWidth = logoIcon.getWidth();
      int tileHeight = logoIcon.getHeight();
      int mapTop = (maxPanX / tileWidth) * tileWidth; // start draw pos
      int mapLeft = (maxPanY / tileHeight) * tileHeight;
      int w = tileWidth - (maxPanX % tileWidth); // width of 1st rect
      int h = tileHeight - (maxPanY % tileHeight); // height of 1st rect

      // 1000000 marks the buffer as needing a full redraw
      if ((frameIndex != 1000000) && (((frameIndex != w) && (frameCount != h))
          || (Math.abs(frameIndex - w) > 48) || (Math.abs(frameCount - h) > 48)))
        frameIndex = 1000000;
      boolean shiftedX = (frameIndex == 1000000) || (frameIndex == w);
      boolean shiftedY = (frameIndex == 1000000) || (frameCount == h);
      if ((frameIndex == 1000000) || (w > frameIndex) || (h > frameCount))
        drawTileRegion(backgroundBuffer, mapTop, mapLeft, 
                shiftedX ? 0 : frameIndex, 
                shiftedY ? 0 : frameCount, 
                w, h);
      if ((frameIndex == 1000000) || (w < frameIndex) || (h > frameCount))
        drawTileRegion(backgroundBuffer, mapTop + tileWidth, mapLeft,
                w, shiftedY ? 0 : frameCount,
                shiftedX ? tileWidth : frameIndex, h);
      if ((frameIndex == 1000000) || (w > frameIndex) || (h < frameCount))
        drawTileRegion(backgroundBuffer, mapTop, mapLeft + tileHeight, 
                shiftedX ? 0 : frameIndex,
                h, 
                w, shiftedY ? tileHeight : frameCount);
      if ((frameIndex == 1000000) || (w < frameIndex) || (h < frameCount))
        drawTileRegion(backgroundBuffer, mapTop + tileWidth, mapLeft + tileHeight,
                w, h, 
                shiftedX ? tileWidth : frameIndex,
                shiftedY ? tileHeight : frameCount);
      frameIndex = w;
      frameCount = h;
    }

  private void drawTileRegion(Graphics g, int mapTop, int mapLeft, 
              int mX1, int mY1, int mX2, int mY2)
    {
      // NOTE: mX1 and mY1 are the top left corner, of the new stamp being drawn
      // NOTE: mX2 and mY2 are the bottom right corner, of the new stamp being drawn
      g.setClip(mX1, mY1, mX2 - mX1, mY2 - mY1);
      g.setColor(255);
      g.fillRect(mX1, mY1, mX2 - mX1, mY2 - mY1);
  
      mapRenderer.setRegion(g, mX1, mY1, mX2, mY2);

      for (int c = 0; c < 41; c++)
        {
          /// RENDER TILE:

          if (
              (offsetX + minX[c] <= screenWidth) &&
              (offsetY + heights[c] <= screenHeight) &&
              (offsetX + maxX[c] >= 0) && (offsetY + maxY[c] >= 0))
            {
                mapRenderer.drawSprite(g, 
                        -maxPanX + offsetX + mapTop,
                        -maxPanY + offsetY + mapLeft,
                        c + 1, 37405456 + (c*c * 3 + c/3 & 63) - ((c*c*c*c*c * 11 + c*c/3 & 63) << 8) + ((c*c*c * 5 - c*7 & 63) << 16));
    
              /// RENDER OWNER COLOUR (IF ANY):
              
              if (occupied[c] != -1)
                mapRenderer.drawSprite(g,
                        -maxPanX + offsetX + mapTop,
                        -maxPanY + offsetY + mapLeft,
                        c + 1, spare[costs[occupied[c]]]);
            }
        }
    }

  /////////////////////////

  private void drawMapContents(Graphics g, int mapTop, int mapLeft)
    {

      ///// RENDER PLAYFIELD BACKGROUND:

      int mapShiftX = 0, mapShiftY = 0;
      int w = logoIcon.getWidth();
      int h = logoIcon.getHeight();


      int offX = Math.abs(maxPanX % w);
      int offY = Math.abs(maxPanY % h);

      /// RENDER TILES:

      if (!clipTo(g, offX, mapTop + offY,
                  w - offX, h - offY, mapLeft, null))
        g.drawImage(logoIcon, offX, mapTop + offY, 20);

      if (!clipTo(g, 0, mapTop + offY,
                  offX, h - offY, mapLeft, null))
        g.drawImage(logoIcon, -w + offX, mapTop + offY, 20);

      if (!clipTo(g, offX, mapTop,
                  w - offX, offY, mapLeft, null))
        g.drawImage(logoIcon, offX, -h + offY + mapTop, 20);
      
      if (!clipTo(g, 0, mapTop,
                  offX, offY, mapLeft, null))
        g.drawImage(logoIcon,-w + offX, -h + offY + mapTop, 20);


      int drawTop = mapTop + offsetY;

      if (screenId == 44)
        {
          /// RENDER TARGETING CROSSHAIR:

          if ((category == 0) &&
              alwaysShow && (focusTile == -1) && (focusUnit != -1) && ((flags & 7) > 3) &&
              (offsetX + minX[focusUnit] <= screenWidth) &&
              (offsetY + heights[focusUnit] <= screenHeight) &&
              (offsetX + maxX[focusUnit] >= 0) && (offsetY + maxY[focusUnit] >= 0) &&
              (!clipTo(g, 0,0, screenWidth,screenHeight, mapLeft, mapRenderer)))
            mapRenderer.drawSprite(g, offsetX,offsetY, focusUnit + 1,
                    (occupied[focusUnit] != playerSide) ?
                    9474192 : 16777215);

          /// RENDER HIGHLIGHTED TILES (IF ANY):

          if (((category == 1) ||
               ((category == 5) && (lastIndex == 1))) && alwaysShow
              || ((mode == 49) && (count == 0)))
            for (int c = 0; c < extra.length; c++)
              if (extra[c] < 41)
                {
                  int mask = (extra[c] == focusUnit) ? 15 : 7;

                  if (((flags & mask) > (mask >> 1)) &&
                      (offsetX + minX[extra[c]] <= screenWidth) &&
                      (offsetY + heights[extra[c]] <= screenHeight) &&
                      (offsetX + maxX[extra[c]] >= 0) && (offsetY + maxY[extra[c]] >= 0) &&
                      (!clipTo(g, 0,0,screenWidth,screenHeight, mapLeft, mapRenderer)))
                    {
                      mapRenderer.drawSprite(g, offsetX,drawTop, extra[c] + 1,
                             (mask != 15) ?
                             16777215 : spare[costs[playerSide]]);
                      if (mask == 15)
                        mapRenderer.drawSprite(g, offsetX,drawTop, extra[c] + 1,
                                16777216 + spare[costs[playerSide]]);
                    }
                }
        }

      ///// RENDER PLAYFIELD OBJECTS:

      int neededSize = digitsImage.getWidth() / 6;
      int ySize = digitsImage.getHeight();
      Unit scanUnit;
      for (int c = 40; c >= -1; c--)
        {

          /// RENDER MAP OBJECT (IF ANY):

          if ((c > -1) && (types[c] != -1))
            {
              byte type = types[c];
              int tileWidth = bonusRenderer.widthOf(type),
                  tileHeight = bonusRenderer.heightOf(type);
              int tileX = offsetX + posX[c] - (tileWidth >> 1);
              int tileY = drawTop + posY[c] - tileHeight;
              if (!clipTo(g, tileX, tileY,
                          tileWidth, tileHeight, mapLeft, bonusRenderer))
                bonusRenderer.drawSprite(g, tileX, tileY, type, 0);
            }

          if (c != -1) // (Unless this is the cursor)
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
              int spriteWidth = digitRenderer.widthOf(scanUnit.kind - 6);
              int spriteHeight = digitRenderer.heightOf(scanUnit.kind - 6);
              int spriteX = offsetX - (spriteWidth >> 1);
              int spriteY = drawTop - spriteHeight;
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

              boolean offsetScreen = ((screenId == 44) && ((flags & 7) > 4) &&
                                      (focusTile != -1) && (c == focusTile) && (slots[focusTile].owner == playerSide) && (slots[focusTile].state == 0) &&
                                      (category == 0) && alwaysShow);

              if ((scanUnit.owner != -1) && (scanUnit.owner < 4)
                  && (!offsetScreen))
                {
                  int dX = unitX - (((scanUnit.kind != 7) && (scanUnit.kind != 19)) ?
                    neededSize >> ((scanUnit.kind == 10) ? 2 : 1) : 0);
                  int dY = unitY + spriteHeight - 3 * (ySize >> 1) + ((scanUnit.kind == 19) ? 3 : 0);
                  if (!clipTo(g, dX, dY,
                              neededSize, ySize, mapLeft, null))
                    {
                      int color = costs[scanUnit.owner];
                      g.drawImage(digitsImage,
                                  dX - (color * neededSize),
                                  dY, 20);
                      if ((alwaysShow && ((category == 1) || (c == focusTile))) ||
                          (c == -1))
                        {
                          int dots = (scanUnit.health / 34) + 1;
                          int barX = dX + (neededSize - 4);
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

              if ((!offsetScreen) && (!clipTo(g, unitX, unitY, spriteWidth, spriteHeight, mapLeft, digitRenderer)))
                {
                  digitRenderer.drawSprite(g, unitX, unitY, scanUnit.kind - 6, 0);
                  /// PRINT STACK SIZE:

                  if (scanUnit.stack > 1)
                    drawText(g, 
                        Integer.toString(scanUnit.stack),
                        unitX + spriteWidth - 6, unitY + spriteHeight - 6,
                        0, 8, 0, 0);
                }
            }
        }
    }

  /////////////////////////

  /////// UNCLASSIFIED:

  /** INTERFACE: Raises or lowers selected stat by specified value & calibration. */

  public final void adjustStat(int sel, int sub, int a, int b)
    {
      int amount = ((sub * a) / b);
      maxCounts[sel] += amount;
      if (maxCounts[sel] < 0)
        maxCounts[sel] = 0;
      blinkTimer = 24;
      if (alwaysShow)
        countNearby();
    }

  //////////////////////////////


  /** INTERFACE: Loads screen with specified data. */

  public final void onOptionChosen(int chosen, String title, String msg, boolean ylo)
    {
        busy = false;

      ///// CLEAR OLD CONTENTS:

      if (screenId != 43)
        arrowIcon = null;

      activeIndex = chosen;


      if ((screenId == 11)
          || (activeIndex == 200) || alwaysShow
          || (activeIndex == 20) || (activeIndex == 27)
          || (activeIndex == 111))
        {
          /////// SET LABEL AND MESSAGE:

          if ((mode == 49) && (screenId != 11) &&
              (activeIndex >= 31) && (activeIndex < 100))
            {
              cooldown = 0;
              frameDelay = (activeIndex - 31) % 10;
              count = activeIndex - 31 - frameDelay;
              labelText =
                wrapText(getString(141), 8000000, 0)[count / 10];
              if (frameDelay == 4)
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
              else if (frameDelay == 5)
                msg = getString(140);
              else
                msg = new StringBuffer()
                  .append(getString(157))
                  .append("\\N")
                  .append(getString(142+frameDelay))
                  .toString();
            }
          else
            labelText = title;

          /// LOAD ICON (IF SHOWN ON THIS SCREEN):
          if ((screenId == 44) || (screenId == 11))
            arrowIcon = loadIcon(chosen);


          ///////// MEASURE ICON:

          int offset = 2;
          if (screenId != 43)
            {
              if (busy)
                {
                  int effect = (chosen == 12 || chosen == 2) ?
                                                 ((chosen == 12) ? 9 : 23) : chosen;
                  if (chosen == 24) effect = 101;
                  offset = ((effect >= 100) ? bonusRenderer : digitRenderer)
                    .heightOf(effect - ((effect >= 100) ? 100 : 6))	+ 6;
                }
              else if (arrowIcon != null)
                offset = 2 + arrowIcon.getHeight() / (
                          ((chosen <= -10) ? 7 :
                          ((chosen >= 9) &&
                           (chosen <= 11) ? 6 : 1)));

              if (offset != 2)
                offset += 3;
            }
          
          /// TEXT OFFSET:

          offset += 2 + ((labelText != null) ? lineHeight : 0)
            + ((mode == 49) && ((activeIndex >= 31) && (activeIndex < 100) ||
                                                    (activeIndex <= -10)) ?
               lineHeight + 2 : 0);

          if ((screenId != 43) && (chosen != 200) && (chosen != 23))
            {
              panelTop = (screenHeight / 5);
              bannerHeight = (screenHeight - (panelTop << 1));
            }
          /// STYLE TEXT:
          bodyPainter.setText(msg, 4, panelTop + offset, screenWidth - 8, bannerHeight - offset -
                      (((screenId == 11) && (dialog.icon != null)) ?
                                (dialog.layout[32] + 4) : 0) -
                      ((chosen == 23) ? lineHeight + 5 : 0), 
                      8, 0, 1, 0);


          ///////// SET OPTIONS:

          setOptions(ylo ? 1 : ((chosen == 200) ? 102 : 3),
                     ylo ? 2 : 
                     ((screenId == 11) && (chosen != -70)) ? 15 : ((chosen == 23) ? 5 : -1),
                     -1, false);
        }

      ///////// REMEMBER PREVIOUS STATE:

      if ((screenId == 44) && (category != 4))
        {
          lastIndex = ((category != 3) &&
                       ((mode != 49) || (category == 1))) ? 
            category : 0;
          category = 3;
        }
    }

  /////////////////////////////////
  

  private Image loadIcon(int chosen)
    {
      busy = false;
      Image skin;
      if ((chosen <= -10) && (chosen > -16))
        skin = loadImage("BS");
      else if ((chosen >= 9) && (chosen <= 11))
        skin = loadImage("R");
      else
        {
          String folder = "E";
          if (((chosen == 111) && (activeIndex != -1)) || (chosen == 0))
            {
              folder = "A";
              chosen = ((chosen == 0) ?
                        playerSide : occupied[phase]);
              chosen = costs[chosen];
            }
          else if ((chosen == 12) || (chosen == 2))
            busy = true;
          else if (chosen == 24)
            chosen = 101;
          skin = loadImage(new StringBuffer().append(folder).append(chosen).toString());
          if ((skin == null) && (chosen >= 100))
                {
                    busy = true;
                }

        }
      return skin;
    }

  /////////////////////////////

  /** INTERFACE: Renders built-in screen elements to canvas. */

  public final void paintScreen(Graphics g)
    {

      ///////// DRAW BACKGROUND:

      if ((screenId != 43) &&
          (activeIndex != 200) && (activeIndex != 23))
        {
          g.setClip(0, panelTop, screenWidth, bannerHeight);
          g.setColor(1118220);
          g.fillRect(0, 0, screenWidth, screenHeight);
        }


      ///////// DRAW ANY TITLE (IF ANY):

      int top = panelTop + 2;
      if (labelText != null)
        {
          boolean offset = (mode == 49) && (((activeIndex >= 31) && (activeIndex < 100)) || (activeIndex <= -10));

          /// DRAW ONTOP CAPTION TEXT:

          drawScrollingText(g, top, offset ? (getString(139) + " " + ((count / 10) + 1) + ".") :
                             labelText, 12, 0);
          top += lineHeight;

          if (offset)
            {
              /// RENDER BOTTOM CAPTION TEXT:

              drawScrollingText(g, top + 1, labelText, 12, 0);
              top += lineHeight + 2;
            }
        }

      ///// DRAW ICON:
      if (((arrowIcon != null) || busy) && (screenId != 43))
        {
          int width = 0, height=0, numberSelected=0;
          ClipRegion set = null;
          if (busy)
            {
                int effect = activeIndex;
                if ((activeIndex == 12) || (activeIndex == 2))
                  effect = (activeIndex == 12) ? 9 : 23;
                if (activeIndex == 24)
                  effect = 101;

                set = (effect >= 100)
                                 ? bonusRenderer : digitRenderer;
                numberSelected = effect - ((effect >= 100) ? 100 : 6);
                width = set.widthOf(numberSelected);
                height = set.heightOf(numberSelected);
            }
          else
            {
              width = arrowIcon.getWidth();
              height = arrowIcon.getHeight();

              if (activeIndex <= -10)
                {
                  height = height / 7;
                  numberSelected = -10-activeIndex;
                }
              else if (activeIndex >= 9 && (activeIndex <= 11))
                {
                  height = height / 6;
                  numberSelected = (activeIndex-9);
                }
            }
          if (busy) { width += 2; height += 2; }
          int y = top +
            ((bodyPainter.measureHeight(true) - top - height) >> 1);
          int x = (screenWidth - width) >> 1;
          g.setClip(x, y, width, height);
          g.setColor(5636360);
          g.fillRect(x, y, width, height);
          if (busy)
            {
              set.setRegion(g, x, y, x+width, y+height);
              set.drawSprite(g, x+1, y+1, numberSelected, 0);
            }
          else g.drawImage(arrowIcon, x, y-(height*numberSelected), 20);
          g.setClip(0, 0, screenWidth, screenHeight);
          g.setColor((activeIndex == 0) ?
                     spare[costs[playerSide]] : 7366912);
          g.drawRect(x-1, y-1, width+1, height+1);

          if ((activeIndex == 22) || (activeIndex == 15))
            {
              g.setColor(16711680);
              g.drawLine(x, y, x+width-1, y+height-1);
              g.drawLine(x, y+height-1, x+width-1, y);
            }
          else if (activeIndex == 19)
            {
              int index = 12;
              if ((stateFlags[index] & 
                   (1 << (26 + playerSide))) != 0)
                {
                  g.setColor(16711680);
                  g.drawLine(x, y, x+width-1, y+height-1);
                  g.drawLine(x, y+height-1, x+width-1, y);
                }
            }
        }

      drawFrame(g, -10000,
              panelTop, panelTop + bannerHeight);
      bodyPainter.paint(g);
    }

}
