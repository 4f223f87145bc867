/*
 * Runs a turn-based tactics game on a 16 by 16 isometric map as one state machine on a full-screen
 * canvas. The int state picks the phase (startup, logo, menus, story, hero turn, enemy turn,
 * result, pause) and subState picks the step inside it. paint draws the current step and often
 * advances subState or state itself, while keyPressed changes them in answer to keys and calls
 * repaint, so most transitions complete on the next paint. The map and panels are drawn into an
 * offscreen image through bufferGraphics and copied to the screen by drawBuffer. Fields such as
 * value, choice, result, skillIndex and gain are reused as scratch by many phases, so their
 * meaning depends on the current state.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

class GameScreen extends FullCanvas{
	private WindKnight game;
	/**
	 * Chooses where the last help page leads. It is set to true on every main menu paint, which
	 * returns help to the main menu, and to false when Help is picked from the pause menu, which
	 * returns help to the pause menu.
	 */
	boolean helpFromMainMenu=true;
	Image spareImage;
	Image menuBackground;
	int logoTicks;
	long startTime;
	boolean firstPaint=true;
	/**
	 * Written as 300 by the battle animations and at the end of the level-up rise, and as 50 while
	 * the level-up marker rises.
	 */
	public int frameDelay=100;
	/**
	 * Cleared by keyPressed when a key starts a step that paint carries on, such as a menu choice,
	 * an accepted target or a story page. It is saved along with state and subState when the pause
	 * menu opens, and Resume puts it back.
	 */
	public boolean busy=false;
	/**
	 * Indexed by Unit.type in the unit panel and by the speaker argument of drawDialogue, so a
	 * speaker number in drawStoryScreen selects an entry here.
	 */
	public static final String[] UNIT_NAMES={
	"Stone ", "Solina", "Parlin", "Short", "Diru",
	"Swordman", "Archer", "Axeman", "Camon", "Starn"};
	public boolean quitRequested;
	private final String[] digits={
	"0", "1", "2", "3", "4", "5"};
	private final int MAP_WIDTH=16;
	private final int MAP_HEIGHT=16;
	/**
	 * Named values for state. paint also uses unnamed ones: 17 and 21 for startup, 51 for the main
	 * menu, 52 to 58 for the loading steps and 60 for About. Several are reached with state++ (50
	 * to 51, and 52 through 58), so these numbers must stay consecutive.
	 */
	private final int STATE_INIT=20;
	private final int STATE_LOGO=50;
	private final int STATE_NEW_GAME=100;
	private final int STATE_STAGE=200;
	private final int STATE_PLAYER_TURN=300;
	private final int STATE_MOVE=400;
	private final int STATE_ACTION=500;
	private final int STATE_RESOLVE=600;
	private final int STATE_ENEMY_SELECT=1000;
	private final int STATE_ENEMY_MOVE=1100;
	private final int STATE_ENEMY_ATTACK=1200;
	private final int STATE_ENEMY_END=1300;
	private final int STATE_RESULT=1500;
	private final int STATE_STORY=1600;
	private final int STATE_PAUSE=1700;
	private final int STATE_OPTIONS=10000;
	/**
	 * Key codes compared directly with keyCode. The soft keys appear as literals: -6 is the key
	 * labelled ok at the left and -7 the key labelled menu or cancel at the right. The value 20 is
	 * often accepted alongside -6.
	 */
	final int KEY_UP=-1;
	final int KEY_DOWN=-2;
	final int KEY_RIGHT=-4;
	final int KEY_LEFT=-3;
	final int KEY_FIRE=-5;
	/**
	 * Snapshot taken when the pause menu opens, either from handleTurnKey or from the -7 test at
	 * the top of keyPressed; Resume copies it back.
	 */
	private int savedState;
	private int savedSubState;
	private boolean savedBusy;
	private int state;
	private int subState;
	/**
	 * Values of action. The hero menu cycles through END, ATTACK and SKILL. Enemies use END,
	 * ATTACK, SKILL1 and SKILL2, which drawEnemyAttack turns into the removal phase or into
	 * subStates 200, 600 and 700.
	 */
	private final int ACTION_NONE=0;
	private final int ACTION_END=1;
	private final int ACTION_ATTACK=2;
	private final int ACTION_SKILL=3;
	private final int ACTION_SKILL1=4;
	private final int ACTION_SKILL2=5;
	private final int ACTION_SKILL3=6;
	/**
	 * Indexes into units: activeUnit is the unit that moves or acts, and targetUnit is the unit
	 * being hit or healed. The map and battle methods read both without range checks, so each must
	 * be set before a phase that uses it.
	 */
	private int activeUnit;
	private int targetUnit;
	private int stage;
	private int action;
	/**
	 * The map cell the view is anchored on; toScreen draws cell (viewX, viewY) at pixel (95, 90).
	 * Phases recentre the view by assigning these, and drawMap must run again before the buffer
	 * shows the change.
	 */
	private int viewX;
	private int viewY;
	/**
	 * The cursor cell packed as row << 8 | col when a unit is picked; for example row 6, col 4
	 * gives 0x0604. cancelMove unpacks it.
	 */
	private int savedCursor;
	private int drawColumns;
	private int drawRows;
	/**
	 * Output of toScreen. Each call overwrites both values, so callers read them before the next
	 * toScreen; drawMap calls it twice for a cell that holds a unit.
	 */
	private int screenX;
	private int screenY;
	private Random random;
	private boolean soundOn=true;
	/**
	 * 0 until the resolve phase is first painted or until cancelMove applies its (0, 0)
	 * substitution; after either, it is 1.
	 */
	private byte positionFixed=0;
	private final String[] menuLabels={"Item", "End", "Attack", "Skill"};
	private final String[] aboutLines={
	"Windknight", "Version:v1.1", "Published by Example Publisher",
	"Developed by Sample Studio", "Copyright2006,Sample Studio","All rights reserved"};

	/**
	 * Read seven lines per page: page n uses entries n*7 to n*7+6. Pages 0 to 4 are the help
	 * screens drawn by drawHelpPage, and pages 5 onward are the stage text screens drawn by
	 * drawTextPage. Adding or removing a line shifts every later page.
	 */
	private final String[] helpLines={"<< Control >>", "", "move:Num key2468",
	"key#:turn menu", "up or down key", "for page up and down",
	"in About", "<< How To Play >>", "", "move characters to",
	"enemies,then attack","them,use skills",
	"or end this turn.Right","softkey can abort action",
	"<<save and load>>", "", "save when you win",
	"a stage.","If no saved game",
	"it will start" ,"from stage 1" ,"<< End Turn >>", "", "If you will do nothing",
	"pressing key# ", "can call ",
	"TurnEnd menu", "", "<<Skills>>", "", "every character", "will use more ",
	"skills if level", "up to certain number", "",
	"[Stage 1]First Win", "", "kingdom Island invaded", "by Empire Ryen",
	"Windknights is", "called to battle", "",
	"[Stage 1]First Win", "", "Captain of windknights",
	"camon arrange Stone", "as Pioneer,", "Parlin go with him",
	"", "[Stage 2]Return of Ryen", "",
	"After General Starn  ", "of Ryen lose,Emperor", "Diru attck again",
	"for revenge", "", "[Stage 3]Great Battle", "",
	"For defeating Diru", "windknights unite", "army of kingdom", "Island to battle", "",
	"[Stage 3]Great Battle", "", "they defeat right", "legion of Ryen", "because of ",
	"windknight's brave", "", "[Stage 4]Final Battle", "", "Though windkinght beating ", "",
	"Diru,they do not", "seize him", "Diru is preparing",
	"[Stage 4]Final Battle", "", "for another revenge..", "", "", "", "", "[Final] Peace Recovered",
	"", "Powerful windknights",
	"help Kingdom Island", "defeat Ryen again,", "two countries", "",
	"[Final] Peace Recovered", "", "come to peace ", "again", "", "", "--END--"};

	/**
	 * Read in pairs by drawDialogue: dialogue n shows entries 2n and 2n+1, so dialogue 3 shows
	 * entries 6 and 7. Dialogues 0, 1 and 2 are the battle, save and load prompts of the stage
	 * menu.
	 */
	private final String[] dialogueLines={"Battle?", "", "save?", "", "load?", "", "Captain,Ryen army is ",
	"marching to south.","Parlin,what do",
	"you think?","I have a plan...", "", "Captain!Parlin has no",
	"experience,", "What about your plan?", "",
	"I have been in ", "Ryen army for 3 years", "I know their strategy.",
	"",
	"OK! We trust you.", "From now,carry on",
	"Parlin's plan!", "", "Thank you.", "",
	"(My God! ", "What if losed...)", "I heard that Carmon",
	"accept a youngman's plan.", "Yes.I have heard too.",
	"A plan of no_experience",
	"man,Carmon expect to",
	"defeat us with it?hah", "You destroy them", "all.",
	"Diru will come",
	"this time!", "Captain!Villager", "walk to us", "What can we ", "help them?",
	"Take them all ", "to safe place", "OK", "no other way",
	"solina,you defend",
	"enemies", "OK.", "I'm sure I can..",
	"It's the best chance",	" to catch Diru", "make sure to catch him", "",
	"I will","","Stone..", "Diru must retreat", "from here,",
	"we must stop him", "from escaping here.", "",
	"I willn't let him",	"go.If I can't", "let captain", "punish me", "OK", "I trust you",
	"Attack!!!","For revenge!!",
	"Diru come to south again.", "", "What?",
	"He is defeated recently",
	"How can he attack again?..","",
	"Diru can't accept",
	"failing,so attack", "again for revenge.", "", "Maybe.Perhaps",
	"he has other reasons.", "for the answer,", "Catch him!"};
	/**
	 * Unit index 2 lists entries 3 to 5, and every other hero lists entries 0 to 2. The choice is
	 * made by unit index, not by type.
	 */
	private final String[] skillNames={
	"WindAttack", "WaveAttack", "DragonAttack",
	"Cure", "Heal", "DragonAttack"};
	/**
	 * Scratch fields shared across phases. Depending on state, value is a menu pointer, a loop
	 * counter, a damage amount, a unit index or a step budget. choice, result, skillIndex and gain
	 * are reused the same way, so no phase can rely on them keeping a value set by another.
	 */
	private int value;
	private int choice;
	private int result;
	private int skillIndex;
	private int gain;
	/**
	 * Thirteen slots, created at loading step 52 and reused every stage; isAlive marks the slots
	 * that take part. The code treats units with nonzero side bits (status bits 2 and 3) as heroes
	 * and all others as enemies. Elsewhere it tests index 0 to 3 for heroes and above 3 for
	 * enemies.
	 */
	private Unit[] units;
	/**
	 * Only col, row and isAlive are used. They hold the map cursor, and isAlive hides it during
	 * the enemy turn.
	 */
	private Unit cursor;
	private TileMap map;
	/**
	 * A screen-sized offscreen image, created on the first paint. Most phases draw the map and
	 * panels into it and copy it with drawBuffer.
	 */
	private Graphics bufferGraphics;
	private Image buffer;
	/**
	 * 32 images loaded at step 54 for types 0 to 7. Index t is the upper half of the standing pose
	 * and t+16 its lower half; t+8 and t+24 form the second pose used in battle scenes.
	 */
	public Image[] unitImages;
	private Image logoImage;
	Image publisherLogo;
	Image developerLogo;
	private Image cursorImage;
	private Image arrowImage;
	private Image pointerImage;
	private Image[] effectImages;
	private Image[] iconImages;
	private Image[] tileImages;
	private Image[] hitImages;
	private Image markerImage;
	private Image levelUpImage;
	Command leftCommand;
	Command rightCommand;
	/**
	 * The Graphics from the latest paint. keyPressed passes it to the drawing helpers it calls.
	 */
	private Graphics lastGraphics;
	int screenW;
	int screenH;
	private int offsetY;
	private int offsetX;
	int storyPage;
	int pageIndex;
	public static GameScreen instance;
	int pageAbout;
	private int pauseIndex;
	/**
	 * Index of the last started track in players. The value 20 means no track has started yet, and
	 * playMusic checks for it before closing a previous player. Track numbers must stay below 6,
	 * the length of players.
	 */
	int currentTrack;
	Player[] players;
	/**
	 * Set to soundOn in the battle phases and the stage menu, and to false elsewhere. showNotify
	 * restarts track 0 only when it is true.
	 */
	boolean resumeMusic;

	public void drawOverlay(Graphics g)
	{
	}

	/**
	 * Sets the fixed screen size, loads the logo and pointer images and starts at state 17. An
	 * IOException from any image skips the rest of the block, so state stays 0, which paint's
	 * default case ignores.
	 */
	public GameScreen(WindKnight knight)
	{
		screenW = 176;
		screenH = 208;
		storyPage = 0;
		pageIndex = 0;
		pageAbout = 0;
		currentTrack = 20;
		players = new Player[6];
		resumeMusic = false;
		quitRequested = false;
		random = null;
		game = knight;
		try
		{
			System.gc();
			publisherLogo = Image.createImage("/WiderLogo.png");
			developerLogo = Image.createImage("/DDlogo.png");
			logoImage = Image.createImage("/logo.png");
			pointerImage = Image.createImage("/p1.png");
			state = 17;
			subState = 0;
			stage = 1;
			soundOn = true;
			instance = this;
			offsetY = 0;
			offsetX = 0;
		}
		catch(IOException e) { }
	}


	public void drawSprite(Graphics g, int x, int y, Image img)
	{
		g.drawImage(img, x, y, 0);
	}

	private void drawBuffer(Graphics g)
	{
		g.drawImage(buffer, offsetX, offsetY, 0);
	}

	// isometric projection of a map cell relative to the view origin
	private void toScreen(int col, int row, int dx, int dy)
	{
		// Worked case: the cell (viewX, viewY) with dx = dy = 0 gives relCol 3 and relRow 1, so
		// screenX = 7*19 - 2*19 = 95 and screenY = 70 + 20 = 90. One more column adds 19 to x and
		// 10 to y; one more row subtracts 19 from x and adds 10 to y.
		int relCol = col - viewX + 3;
		int relRow = row - viewY + 1;
		screenX = (relCol + 4) * 19 - (relRow + 1) * 19 + dx;
		screenY = (relCol + 4) * 10 + (relRow + 1) * 10 + dy;
	}

	private void clearWhite(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenW, screenH);
	}

	private void clearBlack(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenW, screenH);
	}

	/**
	 * A missing store counts as no save. openRecordStore with create false throws, the catch
	 * leaves count at 0, and false is returned.
	 */
	private boolean hasSave()
	{
		int count = 0;
		try
		{
			RecordStore store = RecordStore.openRecordStore("WindKnight", false);
			count = store.getNumRecords();
			store.closeRecordStore();
		}
		catch(Exception e) { }
		if(count == 0)
		{
			return false;
		} else
		{
			return true;
		}
	}

	// record layout: stage, then level/exp of the four heroes, each as two bytes
	private void saveGame()
	{
		try
		{
			// Asked before the store is opened: hasSave closes the store it opens, which on a host
			// that hands out one instance per name would close this one too.
			boolean saved = hasSave();
			RecordStore store = RecordStore.openRecordStore("WindKnight", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Each value is written high byte first, the order readShort expects in loadGame. The
			// record is 10 bytes: the stage followed by four levelExp values, each as a 16-bit
			// number.
			out.write(stage >> 8);
			out.write(stage & 0xff);
			out.write(units[0].levelExp >> 8);
			out.write(units[0].levelExp & 0xff);
			out.write(units[1].levelExp >> 8);
			out.write(units[1].levelExp & 0xff);
			out.write(units[2].levelExp >> 8);
			out.write(units[2].levelExp & 0xff);
			out.write(units[3].levelExp >> 8);
			out.write(units[3].levelExp & 0xff);
			byte data[] = bytes.toByteArray();
			// An existing save is overwritten in place as record 1. Otherwise the record is added,
			// and the first record added to a store receives id 1, the id loadGame reads.
			if(saved)
			{
				store.setRecord(1, data, 0, data.length);
			} else
			{
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch(Exception e) { }
	}

	private void loadGame()
	{
		try
		{
			// Without a record, loading falls back to a new game through STATE_NEW_GAME.
			if(!hasSave())
			{
				state = STATE_NEW_GAME;
				subState = 0;
				return;
			}
			RecordStore store = RecordStore.openRecordStore("WindKnight", false);
			ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream in = new DataInputStream(bytes);
			// readShort returns a signed value, so a stored levelExp round-trips unchanged as long
			// as it stays below 0x8000.
			stage = in.readShort();
			units[0].levelExp = in.readShort();
			units[1].levelExp = in.readShort();
			units[2].levelExp = in.readShort();
			units[3].levelExp = in.readShort();
			store.closeRecordStore();
		}
		catch(Exception e) { }
		// Reached after a successful read and also after any exception inside the try, so
		// STATE_STAGE is entered with whatever values were read before the failure.
		state = STATE_STAGE;
		subState = 0;
	}

	public int randomRange(int min, int max)
	{
		if(random == null)
		{
			random = new Random();
		}
		// nextInt() >>> 1 is never negative, so the result lies in [min, max) when max > min;
		// randomRange(0, 12) gives 0 to 11. If max equals min, the remainder by zero throws
		// ArithmeticException, and the catch in paint ends that frame.
		return (random.nextInt() >>> 1) % (max - min) + min;
	}

	public int abs(int number)
	{
		if(number <= 0)
		{
			return -number;
		} else
		{
			return number;
		}
	}

	/**
	 * Draws three layers: a light blue fill inset by 2 pixels, a red frame inset by 1 pixel and an
	 * outer black frame at the given size.
	 */
	private void drawFramedBox(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(0, 192, 255);
		g.fillRect(x + 2, y + 2, width - 3, height - 3);
		g.setColor(255, 0, 0);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0, 0, 0);
		g.drawRect(x, y, width, height);
	}

	/**
	 * kind selects a fixed size. 1 is 107 by 69, used for the stage menu, the yes/no prompt and
	 * the End Turn box. 2 is 115 by 70, used for the skill list. 100 is 120 square, and any other
	 * kind is 122 by 72.
	 */
	private void drawInfoBox(Graphics g, int x, int y, int kind)
	{
		if(kind == 1)
		{
			g.setColor(0x80a0c0);
			g.fillRect(x, y, 107, 69);
			g.setColor(0xff0000);
			g.drawRect(x, y, 106, 69);
			return;
		}
		if(kind == 2)
		{
			g.setColor(0x80a0c0);
			g.fillRect(x, y, 115, 70);
			g.setColor(0xff0000);
			g.drawRect(x, y, 115, 70);
			return;
		}
		if(kind == 100)
		{
			g.setColor(0x80a0c0);
			g.fillRect(x, y, 120, 120);
			g.setColor(0xff0000);
			g.drawRect(x, y, 120, 120);
			return;
		} else
		{
			g.setColor(0x80a0c0);
			g.fillRect(x, y, 122, 72);
			g.setColor(0xff0000);
			g.drawRect(x, y, 122, 72);
			return;
		}
	}

	/**
	 * Draws the text in black at the eight neighbouring offsets and then in white on top, which
	 * gives a one-pixel outline. The colour is left white, so a caller that wants coloured text
	 * draws it again afterwards, as drawUnitInfo does for the name.
	 */
	public void drawOutlinedText(Graphics g, int x, int y, String s)
	{
		g.setColor(0);
		g.drawString(s, x + 1, y, 0);
		g.drawString(s, x - 1, y, 0);
		g.drawString(s, x, y + 1, 0);
		g.drawString(s, x, y - 1, 0);
		g.drawString(s, x + 1, y + 1, 0);
		g.drawString(s, x - 1, y - 1, 0);
		g.drawString(s, x + 1, y - 1, 0);
		g.drawString(s, x - 1, y + 1, 0);
		g.setColor(0xffffff);
		g.drawString(s, x, y, 0);
	}

	void drawUnitInfo(Graphics g, int unit)
	{
		// The panel is drawn 26 pixels below its literal coordinates, covering buffer rows 149 to
		// 207 at the bottom of the screen. The translation is undone before the method returns.
		g.translate(0, 26);
		g.setColor(0x8081c0);
		g.fillRect(0, 125, screenW, 29);
		g.setColor(0x80a0c0);
		g.fillRect(0, 144, screenW, 23);
		g.setColor(0xffffff);
		g.fillRect(0, 167, screenW, 14);
		g.setColor(200, 200, 200);
		g.drawLine(0, 124, screenW, 124);
		g.setColor(0, 0, 0);
		g.drawLine(0, 123, screenW, 123);
		// Passing -1 shows the cursor prompt instead of a unit. Callers use it after a scroll or
		// while no unit is chosen.
		if(unit != -1)
		{
			drawOutlinedText(g, 54, 135, UNIT_NAMES[units[unit].type]);
			g.setColor(128, 255, 128);
			g.drawString(UNIT_NAMES[units[unit].type], 54, 135, 0);
			// levelExp holds the level in the high byte and experience in the low byte, so 0x0134
			// shows lv1 and exp52.
			drawOutlinedText(g, 2, 128, "lv" + (units[unit].levelExp >> 8));
			drawOutlinedText(g, 2, 146, "exp" + (units[unit].levelExp & 0xff));
			drawOutlinedText(g, 106, 128, "HP");
			g.setColor(0xff0000);
			g.drawString("HP", 106, 128, 0);
			drawOutlinedText(g, 106, 146, "MP");
			g.setColor(0x0080ff);
			g.drawString("MP", 106, 146, 0);
			drawOutlinedText(g, 128, 128, units[unit].hp + "");
			drawOutlinedText(g, 128, 146, units[unit].mp + "");
		} else
		{
			drawOutlinedText(g, 2, 128, "move cursor");
			drawOutlinedText(g, 2, 148, "chose character");
		}
		g.translate(0, -26);
	}

	private void drawMap(Graphics g)
	{
		clearBlack(g);
		for(int line = 1; line < drawRows; line++)
		{
			int col = viewX - 11 + (line + 1) / 2;
			int row = viewY + 1 + line / 2;
			for(int step = 0; step < drawColumns; step++)
			{
				// Cells off the map are skipped, but col and row still step so the rest of the
				// line stays aligned.
				if(col < 0 || row < 0 || col >= MAP_WIDTH || row >= MAP_HEIGHT)
				{
					col++;
					row--;
					continue;
				}
				toScreen(col, row, 0, 0);
				int unit = map.getUnit(col, row);
				int tileState = map.getState(col, row);
				// Tile state 1 (set by highlightRange) and state 2 draw overlay tiles in place of
				// terrain. Any other state asks the map for the stage's terrain tile.
				if(tileState == 1)
				{
					g.drawImage(tileImages[3], screenX - 18, screenY - 10, 0);
				} else
				if(tileState == 2)
				{
					g.drawImage(tileImages[4], screenX - 18, screenY - 10, 0);
				} else
				{
					map.selectTile(col, row, stage);
					map.draw(screenX, screenY, g);
				}
				if(unit != -1)
				{
					// The unit is placed from its own col and row, 5 pixels lower, and drawn only
					// while isAlive is true. The blinking in the resolve and removal phases works
					// by toggling isAlive while the map still names the unit.
					toScreen(units[unit].col, units[unit].row, 0, 5);
					if(units[unit].isAlive)
					{
						g.drawImage(unitImages[units[unit].type], screenX, screenY - 15, 33);
						g.drawImage(unitImages[units[unit].type + 16], screenX, screenY, 33);
						// A low status nibble of 5 means side 1 with the acted bits set to 01. The
						// marker shows on such units only during the hero phases, when state is
						// below STATE_ENEMY_SELECT.
						if((units[unit].status & 0xf) == 5 && state < STATE_ENEMY_SELECT)
						{
							g.drawImage(markerImage, screenX - 12, screenY - 12, 0);
						}
					}
				}
				col++;
				row--;
			}

		}

	}

	private void drawCursor(Graphics g)
	{
		// The cursor is hidden while cursor.isAlive is false, which the enemy turn sets. The arrow
		// above the cursor is left out when the cell lies within 48 pixels of the top.
		if(cursor.isAlive)
		{
			toScreen(cursor.col, cursor.row, 0, 0);
			g.drawImage(cursorImage, screenX - 19, screenY - 4, 0);
			if(screenY > 48)
			{
				g.drawImage(arrowImage, screenX - 4, screenY - 38, 0);
			}
		}
	}

	void drawHelpPage(Graphics g, int page)
	{
		clearBlack(g);
		g.setColor(0xffff00);
		// Anchor 17 is TOP | HCENTER, so each line is centred on screenW / 2. Page 4 is the last
		// help page, and its left label reads menu.
		g.drawString(helpLines[page * 7 + 0], screenW / 2, 5, 17);
		g.setColor(0xffffff);
		g.drawString(helpLines[page * 7 + 1], screenW / 2, 38, 17);
		g.drawString(helpLines[page * 7 + 2], screenW / 2, 48, 17);
		g.drawString(helpLines[page * 7 + 3], screenW / 2, 67, 17);
		g.drawString(helpLines[page * 7 + 4], screenW / 2, 86, 17);
		g.drawString(helpLines[page * 7 + 5], screenW / 2, 105, 17);
		g.drawString(helpLines[page * 7 + 6], screenW / 2, 124, 17);
		if(page == 4)
		{
			g.drawString("menu", 20, 190, 17);
		} else
		{
			g.drawString("next", 20, 190, 17);
		}
	}

	void drawTextPage(Graphics g, int page)
	{
		clearBlack(g);
		g.setColor(255, 255, 0);
		// Uses the same seven-line layout as drawHelpPage with wider spacing, for pages 5 onward.
		// It ends with a white strip that holds the ok label.
		g.drawString(helpLines[page * 7 + 0], screenW / 2, 20, 17);
		g.setColor(255, 255, 255);
		g.drawString(helpLines[page * 7 + 1], screenW / 2, 50, 17);
		g.drawString(helpLines[page * 7 + 2], screenW / 2, 70, 17);
		g.drawString(helpLines[page * 7 + 3], screenW / 2, 90, 17);
		g.drawString(helpLines[page * 7 + 4], screenW / 2, 110, 17);
		g.drawString(helpLines[page * 7 + 5], screenW / 2, 130, 17);
		g.drawString(helpLines[page * 7 + 6], screenW / 2, 150, 17);
		g.fillRect(0, 196, screenW, 12);
		g.setColor(0, 0, 0);
		g.drawString("ok", 20, 194, 0);
	}

	void drawAboutPage(Graphics g)
	{
		// Six about lines make one page: pages = 5 / 6 + 1 = 1. An out-of-range pageAbout is
		// wrapped by modulo, so the 1 set by the down key becomes (1 + 1) % 1 = 0.
		int pages = (aboutLines.length - 1) / 6 + 1;
		if(pageAbout >= pages || pageAbout < 0)
		{
			pageAbout = (pageAbout + pages) % pages;
		}
		int first = pageAbout * 6;
		clearBlack(g);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.setColor(0xffff00);
		g.drawString("<<  About  >>", screenW / 2, 4, 17);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xf0f0ff);
		for(int n = 0; n < 6 && first + n < aboutLines.length; n++)
		{
			g.drawString(aboutLines[first + n], screenW / 2, 28 + n * 20, 17);
		}

		g.drawString("menu", 156, 190, 24);
	}

	private void drawDialogue(Graphics g, int speaker, int line)
	{
		// Draws a speech panel near the bottom of the screen, shifted 26 pixels down by translate
		// and restored at the end. The speaker's name appears in green on a tab at the left, with
		// two text lines below it.
		int bottom = screenH - 26;
		g.translate(0, 26);
		g.setColor(0x80a0c0);
		g.fillRect(0, bottom - 26 - 17 - 16, screenW, 45);
		g.drawLine(46, bottom - 27 - 17 - 16, screenW, bottom - 27 - 17 - 16);
		g.setColor(0xffffff);
		g.fillRect(0, bottom - 14, screenW, 14);
		g.setColor(0, 0, 0);
		g.drawLine(46, bottom - 28 - 17 - 16, screenW, bottom - 28 - 17 - 16);
		g.drawString("ok", 20, bottom - 16, 0);
		g.setColor(0x8080c0);
		g.fillRect(0, bottom - 42 - 17 - 2 - 16, 54, 18);
		g.setColor(200, 200, 200);
		g.drawLine(0, bottom - 41 - 17 - 16 - 4, 54, bottom - 41 - 17 - 16 - 4);
		g.drawLine(54, bottom - 41 - 17 - 16 - 4, 54, bottom - 41 - 17 - 16 - 4 + 3 + 2 + 14);
		g.setColor(0);
		g.drawLine(0, bottom - 42 - 17 - 16 - 4, 55, bottom - 42 - 17 - 16 - 4);
		g.drawLine(55, bottom - 41 - 17 - 16 - 4, 55, bottom - 17 - 16 + 1 - 41 + 13);
		g.setColor(0xffffff);
		drawOutlinedText(g, 2, 108, UNIT_NAMES[speaker]);
		g.setColor(128, 255, 128);
		g.drawString(UNIT_NAMES[speaker], 2, 108, 0);
		// line must stay below half the length of dialogueLines, because entries 2*line and
		// 2*line+1 are read.
		drawOutlinedText(g, 2, 129, dialogueLines[line * 2]);
		drawOutlinedText(g, 2, 149, dialogueLines[line * 2 + 1]);
		g.translate(0, -26);
	}

	private void drawBackdrop(Graphics g, int kind)
	{
		// kind 0 fills the top 148 rows with blue and stands images 0 to 3, with lower halves 16
		// to 19, on a diagonal. Any other kind fills the same area with green and draws a group
		// built from images 4, 5, 7, 19, 20 and 23.
		if(kind == 0)
		{
			g.setColor(0, 0, 255);
			g.fillRect(0, 0, screenW, 148);
			g.drawImage(unitImages[0], 95, 38, 33);
			g.drawImage(unitImages[1], 80, 48, 33);
			g.drawImage(unitImages[2], 65, 58, 33);
			g.drawImage(unitImages[3], 50, 68, 33);
			g.drawImage(unitImages[16], 95, 53, 33);
			g.drawImage(unitImages[17], 80, 63, 33);
			g.drawImage(unitImages[18], 65, 73, 33);
			g.drawImage(unitImages[19], 50, 83, 33);
			return;
		} else
		{
			g.setColor(60, 170, 80);
			g.fillRect(0, 0, screenW, 148);
			g.drawImage(unitImages[4], 80, 38, 33);
			g.drawImage(unitImages[5], 95, 48, 33);
			g.drawImage(unitImages[5], 110, 58, 33);
			g.drawImage(unitImages[7], 125, 68, 33);
			g.drawImage(unitImages[20], 80, 53, 33);
			g.drawImage(unitImages[19], 95, 63, 33);
			g.drawImage(unitImages[19], 110, 73, 33);
			g.drawImage(unitImages[23], 125, 83, 33);
			return;
		}
	}

	private void drawStoryScreen(Graphics g)
	{
		// Each case draws one step for the current subState, and keyPressed decides the order of
		// pages by advancing subState. Help pages are 0 to 4, the battle/save/load menu runs from
		// 103 to 135, and each stage's story starts at (stage + 2) * 100.
		switch(subState)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			g.translate(offsetX, offsetY);
			drawHelpPage(g, subState);
			return;

		// Nothing is drawn for 100; a -6 key moves on to 103.
		case 100:
			break;

		// Entry point of the stage menu. value is reset so the pointer starts on Battle. The case
		// then becomes 105 and falls into it, so later paints keep the pointer where the keys move
		// it.
		case 103:
			value = 0;
			subState = 105;
			// fall through

		case 105:
			resumeMusic = soundOn;
			// value may still hold another phase's number here; anything outside 0 to 3 is reset
			// to 0 (0 Battle, 1 Save, 2 Load).
			if(value < 0 | value > 3) value = 0;
			drawMap(bufferGraphics);
			drawDialogue(bufferGraphics, 0, 0);
			drawInfoBox(bufferGraphics, 4, 6, 1);
			drawOutlinedText(bufferGraphics, 21, 10, "  Battle");
			drawOutlinedText(bufferGraphics, 21, 31, "  Save");
			drawOutlinedText(bufferGraphics, 21, 52, "  Load");
			drawSprite(bufferGraphics, 7, 10 + value * 21, pointerImage);
			drawBuffer(g);
			return;

		// Yes/no prompt for Save (120) or Load (130), where choice 0 is yes. The buffer is copied
		// to the screen again after the box is drawn into it, so the box shows in this same paint.
		case 120:
		case 130:
			drawBuffer(g);
			g.translate(offsetX, offsetY);
			if(subState == 120)
			{
				drawDialogue(bufferGraphics, 0, 1);
			} else
			{
				drawDialogue(bufferGraphics, 0, 2);
			}
			drawInfoBox(bufferGraphics, 4, 6, 1);
			drawOutlinedText(bufferGraphics, 23, 15, "  yes");
			drawOutlinedText(bufferGraphics, 23, 33, "  no");
			drawSprite(bufferGraphics, 8, 14 + choice * 15, pointerImage);
			drawBuffer(g);
			return;

		// Reached when yes is chosen at 120, which adds 5. The record is written and the menu
		// returns to 103; nothing is drawn in this paint.
		case 125:
			saveGame();
			subState = 103;
			return;

		// Reached from 130 + 5. loadGame sets state to STATE_STAGE, or to STATE_NEW_GAME when
		// there is no save, so the next paint rebuilds the loaded stage.
		case 135:
			loadGame();
			return;

		case 300:
			g.translate(offsetX, offsetY);
			drawTextPage(g, 5);
			return;

		case 301:
			drawTextPage(g, 6);
			return;

		// These dialogue cases copy the buffer to the screen first and then draw the next backdrop
		// and speech into it, so each dialogue appears on the paint after it was drawn. The view
		// set here centres the map that the stage menu draws when the story ends.
		case 302:
			drawBuffer(g);
			viewX = units[1].col - 2;
			viewY = units[1].row + 1;
			drawBackdrop(bufferGraphics, 0);
			drawDialogue(bufferGraphics, 1, 3);
			return;

		case 303:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 8, 4);
			return;

		case 304:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 2, 5);
			return;

		case 305:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 1, 6);
			return;

		case 306:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 1, 7);
			return;

		case 307:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 2, 8);
			return;

		case 308:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 2, 9);
			return;

		case 309:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 8, 10);
			return;

		case 310:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 8, 11);
			return;

		case 311:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 2, 12);
			return;

		case 312:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 1, 13);
			return;

		case 313:
			drawBuffer(g);
			drawBackdrop(bufferGraphics, 1);
			drawDialogue(bufferGraphics, 9, 14);
			return;

		case 314:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 4, 15);
			return;

		case 315:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 4, 16);
			return;

		case 316:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 4, 17);
			return;

		case 400:
			g.translate(offsetX, offsetY);
			drawTextPage(g, 7);
			return;

		case 401:
			drawBuffer(g);
			viewX = units[1].col;
			viewY = units[1].row;
			drawBackdrop(bufferGraphics, 0);
			drawDialogue(bufferGraphics, 0, 18);
			return;

		case 402:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 1, 19);
			return;

		case 403:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 1, 20);
			return;

		case 404:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 8, 21);
			return;

		case 405:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 1, 22);
			return;

		case 406:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 8, 23);
			return;

		case 407:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 1, 24);
			return;

		// Stages with no story (3, 7 and 8) arrive here. The menu is opened at 103, the view is
		// centred on unit 0 and a repaint is requested; nothing is drawn this time.
		case 500:
		case 900:
		case 1000:
			subState = 103;
			viewX = units[0].col;
			viewY = units[0].row;
			repaint();
			break;

		case 600:
			g.translate(offsetX, offsetY);
			drawTextPage(g, 8);
			viewX = units[1].col;
			viewY = units[1].row;
			return;

		case 601:
			drawTextPage(g, 9);
			return;

		// Unlike the other dialogue cases, 602 to 604 draw the backdrop and speech straight onto
		// the screen Graphics, so each appears in the same paint.
		case 602:
			drawBuffer(g);
			drawBackdrop(g, 0);
			drawDialogue(g, 2, 25);
			return;

		case 603:
			drawBuffer(g);
			drawDialogue(g, 2, 26);
			return;

		case 604:
			drawBuffer(g);
			drawDialogue(g, 8, 27);
			return;

		// 700 draws into the buffer before copying it, so this first dialogue appears at once. 701
		// to 705 use the copy-first order.
		case 700:
			drawBackdrop(bufferGraphics, 0);
			drawDialogue(bufferGraphics, 2, 28);
			drawBuffer(g);
			return;

		case 701:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 2, 29);
			return;

		case 702:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 2, 30);
			return;

		case 703:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 0, 31);
			return;

		case 704:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 0, 32);
			return;

		case 705:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 2, 33);
			return;

		case 800:
			g.translate(offsetX, offsetY);
			drawTextPage(g, 10);
			viewX = units[1].col;
			viewY = units[1].row;
			return;

		case 801:
			drawTextPage(g, 11);
			return;

		case 802:
			drawBuffer(g);
			drawBackdrop(bufferGraphics, 1);
			drawDialogue(bufferGraphics, 4, 34);
			return;

		case 803:
			drawBuffer(g);
			drawBackdrop(bufferGraphics, 0);
			drawDialogue(bufferGraphics, 2, 35);
			return;

		case 804:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 1, 36);
			return;

		case 805:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 1, 37);
			return;

		case 806:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 8, 38);
			return;

		case 807:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 8, 39);
			return;

		case 808:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 1, 40);
			return;

		case 809:
			drawBuffer(g);
			drawDialogue(bufferGraphics, 2, 41);
			return;

		// Final text pages: -6 moves 1100 to 1101, and any key on 1101 returns to the main menu.
		case 1100:
			g.translate(offsetX, offsetY);
			drawTextPage(g, 12);
			return;

		case 1101:
			drawTextPage(g, 13);
			return;

		default:
			return;
		}
	}

	void resetUnits()
	{
		// A levelExp of 256 is level 1 with 0 experience: high byte 1, low byte 0.
		subState = 0;
		units[0].levelExp = 256;
		units[1].levelExp = 256;
		units[2].levelExp = 256;
		units[3].levelExp = 256;
		stage = 1;
	}

	void setupStage(Graphics g)
	{
		// Starts track 5 if sound is on, marks all 13 slots dead, gives the heroes types 0 to 3
		// and resets the map, then places the units for the current stage. Slots that a stage does
		// not set up stay dead. Stage 2 uses only heroes 1 and 3, and stage 5 only hero 0.
		if(soundOn)
		{
			playMusic(5);
		}
		for(int n = 0; n < 13; n++)
		{
			units[n].isAlive = false;
		}

		units[0].type = 0;
		units[1].type = 1;
		units[2].type = 2;
		units[3].type = 3;
		map.reset();
		drawColumns = 10;
		drawRows = 18;
		// Heroes are set up with four arguments and enemies with six. A stage without a case, such
		// as 9, places nobody and goes straight to its story.
		switch(stage)
		{
		case 1:
			units[0].setup(0, 6, 6, 308);
			units[1].setup(1, 6, 4, 308);
			units[2].setup(2, 4, 5, 308);
			units[3].setup(3, 5, 7, 308);
			units[6].setup(6, 7, 11, 2, 512, 256);
			units[7].setup(7, 6, 12, 4, 768, 256);
			units[8].setup(8, 6, 12, 6, 768, 256);
			units[9].setup(9, 5, 14, 5, 256, 512);
			units[10].setup(10, 7, 14, 7, 512, 256);
			units[11].setup(11, 7, 12, 8, 512, 256);
			units[12].setup(12, 5, 14, 9, 256, 256);
			break;

		case 2:
			units[1].setup(1, 4, 6, 308);
			units[3].setup(3, 4, 7, 308);
			units[6].setup(6, 4, 14, 8, 256, 768);
			units[7].setup(7, 5, 14, 9, 256, 512);
			units[8].setup(8, 5, 14, 7, 256, 512);
			units[9].setup(9, 5, 14, 6, 256, 512);
			break;

		case 3:
			units[0].setup(0, 3, 12, 276);
			units[1].setup(1, 4, 12, 276);
			units[2].setup(2, 3, 13, 276);
			units[3].setup(3, 2, 13, 276);
			units[5].setup(5, 4, 5, 5, 288, 1280);
			units[6].setup(6, 5, 5, 5, 288, 1280);
			units[7].setup(7, 5, 6, 5, 288, 768);
			units[8].setup(8, 5, 4, 5, 288, 768);
			units[9].setup(9, 6, 6, 4, 800, 768);
			units[10].setup(10, 6, 10, 5, 768, 768);
			units[11].setup(11, 7, 10, 4, 512, 768);
			units[12].setup(12, 7, 9, 5, 512, 768);
			break;

		case 4:
			units[0].setup(0, 1, 5, 308);
			units[1].setup(1, 1, 6, 308);
			units[2].setup(2, 1, 8, 308);
			units[3].setup(3, 1, 9, 308);
			units[5].setup(5, 4, 13, 6, 256, 1536);
			units[6].setup(6, 5, 10, 9, 256, 1536);
			units[7].setup(7, 6, 10, 10, 768, 1024);
			units[8].setup(8, 6, 10, 8, 768, 1024);
			units[9].setup(9, 6, 13, 7, 768, 1024);
			units[10].setup(10, 7, 11, 10, 512, 1024);
			units[11].setup(11, 7, 13, 8, 512, 1024);
			break;

		case 5:
			units[0].setup(0, 3, 7, 308);
			units[6].setup(6, 4, 12, 7, 256, 1024);
			units[7].setup(7, 5, 12, 6, 256, 1024);
			break;

		case 6:
			units[0].setup(0, 1, 4, 308);
			units[1].setup(1, 1, 5, 308);
			units[2].setup(2, 1, 3, 308);
			units[3].setup(3, 1, 6, 308);
			units[5].setup(5, 4, 14, 8, 256, 2048);
			units[6].setup(6, 5, 14, 9, 256, 2048);
			units[7].setup(7, 5, 14, 10, 256, 1536);
			units[8].setup(8, 5, 14, 7, 256, 1536);
			units[9].setup(9, 6, 10, 8, 768, 1536);
			units[10].setup(10, 6, 10, 9, 768, 1536);
			units[11].setup(11, 7, 10, 10, 512, 1536);
			units[12].setup(12, 7, 10, 11, 512, 1536);
			break;

		case 7:
			units[0].setup(0, 3, 13, 276);
			units[1].setup(1, 4, 13, 276);
			units[2].setup(2, 1, 13, 276);
			units[3].setup(3, 2, 13, 276);
			units[4].setup(4, 4, 4, 5, 288, 2560);
			units[5].setup(5, 5, 5, 5, 288, 2560);
			units[6].setup(6, 5, 6, 5, 288, 2048);
			units[7].setup(7, 5, 5, 4, 288, 2048);
			units[8].setup(8, 6, 6, 4, 800, 2048);
			units[9].setup(9, 6, 10, 5, 768, 2048);
			units[10].setup(10, 7, 10, 4, 512, 2048);
			units[11].setup(11, 7, 9, 5, 512, 2048);
			units[12].setup(12, 7, 9, 4, 512, 2048);
			break;

		case 8:
			units[0].setup(0, 1, 6, 308);
			units[1].setup(1, 1, 7, 308);
			units[2].setup(2, 1, 8, 308);
			units[3].setup(3, 1, 9, 308);
			units[4].setup(4, 4, 14, 7, 256, 3072);
			units[5].setup(5, 5, 14, 8, 256, 3072);
			units[6].setup(6, 5, 13, 7, 256, 2560);
			units[7].setup(7, 5, 5, 0, 288, 2560);
			units[8].setup(8, 5, 6, 0, 288, 2560);
			units[9].setup(9, 5, 7, 0, 288, 2560);
			units[10].setup(10, 6, 12, 8, 768, 2560);
			units[11].setup(11, 6, 12, 9, 768, 2560);
			units[12].setup(12, 6, 8, 0, 800, 2560);
			break;

		default:
			break;
		}
		state = STATE_STORY;
		// Each stage opens its story at (stage + 2) * 100 in drawStoryScreen: stage 1 at 300,
		// stage 2 at 400, stage 9 at 1100. Stages 3, 7 and 8 land on 500, 900 and 1000, which have
		// no story and go straight to the battle menu.
		subState = (stage + 2) * 100;
		for(int n = 0; n < 13; n++)
		{
			if(units[n].isAlive)
			{
				// Every unit that is alive after setup starts with full HP and full MP.
				units[n].mp = getUnitStat(n, 1);
				units[n].hp = getUnitStat(n, 0);
			}
		}

		repaint();
	}

	// moves the cursor; returns 1 when the view had to scroll
	int moveCursor(int keyCode)
	{
		// getGameAction maps the key to the Canvas game actions UP, LEFT, RIGHT and DOWN. The
		// cursor stays inside 0..15. Because the map is isometric, row - 1 moves the cell 19 px
		// right and 10 px up, so each direction tests the screen edges it can cross. The view then
		// moves one cell and 1 is returned so the caller redraws the offscreen map.
		switch(getGameAction(keyCode))
		{
		case UP:
			cursor.row--;
			if(cursor.row < 0)
			{
				cursor.row = 0;
			}
			toScreen(cursor.col, cursor.row, 0, 0);
			// Worked case: a cursor on the view cell is drawn at (95, 90). Each RIGHT press adds
			// 19 to x and 10 to y, so the fourth press gives (171, 130); that passes 120 and
			// scrolls viewX by one.
			if(screenX > 181 || screenY < 15)
			{
				viewY--;
				return 1;
			}
			break;

		case LEFT:
			cursor.col--;
			if(cursor.col < 0)
			{
				cursor.col = 0;
			}
			toScreen(cursor.col, cursor.row, 0, 0);
			if(screenX < 19 || screenY < 15)
			{
				viewX--;
				return 1;
			}
			break;

		case RIGHT:
			cursor.col++;
			if(cursor.col >= MAP_WIDTH)
			{
				cursor.col = 15;
			}
			toScreen(cursor.col, cursor.row, 0, 0);
			if(screenX > 181 || screenY > 120)
			{
				viewX++;
				return 1;
			}
			break;

		case DOWN:
			cursor.row++;
			if(cursor.row >= MAP_HEIGHT)
			{
				cursor.row = 15;
			}
			toScreen(cursor.col, cursor.row, 0, 0);
			if(screenX < 19 || screenY > 120)
			{
				viewY++;
				return 1;
			}
			break;

		default:
			break;
		}
		return 0;
	}

	void drawPlayerTurn(Graphics g)
	{
		drawMap(bufferGraphics);
		switch(subState)
		{
		case 0:
			// The loop variable is the shared value field. The loop stops on the first hero at
			// index 0 to 3 that is alive with side 1 and no acted bits, and the view jumps to that
			// hero.
			for(value = 0; value < 4; value++)
			{
				if(units[value].isAlive && (units[value].status & 0xf) == 4)
				{
					cursor.col = units[value].col;
					cursor.row = units[value].row;
					viewX = cursor.col;
					viewY = cursor.row;
					break;
				}
			}

			// If no hero at index 0 to 3 is alive and waiting, value ends at 4 and the GameOver
			// screen (STATE_RESULT, subState 100) follows.
			if(value == 4)
			{
				state = STATE_RESULT;
				subState = 100;
				return;
			}
			choice = 0;
			cursor.isAlive = true;
			subState = 100;
			drawMap(bufferGraphics);
			drawUnitInfo(bufferGraphics, value);
			drawOverlay(g);
			drawBuffer(g);
			g.translate(offsetX, offsetY);
			drawCursor(g);
			repaint();
			return;

		// The End Turn confirmation box, drawn over the map; handleTurnKey handles its keys.
		case 20:
			drawOverlay(g);
			drawBuffer(g);
			g.translate(offsetX, offsetY);
			drawInfoBox(g, 4, 6, 1);
			drawOutlinedText(g, 23, 24, "  End Turn");
			drawSprite(g, 8, 23, pointerImage);
			return;

		// 30 follows a scroll. It moves to 50 and falls into the shared code, which reads the unit
		// under the cursor again.
		case 30:
			subState = 50;
			break;

		case 50:
		case 100:
			break;

		default:
			return;
		}
		drawBuffer(g);
		g.translate(offsetX, offsetY);
		// Any unit under the cursor is taken, enemies included. handleTurnKey checks the side and
		// acted bits before it allows a move.
		activeUnit = map.getUnit(cursor.col, cursor.row);
		if(activeUnit != -1)
		{
			subState = 100;
			// Remembered so that cancelMove can return the unit here if the move or action is
			// cancelled.
			savedCursor = cursor.row << 8 | cursor.col;
			drawUnitInfo(bufferGraphics, activeUnit);
			drawBuffer(g);
		} else
		{
			subState = 50;
			g.setColor(0xffffff);
			g.drawString("menu", 156, 190, 24);
		}
		drawCursor(g);
	}

	private void handleTurnKey(Graphics g, int keyCode)
	{
		switch(subState)
		{
		// Keys in the End Turn box: -7 closes it and returns to subState 0, while -6 or 20 ends
		// the hero turn by passing to enemy selection.
		case 20:
			repaint();
			switch(keyCode)
			{
			case -7:
				subState = 0;
				return;

			case -6:
			case 20:
				state = STATE_ENEMY_SELECT;
				subState = 0;
				busy = false;
				return;

			default:
				return;
			}

		case 50:
			// Cursor on an empty cell: -6 returns to subState 0, which recentres on the next
			// waiting hero. # opens the End Turn box, -7 opens the pause menu and any other key
			// moves the cursor.
			if(keyCode == -6)
			{
				subState = 0;
			} else
			if(keyCode == KEY_POUND)
			{
				subState = 20;
			} else
			{
				if(keyCode == -7)
				{
					if(state <= STATE_NEW_GAME)
					{
						return;
					}
					savedState = state;
					savedSubState = subState;
					savedBusy = busy;
					state = STATE_PAUSE;
					subState = 0;
					pauseIndex = 0;
					repaint();
					return;
				}
				// A return of 1 means the view scrolled, so the offscreen map is redrawn. subState
				// 30 makes the next paint read the unit under the cursor again.
				if(moveCursor(keyCode) == 1)
				{
					drawMap(bufferGraphics);
					drawUnitInfo(bufferGraphics, -1);
					drawOverlay(g);
					subState = 30;
				}
			}
			repaint();
			return;

		case 100:
			if(keyCode == -6)
			{
				// A move starts only for a unit with acted bits 0 and nonzero side bits, that is,
				// a hero that has not acted yet. -6 on any other unit is ignored.
				if((units[activeUnit].status & 3) == 0 && (units[activeUnit].status & 0xc) != 0)
				{
					state = STATE_MOVE;
					subState = 0;
					busy = false;
					return;
				}
				return;
			}
			if(keyCode == KEY_POUND)
			{
				subState = 20;
			} else
			{
				if(keyCode == -7)
				{
					if(state <= STATE_NEW_GAME)
					{
						return;
					}
					savedState = state;
					savedSubState = subState;
					savedBusy = busy;
					state = STATE_PAUSE;
					subState = 0;
					pauseIndex = 0;
					repaint();
					return;
				}
				if(moveCursor(keyCode) == 1)
				{
					drawMap(bufferGraphics);
					drawUnitInfo(bufferGraphics, -1);
					drawOverlay(g);
					subState = 30;
				}
			}
			repaint();
			break;

		default:
			break;
		}
	}

	// checks an L-shaped path from the active unit to a cell: 1 = move along columns first,
	// 2 = move along rows first, -1 = blocked or out of the map
	private int getMoveDirection(int col, int row)
	{
		// high is the end with the larger column and low is the other end. In the same-column case
		// the rows are sorted so that highRow <= lowRow. A cell blocks if another unit stands on
		// it or its map state is 100, and the active unit's own cell never blocks. The target cell
		// is itself checked, so an occupied target returns -1.
		int lowCol = 0;
		if(col >= 0 && row >= 0 && col <= 15 && row <= 15)
		{
			int highCol;
			int highRow;
			int lowRow;
			int path;
			// Path codes by target position relative to the unit: 1 has a smaller column and row,
			// 2 a smaller column and larger row, 3 the same row to the left, 4 a larger column and
			// smaller row, 5 a larger column and row, 6 the same row to the right, 7 the same
			// column with a smaller row and 8 the same column with a larger row.
			if(units[activeUnit].col > col)
			{
				highCol = units[activeUnit].col;
				highRow = units[activeUnit].row;
				lowCol = col;
				lowRow = row;
				if(units[activeUnit].row > row)
				{
					path = 1;
				} else
				if(units[activeUnit].row < row)
				{
					path = 2;
				} else
				{
					path = 3;
				}
			} else
			if(units[activeUnit].col < col)
			{
				highCol = col;
				highRow = row;
				lowCol = units[activeUnit].col;
				lowRow = units[activeUnit].row;
				if(units[activeUnit].row > row)
				{
					path = 4;
				} else
				if(units[activeUnit].row < row)
				{
					path = 5;
				} else
				{
					path = 6;
				}
			} else
			{
				highCol = col;
				if(units[activeUnit].row > row)
				{
					highRow = row;
					lowRow = units[activeUnit].row;
					path = 7;
				} else
				{
					// The target is the unit's own cell, which reports 1 without any check.
					if(units[activeUnit].row >= row)
					{
						return 1;
					}
					lowRow = row;
					highRow = units[activeUnit].row;
					path = 8;
				}
			}
			// blocked records whether the first L route failed; the second route is then checked
			// with early returns.
			int blocked = 0;
			switch(path)
			{
			// For paths 1 and 5, the first route runs along lowRow from lowCol to highCol and then
			// along column highCol. For path 5 that route leaves along the unit's row, so 1 (step
			// columns) is returned; for path 1 it leaves along the unit's column, so 2 is
			// returned. Worked case: a unit at (3,3) with target (5,6) is path 5, and row 3
			// columns 3..5 are checked, then column 5 rows 3..6.
			case 1:
			case 5:
				for(int step = lowCol; step <= highCol; step++)
				{
					int unit = map.getUnit(step, lowRow);
					if(unit != activeUnit)
					{
						if(unit != -1)
						{
							blocked = 1;
						}
						if(map.getState(step, lowRow) == 100)
						{
							blocked = 1;
						}
					}
				}
				if(blocked == 0)
				{
					for(int step = lowRow; step <= highRow; step++)
					{
						int unit = map.getUnit(highCol, step);
						if(unit != activeUnit)
						{
							if(unit != -1)
							{
								blocked = 1;
							}
							if(map.getState(highCol, step) == 100)
							{
								blocked = 1;
							}
						}
					}
				}
				if(blocked == 0)
				{
					if(path == 5)
					{
						return 1;
					}
					return 2;
				}
				for(int step = lowRow; step <= highRow; step++)
				{
					int unit = map.getUnit(lowCol, step);
					if(unit != activeUnit)
					{
						if(unit != -1)
						{
							return -1;
						}
						if(map.getState(lowCol, step) == 100)
						{
							return -1;
						}
					}
				}
				for(int step = lowCol; step <= highCol; step++)
				{
					int unit = map.getUnit(step, highRow);
					if(unit != activeUnit)
					{
						if(unit != -1)
						{
							return -1;
						}
						if(map.getState(step, highRow) == 100)
						{
							return -1;
						}
					}
				}
				if(path == 5)
				{
					return 2;
				}
				return 1;

			case 2:
			case 4:
				for(int step = lowCol; step <= highCol; step++)
				{
					int unit = map.getUnit(step, lowRow);
					if(unit != activeUnit)
					{
						if(unit != -1)
						{
							blocked = 1;
						}
						if(map.getState(step, lowRow) == 100)
						{
							blocked = 1;
						}
					}
				}
				if(blocked == 0)
				{
					for(int step = highRow; step <= lowRow; step++)
					{
						int unit = map.getUnit(highCol, step);
						if(unit != activeUnit)
						{
							if(unit != -1)
							{
								blocked = 1;
							}
							if(map.getState(highCol, step) == 100)
							{
								blocked = 1;
							}
						}
					}
				}
				if(blocked == 0)
				{
					if(path == 4)
					{
						return 1;
					}
					return 2;
				}
				for(int step = highRow; step <= lowRow; step++)
				{
					int unit = map.getUnit(lowCol, step);
					if(unit != activeUnit)
					{
						if(unit != -1)
						{
							return -1;
						}
						if(map.getState(lowCol, step) == 100)
						{
							return -1;
						}
					}
				}
				for(int step = lowCol; step <= highCol; step++)
				{
					int unit = map.getUnit(step, highRow);
					if(unit != activeUnit)
					{
						if(unit != -1)
						{
							return -1;
						}
						if(map.getState(step, highRow) == 100)
						{
							return -1;
						}
					}
				}
				if(path == 4)
				{
					return 2;
				}
				return 1;

			// Same row: only that row between the two columns is checked, and 1 (step columns) is
			// returned.
			case 3:
			case 6:
				for(int step = lowCol; step <= highCol; step++)
				{
					int unit = map.getUnit(step, lowRow);
					if(unit != activeUnit)
					{
						if(unit != -1)
						{
							return -1;
						}
						if(map.getState(step, lowRow) == 100)
						{
							return -1;
						}
					}
				}
				return 1;

			// Same column: the column between highRow and lowRow is checked, and 2 (step rows) is
			// returned.
			case 7:
			case 8:
				for(int step = highRow; step <= lowRow; step++)
				{
					int unit = map.getUnit(highCol, step);
					if(unit != activeUnit)
					{
						if(unit != -1)
						{
							return -1;
						}
						if(map.getState(highCol, step) == 100)
						{
							return -1;
						}
					}
				}
				return 2;

			default:
				return -1;
			}
		}
		return -1;
	}

	private int getMoveRange(int unit)
	{
		// Status bits 8 to 11 select the move range: 0x100 gives 4 cells and anything else gives
		// 3. Only chooseAiTarget calls this; hero moves are limited to 4 by handleMoveKey.
		if((units[unit].status & 0xf00) == 256)
		{
			return 4;
		} else
		{
			return 3;
		}
	}

	private void markMoveRange()
	{
		// Visits every cell within Manhattan distance 4, ring by ring. For each dx, both dy = dist
		// - |dx| and its mirror -dy are tried. In-map cells that getMoveDirection can reach get
		// state 0, and the other cells keep their state.
		int col = units[activeUnit].col;
		int row = units[activeUnit].row;
		for(int dist = 0; dist <= 4; dist++)
		{
			for(int dx = -1 * dist; dx <= dist; dx++)
			{
				int dy = dist - abs(dx);
				int x = col + dx;
				int y = row + dy;
				if(x >= 0 && y >= 0 && x < MAP_WIDTH && y < MAP_HEIGHT && getMoveDirection(x, y) != -1)
				{
					map.setState(x, y, 0);
				}
				if(dy != 0)
				{
					int mirroredY = row + dy * -1;
					if(x >= 0 && mirroredY >= 0 && x < MAP_WIDTH && mirroredY < MAP_HEIGHT && getMoveDirection(x, mirroredY) != -1)
					{
						map.setState(x, mirroredY, 0);
					}
				}
			}
		}
	}

	// steps the active unit one cell toward the cursor; returns 0 once it has arrived
	private int stepActiveUnit()
	{
		// The axis comes from getMoveDirection at the current position on every call, so the route
		// is chosen again after each step. A blocked route (-1) moves nothing and returns 1.
		int direction = getMoveDirection(cursor.col, cursor.row);
		if(direction == 1)
		{
			if(cursor.col > units[activeUnit].col)
			{
				// The unit's map cell is cleared before the position changes and set afterwards, so the
				// map names the unit at its current cell only.
				map.clearUnit(units[activeUnit].col, units[activeUnit].row);
				units[activeUnit].col++;
				map.setUnit(units[activeUnit].col, units[activeUnit].row, activeUnit);
			} else
			if(cursor.col < units[activeUnit].col)
			{
				map.clearUnit(units[activeUnit].col, units[activeUnit].row);
				units[activeUnit].col--;
				map.setUnit(units[activeUnit].col, units[activeUnit].row, activeUnit);
			}
		} else
		if(direction == 2)
		{
			if(cursor.row > units[activeUnit].row)
			{
				map.clearUnit(units[activeUnit].col, units[activeUnit].row);
				units[activeUnit].row++;
				map.setUnit(units[activeUnit].col, units[activeUnit].row, activeUnit);
			} else
			if(cursor.row < units[activeUnit].row)
			{
				map.clearUnit(units[activeUnit].col, units[activeUnit].row);
				units[activeUnit].row--;
				map.setUnit(units[activeUnit].col, units[activeUnit].row, activeUnit);
			}
		}
		// On arrival during an enemy move, the view follows the unit and the phase moves on:
		// ACTION_END goes to the removal phase and any other action goes to the enemy attack.
		if(units[activeUnit].col == cursor.col && units[activeUnit].row == cursor.row)
		{
			if(state == STATE_ENEMY_MOVE)
			{
				viewX = units[activeUnit].col;
				viewY = units[activeUnit].row;
				if(action == ACTION_END)
				{
					state = STATE_ENEMY_END;
					subState = 0;
				} else
				{
					state = STATE_ENEMY_ATTACK;
					subState = 0;
				}
			}
			return 0;
		}
		return 1;
	}

	private void cancelMove(Graphics g, int newState)
	{
		// Undoes a move: the unit returns to the cell held in savedCursor, the view follows it,
		// and newState is entered at subState 0.
		cursor.col = savedCursor & 0xff;
		cursor.row = savedCursor >> 8;
		// While positionFixed is 0, a saved cell of (0, 0) is replaced by (6, 6) and the flag is
		// set. The substitution therefore happens at most once, and never after the resolve phase
		// has painted.
		if(positionFixed == 0 && cursor.col == 0 && cursor.row == 0)
		{
			cursor.row = cursor.col = 6;
			positionFixed = 1;
		}
		map.clearUnit(units[activeUnit].col, units[activeUnit].row);
		units[activeUnit].col = cursor.col;
		units[activeUnit].row = cursor.row;
		map.setUnit(units[activeUnit].col, units[activeUnit].row, activeUnit);
		viewX = cursor.col;
		viewY = cursor.row;
		subState = 0;
		state = newState;
	}

	private void drawMoveScreen(Graphics g)
	{
		// Case 0 marks the reachable cells and redraws the buffer once, then falls into 50, which
		// becomes 100. Both 50 and 100 then copy the buffer, show the unit under the cursor and
		// draw the cursor.
		System.gc();
		switch(subState)
		{
		case 0:
			markMoveRange();
			drawMap(bufferGraphics);
			drawUnitInfo(bufferGraphics, -1);
			drawOverlay(g);
			drawBuffer(g);
			// fall through

		case 50:
			subState = 100;
			break;

		case 100:
			break;

		// Set by handleMoveKey after a valid -6. The unit jumps to the cursor cell at once, with
		// the map's unit entries cleared and set, and the highlight is cleared. The action menu
		// then opens in STATE_ACTION with End preselected.
		case 300:
			viewX = cursor.col;
			viewY = cursor.row;
			map.clearStates();
			map.clearUnit(units[activeUnit].col, units[activeUnit].row);
			units[activeUnit].col = viewX;
			units[activeUnit].row = viewY;
			map.setUnit(units[activeUnit].col, units[activeUnit].row, activeUnit);
			drawMap(bufferGraphics);
			drawUnitInfo(bufferGraphics, activeUnit);
			action = ACTION_END;
			drawOverlay(g);
			drawBuffer(g);
			g.translate(offsetX, offsetY);
			drawActionMenu(g, action);
			state = STATE_ACTION;
			subState = 0;
			repaint();
			return;

		default:
			return;
		}
		drawBuffer(g);
		g.translate(offsetX, offsetY);
		choice = map.getUnit(cursor.col, cursor.row);
		if(choice != -1)
		{
			drawUnitInfo(bufferGraphics, choice);
			drawBuffer(g);
		}
		drawCursor(g);
	}

	private void handleMoveKey(Graphics g, int keyCode)
	{
		switch(subState)
		{
		case 100:
			// -7 returns the unit to its cell and goes back to the hero turn. -6 accepts the
			// cursor cell only within Manhattan distance 4 and only when a route exists. Other
			// keys move the cursor, and a scroll sets 50 so the next paint copies the new buffer.
			if(keyCode == -7)
			{
				cancelMove(g, STATE_PLAYER_TURN);
				map.clearStates();
			} else
			if(keyCode == -6)
			{
				if(abs(units[activeUnit].col - cursor.col) + abs(units[activeUnit].row - cursor.row) > 4)
				{
					return;
				}
				if(getMoveDirection(cursor.col, cursor.row) == -1)
				{
					return;
				}
				subState = 300;
			} else
			if(moveCursor(keyCode) == 1)
			{
				drawMap(bufferGraphics);
				drawUnitInfo(bufferGraphics, activeUnit);
				drawOverlay(g);
				subState = 50;
			}
			repaint();
			return;

		default:
			return;
		}
	}

	// unit standing in a straight line from the active unit within range, or -1
	private int findTarget(int col, int row, int range)
	{
		// Worked case: with the unit at (5,5) and range 2, a unit at (5,7) is returned, while one
		// at (6,6) is not because it is not in a straight line. The nonzero distance test excludes
		// the unit's own cell. The side of the found unit is not checked here; callers test
		// targetUnit > 3.
		int colDistance = abs(units[activeUnit].col - col);
		int rowDistance = abs(units[activeUnit].row - row);
		int unit = map.getUnit(col, row);
		if(colDistance == 0 && rowDistance <= range && rowDistance != 0 && unit != -1)
		{
			return unit;
		}
		if(rowDistance == 0 && colDistance <= range && colDistance != 0 && unit != -1)
		{
			return unit;
		}
		return -1;
	}

	private void drawActionMenu(Graphics g, int index)
	{
		String s = "";
		// The icons sit around the unit's screen position: attack at the left, skill at the right
		// and end above, matching the LEFT, RIGHT and UP keys. The chosen icon is drawn again in
		// its highlighted form and named below.
		toScreen(units[activeUnit].col, units[activeUnit].row, -10, -30);
		drawSprite(g, screenX - 20, screenY, iconImages[0]);
		drawSprite(g, screenX + 20, screenY, iconImages[1]);
		drawSprite(g, screenX, screenY - 20, iconImages[2]);
		switch(index)
		{
		case ACTION_END:
			drawSprite(g, screenX, screenY - 20, iconImages[5]);
			s = "End";
			break;

		case ACTION_ATTACK:
			drawSprite(g, screenX - 20, screenY, iconImages[3]);
			s = "Attack";
			break;

		case ACTION_SKILL:
			drawSprite(g, screenX + 20, screenY, iconImages[4]);
			s = "Skill";
			break;

		default:
			break;
		}
		drawOutlinedText(g, screenX - 5, screenY + 21, s);
	}

	// negative range marks a straight cross, otherwise a diamond outline
	private void highlightRange(int range)
	{
		int col = units[activeUnit].col;
		int row = units[activeUnit].row;
		// A negative range marks a cross whose offsets run from range - 1 to -range + 1. So -1
		// marks 2 cells each way and -2 marks 3, which are the reaches findTarget uses for the
		// second and third skills.
		if(range < 0)
		{
			for(int offset = range - 1; offset < range * -1 + 2; offset++)
			{
				if(offset != 0)
				{
					int x = offset + col;
					int y = row;
					if(x >= 0 && y >= 0 && x < MAP_WIDTH && y < MAP_HEIGHT)
					{
						map.setState(x, y, 1);
					}
				}
			}

			for(int offset = range - 1; offset < range * -1 + 2; offset++)
			{
				if(offset != 0)
				{
					int x = col;
					int y = offset + row;
					if(x >= 0 && y >= 0 && x < MAP_WIDTH && y < MAP_HEIGHT)
					{
						map.setState(x, y, 1);
					}
				}
			}
			return;
		}
		// A range of zero or more marks only the ring at exactly that Manhattan distance: 0 marks
		// the unit's own cell and 1 its four neighbours. Calling 0, 1 and 2 together, as unit 2's
		// skills do, fills the diamond of radius 2.
		for(int dx = -1 * range; dx <= range; dx++)
		{
			int dy = range - abs(dx);
			int x = col + dx;
			int y = row + dy;
			if(x >= 0 && y >= 0 && x < MAP_WIDTH && y < MAP_HEIGHT)
			{
				map.setState(x, y, 1);
			}
			int mirroredY = row + dy * -1;
			if(x >= 0 && mirroredY >= 0 && x < MAP_WIDTH && mirroredY < MAP_HEIGHT)
			{
				map.setState(x, mirroredY, 1);
			}
		}
	}

	private void drawBattleBackdrop(Graphics g, int kind)
	{
		// Draws a fixed battle panel, with sky, ground and tiles, in a 99 by 69 box at (38, 42);
		// kind does not change the drawing.
		int centerY = 77;
		int left = 38;
		g.setColor(146, 255, 255);
		g.fillRect(left, centerY - 35, 99, 15);
		g.setColor(109, 146, 0);
		g.fillRect(left, centerY + 25, 99, 10);
		for(int n = 0; n < 10; n++)
		{
			g.drawImage(tileImages[1], left + n * 10, centerY + 26, 0);
		}

		g.drawImage(tileImages[2], left + 10, centerY - 33, 0);
		g.drawImage(tileImages[2], left + 77, centerY - 33, 0);
		g.drawImage(tileImages[2], left + 83, centerY - 34, 0);
		g.setColor(0);
		g.drawRect(left, centerY - 35, 99, 69);
		int inner = left + 1;
		g.setColor(219, 255, 255);
		g.fillRect(inner, centerY - 20, 98, 10);
		g.setColor(109, 255, 255);
		g.fillRect(inner, centerY - 10, 98, 10);
		g.setColor(255, 255, 255);
		g.fillRect(inner, centerY, 98, 6);
		g.drawImage(tileImages[2], inner + 6, centerY - 16, 0);
		g.drawImage(tileImages[2], inner + 17, centerY - 13, 0);
		g.drawImage(tileImages[2], inner + 66, centerY - 13, 0);
		g.drawImage(tileImages[2], inner + 77, centerY - 16, 0);
		g.drawImage(tileImages[2], inner + 83, centerY - 17, 0);
		for(int n = 0; n < 7; n++)
		{
			g.drawImage(tileImages[0], inner + n * 14, centerY - 4, 0);
		}

		g.setColor(109, 109, 85);
		g.drawLine(inner, centerY + 6, inner + 98, centerY + 6);
		g.setColor(73, 219, 0);
		g.fillRect(inner, centerY + 7, 98, 3);
		g.setColor(73, 182, 85);
		g.fillRect(inner, centerY + 10, 98, 5);
		g.setColor(73, 146, 85);
		g.fillRect(inner, centerY + 15, 98, 10);
	}

	/**
	 * Draws one frame per paint. frame is the caller's subState minus a fixed base, so stepping
	 * subState steps the frames. kind picks the animation: 0 is a hero attack, 3/4/5 are hero
	 * skills, 1/2 are enemy attacks and 7/8/9 are enemy skills. The last frame switches state:
	 * hero kinds go to the resolve phase (600) and enemy kinds to the removal phase (1300).
	 */
	private void drawBattleScene(Graphics g, int frame, int kind)
	{
		int centerY = 77;
		int left = 35;
		// The backdrop is drawn into the buffer only on frame 0. Later frames reuse it and draw
		// the sprites straight onto the screen Graphics.
		if(frame == 0)
		{
			drawBattleBackdrop(bufferGraphics, kind);
		}
		drawOverlay(g);
		drawBuffer(g);
		g.translate(offsetX, offsetY);
		int baseX = left + 50;
		int topY = centerY - 7;
		int bottomY = topY + 15;
		switch(kind)
		{
		case 0:
			if(frame == 0)
			{
				frameDelay = 300;
			}
			// Hero attack timeline: frames 0 to 4 move the attacker 6 pixels right per frame and 5
			// shows the strike. Frames 6 to 8 move back with the hit effect, 9 applies damage and
			// experience, 10 and 11 show the number, and 12 hands over to the resolve phase.
			if(frame < 5)
			{
				g.drawImage(unitImages[units[activeUnit].type], baseX - 45 + frame * 6, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 16], baseX - 45 + frame * 6, bottomY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
				return;
			}
			if(frame == 5)
			{
				g.drawImage(unitImages[units[activeUnit].type + 8], baseX - 21, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 24], baseX - 21, bottomY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
				g.drawImage(hitImages[0], baseX + 17, topY, 0);
				g.drawImage(hitImages[1], baseX + 27, topY, 0);
				g.drawImage(hitImages[1], baseX + 27, topY + 5, 0);
				return;
			}
			if(frame < 9)
			{
				g.drawImage(unitImages[units[activeUnit].type], baseX - 21 - (frame - 5) * 6, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 16], baseX - 21 - (frame - 5) * 6, bottomY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
				g.drawImage(hitImages[0], baseX + 17, topY, 0);
				g.drawImage(hitImages[1], baseX + 27, topY, 0);
				g.drawImage(hitImages[1], baseX + 27, topY + 5, 0);
				return;
			}
			g.drawImage(unitImages[units[activeUnit].type], baseX - 45, topY, 0);
			g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
			g.drawImage(unitImages[units[activeUnit].type + 16], baseX - 45, bottomY, 0);
			g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
			switch(frame)
			{
			case 9:
				frameDelay = 300;
				// Damage is a roll in [diff / 8, diff / 6), where diff is attack minus defence.
				// Worked case: attack 165 and defence 13 give diff 152, so damage is 19 to 24.
				value = getUnitStat(activeUnit, 2) - getUnitStat(targetUnit, 3);
				value = randomRange(value / 8, value / 6);
				units[targetUnit].hp -= value;
				// Experience gained is (target level - attacker level + 2) * 2 + 5, clamped to
				// 1..20. Equal levels give 9, and a target two levels lower gives 5. The gain is
				// added to the low byte of levelExp.
				gain = ((units[targetUnit].levelExp >> 8) - (units[activeUnit].levelExp >> 8) + 2) * 2 + 5;
				if(gain > 20)
				{
					gain = 20;
				}
				if(gain < 1)
				{
					gain = 1;
				}
				units[activeUnit].levelExp += gain;
				return;

			case 12:
				state = STATE_RESOLVE;
				// Set to -1 rather than 0 because drawAttackPhase adds one to subState after this
				// call returns, so the resolve phase (state 600) actually starts at subState 0.
				subState = -1;
				return;

			default:
				drawOutlinedText(g, baseX + 20, topY, value + "");
				return;
			}

		// Enemy melee on a hero. The enemy starts at the right and moves 5 pixels left per frame
		// up to frame 5, strikes on 6 and returns on 7 to 11. Frame 12 deals damage with the kind
		// 0 roll but gives no experience, and frame 15 hands over to the removal phase.
		case 1:
			if(frame == 0)
			{
				frameDelay = 300;
			}
			if(frame < 6)
			{
				g.drawImage(unitImages[units[targetUnit].type], baseX - 45, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type], baseX + 15 - frame * 5, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX - 45, bottomY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 16], baseX + 15 - frame * 5, bottomY, 0);
				return;
			}
			if(frame == 6)
			{
				g.drawImage(unitImages[units[targetUnit].type], baseX - 45, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 8], baseX - 15, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX - 45, bottomY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 24], baseX - 15, bottomY, 0);
				g.drawImage(hitImages[0], baseX - 43, topY, 0);
				g.drawImage(hitImages[1], baseX - 33, topY, 0);
				g.drawImage(hitImages[1], baseX - 33, topY + 5, 0);
				return;
			}
			if(frame < 12)
			{
				g.drawImage(unitImages[units[targetUnit].type], baseX - 45, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type], baseX - 15 + (frame - 6) * 5, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX - 45, bottomY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 16], baseX - 15 + (frame - 6) * 5, bottomY, 0);
				g.drawImage(hitImages[0], baseX - 43, topY, 0);
				g.drawImage(hitImages[1], baseX - 33, topY, 0);
				g.drawImage(hitImages[1], baseX - 33, topY + 5, 0);
				return;
			}
			g.drawImage(unitImages[units[targetUnit].type], baseX - 45, topY, 0);
			g.drawImage(unitImages[units[activeUnit].type], baseX + 15, topY, 0);
			g.drawImage(unitImages[units[targetUnit].type + 16], baseX - 45, bottomY, 0);
			g.drawImage(unitImages[units[activeUnit].type + 16], baseX + 15, bottomY, 0);
			switch(frame)
			{
			case 12:
				frameDelay = 300;
				value = getUnitStat(activeUnit, 2) - getUnitStat(targetUnit, 3);
				value = randomRange(value / 8, value / 6);
				units[targetUnit].hp -= value;
				return;

			case 15:
				state = STATE_ENEMY_END;
				subState = 0;
				return;

			default:
				drawOutlinedText(g, baseX - 40, topY, value + "");
				return;
			}

		// Ranged enemy attack, used for type 6. A projectile travels left on frames 3 to 7 and the
		// hero is shown hit on 8 to 11. Damage lands on frame 12, and frame 16 hands over to the
		// removal phase.
		case 2:
			if(frame == 0)
			{
				g.drawImage(unitImages[units[targetUnit].type], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 16], baseX + 15, bottomY, 0);
				return;
			}
			frameDelay = 300;
			if(frame < 3)
			{
				g.drawImage(unitImages[units[targetUnit].type], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 8], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 24], baseX + 15, bottomY, 0);
				return;
			}
			if(frame < 8)
			{
				g.drawImage(unitImages[units[targetUnit].type], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 8], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 24], baseX + 15, bottomY, 0);
				g.drawImage(effectImages[5], baseX + 15 - (frame - 2) * 5, topY + 10, 0);
				return;
			}
			if(frame < 12)
			{
				g.drawImage(unitImages[units[targetUnit].type], baseX - 45, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX - 45, bottomY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 16], baseX + 15, bottomY, 0);
				g.drawImage(hitImages[0], baseX - 43, topY, 0);
				g.drawImage(hitImages[1], baseX - 33, topY, 0);
				g.drawImage(hitImages[1], baseX - 33, topY + 5, 0);
				return;
			}
			g.drawImage(unitImages[units[targetUnit].type], baseX - 45, topY, 0);
			g.drawImage(unitImages[units[activeUnit].type], baseX + 15, topY, 0);
			g.drawImage(unitImages[units[targetUnit].type + 16], baseX - 45, bottomY, 0);
			g.drawImage(unitImages[units[activeUnit].type + 16], baseX + 15, bottomY, 0);
			switch(frame)
			{
			case 12:
				value = getUnitStat(activeUnit, 2) - getUnitStat(targetUnit, 3);
				value = randomRange(value / 8, value / 6);
				units[targetUnit].hp -= value;
				return;

			case 16:
				state = STATE_ENEMY_END;
				subState = 0;
				frameDelay = 300;
				return;

			default:
				drawOutlinedText(g, baseX - 40, topY, value + "");
				return;
			}

		// Hero skills 1 and 2: frame 0 shows the cast pose and frames 1 to 5 flicker the effect
		// over the target with a 5-pixel alternating offset. Frame 6 applies damage, the MP cost
		// and experience, frames 7 and 8 show the number, and frame 9 ends.
		case 3:
		case 4:
			if(frame == 0)
			{
				g.drawImage(unitImages[units[activeUnit].type + 8], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 24], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
				frameDelay = 300;
				return;
			}
			if(frame < 6)
			{
				g.drawImage(unitImages[units[activeUnit].type], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 16], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
				if(kind == 3)
				{
					g.drawImage(effectImages[4], baseX + 7 + 5 * (frame % 2), topY - 5, 0);
				} else
				{
					g.drawImage(effectImages[2], baseX + 7 + 5 * (frame % 2), topY - 5, 0);
				}
				return;
			}
			g.drawImage(unitImages[units[activeUnit].type], baseX - 40, topY, 0);
			g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
			g.drawImage(unitImages[units[activeUnit].type + 16], baseX - 40, bottomY, 0);
			g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
			switch(frame)
			{
			case 6:
				frameDelay = 300;
				if(kind == 3)
				{
					value = getUnitStat(activeUnit, 2) - getUnitStat(targetUnit, 3);
					// A skill deals twice a roll over [diff / 8, diff / 5), where diff is attack
					// minus defence. It costs 10 MP for kind 3 and 20 MP for kind 4.
					value = randomRange(value / 8, value / 5) * 2;
					units[targetUnit].hp -= value;
					units[activeUnit].mp -= 10;
				} else
				{
					value = getUnitStat(activeUnit, 2) - getUnitStat(targetUnit, 3);
					value = randomRange(value / 8, value / 5) * 2;
					units[targetUnit].hp -= value;
					units[activeUnit].mp -= 20;
				}
				// Skills use the attack formula without the + 2: equal levels give 5, and a target
				// two levels higher gives 9, clamped to 1..20.
				gain = ((units[targetUnit].levelExp >> 8) - (units[activeUnit].levelExp >> 8)) * 2 + 5;
				if(gain > 20)
				{
					gain = 20;
				}
				if(gain < 1)
				{
					gain = 1;
				}
				units[activeUnit].levelExp += gain;
				return;

			case 9:
				state = STATE_RESOLVE;
				// -1 for the same reason as in kind 0: drawFirstSkillPhase and drawSecondSkillPhase
				// increment subState after this call, which leaves the resolve phase at 0.
				subState = -1;
				return;

			default:
				drawOutlinedText(g, baseX + 20, topY, value + "");
				return;
			}

		// Third hero skill: one image drops over the target on frames 1 and 2, and a second effect
		// shows on 3 to 5. Frame 6 deals three times a roll in [diff / 7, diff / 5) and costs 30
		// MP. Worked case: diff 140 gives a roll of 20 to 27, so damage is 60 to 81.
		case 5:
			if(frame == 0)
			{
				g.drawImage(unitImages[units[activeUnit].type + 8], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 24], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
				frameDelay = 300;
				return;
			}
			if(frame < 3)
			{
				g.drawImage(unitImages[units[activeUnit].type], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 16], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
				g.drawImage(effectImages[0], baseX + 10, topY - 30 + (frame - 3) * 5, 0);
				return;
			}
			if(frame < 6)
			{
				g.drawImage(unitImages[units[activeUnit].type], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 16], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
				g.drawImage(effectImages[1], baseX + 7 + frame % 2 + 5, topY - 27, 0);
				return;
			}
			g.drawImage(unitImages[units[activeUnit].type], baseX - 40, topY, 0);
			g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
			g.drawImage(unitImages[units[activeUnit].type + 16], baseX - 40, bottomY, 0);
			g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
			switch(frame)
			{
			case 6:
				frameDelay = 300;
				value = getUnitStat(activeUnit, 2) - getUnitStat(targetUnit, 3);
				value = randomRange(value / 7, value / 5) * 3;
				units[targetUnit].hp -= value;
				units[activeUnit].mp -= 30;
				gain = ((units[targetUnit].levelExp >> 8) - (units[activeUnit].levelExp >> 8)) * 2 + 5;
				if(gain > 20)
				{
					gain = 20;
				}
				if(gain < 1)
				{
					gain = 1;
				}
				units[activeUnit].levelExp += gain;
				return;

			case 9:
				state = STATE_RESOLVE;
				// -1 because drawThirdSkillPhase increments subState after the call, so state 600
				// starts at 0.
				subState = -1;
				return;

			default:
				drawOutlinedText(g, baseX + 20, topY, value + "");
				return;
			}

		// Enemy skills mirroring kinds 3 and 4, with the effect drawn over the hero on the left.
		// They cost 10 MP for kind 7 and 20 MP for kind 8, give no experience, and hand over to
		// the removal phase at frame 9.
		case 7:
		case 8:
			if(frame == 0)
			{
				g.drawImage(unitImages[units[targetUnit].type], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 8], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 24], baseX + 15, bottomY, 0);
				frameDelay = 300;
				return;
			}
			if(frame < 6)
			{
				g.drawImage(unitImages[units[targetUnit].type], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 8], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 24], baseX + 15, bottomY, 0);
				if(kind == 7)
				{
					g.drawImage(effectImages[4], baseX - 40 + 5 * (frame % 2), topY - 5, 0);
				} else
				{
					g.drawImage(effectImages[2], baseX - 40 + 5 * (frame % 2), topY - 5, 0);
				}
				return;
			}
			g.drawImage(unitImages[units[targetUnit].type], baseX - 40, topY, 0);
			g.drawImage(unitImages[units[activeUnit].type], baseX + 15, topY, 0);
			g.drawImage(unitImages[units[targetUnit].type + 16], baseX - 40, bottomY, 0);
			g.drawImage(unitImages[units[activeUnit].type + 16], baseX + 15, bottomY, 0);
			switch(frame)
			{
			case 6:
				frameDelay = 300;
				if(kind == 7)
				{
					value = getUnitStat(activeUnit, 2) - getUnitStat(targetUnit, 3);
					value = randomRange(value / 8, value / 5) * 2;
					units[targetUnit].hp -= value;
					units[activeUnit].mp -= 10;
				} else
				{
					value = getUnitStat(activeUnit, 2) - getUnitStat(targetUnit, 3);
					value = randomRange(value / 8, value / 5) * 2;
					units[targetUnit].hp -= value;
					units[activeUnit].mp -= 20;
				}
				return;

			case 9:
				state = STATE_ENEMY_END;
				subState = 0;
				return;

			default:
				drawOutlinedText(g, baseX - 40, topY, value + "");
				return;
			}

		case 9:
			if(frame == 0)
			{
				g.drawImage(unitImages[units[activeUnit].type + 8], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 24], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
				return;
			}
			if(frame < 3)
			{
				g.drawImage(unitImages[units[activeUnit].type], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 16], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
				g.drawImage(effectImages[0], baseX - 45, topY - 30 + (frame - 3) * 5, 0);
				return;
			}
			if(frame < 6)
			{
				g.drawImage(unitImages[units[activeUnit].type], baseX - 40, topY, 0);
				g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
				g.drawImage(unitImages[units[activeUnit].type + 16], baseX - 40, bottomY, 0);
				g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
				g.drawImage(effectImages[1], baseX - 44 + frame % 2 + 5, topY - 27, 0);
				return;
			}
			g.drawImage(unitImages[units[activeUnit].type], baseX - 40, topY, 0);
			g.drawImage(unitImages[units[targetUnit].type], baseX + 15, topY, 0);
			g.drawImage(unitImages[units[activeUnit].type + 16], baseX - 40, bottomY, 0);
			g.drawImage(unitImages[units[targetUnit].type + 16], baseX + 15, bottomY, 0);
			switch(frame)
			{
			case 6:
				frameDelay = 300;
				value = getUnitStat(activeUnit, 2) - getUnitStat(targetUnit, 3);
				value = randomRange(value / 7, value / 5) * 3;
				units[targetUnit].hp -= value;
				units[activeUnit].mp -= 30;
				return;

			case 9:
				state = STATE_ENEMY_END;
				subState = 0;
				return;

			default:
				drawOutlinedText(g, baseX + 20, topY, value + "");
				return;
			}

		default:
			return;
		}
	}

	private int getAttackRange(int unit)
	{
		// Status bits 8 to 11 equal to 3 give a reach of 2 cells, and anything else gives 1.
		// chooseAiTarget uses this to stand an enemy that many cells from its target.
		if((units[unit].status & 0xf00) == 768)
		{
			return 2;
		} else
		{
			return 1;
		}
	}

	// lists the skills the active unit can afford; returns -1 when MP is too low
	private int drawSkillMenu(Graphics g)
	{
		result = units[activeUnit].levelExp >> 8;
		// The skill count depends on level (the high byte of levelExp) and MP. Level 5+
		// with 30+ MP gets 3 skills, level 3+ with 20+ MP gets 2, and 10+ MP gets 1. For example,
		// level 6 with 25 MP fails the first test and gets 2.
		if(result > 4 && units[activeUnit].mp > 29)
		{
			value = 3;
		} else
		if(result > 2 && units[activeUnit].mp > 19)
		{
			value = 2;
		} else
		{
			if(units[activeUnit].mp <= 9)
			{
				drawFramedBox(g, 10, 20, 100, 45);
				drawOutlinedText(g, 20, 30, "not enough MP");
				return -1;
			}
			value = 1;
		}
		drawInfoBox(g, 4, 6, 2);
		for(int n = 0; n < value; n++)
		{
			// Entry n costs (n + 1) * 10 MP, matching the 10, 20 and 30 MP that the three skill
			// animations subtract.
			if(activeUnit == 2)
			{
				drawOutlinedText(g, 25, 10 + 20 * n, skillNames[3 + n]);
			} else
			{
				drawOutlinedText(g, 25, 10 + 20 * n, skillNames[n]);
			}
			drawOutlinedText(g, 78, 10 + 20 * n, "MP" + (n + 1) * 10);
			g.setColor(0, 128, 255);
			g.drawString("MP", 78, 10 + 20 * n, 0);
		}

		return 0;
	}

	private void drawActionPhase(Graphics g)
	{
		System.gc();
		// Dispatches on subState bands. Below 300 come the action menu, attack targeting (200) and
		// the attack frames (240 on). 300 to 699 cover the skill list (500 to 510), first-skill
		// targeting (600) and its frames (610 on). 700 to 799 are the second skill, including the
		// heal at 760 to 769, and 800 and above the third skill.
		if(subState < 300)
		{
			drawAttackPhase(g);
		} else
		if(subState < 700)
		{
			drawFirstSkillPhase(g);
		} else
		if(subState < 800)
		{
			drawSecondSkillPhase(g);
		} else
		{
			drawThirdSkillPhase(g);
		}
	}

	private void drawAttackPhase(Graphics g)
	{
		switch(subState)
		{
		case 0:
			drawOverlay(g);
			drawBuffer(g);
			g.translate(offsetX, offsetY);
			drawActionMenu(g, action);
			return;

		// Attack targeting: the buffer already holds the highlighted neighbours, and the unit
		// under the cursor, or the prompt for -1, goes in the panel.
		case 200:
			drawOverlay(g);
			drawBuffer(g);
			g.translate(offsetX, offsetY);
			result = map.getUnit(cursor.col, cursor.row);
			drawUnitInfo(bufferGraphics, result);
			drawBuffer(g);
			drawCursor(g);
			return;

		// From 240 on, frame subState - 240 is drawn and subState then advances, so each paint
		// shows the next frame until drawBattleScene changes state at frame 12.
		default:
			drawBattleScene(g, subState - 240, 0);
			subState++;
			return;
		}
	}

	private void drawFirstSkillPhase(Graphics g)
	{
		switch(subState)
		{
		// Opens the skill list with the pointer on the first entry. drawSkillMenu leaves the
		// number of entries in value, and -1 means too little MP, which leads to 505.
		case 500:
			drawOverlay(g);
			drawBuffer(g);
			g.translate(offsetX, offsetY);
			skillIndex = 0;
			value = 0;
			if(drawSkillMenu(g) == -1)
			{
				busy = false;
				subState = 505;
			} else
			{
				subState = 510;
			}
			drawSprite(g, 8, 10, pointerImage);
			return;

		// 505 draws the not-enough-MP box. 506 and 507 only count up, and at 508 the code below
		// sets subState to 0, back to the action menu.
		case 505:
			drawOverlay(g);
			drawBuffer(g);
			drawSkillMenu(g);
			break;

		case 506:
		case 507:
			break;

		case 510:
			drawOverlay(g);
			drawBuffer(g);
			drawSkillMenu(g);
			drawSprite(g, 8, 10 + 20 * skillIndex, pointerImage);
			return;

		case 600:
			drawOverlay(g);
			drawBuffer(g);
			g.translate(offsetX, offsetY);
			result = map.getUnit(cursor.col, cursor.row);
			if(result != -1)
			{
				drawUnitInfo(bufferGraphics, result);
				drawBuffer(g);
			}
			drawCursor(g);
			return;

		default:
			drawOverlay(g);
			drawBattleScene(g, subState - 610, 3);
			subState++;
			return;
		}
		subState++;
		if(subState == 508)
		{
			subState = 0;
		}
	}

	private void drawSecondSkillPhase(Graphics g)
	{
		switch(subState)
		{
		// Targeting for the second skill. value and choice are reset, and the highlighted cells
		// are already in the buffer: a cross reaching 2 cells, or the radius-2 diamond for unit 2.
		case 700:
			value = 0;
			choice = 1;
			drawOverlay(g);
			drawBuffer(g);
			g.translate(offsetX, offsetY);
			result = map.getUnit(cursor.col, cursor.row);
			if(result != -1)
			{
				drawUnitInfo(bufferGraphics, result);
				drawBuffer(g);
			}
			drawCursor(g);
			return;

		// The heal effect is drawn over the target for 760 to 763; 764 and 765 only count before
		// the heal is applied at 766.
		case 760:
		case 761:
		case 762:
		case 763:
			drawOverlay(g);
			drawBuffer(g);
			g.translate(offsetX, offsetY);
			toScreen(units[targetUnit].col, units[targetUnit].row, -15, -45);
			g.drawImage(effectImages[3], screenX, screenY, 0);
			break;

		case 764:
		case 765:
			break;

		case 766:
			drawOverlay(g);
			drawBuffer(g);
			g.translate(offsetX, offsetY);
			// The heal is capped at max HP, and choice becomes the amount actually restored, which
			// is the number shown. MP drops by a fifth of the heal (10 or 20, as listed) only if that
			// much remains, and the healer gains 10 experience.
			choice = units[targetUnit].hp;
			units[targetUnit].hp += skillIndex;
			if(units[targetUnit].hp > getUnitStat(targetUnit, 0))
			{
				units[targetUnit].hp = getUnitStat(targetUnit, 0);
			}
			// Worked case: hp 140, max 185 and a heal of 50 give 190, which is capped at 185, so
			// choice is 45, the number drawn over the target.
			choice = units[targetUnit].hp - choice;
			if(units[activeUnit].mp - skillIndex / 5 >= 0)
			{
				units[activeUnit].mp -= skillIndex / 5;
			}
			units[activeUnit].levelExp += 10;
			toScreen(units[targetUnit].col, units[targetUnit].row, -5, -30);
			drawOutlinedText(g, screenX, screenY, choice + "");
			// fall through

		case 767:
		case 768:
			subState++;
			return;

		case 769:
			// Back to the resolve phase at 0 so defeats and level-ups are checked.
			state = STATE_RESOLVE;
			subState = 0;
			return;

		default:
			drawBattleScene(g, subState - 710, 4);
			subState++;
			return;
		}
		subState++;
	}

	private void drawThirdSkillPhase(Graphics g)
	{
		switch(subState)
		{
		case 800:
			drawOverlay(g);
			drawBuffer(g);
			g.translate(offsetX, offsetY);
			result = map.getUnit(cursor.col, cursor.row);
			if(result != -1)
			{
				drawUnitInfo(bufferGraphics, result);
				drawBuffer(g);
			}
			drawCursor(g);
			return;

		default:
			drawBattleScene(g, subState - 810, 5);
			subState++;
			return;
		}
	}

	/**
	 * Returns the first living unit whose HP is at or below 0, or -1. The lowest index is
	 * found first.
	 */
	private int findDefeatedUnit()
	{
		for(int n = 0; n < 13; n++)
		{
			if(units[n].isAlive && units[n].hp <= 0)
			{
				return n;
			}
		}

		return -1;
	}

	private int findUnitToAct(int side)
	{
		for(int n = 0; n < 13; n++)
		{
			// side is compared with status bits 2 and 3. findUnitToAct(0) takes units whose side
			// is not 0 (heroes) and findUnitToAct(1) takes units whose side is not 1 (enemies);
			// both require the acted bits to be clear, and the lowest index is returned.
			if(units[n].isAlive && (units[n].status & 0xc) >> 2 != side && (units[n].status & 3) == 0)
			{
				return n;
			}
		}

		return -1;
	}

	private void drawResolvePhase(Graphics g)
	{
		switch(subState)
		{
		case 0:
			// State 600 runs after every hero action. It removes each unit whose HP fell
			// to 0 or below one at a time, returning to 0 to look for the next.
			value = findDefeatedUnit();
			if(value == -1)
			{
				subState = 200;
			} else
			{
				subState = 150;
			}
			drawMap(bufferGraphics);
			drawUnitInfo(bufferGraphics, -1);
			drawOverlay(g);
			drawBuffer(g);
			return;

		// 150 and 152 set isAlive to true, and 151 and 153 set it to false. The map is redrawn on
		// each paint, so the defeated unit flashes before it is removed.
		case 150:
		case 151:
		case 152:
		case 153:
			g.translate(offsetX, offsetY);
			units[value].isAlive = subState % 2 == 0;
			subState++;
			drawMap(bufferGraphics);
			drawUnitInfo(bufferGraphics, -1);
			drawOverlay(g);
			drawBuffer(g);
			return;

		case 154:
			g.translate(offsetX, offsetY);
			units[value].isAlive = false;
			map.clearUnit(units[value].col, units[value].row);
			// value changes meaning here, from the defeated unit's index to the experience reward:
			// (defeated level - actor level) * 5 + 15, capped at 50. Equal levels give 15, and a
			// unit two levels higher gives 25.
			value = ((units[value].levelExp >> 8) - (units[activeUnit].levelExp >> 8)) * 5 + 15;
			if(value > 50)
			{
				value = 50;
			}
			if(value < 0)
			{
				value = 1;
			}
			units[activeUnit].levelExp += value;
			subState++;
			drawMap(bufferGraphics);
			drawUnitInfo(bufferGraphics, -1);
			drawOverlay(g);
			drawBuffer(g);
			return;

		case 155:
			subState = 0;
			drawMap(bufferGraphics);
			drawUnitInfo(bufferGraphics, -1);
			drawOverlay(g);
			drawBuffer(g);
			return;

		// Level-up marker: 160 sets the short frame delay and 161 to 164 only count. The shared
		// code below draws the marker one pixel higher on each paint.
		case 160:
			frameDelay = 50;
			break;

		case 161:
		case 162:
		case 163:
		case 164:
			break;

		case 200:
			// 100 experience points give a level up
			if((units[activeUnit].levelExp & 0xff) >= 100)
			{
				subState = 160;
				// Adding 256 raises the level by one, and the mask then sets experience to 0, so
				// points above 100 are dropped. HP and MP are refilled to the new maximums.
				units[activeUnit].levelExp += 256;
				units[activeUnit].levelExp &= 0xff00;
				units[activeUnit].hp = getUnitStat(activeUnit, 0);
				units[activeUnit].mp = getUnitStat(activeUnit, 1);
			} else
			{
				value = 0;
				// Scans for the first living unit with side bits 0, that is, an enemy. Reaching 13
				// means none is left, so the stage is won (STATE_RESULT, subState 0).
				while(value < 13 && (!units[value].isAlive || (units[value].status & 0xc) != 0))
				{
					value++;
				}
				if(value == 13)
				{
					state = STATE_RESULT;
					subState = 0;
				} else
				{
					// Sets the actor's acted bits to 01 and keeps bits 2 to 15, which marks the
					// hero as done for this turn.
					units[activeUnit].status = units[activeUnit].status & 0xfffc | 1;
					// findUnitToAct(0) looks for a hero that has not yet acted. If there is
					// none, the turn passes to the enemies through subState 300.
					if(findUnitToAct(0) == -1)
					{
						subState = 300;
					} else
					{
						state = STATE_PLAYER_TURN;
						subState = 0;
					}
				}
			}
			drawOverlay(g);
			drawBuffer(g);
			return;

		case 300:
			drawOverlay(g);
			drawBuffer(g);
			state = STATE_ENEMY_SELECT;
			subState = 0;
			return;

		default:
			return;
		}
		drawOverlay(g);
		drawBuffer(g);
		g.translate(offsetX, offsetY);
		toScreen(units[activeUnit].col, units[activeUnit].row, -10, -30);
		// The marker starts 30 pixels above the unit and rises one pixel per paint. At 164 it
		// returns to 200, where the level-up test is made again, this time with experience 0.
		g.drawImage(levelUpImage, screenX, screenY - (subState - 160), 0);
		if(subState == 164)
		{
			subState = 200;
			frameDelay = 300;
		} else
		{
			subState++;
		}
	}

	private void selectNextUnit(Graphics g)
	{
		switch(subState)
		{
		// Case 0 hides the cursor and falls into 3. drawRemovalPhase also enters at 3 directly to
		// pick the next enemy after one has acted.
		case 0:
			cursor.isAlive = false;
			subState = 3;
			// fall through

		case 3:
			// With no enemy left to act, activeUnit is reset, and removal case 300 clears every
			// acted flag and starts the hero turn.
			if((activeUnit = findUnitToAct(1)) == -1)
			{
				subState = 300;
				state = STATE_ENEMY_END;
				activeUnit = 0;
				return;
			}
			cursor.col = units[activeUnit].col;
			cursor.row = units[activeUnit].row;
			viewX = cursor.col;
			viewY = cursor.row;
			action = ACTION_ATTACK;
			drawMap(bufferGraphics);
			drawUnitInfo(bufferGraphics, activeUnit);
			drawOverlay(g);
			drawBuffer(g);
			subState = 200;
			break;

		case 200:
			break;

		default:
			return;
		}
		// nearest living hero becomes the target
		targetUnit = -1;
		skillIndex = 0;
		gain = 1000;
		choice = 0;
		// Scans indexes 0 to 4 only and keeps the living unit with nonzero side bits at the
		// smallest Manhattan distance. gain starts at 1000, so the first candidate is always
		// taken, and a tie keeps the lower index. choice, skillIndex and gain serve as scratch
		// here.
		while(choice < 5)
		{
			if(units[choice].isAlive && choice != activeUnit && (units[choice].status & 0xc) != 0)
			{
				skillIndex = abs(units[choice].col - units[activeUnit].col) + abs(units[choice].row - units[activeUnit].row);
				if(gain > skillIndex)
				{
					gain = skillIndex;
					targetUnit = choice;
				}
			}
			choice++;
		}
		// If no hero is found, the GameOver screen follows; otherwise the enemy moves next.
		if(targetUnit == -1)
		{
			state = STATE_RESULT;
			subState = 100;
		} else
		{
			state = STATE_ENEMY_MOVE;
			subState = 0;
		}
		drawOverlay(g);
		drawBuffer(g);
	}

	// places the cursor where the enemy should go: 3 = halfway, 2 = two cells off, 1 = in range
	private int chooseAiTarget(int mode)
	{
		// value is left holding the move range, and runAiTurn uses it as the step budget for the
		// walk.
		int dx = units[targetUnit].col - units[activeUnit].col;
		int dy = units[targetUnit].row - units[activeUnit].row;
		value = getMoveRange(activeUnit);
		// A target more than move range + 2 away gets an approach cell instead: the midpoint
		// first, then six cells around it, with action set to End. Worked case: an enemy at (2,2),
		// a hero at (10,4) and range 3 give distance 10, which exceeds 5, so the cursor goes to
		// (6,3) if it is reachable and 3 is returned. If none of the seven cells is reachable, the
		// closer placements below are tried.
		if(abs(dx) + abs(dy) > value + 2)
		{
			action = ACTION_END;
			int midCol = (units[targetUnit].col + units[activeUnit].col) / 2;
			int midRow = (units[targetUnit].row + units[activeUnit].row) / 2;
			if(getMoveDirection(midCol, midRow) != -1)
			{
				cursor.col = midCol;
				cursor.row = midRow;
				return 3;
			}
			if(getMoveDirection(midCol, midRow + 1) != -1)
			{
				cursor.col = midCol;
				cursor.row = midRow + 1;
				return 3;
			}
			if(getMoveDirection(midCol + 1, midRow) != -1)
			{
				cursor.col = midCol + 1;
				cursor.row = midRow;
				return 3;
			}
			if(getMoveDirection(midCol - 1, midRow) != -1)
			{
				cursor.col = midCol - 1;
				cursor.row = midRow;
				return 3;
			}
			if(getMoveDirection(midCol, midRow - 1) != -1)
			{
				cursor.col = midCol;
				cursor.row = midRow - 1;
				return 3;
			}
			if(getMoveDirection(midCol + 1, midRow + 1) != -1)
			{
				cursor.col = midCol + 1;
				cursor.row = midRow + 1;
				return 3;
			}
			if(getMoveDirection(midCol - 1, midRow - 1) != -1)
			{
				cursor.col = midCol - 1;
				cursor.row = midRow - 1;
				return 3;
			}
		}
		// Mode 1, used for the type 4 skill, first tries the four cells two away from the target
		// in a straight line.
		if(mode == 1)
		{
			int col = units[targetUnit].col + 2;
			int row = units[targetUnit].row;
			if(getMoveDirection(col, row) != -1)
			{
				cursor.col = col;
				cursor.row = row;
				return 2;
			}
			col = units[targetUnit].col - 2;
			row = units[targetUnit].row;
			if(getMoveDirection(col, row) != -1)
			{
				cursor.col = col;
				cursor.row = row;
				return 2;
			}
			col = units[targetUnit].col;
			row = units[targetUnit].row + 2;
			if(getMoveDirection(col, row) != -1)
			{
				cursor.col = col;
				cursor.row = row;
				return 2;
			}
			col = units[targetUnit].col;
			row = units[targetUnit].row - 2;
			if(getMoveDirection(col, row) != -1)
			{
				cursor.col = col;
				cursor.row = row;
				return 2;
			}
		}
		// Last resort: the cells getAttackRange (2 or 1) away on the four sides of the target.
		// Returns -1 when all four are blocked or off the map.
		int range = getAttackRange(activeUnit);
		int col = units[targetUnit].col + range;
		int row = units[targetUnit].row;
		if(getMoveDirection(col, row) != -1)
		{
			cursor.col = col;
			cursor.row = row;
			return 1;
		}
		col = units[targetUnit].col - range;
		row = units[targetUnit].row;
		if(getMoveDirection(col, row) != -1)
		{
			cursor.col = col;
			cursor.row = row;
			return 1;
		}
		col = units[targetUnit].col;
		row = units[targetUnit].row + range;
		if(getMoveDirection(col, row) != -1)
		{
			cursor.col = col;
			cursor.row = row;
			return 1;
		}
		col = units[targetUnit].col;
		row = units[targetUnit].row - range;
		if(getMoveDirection(col, row) != -1)
		{
			cursor.col = col;
			cursor.row = row;
			return 1;
		}
		return -1;
	}

	private void runAiTurn(Graphics g)
	{
		switch(subState)
		{
		case 0:
			// Types other than 4 and 5 only advance and attack. For types 4 and 5 the action is
			// drawn at random: the first branch applies only to type 4, and the second applies to
			// both.
			if(units[activeUnit].type != 4 && units[activeUnit].type != 5)
			{
				action = chooseAiTarget(0);
				if(action == -1)
				{
					// -1 means no cell was found. This branch enters the removal phase at 200,
					// while the other branches enter at 0, which checks for defeated units before
					// reaching 200.
					subState = 200;
					state = STATE_ENEMY_END;
				} else
				if(action == 3)
				{
					action = ACTION_END;
					subState = 300;
				} else
				{
					subState = 300;
					action = ACTION_ATTACK;
				}
			} else
			if(units[activeUnit].mp > 19 && randomRange(0, 12) % 3 != 0 && units[activeUnit].levelExp >> 8 > 2 && units[activeUnit].type == 4)
			{
				// Reached by type 4 with more than 19 MP, level above 2 and a roll of 0 to 11 not
				// divisible by 3 (8 of the 12 values). A result of 3 only approaches; 1 or 2 walks
				// to the cell and then uses SKILL2.
				result = chooseAiTarget(1);
				if(result == -1)
				{
					subState = 0;
					state = STATE_ENEMY_END;
				} else
				if(result == 3)
				{
					subState = 300;
					action = ACTION_END;
				} else
				{
					subState = 300;
					action = ACTION_SKILL2;
				}
			} else
			if(units[activeUnit].mp > 9 && randomRange(0, 12) % 2 != 0)
			{
				// Reached with more than 9 MP and an odd roll (6 of the 12 values); otherwise the
				// plain attack below is chosen. Both use mode 0 placement.
				result = chooseAiTarget(0);
				if(result == -1)
				{
					state = STATE_ENEMY_END;
					subState = 0;
				} else
				if(result == 3)
				{
					subState = 300;
					action = ACTION_END;
				} else
				{
					subState = 300;
					action = ACTION_SKILL1;
				}
			} else
			{
				result = chooseAiTarget(0);
				if(result == -1)
				{
					state = STATE_ENEMY_END;
					subState = 0;
				} else
				if(result == 3)
				{
					subState = 300;
					action = ACTION_END;
				} else
				{
					subState = 300;
					action = ACTION_ATTACK;
				}
			}
			return;

		case 300:
			// Takes one cell per call until the cursor cell is reached. value was set to the
			// move range (3 or 4) by chooseAiTarget, and it is the only bound on this loop. If
			// the route becomes blocked, stepActiveUnit stops moving but keeps returning 1, and
			// the countdown then ends the turn. A step comes before each check, so with value 4
			// the unit can take up to 5 steps.
			while(stepActiveUnit() == 1)
			{
				if(value <= 0)
				{
					subState = 0;
					state = STATE_ENEMY_END;
					viewX = units[activeUnit].col;
					viewY = units[activeUnit].row;
					drawMap(bufferGraphics);
					drawUnitInfo(bufferGraphics, activeUnit);
					drawOverlay(g);
					drawBuffer(g);
					return;
				}
				value--;
			}
			viewX = units[activeUnit].col;
			viewY = units[activeUnit].row;
			drawMap(bufferGraphics);
			drawUnitInfo(bufferGraphics, activeUnit);
			drawOverlay(g);
			drawBuffer(g);
			return;

		default:
			return;
		}
	}

	private void drawEnemyAttack(Graphics g)
	{
		// subState is incremented at the start of every paint. Coming from stepActiveUnit at 0, it
		// becomes 1, and the action then jumps to 200, 600 or 700. The next paint makes that 201,
		// 601 or 701, which is frame 0 of the chosen animation.
		subState++;
		if(subState < 100)
		{
			drawBuffer(g);
			switch(action)
			{
			case ACTION_END:
				state = STATE_ENEMY_END;
				subState = 0;
				return;

			case ACTION_ATTACK:
				subState = 200;
				return;

			case ACTION_SKILL1:
				subState = 600;
				return;

			case ACTION_SKILL2:
				subState = 700;
				return;

			default:
				break;
			}
		}
		if(subState < 300)
		{
			// Type 6 enemies use the ranged animation (kind 2), and all others use melee (kind 1).
			if(units[activeUnit].type == 6)
			{
				drawBattleScene(g, subState - 201, 2);
			} else
			{
				drawBattleScene(g, subState - 201, 1);
			}
			return;
		}
		if(subState < 700)
		{
			drawBattleScene(g, subState - 601, 7);
			return;
		}
		if(subState < 800)
		{
			drawBattleScene(g, subState - 701, 8);
			return;
		}
		drawBattleScene(g, subState - 801, 9);
	}

	private void drawRemovalPhase(Graphics g)
	{
		switch(subState)
		{
		// The same defeat search and blink as the resolve phase, run after each enemy action and
		// giving no experience.
		case 0:
			value = findDefeatedUnit();
			if(value == -1)
			{
				subState = 200;
			} else
			{
				subState = 150;
			}
			drawMap(bufferGraphics);
			drawUnitInfo(bufferGraphics, -1);
			drawOverlay(g);
			drawBuffer(g);
			return;

		case 150:
		case 151:
		case 152:
		case 153:
			g.translate(offsetX, offsetY);
			units[value].isAlive = subState % 2 == 0;
			subState++;
			drawMap(bufferGraphics);
			drawUnitInfo(bufferGraphics, -1);
			drawOverlay(g);
			drawBuffer(g);
			return;

		case 154:
			// Removal returns straight to 0 to look for another defeated unit. No win or loss test
			// is made here; the hero turn shows GameOver when it finds no hero waiting.
			units[value].isAlive = false;
			map.clearUnit(units[value].col, units[value].row);
			drawMap(bufferGraphics);
			drawUnitInfo(bufferGraphics, -1);
			drawOverlay(g);
			drawBuffer(g);
			subState = 0;
			return;

		case 200:
			// The enemy is marked as acted. The next enemy is then picked through selectNextUnit
			// case 3, or 300 ends the enemy turn.
			units[activeUnit].status = units[activeUnit].status & 0xfffc | 1;
			if(findUnitToAct(1) == -1)
			{
				subState = 300;
			} else
			{
				subState = 3;
				state = STATE_ENEMY_SELECT;
			}
			return;

		case 300:
			// Clears the acted bits of every living unit so both sides can act again, then starts
			// the hero turn.
			choice = 0;
			while(choice < 13)
			{
				if(units[choice].isAlive)
				{
					units[choice].status = units[choice].status & 0xfffc;
				}
				choice++;
			}
			state = STATE_PLAYER_TURN;
			subState = 0;
			return;

		default:
			return;
		}
	}

	private void drawResultScreen(Graphics g)
	{
		switch(subState)
		{
		// Won stage: stage is advanced first, then 0 to 3 draw the WIN box over four paints. At 4
		// the screen enters STATE_STAGE, whose paint calls setupStage for the new stage.
		case 0:
			stage++;
			busy = false;
			break;

		case 1:
		case 2:
		case 3:
			break;

		case 4:
			state = STATE_STAGE;
			subState = 0;
			return;

		// GameOver: 100 is set when the hero turn or the enemy targeting finds no hero. keyPressed
		// returns to the main menu on -6.
		case 100:
		case 200:
			g.translate(offsetX, offsetY);
			clearBlack(g);
			drawOutlinedText(g, 57, (screenH - 7) / 2, "GameOver");
			return;

		default:
			return;
		}
		drawBuffer(g);
		g.translate(offsetX, offsetY);
		drawFramedBox(g, 1, 22, 125, 40);
		drawOutlinedText(g, 35, 35, "WIN");
		subState++;
	}

	// stat 0 = max HP, 1 = max MP, 2 = attack, 3 = defence
	private int getUnitStat(int unit, int stat)
	{
		// Each stat is a base plus a per-level step, using the high byte of levelExp. Worked case:
		// type 0 at level 2 has HP 160 + 2 * 25 = 210, MP 48, attack 180 and defence 60. Types
		// outside the listed cases have a fixed MP of 10.
		switch(stat)
		{
		case 0:
			switch(units[unit].type)
			{
			case 0:
			case 1:
			case 3:
				return 160 + (units[unit].levelExp >> 8) * 25;

			case 2:
			case 5:
				return 130 + (units[unit].levelExp >> 8) * 14;

			case 4:
				return 200 + (units[unit].levelExp >> 8) * 20;

			default:
				return 100 + (units[unit].levelExp >> 8) * 12;
			}

		case 1:
			switch(units[unit].type)
			{
			case 0:
			case 1:
			case 3:
				return 40 + (units[unit].levelExp >> 8) * 4;

			case 2:
				return 60 + (units[unit].levelExp >> 8) * 6;

			case 4:
			case 5:
				return 50 + (units[unit].levelExp >> 8) * 5;

			default:
				return 10;
			}

		case 2:
			switch(units[unit].type)
			{
			case 0:
			case 1:
			case 2:
			case 3:
				return 150 + (units[unit].levelExp >> 8) * 15;

			case 4:
				return 130 + (units[unit].levelExp >> 8) * 14;

			default:
				return 120 + (units[unit].levelExp >> 8) * 13;
			}

		case 3:
			switch(units[unit].type)
			{
			case 0:
			case 1:
			case 3:
				return 50 + (units[unit].levelExp >> 8) * 5;

			case 2:
				return 40 + (units[unit].levelExp >> 8) * 4;

			case 4:
			case 5:
				return 30 + (units[unit].levelExp >> 8) * 3;

			default:
				return 10 + (units[unit].levelExp >> 8) * 3;
			}

		default:
			return 0;
		}
	}

	private void drawMainMenu(Graphics g)
	{
		// Six entries 25 pixels apart, matching value 0 to 5 (New, Load, Option, About, Help,
		// Quit) and the pointer row value * 25 drawn by paint.
		g.setColor(255, 255, 255);
		g.drawString("  New", offsetX + 42 + 12, offsetY + 40 - 16, 0);
		g.drawString("  Load", offsetX + 42 + 12, offsetY + 65 - 16, 0);
		g.drawString("  Option", offsetX + 42 + 12, offsetY + 90 - 16, 0);
		g.drawString("  About", offsetX + 42 + 12, offsetY + 115 - 16, 0);
		g.drawString("  Help", offsetX + 42 + 12, offsetY + 140 - 16, 0);
		g.drawString("  Quit", offsetX + 42 + 12, offsetY + 165 - 16, 0);
		// stage is reset to 1 on every draw, so a run starts at stage 1 unless loadGame reads a
		// saved stage.
		stage = 1;
	}

	private void drawLoadingBar(Graphics g, int width)
	{
		// width is the filled length in pixels; the loading steps pass 5 to 100, and 100 fills the
		// frame.
		g.setColor(0);
		g.fillRect(0, 0, screenW, screenH);
		g.setColor(255, 255, 255);
		g.drawRect(37, 97, 102, 9);
		g.setColor(128, 0, 128);
		g.fillRect(38, 98, width, 8);
	}

	public void paint(Graphics g)
	{
		// Keeps g for keyPressed, then draws according to state. Any exception ends the paint
		// early through the catch at the bottom, leaving the screen as far as it got.
		lastGraphics = g;
		try
		{
			switch(state)
			{
			// The first paint creates the offscreen buffer; once more than 10 ms have passed, a
			// paint moves to state 21.
			case 17:
				if(firstPaint)
				{
					buffer = Image.createImage(screenW, screenH);
					bufferGraphics = buffer.getGraphics();
					drawBuffer(g);
					firstPaint = false;
					startTime = System.currentTimeMillis();
				}
				if(System.currentTimeMillis() - startTime > 10L)
				{
					state = 21;
				}
				return;

			case STATE_INIT:
				state++;
				return;

			// Counts subState over three paints. At 1 it loads tiles b5 to b7 into a new
			// eight-slot tileImages, whose slots 0 to 4 are filled at step 52; at 2 it switches to
			// the logo. The increment below still runs at that point, so the logo state begins
			// with subState 1.
			case 21:
				System.gc();
				try
				{
					if(subState == 1)
					{
						tileImages = new Image[8];
						for(int n = 5; n < 8; n++)
						{
							tileImages[n] = Image.createImage("/b" + n + ".png");
						}

					}
					if(subState == 2)
					{
						state = STATE_LOGO;
						subState = 0;
					}
				}
				catch(Exception e) { }
				logoTicks = 0;
				subState++;
				return;

			// One tick per paint: tick 0 shows the first logo with an empty bar, 7 the second logo
			// at half, and 15 the full bar. Tick 18 shows the title logo, starts the music and
			// shows the prompt, and after 48 the main menu follows. A key pressed after tick 18
			// skips ahead.
			case STATE_LOGO:
				if(logoTicks == 0)
				{
					value = 0;
					g.setColor(0);
					g.fillRect(0, 0, screenW, screenH);
					g.drawImage(publisherLogo, screenW / 2, screenH / 2, 3);
					drawProgressBar(g, 0);
				}
				logoTicks++;
				if(logoTicks == 7)
				{
					g.drawImage(developerLogo, screenW / 2, screenH / 2, 3);
					drawProgressBar(g, 50);
				}
				if(logoTicks == 15)
				{
					g.drawImage(developerLogo, screenW / 2, screenH / 2, 3);
					drawProgressBar(g, 101);
				}
				if(logoTicks == 18)
				{
					publisherLogo = null;
					playMusic(5);
					g.drawImage(logoImage, screenW / 2, screenH / 2, 3);
					g.setColor(255, 255, 255);
					g.drawString("Any key to continue", 88, 208, 33);
				}
				if(logoTicks > 48)
				{
					state = 51;
					logoImage = null;
					System.gc();
				}
				return;

			// Main menu: the background is loaded, drawn and released on every paint, so it holds
			// no memory between paints. The pointer row follows value.
			case 51:
				resumeMusic = false;
				if(value < 0)
				{
					value = 0;
				}
				try
				{
					menuBackground = Image.createImage("/menubg.png");
				}
				catch(Exception e) { }
				g.drawImage(menuBackground, 0, 0, 0);
				menuBackground = null;
				helpFromMainMenu = true;
				drawMainMenu(g);
				g.drawString("ok", 20, 190, 0);
				g.drawImage(pointerImage, offsetX + 20, value * 25 + offsetY + 41 - 16, 0);
				return;

			// First loading step after New or Load: creates the 13 units and the cursor, loads
			// tiles b0 to b4 and creates the map. Each of steps 52 to 58 does one piece per paint
			// and then increments state.
			case 52:
			{
				resumeMusic = false;
				logoImage = null;
				units = new Unit[13];
				for(int n = 0; n < 13; n++)
				{
					units[n] = new Unit();
				}

				cursor = new Unit();
				drawLoadingBar(g, 5);
				int n = 0;
				try
				{
					for(; n < 5; n++)
					{
						tileImages[n] = Image.createImage("/b" + n + ".png");
					}

				}
				catch(Exception e) { }
				drawLoadingBar(g, 20);
				map = new TileMap();
				state++;
				return;
			}

			case 53:
				resumeMusic = false;
				logoImage = null;
				System.gc();
				drawLoadingBar(g, 30);
				state++;
				return;

			// For each type n, the files n0 to n3 fill slots n, 8+n, 16+n and 24+n, the layout
			// that drawMap and drawBattleScene read through type, +8, +16 and +24.
			case 54:
				resumeMusic = false;
				try
				{
					unitImages = new Image[32];
					for(int n = 0; n < 8; n++)
					{
						unitImages[n] = Image.createImage("/" + n + "0.png");
						unitImages[8 + n] = Image.createImage("/" + n + "1.png");
						unitImages[16 + n] = Image.createImage("/" + n + "2.png");
						unitImages[24 + n] = Image.createImage("/" + n + "3.png");
					}

				}
				catch(Exception e) { }
				drawLoadingBar(g, 40);
				state++;
				return;

			case 55:
				resumeMusic = false;
				try
				{
					iconImages = new Image[6];
					for(int n = 0; n < 6; n++)
					{
						iconImages[n] = Image.createImage("/i" + n + ".png");
					}

				}
				catch(Exception e) { }
				state++;
				drawLoadingBar(g, 50);
				return;

			case 56:
				resumeMusic = false;
				try
				{
					hitImages = new Image[2];
					hitImages[0] = Image.createImage("/e0.png");
					hitImages[1] = Image.createImage("/e1.png");
				}
				catch(Exception e) { }
				state++;
				drawLoadingBar(g, 55);
				return;

			case 57:
				resumeMusic = false;
				try
				{
					effectImages = new Image[6];
					for(int n = 0; n < 6; n++)
					{
						effectImages[n] = Image.createImage("/s" + n + ".png");
					}

				}
				catch(Exception e) { }
				state++;
				drawLoadingBar(g, 65);
				return;

			case 58:
				resumeMusic = false;
				try
				{
					markerImage = Image.createImage("/p0.png");
					cursorImage = Image.createImage("/p2.png");
					arrowImage = Image.createImage("/p3.png");
					levelUpImage = Image.createImage("/p4.png");
					System.gc();
					map.images[0] = Image.createImage("/map0.png");
					map.images[1] = Image.createImage("/map1.png");
					map.images[2] = Image.createImage("/map2.png");
					map.images[3] = Image.createImage("/map3.png");
				}
				catch(Exception e) { }
				// value still holds the main menu choice: 1 (Load) reads the save, and anything
				// else starts a new game.
				if(value == 1)
				{
					loadGame();
				} else
				{
					state = STATE_NEW_GAME;
					subState = 0;
				}
				drawLoadingBar(g, 70);
				return;

			case 60:
				resumeMusic = false;
				drawAboutPage(g);
				return;

			// New game: levels and stage are reset, and the case leaves the switch so setupStage
			// runs below. STATE_STAGE does the same without the reset.
			case STATE_NEW_GAME:
				resetUnits();
				state = STATE_STAGE;
				break;

			case STATE_STAGE:
				break;

			// The battle phases set resumeMusic to soundOn so that showNotify can restart the
			// music after an interruption, and they draw the soft key labels after the phase
			// itself.
			case STATE_PLAYER_TURN:
				resumeMusic = soundOn;
				drawPlayerTurn(g);
				g.drawString("ok", 20, 190, 0);
				if(subState == 20)
				{
					g.drawString("cancel", 156, 190, 24);
					return;
				}
				g.drawString("menu", 156, 190, 24);
				return;

			case STATE_MOVE:
				resumeMusic = soundOn;
				drawMoveScreen(g);
				g.drawString("ok", 20, 190, 0);
				g.drawString("cancel", 156, 190, 24);
				return;

			case STATE_ACTION:
				resumeMusic = soundOn;
				drawActionPhase(g);
				g.setColor(0);
				g.drawString("ok", 20, 190, 0);
				g.drawString("cancel", 156, 190, 24);
				return;

			case STATE_RESOLVE:
				resumeMusic = soundOn;
				positionFixed = 1;
				drawResolvePhase(g);
				return;

			case STATE_ENEMY_SELECT:
				resumeMusic = soundOn;
				selectNextUnit(g);
				g.drawString("menu", 156, 190, 24);
				return;

			case STATE_ENEMY_MOVE:
				resumeMusic = soundOn;
				runAiTurn(g);
				g.drawString("menu", 156, 190, 24);
				return;

			case STATE_ENEMY_ATTACK:
				resumeMusic = soundOn;
				drawEnemyAttack(g);
				g.drawString("menu", 156, 190, 24);
				return;

			case STATE_ENEMY_END:
				resumeMusic = soundOn;
				drawRemovalPhase(g);
				g.drawString("menu", 156, 190, 24);
				return;

			// The current track's player is closed on every result paint, before the WIN or
			// GameOver screen is drawn.
			case STATE_RESULT:
				resumeMusic = false;
				players[currentTrack].close();
				drawResultScreen(g);
				return;

			case STATE_STORY:
				resumeMusic = false;
				drawStoryScreen(g);
				return;

			// Pause menu: a playing track is stopped, and the entries match pauseIndex 0 to 4
			// (Resume, Sound, Help, MainMenu, Quit). The left label reads change while the Sound
			// entry is selected.
			case STATE_PAUSE:
				resumeMusic = false;
				if(pauseIndex < 0)
				{
					pauseIndex = 0;
				}
				// The track is stopped while the pause menu is shown.
				if(players[currentTrack].getState() == Player.STARTED)
				{
					players[currentTrack].stop();
				}
				try
				{
					menuBackground = Image.createImage("/menubg.png");
				}
				catch(Exception e) { }
				g.drawImage(menuBackground, 0, 0, 0);
				menuBackground = null;
				g.setColor(255, 255, 255);
				g.drawString("Resume", offsetX + 42 + 12, offsetY + 40 - 16, 0);
				if(soundOn)
				{
					g.drawString("Sound    on", offsetX + 42 + 12, offsetY + 65 - 16, 0);
				} else
				{
					g.drawString("Sound    off", offsetX + 42 + 12, offsetY + 65 - 16, 0);
				}
				g.drawString("Help", offsetX + 42 + 12, offsetY + 90 - 16, 0);
				g.drawString("MainMenu", offsetX + 42 + 12, offsetY + 115 - 16, 0);
				g.drawString("Quit", offsetX + 42 + 12, offsetY + 140 - 16, 0);
				if(pauseIndex == 1)
				{
					g.drawString("change", 20, 190, 0);
				} else
				{
					g.drawString("ok", 20, 190, 0);
				}
				drawSprite(g, 10, 26 + pauseIndex * 25, pointerImage);
				return;

			// Anchors 0x10 | 4 and 0x10 | 8 are TOP | LEFT and TOP | RIGHT. The on/off label
			// follows soundOn, which the -6 key toggles.
			case STATE_OPTIONS:
			{
				resumeMusic = false;
				g.setColor(0);
				g.fillRect(0, 0, screenW, screenH);
				g.setColor(0xffffff);
				g.drawString("change", 20, 190, 0x10 | 4);
				g.drawString("menu", 156, 190, 0x10 | 8);
				drawFramedBox(g, 25, 61, 125, 60);
				g.drawString("Sound", screenW / 2 - 28, screenH / 2 - 8, 4 | 0x10);
				if(soundOn)
				{
					g.setColor(0xff0000);
					g.drawString("on", screenW / 2 + 16, screenH / 2 - 8, 4 | 0x10);
					return;
				}
				g.setColor(0);
				g.drawString("off", screenW / 2 + 16, screenH / 2 - 8, 4 | 0x10);
				return;
			}

			default:
				return;
			}
			// Reached only from STATE_NEW_GAME and STATE_STAGE. The stage is built, which sets
			// state to STATE_STORY, and the bar is shown full.
			setupStage(g);
			drawLoadingBar(g, 100);
			return;
		}
		catch(Exception e)
		{
			// Exceptions from key handling are dropped; state and subState keep whatever values
			// were set before the throw.
			return;
		}
	}

	public void keyPressed(int keyCode)
	{
		// -7 is turned into # in the action menu (subState 0) and in the skill list (510), where #
		// means go back. In the enemy phases, which have no key handling of their own, -7 opens
		// the pause menu directly.
		if(keyCode == -7 && state == STATE_ACTION && subState == 0)
		{
			keyCode = KEY_POUND;
		}
		if(keyCode == -7 && state == STATE_ACTION && subState == 510)
		{
			keyCode = KEY_POUND;
		} else
		if(keyCode == -7 && (state == STATE_ENEMY_ATTACK || state == STATE_ENEMY_MOVE || state == STATE_ENEMY_END))
		{
			savedState = state;
			savedSubState = subState;
			savedBusy = busy;
			state = STATE_PAUSE;
			subState = 0;
			pauseIndex = 0;
			repaint();
			return;
		}
		try
		{
			Graphics g = lastGraphics;
			switch(state)
			{
			// A key during the logo counts only after tick 18, once the prompt is on screen, and
			// moves to the main menu (50 + 1).
			case STATE_LOGO:
				if(logoTicks > 18)
				{
					state++;
					logoImage = null;
					System.gc();
					repaint();
				}
				return;

			// Main menu keys: -6 acts on value, where 4 is Help, 3 About, 2 Option and 5 Quit,
			// while 0 or 1 start loading at 52 and keep value so that step 58 knows which was
			// chosen. DOWN and UP move the pointer with wrap-around over 0 to 5.
			case 51:
				switch(keyCode)
				{
				case -6:
					if(value == 4)
					{
						state = STATE_STORY;
						subState = 0;
						drawLoadingBar(g, 5);
						repaint();
					} else
					{
						if(value == 3)
						{
							state = 60;
							repaint();
							return;
						}
						if(value == 2)
						{
							state = STATE_OPTIONS;
							repaint();
							return;
						}
						if(value == 5)
						{
							quitRequested = true;
							busy = false;
							repaint();
							return;
						}
						state++;
						drawLoadingBar(g, 5);
						repaint();
					}
					busy = false;
					return;

				case KEY_DOWN:
					value++;
					if(value > 5)
					{
						value = 0;
					}
					repaint();
					break;

				case KEY_UP:
					value--;
					if(value < 0)
					{
						value = 5;
					}
					repaint();
					break;

				default:
					break;
				}
				repaint();
				return;

			// About keys: -7 returns to the main menu, and DOWN and UP set page 1 or 0, which
			// drawAboutPage wraps to its page count. The case then breaks into the paging code
			// below, where the state != 60 test keeps -6 from turning help pages.
			case 60:
				switch(keyCode)
				{
				case -7:
					state = 51;
					pageAbout = 0;
					repaint();
					break;

				case KEY_DOWN:
					pageAbout = 1;
					repaint();
					break;

				case KEY_UP:
					pageAbout = 0;
					repaint();
					break;

				default:
					break;
				}
				break;

			case STATE_PLAYER_TURN:
				handleTurnKey(g, keyCode);
				return;

			case STATE_MOVE:
				handleMoveKey(g, keyCode);
				return;

			case STATE_ACTION:
				switch(subState)
				{
				// Action menu: LEFT, RIGHT and UP pick the action, -6 or 20 carry it out, and #
				// (including the remapped -7) puts the unit back and returns to the hero turn.
				case 0:
					switch(keyCode)
					{
					// The soft key in the action menu works as follows. End (1) goes to the resolve
					// phase at 200, skipping the defeat check. Attack (2) marks the four
					// neighbours and waits for a target. Skill (3) opens the skill list.
					case -6:
					case 20:
						switch(action)
						{
						case ACTION_END:
							state = STATE_RESOLVE;
							subState = 200;
							busy = false;
							break;

						case ACTION_ATTACK:
							subState = 200;
							highlightRange(1);
							drawMap(bufferGraphics);
							drawUnitInfo(bufferGraphics, -1);
							break;

						case ACTION_SKILL:
							subState = 500;
							break;

						default:
							break;
						}
						repaint();
						return;

					case KEY_RIGHT:
						action = ACTION_SKILL;
						break;

					case KEY_LEFT:
						action = ACTION_ATTACK;
						break;

					case KEY_UP:
						action = ACTION_END;
						break;

					case KEY_POUND:
						cancelMove(g, STATE_PLAYER_TURN);
						break;

					default:
						break;
					}
					repaint();
					return;

				// Attack targeting: -7 drops the highlight and returns to the action menu with the
				// view on the unit; other keys move the cursor.
				case 200:
					switch(keyCode)
					{
					case -7:
						subState = 0;
						map.clearStates();
						viewX = units[activeUnit].col;
						viewY = units[activeUnit].row;
						drawMap(bufferGraphics);
						drawUnitInfo(bufferGraphics, activeUnit);
						repaint();
						return;

					case -6:
					case 20:
						// Only an enemy (index above 3) next to the unit in a straight line can be
						// attacked. 240 starts the attack animation in drawAttackPhase, where frame
						// = subState - 240.
						if((targetUnit = findTarget(cursor.col, cursor.row, 1)) != -1 && targetUnit > 3)
						{
							subState = 240;
							map.clearStates();
							drawMap(bufferGraphics);
							drawUnitInfo(bufferGraphics, activeUnit);
							busy = false;
						}
						return;

					default:
						if(moveCursor(keyCode) == 1)
						{
							drawMap(bufferGraphics);
							drawUnitInfo(bufferGraphics, -1);
							drawOverlay(g);
						}
						repaint();
						return;
					}

				// Skill list: a repaint is requested first, so every key here is redrawn. -6
				// highlights the chosen skill's reach and enters its targeting subState, DOWN and
				// UP move the pointer, and # returns to the action menu.
				case 510:
					repaint();
					switch(keyCode)
					{
					case -6:
						switch(skillIndex)
						{
						// First skill: the four neighbours for most heroes, or a filled radius-2
						// diamond for unit 2, whose first skill heals.
						case 0:
							highlightRange(1);
							if(activeUnit == 2)
							{
								highlightRange(0);
								highlightRange(2);
							}
							subState = 600;
							drawMap(bufferGraphics);
							drawUnitInfo(bufferGraphics, -1);
							return;

						// Second skill: a radius-2 diamond for unit 2, and a cross reaching 2
						// cells for the others.
						case 1:
							if(activeUnit == 2)
							{
								highlightRange(0);
								highlightRange(1);
								highlightRange(2);
							} else
							{
								highlightRange(-1);
							}
							subState = 700;
							drawMap(bufferGraphics);
							drawUnitInfo(bufferGraphics, -1);
							return;

						// Third skill for every hero: a cross reaching 3 cells, matching
						// findTarget's range 3 at 800.
						case 2:
							highlightRange(-2);
							subState = 800;
							drawMap(bufferGraphics);
							drawUnitInfo(bufferGraphics, -1);
							return;

						default:
							return;
						}

					case KEY_DOWN:
						skillIndex++;
						// value holds the number of skills listed by drawSkillMenu, and the
						// pointer wraps inside it.
						if(skillIndex == value)
						{
							skillIndex = 0;
						}
						return;

					case KEY_UP:
						skillIndex--;
						if(skillIndex < 0)
						{
							skillIndex = value - 1;
						}
						return;

					default:
						if(keyCode == KEY_POUND)
						{
							subState = 0;
							repaint();
							return;
						}
						return;
					}

				case 600:
					switch(keyCode)
					{
					case -7:
						subState = 0;
						map.clearStates();
						viewX = units[activeUnit].col;
						viewY = units[activeUnit].row;
						drawMap(bufferGraphics);
						drawUnitInfo(bufferGraphics, activeUnit);
						repaint();
						return;

					case -6:
					case 20:
						// Heroes other than unit 2 need an enemy (index above 3) next to them in a
						// straight line; 610 then starts the kind 3 animation.
						if(activeUnit != 2)
						{
							if((targetUnit = findTarget(cursor.col, cursor.row, 1)) != -1 && targetUnit > 3)
							{
								subState = 610;
								map.clearStates();
								busy = false;
							}
							return;
						}
						// Unit 2 heals instead: the target must be a hero (0..3) within 2 steps,
						// and 50 HP is restored. skillIndex carries the heal amount to
						// drawSecondSkillPhase.
						targetUnit = map.getUnit(cursor.col, cursor.row);
						if(targetUnit < 4 && targetUnit > -1 && abs(cursor.col - units[activeUnit].col) + abs(cursor.row - units[activeUnit].row) < 3)
						{
							subState = 760;
							map.clearStates();
							skillIndex = 50;
							busy = false;
						}
						return;

					default:
						if(moveCursor(keyCode) == 1)
						{
							drawMap(bufferGraphics);
							drawUnitInfo(bufferGraphics, -1);
							drawOverlay(g);
						}
						repaint();
						return;
					}

				case 700:
					switch(keyCode)
					{
					case -7:
						subState = 0;
						map.clearStates();
						viewX = units[activeUnit].col;
						viewY = units[activeUnit].row;
						drawMap(bufferGraphics);
						drawUnitInfo(bufferGraphics, activeUnit);
						repaint();
						return;

					case -6:
					case 20:
						// Unit 2 heals 100 HP on a hero within 2 steps. An empty cell returns
						// before the index test, so targetUnit is never -1 past that point.
						if(activeUnit == 2)
						{
							targetUnit = map.getUnit(cursor.col, cursor.row);
							if(targetUnit == -1)
							{
								return;
							}
							if(targetUnit < 4 && abs(cursor.col - units[activeUnit].col) + abs(cursor.row - units[activeUnit].row) < 3)
							{
								busy = false;
								subState = 760;
								map.clearStates();
								skillIndex = 100;
								return;
							}
							return;
						}
						// Other heroes need an enemy in a straight line within 2 cells;
						// findTarget's -1 also fails the targetUnit > 3 test.
						targetUnit = findTarget(cursor.col, cursor.row, 2);
						if(targetUnit > 3)
						{
							busy = false;
							subState = 710;
							map.clearStates();
						}
						return;

					default:
						if(moveCursor(keyCode) == 1)
						{
							drawMap(bufferGraphics);
							drawUnitInfo(bufferGraphics, -1);
							drawOverlay(g);
						}
						repaint();
						return;
					}

				case 800:
					switch(keyCode)
					{
					case -7:
						subState = 0;
						map.clearStates();
						viewX = units[activeUnit].col;
						viewY = units[activeUnit].row;
						drawMap(bufferGraphics);
						drawUnitInfo(bufferGraphics, activeUnit);
						repaint();
						return;

					case -6:
					case 20:
						// An enemy in a straight line within 3 cells starts the third skill at
						// 810.
						targetUnit = findTarget(cursor.col, cursor.row, 3);
						if(targetUnit > 3)
						{
							subState = 810;
							map.clearStates();
							busy = false;
						}
						return;

					default:
						if(moveCursor(keyCode) == 1)
						{
							drawMap(bufferGraphics);
							drawUnitInfo(bufferGraphics, -1);
							drawOverlay(g);
						}
						repaint();
						return;
					}

				default:
					return;
				}

			// Only -6 on the GameOver screen does anything: both 100 and 200 return to the main
			// menu with the pointer reset to New.
			case STATE_RESULT:
				if(keyCode == -6)
				{
					if(subState == 100)
					{
						state = 51;
						subState = 0;
						value = 0;
						return;
					}
					if(subState == 200)
					{
						state = 51;
						subState = 0;
						value = 0;
						return;
					}
				}
				return;

			case STATE_STORY:
				break;

			case STATE_PAUSE:
				switch(keyCode)
				{
				case -6:
					// Resume puts back the saved phase and busy flag, and restarts track 0 when
					// sound is on.
					if(pauseIndex == 0)
					{
						state = savedState;
						subState = savedSubState;
						busy = savedBusy;
						repaint();
						if(soundOn)
						{
							playMusic(0);
						}
						break;
					}
					if(pauseIndex == 1)
					{
						soundOn = !soundOn;
						repaint();
						break;
					}
					// Help runs the help pages from subState 0 inside STATE_STORY;
					// helpFromMainMenu set to false sends page 4 back to this menu.
					if(pauseIndex == 2)
					{
						state = STATE_STORY;
						subState = 0;
						helpFromMainMenu = false;
						break;
					}
					if(pauseIndex == 3)
					{
						state = 51;
						subState = 0;
						repaint();
						break;
					}
					if(pauseIndex == 4)
					{
						quitRequested = true;
						busy = false;
						repaint();
						return;
					}
					break;

				case KEY_DOWN:
					pauseIndex++;
					if(pauseIndex > 4)
					{
						pauseIndex = 0;
					}
					break;

				case KEY_UP:
					pauseIndex--;
					if(pauseIndex < 0)
					{
						pauseIndex = 4;
					}
					break;

				default:
					break;
				}
				repaint();
				return;

			case STATE_OPTIONS:
				if(keyCode == -6)
				{
					soundOn = !soundOn;
					repaint(0, 0, screenW, screenH);
				}
				if(keyCode == -7)
				{
					state = 51;
					repaint(0, 0, screenW, screenH);
				}
				return;

			default:
				return;
			}
			// story and help pages advance with the left soft key
			if(subState > 299 && subState < 316)
			{
				// Only STATE_STORY and the About page reach this code. Each story has a band of
				// pages that -6 advances: 300 to 315, 400 to 406, 600 to 603, 700 to 704 and 800
				// to 808. The last page of each band is handled in the switch below and opens the
				// stage menu.
				if(keyCode == -6)
				{
					subState++;
					busy = false;
					repaint();
				}
				return;
			}
			if(subState > 399 && subState < 407)
			{
				if(keyCode == -6)
				{
					repaint();
					busy = false;
					subState++;
				}
				return;
			}
			if(subState > 599 && subState < 604)
			{
				if(keyCode == -6)
				{
					subState++;
					busy = false;
					repaint();
				}
				return;
			}
			if(subState > 699 && subState < 705)
			{
				if(keyCode == -6)
				{
					subState++;
					busy = false;
					repaint();
				}
				return;
			}
			if(subState > 799 && subState < 809)
			{
				if(keyCode == -6)
				{
					subState++;
					busy = false;
					repaint();
				}
				return;
			}
			if(subState == 1100)
			{
				if(keyCode == -6)
				{
					subState++;
					busy = false;
					repaint();
				}
				return;
			}
			switch(subState)
			{
			// Help pages 0 to 3 advance on -6. State 60 is excluded because the About page also
			// falls through to here.
			case 0:
			case 1:
			case 2:
			case 3:
				if(keyCode == -6 && state != 60)
				{
					subState++;
					repaint();
				}
				return;

			// Page 4 leaves the help pages, returning either to the main menu or to the pause
			// menu.
			case 4:
				if(keyCode == -6)
				{
					if(helpFromMainMenu)
					{
						state = 51;
						subState = 0;
						repaint();
						return;
					}
					state = STATE_PAUSE;
					repaint();
				}
				return;

			case 100:
				if(keyCode == -6)
				{
					subState = 103;
					repaint();
				}
				return;

			// Stage menu keys: -11 and -10 also move the pointer, which wraps over 0 to 2. With -6
			// or 20, 0 starts the hero turn with track 0, 1 opens the save prompt and 2 the load
			// prompt.
			case 105:
				switch(keyCode)
				{
				case -11:
				case KEY_DOWN:
					value++;
					if(value > 2)
					{
						value = 0;
					}
					repaint();
					return;

				case -10:
				case KEY_UP:
					value--;
					if(value < 0)
					{
						value = 2;
					}
					repaint();
					return;

				case -6:
				case 20:
					choice = 0;
					busy = false;
					repaint();
					switch(value)
					{
					case 0:
						state = STATE_PLAYER_TURN;
						subState = 0;
						if(soundOn)
						{
							playMusic(0);
						}
						return;

					case 1:
						busy = false;
						subState = 120;
						return;

					case 2:
						busy = false;
						subState = 130;
						return;

					default:
						return;
					}

				default:
					return;
				}

			// Yes/no keys: DOWN, -11 or 2 select no, and UP, -10 or 1 select yes.
			case 120:
			case 130:
				switch(keyCode)
				{
				case -11:
				case KEY_DOWN:
				case KEY_NUM2:
					choice = 1;
					repaint();
					return;

				case -10:
				case KEY_UP:
				case KEY_NUM1:
					choice = 0;
					repaint();
					return;

				case -6:
				case 20:
					// Yes adds 5, turning 120 into 125 (save) or 130 into 135 (load); no returns
					// to the menu at 103.
					if(choice == 0)
					{
						subState += 5;
						return;
					}
					subState = 103;
					return;

				default:
					return;
				}

			// Last page of each stage's story: -6 opens the stage menu at 105.
			case 316:
			case 407:
			case 604:
			case 705:
			case 809:
				if(keyCode == -6)
				{
					subState = 105;
					repaint();
				}
				return;

			// Any key on the final page returns to the main menu with the pointer on New.
			case 1101:
				state = 51;
				subState = 0;
				value = 0;
				repaint();
				return;

			default:
				return;
			}
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * Closes the previous player unless no track has played yet, then builds a new MIDI player
	 * from /sound/<track>.mid. Track 0 loops without end (loop count -1) and the others play once.
	 * Any failure is swallowed, so play continues silently.
	 */
	void playMusic(int track)
	{
		try
		{
			if(currentTrack != 20)
			{
				players[currentTrack].close();
			}
			currentTrack = track;
			InputStream stream = getClass().getResourceAsStream("/sound/" + track + ".mid");
			players[track] = Manager.createPlayer(stream, "audio/midi");
			players[track].prefetch();
			if(track == 0)
			{
				players[track].setLoopCount(-1);
			} else
			{
				players[track].setLoopCount(1);
			}
			players[track].start();
		}
		catch(IOException e) { }
		catch(MediaException e) { }
		catch(Exception e) { }
	}

	/**
	 * Logo bar: a 102 by 9 frame at (36, 161), filled from the left for width pixels; tick 15
	 * passes 101 to fill it completely.
	 */
	private void drawProgressBar(Graphics g, int width)
	{
		g.setColor(0);
		g.drawRect(36, 161, 102, 9);
		g.setColor(252, 216, 85);
		g.fillRect(37, 162, width, 8);
	}

	protected void showNotify()
	{
		// Restarts the looping track 0 when the canvas is shown again, but only if a battle phase
		// or the stage menu set resumeMusic.
		if(resumeMusic)
			try
			{
				playMusic(0);
				resumeMusic = false;
			}
			catch(Exception e) { }
	}

	protected void hideNotify()
	{
		// The started player is closed, not paused, when the canvas is hidden; showNotify goes
		// through playMusic, which builds a new player.
		if(currentTrack != 20 && players[currentTrack].getState() == Player.STARTED)
			try
			{
				players[currentTrack].close();
			}
			catch(Exception e) { }
	}
}
