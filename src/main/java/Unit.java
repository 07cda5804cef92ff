import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character on the map or in a battle: the player, the followers R1/R2, NPCs and monsters.
 * GameCanvas reads and writes most fields directly; the class itself sets up a unit from its g.spr
 * row, loads its sprite sheet, draws it and carries out the state commands of setState.
 *
 * Sprite sheets are PNG files in the JAR, cut into 4 x 4 frames: one row per facing (down, left,
 * up, right = direction 1, 2, 3, 4), four frames per row. Heroes (typeIndex 0..2):
 * /useplay/r<t>.i, r<t>zz.i, r<t>Waterzzz.i (imageWidth x imageHeight frames), r<t>Small.i,
 * r<t>Smallzz.i (16 x 16), /useplay/fly.i (40 x 40). Other types: /useplay/u<t>.i
 * (imageWidth x imageHeight).
 *
 * Directions: 1 down, 2 left, 3 up, 4 right (as parseDirection and moveUnit). advance and
 * moveWithin take the camera's numbering of scrollView: 1 up, 2 right, 3 down, 4 left.
 */
public class Unit {
	// Battle layout: allies stand on the right facing left, enemies on the left facing right.
	// draw(g, dx, dy) in battle puts the unit's top-left corner at base + (dx, dy).
	public static int allyBaseX = 130;
	public static int allyBaseY = 56;
	public static int enemyBaseX = 24;
	public static int enemyBaseY = 56;

	// Identity. typeIndex is the constructor's type: the g.spr/g.sps row, and for heroes 0..2 the
	// index into GameCanvas's per-hero arrays. entityId is the constructor's id (0 = the player,
	// negative = battle enemies); GameCanvas keeps it equal to the actorList position.
	public int typeIndex;
	public int entityId;
	public String name;
	// Script run when the player talks to the unit (the spawn command's label).
	public String script;
	// Script run after a won battle against this unit.
	public String portrait;
	public String faceName;
	public String titleText;
	public String triggerPath;

	// Map position (top-left of the frame, map pixels) and position on the screen.
	public int posX;
	public int posY;
	public int screenX;
	public int screenY;
	public int drawX;
	public int drawY;
	// Size of the current frame; imageWidth/imageHeight is the frame size of the normal sheet.
	public int width;
	public int height;
	public int imageWidth;
	public int imageHeight;
	// Collision box relative to posX/posY.
	public int boxOffsetX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	public int depth;
	public int jumpOffset;
	public int bobOffset;

	// Movement.
	public byte direction;
	public byte[] directions;
	// Pixels per step.
	public int speed;
	// Spin counter of states 5 and 6 (GameCanvas.updateUnitState).
	public int step;
	// Travel mode, kept equal to the script variable "SwR<i>"; 0 = walking.
	public int moveMode;
	public int prevMoveMode;
	public int moveCounter;
	public int moveInterval;
	public boolean moving;
	public boolean inactive;
	public int life;
	public int stepCounter;
	public int lastInput;
	public boolean noClip;
	public boolean restrictedMove;
	public boolean ignoreCollision;
	public boolean mounted;
	public int facingMode;
	public int targetX;
	public int targetY;

	// State (see setState) and animation.
	public int state;
	public int mode;
	public int timer;
	public int animFrame;
	public int effectTimer;
	public int effectFrame;
	public int status;
	public int pose;
	public boolean selected;
	public boolean visible;
	public boolean tracked;
	public boolean positioned;
	public boolean enabled;
	public boolean inParty;
	public boolean following;
	public int partyOrder;
	public int group;
	public int rank;
	public boolean locked;
	// Emote (GameCanvas.faceImages) shown over the unit: milliseconds left, -1 = while locked.
	public int faceTimer;
	public boolean faceLocked;
	public boolean interactive;
	public boolean touchTrigger;
	public int eventCount;
	public boolean facesPlayer;
	public int talkState;
	public boolean alive;
	// Forms: isLarge is the "zz" (reborn) form, isSmall the "sm" form, flying the "Fly" form.
	public boolean isLarge;
	public boolean isSmall;
	public boolean flying;
	public int stateCode;
	public int exp;
	public int level;

	// Battle.
	public boolean dead;
	public boolean acted;
	public boolean acting;
	public boolean ready;
	public int counter;
	public int actionState;
	public boolean statusFlag;
	public int hp;
	public int mp;
	public int attackStat;
	public int physDefense;
	public int defense;
	public int magicPower;
	public int atkBonus;
	public int power;
	public int critRate;
	public int magicCritRate;
	public int gaugeSpeed;
	public int gaugeMax;
	public int specialSkill;
	public int actionType;
	public int skillType;
	public int chance;
	public int skillEffect;
	public int blinkTimer;
	public int hurtCount;
	public int lastDamage;
	public Image deadImage;
	public int portraitFrame;

	// Battle status counters (turns left).
	public int slowTurns;
	public int hasteTurns;
	public int shieldTurns;
	public int attackBuffTurns;
	public int defenseBuffTurns;
	public int attackDebuffTurns;
	public int defenseDebuffTurns;
	public int poisonTurns;
	public int poisonDamage;
	public int silenceTurns;
	public int reflectTurns;
	public int stunTurns;
	public int sleepTurns;
	public int protectTurns;
	public int weakenTurns;
	public int armorTurns;
	public int vulnerableTurns;
	public int barrierTurns;
	public int dispelTurns;
	public int burnTurns;
	public int confuseTurns;
	public int paralyzeTurns;
	public int blindTurns;
	public int frozenTurns;
	public int berserkTurns;
	public int curseTurns;
	public int chargeTurns;
	public int sleepTimer;
	public int sleepDuration;
	public int confuseTimer;
	public int confuseDuration;
	public int silenceTimer;
	public int silenceDuration;
	public int poisonTimer;
	public int poisonDuration;

	// Frames of the current sheet and the sheet's path (the key of GameCanvas's image cache).
	public Image[] images;
	public String imagePath;

	// True between setState(7) and setState(8); enemies are in battle from the start.
	private boolean battle;
	private int hurtTimer;
	private int faceTick;

	/**
	 * typeId is the g.spr row; entityId 0 is the player and negative ids are battle enemies.
	 * g.spr columns: 2 hp, 3 mp, 4 gauge speed, 5 gauge max, 6 special skill (0 = none),
	 * 7 attack, 8 physical defence, 9 magic attack, 10 magic defence, 11 crit rate, 12 magic crit
	 * rate (both 1..100), 13 skill type, 14 chance, 15 skill id, 16/17 frame width/height
	 * (0 gives 24 x 32).
	 */
	public Unit(int typeId, int entityId) {
		this.typeIndex = typeId;
		this.entityId = entityId;
		name = GameCanvas.pieceNames[typeId];
		hp = GameCanvas.readGridC(typeId, 2);
		mp = GameCanvas.readGridC(typeId, 3);
		gaugeSpeed = GameCanvas.readGridC(typeId, 4);
		gaugeMax = GameCanvas.readGridC(typeId, 5);
		specialSkill = GameCanvas.readGridC(typeId, 6);
		attackStat = GameCanvas.readGridC(typeId, 7);
		physDefense = GameCanvas.readGridC(typeId, 8);
		magicPower = GameCanvas.readGridC(typeId, 9);
		atkBonus = magicPower;
		power = magicPower;
		defense = GameCanvas.readGridC(typeId, 10);
		critRate = GameCanvas.readGridC(typeId, 11);
		magicCritRate = GameCanvas.readGridC(typeId, 12);
		skillType = GameCanvas.readGridC(typeId, 13);
		chance = GameCanvas.readGridC(typeId, 14);
		actionType = GameCanvas.readGridC(typeId, 15);
		imageWidth = GameCanvas.readGridC(typeId, 16);
		imageHeight = GameCanvas.readGridC(typeId, 17);
		if (imageWidth <= 0) {
			imageWidth = 24;
		}
		if (imageHeight <= 0) {
			imageHeight = 32;
		}
		speed = 4;
		direction = GameCanvas.DOWN;
		visible = true;
		alive = true;
		eventCount = 1;
		facesPlayer = true;
		if (entityId < 0) {
			battle = true;
			state = 7;
		}
		loadSheet();
	}

	/**
	 * Loads the sheet for the current form through GameCanvas's image cache, unless it is the one
	 * already held. The frame size becomes width/height, with a 12 x 8 collision box at the feet.
	 */
	void loadSheet() {
		String path;
		int w = imageWidth;
		int h = imageHeight;
		StringBuffer sb = new StringBuffer("/useplay/");
		if (typeIndex > 2) {
			path = sb.append('u').append(typeIndex).append(".i").toString();
		} else if (flying) {
			path = "/useplay/fly.i";
			w = 40;
			h = 40;
		} else if (isSmall) {
			sb.append('r').append(typeIndex);
			if (isLarge) {
				path = sb.append("Smallzz.i").toString();
			} else {
				path = sb.append("Small.i").toString();
			}
			w = 16;
			h = 16;
		} else if (isLarge && moveMode == 2) {
			path = sb.append('r').append(typeIndex).append("Waterzzz.i").toString();
		} else if (isLarge) {
			path = sb.append('r').append(typeIndex).append("zz.i").toString();
		} else {
			path = sb.append('r').append(typeIndex).append(".i").toString();
		}
		if (images != null && path.equals(imagePath)) {
			return;
		}
		imagePath = path;
		images = GameCanvas.loadImages(null, path, w, h);
		width = w;
		height = h;
		boxWidth = 12;
		boxHeight = 8;
		boxOffsetX = (w - boxWidth) / 2;
		boxY = h - boxHeight;
	}

	/**
	 * On the map (x, y) is the camera offset and the unit is drawn at its map position, facing
	 * direction, walk frame from animFrame, with its emote above it. In a battle (x, y) is the
	 * offset from the side's base position, the frame column is pose, and a hit shows column 3.
	 */
	public void draw(Graphics g, int x, int y) {
		if (images == null) {
			return;
		}
		int row;
		int col;
		if (battle) {
			if (entityId < 0) {
				x += enemyBaseX;
				y += enemyBaseY;
				row = 3;
			} else {
				x += allyBaseX;
				y += allyBaseY;
				row = 1;
			}
			y += bobOffset;
			col = pose;
			if (hurtTimer > 0) {
				hurtTimer--;
				col = 3;
				if (entityId < 0) {
					x -= 2;
				} else {
					x += 2;
				}
			}
		} else {
			x += posX;
			y += posY + jumpOffset;
			row = rowOf(direction);
			col = (animFrame >> 1) & 3;
		}
		Image frame = images[(row * 4 + col) % images.length];
		if (frame != null) {
			g.drawImage(frame, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (battle) {
			if (selected) {
				g.setColor(0xFFFFFF);
				g.fillTriangle(x + width / 2 - 4, y - 8, x + width / 2 + 4, y - 8, x + width / 2, y - 3);
			}
			return;
		}
		Image[] faces = GameCanvas.faceImages;
		if (faceTimer != 0 && faces != null && faces.length > 0) {
			Image face = faces[faceTick % faces.length];
			faceTick++;
			if (face != null) {
				g.drawImage(face, x + (width - face.getWidth()) / 2, y - face.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			// One frame of the game loop is 90 ms.
			if (faceTimer > 0 && !faceLocked) {
				faceTimer -= 90;
				if (faceTimer < 0) {
					faceTimer = 0;
				}
			}
		}
	}

	/**
	 * The zone card (state 39): the card image at (x, y) and the unit centred on it, showing
	 * frame effectFrame (0..3, set by the run loop while effectTimer counts down).
	 */
	public void drawCard(Graphics g, Image card, boolean showCard, int x, int y) {
		if (showCard && card != null) {
			g.drawImage(card, x, y, Graphics.TOP | Graphics.LEFT);
			x += (card.getWidth() - width) / 2;
			y += (card.getHeight() - height) / 2;
		}
		if (images != null) {
			Image frame = images[effectFrame % images.length];
			if (frame != null) {
				g.drawImage(frame, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private static int rowOf(int dir) {
		switch (dir) {
		case GameCanvas.LEFT:
			return 1;
		case GameCanvas.UP:
			return 2;
		case GameCanvas.RIGHT:
			return 3;
		default:
			return 0;
		}
	}

	/**
	 * State commands:
	 * 0 stand, 1 walk (also after a change of moveMode), 2 small form, 3 normal form (in a battle:
	 * the hit reaction), 4 start the zone countdown (effectTimer), 5 / 6 spin for timer ticks and
	 * then take form 2 / 3 (GameCanvas runs the spin), 7 enter a battle (status counters cleared),
	 * 8 leave it, 10 transform into travel mode 3 (GameCanvas moves on to 1), 11 / 12 start / stop
	 * flying, 13 end of the zone: the "zz" form. Any other value is stored in state.
	 * The sheet is reloaded when the form needs another one.
	 */
	public void setState(int s) {
		if (battle && s == 3) {
			hurtTimer = 4;
			return;
		}
		switch (s) {
		case 2:
			isSmall = true;
			state = 0;
			break;
		case 3:
			isSmall = false;
			state = 0;
			break;
		case 4:
			state = 4;
			effectTimer = 40;
			effectFrame = 0;
			break;
		case 5:
		case 6:
			state = s;
			timer = 12;
			step = 0;
			break;
		case 7:
			battle = true;
			state = 7;
			pose = 0;
			hurtTimer = 0;
			clearStatus();
			break;
		case 8:
			battle = false;
			state = 0;
			pose = 0;
			selected = false;
			break;
		case 10:
			moveMode = 3;
			state = 10;
			break;
		case 11:
			flying = true;
			state = 0;
			break;
		case 12:
			flying = false;
			state = 0;
			break;
		case 13:
			isLarge = true;
			state = 0;
			break;
		default:
			state = s;
			break;
		}
		loadSheet();
	}

	private void clearStatus() {
		slowTurns = 0;
		hasteTurns = 0;
		shieldTurns = 0;
		attackBuffTurns = 0;
		defenseBuffTurns = 0;
		attackDebuffTurns = 0;
		defenseDebuffTurns = 0;
		poisonTurns = 0;
		poisonDamage = 0;
		silenceTurns = 0;
		reflectTurns = 0;
		stunTurns = 0;
		sleepTurns = 0;
		protectTurns = 0;
		weakenTurns = 0;
		armorTurns = 0;
		vulnerableTurns = 0;
		barrierTurns = 0;
		dispelTurns = 0;
		burnTurns = 0;
		confuseTurns = 0;
		paralyzeTurns = 0;
		blindTurns = 0;
		frozenTurns = 0;
		berserkTurns = 0;
		curseTurns = 0;
		chargeTurns = 0;
		sleepTimer = 0;
		sleepDuration = 0;
		confuseTimer = 0;
		confuseDuration = 0;
		silenceTimer = 0;
		silenceDuration = 0;
		poisonTimer = 0;
		poisonDuration = 0;
	}

	public void setDirection(int dir) {
		direction = (byte) dir;
	}

	/**
	 * Turns to face a unit that looks in direction dir, that is the opposite way.
	 */
	public void turnTo(byte dir) {
		switch (dir) {
		case GameCanvas.DOWN:
			direction = GameCanvas.UP;
			break;
		case GameCanvas.LEFT:
			direction = GameCanvas.RIGHT;
			break;
		case GameCanvas.UP:
			direction = GameCanvas.DOWN;
			break;
		case GameCanvas.RIGHT:
			direction = GameCanvas.LEFT;
			break;
		default:
			direction = dir;
			break;
		}
	}

	/**
	 * Takes the sheet of the current travel mode; the only caller passes 1.
	 */
	public void updateAnimation(int n) {
		prevMoveMode = moveMode;
		loadSheet();
	}

	/**
	 * The camera has scrolled one step in dir (1 up, 2 right, 3 down, 4 left): the unit moves as
	 * far on the map and keeps its screen position.
	 */
	public void advance(int dir) {
		switch (dir) {
		case 1:
			posY -= speed;
			break;
		case 2:
			posX += speed;
			break;
		case 3:
			posY += speed;
			break;
		case 4:
			posX -= speed;
			break;
		}
		animFrame++;
	}

	/**
	 * Moves one step in dir (numbered as advance) on the map and on the screen, if the frame
	 * stays inside the screen area (minX, minY)-(maxX, maxY).
	 */
	public void moveWithin(int dir, int minX, int minY, int maxX, int maxY) {
		int dx = 0;
		int dy = 0;
		switch (dir) {
		case 1:
			dy = -speed;
			break;
		case 2:
			dx = speed;
			break;
		case 3:
			dy = speed;
			break;
		case 4:
			dx = -speed;
			break;
		}
		if (screenX + dx >= minX && screenX + dx + width <= maxX && screenY + dy >= minY
				&& screenY + dy + height <= maxY) {
			screenX += dx;
			screenY += dy;
			posX += dx;
			posY += dy;
		}
		animFrame++;
	}

	/**
	 * True when the map point (x, y) lies in the unit's collision box.
	 */
	public boolean contains(int x, int y) {
		return x >= posX + boxOffsetX && x < posX + boxOffsetX + boxWidth && y >= posY + boxY
				&& y < posY + boxY + boxHeight;
	}

	/**
	 * Back to the top-left corner of a new map, standing.
	 */
	public void reset() {
		posX = 0;
		posY = 0;
		screenX = 0;
		screenY = 0;
		state = 0;
		animFrame = 0;
	}

	/**
	 * Takes the sheet again after release (GameCanvas calls it for every actor after a battle).
	 */
	public void pause() {
		loadSheet();
	}

	/**
	 * Drops the frames so that the battle can use the memory.
	 */
	public void release() {
		images = null;
	}

	/**
	 * After a battle that did not remove it, the player's own unit stands on the map again.
	 */
	public void restoreSelf(int playerId) {
		battle = false;
		state = 0;
		loadSheet();
	}

	/**
	 * After a battle that did not remove it, another unit stands on the map again.
	 */
	public void restoreOther(int playerId) {
		battle = false;
		state = 0;
		loadSheet();
	}
}
