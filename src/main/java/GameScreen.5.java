import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {

  private MenuPanel menuBar;
  public MenuPanel bodyPainter;

  private boolean        battleOver;
  private Image   cursorImage;
  private Image   cursorIcon;
  private Image   arrowIcon;
  private int             itemHeight2;           /** left edge of the item row */
  private int             itemCount;           /** top edge of the item row */
  private int             selectedIndex;          /** current selected index */
  private int             visibleCount2;            /** number of shown options */
  private int             itemCount2;         /** select array length */
  private int             gap2;          /** dist between items*/
  private int             animState;           /** animated offset */
  private int             itemSize;        /** item (square) size */
  private int             bannerY;
  private int             bannerHeight;
  private byte            multiplier;        /** amount chosen in the count selector */
  private int             cooldown; /** ticks spent on the target slot */
  private int             centerX;           /** interpolated x position */
  private int             centerY;           /** interpolated y position */

  public ClipRegion      digitRenderer;
  public ClipRegion      bonusRenderer;

  private Image[] iconImages;
  private byte            focusTile;
  private int            scrollY; /** vertical scroll offset */
  private int             activeIndex2;

  /** changes the selection index */
  private void updateState()
  {
    final int prevSelected = selectedIndex;
    if(itemCount2 != 1) { // no shifting around if we only have one item

      final int stepSize = (itemSize + 2 + gap2)>>2;
      if(animState >= 1000000) {

        if(animState < 1001000) {
          animState += 16;
        } else {
          if(menuType == (byte)43 || menuType == (byte)32){
            if (!busy && canStart) animState = 1001001;

            final int targetY = menuType == (byte)43 ? 0 : (itemCount - (screenHeight>>6) - (cursorImage != null ? cursorImage.getHeight() : 0))>>1;
            final int step = (battleOver? -1 : 1) * screenHeight >> (animState == 1001000 ? 5 : 4) - (menuType == (byte)43 ? 1 : 0);
            if(scrollY > targetY || battleOver) {
              scrollY -= step;
              if(scrollY <= targetY) {
                scrollY = targetY;
                animState = 0;
              }
            }
          }
        }
      }
      else if(animState != 0) // move to the selectedIndex item
      {
        final int dir = animState > 0 ? 1 : -1;
        animState += dir<<2;

        if(dir*(animState>>2) == stepSize) {
          animState = 0;
          selectedIndex -= dir;
        }
      }

      boolean canScroll = true;
      if(menuType == (byte)42 && mode == (byte)33 && locked[activeIndex2]) {
        canScroll = false;
        if(flags == (byte)4) animState = 1000000;
      }

      if(animState == 0 && canScroll) {
        if ((fireHeld | jumpHeld | startHeld) && menuType != (byte)44 && menuType != (byte)43) {

          if(menuType == (byte)42 && mode == (byte)35) chosen[activeIndex2] = (byte) selectedIndex;
          animState = 1000000;
          setOptions(-1, -1, (byte)8, true);
        } else if (rightHeld | leftHeld) // left or right handling
        {
          animState = rightHeld ? 4 : -4;
          startSlide();
        }
        // wrap the index and update the item banner if the selection changed
        if(selectedIndex != prevSelected) {
          if(selectedIndex < 0) {
            selectedIndex = itemCount2 + selectedIndex;
          } else if(selectedIndex >= itemCount2) selectedIndex %= itemCount2;

          final int savedFirstRow = menuBar.firstLine;
          final int savedScroll = menuBar.scrollOffset;
          menuBar.setText(describe(ids[selectedIndex]));
          menuBar.firstLine = savedFirstRow;
          menuBar.scrollOffset = savedScroll;
          if(menuBar.firstLine + menuBar.visibleLines >= menuBar.lines.length) menuBar.scrollOffset = 0;
        }
      }
    }
    menuBar.update();
  }

  /**
   * Draws the active options on the screen.
   * @param g to draw with.
   */
  private void paintTiles(final Graphics g)
  {
    // start left corner with animated offset
    final int listWidth = (visibleCount2*(itemSize + 2+gap2)) - gap2 + 4 + 1 - 1;
    g.setClip(itemHeight2 - 3, itemCount - 3, listWidth, itemSize + 6);

    final int offset = animState < 1000000 ? animState : 0; // no sliding during the confirm animation
    int x = itemHeight2 + offset;

    int first = (selectedIndex - (visibleCount2>>1));
    if(offset > 0) {
      first--;
      x -= itemSize + 2+gap2;
    }
    final int last = selectedIndex + visibleCount2 - (visibleCount2>>1) + (animState < 0 ? 1 : 0);
    for (int j = first; j < last; j++)
    {
      if (activeIndex != (byte)23 || j == selectedIndex) {
        // wrap the item number into the item range
        int idx = j;
        if(j < 0) {
          idx = itemCount2 + idx;
        } else if(idx >= itemCount2) idx %= itemCount2;

        boolean isSelected;
        if((isSelected = j == (selectedIndex) && offset == 0)) {

          // confirm animation around the selected item
          if(animState >= 1000000 && animState < 1001000) {
            g.setClip(0, 0, screenWidth, screenHeight);
            transitionEffect.draw(g, screenWidth >> 1, itemCount + (itemSize >> 1), animState - 1000000, itemSize);
          }

          g.setClip(x, itemCount, itemSize, itemSize);
          g.drawImage(cursorIcon, x, itemCount, Graphics.TOP | Graphics.LEFT);
          g.setClip(itemHeight2 - 3, itemCount - 3, listWidth, itemSize + 6);
        }
        else {
          g.setColor(5636360);
          g.fillRect(x, itemCount, itemSize, itemSize);
        }

        Image image;
        if ((image = ids[idx] >= 100 ? arrowIcon : iconImages[ids[idx]]) == null) {

          // no image: draw the icon frame from the matching renderer
          final ClipRegion lf = (ids[idx] >= 100 ? bonusRenderer : digitRenderer);
          final int iconIdx = ids[idx] - (ids[idx] >= (byte)100 ? 100 : 6);

          lf.setClip(g, itemHeight2 - 3, itemCount - 3, (itemHeight2 - 3) + listWidth, itemCount + itemSize + 3);
          lf.drawFrame(g, x + (itemSize-lf.frameWidth(iconIdx) >> 1), itemCount + (itemSize-lf.frameHeight(iconIdx) >> 1), iconIdx, 0);
          g.setClip(itemHeight2 - 3, itemCount - 3, listWidth, itemSize + 6);
        }
        else {
          g.drawImage(image, x + (itemSize-image.getWidth()>>1), itemCount + (itemSize-image.getHeight()), Graphics.TOP | Graphics.LEFT);
        }

        if (isSelected) {

          g.setColor(ids[selectedIndex] < 6 ? spare[ids[selectedIndex]] : 16758272);
          g.drawRect(x - 1, itemCount - 1, itemSize + 1, itemSize + 1);
          g.drawRect(x - 2, itemCount - 2, itemSize + 3, itemSize + 3);
        }
        else
        {
          g.setColor(0);
          g.drawRect(x - 1, itemCount - 1, itemSize + 1, itemSize + 1);
          g.setColor(7366912);
          g.drawRect(x - 2, itemCount - 2, itemSize + 3, itemSize + 3);
        }

        /* per item overlay: count, cross mark or player tag */
        if ((menuType == (byte)42 && mode == (byte)33) ||
                (menuType == (byte)44 && focusTile != -1))
        {
          final String s = String.valueOf(target.counts[idx] - ((menuType == (byte)44 && activeIndex == (byte)23 && idx == selectedIndex ?
                  (int)(multiplier) : 0)));
          final int textWidth = textWidth(s, 0);

          // draw only if the text fits inside the row
          final int textX;
          final int textY = itemCount + itemSize - lineHeight;
          if((textX = x + itemSize - textWidth) >= (itemHeight2 - 3) && (textX + textWidth) < (itemHeight2 - 3)+listWidth) {

            drawText(g, s, textX, textY, 0, (byte)8, 0, 0);
            g.setClip(itemHeight2 - 3, itemCount - 3, listWidth, itemSize + 6);
          }
        }
        else if(menuType == (byte)43) {

          if(calcCount(idx) == 0) {
            drawCross(g, x + itemSize - 5 - 2, itemCount + itemSize - 5 - 2, 5,
                    isSelected && (flags & 0x7) > 3 ? 0xFFFFFF : 0xFF0000, 0);
          }
        }
        else if (menuType == (byte)42 && (ids[idx] == chosen[0] || ids[idx] == chosen[1]))
        {
          final String s = (ids[idx] == chosen[0] && (chosen[0] != chosen[1] || (flags & 0xf) < 8) ? "1UP" : "CPU");
          final int textWidth = textWidth(s, 0);
          final int textX;
          final int textY = itemCount + itemSize - lineHeight - 1;
          if((textX = x + itemSize - textWidth + 2) >= (itemHeight2 - 3) && (textX + textWidth) < (itemHeight2 - 3)+listWidth) {

            drawText(g, s, textX, textY, 0, (byte)12, 0, 0);
            g.setClip(itemHeight2 - 3, itemCount - 3, listWidth, itemSize + 6);
          }
        }
      }
      x += gap2 + itemSize + 2;
    }

    boolean canScroll = true;
    if(menuType == (byte)42 && mode == (byte)33 && locked[activeIndex2]) {
      canScroll = false;
    }

    // blinking scroll arrows
    if((flags & 0x7) > 3 && activeIndex == -1 && itemCount2 != 1 && canScroll) {
      final int cy = itemCount + ((itemSize-lineHeight)>>1);
      drawText(g, ">", (itemHeight2) + listWidth - 2, cy, 0, (byte)12, 0, 0);
      final int textWidth = textWidth("<", 0);
      drawText(g, "<", (itemHeight2 - textWidth - 3 - 1), cy, 0, (byte)12, 0, 0);
    }

    if((activeIndex != (byte)255) && (menuType == (byte)43 || menuType == (byte)44)) {

      paintScreen(g);

      // amount selector
      if(activeIndex == (byte)23) {
        int y = (bodyPainter.getHeight(true) + bodyPainter.getHeight(false)) + bodyPainter.top;
        y += ((bannerY + bannerHeight) - y - lineHeight - 4)>>1;
        final int totalBarWidth = textWidth("10", 0)+4;

        final int barX = (screenWidth - totalBarWidth)>>1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16758272);
        g.fillRect(barX, y - 1, totalBarWidth, (lineHeight + 3));
        g.setColor(5636360);
        g.fillRect(barX + 1, y, totalBarWidth - 2, (lineHeight + 1));

        if((flags & 0x7) > 3) {
          if(multiplier != 1) {
            drawText(g, "<", barX - textWidth("<", 0) - 1, y, 0, (byte)8, 0, 0);
          }
          if(multiplier != (menuType == (byte)43 ? calcCount(selectedIndex) : (int)target.counts[selectedIndex])) {
            drawText(g, ">", barX + totalBarWidth + 1, y, 0, (byte)8, 0, 0);
          }
        }

        // center the amount
        final String s = String.valueOf(multiplier);
        final int textWidth = textWidth(s, 0);

        drawText(g, s, (screenWidth-textWidth)>>1, y, 0, (byte)8, 0, 0);
      }
      return;
    }

    // render the item banner, its title ends at the first '*'
    final String label = getString(ids[selectedIndex] + (ids[selectedIndex] < 100 ? 50 : -25));
    final String str = label.substring(0, label.indexOf('*'));
    drawText(g, str, 0, bannerY + 1, 0, (byte)8, 1, screenWidth - textWidth(str, 0));

    menuBar.paint(g);

    if(menuType != (byte)44) drawFrame(g, -10000, bannerY, bannerY + bannerHeight);
  }

  /**
   * Moves the position two pixels per call towards the given slot.
   * Returns true once it has waited on the slot for 25 calls.
   */
  private boolean animateToSlot(final int idx) {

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

}
