import javax.microedition.lcdui.Image;

public final class GameScreen extends MenuScreen {

   private int stepCount;

   public int barHeight;

   private String statusText;

   private boolean animating;

   private TextPanel menuBar;

   private boolean battleOver;

   private Image cursorImage;

   private Image cursorIcon;

   private Image arrowIcon;

   private int itemHeight2;
   private int itemCount;
   private int selectedIndex;
   private int visibleCount2;
   private int itemCount2;
   private int gap2;
   private int animState;
   private int itemSize;
   private int listY;
   private int bannerHeight;
   private int cooldown;
   private int centerX;
   private int centerY;
   private int maxPanX;
   private int maxPanY;
   private int frameIndex;
   private int mapWidth;
   private int mapHeight;

   private int animSpeed;


   public ClipRegion digitRenderer;

   public ClipRegion bonusRenderer;

   private Image[] iconImages;

   private byte focusUnit;

   private byte focusTile;

   private int moveTimer;

   private int animX;
   private int animY;
   private int coins;
   private int lives;
   private int animDelay;
   private int activeIndex2;

   private void countNearby() {
      if(slots == null) {
         return;
      }

      animSpeed = 0;

      for(int i = 0; i < 41; ++i) {
         if(slots[i] != null && slots[i].owner == playerSide && slots[i].ready == 0) {
            ++animSpeed;
            break;
         }
      }

      if(maxCounts[playerSide] >= (prices[3] & 16777215)) {
         animSpeed += 2;
      }

   }

   private void beginMove(byte dest, byte src, boolean remove) {
      index = -1;
      this.focus.ready = (byte)(dest == src?50:dest - src);
      if(this.focus.targetTile == src) {
         this.focus.targetTile = -1;
      }

      this.lastId = dest;
      this.phase = src;
      this.category = 2;
      this.animX = this.posX[this.lastId] << 8;
      this.animY = this.posY[this.lastId] << 8;
      byte beats = 4;
      if(alwaysShow) {
         beats = 5;
      }

      this.coins = ((this.posX[this.phase] << 8) - this.animX >> beats);
      this.lives = ((this.posY[this.phase] << 8) - this.animY >> beats);
      this.moveTimer = -2;
      this.animating = !alwaysShow;
      if(this.posX[this.phase] + this.offsetX < 32) {
         this.offsetX = 32 - this.posX[this.phase];
      } else if(this.posX[this.phase] + this.offsetX > this.screenWidth - 32) {
         this.offsetX = this.screenWidth - 32 - this.posX[this.phase];
      }

      if(this.posY[this.phase] + this.offsetY < 32) {
         this.offsetY = 32 - this.posY[this.phase];
      } else if(this.posY[this.phase] + this.offsetY > this.screenHeight - 32) {
         this.offsetY = this.screenHeight - 32 - this.posY[this.phase];
      }

      this.frameIndex = 1000000;
      if(remove) {
         this.adjustStat(this.playerSide, this.prices[this.focus.kind - 14] & 16777215, -this.focus.charges, 1);
      } else {
         this.slots[dest] = null;
      }

      this.extra = null;
      if(alwaysShow) {
         this.countNearby();
      }

   }

   private void nextTurn() {
      this.category = 0;
      boolean roundComplete = this.count == 0;
      int status = this.stateWords[12];
      boolean resume = (status & 1 << 14 + this.playerSide) != 0;
      this.focus = null;
      this.animDelay = 0;
      if(resume) {
         status -= 1 << 14 + this.playerSide;
      } else {
         do {
            if(this.playerSide == 3) {
               this.playerSide = 0;
               roundComplete = true;
            } else {
               ++this.playerSide;
            }
         } while(this.baseValues[this.playerSide] == 3);

         this.alwaysShow = this.baseValues[this.playerSide] != 0;
      }

      if(roundComplete) {
         ++this.count;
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
                     tile = freeTiles[this.randomBelow(freeCount)];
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
      int home = this.startValues[this.playerSide] & 255;
      if(!resume) {
         this.offsetX = -(this.posX[home] - (this.screenWidth >> 1));
         this.offsetY = -(this.posY[home] - (this.screenHeight >> 1));
         if(this.menuType == 44) {
            this.clampView();
         }

         this.centerX = this.screenWidth >> 1;
         this.centerY = this.screenHeight >> 1;
      }

      for(int unit = 0; unit < 41; ++unit) {
         if(this.slots[unit] != null && this.slots[unit].owner == this.playerSide) {
            this.slots[unit].ready = 0;
            if(!resume) {
               int penalty = 0;

               for(int k = 0; k < this.slots[unit].abilities.length; ++k) {
                  byte ability = this.slots[unit].abilities[k];
                  if(ability == 9 || ability == 10) {
                     // per-ability timers packed into stateWords[16]
                     int shift = ability == 10?8:0;
                     int timers = this.stateWords[16] - (1 << shift);
                     this.stateWords[16] = timers;
                     if((timers >> shift & 255) > 0) {
                        continue;
                     }

                     if(!this.slots[unit].removeEffect(ability, null)) {
                        --k;
                        penalty += -30;
                        continue;
                     }

                     this.slots[unit] = null;
                     break;
                  }

                  if(ability == 21 || ability == 23) {
                     byte level = this.slots[unit].levels[k];
                     this.maxCounts[this.playerSide] -= level * (this.prices[ability - 14] >> 24);
                     if(this.maxCounts[this.playerSide] < 0) {
                        this.maxCounts[this.playerSide] = 0;
                        penalty += level * -5;

                        for(int n = 0; n < level; ++n) {
                           this.slots[unit].removeEffect(ability, null);
                        }

                        if(this.slots[unit].charges <= 0) {
                           this.slots[unit] = null;
                           break;
                        }
                     }
                  }
               }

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
         ++this.pendingMask;
         if(this.count == ranges[this.costs[this.playerSide]]) {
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

         // stateWords[13], [14] and [15] hold one byte per player
         int shift = this.playerSide << 3;
         int timer = this.stateWords[14] >> shift & 255;
         if(--timer < 0) {
            timer = 0;
         }

         this.stateWords[14] = (this.stateWords[14] & -1 - (255 << shift)) + (timer << shift);
         int countdown = this.stateWords[13] >> shift & 255;
         if(--countdown <= 0) {
            countdown = 2 + this.randomBelow(2);
            boolean forced = timer > 0;
            int bit = 1 << 10 + this.playerSide;
            if((status & bit) != 0) {
               status -= bit;
               forced = true;
            }

            int chance = forced?0:this.stateWords[15] >> shift & 255;
            boolean lowGroup = this.randomBelow(100) < chance;
            boolean[] excluded = new boolean[8];
            int base = lowGroup?1:9;

            for(int i = 0; i < 8; ++i) {
               switch(base + i) {
               case 2: {
                  int owned = 0;
                  excluded[i] = false;

                  boolean noUnits = true;

                  for(int tile = 0; tile < 41; ++tile) {
                     if(this.occupied[tile] == this.playerSide) {
                        ++owned;
                        if(this.slots[tile] != null && this.slots[tile].owner == this.playerSide) {
                           noUnits = false;

                           for(int k = 0; k < this.slots[tile].abilities.length; ++k) {
                              if(this.slots[tile].abilities[k] == 23) {
                                 excluded[i] = true;
                                 break;
                              }
                           }
                        }
                     }
                  }

                  if(!excluded[i]) {
                     excluded[i] = noUnits | this.randomBelow(41) > owned << 2;
                  }
                  break;
               }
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
               case 1:
               case 6:
               case 7:
                  excluded[i] = this.maxCounts[this.playerSide] < 100;
                  break;
               case 8:
                  excluded[i] = (this.stateWords[12] & 1 << 26 + this.playerSide) != 0;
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

            int pick;
            while(true) {
               pick = this.randomBelow(8);
               if(!excluded[pick]) {
                  break;
               }
            }

            this.pendingMask += 1 << pick + base;
         }

         this.stateWords[13] = (this.stateWords[13] & -1 - (255 << shift)) + (countdown << shift);
         if(this.menuType == 44) {
            this.showPending();
         }
      }

      this.stateWords[12] = status;
      if(this.menuType == 44 && (!this.alwaysShow || resume)) {
         this.cooldown = 0;
         this.setOptions(!this.alwaysShow?-1:124, 15, -1, false);
      }

      this.countNearby();
      this.writeStats();
      if(this.menuType == 44) {
         this.frameIndex = 1000000;
         this.drawWrappedTiles();
      }

      this.frameTick = 0;
   }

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

      this.maxPanX = this.offsetX + (this.mapWidth + 64 - this.screenWidth);
      this.maxPanY = this.offsetY + (this.mapHeight + 64 - this.screenHeight);
   }

   private void buildMenu(int type) {
      this.index = -1;
      this.arrowIcon = null;
      if(type == 42 && this.mode == 33 || type == 44) {
         if(type == 44 && this.focusTile == -1) {
            this.target = new Unit(100 + this.types[this.focusUnit], 1, -1);
            this.arrowIcon = this.loadIcon(100 + this.types[this.focusUnit]);
            int extraAbility = -1;
            if(this.types[this.focusUnit] != 11) {
               for(int k = 0; k < 8; ++k) {
                  if(this.matchKinds[k] == this.types[this.focusUnit]) {
                     if(this.mode != 49 && (this.stateWords[12] & 1 << k) == 0) {
                        break;
                     }

                     extraAbility = k + 6;
                     break;
                  }
               }
            } else if(this.occupied[this.focusUnit] != -1) {
               extraAbility = this.costs[this.occupied[this.focusUnit]];
            }

            if(extraAbility != -1) {
               this.target.addAbility(extraAbility, 1);
            }
         } else {
            this.target = type == 44?this.slots[this.focusTile]:this.candidates[this.activeIndex2];
         }

         this.itemCount2 = this.target.abilities.length;

         for(int i = 0; i < this.itemCount2; ++i) {
            this.ids[i] = this.target.abilities[i];
         }
      } else {
         int end;
         int start;
         if(type != 43 && type != 42) {
            end = 6;
            start = 0;
         } else {
            end = 25;
            start = type == 43?14:0;
         }

         this.itemCount2 = end - start;

         for(int i = start; i < end; ++i) {
            this.ids[i - start] = i;
         }
      }

      String prefix = "A";
      if(type == 43 && this.pad != 43) {
         this.cursorImage = this.loadImage("CSTL");
      } else if(type == 42 && this.mode == 33) {
         this.cursorImage = this.loadImage(prefix + this.costs[this.target.owner]);
      } else if(type == 42) {
         this.cursorImage = this.loadImage("L1");
      }

      if(this.iconImage == null) {
         this.iconImage = this.loadImage("BSSM");
      }

      if(this.pad != 43) {
         this.cursorIcon = this.loadImage("HIL");
      }

      if(this.pad != 43) {
         this.iconImages = new Image[25];
      }

      this.itemSize = 0;

      for(int i = 0; i < this.itemCount2; ++i) {
         int id = this.ids[i];
         Image image = null;
         if(i == 0 && this.arrowIcon != null) {
            image = this.arrowIcon;
         } else if(id < 6) {
            if(type != 43 || this.pad != 43) {
               this.iconImages[id] = this.loadImage(prefix + id);
            }

            image = this.iconImages[id];
         }

         int width;
         int height;
         if(image == null) {
            if(this.digitRenderer == null) {
               this.digitRenderer = new ClipRegion(this);
               this.digitRenderer.register("UT", this.loadImage("UT"));
            }

            ClipRegion renderer = id >= 100?this.bonusRenderer:this.digitRenderer;
            int frame = id - (id >= 100?100:6);
            width = renderer.frameWidth(frame);
            height = renderer.frameHeight(frame);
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

      if(type == 43 && this.pad != 43) {
         this.iconImages[this.costs[this.playerSide]] = this.loadImage("A" + this.costs[this.playerSide]);
      }

      int cellWidth = this.itemSize + 2;
      int cellHeight = this.itemSize + 2;
      this.itemHeight2 = 6 + this.textWidth("<", 0);
      int available = this.screenWidth - (this.itemHeight2 << 1);
      this.visibleCount2 = available / cellWidth;
      if(this.visibleCount2 > this.itemCount2) {
         this.visibleCount2 = this.itemCount2;
      }

      if((this.visibleCount2 & 1) == 0) {
         --this.visibleCount2;
      }

      if(this.visibleCount2 > 1) {
         this.gap2 = (available - this.visibleCount2 * cellWidth) / (this.visibleCount2 - 1);
         if(this.gap2 > cellWidth >> 1) {
            this.gap2 >>= 1;
         }
      } else {
         this.gap2 = 0;
      }

      this.itemHeight2 = this.screenWidth - this.visibleCount2 * cellWidth - (this.visibleCount2 - 1) * this.gap2 + 2 >> 1;
      int bottomMargin;
      if(type == 44) {
         this.itemCount = 4 + (this.screenHeight >> 6);
         bottomMargin = this.screenHeight >> 2;
      } else {
         this.itemCount = this.cursorImage.getHeight() + (this.screenHeight >> (type == 32?4:5));
         if(this.mode == 35) {
            this.itemCount += this.lineHeight + 2;
         }

         bottomMargin = this.barHeight;
      }

      this.listY = this.itemCount + cellHeight + 4 + (this.screenHeight >> 6);
      this.bannerHeight = this.screenHeight - this.listY - bottomMargin;
      if(this.mode != 35 || this.activeIndex2 != 1) {
         if(type != 43 || this.pad != 43) {
            this.selectedIndex = 0;
         }

         this.frameTick = 0;
      }

      if(type == 42 && this.mode == 33 && this.locked[this.activeIndex2]) {
         for(int i = 0; i < this.itemCount2; ++i) {
            if(this.ids[i] == this.chosen[this.activeIndex2]) {
               this.selectedIndex = i;
               break;
            }
         }
      }

      if(type == 43 || type == 32) {
         this.lives = this.screenHeight;
         this.animState = 1001000;
      } else {
         this.animState = 0;
      }

      this.battleOver = false;
      this.setOptions(type != 44?3:(this.target.owner == this.playerSide && this.mode != 49?17:-1), type == 42 && this.mode == 33?-1:5, -1, false);
      this.menuType = type;
      if(type == 44) {
         this.category = 4;
      }

      this.menuBar.setup(this.describe(this.ids[this.selectedIndex]), this.spacing, this.listY + this.lineHeight + 2, this.screenWidth - (this.spacing << 1), this.bannerHeight - this.lineHeight - 2, 12, 0, 4, 0);
   }
}
