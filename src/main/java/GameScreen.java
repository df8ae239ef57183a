/*
 * Runs the in-game screen as a state machine. render is called once per frame; it advances tick
 * and then draws the current mode (field walking, scripted dialogue, messages, menus, shop, forge,
 * save slots, titles and transitions), and most modes also read Screen.key in the same call.
 * setState records the previous mode, zeroes tick, clears pending keys and prepares the new mode,
 * so handlers that wait for tick to pass 2 ignore input in their first frames. Dialogue comes from
 * the scene tables that readScene loads: each scene is a run of steps whose speaker and text are
 * looked up by index, cut up by Table.wrap into lineLengths and typed out by drawText. Screens
 * started by the script hand control back with eventControl.next (or back on cancel), while party
 * records live in units and money, items and equipment live in player.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
   Resource imageBank;
   /**
    * Current screen mode; render and setState switch on it, and drawBottomBar maps its six entries
    * onto modes 9 to 14.
    */
   public int state;
   GameCanvas game;
   public Actor[] entities;
   public StringBuffer text;
   /**
    * Mode that was active before the last setState call; drawMessage returns to it when the
    * message was opened with background mode 2.
    */
   private int prevState = 0;
   private int selectedIndex = 0;
   /**
    * Set once the mode 26 loading screen has called loadGame(0), so the load runs a single time
    * however long the mode stays up.
    */
   boolean mapLoaded = false;
   /**
    * Set once mode 25 has called startNewGame, so the new game is started a single time.
    */
   private boolean barDrawn = false;
   /**
    * Chooses the prompt and action of the confirm box in mode 37: 8 forges, 9 sells equipment, 10
    * buys an item, 11 buys equipment, 12 asks GameCanvas for state 2, 13 overwrites a save slot.
    */
   public int dialogKind = 0;
   /**
    * When true the field uses speed 8 instead of 4 for walking and camera, steps the unit's
    * position every third frame while idle, and key 57 ends flight instead of starting it.
    */
   public boolean running = false;
   /**
    * Set when the quest list or stats screen is opened from the field, so the back key returns to
    * mode 0 instead of the bottom menu (mode 8) and clears the flag.
    */
   public boolean fromField = false;
   /**
    * Counted up by update, independently of tick; drives map animation (every second frame),
    * flight steps and blinking markers.
    */
   public int frameCount;
   /**
    * Zero until the first update call, which stores Player.now() once.
    */
   private long startTime;
   // caches
   public Resource fileCache;
   public Resource mapCache;
   public Resource effectCache;
   public Resource uiCache;
   /**
    * Map built by loadScene; drawWorld draws nothing while it is null.
    */
   Config sceneMap;
   /**
    * Unit records rebuilt by resetData (38 of them); indices 0 to 7 are party members whose
    * membership is kept in player.partyFlags.
    */
   SaveData[] units;
   boolean[] unitFlags;
   byte[] unitStates;
   /**
    * Unit the player walks on the field; the camera follows it in mode 0 and switchUnit hands its
    * position to a new unit.
    */
   public int currentUnit = 0;
   public boolean paused = false;
   /**
    * Direction passed to moveUnit for every unit moved during a scripted move in mode 7.
    */
   public int moveMode;
   /**
    * Frames left in a scripted move; mode 7 moves the units each frame until it reaches zero, then
    * stops them and resumes the script.
    */
   public int moveTimer;
   /**
    * Main unit of a scripted move; in multi-select mode a negative value skips it.
    */
   public int targetUnit;
   public int secondaryTarget;
   /**
    * Inclusive range of units moved together in multi-select mode; a negative rangeStart turns the
    * range off.
    */
   public int rangeStart;
   public int rangeEnd;
   public boolean multiSelect = false;
   // scene scripts
   private int sceneCount;
   /**
    * Added to eventControl.vars[0] when key 49 on the field starts a scene.
    */
   private int mapOffset;
   private int typeCount;
   /**
    * Indexed by speaker id: a value of 0 or more shows the line without a name and selects the
    * portrait (0 to 7 through that unit's appearance, 8 and up directly); a negative value puts
    * the speaker's name and a colon in front of the line.
    */
   private byte[] typeFlags;
   private int stepCount;
   /**
    * Speaker id of each dialogue step, indexed by a scene's first step plus the line number.
    */
   byte[] stepIds;
   private byte[] stepTypes;
   /**
    * Index of each scene's first step, which is also the index of that step's text in dialogTexts.
    */
   short[] sceneOffsets;
   /**
    * Number of steps in each scene; mode 1 ends the scene when lineIndex reaches it.
    */
   private byte[] sceneLengths;
   private int lineIndex;
   private int sceneIndex;
   // tables
   public Table speakerNames;
   public Table dialogTexts;
   public Table titles;
   public Table skillNames;
   public Table unitNames;
   public Table effectNames;
   public Table questText;
   public Table questNames;
   public Table enemyTable;
   Monster[] looks;
   // dialog layout
   public int charPos;
   /**
    * Speaker id of the step being shown, used to look up typeFlags for the name prefix and the
    * portrait.
    */
   private int sceneId;
   /**
    * Result of Table.wrap: element 0 holds the number of lines and element n+1 the character count
    * of line n, which is how drawText finds where each line starts in the text.
    */
   public byte[] lineLengths;
   private String currentText;
   /**
    * Frames since the page or message began; drawText raises it by one per call and shows that
    * many characters, so it is reset whenever new text starts.
    */
   int frame;
   /**
    * Passed to drawText as its typing flag; a key pressed before the page is complete sets it
    * false so the rest of the page appears at once.
    */
   private boolean textVisible;
   /**
    * Set by drawText once the last visible row of the page is fully shown; key handlers only turn
    * the page or close the message when it is true.
    */
   private boolean lineDone;
   private int textColor;
   private int colorMode;
   /**
    * When 1, the next page starts already highlighted in savedColor; mode 1 sets it when a page
    * ends with a highlight still open.
    */
   private int colorState;
   private int savedColor;
   /**
    * Highlight colours selected by the letters A to D inside dialogue text; the array length
    * bounds which letters count as colour codes.
    */
   private int[] colorCodes;
   /**
    * Background and exit of a mode 2 message: 0 plain fill, 1 the world, 2 the menu backdrop with
    * a return to prevState, 3 no mode change at all.
    */
   private int bgMode;
   public int textLength;
   public static final int charWidth;
   public static final int charsPerLine;
   /**
    * Scene started when the player answers the yes/no prompt with the back key.
    */
   private int pendingOption;
   private StringBuffer choiceA;
   private StringBuffer choiceB;
   private StringBuffer choiceC;
   /**
    * Number of entries in the choice menu, 2 or 3 depending on whether showChoices got a third
    * scene.
    */
   private int choiceCount;
   SpriteSet eventControl;
   Player player;
   /**
    * Positions of the five intro sprites, plus one offset per frame phase 0 to 2 (shakeDx,
    * shakeDy) that is added to all of them so they jitter.
    */
   private int[] shakeX;
   private int[] shakeY;
   private int[] shakeDx;
   private int[] shakeDy;
   // equipment panel
   int selectedUnit;
   int selectedSlot;
   /**
    * Inventory tab 0 to 2; loadInventoryTab refills player.listEntries whenever it changes.
    */
   private int menuIndex;
   public Table statNames;
   private int statUnit;
   private int statSlot;
   private int recordCount;
   private byte[] levelArr;
   private byte[] expArr;
   /**
    * Per-skill records read by readStats; a positive entry names an effect in effectNames, and
    * bonusScale times (exp + 10) gives the percentage shown next to it.
    */
   public byte[] atkBonus;
   public byte[] defBonus;
   public byte[] critBonus;
   public byte[] bonusScale;
   private byte[] extraArr;
   /**
    * Kind of shop: 0, 3 and 4 sell equipment at weaponLevel with plus 5, 1 sells items, 2 buys the
    * player's equipment.
    */
   public int shopType;
   public int weaponLevel;
   public int slotIndex;
   /**
    * When 1, the vertical title in mode 31 is mirrored, its columns running left to right.
    */
   private int textAlign;
   private StringBuffer titleText;
   /**
    * Once set, mode 31 shows the whole title regardless of tick.
    */
   private boolean textFinished;
   // pending reward
   private int gainType;
   private int gainId;
   private int gainPlus;
   private int gainGrade;
   /**
    * Makes the back key in the save menu return to the field (mode 0) instead of the system menu,
    * clearing the flag.
    */
   boolean backPending;
   /**
    * Frames since the last setState; many handlers ignore keys until it passes 2, and timed
    * screens derive their progress from it.
    */
   int tick;
   /**
    * Selection index shared by several menus; setState zeroes it for the modes that use it, so it
    * never carries over between them.
    */
   int cursor;
   private int effectType;
   /**
    * Frames left in the current transition effect; startTransition sets it and drawTransition
    * counts it down.
    */
   private int effectTimer;
   /**
    * When set, drawWorld paints dark bands over the top and bottom 80 rows; transition 0 turns it
    * on and transition 1 off.
    */
   private boolean darkBackground;

   /**
    * Sets defaults and empty buffers only; player, eventControl, units, tables and scene data are
    * not set here, so they must be in place before setState or render use them.
    */
   public GameScreen(GameCanvas game) {
      this.frame = 0;
      this.textVisible = true;
      this.lineDone = false;
      this.colorMode = 0;
      this.colorState = 0;
      this.savedColor = 0;
      this.colorCodes = new int[]{16711680, 43520, 255, 5592405};
      this.bgMode = 0;
      this.textLength = 0;
      this.choiceCount = 0;
      this.shakeX = new int[]{11, 176, 139, 107, 6};
      this.shakeY = new int[]{0, 0, 48, 154, 239};
      this.shakeDx = new int[]{0, 11, 0};
      this.shakeDy = new int[]{0, 6, -2};
      this.textAlign = 0;
      this.textFinished = false;
      this.backPending = false;
      this.effectType = 0;
      this.effectTimer = 0;
      this.darkBackground = false;
      this.game = game;
      this.text = new StringBuffer();
      this.choiceA = new StringBuffer();
      this.choiceB = new StringBuffer();
      this.choiceC = new StringBuffer();
      this.titleText = new StringBuffer();
   }

   /**
    * Switches mode: remembers the old one for drawMessage, zeroes tick and clears both key fields
    * so the press that caused the switch is not read again by the new mode, then prepares the
    * mode.
    */
   public final void setState(int newState) {
      this.prevState = this.state;
      this.state = newState;
      this.tick = 0;
      Screen.key = Screen.NO_KEY;
      Screen.heldKey = Screen.NO_KEY;
      switch(newState) {
      case 0:
         this.tick = 0;
         return;
      case 1:
      case 2:
         this.lineIndex = 0;
         this.frame = 0;
         this.lineDone = false;
         this.colorMode = 0;
         this.colorState = 0;
         return;
      case 10:
         this.menuIndex = 0;
         // Mode 10 has no return, so after filling the item list it falls into the cursor reset
         // shared with modes 8 and 14.
         this.player.listItems(this.player.itemCounts);
         this.player.listScroll = 0;
      case 8:
      case 14:
         this.cursor = 0;
         break;
      case 9:
         // Selects the first member whose party flag is positive; if none is, selectedUnit keeps
         // its old value.
         for(int i = 0; i < 8; ++i) {
            if(this.player.partyFlags[i] > 0) {
               this.selectedUnit = i;
               break;
            }
         }

         this.selectedSlot = 0;
         return;
      case 11:
         this.statUnit = 0;
         this.statSlot = 0;
         return;
      case 12:
         this.player.questCursor = 0;
         int[] states = this.player.questStates;
         if(this.player.questList.length() != 0) {
            // questList stores quest indices as chars, so it is emptied before being rebuilt.
            this.player.questList.delete(0, this.player.questList.length());
         }

         // quests in states 1 and 2 are listed
         for(int i = 0; i < states.length; ++i) {
            if(states[i] >= 1 && states[i] <= 2) {
               this.player.questList.append((char)i);
            }
         }

         this.player.questCount = this.player.questList.length();
         // Five quests per page, rounded up: 7 quests give 7 / 5 = 1 page plus one for the
         // remainder of 2, so 2 pages.
         this.player.questPages = this.player.questCount / 5;
         if(this.player.questCount % 5 != 0) {
            ++this.player.questPages;
         }

         this.player.questPage = 0;
         return;
      case 13:
         this.cursor = 0;
         // The forge starts on the equipment list that the inventory uses for its tab 1.
         this.loadInventoryTab(1);
         return;
      case 16:
         this.cursor = 0;
         this.player.loadShop(this.shopType, this.slotIndex);
         return;
      case 17:
         // Title entry 0 is the text drawIntro reveals along the bottom bar.
         this.titleText.delete(0, this.titleText.length());
         this.titleText.append(this.titles.get(0));
         return;
      case 18:
      case 23:
         this.cursor = 0;
         return;
      case 29:
         this.cursor = 0;
         return;
      case 35:
         this.player.listCursor = 0;
         return;
      case 36:
         Screen.clearInput();
         return;
      default:
         break;
      }

   }

   /**
    * Draws the current mode and, for most modes, handles its keys in the same call; handlers that
    * change mode with setState still finish drawing this frame.
    */
   public final void render(Graphics g) {
      ++this.tick;
      switch(this.state) {
      case 0:
         if(this.running) {
            // The camera follows the walking unit at its walking speed, 8 per frame in flight and
            // 4 otherwise, so it keeps up.
            this.scrollView(this.units[this.currentUnit].getX(), this.units[this.currentUnit].getY(), 8);
         } else {
            this.scrollView(this.units[this.currentUnit].getX(), this.units[this.currentUnit].getY(), 4);
         }

         this.drawWorld(g);
         this.handleFieldKeys();
         break;
      case 1:
         this.drawWorld(g);
         switch(Screen.key) {
         case -7:
         case -6:
         case -5:
         case 53:
            // A press on a complete page turns the page; a press while still typing sets
            // textVisible false, so drawText shows the whole page at once and marks it done.
            if(this.lineDone) {
               this.textVisible = true;
               // A page ending inside a highlight passes its colour on, so the next page starts in
               // that colour instead of the normal one.
               if(this.colorMode == 1) {
                  this.colorState = 1;
                  this.savedColor = this.textColor;
               } else {
                  this.colorState = 0;
               }

               this.charPos += 3;
               this.frame = 0;
               if(this.charPos >= this.lineLengths[0]) {
                  ++this.lineIndex;
                  this.lineDone = false;
                  // End of the scene: its events are applied, and if that left a result message,
                  // mode 34 shows it before the script continues; otherwise the script resumes at
                  // once.
                  if(this.lineIndex >= this.sceneLengths[this.sceneIndex]) {
                     this.player.clearMessages();
                     this.player.applyEvents(2, this.sceneIndex);
                     if(this.player.results[0].length() != 0) {
                        this.setState(34);
                     } else {
                        this.eventControl.next();
                     }

                     this.lineDone = false;
                     return;
                  }

                  // Next step: its speaker decides whether the speaker name is put in front of the
                  // text, as in startScene.
                  this.sceneId = this.stepIds[this.sceneOffsets[this.sceneIndex] + this.lineIndex];
                  if(this.typeFlags[this.sceneId] >= 0) {
                     this.currentText = this.dialogTexts.get(this.sceneOffsets[this.sceneIndex] + this.lineIndex);
                  } else {
                     this.currentText = (new StringBuffer()).append(this.speakerNames.get(this.sceneId)).append("：").append(this.dialogTexts.get(this.sceneOffsets[this.sceneIndex] + this.lineIndex)).toString();
                  }

                  // Wrapped with the same arguments as in startScene so every step of a scene is
                  // paged the same way.
                  this.lineLengths = Table.wrap(this.currentText, 220, 7);
                  this.charPos = 0;
                  this.lineDone = false;
               }
            } else {
               this.textVisible = false;
            }
         }

         // Dialogue box fills the bottom 74 rows; three rows of text are drawn starting 10 rows
         // below its top.
         this.drawBoxPlain(g, 0, 320 - 74, 240, 74);
         this.drawText(g, this.currentText, 10, 320 - 64, 1053232, this.textVisible, 3);
         int speaker = this.typeFlags[this.sceneId];
         int portrait = -1;
         // Speakers 8 and up have their own portrait; 0 to 7 use the look of that party unit, and
         // a unit with a negative appearance shows none.
         if(speaker >= 8) {
            portrait = SaveData.portraits[speaker] - 1;
         } else if(speaker >= 0 && this.units[speaker].appearance >= 0) {
            portrait = SaveData.portraits[this.units[speaker].appearance] - 1;
         }

         if(portrait >= 0) {
            // Portraits start at image 12; the bottom-left anchor at the box's top edge puts the
            // face standing on top of the box.
            g.drawImage(this.imageBank.getImage(portrait + 12), 0, 320 - 74, 36);
         }
         break;
      case 2:
         if(this.bgMode == 1) {
            this.drawWorld(g);
         } else if(this.bgMode == 2) {
            g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);
         } else if(this.bgMode == 0) {
            Screen.fillScreen(1053232);
         }

         this.drawMessage(g);
         break;
      case 3:
         this.player.drawBattle(g);
         break;
      case 4:
         this.drawWorld(g);
         break;
      case 5:
         // Mode 5 is a pause: the world is drawn for delay frames, counted down here, then the
         // script resumes.
         if(this.eventControl.delay >= 0) {
            this.drawWorld(g);
            --this.eventControl.delay;
         } else {
            this.eventControl.next();
         }
         break;
      case 6:
         this.drawWorld(g);
         this.drawTransition(g);
         break;
      case 7:
         if(this.moveTimer > 0) {
            int followed = -1;
            // Each of the three groups is optional in multi-select; the camera follows targetUnit
            // if set, otherwise rangeStart, and never the secondary unit.
            if(this.multiSelect) {
               if(this.targetUnit >= 0) {
                  followed = this.targetUnit;
                  this.moveUnit(this.targetUnit, this.moveMode, 4);
               }

               if(this.secondaryTarget >= 0) {
                  this.moveUnit(this.secondaryTarget, this.moveMode, 4);
               }

               if(this.rangeStart >= 0) {
                  for(int unit = this.rangeStart; unit <= this.rangeEnd; ++unit) {
                     if(followed < 0) {
                        followed = this.rangeStart;
                     }

                     this.moveUnit(unit, this.moveMode, 4);
                  }
               }
            } else {
               this.moveUnit(this.targetUnit, this.moveMode, 4);
               followed = this.targetUnit;
            }

            if(followed >= 0) {
               this.scrollView(this.units[followed].getX(), this.units[followed].getY(), 4);
            }

            --this.moveTimer;
         } else {
            // When the timer runs out the same units are put back to action 0 and the script
            // continues.
            if(this.multiSelect) {
               if(this.targetUnit >= 0) {
                  this.units[this.targetUnit].setAction((byte)0);
               }

               if(this.secondaryTarget >= 0) {
                  this.units[this.secondaryTarget].setAction((byte)0);
               }

               if(this.rangeStart >= 0) {
                  for(int unit = this.rangeStart; unit <= this.rangeEnd; ++unit) {
                     this.units[unit].setAction((byte)0);
                  }
               }
            } else {
               this.units[this.targetUnit].setAction((byte)0);
            }

            this.eventControl.next();
         }

         this.drawWorld(g);
         break;
      case 8:
         this.drawWorld(g);
         this.drawBottomBar(g);
         break;
      case 9:
         // Keys are ignored for the first two frames of the equipment screen.
         if(this.tick > 2) {
            switch(Screen.key) {
            case -7:
               this.setState(8);
               return;
            case -6:
            case -5:
            case 53:
               // Lists the inventory equipment matching the type of the chosen slot and opens the
               // picker in mode 35.
               this.player.listEquips(this.selectedUnit, this.player.slotTypes[this.selectedSlot]);
               this.setState(35);
               return;
            case -4:
            case 54:
               this.selectedUnit = Player.nextMember(this.selectedUnit, this.player.partyFlags, 1, 127);
               break;
            case -3:
            case 52:
               this.selectedUnit = Player.prevMember(this.selectedUnit, this.player.partyFlags, 1, 127);
               break;
            case -2:
            case 56:
               // Up and down move through the six slots, wrapping around; keys 52 and 54 cycle
               // through party members by their flags.
               this.selectedSlot = Screen.next(this.selectedSlot, 6, true);
               break;
            case -1:
            case 50:
               this.selectedSlot = Screen.prev(this.selectedSlot, 6, true);
            }
         }

         g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);
         this.drawBox(g, 0, 0, 240, 126);
         this.drawBox(g, 0, 284, 240, 36);
         this.drawBox(g, 0, 126, 120, 158);
         this.drawBox(g, 120, 126, 120, 158);
         int face = -1;
         if(this.units[this.selectedUnit].appearance >= 0) {
            face = SaveData.portraits[this.units[this.selectedUnit].appearance] - 1;
         }

         // Clips the portrait to the 60 by 70 frame drawn right after, then restores the
         // full-screen clip.
         g.setClip(20, 10, 60, 70);
         g.drawImage(this.imageBank.getImage(face + 12), 50, 10, 17);
         g.setClip(0, 0, 240, 320);
         g.setColor(2772087);
         g.drawRect(20, 10, 60, 70);
         g.setColor(5535393);
         g.drawRect(21, 11, 58, 68);
         g.drawString(this.unitNames.get(this.selectedUnit), 100, 28, 20);
         Screen.drawMarker(this.imageBank.getImage(0), 18, 16, 24, 5);
         Screen.drawMarker(this.imageBank.getImage(0), 82, 16, 20, 6);
         g.setColor(1053232);
         g.drawImage(this.imageBank.getImage(66), 235, 20, 24);
         // Money is drawn right-aligned against the coin icon at image 66.
         g.drawString((new StringBuffer()).append(this.player.money).append("").toString(), 217, 22, 40);
         g.drawString((new StringBuffer()).append("等级").append(this.units[this.selectedUnit].level).toString(), 160, 28, 20);
         g.drawString((new StringBuffer()).append("攻击").append(this.units[this.selectedUnit].getAttack()).toString(), 100, 50, 20);
         g.drawString((new StringBuffer()).append("防御").append(this.units[this.selectedUnit].getDefense()).toString(), 160, 50, 20);
         g.drawString((new StringBuffer()).append("根骨").append(this.units[this.selectedUnit].getConstitution()).toString(), 100, 72, 20);
         g.drawString((new StringBuffer()).append("爆击").append(this.units[this.selectedUnit].getCrit()).toString(), 160, 72, 20);
         g.setColor(5535393);
         // Highlight bar for the selected slot; rows are 22 apart from y 146, matching the six
         // slot names below.
         g.fillRect(4, 146 + this.selectedSlot * 22, 112, 18);
         g.setColor(2772087);
         g.drawRect(4, 146 + this.selectedSlot * 22, 112, 18);
         g.setColor(1053232);
         this.drawSlotItem(this.selectedUnit, 0, 10, 146, 20);
         g.setColor(1053232);
         this.drawSlotItem(this.selectedUnit, 1, 10, 168, 20);
         g.setColor(1053232);
         this.drawSlotItem(this.selectedUnit, 2, 10, 190, 20);
         g.setColor(1053232);
         this.drawSlotItem(this.selectedUnit, 3, 10, 212, 20);
         g.setColor(1053232);
         this.drawSlotItem(this.selectedUnit, 4, 10, 234, 20);
         g.setColor(1053232);
         this.drawSlotItem(this.selectedUnit, 5, 10, 256, 20);
         // Details of the equipment in the selected slot are drawn in the right-hand panel.
         short plus = this.units[this.selectedUnit].equipPlus[this.selectedSlot];
         short grade = this.units[this.selectedUnit].equipGrade[this.selectedSlot];
         short equipId = this.units[this.selectedUnit].equipIds[this.selectedSlot];
         this.player.drawEquipInfo(g, 120, 126, equipId, plus, grade);
         GameCanvas.showMessage("更换装备", 1053232);
         GameCanvas.showMessageRight("返回", 1053232);
         break;
      case 10:
         this.drawInventory(g);
         break;
      case 11:
         this.drawStats(g);
         break;
      case 12:
         this.drawQuestList(g);
         break;
      case 13:
         this.drawForge(g);
         break;
      case 14:
         this.drawSystemMenu(g);
         break;
      case 16:
         this.drawShop(g);
         break;
      case 17:
         this.drawIntro(g);
         break;
      case 18:
         this.drawSaveMenu(g, true);
         break;
      case 19:
         this.sceneMap.drawOverview(g);
         break;
      case 20:
         this.drawGameOver(g);
         break;
      case 22:
         this.drawFinished(g);
         break;
      case 23:
         this.drawTreasure(g);
         break;
      case 24:
         break;
      case 25:
         g.setColor(16777215);
         g.fillRect(75, 320 - 41, 92, 9);
         g.setColor(1053232);
         g.fillRect(76, 320 - 40, 12, 7);
         // The loading bar is painted for a couple of frames before the new game is started within
         // the same render call, and barDrawn keeps it from starting twice.
         if(!this.barDrawn && this.tick > 2) {
            this.startNewGame();
            this.barDrawn = true;
         }
         break;
      case 26:
         Screen.fillScreen(1053232);
         g.setColor(16777215);
         g.drawString("载入地图中..", 120, 320 - 76, 17);
         g.setColor(16777215);
         g.fillRect(75, 320 - 41, 92, 9);
         g.setColor(1053232);
         g.fillRect(76, 320 - 40, 12, 7);
         // Same pattern as mode 25: the loading text and bar are shown first, then loadGame(0)
         // runs once.
         if(this.tick > 2 && !this.mapLoaded) {
            this.mapLoaded = true;
            this.player.loadGame(0);
         }
         break;
      case 27:
         this.drawWorld(g);
         this.drawYesNo(g);
         break;
      case 29:
         this.drawWorld(g);
         this.drawChoiceMenu(g);
         break;
      case 30:
         this.drawWorld(g);
         this.drawGain(g, this.gainType, this.gainId, this.gainPlus, this.gainGrade);
         break;
      case 31:
         g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);
         g.setColor(1053232);
         int length = this.titleText.length();
         // One more character every two frames, capped at the title length.
         int shown = this.tick / 2;
         if(shown > length) {
            shown = length;
         }

         if(this.textFinished) {
            shown = length;
         }

         // Eight characters per column, rounded up: a 10-character title gives 1 full column plus
         // 1 for the remainder of 2, so 2 columns.
         int rest = length % 8;
         int columns = (length - rest) / 8;
         if(rest != 0) {
            ++columns;
         }

         int spacing = charWidth + 12;
         // The block of columns is centred on the 240-wide screen and right is its right-hand
         // start; with a 12-wide character and 2 columns the block is 24 + 12 = 36 wide, so right
         // is 240 - 102 = 138.
         int right = 240 - (240 - (spacing * (columns - 1) + charWidth) >> 1);

         // vertical text, eight characters per column, drawn with a dark outline
         for(int i = 0; i < shown; ++i) {
            // Characters run down a column in steps of 22 and each new column starts spacing
            // further left, so the title reads top to bottom, right to left.
            int row = i % 8;
            int charY = 72 + row * 22;
            int charX = right - (i - row) / 8 * spacing;
            g.setColor(0);
            // Align 1 mirrors x across the screen, so the columns run left to right instead.
            if(this.textAlign == 1) {
               g.drawChar(this.titleText.charAt(i), 240 - charX + 1, charY, 20);
            } else {
               g.drawChar(this.titleText.charAt(i), charX + 1, charY, 20);
            }

            if(this.textAlign == 1) {
               g.drawChar(this.titleText.charAt(i), 240 - charX - 1, charY, 20);
            } else {
               g.drawChar(this.titleText.charAt(i), charX - 1, charY, 20);
            }

            if(this.textAlign == 1) {
               g.drawChar(this.titleText.charAt(i), 240 - charX, charY + 1, 20);
            } else {
               g.drawChar(this.titleText.charAt(i), charX, charY + 1, 20);
            }

            if(this.textAlign == 1) {
               g.drawChar(this.titleText.charAt(i), 240 - charX, charY - 1, 20);
            } else {
               g.drawChar(this.titleText.charAt(i), charX, charY - 1, 20);
            }

            g.setColor(16777215);
            if(this.textAlign == 1) {
               g.drawChar(this.titleText.charAt(i), 240 - charX, charY, 20);
            } else {
               g.drawChar(this.titleText.charAt(i), charX, charY, 20);
            }
         }

         // After twice the title length in frames the script resumes and textFinished keeps the
         // full title shown.
         if(this.tick > length * 2) {
            this.eventControl.next();
            this.textFinished = true;
         }
         break;
      case 33:
         this.player.drawQuestInfo(g);
         break;
      case 34:
         this.drawResults(g);
         break;
      case 35:
         this.drawEquipSelect(g);
         break;
      case 36:
         g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);
         this.game.paintConfirm(g);
         break;
      case 37:
         this.drawConfirm(g);
         break;
      default:
         break;
      }

   }

   /**
    * Field input for mode 0. A held direction key replaces the pressed key so walking continues
    * while it is held; a frame without a handled key falls to the default branch, which stops the
    * walk, moves a flying unit and checks map events at the unit's position.
    */
   private void handleFieldKeys() {
      int key = Screen.key;
      // held direction keys keep the unit walking
      switch(Screen.heldKey) {
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
         key = Screen.heldKey;
      }

      int speed = this.running ? 8 : 4;
      switch(key) {
      case -7:
         this.setState(8);
         break;
      case -6:
         this.setState(23);
         break;
      case -4:
      case 54:
         // Direction input only moves the unit while its action is 0 or 1; other actions ignore
         // it.
         switch(this.units[this.currentUnit].action) {
         case 0:
         case 1:
            // Direction codes passed to move: key 54 gives 1, 52 gives 3, 56 gives 2 and 50 gives
            // 0.
            this.moveUnit(this.currentUnit, 1, speed);
         }
         break;
      case -3:
      case 52:
         switch(this.units[this.currentUnit].action) {
         case 0:
         case 1:
            this.moveUnit(this.currentUnit, 3, speed);
         }
         break;
      case -2:
      case 56:
         switch(this.units[this.currentUnit].action) {
         case 0:
         case 1:
            this.moveUnit(this.currentUnit, 2, speed);
         }
         break;
      case -1:
      case 50:
         switch(this.units[this.currentUnit].action) {
         case 0:
         case 1:
            this.moveUnit(this.currentUnit, 0, speed);
         }
         break;
      case 49:
         // Starts a dialogue scene chosen by script variable 0 offset by this map's scene base.
         this.startScene(this.eventControl.vars[0] + this.mapOffset, 0);
         break;
      case 51:
         this.fromField = true;
         this.setState(12);
         break;
      case 55:
         this.fromField = true;
         this.setState(11);
         break;
      case 57:
         // Flight cannot start on maps whose outdoor flag is 0, but it can always be ended there.
         if(!this.running && Config.outdoorFlags[Config.mapId] == 0) {
            this.showMessage("这不能使用轻功", 1);
            break;
         }

         // While the record at index 5 of 180676 is not positive, maps other than 4 and 7 show
         // scene 5 of sceneManager instead of toggling flight.
         if(Screen.readRecord(180676, 5) <= 0 && Config.mapId != 4 && Config.mapId != 7) {
            this.game.sceneManager.show(5, false, false);
            break;
         }

         if(this.running) {
            this.units[this.currentUnit].endFlight();
            break;
         }

         this.units[this.currentUnit].startFlight();
         break;
      default:
         if(this.units[this.currentUnit].action == 1) {
            this.units[this.currentUnit].setAction((byte)0);
         }

         // In flight the position steps on its own every third frame even with no key pressed.
         if(this.running && this.frameCount % 3 == 0) {
            this.units[this.currentUnit].position.step();
         }

         this.sceneMap.checkEvents(this.units[this.currentUnit].position);
      }
   }

   /**
    * Quest list (mode 12): five quests per page, cursor and page kept in player; confirm wraps the
    * chosen quest's text and opens the detail view in mode 33.
    */
   private void drawQuestList(Graphics g) {
      switch(Screen.key) {
      case -7:
         if(this.fromField) {
            this.setState(0);
            this.fromField = false;
            return;
         }

         this.setState(8);
         break;
      case -6:
      case -5:
      case 53:
         if(this.player.questCount > 0) {
            char quest = this.player.questList.charAt(this.player.questCursor);
            this.player.questInfo = this.questText.get(quest);
            this.charPos = 0;
            // Wrapped to width 202 with charsPerLine, the same arguments showMessage uses.
            this.lineLengths = Table.wrap(this.player.questInfo, 202, charsPerLine);
            this.setState(33);
         }
         break;
      case -2:
      case 56:
         if(this.player.questCount == 0) {
            return;
         }

         this.player.questCursor = Screen.next(this.player.questCursor, this.player.questCount, false);
         // The page follows the cursor: moving past the last row of a page turns to the next page,
         // and moving above its first row turns back.
         if(this.player.questCursor >= (this.player.questPage + 1) * 5) {
            this.player.questPage = Screen.next(this.player.questPage, this.player.questPages, false);
         }
         break;
      case -1:
      case 50:
         if(this.player.questCount == 0) {
            return;
         }

         this.player.questCursor = Screen.prev(this.player.questCursor, this.player.questCount, false);
         if(this.player.questCursor < this.player.questPage * 5) {
            this.player.questPage = Screen.prev(this.player.questPage, this.player.questPages, false);
         }
         break;
      default:
         break;
      }

      g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);
      if(this.player.questCount == 0) {
         g.setColor(1053232);
         g.drawString("四处逛逛吧", 120, 140, 17);
         GameCanvas.showMessageRight("返回", -1);
         return;
      }

      int lineY = 54;
      // Rows are 48 apart and only the quests of the current page are drawn.
      int first = this.player.questPage * 5;

      for(int i = 0; i < 5 && i + first < this.player.questCount; ++i) {
         char quest = this.player.questList.charAt(i + first);
         if(this.player.questCursor == i + first) {
            g.setColor(255);
         } else {
            g.setColor(1053232);
         }

         g.drawString((new StringBuffer()).append(this.questNames.get(quest)).append("事件").toString(), 120, lineY + 2, 17);
         lineY += 48;
      }

      // Arrows at top and bottom show that the cursor can still move in that direction.
      if(this.player.questCursor > 0) {
         Screen.drawArrow(this.imageBank.getImage(0), 113, 10, 3);
      }

      if(this.player.questCursor < this.player.questCount - 1) {
         Screen.drawArrow(this.imageBank.getImage(0), 113, 292, 0);
      }

      GameCanvas.showMessage("确定", -1);
      GameCanvas.showMessageRight("返回", -1);
   }

   /**
    * Forge (mode 13): picks an owned piece of equipment and asks to raise its grade by one through
    * confirm kind 8, if the player has enough money.
    */
   private void drawForge(Graphics g) {
      int count = this.player.listEntries.length();
      switch(Screen.key) {
      case -7:
         this.setState(8);
         return;
      // Forging costs what the piece is worth at its next grade.
      case -6:
      case -5:
      case 53:
         if(count > 0) {
            this.player.forgeIndex = this.player.listEntries.charAt(this.cursor);
            // With an equipValues entry of 6, plus 2 and grade 1 the cost is 36 / 2 + 2 * 10 + 2 *
            // 100 = 238.
            this.player.forgeCost = equipPrice(this.player.getEquipField(this.player.forgeIndex, 0), this.player.getEquipField(this.player.forgeIndex, 2), this.player.getEquipField(this.player.forgeIndex, 3) + 1);
            this.dialogKind = 8;
            if(this.player.money < this.player.forgeCost) {
               this.showMessage("你的银子不够", 2);
            } else {
               this.setState(37);
            }
         }
         return;
      case -2:
      case 56:
         if(count > 0) {
            this.cursor = Screen.next(this.cursor, count, true);
         }
         break;
      case -1:
      case 50:
         if(count > 0) {
            this.cursor = Screen.prev(this.cursor, count, true);
         }
         break;
      default:
         break;
      }

      g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);
      this.drawBox(g, 0, 0, 240, 90);
      this.drawBox(g, 0, 284, 240, 36);
      this.drawBox(g, 0, 90, 120, 194);
      this.drawBox(g, 120, 90, 120, 194);
      g.drawString("选择装备", 120, 20, 17);
      g.drawImage(this.imageBank.getImage(66), 230, 20, 24);
      g.drawString((new StringBuffer()).append(this.player.money).append("").toString(), 212, 28, 40);
      this.player.drawEquipList(90, g, this.cursor);
      GameCanvas.showMessage("打造", 1053232);
      GameCanvas.showMessageRight("返回", 1053232);
   }

   /**
    * Shop (mode 16): the shop type chooses the list, the confirm kind and the button label; the
    * back key returns straight to the field.
    */
   private void drawShop(Graphics g) {
      int count = this.player.listEntries.length();
      if(this.tick > 2) {
         switch(Screen.key) {
         case -7:
            this.setState(0);
            return;
         case -6:
         case -5:
         case 53:
            switch(this.shopType) {
            case 0:
            case 3:
            case 4:
               this.dialogKind = 11;
               this.setState(37);
               break;
            case 1:
               this.dialogKind = 10;
               this.setState(37);
               break;
            case 2:
               // Only the selling shop checks for an empty list before confirming; the buying
               // lists open the confirm box as they are.
               if(count > 0) {
                  this.dialogKind = 9;
                  this.setState(37);
               }
            }
            break;
         case -2:
         case 56:
            if(count > 0) {
               this.cursor = Screen.next(this.cursor, count, true);
            }
            break;
         case -1:
         case 50:
            if(count > 0) {
               this.cursor = Screen.prev(this.cursor, count, true);
            }
         }
      }

      g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);
      this.drawBox(g, 0, 0, 240, 38);
      this.drawBox(g, 0, 284, 240, 36);
      this.drawBox(g, 0, 38, 120, 246);
      this.drawBox(g, 120, 38, 120, 246);
      g.drawString("选择物品", 120, 9, 17);
      g.drawImage(this.imageBank.getImage(66), 230, 20, 24);
      g.drawString((new StringBuffer()).append(this.player.money).append("").toString(), 212, 28, 40);
      switch(this.shopType) {
      case 0:
      case 3:
      case 4:
         this.drawShopList(g, this.cursor, 56);
         GameCanvas.showMessage("购买", 0);
         break;
      case 1:
         this.player.drawItemList(g, this.cursor);
         GameCanvas.showMessage("购买", 0);
         break;
      case 2:
         this.player.drawEquipList(90, g, this.cursor);
         GameCanvas.showMessage("卖出", 0);
      }

      GameCanvas.showMessageRight("退出", 0);
   }

   /**
    * Game-over screen: only the back key does anything, sending GameCanvas to state 2.
    */
   private void drawGameOver(Graphics g) {
      switch(Screen.key) {
      case -7:
         GameCanvas.setNextState(2);
         break;
      default:
         break;
      }

      Screen.fillScreen(1053232);
      g.drawImage(this.imageBank.getImage(11), 120, 320 / 2 - 20, 17);
      GameCanvas.showMessageRight("重新来过", 16746496);
   }

   /**
    * Ending screen: on the back key the progress record is updated, then GameCanvas returns to
    * state 0.
    */
   private void drawFinished(Graphics g) {
      switch(Screen.key) {
      case -7:
         Screen.commit();
         GameCanvas.setNextState(0);
         Globals.mode = 0;
         Launcher.counter = 30469;
         // Sum of the levels of units 0, 1 and 5, capped at 300; a sum of 150 stores 150 and 150 *
         // 100 / 300 = 50 as the percentage byte.
         int total = this.units[0].level + this.units[1].level + this.units[5].level;
         if(total > 300) {
            total = 300;
         }

         // Both values are written only when the new sum beats the stored one.
         if(Screen.readRecord(182564, 0) < total) {
            Screen.writeRecord(total, 182564, 0);
            int percent = total * 100 / 300;
            if(percent > 100) {
               percent = 100;
            }

            Screen.writeByte((byte)percent, 182545);
         }

         Screen.commit();
         return;
      default:
         Screen.fillScreen(1053232);
         g.setColor(16746496);
         g.drawString("全剧终", 120, 140, 17);
         GameCanvas.showMessageRight("结束", 16746496);
      }
   }

   /**
    * Seven-entry menu drawn from extraTable entries 10 to 16; some entries first open a
    * sceneManager screen while its flag at 180676 is still zero.
    */
   private void drawTreasure(Graphics g) {
      if(this.tick > 2) {
         switch(Screen.key) {
         case -7:
            this.setState(0);
            break;
         case -6:
         case -5:
         case 53:
            // Highest and lowest level over all party members; lowest starts from unit 0, which
            // resetData always puts in the party.
            int highest = 0;
            int lowest = this.units[0].level;

            for(int i = 0; i < 8; ++i) {
               if(this.player.partyFlags[i] != 0) {
                  if(this.units[i].level > highest) {
                     highest = this.units[i].level;
                  }

                  if(lowest > this.units[i].level) {
                     lowest = this.units[i].level;
                  }
               }
            }

            // Entry 3 is refused once every member is at least level 99; otherwise scene 10 comes
            // first at level 15 and scene 11 at level 30 while their flags are zero, then scene 6.
            if(this.cursor == 3) {
               if(lowest < 99) {
                  if(highest >= 15 && Screen.readRecord(180676, 10) == 0) {
                     this.game.sceneManager.show(10, false, false);
                     return;
                  }

                  if(highest >= 30 && Screen.readRecord(180676, 11) == 0) {
                     this.game.sceneManager.show(11, false, false);
                     return;
                  }

                  this.game.sceneManager.show(6, false, false);
                  return;
               }

               this.showMessage("等级已满", 2);
               return;
            }

            // Other entries open sceneManager screen 3 + cursor while its flag is zero; after that
            // only entry 0 opens it again and entry 1 goes to the system menu.
            if(Screen.readRecord(180676, 3 + this.cursor) == 0) {
               this.game.sceneManager.show(3 + this.cursor, false, false);
               return;
            }

            if(this.cursor == 0) {
               this.game.sceneManager.show(3 + this.cursor, false, false);
            }

            if(this.cursor == 1) {
               this.setState(14);
            }
            return;
         case -2:
         case 56:
            this.cursor = Screen.next(this.cursor, 7, true);
            break;
         case -1:
         case 50:
            this.cursor = Screen.prev(this.cursor, 7, true);
         }
      }

      g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);

      for(int i = 0; i < 7; ++i) {
         int lineY = 59 + i * 26;
         if(i == this.cursor) {
            g.setColor(255);
         } else {
            g.setColor(1053232);
         }

         g.drawString(this.game.extraTable.get(i + 10), 120, lineY, 17);
      }

      GameCanvas.showMessage("确定", 1053232);
      GameCanvas.showMessageRight("返回", 1053232);
   }

   /**
    * Equipment picker (mode 35): lists inventory pieces for the selected slot and swaps the chosen
    * one into the unit. It uses player.listTick as its input delay, counting it up until it passes
    * 2.
    */
   private void drawEquipSelect(Graphics g) {
      int count = this.player.listEntries.length();
      if(this.player.listTick > 2) {
         switch(Screen.key) {
         case -7:
            // setState(9) reselects the first party member, so the unit being edited is put back
            // afterwards.
            int unit = this.selectedUnit;
            this.setState(9);
            this.selectedUnit = unit;
            return;
         case -6:
         case -5:
         case 53:
            if(count > 0) {
               this.player.chosenEntry = this.player.listEntries.charAt(this.player.listCursor);
               // the replaced equipment goes back to the inventory
               if(this.units[this.selectedUnit].equipIds[this.selectedSlot] >= 0) {
                  this.player.addEquip(this.units[this.selectedUnit].equipIds[this.selectedSlot], this.units[this.selectedUnit].equipPlus[this.selectedSlot], this.units[this.selectedUnit].equipGrade[this.selectedSlot]);
               }

               // Equipment fields 0 to 3 are id, extra, plus and grade, copied into the slot's
               // four arrays.
               this.units[this.selectedUnit].equipIds[this.selectedSlot] = (short)this.player.getEquipField(this.player.chosenEntry, 0);
               this.units[this.selectedUnit].equipExtra[this.selectedSlot] = (short)this.player.getEquipField(this.player.chosenEntry, 1);
               this.units[this.selectedUnit].equipPlus[this.selectedSlot] = (short)this.player.getEquipField(this.player.chosenEntry, 2);
               this.units[this.selectedUnit].equipGrade[this.selectedSlot] = (short)this.player.getEquipField(this.player.chosenEntry, 3);
               // The chosen piece leaves the inventory after the old piece was added, so the list
               // indices are read before either change is used again.
               this.player.removeEquip(this.player.chosenEntry);
               int selected = this.selectedUnit;
               this.setState(9);
               this.selectedUnit = selected;
               return;
            }
            break;
         case -2:
         case 56:
            if(count > 0) {
               this.player.listCursor = Screen.next(this.player.listCursor, count, true);
            }
            break;
         case -1:
         case 50:
            if(count > 0) {
               this.player.listCursor = Screen.prev(this.player.listCursor, count, true);
            }
         }
      } else {
         ++this.player.listTick;
      }

      g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);
      this.drawBox(g, 0, 0, 240, 56);
      this.drawBox(g, 0, 284, 240, 36);
      this.drawBox(g, 0, 56, 120, 228);
      this.drawBox(g, 120, 56, 120, 228);
      g.drawString("选择装备", 120, 20, 17);
      this.player.drawEquipList(56, g, this.player.listCursor);
      GameCanvas.showMessage("装备", 1053232);
      GameCanvas.showMessageRight("返回", 1053232);
   }

   /**
    * Confirm box (mode 37): applies the action picked by dialogKind on the confirm keys and
    * returns to the calling mode on the back key, then draws the prompt.
    */
   private void drawConfirm(Graphics g) {
      int key = Screen.key;
      switch(this.dialogKind) {
      case 8:
         if(key == -6 || key == 53 || key == -5) {
            int grade = this.player.getEquipField(this.player.forgeIndex, 3) + 1;
            // Equipment entries take four chars each in equipData, with the grade at offset 3, so
            // entry 2 stores its grade at char 11.
            this.player.equipData.setCharAt((this.player.forgeIndex << 2) + 3, (char)grade);
            this.player.money -= this.player.forgeCost;
            this.setState(13);
            this.showMessage("打造成功！", 2);
         }

         if(key == -7) {
            this.setState(13);
         }
         break;
      case 9:
         if(key == -6 || key == 53 || key == -5) {
            char entry = this.player.listEntries.charAt(this.cursor);
            // Selling pays a quarter of the list price: a piece valued at 268 sells for 67.
            int price = equipPrice(this.player.getEquipField(entry, 0), this.player.getEquipField(entry, 2), this.player.getEquipField(entry, 3)) / 4;
            this.player.removeEquip(entry);
            this.player.loadShop(this.shopType, this.slotIndex);
            this.player.money += price;
            this.setState(16);
            this.showMessage("卖出了装备", 2);
         }

         if(key == -7) {
            this.setState(16);
         }
         break;
      case 10:
         if(key == -6 || key == 53 || key == -5) {
            char entry = this.player.listEntries.charAt(this.cursor);
            int price = itemPrice(entry);
            if(this.player.money >= price) {
               // Item counts are capped at 99; a purchase at 99 still takes the money.
               ++this.player.itemCounts[entry];
               if(this.player.itemCounts[entry] > 99) {
                  this.player.itemCounts[entry] = 99;
               }

               this.player.money -= price;
               this.setState(16);
               this.showMessage("购买成功", 2);
            } else {
               this.setState(16);
               this.showMessage("你的银子不够", 2);
            }
         }

         if(key == -7) {
            this.setState(16);
         }
         break;
      case 11:
         if(key == -6 || key == 53 || key == -5) {
            char entry = this.player.listEntries.charAt(this.cursor);
            int level = this.weaponLevel;
            // Shop equipment always has plus 5 and the shop's weaponLevel as grade, both in the
            // price and in the piece added.
            int price = equipPrice(entry, 5, level);
            if(this.player.money >= price) {
               this.player.addEquip(entry, 5, level);
               this.player.money -= price;
               this.setState(16);
               this.showMessage("购买成功", 2);
            } else {
               this.setState(16);
               this.showMessage("你的银子不够", 2);
            }
         }

         if(key == -7) {
            this.setState(16);
         }
         break;
      case 12:
         if(key == -6 || key == 53 || key == -5) {
            GameCanvas.setNextState(2);
         }

         if(key == -7) {
            this.setState(14);
         }
         break;
      case 13:
         if(key == -6 || key == 53 || key == -5) {
            this.player.saveGame(this.cursor);
            this.setState(18);
            this.showMessage("存储完成！", 2);
         }

         if(key == -7) {
            this.setState(18);
         }
         break;
      default:
         break;
      }

      // The prompt box fills the bottom 118 rows.
      this.drawBoxPlain(g, 0, 202, 240, 118);
      g.setColor(1053232);
      switch(this.dialogKind) {
      case 8:
         g.drawString("打造装备", 120, 225, 17);
         g.drawString((new StringBuffer()).append("需要").append(this.player.forgeCost).append("两银子").toString(), 120, 243, 17);
         GameCanvas.showMessage("确定", 1053232);
         GameCanvas.showMessageRight("取消", 1053232);
         break;
      case 9:
         g.drawString("确定卖出么？", 120, 225, 17);
         GameCanvas.showMessage("卖出", 1053232);
         GameCanvas.showMessageRight("取消", 1053232);
         break;
      case 10:
         g.drawString("确定购买么？", 120, 225, 17);
         GameCanvas.showMessage("购买", 1053232);
         GameCanvas.showMessageRight("取消", 1053232);
         break;
      case 11:
         g.drawString("确定购买么？", 120, 225, 17);
         GameCanvas.showMessage("购买", 1053232);
         GameCanvas.showMessageRight("取消", 1053232);
         break;
      case 12:
         g.drawString("想休息一下么？", 120, 225, 17);
         GameCanvas.showMessage("休息", 1053232);
         GameCanvas.showMessageRight("返回", 1053232);
         break;
      case 13:
         g.drawString("要覆盖记录么？", 120, 225, 17);
         GameCanvas.showMessage("确定", 1053232);
         GameCanvas.showMessageRight("取消", 1053232);
         break;
      default:
         break;
      }
   }

   /**
    * Frame counter for animation; also records the start time on the first call.
    */
   public final void update() {
      ++this.frameCount;
      if(this.startTime == 0L) {
         this.startTime = Player.now();
      }

   }

   /**
    * Starts a fresh game: clears caches and all progress, gives unit 0 its starting weapon, two
    * each of items 0 and 2 and 10 money, then starts the script at its entry point.
    */
   private void startNewGame() {
      this.releaseCaches();
      this.resetData();
      this.units[0].equipIds[0] = 1;
      this.units[0].equipExtra[0] = 0;
      this.units[0].equipPlus[0] = 1;
      this.units[0].equipGrade[0] = 0;
      this.player.itemCounts[0] = 2;
      this.player.itemCounts[2] = 2;
      this.player.money = 10;
      this.player.weatherType = 0;
      this.eventControl.start(this.eventControl.entryPoint);
   }

   /**
    * Rebuilds all unit records and clears party, items, equipment and script variables; does
    * nothing while Player.isResetBlocked() is true.
    */
   public final void resetData() {
      if(Player.isResetBlocked()) {
         return;
      }

      this.units = new SaveData[38];
      this.unitFlags = new boolean[38];
      this.unitStates = new byte[38];

      for(int unit = 0; unit < 38; ++unit) {
         this.units[unit] = new SaveData(this);
         this.units[unit].id = unit;
         this.units[unit].active = false;

         // Each unit's move queue of 30 entries is emptied with -1.
         for(int i = 0; i < 30; ++i) {
            this.units[unit].moveQueue[i] = -1;
         }

         this.units[unit].queueLength = 0;
      }

      // An exception during party setup stops the setup of the remaining members and is dropped,
      // while the rest of the reset still runs.
      try {
         for(int unit = 0; unit < 8; ++unit) {
            this.units[unit].init(unit, false);
            this.units[unit].health = this.units[unit].computeHealth();
            this.units[unit].energy = this.units[unit].computeEnergy();
            this.units[unit].level = SaveData.startLevels[unit];
            this.player.partyFlags[unit] = 0;
            this.player.partyJoined[unit] = 0;

            // Six equipment slots, -1 meaning empty; drawEquipName shows a negative id as the
            // empty label.
            for(int slot = 0; slot < 6; ++slot) {
               this.units[unit].equipIds[slot] = -1;
               this.units[unit].equipExtra[slot] = -1;
               this.units[unit].equipPlus[slot] = -1;
               this.units[unit].equipGrade[slot] = -1;
            }

            for(int skill = 0; skill < 8; ++skill) {
               this.units[unit].skillLevels[skill] = 0;
               this.units[unit].skillExp[skill] = 0;
            }

            // -1 means no skill is being trained; drawStats only marks a training skill that is 0
            // or more and learnt.
            this.units[unit].trainingSkill = -1;
         }
      } catch (Exception e) {
      }

      Config.varsA = new short[64];
      Config.varsB = new short[64];

      for(int i = 0; i < 4; ++i) {
         this.player.counters[i] = 0;
      }

      for(int i = 0; i < this.player.itemTypeCount; ++i) {
         this.player.itemCounts[i] = 0;
      }

      this.player.equipData.delete(0, this.player.equipData.length());

      for(int i = 0; i < 100; ++i) {
         this.eventControl.vars[i] = 0;
      }

      // Makes unit 0 the controlled unit, copying position and facing from the freshly created
      // unit at the old currentUnit index.
      this.switchUnit(0);
      this.eventControl.waiting = false;
      this.eventControl.blocked = false;
      this.eventControl.waitTimer = 0;
      this.eventControl.repeatCount = 0;
      this.eventControl.skipping = false;
      this.eventControl.jumpTarget = 0;
      // Unit 0 is always in the party after a reset.
      this.player.partyFlags[0] = 1;
      this.player.partyJoined[0] = 1;
      this.player.resetProgress();
      this.player.initState();
   }

   /**
    * Releases the image caches and sheets that are reloaded for each map and for a new game.
    */
   public final void releaseCaches() {
      this.game.spriteSheet.release();
      this.game.imageSet.release();
      Config.boxSheet.release();
      this.mapCache.release();
      this.effectCache.release();
   }

   /**
    * Replaces the current map with the one stored under mapId, setting its view to start 7 left of
    * x and 10 above y; does nothing while Player.isLoadBlocked() is true.
    */
   final void loadScene(int mapId, int x, int y) {
      if(Player.isLoadBlocked()) {
         return;
      }

      this.releaseCaches();
      if(this.sceneMap != null) {
         this.sceneMap.dispose();
      }

      try {
         DataInputStream stream = this.fileCache.openStream(mapId);
         this.sceneMap = new Config(this, stream, mapId);
         this.sceneMap.setView(x - 7, y - 10);
         this.fileCache.close();
      } catch (Exception e) {
      }

   }

   /**
    * Hands control to another unit: the new unit takes the old one's position, layer and facing,
    * and only the new one is marked active.
    */
   public final void switchUnit(int unit) {
      int x = this.units[this.currentUnit].getX();
      int y = this.units[this.currentUnit].getY();
      int facing = this.units[this.currentUnit].facing;
      int layer = this.units[this.currentUnit].getLayer();
      this.units[this.currentUnit].active = false;
      this.currentUnit = unit;
      this.units[this.currentUnit].active = true;
      this.units[this.currentUnit].setX(x);
      this.units[this.currentUnit].setY(y);
      this.units[this.currentUnit].setLayer(layer);
      this.units[this.currentUnit].facing = facing;
   }

   private void moveUnit(int unit, int direction, int speed) {
      this.units[unit].move(direction, speed);
   }

   /**
    * Scrolls the map so the given unit position stays inside a box 104 to 135 across and 136 to
    * 183 down on screen, moving at most speed per call. Returns 1 when the view did not move and 0
    * when it did; maps 2 and 3 never scroll and return 0.
    */
   private int scrollView(int x, int y, int speed) {
      if(Config.mapId != 3 && Config.mapId != 2) {
         int oldX = Config.offsetX;
         int oldY = Config.offsetY;
         // On-screen position of the unit, from its map position, the pixel offset inside the tile
         // and the top-left tile times the tile size.
         int screenX = x + Config.offsetX - Config.tileX * Monster.tileWidth;
         int screenY = y + Config.offsetY - Config.tileY * Monster.tileHeight;
         // Example: at screen x 90 with speed 4 the map scrolls left by 4; at 102 only by 2,
         // enough to reach the box edge.
         if(screenX < 104) {
            this.sceneMap.scrollLeft(Math.min(104 - screenX, speed));
         }

         if(screenX >= 136) {
            this.sceneMap.scrollRight(Math.min(screenX - 136, speed));
         }

         if(screenY < 136) {
            this.sceneMap.scrollUp(Math.min(136 - screenY, speed));
         }

         if(screenY >= 184) {
            this.sceneMap.scrollDown(Math.min(screenY - 184, speed));
         }

         return oldX != Config.offsetX || oldY != Config.offsetY?0:1;
      } else {
         return 0;
      }
   }

   /**
    * Reads a map's scene tables in order: speaker count and flags, scene count, scene base, step
    * count, each scene's first step, each scene's length as one byte, then a speaker id and a type
    * byte per step.
    */
   public final void readScene(DataInputStream stream) throws IOException {
      if(Player.isLoadBlocked()) {
         return;
      }

      this.typeCount = stream.readByte();
      this.typeFlags = new byte[this.typeCount];
      stream.read(this.typeFlags);
      this.sceneCount = stream.readShort();
      this.mapOffset = stream.readShort();
      this.stepCount = stream.readShort();
      this.stepIds = new byte[this.stepCount];
      this.stepTypes = new byte[this.stepCount];
      this.sceneOffsets = new short[this.sceneCount];
      this.sceneLengths = new byte[this.sceneCount];

      int i;
      for(i = 0; i < this.sceneCount; ++i) {
         this.sceneOffsets[i] = stream.readShort();
      }

      stream.read(this.sceneLengths);

      for(i = 0; i < this.stepCount; ++i) {
         this.stepIds[i] = stream.readByte();
         this.stepTypes[i] = stream.readByte();
      }

   }

   /**
    * Draws the page of text that starts at wrapped line charPos, at most maxLines rows 18 apart.
    * When typing, characters appear one per frame across rows; otherwise the whole page appears.
    * It sets lineDone once the third row or the last line is complete, and letters A to D in the
    * text switch the highlight colour instead of being drawn.
    */
   public final void drawText(Graphics g, String str, int x, int y, int color, boolean typing, int maxLines) {
      ++this.frame;
      this.lineDone = false;
      int start = 0;
      g.setColor(color);
      int typed = 0;
      // Each call starts from the normal colour unless colorState asks for the highlight carried
      // over from the previous page.
      if(this.colorState != 1) {
         this.colorMode = 0;
         this.textColor = 1053232;
      } else {
         this.colorMode = 1;
         this.textColor = this.savedColor;
      }

      int line = 0;

      // Lines before charPos are skipped but their lengths still move start forward, so the page's
      // text is cut from the right offset.
      for(int row = 0; row < maxLines && line < this.lineLengths[0]; ++line) {
         if(line >= this.charPos) {
            int count;
            if(typing) {
               // typed counts characters on earlier visible rows: at frame 12 with rows of 10, row
               // 0 is full and row 1 shows 12 - 10 = 2 characters.
               if(this.frame - typed < this.lineLengths[line + 1]) {
                  count = this.frame - typed;
               } else {
                  count = this.lineLengths[line + 1];
                  if(row == 2 || line == this.lineLengths[0] - 1) {
                     this.lineDone = true;
                  }
               }
            } else {
               count = this.lineLengths[line + 1];
               if(row == 2 || line == this.lineLengths[0] - 1) {
                  this.lineDone = true;
               }
            }

            if(count < 0) {
               count = 0;
            }

            String part;
            // Lengths that run past the end of the string draw nothing for that row instead of
            // failing in substring.
            if(start <= str.length() && start + count <= str.length()) {
               part = str.substring(start, start + count);
            } else {
               part = "";
            }

            int lineY = y + row * 18;
            if(part.length() != 0) {
               int charX = x;

               for(int i = 0; i < part.length(); ++i) {
                  char ch = part.charAt(i);
                  // Colour code letters are part of the line lengths, so they take a frame of
                  // typing each but no width on screen.
                  int code = ch - 65;
                  // the letters A.. switch a highlight colour on and off
                  if(code >= 0 && code < this.colorCodes.length) {
                     this.colorMode = this.colorMode == 0 ? 1 : 0;
                     if(this.colorMode != 0) {
                        this.textColor = this.colorCodes[code];
                     } else {
                        this.textColor = 1053232;
                     }
                  } else {
                     g.setColor(this.textColor);
                     g.drawChar(ch, charX, lineY, 20);
                     charX += Screen.font.charWidth(ch);
                  }
               }
            }

            // Only visible rows add to typed, so typing starts afresh at the top of each page.
            typed += this.lineLengths[line + 1];
            ++row;
         }

         start += this.lineLengths[line + 1];
      }

   }

   /**
    * Shows up to four result lines centred on screen, then after 8 frames per non-empty line
    * either shows sceneManager screen 10 or 11 for a pending unlock or resumes the script.
    */
   private void drawResults(Graphics g) {
      int height = 56;
      int delay = 0;

      for(int i = 0; i < 4; ++i) {
         if(this.player.results[i].length() != 0) {
            height += 18;
            delay += 8;
         }
      }

      // Height grows by 18 per line: two lines give 92 rows, so the block starts at (320 - 92) >>
      // 1 = 114.
      int top = 320 - height >> 1;
      g.setColor(1053232);

      for(int i = 0; i < 4; ++i) {
         if(this.player.results[i].length() != 0) {
            // Each result keeps the row of its index, so an empty entry leaves a gap.
            GameCanvas.drawOutlinedString(g, this.player.results[i].toString(), 120, top + 18 * i, 16170857, 9062144, 17);
         }
      }

      if(this.tick > delay) {
         if(this.player.pendingUnlock == 1) {
            this.game.sceneManager.show(10, false, false);
         } else if(this.player.pendingUnlock == 2) {
            this.game.sceneManager.show(11, false, false);
         } else {
            this.eventControl.next();
         }
      }

   }

   /**
    * Framed box; drawBoxPlain draws the same frame with the other style flag of drawFrame.
    */
   public final void drawBox(Graphics g, int x, int y, int width, int height) {
      this.player.drawFrame(g, x, y, width, height, true);
   }

   public final void drawBoxPlain(Graphics g, int x, int y, int width, int height) {
      this.player.drawFrame(g, x, y, width, height, false);
   }

   public final void startScene(int scene, int unused) {
      this.sceneIndex = scene;
      this.lineIndex = 0;
      // The speaker of the scene's first step decides whether the name is put in front of the
      // text.
      this.sceneId = this.stepIds[this.sceneOffsets[scene]];
      if(this.typeFlags[this.sceneId] >= 0) {
         this.currentText = this.dialogTexts.get(this.sceneOffsets[this.sceneIndex] + this.lineIndex);
      } else {
         this.currentText = (new StringBuffer()).append(this.speakerNames.get(this.sceneId)).append("：").append(this.dialogTexts.get(this.sceneOffsets[this.sceneIndex] + this.lineIndex)).toString();
      }

      this.lineLengths = Table.wrap(this.currentText, 220, 7);
      this.charPos = 0;
      this.lineDone = false;
      this.setState(1);
   }

   /**
    * Shows the first text of a scene as a message with the given background mode.
    */
   public final void showSceneText(int scene, int mode) {
      this.showMessage(this.dialogTexts.get(this.sceneOffsets[scene]), mode);
   }

   /**
    * Starts a message: resets typing, wraps the text and enters mode 2; mode 3 instead keeps the
    * current mode and only sets player.messageShowing, which drawMessage clears on dismissal.
    */
   public final void showMessage(String message, int mode) {
      this.currentText = message;
      this.frame = 0;
      this.bgMode = mode;
      this.textLength = this.currentText.length() + 6;
      this.charPos = 0;
      this.lineLengths = Table.wrap(this.currentText, 202, charsPerLine);
      if(mode == 3) {
         this.player.messageShowing = true;
      } else {
         this.setState(2);
      }

   }

   /**
    * Draws the message box, sized by the number of wrapped lines, and handles dismissal: a confirm
    * or back key on a finished message closes it, resuming the script if it is running, otherwise
    * returning to prevState for mode 2 or to the field.
    */
   public final void drawMessage(Graphics g) {
      int width;
      int height;
      int textX;
      int textY;
      // A single line gets a box just wide enough: 6 characters 12 wide give 72 + 42 = 114, placed
      // at x 63 with the text starting at 82.
      if(this.lineLengths[0] == 1) {
         width = charWidth * this.lineLengths[1] + 38 + 4;
         height = 36;
         textX = (240 - width >> 1) + 19;
         textY = 151;
      } else {
         width = 240;
         // Several lines use the full width, one row of margin in total: 3 lines give height 72,
         // the box at y 124 and the text at (320 - 72 + 18) >> 1 = 133.
         height = (this.lineLengths[0] + 1) * 18;
         textX = 19;
         textY = 320 - height + 18 >> 1;
      }

      this.drawBoxPlain(g, 240 - width >> 1, 320 - height >> 1, width, height);
      g.setColor(1053232);
      this.drawText(g, this.currentText, textX, textY, 1053232, true, this.lineLengths[0]);
      switch(Screen.key) {
      case -7:
      case -6:
      case -5:
      case 53:
         if(this.lineDone) {
            // Mode 3 messages only clear the flag and leave the mode as it is.
            if(this.bgMode == 3) {
               this.player.messageShowing = false;
               return;
            }

            if(this.eventControl.running) {
               this.eventControl.next();
               return;
            }

            if(this.bgMode == 2) {
               this.setState(this.prevState);
            } else {
               this.setState(0);
            }

            this.currentText = null;
         } else {
            this.lineDone = true;
         }
      default:
      }
   }

   /**
    * Yes/no prompt showing a scene's first text; answering no goes back one script step and starts
    * the option scene.
    */
   public final void showOption(int scene, int option) {
      this.setState(27);
      this.currentText = this.dialogTexts.get(this.sceneOffsets[scene]);
      this.pendingOption = option;
   }

   /**
    * Fills the choice texts from the first text of each scene; a negative third scene gives a
    * two-entry menu.
    */
   public final void showChoices(int first, int second, int third) {
      this.setState(27);
      this.choiceA.delete(0, this.choiceA.length());
      this.choiceB.delete(0, this.choiceB.length());
      this.choiceC.delete(0, this.choiceC.length());
      this.choiceA.append(this.dialogTexts.get(this.sceneOffsets[first]));
      this.choiceB.append(this.dialogTexts.get(this.sceneOffsets[second]));
      if(third >= 0) {
         this.choiceC.append(this.dialogTexts.get(this.sceneOffsets[third]));
         this.choiceCount = 3;
      } else {
         this.choiceCount = 2;
      }

      this.setState(29);
   }

   /**
    * Draws the yes/no box at the bottom, its height fitted to the prompt cut into
    * charsPerLine-wide rows.
    */
   private void drawYesNo(Graphics g) {
      if(this.tick > 2) {
         switch(Screen.key) {
         case -7:
            this.eventControl.back();
            this.startScene(this.pendingOption, 0);
            return;
         case -6:
         case -5:
         case 53:
            this.eventControl.next();
            return;
         }
      }

      // With 15 characters per row, a 20-character prompt gives 1 full row and 5 left over, so (1
      // + 2) * 18 + 18 = 72 rows; a prompt of exactly one row, or shorter, uses the fixed height
      // 54.
      int length = this.currentText.length();
      int rest = length % charsPerLine;
      int lines = (length - rest) / charsPerLine;
      if(length == charsPerLine) {
         rest = length;
         lines = 0;
      }

      int height;
      if(lines == 0) {
         height = 54;
      } else {
         height = (lines + 2) * 18;
         if(rest != 0) {
            height += 18;
         }
      }

      int top = 320 - height;
      this.drawBoxPlain(g, 0, top, 240, height);
      g.setColor(1053232);
      top += 9;

      for(int i = 0; i < lines; ++i) {
         g.drawSubstring(this.currentText, i * charsPerLine, charsPerLine, 19, top + i * 18, 20);
      }

      if(rest > 0) {
         g.drawSubstring(this.currentText, lines * charsPerLine, rest, 19, top + lines * 18, 20);
      }

      GameCanvas.showMessage("是", 1053232);
      GameCanvas.showMessageRight("否", 1053232);
   }

   /**
    * Choice menu (mode 29): confirm moves the script's program counter by the chosen index before
    * resuming, so the script's next steps pick the branch; back steps the script back.
    */
   private void drawChoiceMenu(Graphics g) {
      if(this.tick > 2) {
         switch(Screen.key) {
         case -7:
            this.eventControl.back();
            return;
         case -6:
         case -5:
         case 53:
            this.eventControl.pc = this.eventControl.pc + this.cursor;
            this.eventControl.next();
            return;
         case -2:
         case 56:
            this.cursor = Screen.next(this.cursor, this.choiceCount, true);
            break;
         case -1:
         case 50:
            this.cursor = Screen.prev(this.cursor, this.choiceCount, true);
            break;
         // These key codes return at once, so no menu is drawn for that frame.
         case 33792:
         case 33793:
         case 33794:
            return;
         }
      }

      // One row per entry plus two for margins; three entries give a 90-row box at the bottom of
      // the screen.
      int height = (this.choiceCount + 2) * 18;
      int top = 320 - height;
      this.drawBoxPlain(g, 0, top, 240, height);
      g.setColor(1053232);
      top += 9;

      for(int i = 0; i < this.choiceCount; ++i) {
         int lineY = top + i * 18;
         if(i == this.cursor) {
            g.setColor(255);
         } else {
            g.setColor(1053232);
         }

         switch(i) {
         case 0:
            g.drawString(this.choiceA.toString(), 240 / 2, lineY, 17);
            break;
         case 1:
            g.drawString(this.choiceB.toString(), 240 / 2, lineY, 17);
            break;
         case 2:
            g.drawString(this.choiceC.toString(), 240 / 2, lineY, 17);
         }
      }

      GameCanvas.showMessage("确定", 1053232);
      GameCanvas.showMessageRight("返回", 1053232);
   }

   /**
    * Intro (mode 17), timed by tick / 2: first a scene with five jittering sprites, then a second
    * picture, with the title typed into a caption bar, after which the new game starts.
    */
   private void drawIntro(Graphics g) {
      int step;
      if((step = this.tick / 2) < 100) {
         if(step < 42) {
            g.drawImage(this.game.imageSet.getImage(0), 0, 0, 20);
            // Sprite offsets cycle through three phases, one per two frames.
            int shake = step % 3;

            for(int i = 0; i < 5; ++i) {
               g.drawImage(this.game.spriteSheet.getImage(shake + 68), this.shakeX[i] + this.shakeDx[shake], this.shakeY[i] + this.shakeDy[shake], 20);
            }
         }

         if(step < 84 && step >= 42) {
            g.drawImage(this.game.imageSet.getImage(1), 0, 0, 20);
         }

         if(step < 84) {
            g.setColor(65536);
            g.fillRect(0, 280, 240, 320 - 280 - 0);
            g.setColor(6518648);
            g.fillRect(2, 282, 240 - 2 - 2, 320 - 282 - 2);
            g.setColor(16777215);
            int length = this.titleText.length();
            int shown;
            // Caption characters appear one per three frames, capped at the title length.
            if((shown = this.tick / 3) > length) {
               shown = length;
            }

            // Only the current group of up to eight characters is shown; when a group completes,
            // column is 0 and the bar is blank until the next character.
            int column = shown % 8;
            int left = 240 - (charWidth + 12) * 7 >> 1;

            for(int i = shown - column; i < shown; ++i) {
               int charX = left + (i - shown + column) * (charWidth + 12);
               g.drawChar(this.titleText.charAt(i), charX, 293, 20);
            }

            return;
         }
      }

      // Reached once step is 84 or more; the intro then starts a new game.
      this.startNewGame();
   }

   /**
    * Covers the screen with image 34 in 40 by 40 tiles, used as a weather backdrop.
    */
   public final void drawTiledBackground(Graphics g) {
      for(int y = 0; y < 320; y += 40) {
         for(int x = 0; x < 240; x += 40) {
            g.drawImage(this.imageBank.getImage(34), x, y, 20);
         }
      }

   }

   public static void refreshKeys() {
      int held = Screen.heldKey;
      int key = Screen.key;
      Screen.heldKey = held;
      Screen.key = key;
   }

   /**
    * Draws the map, optional dark bands, the map's animation step, weather particles on outdoor
    * maps, and the menu labels in field mode.
    */
   private void drawWorld(Graphics g) {
      if(this.sceneMap == null) {
         return;
      }

      this.sceneMap.draw(g);
      if(this.darkBackground) {
         g.setColor(1053232);
         g.fillRect(0, 0, 240, 80);
         g.fillRect(0, 240, 240, 80);
      }

      // Map animation advances on every second frame only.
      if(this.frameCount % 2 == 0) {
         this.sceneMap.animate();
      }

      // weather particles, only on maps that allow them
      if(Config.outdoorFlags[Config.mapId] != 0) {
         switch(this.player.weatherType) {
         case 1:
            for(int i = 0; i < this.player.weatherCount; ++i) {
               ++this.player.weatherY[i];
               // Shift binds after the addition, so a size-1 particle moves (5 + 4) >> 1 = 4 left
               // per frame while falling 1.
               this.player.weatherX[i] -= 5 + (this.player.weatherSize[i] << 2) >> 1;
               if(this.player.weatherX[i] < 0) {
                  this.player.weatherX[i] += 240;
                  // A particle leaving on the left re-enters on the right and its height is folded
                  // into the top 106 rows.
                  this.player.weatherY[i] %= 106;
               }

               g.drawImage(this.imageBank.getImage(1 + this.player.weatherSize[i]), this.player.weatherX[i], this.player.weatherY[i], 3);
            }
            break;
         case 2:
            this.drawTiledBackground(g);

            for(int i = 0; i < this.player.weatherCount; ++i) {
               // Particles move diagonally down and right by 5 + 4 * size, wrapping to the
               // screen's 240 by 320 area.
               this.player.weatherY[i] += 5 + (this.player.weatherSize[i] << 2);
               this.player.weatherX[i] += 5 + (this.player.weatherSize[i] << 2);
               if(this.player.weatherX[i] > 240) {
                  this.player.weatherX[i] -= 240;
               }

               this.player.weatherY[i] %= 320;
               g.drawImage(this.imageBank.getImage(73 + this.player.weatherSize[i]), this.player.weatherX[i], this.player.weatherY[i], 3);
            }
            break;
         case 3:
            for(int i = 0; i < this.player.weatherCount; ++i) {
               this.player.weatherY[i] += 5 + (this.player.weatherSize[i] << 2);
               // The shift doubles the step: a size-0 particle moves 10 left and 5 down per frame.
               this.player.weatherX[i] -= 5 + (this.player.weatherSize[i] << 2) << 1;
               if(this.player.weatherX[i] < 0) {
                  this.player.weatherX[i] += 240;
               }

               this.player.weatherY[i] %= 320;
               g.drawImage(this.imageBank.getImage(28 + this.player.weatherSize[i]), this.player.weatherX[i], this.player.weatherY[i], 3);
            }
            break;
         case 4:
            this.drawTiledBackground(g);
            break;
         default:
            break;
         }
      }

      // The menu and attribute labels only appear while walking on the field.
      if(this.state == 0) {
         GameCanvas.drawOutlinedString(g, "菜单", 2, 317, 16170857, 9062144, 36);
         GameCanvas.drawOutlinedString(g, "属性", 240 - 3, 317, 16170857, 9062144, 40);
      }

   }

   /**
    * Stats screen (mode 11): picks a party member and one of eight skill slots; confirm makes a
    * learnt skill the training skill. The panel shows the skill's experience gauge and its bonus
    * lines.
    */
   private void drawStats(Graphics g) {
      switch(Screen.key) {
      case -7:
         if(this.fromField) {
            this.setState(0);
            this.fromField = false;
            return;
         }

         this.setState(8);
         break;
      case -6:
      case -5:
      case 53:
         if(this.units[this.statUnit].skillLevels[this.statSlot] > 0) {
            this.units[this.statUnit].trainingSkill = (short)this.statSlot;
         }
         break;
      case -4:
      case 54:
         this.statUnit = Player.nextMember(this.statUnit, this.player.partyFlags, 1, 127);
         break;
      case -3:
      case 52:
         this.statUnit = Player.prevMember(this.statUnit, this.player.partyFlags, 1, 127);
         break;
      case -2:
      case 56:
         this.statSlot = Screen.next(this.statSlot, 8, true);
         break;
      case -1:
      case 50:
         this.statSlot = Screen.prev(this.statSlot, 8, true);
         break;
      default:
         break;
      }

      g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);
      this.drawBox(g, 0, 0, 240, 50);
      this.drawBox(g, 0, 50, 50, 320 - 50);
      this.drawBox(g, 50, 50, 240 - 50, 95 - 50);
      this.drawBox(g, 50, 95, 240 - 50, 320 - 95);
      g.setColor(1053232);
      g.drawString(this.unitNames.get(this.statUnit), 20, 16, 20);
      // Used to place the right-hand marker just past the name.
      int nameWidth = this.unitNames.get(this.statUnit).length() * charWidth;
      // The two markers move 2 apart and back every four frames.
      int bounce = this.frameCount % 8 < 4?2:0;
      Screen.drawMarker(this.imageBank.getImage(0), 15 - bounce, 25, 10, 5);
      Screen.drawMarker(this.imageBank.getImage(0), nameWidth + 20 + 5 + bounce, 25, 6, 6);
      int blink = this.frameCount % 7 < 3?0:1;
      g.drawImage(this.imageBank.getImage(blink + 78), 25, 76 + 32 * this.statSlot, 3);
      if(this.units[this.statUnit].skillLevels[this.statSlot] > 0) {
         int skill = this.statSlot;
         short exp = this.units[this.statUnit].skillExp[this.statSlot];
         g.drawString(this.statNames.get(this.statSlot), 60, 63, 20);
         g.drawImage(this.imageBank.getImage(21), 135, 57, 20);
         this.player.drawNumber((new StringBuffer()).append(exp).append("/99").toString(), 145, 76);
         int filled;
         // The dark strip blanks the gauge from 137 + filled to 202 when the filled width is
         // between 0 and 64.
         if((filled = Player.scale(99, exp, 65)) < 65 && filled >= 0) {
            g.setColor(1053232);
            g.fillRect(filled + 137, 64, 65 - filled, 3);
         }

         int lineY = 100;
         g.setColor(1053232);
         lineY += 18;
         // With bonusScale 3 and 20 experience the shown bonus is 3 * (20 + 10) = 90%.
         int bonus = this.bonusScale[skill] * (exp + 10);
         g.drawString("技能增强", 60, 118, 20);
         lineY += 36;
         if(this.atkBonus[skill] > 0) {
            g.drawString(this.effectNames.get(this.atkBonus[skill]), 60, 154, 20);
            lineY += 18;
            g.drawString((new StringBuffer()).append("威力系数增强").append(bonus).append("%").toString(), 60, 172, 20);
            lineY += 18;
         }

         if(this.defBonus[skill] > 0) {
            g.drawString(this.effectNames.get(this.defBonus[skill]), 60, lineY, 20);
            lineY += 18;
            g.drawString((new StringBuffer()).append("威力系数增强").append(bonus).append("%").toString(), 60, lineY, 20);
            lineY += 18;
         }

         if(this.critBonus[skill] > 0) {
            g.drawString(this.effectNames.get(this.critBonus[skill]), 60, lineY, 20);
            lineY += 18;
            g.drawString((new StringBuffer()).append("威力系数增强").append(bonus).append("%").toString(), 60, lineY, 20);
         }
      } else {
         g.drawString("无", 145, 63, 17);
      }

      for(int i = 0; i < 8; ++i) {
         if(this.units[this.statUnit].skillLevels[i] > 0) {
            g.drawImage(this.imageBank.getImage(i + 81), 25, 76 + i * 32, 3);
         }
      }

      short training;
      // The training mark is drawn next to its slot and named at the top right.
      if((training = this.units[this.statUnit].trainingSkill) >= 0 && this.units[this.statUnit].skillLevels[training] > 0) {
         g.drawImage(this.imageBank.getImage(93), 29, 76 + training * 32 + 4, 3);
         g.drawString((new StringBuffer()).append("修炼").append(this.statNames.get(training)).toString(), 240 - 10, 13, 24);
      }

      GameCanvas.drawOutlinedString(g, "修炼", 60, 320 - 10, 13885933, 0, 36);
      GameCanvas.drawOutlinedString(g, "返回", 240 - 10, 320 - 10, 13885933, 0, 40);
   }

   /**
    * Reads a count and then seven bytes per skill record; a failing read keeps the arrays as far
    * as they were filled.
    */
   public final void readStats(DataInputStream stream) {
      try {
         this.recordCount = stream.readByte();
         this.levelArr = new byte[this.recordCount];
         this.expArr = new byte[this.recordCount];
         this.atkBonus = new byte[this.recordCount];
         this.defBonus = new byte[this.recordCount];
         this.critBonus = new byte[this.recordCount];
         this.bonusScale = new byte[this.recordCount];
         this.extraArr = new byte[this.recordCount];

         for(int i = 0; i < this.recordCount; ++i) {
            this.levelArr[i] = stream.readByte();
            this.expArr[i] = stream.readByte();
            this.atkBonus[i] = stream.readByte();
            this.defBonus[i] = stream.readByte();
            this.critBonus[i] = stream.readByte();
            this.bonusScale[i] = stream.readByte();
            this.extraArr[i] = stream.readByte();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Shop equipment list with an eight-row scrolling window, the selected row highlighted, and the
    * price and details of the selected piece on the right.
    */
   private void drawShopList(Graphics g, int selected, int top) {
      int count = this.player.listEntries.length();
      int first = 0;
      // The window scrolls to keep the selection on its last row: selection 10 gives first 3,
      // highlighted on row 7.
      if(selected >= 8) {
         first = selected - 8 + 1;
      }

      int visible = count - first > 8?8:count - first;
      g.setColor(5535393);
      g.fillRect(0, 56 + (selected - first) * 18, 110, 18);
      g.setColor(2772087);
      g.drawRect(0, 56 + (selected - first) * 18, 110, 18);

      for(int i = 0; i < visible; ++i) {
         char entry = this.player.listEntries.charAt(i + first);
         g.setColor(1053232);
         this.drawEquipName(entry, 5, this.weaponLevel, 5, 56 + i * 18, 20);
      }

      if(selected > 0) {
         Screen.drawMarker(this.imageBank.getImage(0), 110, 56, 40, 3);
      }

      // An arrow under the last visible row shows there are more entries below.
      if(selected < count - 1) {
         Screen.graphics.drawImage(this.imageBank.getImage(0), 110, 56 + visible * 18, 24);
      }

      char entry = this.player.listEntries.charAt(selected);
      int level = this.weaponLevel;
      g.setColor(0);
      GameCanvas.drawOutlinedString(g, (new StringBuffer()).append("价格:").append(equipPrice(entry, 5, level)).toString(), 130, 56, 16777215, 1053232, 20);
      g.drawImage(this.imageBank.getImage(66), 230, 56 + 9, 10);
      this.player.drawEquipInfo(g, 120, 56 + 18, entry, 5, level);
   }

   /**
    * Price from the equipment's value in Player.equipValues: value squared over 2, plus 10 per
    * plus and 100 per grade, at least 8. Value 6 with plus 5 and grade 2 gives 18 + 50 + 200 =
    * 268; value 3 with no plus or grade gives 4, raised to 8.
    */
   public static int equipPrice(int equip, int plus, int grade) {
      int price;
      if((price = Player.equipValues[equip] * Player.equipValues[equip] / 2 + plus * 10 + grade * 100) < 8) {
         price = 8;
      }

      return price;
   }

   /**
    * Item price is the value squared over 2, at least 8: value 5 gives 12.
    */
   public static int itemPrice(int item) {
      int price;
      if((price = Player.itemValues[item] * Player.itemValues[item] / 2) < 8) {
         price = 8;
      }

      return price;
   }

   /**
    * Inventory (mode 10): three tabs switched with keys 52 and 54, each reloading
    * player.listEntries, and a cursor over the current list.
    */
   private void drawInventory(Graphics g) {
      int count = this.player.listEntries.length();
      if(this.tick > 2) {
         switch(Screen.key) {
         case -7:
            this.setState(8);
            break;
         case -4:
         case 54:
            this.menuIndex = Screen.next(this.menuIndex, 3, false);
            this.cursor = 0;
            this.loadInventoryTab(this.menuIndex);
            break;
         case -3:
         case 52:
            this.menuIndex = Screen.prev(this.menuIndex, 3, false);
            this.cursor = 0;
            this.loadInventoryTab(this.menuIndex);
            break;
         case -2:
         case 56:
            if(count > 0) {
               this.cursor = Screen.next(this.cursor, count, true);
            }
            break;
         case -1:
         case 50:
            if(count > 0) {
               this.cursor = Screen.prev(this.cursor, count, true);
            }
         }
      }

      g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);
      this.drawBox(g, 0, 0, 240, 90);
      this.drawBox(g, 0, 284, 240, 36);
      this.drawBox(g, 0, 90, 120, 194);
      this.drawBox(g, 120, 90, 120, 194);
      g.drawImage(this.imageBank.getImage(31), 36, 9, 20);
      g.drawImage(this.imageBank.getImage(32), 24, 34, 20);
      g.drawImage(this.imageBank.getImage(66), 235, 20, 24);
      g.drawString((new StringBuffer()).append(this.player.money).append("").toString(), 217, 28, 40);

      for(int i = 0; i < 3; ++i) {
         // The selected tab alternates between its two images, showing the first for 3 of every 7
         // frames.
         if(this.menuIndex == i && this.tick % 7 < 3) {
            g.drawImage(this.imageBank.getImage(i + 22), 48 + i * 30, 47, 33);
         } else {
            g.drawImage(this.imageBank.getImage(i + 25), 48 + i * 30, 47, 33);
         }
      }

      // Tabs 1 and 2 draw the same equipment list, filled with different masks by
      // loadInventoryTab.
      switch(this.menuIndex) {
      case 0:
         this.player.drawItemList(g, this.cursor);
         break;
      case 1:
         this.player.drawEquipList(90, g, this.cursor);
         break;
      case 2:
         this.player.drawEquipList(90, g, this.cursor);
      }

      GameCanvas.showMessageRight("返回", 0);
   }

   /**
    * Shows a title in vertical text in mode 31, typed out, mirrored when align is 1.
    */
   public final void showTitle(int title, int align) {
      this.titleText.delete(0, this.titleText.length());
      this.titleText.append(this.titles.get(title));
      this.textFinished = false;
      this.textAlign = align;
      this.setState(31);
   }

   /**
    * Records a reward and shows it in mode 30; drawGain grants it.
    */
   public final void showBanner(int type, int id, int plus, int grade) {
      this.gainType = type;
      this.gainId = id;
      this.gainPlus = plus;
      this.gainGrade = grade;
      this.setState(30);
   }

   /**
    * The reward is granted only when the player dismisses the box with any key after two frames,
    * then the script resumes.
    */
   public final void drawGain(Graphics g, int type, int id, int plus, int grade) {
      if(this.tick > 2 && Screen.key != Screen.NO_KEY) {
         if(type == 0) {
            this.player.addEquip(id, plus, grade);
         } else {
            ++this.player.itemCounts[id];
            if(this.player.itemCounts[id] > 99) {
               this.player.itemCounts[id] = 99;
            }
         }

         this.eventControl.next();
         return;
      }

      this.drawBoxPlain(g, 0, 320 - 183, 240, 46);
      g.setColor(1053232);
      g.drawString("得到", 240 / 2, 320 - 178, 17);
      if(type == 0) {
         this.drawEquipName(id, plus, grade, 240 / 2, 320 - 160, 17);
         return;
      }

      // Items are always shown with a quantity of 1, matching the single item added.
      Screen.graphics.drawString((new StringBuffer()).append(this.player.itemNames.get(id)).append("X").append(1).toString(), 240 / 2, 320 - 160, 17);
   }

   /**
    * Fills player.listEntries for an inventory tab: 0 lists items, 1 and 2 list equipment of any
    * unit with masks 1023 and 1024.
    */
   private void loadInventoryTab(int tab) {
      switch(tab) {
      case 0:
         this.player.listItems(this.player.itemCounts);
         return;
      case 1:
         this.player.listEquips(-1, 1023);
         return;
      case 2:
         this.player.listEquips(-1, 1024);
      default:
      }
   }

   private void drawSlotItem(int unit, int slot, int x, int y, int anchor) {
      short plus = this.units[unit].equipPlus[slot];
      short grade = this.units[unit].equipGrade[slot];
      this.drawEquipName(this.units[unit].equipIds[slot], plus, grade, 10, y, 20);
   }

   /**
    * Draws an equipment name outlined in its grade colour (grades 0 to 4) with the name itself in
    * a light colour and "+n " in front for a positive plus; a negative id draws the empty label.
    */
   public final void drawEquipName(int equip, int plus, int grade, int x, int y, int anchor) {
      if(equip >= 0) {
         switch(grade) {
         case 0:
            Screen.graphics.setColor(1053232);
            break;
         case 1:
            Screen.graphics.setColor(4426009);
            break;
         case 2:
            Screen.graphics.setColor(1580214);
            break;
         case 3:
            Screen.graphics.setColor(16711935);
            break;
         case 4:
            Screen.graphics.setColor(16407309);
         }

         // Four copies offset by one pixel in each direction form the outline before the light
         // copy is drawn on top.
         if(plus > 0) {
            Screen.graphics.drawString((new StringBuffer()).append("+").append(plus).append(" ").append(this.player.getEquipName(equip)).toString(), x + 1, y, anchor);
            Screen.graphics.drawString((new StringBuffer()).append("+").append(plus).append(" ").append(this.player.getEquipName(equip)).toString(), x - 1, y, anchor);
            Screen.graphics.drawString((new StringBuffer()).append("+").append(plus).append(" ").append(this.player.getEquipName(equip)).toString(), x, y + 1, anchor);
            Screen.graphics.drawString((new StringBuffer()).append("+").append(plus).append(" ").append(this.player.getEquipName(equip)).toString(), x, y - 1, anchor);
            Screen.graphics.setColor(14540253);
            Screen.graphics.drawString((new StringBuffer()).append("+").append(plus).append(" ").append(this.player.getEquipName(equip)).toString(), x, y, anchor);
         } else {
            Screen.graphics.drawString(this.player.getEquipName(equip), x + 1, y, anchor);
            Screen.graphics.drawString(this.player.getEquipName(equip), x - 1, y, anchor);
            Screen.graphics.drawString(this.player.getEquipName(equip), x, y + 1, anchor);
            Screen.graphics.drawString(this.player.getEquipName(equip), x, y - 1, anchor);
            Screen.graphics.setColor(14540253);
            Screen.graphics.drawString(this.player.getEquipName(equip), x, y, anchor);
         }
      } else {
         Screen.graphics.setColor(1053232);
         Screen.graphics.drawString("无", x, y, anchor);
      }

   }

   /**
    * System menu (mode 14): entry 0 opens the save slots once flag 4 at 180676 is set, else shows
    * sceneManager screen 4; entry 1 opens mode 36; entry 2 asks to leave through confirm kind 12.
    */
   private void drawSystemMenu(Graphics g) {
      if(this.tick > 2) {
         switch(Screen.key) {
         case -7:
            this.setState(8);
            break;
         case -6:
         case -5:
         case 53:
            switch(this.cursor) {
            case 0:
               if(Screen.readRecord(180676, 4) > 0) {
                  this.setState(18);
               } else {
                  this.game.sceneManager.show(4, false, false);
               }
               break;
            case 1:
               this.setState(36);
               break;
            case 2:
               this.dialogKind = 12;
               this.setState(37);
            }
         default:
            break;
         case -2:
         case 56:
            this.cursor = Screen.next(this.cursor, 3, true);
            break;
         case -1:
         case 50:
            this.cursor = Screen.prev(this.cursor, 3, true);
         }
      }

      g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);

      for(int i = 0; i < 3; ++i) {
         int lineY = 119 + i * 18;
         if(i == this.cursor) {
            g.setColor(255);
         } else {
            g.setColor(1053232);
         }

         g.drawString(this.game.extraTable.get(i + 7), 240 / 2, lineY, 17);
      }

      GameCanvas.showMessage("确定", 1053232);
      GameCanvas.showMessageRight("返回", 1053232);
   }

   /**
    * Save or load slot list with three slots. Saving into a used slot asks to overwrite through
    * confirm kind 13, an empty slot is saved at once; loading calls loadGame for the slot; back
    * leaves to the system menu, the field or GameCanvas state 2.
    */
   public final void drawSaveMenu(Graphics g, boolean saving) {
      if(this.tick > 2) {
         switch(Screen.key) {
         case -7:
            if(saving) {
               if(this.backPending) {
                  this.setState(0);
                  this.backPending = false;
               } else {
                  this.setState(14);
               }
            } else {
               GameCanvas.setNextState(2);
            }
            break;
         case -6:
         case -5:
         case 53:
            if(saving) {
               // A slot record of 1 means the slot is in use.
               if(Screen.readRecord(1, this.cursor) == 1) {
                  this.dialogKind = 13;
                  this.setState(37);
               } else if(this.cursor == 0) {
                  this.player.saveGame(this.cursor);
                  this.showMessage("存储完成！", 2);
               } else {
                  this.player.saveGame(this.cursor);
                  this.showMessage("存储完成！", 2);
               }
            } else {
               this.player.loadGame(this.cursor);
            }
         default:
            break;
         case -2:
         case 56:
            this.cursor = Screen.next(this.cursor, 3, true);
            break;
         case -1:
         case 50:
            this.cursor = Screen.prev(this.cursor, 3, true);
         }
      }

      g.drawImage(this.game.imageSet.getImage(5), 0, 0, 20);
      g.setColor(1053232);
      g.drawString("选择存档", 240 / 2, 4, 17);

      // Slots are 80 rows apart and shift 40 to the right for each slot.
      for(int slot = 0; slot < 3; ++slot) {
         int top = 67 + slot * 80;
         if(slot == this.cursor) {
            g.setColor(16741898);
            g.fillRect(slot * 160 / 4, top, 160, 50);
            g.setColor(2772087);
            g.drawRect(slot * 160 / 4, top, 160, 50);
            g.setColor(255);
         } else {
            g.setColor(5535393);
            g.fillRect(slot * 160 / 4, top, 160, 50);
            g.setColor(2772087);
            g.drawRect(slot * 160 / 4, top, 160, 50);
            g.setColor(1053232);
         }

         if(Screen.readRecord(1, slot) == 0) {
            g.drawString((new StringBuffer()).append("存档 ").append(slot + 1).toString(), 240 - (2 - slot) * 80 >> 1, top + 25 - 9, 17);
         } else {
            int faceX = slot * 40;

            // Party flags are stored 8 per slot and looks 38 per slot, one per unit record.
            for(int member = 0; member < 8; ++member) {
               int inParty = Screen.readRecord(28609, member + (slot << 3));
               int look = Screen.readRecord(5761, member + slot * 38);
               if(inParty > 0) {
                  int portrait = -1;
                  if(look >= 0) {
                     portrait = SaveData.portraits[look] - 1;
                  }

                  if(portrait >= 0) {
                     this.imageBank.getImage(portrait + 12);
                     if(member == 0) {
                        g.drawImage(this.imageBank.lastImage, faceX, top + 50, 36);
                     }

                     // Only member 0's face and level are drawn, but faceX still moves on past
                     // every member that has a portrait.
                     faceX += this.imageBank.getWidth(member + 12);
                     if(member == 0) {
                        int level = Screen.readRecord(3553, member + (slot << 3));
                        g.setColor(16777215);
                        g.drawString((new StringBuffer()).append(level).append("级").toString(), faceX + 2, top + 50 - 18 - 2, 20);
                     }
                  }
               }
            }
         }
      }

      GameCanvas.showMessage("确定", 1053232);
      GameCanvas.showMessageRight("返回", 1053232);
   }

   /**
    * Bottom menu (mode 8): six icons 38 apart, the selected one raised with its label, and confirm
    * opens modes 9 to 14 for entries 0 to 5.
    */
   private void drawBottomBar(Graphics g) {
      int chosen = -1;
      g.drawImage(this.imageBank.getImage(35), 0, 320, 36);

      for(int i = 0; i < 6; ++i) {
         int iconX = i * 38 + 19 + 5;
         g.drawImage(this.imageBank.getImage(36), iconX, 320 - 28, 3);
         if(i == this.cursor) {
            g.drawImage(this.imageBank.getImage(37), iconX, 320 - 28, 3);
            g.drawImage(this.imageBank.getImage(50), iconX, 320 - 77, 17);
            g.drawImage(this.imageBank.getImage(i + 44), iconX, 320 - 28, 3);
            int labelWidth = this.imageBank.getWidth(51);
            // The label image holds six labels stacked vertically; the cursor picks which strip is
            // drawn.
            int labelHeight = this.imageBank.getHeight(51) / 6;
            Screen.drawImagePart(this.imageBank.getImage(51), iconX - (labelWidth >> 1), 320 - 66 - (labelHeight >> 1), 0, labelHeight * this.cursor, labelWidth, labelHeight);
         } else {
            g.drawImage(this.imageBank.getImage(i + 38), iconX, 320 - 28, 3);
         }
      }

      if(this.tick > 2) {
         switch(Screen.key) {
         case -7:
            this.setState(0);
            break;
         case -6:
         case -5:
         case 53:
            chosen = this.cursor;
            break;
         case -4:
         case 54:
            this.cursor = Screen.next(this.cursor, 6, true);
            break;
         case -3:
         case 52:
            this.cursor = Screen.prev(this.cursor, 6, true);
         }

         switch(chosen) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            this.setState(chosen + 9);
         }
      }
   }

   /**
    * Draws one frame of the current transition and counts its timer down; at the end it returns to
    * the field and resumes the script.
    */
   private void drawTransition(Graphics g) {
      this.drawWorld(g);
      switch(this.effectType) {
      case 0:
         g.setColor(1053232);
         // Bars close in from top and bottom: timer 16 gives two 160-row bars covering the screen,
         // shrinking by 10 each frame over 17 frames.
         int size = 10 * this.effectTimer;
         g.fillRect(0, 0, 240, size);
         g.fillRect(0, 320 - size, 240, size);
         --this.effectTimer;
         if(this.effectTimer < 0) {
            this.setState(0);
            this.eventControl.next();
         }
         break;
      case 1:
         g.setColor(1053232);
         size = 5 * this.effectTimer;
         g.fillRect(0, 0, 240, size);
         g.fillRect(0, 320 - size, 240, size);
         --this.effectTimer;
         if(this.effectTimer < 0) {
            this.setState(0);
            this.eventControl.next();
         }
         break;
      case 2:
         g.setColor(1053232);
         size = 7 * this.effectTimer;
         g.fillRect(0, 0, size, 320);
         g.fillRect(240 - size, 0, size, 320);
         --this.effectTimer;
         if(this.effectTimer < 0) {
            this.setState(0);
            this.eventControl.next();
         }
         break;
      case 3:
         g.setColor(1053232);
         // Flash: the screen alternates white and dark for six frames, starting white at timer 5.
         if(this.effectTimer % 2 == 0) {
            Screen.fillScreen(1053232);
         } else {
            Screen.fillScreen(16777215);
         }

         --this.effectTimer;
         if(this.effectTimer < 0) {
            this.setState(0);
            this.eventControl.next();
         }
         break;
      case 4:
         g.setColor(1053232);

         for(int i = 0; i < 3; ++i) {
            // Three arcs around the screen centre: at timer 12 each spans 120 degrees, together
            // covering the full turn, then they narrow by 10 degrees and turn by 20 each frame.
            g.fillArc(-60, -80, 360, 480, 90 + i * 120 + (12 - this.effectTimer) * 20, this.effectTimer * 10);
         }

         --this.effectTimer;
         // This effect ends when the timer reaches zero, after 12 frames.
         if(this.effectTimer == 0) {
            this.setState(0);
            this.eventControl.next();
         }
      }

   }

   /**
    * Sets the effect and its length; only effects 0 and 1 change darkBackground, and the others
    * keep its current value.
    */
   public final void startTransition(int type) {
      this.effectType = type;
      GameCanvas.macnum = 0;
      switch(type) {
      case 0:
         this.effectTimer = 16;
         this.darkBackground = true;
         break;
      case 1:
         this.effectTimer = 16;
         this.darkBackground = false;
         break;
      case 2:
         this.effectTimer = 16;
         break;
      case 3:
         this.effectTimer = 5;
         break;
      case 4:
         this.effectTimer = 12;
      }

   }

   static {
      // charWidth is the width of one wide glyph of the screen font; with a width of 12,
      // charsPerLine is 202 / 12 - 1 = 15.
      charWidth = Screen.font.stringWidth("菜");
      charsPerLine = 202 / charWidth - 1;
   }
}
