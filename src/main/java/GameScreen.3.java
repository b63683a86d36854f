import javax.microedition.lcdui.Image;

public final class GameScreen extends MenuScreen {

   public static GameScreen instance;
   public int[] cellValues;
   public boolean keepBuffers;
   private Image[] frames;
   private String caption;
   private boolean success;
   private boolean dirty;
   private int unresolvedSide;
   private boolean busy;
   private int moveTimer;
   private int blinkTimer;
   private int choice;
   private int gameMode;
   private int scrollMin;
   private int frameIndex;

   public final void refresh() {
      refreshScreen();
   }

   public final void onBack() {
      if (currentScreen == 19) {
         closeMenu();
         return;
      }

      if (currentScreen == 44 && pad != 43 && category != 3 && (category != 2 || !alwaysShow) && category != 5) {
         if ((pendingMask & 0x200000) == 0) {
            if (!alwaysShow) {
               setOptions(-1, -1, 8, true);
            }
            pendingMask += 2097152;
            closeMenu();
            return;
         }
      } else if (currentScreen == 11 && panel.state != 19 && panel.state != 85 && panel.state != 20) {
         confirmPanel();
         closeMenu();
      }
   }

   private void startChoice(int choiceIn) {
      activeIndex = -1;
      choice = choiceIn;
      keepBuffers = false;

      //------ Mark as pending ------//
      if (choiceIn < 22 && choiceIn > -1) {
         final int tempB = 1 << choiceIn;
         if ((pendingMask & tempB) == 0) {
            pendingMask += tempB;
         }
      }

      locked = new boolean[] {!alwaysShow, false};
      candidates = null;

      //------ Unit for choosing ------//
      if (choiceIn >= 22
          && choiceIn != 36
          && choiceIn != 38) {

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
            scrollMin = 0;

            //Count own cells
            for (int i = 0; i < 41; i++) {
               if (occupied[i] == playerSide) {
                  scrollMin++;
               }
            }

            scrollMin = scrollMin * 100 / 41;

            //Consume the flag and double the share
            final int tempB = 1 << 22 + playerSide;
            if ((stats[12] & tempB) != 0) {
               stats[12] -= tempB;
               scrollMin *= 2;
            }
            break;
         }

         case 27:
            gameMode = 7;
            candidates[1] = slots[phase];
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
            final int tempB = choiceIn - 100;
            for (byte i = 0; i < 8; i++) {
               if (matchKinds[i] == tempB) {
                  candidates[1] = new Unit(i + 6, 1, -1);
                  break;
               }
            }
            break;
         }

         case 111:
            gameMode = 7;
            candidates[1] = new Unit(costs[occupied[phase]], 1, occupied[phase]);
            break;

         default:
            break;
      }

      locked[1] = locked[0];

      if (candidates != null) {
         if (candidates[1] != null) {
            locked[1] = candidates[1].owner == -1 || baseValues[candidates[1].owner] == 0;
         } else {
            candidates = null;
         }
      }

      //Both sides decided without player input
      final boolean fromMenu = locked[0] & locked[1];

      //------ Prepare animation ------//
      if (!fromMenu) {
         frames = new Image[33];
         cellValues = new int[] {-1, -1};
         writeStats();
      }

      if (candidates != null) {
         moves = new Combatant[] {null, null};
         chosen = new byte[] {-1, -1};

         do {
            //------ Get choice ------//
            resolveChoices();

            if (chosen[0] != -1 && chosen[1] != -1) {
               for (int i = 0; i < 2; i++) {
                  moves[i] = createMove(chosen[i], chosen[i+1&1], i == 0, fromMenu ? false : locked[i]);
               }
            }

            //------ Simulate ------//
            if (fromMenu) {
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

                  if (i != 4 && i != 5) total += gaps[i];
                  if (i >= 6 && i <= 14) fieldSum += gaps[i];
               }

               //------ Field level ------//
               boolean m2 = total > 0;
               Combatant master = m2 ? c[0] : c[1];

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
               final int side = m2 ? 1 : 0;
               if (candidates[side].accepts(chosen[side], candidates[side+1&1])) {
                  if (choiceIn != 27) {
                     category = 0;
                  }
                  success = candidates[0].count > 0;
                  break;
               }

               moves[side] = null;
               chosen[side] = -1;
               continue;
            }

            //------ Select for real ------//
            unresolvedSide = -1;

            for (int i = 0; i < 2; i++) {
               //------ Invalid ------//
               if (chosen[i] == -1) {
                  unresolvedSide = i;
                  break;
               }

               //------ Constraint ------//
               if (locked[i] && candidates[i].options.length != 1) {
                  unresolvedSide = i;
                  break;
               }
            }

            if (unresolvedSide != -1) {
               dirty = true;

               setScreen(42);
               return;
            }

            for (int i = 0; i < 2; i++) {
               final int slot = i == 0 ^ locked[0] ? 0 : 1;

               //------ Kind ------//
               if (chosen[i] < 6) {
                  frames[slot + 27] = loadImage("A" + chosen[i]);
               } else {
                  cellValues[slot] = chosen[i];
               }
            }
            break;
         } while (true);
      } else if (fromMenu) {
         category = 0;

         if (!success) {
            success = choiceIn == 19 || random(100) > 60;
         }
      } else {
         if (choiceIn >= 100) {
            cellValues[0] = focus.kind;
         } else {
            frames[27] = loadImage("A" + costs[playerSide]);
         }

         if (choiceIn != 19 && (choiceIn < 9 || choiceIn > 11)) {
            frames[28] = loadIcon(choiceIn);

            if (busy) {
               cellValues[1] = choiceIn < 100 ? (choiceIn == 12 ? 9 : 23) : choiceIn;
            }
         }
      }

      if (fromMenu || gameMode == -1) finishChoice(fromMenu, false); else {
         dirty = true;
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

      int[] durations = null;
      if (choice == 19 || choice == 7) {
         durations = fromScript ? new int[6] : panel.durations;
      }
      int value = !fromScript && panel != null ? panel.score : random(100);

      //------ Cancel display ------//
      moves = null;
      chosen = null;
      locked = null;

      if (fromEvent) {
         frames = null;
         cellValues = null;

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
         final int tempB = 1 << choice;
         if ((pendingMask & tempB) != 0) {
            pendingMask -= tempB;
         }
      }

      boolean init = choice >= 22;
      int stat = stats[12];
      int count = 0;

      //------ Collect target cells ------//
      if (choice == 12 && success || (choice == 5 || choice == 3 || choice == 2) && !success) {
         extra = new byte[41];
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

            extra[count++] = i;
         }
      }

      int breakEff = 0;

      //------ Effect on success ------//
      if (success) {
         boolean fix = false;

         switch (choice) {

            case 6:
               success = false;
               break;

            case 9:
            case 10:
            case 11:
               adjustStat(playerSide, 1000, 1, 1);
               break;

            case 12: {
               final byte k = extra[random(count)];
               final Unit tempC = new Unit(9, 1, playerSide);
               if (slots[k] == null) {
                  slots[k] = tempC;
               } else {
                  int n2 = slots[k].merge(tempC, false);
                  slots[k].commit(n2);
               }
               stat -= 8;
               stats[16] = (stats[16] & ~0xff) + 10;
               break;
            }

            case 15:
               if ((pendingMask & 0x20000) != 0) {
                  pendingMask -= 131072;
                  break;
               }
            case 13:
            case 14:
            case 16: {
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
               adjustStat(playerSide, 1500, 1, 1);
               break;

            case 19: {
               int n2 = 0;

               if (fromScript) {
                  for (int i = 0; i < 6; i++) {
                     durations[i] = 10 + random(30);
                  }
               }

               for (byte i = 0; i < 6; i++) {
                  n2 += durations[i];
               }

               category = 0;

               adjustStat(playerSide, n2, scrollMin, 1);
               break;
            }

            case 27:
               if (candidates[1].owner == -1) {
                  fix = true;
               }
               slots[phase] = null;
               moveTimer = -2;
               category = 2;
               init = false;
               focus.target = null;
               break;

            case 101:
               adjustStat(playerSide, 2000, -1, 1);
            case 100: {
               final int shift = playerSide << 3;
               stats[14] = (stats[14] & -1 - (255 << shift)) + (7 << shift);
               break;
            }

            case 102:
               adjustStat(playerSide, 200, 1, 1);
               break;

            case 103:
               adjustStat(playerSide, 600 + random(600), 1, 1);
               break;

            case 104:
            case 106: case 107: case 108: case 109:
               fix = true;
               break;

            case 105: {
               random(6);
               adjustStat(playerSide,
                          maxCounts[playerSide] / 10,
                          1, 1);
               break;
            }

            case 111: {
               final byte i = occupied[phase];
               boolean full = true;

               //------ Take a free slot ------//
               for (int iEtc = 0; iEtc < 3; iEtc++) {
                  final int shift = iEtc << 3;
                  if ((startValues[playerSide] >> shift & 0xff) == 0) {
                     full = false;
                     startValues[playerSide] += phase << shift;
                     break;
                  }
               }

               boolean warp = false;
               if (full) {
                  if (alwaysShow) {
                     setScreen(50);
                     return;
                  }
                  warp = true;
               } else {
                  //------ Remove from previous owner ------//
                  int j = 0;
                  int o = 0;
                  int missile;
                  for (int iEtc = 0; iEtc < 3 && (missile = startValues[i] >> (iEtc << 3) & 0xff) != 0; iEtc++) {
                     if (missile != phase) {
                        o += missile << (j << 3);
                        j++;
                     }
                  }

                  startValues[i] = o;

                  if (startValues[i] == 0) {
                     if (baseValues[i] == 1) {
                        warp = true;
                     } else {
                        for (int iEtc = 0; iEtc < 41; iEtc++) {
                           if (occupied[iEtc] == i) {
                              if (slots[iEtc] != null) {
                                 slots[iEtc].owner = playerSide;
                                 slots[iEtc].health = 50;
                                 occupied[iEtc] = playerSide;
                              } else {
                                 occupied[iEtc] = -1;
                              }
                           }
                        }

                        baseValues[i] = 3;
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
            focus.merge(candidates[1], false);
            if (candidates[1].kind == 10) {
               stats[16] = (stats[16] & ~0xff00) + 768;
            }

            if (choice != 27) {
               stat -= 1 << candidates[1].kind - 6;
            }
         }

         if (choice != 27 && choice != 19) {
            category = 0;
         }
      }

      //------ Effect on failure ------//
      if (!success) {
         switch (choice) {

            case 1:
               adjustStat(playerSide, maxCounts[playerSide], -1, 5);
               break;

            case 2:
               slots[extra[random(count)]] = null;
               break;

            case 3:
            case 5:
               occupied[extra[random(count)]] = -1;
               break;

            case 6:
               adjustStat(playerSide, maxCounts[playerSide], -10 - (100 - value) * 9 / 10, 100);
               break;

            case 7:
               adjustStat(playerSide, maxCounts[playerSide],
                          -(fromScript ? random(9) : 10 - durations[0]), 20);
               break;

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

            case 27:
               slots[phase] = candidates[1];
            case 104:
            case 106: case 107: case 108: case 109:
            case 111:
               init = false;
               break;

            case 103:
               adjustStat(playerSide, 600 + random(600), -1, 1);
               break;

            case 105:
               adjustStat(playerSide, maxCounts[playerSide], -1, 10);
               break;

            default:
               break;
         }

         category = 0;
      }

      //------ Scale the player's byte in stat 15 ------//
      if (choice == 17) {
         final int shift = playerSide << 3;
         int levelB = (stats[15] >> shift & 0xff) * breakEff / 100;
         if (levelB > 100) levelB = 100; else if (levelB == 0) levelB = 1;

         stats[15] = (stats[15] & -1 - (255 << shift)) + (levelB << shift);
      }

      extra = null;

      //------ Move ------//
      if (init) {
         occupied[phase] = playerSide;
         slots[phase] = focus;
      }

      if (choice != 27 || !success) {
         focus = null;
      }

      candidates = null;

      if (!fromEvent) {
         frameIndex = 1000000;
         drawWrappedTiles();
      }

      pad = 44;
      stats[12] = stat;

      if (!success && choice == 4) nextTurn(); else writeStats();

      success = false;

      //------ Display pending menu ------//
      if (category == 0
          && pendingMask != 0
          && currentScreen == 44) {
         showPending();
      }

      if (slots[phase] != null) {
         slots[phase].target = null;
      }
   }
}
