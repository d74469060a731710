import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class GameLogic
{


	public static boolean paused = false;
	
	public static boolean musicOn = false;

	public static int screenState;
	public static Enemy[] actors;
	public static int actorCount;
	public static short[][] spawns;
	public static int shapeCount;
	public static short[][] particles;
	public static int coordCount;
	public static SpriteAnimator[] entities;
	private static int shotCooldown;
	public static int animTicks;
	private static int levelTime;
	private static int fireDelay;
	public static boolean campaignMode;
	public static int elapsedTime;
	public static int highScore;
	public static int highestLevel;
	private static boolean lastCampaignMode;
	public static short[][] crates;
	public static int crateCount;
	public static SpriteAnimator[] crateSprites;
	private static int cursorX;
	public static int perkLevel;
	public static int coins;
	public static SpriteAnimator bossEntity;
	public static int comboCount;
	public static int pathIndex;
	private static boolean levelDone;
	public static int itemCount;
	public static int hitCount;
	public static int colCount;
	public static int speedMultiplier;
	public static int speedFactor = 1;
	private static int delayTicks;
	public static int moveStep;
	private static int flashTicks;
	private static int offsetY;
	private static boolean exitRequested;
	public static boolean[] keyStates;
	public static long animTick;
	private static int bonusDecay;
	private static int lastFrameTime;
	public static int scrollX;
	public static short[][] angleTable;
	public static SpriteAnimator[] bossSprites;
	public static int scrollY;
	public static int gridWidth;
	public static int gridHeight;

	public static int maxLevelReached = 0;
	public static int cellWidth = 50;
	public static int cellHeight = 50;

	public static Graphics screenGraphics = null;
	private static int animFrame;
	private static int frameMax;
	private static int frameCol;
	private static int pressDuration;
	private static boolean isDragging;
	private static int flashFrame;
	public static Image hudImage;
	public static SpriteAnimator[] hudEntities;
	public static int creditsScreen;
	private static boolean frameReady;

	private static byte perkCount;
	private static short shakeDuration;
	private static boolean isLocked;

	private static byte[] saveBuffer;


	private static short alphaValue;
	private static int flashColor;
	private static short[][] keyTable;
	private static byte effectCount;






	// Aims at the nearest on-screen enemy inside the facing sector, otherwise along the given direction.
	private static void fireAtTarget(int offsetX, int offsetY)
	{
		if (shotCooldown < 0 && levelTime > 0 && coordCount < 26 && fireDelay < 0)
		{
			int bestIndex = -1;

			// Enemies with a squared distance of 99999 or more, about 316 units, are never picked.
			int bestDist = 99999;
			int nearby = 0;

			for (int idx = 0; idx < actorCount; ++idx)
			{
				if (actors[idx].onScreen)
				{
					int dx = actors[idx].posX - Enemy.playerX;
					int dy = actors[idx].posY - Enemy.playerY;
					// Two half-plane tests use the directionTable row for the facing. The enemy
					// must lie on the non-negative side of both to count.
					int ddx = dx - directionTable[Enemy.shieldLevel][0];
					int ddy = dy - directionTable[Enemy.shieldLevel][1];

					if (ddx * directionTable[Enemy.shieldLevel][2] + ddy * directionTable[Enemy.shieldLevel][3] >= 0)
					{
						int ex = dx - directionTable[Enemy.shieldLevel][4];
						int ey = dy - directionTable[Enemy.shieldLevel][5];

						if (ex * directionTable[Enemy.shieldLevel][6] + ey * directionTable[Enemy.shieldLevel][7] >= 0)
						{
							// The squared distance is enough because only the ordering matters.
							int dist = dx * dx + dy * dy;
							if (dist < bestDist)
							{
								bestDist = dist;
								bestIndex = idx;
							}
						}
					}
				}
			}

			int targetX;
			int targetY;

			int x1 = 0;
			int y1 = 0;
			int x2 = 0;
			int y2 = 0;
			int x3 = 0;
			int y3 = 0;

			int x4 = 0;

			int y4 = 0;
			int spreadX1;

			int spreadY1;

			int spreadX2;

			int spreadY2;

			int spreadX3;

			int spreadY3;

			int spreadX4;

			int spreadY4;

			if (bestIndex > -1)
			{
				// An enemy within 10 units on both axes falls back to the given direction, so the
				// aim never collapses to a near-zero heading.
				if (Math.abs(actors[bestIndex].posX - Enemy.playerX) < 10 && Math.abs(actors[bestIndex].posY - Enemy.playerY) < 10)
				{
					nearby = 1;
				}
				if (nearby == 0)
				{
					// Scaling by 10 extends the line past the enemy. An enemy at (+3,+4) from the
					// player gives a target at (+30,+40).
					targetX = (actors[bestIndex].posX - Enemy.playerX) * 10 + Enemy.playerX;
					targetY = (actors[bestIndex].posY - Enemy.playerY) * 10 + Enemy.playerY;
				}
				else
				{
					targetX = offsetX * 10 + Enemy.playerX;
					targetY = offsetY * 10 + Enemy.playerY;
				}

			}
			else
			{
				targetX = offsetX * 10 + Enemy.playerX;
				targetY = offsetY * 10 + Enemy.playerY;

			}

			addParticle(animTicks, targetX, targetY, Enemy.shieldLevel);
			--levelTime;

			// When screenLayouts[animTicks][5] is 1, four extra shots spread across the facing
			// direction. Axis facings use ±25 and ±12 at 100 units, and diagonals use points
			// between 50 and 100.
			if (screenLayouts[animTicks][5] == 1)
			{
				switch (Enemy.shieldLevel)
				{
					case 0:					x1 = -25;
						y1 = -100;
						x2 = 25;
						y2 = -100;
						x3 = -12;
						y3 = -100;
						x4 = 12;
						y4 = -100;
						break;
					case 1:					x1 = 50;
						y1 = -100;
						x2 = 100;
						y2 = -50;
						x3 = 75;
						y3 = -100;
						x4 = 100;
						y4 = -75;
						break;
					case 2:					x1 = 100;
						y1 = -25;
						x2 = 100;
						y2 = 25;
						x3 = 100;
						y3 = -12;
						x4 = 100;
						y4 = 12;
						break;
					case 3:					x1 = 100;
						y1 = 50;
						x2 = 50;
						y2 = 100;
						x3 = 100;
						y3 = 75;
						x4 = 75;
						y4 = 100;
						break;
					case 4:					x1 = 25;
						y1 = 100;
						x2 = -25;
						y2 = 100;
						x3 = 12;
						y3 = 100;
						x4 = -12;
						y4 = 100;
						break;
					case 5:					x1 = -50;
						y1 = 100;
						x2 = -100;
						y2 = 50;
						x3 = -75;
						y3 = 100;
						x4 = -100;
						y4 = 75;
						break;
					case 6:					x1 = -100;
						y1 = 25;
						x2 = -100;
						y2 = -25;
						x3 = -100;
						y3 = 12;
						x4 = -100;
						y4 = -12;
						break;
					case 7:					x1 = -100;
						y1 = -50;
						x2 = -50;
						y2 = -100;
						x3 = -100;
						y3 = -75;
						x4 = -75;
						y4 = -100;
						break;
				}

				// nextInt() % 10 can be negative, so the jitter is -9..9 on each axis.
				spreadX1 = x1 + GameMidlet.random.nextInt() % 10;
				spreadY1 = y1 + GameMidlet.random.nextInt() % 10;
				spreadX2 = x2 + GameMidlet.random.nextInt() % 10;
				spreadY2 = y2 + GameMidlet.random.nextInt() % 10;
				spreadX3 = x3 + GameMidlet.random.nextInt() % 10;
				spreadY3 = y3 + GameMidlet.random.nextInt() % 10;
				spreadX4 = x4 + GameMidlet.random.nextInt() % 10;
				spreadY4 = y4 + GameMidlet.random.nextInt() % 10;

				addParticle(animTicks, Enemy.playerX + spreadX1, Enemy.playerY + spreadY1, Enemy.shieldLevel);
				addParticle(animTicks, Enemy.playerX + spreadX2, Enemy.playerY + spreadY2, Enemy.shieldLevel);
				addParticle(animTicks, Enemy.playerX + spreadX3, Enemy.playerY + spreadY3, Enemy.shieldLevel);
				addParticle(animTicks, Enemy.playerX + spreadX4, Enemy.playerY + spreadY4, Enemy.shieldLevel);

			}

			if (levelTime < 0)
			{
				levelTime = 0;
			}
			if (animTicks <= 2)
			{
				SettingsStore.setFlag(SettingsStore.isUnlocked(9) ? 9 : 15, false);

			}
			else if (animTicks >= 3 && animTicks <= 5)
			{
				SettingsStore.setFlag(SettingsStore.isUnlocked(14) ? 14 : 15, false);

			}
			else if (animTicks >= 6 && animTicks <= 8)
			{
				SettingsStore.setFlag(SettingsStore.isUnlocked(12) ? 12 : 15, false);

			}
			else if (animTicks >= 9)
			{
				SettingsStore.setFlag(15, false);

			}
			// keyStates[10] halves the cooldown, and offsetY > 0 halves it again. For example, 8
			// becomes 4 and then 2.
			if (keyStates[10])
			{
				shotCooldown = screenLayouts[animTicks][1] >> 1;
			}
			else
			{
				shotCooldown = screenLayouts[animTicks][1];
			}
			if (GameLogic.offsetY > 0)
			{
				shotCooldown >>= 1;
			}
		}
	}

	private static void addParticle(int type, int targetX, int targetY, int dirCode)
	{
		// When the pool is full the particle is dropped without notice.
		if (coordCount >= particles.length)
		{
			return;
		}
		// Keeps 0..7: 0 is up (negative Y), 2 is right, 4 is down and 6 is left, with odd values
		// for the diagonals.
		int dir = dirCode & 7;
		particles[coordCount][0] = (short) type;
		particles[coordCount][1] = (short) Enemy.playerX;
		particles[coordCount][2] = (short) Enemy.playerY;
		// A target equal to the player position is pushed 10 units in the facing direction, so the
		// particle never has zero length.
		if (Enemy.playerX == targetX && Enemy.playerY == targetY)
		{
			switch (dir)
			{
				case 0:
					targetY = Enemy.playerY - 10;
					break;
				case 1:
					targetX = Enemy.playerX + 10;
					targetY = Enemy.playerY - 10;
					break;
				case 2:
					targetX = Enemy.playerX + 10;
					break;
				case 3:
					targetX = Enemy.playerX + 10;
					targetY = Enemy.playerY + 10;
					break;
				case 4:
					targetY = Enemy.playerY + 10;
					break;
				case 5:
					targetX = Enemy.playerX - 10;
					targetY = Enemy.playerY + 10;
					break;
				case 6:
					targetX = Enemy.playerX - 10;
					break;
				case 7:
					targetX = Enemy.playerX - 10;
					targetY = Enemy.playerY - 10;
					break;
			}
		}
		// Stores |dx| and |dy|, then swaps so [3] is the larger axis and [5] is 1 when Y is
		// larger. For example, dx=30 and dy=40 give [3]=40, [4]=30, [5]=1 and [8]=2*30+40=100.
		particles[coordCount][3] = (short) Math.abs(targetX - Enemy.playerX);
		particles[coordCount][4] = (short) Math.abs(targetY - Enemy.playerY);
		if (targetX - Enemy.playerX > 0)
		{
			particles[coordCount][6] = 1;
		}
		else if (targetX - Enemy.playerX < 0)
		{
			particles[coordCount][6] = -1;
		}
		else
		{
			particles[coordCount][6] = 0;
		}
		if (targetY - Enemy.playerY > 0)
		{
			particles[coordCount][7] = 1;
		}
		else if (targetY - Enemy.playerY < 0)
		{
			particles[coordCount][7] = -1;
		}
		else
		{
			particles[coordCount][7] = 0;
		}
		if (particles[coordCount][4] > particles[coordCount][3])
		{
			short tmp = particles[coordCount][3];
			particles[coordCount][3] = particles[coordCount][4];
			particles[coordCount][4] = tmp;
			particles[coordCount][5] = 1;
		}
		else
		{
			particles[coordCount][5] = 0;
		}
		int manifestValue;
		if ((manifestValue = GameMidlet.getInt(new String(GameMidlet.manifestKeyF), 0)) > 0 && Math.abs(manifestValue - GameMidlet.computeCheck()) < GameMidlet.randomInt(GameMidlet.tickMillis))
		{
			GameMidlet.setWrappedText(Config.messageX, Config.messageY, Config.messageWidth, Config.messageHeight, GameMidlet.infoLines[1], true, true);
			screenState = 25;
			creditsScreen = 25;
		}
		// The values are cast to short, so distances beyond 32767 wrap.
		particles[coordCount][8] = (short)((particles[coordCount][4] << 1) + particles[coordCount][3]);
		particles[coordCount][9] = 0;
		entities[coordCount].animation = screenLayouts[type][0];
		// Types 1, 2 and 9 and up pick one of eight per-direction animations, base through base+7.
		if (type == 1 || type == 2 || type >= 9)
		{
			entities[coordCount].animation += dir;
		}
		entities[coordCount].frame = 0;
		// coordCount is the live count, so entities must be at least as long as particles.
		++coordCount;
	}

	public static void addCrate(int x, int y, int w, int h, int sprite)
	{
		if (crateCount >= crates.length)
		{
			return;
		}
		crates[crateCount][0] = (short) sprite;
		crates[crateCount][1] = (short) x;
		crates[crateCount][2] = (short) y;
		// When both sizes are nonzero they are scaled by 5, otherwise by 7. For example, (1,1)
		// gives (5,5) and (1,0) gives (7,0).
		if (w != 0 && h != 0)
		{
			crates[crateCount][3] = (short)(w * 5);
			crates[crateCount][4] = (short)(h * 5);
		}
		else
		{
			crates[crateCount][3] = (short)(w * 7);
			crates[crateCount][4] = (short)(h * 7);
		}
		crateSprites[crateCount].animation = screenLayouts[0][0];
		++crateCount;
	}

	private static void spawnActors()
	{
		int firstNew = actorCount;

		for (int wave = 0; wave < cursorX; ++wave)
		{
			byte attempts = 0;
			int[] pos;

			int k;
			// retry a few times while the position is too close to an enemy spawned in this wave
			do
			{
				pos = computeMenuPosition();
				++attempts;
				// The empty-bodied loop stops k at the first enemy from this call that is within
				// 25 units on both axes, so k == actorCount means no clash. After five attempts
				// the last position is used anyway.
				for (k = firstNew; k < actorCount && (Math.abs(actors[k].posX - pos[0]) >= 25 || Math.abs(actors[k].posY - pos[1]) >= 25); ++k){};

			} while (k != actorCount && attempts <= 4);
			int type;
			Enemy.spawnEnemy(type = GameMidlet.randomInt(comboCount), pos[0], pos[1], perkTable[type][GameMidlet.randomInt(perkTable[type].length)], GameMidlet.randomInt(2));
			// spawnEnemy is relied on to append its enemy at actors[actorCount - 1].
			actors[actorCount - 1].label = new SpriteAnimator(151);
			actors[actorCount - 1].label.stopOnEnd = true;
		}
		// comboCount grows on odd perkLevel values only, up to 10, and it bounds the random enemy
		// type.
		if ((perkLevel + 1) % 2 == 0 && comboCount < 10)
		{
			++comboCount;
		}
		// Adds two until cellHeight is reached, so an odd gap overshoots by one.
		if (cursorX < cellHeight)
		{
			cursorX += 2;
		}
	}

    private static void resetGame() {
        GameMidlet.keyCode = 0;
        GameMidlet.inputFlags = 0;
        Enemy.shieldLevel = 0;
        Enemy.health = 100;
        Enemy.deadSprite = null;
		Enemy.stunTimer = 0;
        Enemy.bonusLevel = 0;
        actorCount = 0;
        crateCount = 0;
        coordCount = 0;
        fireDelay = -2;
        alphaValue = 0;
        hitCount = 0;
        itemCount = 0;
        // spawns needs at least cellWidth rows.
        for (int i = 0; i < cellWidth; i++) {
            spawns[i][2] = -9999;
        }
        for (int i = 0; i < 28; ++i)
        {
            keyStates[i] = false;
        }
        delayTicks = -1;
        colCount = -1;

        speedFactor = 1;
        speedMultiplier = 1;
        offsetY = 0;
        moveStep = 0;
        flashTicks = 0;

        shakeDuration = 0;
        bonusDecay = 11;
        lastFrameTime = 0;
        scrollX = 0;

        for (int i = 0; i < 20; ++i)
        {
            bossSprites[i].active = false;
        }
        scrollY = 0;
        pressDuration = 0;
        elapsedTime = 0;
        flashFrame = 0;
        frameReady = false;
        isLocked = false;
        isDragging = false;
        levelDone = false;
        exitRequested = false;
        saveBuffer = null;
        perkCount = 0;
        flashColor = 16711680;
        keyTable = new short[][]{{-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}};
        effectCount = 0;
    }

    private static void showPerkMenu() {
        int count = 0;
        byte[] perks;

        // The cached choices are shown again on every reopen until resetGame clears saveBuffer.
        if (saveBuffer != null) {
            count = (perks = saveBuffer).length;
        } else {
            perks = new byte[28];

			for (int i = 0; i < 28; ++i)
			{
				// Skips perks already taken and perks whose prerequisite is missing: 13 needs 12,
				// 20 needs 8 and 27 needs 26. Outside campaign mode, 22 also needs 19, 3 needs 17
				// and 14 needs 11.
				if (keyStates[i] || (i == 13 && !keyStates[12]) || (i == 20 && !keyStates[8]) || (i == 27 && !keyStates[26])
						|| (!campaignMode && i == 22 && !keyStates[19])
						|| (!campaignMode && i == 3 && !keyStates[17])
						|| (!campaignMode && i == 14 && !keyStates[11]))
				{
					continue;
				}
				perks[count] = (byte)i;
				++count;
			}

            // Makes count random pair swaps to mix the order before at most four perks are kept.
            for (int i = 0; i < count; i++) {
                int a1 = GameMidlet.randomInt(count);
                int a2 = GameMidlet.randomInt(count);
                byte tmp = perks[a1];
                perks[a1] = perks[a2];
                perks[a2] = tmp;
            }
            if (count > 4) {
                count = 4;
            }
            saveBuffer = new byte[count];
            System.arraycopy(perks, 0, saveBuffer, 0, count);
        }

        String[] labels = new String[count];
        int[] ids = new int[count];

        for (int i = 0; i < count; ++i) {
            byte id = perks[i];
            labels[i] = GameMidlet.getString(new StringBuffer().append("perk").append(id).toString());
            ids[i] = id;
        }

        GameMidlet.setMenu(labels, Config.menuSpacing, Screen.width >> 1, Config.perkMenuTop, Config.perkMenuWidth, Config.perkMenuHeight, true);


        GameMidlet.setItemValues(ids);
        GameMidlet.setWrappedText(Config.descX, Config.descY, Config.descWidth, Config.descHeight, GameMidlet.getString(new StringBuffer().append("dperk").append(GameMidlet.getItemValue(0)).toString()), false, true);
    }

	public static void queueEntry(int x, int y, int sprite)
	{
		// Acts as a ring of 20 entries, overwriting the oldest when full.
		angleTable[scrollY][0] = (short) x;
		angleTable[scrollY][1] = (short) y;
		bossSprites[scrollY].animation = sprite;
		bossSprites[scrollY].frame = 0;
		bossSprites[scrollY].active = true;
		scrollY++;
		scrollY %= 20;
	}

	private static void showEpisodeMenu()
	{
		String[] labels = new String[gridWidth];
		for (int i = 0; i < gridWidth; ++i)
		{
			labels[i] = new StringBuffer().append(GameMidlet.getString("episode")).append(" ").append(i + 1).toString();
		}

		int total;
		int offset;
		// Centres the list vertically, or starts at the top when it is taller than the menu. For
		// example, menuHeight 200 and total 120 give an offset of 40.
		if ((total = labels.length * (GameMidlet.getFontHeight(0) + Config.menuSpacing)) > Config.menuHeight)
		{
			offset = 0;
		}
		else
		{
			offset = Config.menuHeight - total >> 1;
		}
		GameMidlet.setMenu(labels, Config.menuSpacing, Screen.width >> 1, Config.menuTop + offset, Config.menuWidth, Config.menuHeight, true);
		int selected = gridWidth - 1;
		// Entries are locked unless both touchScreen and musicOn are true.
		if (!Screen.touchScreen || !musicOn)
		{
			// Episode i stays enabled only while i <= maxLevelReached / gridHeight, and episode 0
			// never locks. The cursor goes to the entry just before the first locked one, or stays
			// on the last entry.
			for (int i = 1; i < gridWidth; ++i)
			{
				if (i <= maxLevelReached / gridHeight)
				{
					continue;
				}
				if (selected == gridWidth - 1)
				{
					selected = i - 1;
				}
				GameMidlet.setItemEnabled(i, false);
			}
		}
		GameMidlet.selectItem(selected);
	}

	private static void showLevelMenu(int index)
	{
		int base;
		// Clamps to the last level. base is the first level of the episode, so gridHeight 5 and
		// index 12 give base 10.
		if (index >= gridWidth * gridHeight)
		{
			index = gridWidth * gridHeight - 1;

		}
		base = index / gridHeight * gridHeight;
		String[] labels = new String[gridHeight];
		int[] ids = new int[gridHeight];
		for (int i = 0; i < gridHeight; ++i)
		{
			labels[i] = new StringBuffer().append(GameMidlet.getString("level")).append(" ").append(i + 1).toString();
			ids[i] = base + i;
		}

		int total;
		int offset;
		if ((total = labels.length * (GameMidlet.getFontHeight(0) + Config.menuSpacing)) > Config.menuHeight)
		{
			offset = 0;
		}
		else
		{
			offset = Config.menuHeight - total >> 1;
		}
		GameMidlet.setMenu(labels, Config.menuSpacing, Screen.width >> 1, Config.menuTop + offset, Config.menuWidth, Config.menuHeight, true);
		GameMidlet.setItemValues(ids);
		int selected = gridHeight - 1;
		if (!Screen.touchScreen || !musicOn)
		{
			for (int i = 0; i < gridHeight; ++i)
			{
				if (base + i <= maxLevelReached)
				{
					continue;
				}
				if (selected == gridHeight - 1)
				{
					selected = i - 1;
				}
				GameMidlet.setItemEnabled(i, false);
			}
		}
		GameMidlet.selectItem(selected);
	}

	private static void spawnRing()
	{
		GameMidlet.inputFlags &= ~0x2000;
		SettingsStore.setFlag(3, false);
		// keyStates[9] and offsetY > 0 each halve the delay, the same way shotCooldown is reduced.
		if (keyStates[9])
		{
			fireDelay = screenLayouts[animTicks][2] >> 1;
		}
		else
		{
			fireDelay = screenLayouts[animTicks][2];
		}
		if (offsetY > 0)
		{
			fireDelay >>= 1;
		}
		int value;
		if ((value = GameMidlet.getInt(new String(GameMidlet.manifestKeyC), 0)) > 0 && Math.abs(value - GameMidlet.computeCheck()) < GameMidlet.randomInt(GameMidlet.tickMillis << 3))
		{
			GameMidlet.setWrappedText(Config.messageX, Config.messageY, Config.messageWidth, Config.messageHeight, GameMidlet.infoLines[1], true, true);
			screenState = 26;
			creditsScreen = 26;
		}
		// Adds four type-3 particles 100 units away along the four axes, each with its matching
		// direction code.
		if (keyStates[1])
		{
			addParticle(3, Enemy.playerX, Enemy.playerY - 100, 0);
			addParticle(3, Enemy.playerX + 100, Enemy.playerY, 2);
			addParticle(3, Enemy.playerX, Enemy.playerY + 100, 4);
			addParticle(3, Enemy.playerX - 100, Enemy.playerY, 6);
		}
	}

	// Draws a tile wrapped around the screen, splitting it where it crosses the right or bottom edge.
	private static void drawTiled(int x, int y, int w, int h, int tileX, int tileY)
	{
		if (screenGraphics == null)
		{
			return;
		}

		int startX;
		// Java's % keeps the sign of the dividend, so a negative x is shifted into 0..width-1. For
		// example, x=-30 with width 240 gives 210.
		if ((startX = x % Screen.width) < 0)
		{
			startX += Screen.width;
		}

		int startY;
		if ((startY = y % Screen.height) < 0)
		{
			startY += Screen.height;
		}

		int overflowX = startX + w - Screen.width;
		int overflowY = startY + h - Screen.height;

		// A piece crossing the right edge is split in two. The overflow is drawn at Screen.width,
		// which the next call wraps to 0, and its tileX is moved left by the part already drawn so
		// the image continues. Each piece then fits, which ends the recursion.
		if (overflowX > 0)
		{
			drawTiled(startX, startY, w - overflowX, h, tileX, tileY);
			drawTiled(Screen.width, startY, overflowX, h, tileX - (w - overflowX), tileY);
			return;
		}
		if (overflowY > 0)
		{
			drawTiled(startX, startY, w, h - overflowY, tileX, tileY);
			drawTiled(startX, Screen.height, w, overflowY, tileX, tileY - (h - overflowY));
			return;
		}

		screenGraphics.setClip(startX, startY, w, h);
		SpriteAnimator.draw(screenGraphics, startX + tileX, startY + tileY, animFrame, frameMax, 20, frameCol);
		// Overlay frame 0 is drawn for animFrame 0-3, 12-15, 48-51 and 72-75, and frame 1 for any
		// other value below 112.
		if (animFrame < 112)
		{
			if (animFrame >= 112 || (animFrame < 0 || animFrame > 3) && (animFrame < 12 || animFrame > 15) && (animFrame < 48 || animFrame > 51) && (animFrame < 72 || animFrame > 75) && (animFrame < 48 || animFrame > 51))
			{
				SpriteAnimator.draw(screenGraphics, startX + tileX, startY + tileY, 121, 1, 20, 0);
				return;
			}
			SpriteAnimator.draw(screenGraphics, startX + tileX, startY + tileY, 121, 0, 20, 0);
		}
	}

	private static void drawHighscores(Graphics graphics)
	{
		String title = GameMidlet.getString("highscores");
		graphics.setColor(3303460);
		graphics.fillRect(0, 0, Screen.width, Screen.height);
		drawDialog(graphics, 0, 0, Screen.width, Screen.height + SpriteAnimator.getFrameHeight(158, 3, 0) + 6, false, GameMidlet.getTextWidth(0, title));
		GameMidlet.drawText(0, graphics, title, Screen.width >> 1, 0 + (GameMidlet.getFontHeight(0) + 4 >> 1), 65);
		int y = 0 + (GameMidlet.getFontHeight(0) + 4) + SpriteAnimator.getFrameHeight(158, 0, 0) + Config.headerSpacing;
		if (lastCampaignMode)
		{
			GameMidlet.drawText(0, graphics, GameMidlet.getString("quest"), Screen.width >> 1, y, 17);
		}
		else
		{
			GameMidlet.drawText(0, graphics, GameMidlet.getString("waves"), Screen.width >> 1, y, 17);
		}
	}

	private static void updateHighScore()
	{
		// Only a strictly higher value is recorded, against highScore in campaign mode and
		// highestLevel otherwise.
		if (campaignMode)
		{
			if (elapsedTime > highScore)
			{
				GameMidlet.insertScore(highScore = elapsedTime, campaignMode);
			}
		}
		else if (elapsedTime > highestLevel)
		{
			GameMidlet.insertScore(highestLevel = elapsedTime, campaignMode);
		}
	}

}
