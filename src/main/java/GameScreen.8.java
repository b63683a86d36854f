import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends MenuScreen {
   private Image headerImage;
   private int cursorPos;
   public int barHeight;
   private String caption;
   private String bottomText;
   private String centerText;
   private boolean animating;
   private MenuPanel menuBar;
   public MenuPanel bodyPainter;
   private boolean showBar;
   private Image cursorImage;
   private Image cursorIcon;
   private int itemCount;
   private int selectedIndex;
   private int animState;
   private int bannerTop;
   private int bannerHeight;
   private byte multiplier;
   private int centerX;
   private int centerY;
   private int mapWidth;
   private int mapHeight;
   private int animSpeed;
   private Image cursorImage2;
   private Image digitsImage;
   private ClipRegion cursor;
   public ClipRegion digitRenderer;
   private Image[] iconImages;
   private int frameDelay;
   private int lives;
   private int blinkTimer;
   private int activeIndex2;

   // Paints the screen in layers: the map or panel background, the screen's own contents, then the bottom caption bar.
   public final void render(Graphics graphics) {
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if (GameScreen.screenId != 11 && (GameScreen.screenId != 19 && GameScreen.screenId != 14 || GameScreen.pad != 11)) {
         if (GameScreen.screenId == 44
            || (GameScreen.screenId == 19 || GameScreen.screenId == 14) && GameScreen.pad == 44) {
            int y = 0;
            int count = 0;
            boolean drawMapLater = true;
            if (GameScreen.category == 4) {
               int bannerBottom = this.bannerTop + this.bannerHeight;
               y = count = GameScreen.flags << 4;
               if (count > bannerBottom) {
                  count = bannerBottom;
                  drawMapLater = false;
               }

               int maxY = GameScreen.screenHeight - (GameScreen.screenHeight - bannerBottom >> 1) - this.centerY;
               if (y > maxY) {
                  y = maxY;
               }

               if (y < 0) {
                  y = 0;
               } else if (y > count) {
                  y = count;
               }

               if (!drawMapLater) {
                  this.drawMapContents(graphics, y, count);
               }

               graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               graphics.setColor(3937036);
               graphics.fillRect(0, 0, GameScreen.screenWidth, this.bannerTop + this.bannerHeight);
               this.paintTiles(graphics);
               this.drawFrame(graphics, -10000, this.bannerTop, -10000);
            }

            if (drawMapLater) {
               this.drawMapContents(graphics, y, count);
            }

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
               this.cursor.fillArea(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

               for (int cell = 0; cell < 41; cell++) {
                  this.cursor.steps[cell + 1] = scale;
                  int color = this.occupied[cell] == -1 ? 10799168 : spare[this.costs[this.occupied[cell]]];
                  this.cursor.drawCell(graphics, left, top, cell + 1, 16777216 + color);
                  this.cursor.steps[cell + 1] = 256;
                  if (this.types[cell] == 11 && (GameScreen.flags & 7) < 4) {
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
               graphics.setColor(spare[this.costs[GameScreen.playerSide]]);
               graphics.drawRect(viewX, viewY, viewWidth, viewHeight);
            }

            int bannerEdge = -10000;
            if (GameScreen.category == 3
               && (GameScreen.alwaysShow
                  || GameScreen.activeIndex == 20
                  || GameScreen.activeIndex == 27
                  || GameScreen.activeIndex == 111)) {
               this.paintScreen(graphics);
            } else if (GameScreen.category == 4) {
               bannerEdge = this.bannerTop + this.bannerHeight;
               if (count != bannerEdge) {
                  bannerEdge = -10000;
               }
            }

            this.drawFrame(graphics, GameScreen.screenWidth >> 1, -10000, bannerEdge);
            if (GameScreen.screenId == 44 && GameScreen.category != 4) {
               if (GameScreen.mode == 49) {
                  String hint = this.getString(this.frameDelay >= 4 ? 139 : 158);
                  if ((GameScreen.flags & 7) < 4 || this.frameDelay >= 4) {
                     this.drawText(
                        graphics, hint, GameScreen.screenWidth - this.textWidth(hint, 0) >> 1, 5, 0, 0, 0, 0
                     );
                  }
               } else {
                  int iconW = this.digitsImage.getWidth() / 6;
                  String label = this.getString(96) + " " + GameScreen.count;
                  int iconX = 4;
                  graphics.setClip(iconX, 4, iconW, this.digitsImage.getHeight());
                  graphics.drawImage(this.digitsImage, 4 - this.costs[GameScreen.playerSide] * iconW, 4, 20);
                  if ((this.stateBits[14] >> (GameScreen.playerSide << 3) & 255) > 0
                     || (this.stateBits[12] & 1 << 10 + GameScreen.playerSide) != 0) {
                     int markX = iconX + (4 + this.textWidth(label, 0) + iconW);
                     int markY = 4 + (this.digitsImage.getHeight() - this.digitRenderer.glyphSize(19) >> 1);
                     this.digitRenderer.fillArea(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                     this.digitRenderer.drawCell(graphics, markX, markY, 19, 0);
                  }

                  int iconY = 4 + (this.digitsImage.getHeight() - GameScreen.lineHeight >> 1);
                  this.drawText(graphics, label, iconX + iconW + 2, iconY, 0, 0, 0, 0);
                  int symbolSize = this.overlayImage.getWidth();
                  int symbolX = GameScreen.screenWidth - iconX - symbolSize;
                  String total = String.valueOf(this.maxCounts[GameScreen.playerSide]);
                  if (!GameScreen.alwaysShow || this.blinkTimer <= 0 || (this.blinkTimer & 7) > 3) {
                     this.drawText(graphics, total, symbolX - 2 - this.textWidth(total, 0), iconY, 0, 0, 0, 0);
                  }

                  int iconTop = iconY + (GameScreen.lineHeight - symbolSize >> 1);
                  graphics.setClip(symbolX, iconTop, symbolSize, symbolSize);
                  graphics.drawImage(this.overlayImage, symbolX, iconTop - symbolSize * 6, 20);
               }
            }

            if (GameScreen.category <= 1 && GameScreen.screenId == 44 && GameScreen.alwaysShow && this.pendingMask == 0) {
               graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               graphics.drawImage(this.cursorImage2, this.centerX - 2, this.centerY - 2, 20);
            }
         }
      } else {
         this.panel.paint(graphics);
      }

      if (GameScreen.screenId != 19 && (GameScreen.screenId != 14 || GameScreen.pad == 8)) {
         if (GameScreen.screenId != 1 && GameScreen.screenId != 64 && GameScreen.screenId != 62) {
            if (GameScreen.screenId != 3 && GameScreen.screenId != 4) {
               if (GameScreen.screenId != 6) {
                  if (GameScreen.screenId == 5) {
                     this.drawOverlay(graphics, "");
                     this.drawFrame(graphics, GameScreen.screenWidth >> 1, -10000, -10000);
                     if ((GameScreen.flags & 21) < 8) {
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
                     if (GameScreen.screenId != 50 || this.cursorPos <= 15) {
                        if (GameScreen.screenId != 46 && GameScreen.screenId != 50) {
                           this.paintTiles(graphics);
                        }

                        if (GameScreen.screenId == 46 || GameScreen.screenId == 50 && this.cursorPos < 7) {
                           this.bodyPainter.paint(graphics);
                        }

                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        if (GameScreen.screenId != 43 && GameScreen.screenId != 32) {
                           titleY = 0;
                           int animRange = -(this.cursorImage.getHeight() << 1);
                           int animStep = this.animState == 1001000 ? 4 : 5;
                           y = animRange + (GameScreen.flags << animStep);
                           if (y >> animStep > 0) {
                              y = 0;
                           }
                        } else {
                           y = this.lives;
                        }

                        graphics.drawImage(
                           this.cursorImage, GameScreen.screenWidth - this.cursorImage.getWidth() >> 1, y, 20
                        );
                     }

                     if (GameScreen.screenId == 42 || GameScreen.screenId == 43) {
                        titleY = y + this.cursorImage.getHeight();
                        this.drawFrame(graphics, -10000, titleY, -10000);
                        if (GameScreen.mode == 35) {
                           titleY += this.itemCount - titleY - GameScreen.lineHeight - 2 >> 1;
                           String text;
                           int heroEnd = (text = this.getString(127)).indexOf(42);
                           this.drawScrollingText(
                              graphics,
                              titleY,
                              text.substring(this.activeIndex2 == 0 ? 0 : heroEnd + 1, this.activeIndex2 == 0 ? heroEnd : text.length()),
                              8,
                              0
                           );
                        }
                     }

                     if (GameScreen.screenId == 43) {
                        if (y > 0) {
                           this.drawMapContents(
                              graphics, y - GameScreen.screenHeight, y - GameScreen.screenHeight
                           );
                        }

                        int pigW = this.iconImages[this.costs[GameScreen.playerSide]].getWidth();
                        int pigH = this.iconImages[this.costs[GameScreen.playerSide]].getHeight();
                        int pigX = -(pigW << 1) - this.overlayImage.getWidth() + (pigW >> 3) * GameScreen.flags;
                        int pigY = titleY - pigH - 2;
                        if (pigX > 6) {
                           pigX = 6;
                        }

                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        graphics.setColor(5636360);
                        graphics.fillRect(pigX, pigY, pigW, pigH);
                        graphics.drawImage(
                           this.iconImages[this.costs[GameScreen.playerSide]], pigX, pigY, 20
                        );

                        for (byte border = 1; border < 4; border++) {
                           graphics.setColor(border == 1 ? 0 : spare[this.costs[GameScreen.playerSide]]);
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
                        String amount = "" + (this.maxCounts[GameScreen.playerSide]
                           - (GameScreen.activeIndex == 23 ? this.multiplier * (this.prices[this.selectedIndex] & 16777215) : 0));
                        graphics.setClip(symbolX, symbolY, symbolW, symbolH);
                        graphics.drawImage(this.overlayImage, symbolX, symbolY - symbolH * 6, 20);
                        int textX = symbolX + (symbolW + 3);
                        int middleY = symbolY + (symbolH >> 1);
                        this.drawText(graphics, this.getString(49), textX, middleY - GameScreen.lineHeight - 1, 0, 12, 0, 0);
                        this.drawText(graphics, amount, textX, middleY + 1, 0, 8, 0, 0);
                        if (GameScreen.mode == 49) {
                           String hint = this.getString(this.frameDelay >= 4 ? 139 : 158);
                           if ((GameScreen.flags & 7) < 4 || this.frameDelay >= 4) {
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
                        || GameScreen.screenId == 50 && this.cursorPos < 22) {
                        frameTop = this.bannerTop;
                        frameBottom = this.bannerTop + this.bannerHeight;
                     }

                     this.drawFrame(graphics, GameScreen.screenWidth >> 1, frameTop, frameBottom);
                  } else if (GameScreen.screenId == 8
                     || GameScreen.screenId == 14
                     || GameScreen.screenId == 9
                     || GameScreen.screenId == 35
                     || GameScreen.screenId == 49) {
                     int title = GameScreen.screenId == 35
                        ? 24
                        : (GameScreen.screenId == 14
                           ? 13
                           : (GameScreen.screenId == 9 ? 9 : (GameScreen.screenId == 49 ? 139 : (GameScreen.expertMode ? 177 : 171))));
                     this.drawOverlay(graphics, title != -1 ? this.getString(title) : "");
                     this.drawList(graphics);
                     this.drawFrame(graphics, GameScreen.screenWidth >> 1, -10000, -10000);
                  } else if (GameScreen.screenId == 13 || GameScreen.screenId >= 70 && GameScreen.screenId <= 76) {
                     int titleId = GameScreen.screenId == 13
                        ? 14
                        : (
                           GameScreen.screenId >= 75
                              ? 17
                              : 190
                        ) + (GameScreen.screenId - 70);
                     this.drawOverlay(graphics, this.getString(titleId));
                     this.menuBar.paint(graphics);
                     this.drawFrame(graphics, GameScreen.screenWidth >> 1, -10000, -10000);
                  } else if (GameScreen.screenId == 66) {
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                     graphics.drawImage(
                        this.cursorImage,
                        GameScreen.screenWidth - this.cursorImage.getWidth() >> 1,
                        this.menuBar.measure(true) - this.cursorImage.getHeight() >> 1,
                        20
                     );
                     this.menuBar.paint(graphics);
                  } else if (GameScreen.screenId == 30 || GameScreen.screenId == 67) {
                     this.drawOverlay(graphics, "");
                     this.menuBar.paint(graphics);
                     this.drawFrame(graphics, GameScreen.screenWidth >> 1, -10000, -10000);
                  }
               } else {
                  this.drawOverlay(graphics, "");
                  this.menuBar.paint(graphics);
                  this.drawFrame(graphics, GameScreen.screenWidth >> 1, -10000, -10000);
               }
            } else {
               graphics.setColor(0);
               graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               int logoWidth = this.headerImage != null
                  ? this.headerImage.getWidth()
                  : this.textWidth("ACME STUDIO", 0);
               int centeredX = GameScreen.screenWidth - logoWidth >> 1;
               int logoX = GameScreen.screenId == 3 ? -logoWidth + (GameScreen.flags << 3) : centeredX;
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
               - this.cursorImage.getHeight()
               - (GameScreen.screenId == 1 ? 0 : this.barHeight + 2);
            if (GameScreen.screenId == 1) {
               y >>= 1;
            }

            int logoX = GameScreen.screenWidth - this.cursorImage.getWidth() >> 1;
            graphics.drawImage(this.cursorImage, logoX, y, 20);
            int progress = this.cursorPos + 1;
            if (progress > steps) {
               progress = steps;
            }

            if (this.cursorIcon != null) {
               int iconWidth = this.cursorIcon.getWidth();
               int filled = iconWidth * progress / steps;
               int iconX = logoX + (this.cursorImage.getWidth() - iconWidth >> 1);
               int iconY = y + (iconWidth == 143 ? 31 : (iconWidth == 105 ? 23 : 16));
               graphics.setClip(iconX, iconY, filled, this.cursorIcon.getHeight());
               graphics.drawImage(this.cursorIcon, iconX, iconY, 20);
            }
         }
      } else {
         this.drawOverlay(graphics, this.getString(GameScreen.screenId == 19 ? 6 : 13));
         this.drawList(graphics);
      }

      if (this.animating
         && (
            GameScreen.mode != 49
               || GameScreen.screenId != 43
               || this.frameDelay == 4
               || GameScreen.activeIndex >= 29
               || GameScreen.activeIndex != -1 && this.multiplier == 2
               || GameScreen.activeIndex == -1 && this.animState == 0 && this.selectedIndex == 3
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
                     || (GameScreen.flags & 7) >= 4
                     || (GameScreen.screenId != 44 || GameScreen.category != 3)
                        && (
                           GameScreen.screenId != 43
                              || (GameScreen.activeIndex == -1 || this.multiplier != 2)
                                 && (GameScreen.activeIndex != -1 || this.animState != 0 || this.selectedIndex != 3)
                        )
                     || this.frameDelay == 4
                     || GameScreen.activeIndex >= 29
                     || GameScreen.activeIndex < -1
                     || GameScreen.activeIndex == 20
               )
               && (
                  GameScreen.screenId != 44
                     || !GameScreen.alwaysShow
                     || (GameScreen.flags & 7) >= 4
                     || this.animSpeed != 0
                     || this.caption != this.getString(124)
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
