/*
 * Runs one stage of a tile-based platform game: it loads sprite sets, reads a stage's entity list
 * from a resource, and then updates, collides and draws those entities each frame. Each entity
 * lives in one slot of a set of parallel arrays, and the slots are grouped: 0 is the player, 1 the
 * alarm, 2 the bullet, items start at 3, creatures at 23, pickups at 33 and effects at 57, and
 * each group is filled from its base by a running counter. The constructor loads the sprites, and
 * loadLevel then spawns a stage; after that the caller runs tick to update and render to draw. Map
 * queries and edits go through ScrollingMap, while score, stage, keys and held items are read and
 * written as GameCanvas statics.
 */
import java.io.InputStream;

public final class GameLevel {
	/* Level resources */
	GameCanvas game;
	/**
	 * One entry per stage, indexed by GameCanvas.stage - 1, so stage must lie in 1 to 10; a true
	 * entry makes the switch kind (sprites[9]) use alternateSprite instead of defaultSprite.
	 */
	boolean[] stageFlags = {false, false, false, false, false, false, false, false, false, false};
	
	/**
	 * render points sprites[0] at one of these four sets on each draw, depending on the player's
	 * state and step, so sprites[0] does not stay fixed to playerSprite.
	 */
	SpriteFrames playerSprite, altPlayerSprite, attackSprite, specialSprite;
	/**
	 * digitSprite draws the alarm's marks; timerSprite is drawn inside a clip on the alarm and
	 * raised by frameTicks.
	 */
	SpriteFrames digitSprite, timerSprite;
	/**
	 * Swapped into sprites[9], the switch kind, by loadLevel and by render according to
	 * stageFlags.
	 */
	SpriteFrames alternateSprite, defaultSprite;
	/**
	 * Drawn over each gate inside its own clip and moved up by that gate's stateTimer.
	 */
	SpriteFrames dripSprite;
	/**
	 * Alarm countdown height: it grows by one per tick once the alarm is armed and is reset by
	 * resetCounters.
	 */
	short frameTicks;
	
	/**
	 * Indexed by entity kind, not by slot, so the sprite of slot i is sprites[kinds[i]];
	 * loadSprites fills kinds 0 to 11 and 13, and render draws kind 12 with sprites[1].
	 */
	SpriteFrames[] sprites = new SpriteFrames[80];
	/**
	 * World pixel positions; render subtracts ScrollingMap.scrollX and scrollY to draw them. Slots
	 * 78 and 79, used by updateSpawns, hold screen positions instead.
	 */
	int[] xPos = new int[80];
	int[] yPos = new int[80];
	/**
	 * Signed bytes. xSpeed is in whole pixels per tick; ySpeed is in eighths of a pixel and is
	 * applied as ySpeed >> 3, so 32 moves 4 px and -48 moves -6 px. For a dying creature, ySpeed
	 * instead counts how far its sprite has sunk.
	 */
	byte[] xSpeed = new byte[80], ySpeed = new byte[80];
	/**
	 * Kinds are 0 player, 1 alarm, 2 score pickup, 3 to 7 tool pickups, 8 pushable block, 9
	 * switch, 10 gate, 11 and 12 effects and 13 creature.
	 */
	int[] kinds = new int[80];
	/**
	 * render sets this from whether the entity's box meets the view; firing and hits set it for
	 * the bullet. Sounds play only for visible entities, and contact with the alarm, pickups and
	 * creatures counts only visible ones.
	 */
	boolean[] visible = new boolean[80];
	/**
	 * facing is 0 for left and 1 for right, except on gates, where loadLevel stores the gate's id.
	 * The meaning of state and stateTimer depends on the kind: stateTimer also holds a switch's id
	 * and a gate's opened height in pixels.
	 */
	byte[]  facing = new byte[80],
			frame = new byte[80],
			state = new byte[80],
			stateTimer = new byte[80];
	
	/**
	 * Number of slots in use in each group, counted from that group's base slot. They are static,
	 * so every instance shares them; loops stop at base + count, and copyEntity lowers them.
	 */
	static int itemCount = 0, creatureCount = 0, pickupCount = 0, effectCount = 0;
	/**
	 * Cooldown for updateSpawns: it drops on every call and is set to 5 whenever a walker is
	 * placed, so no second walker starts within five calls of the last one.
	 */
	short spawnTimer;
	/**
	 * Counts ticks; creatures act only when it is even, so they step 4 px every second tick.
	 */
	int frameCounter = 0;
	
	/**
	 * Sprites load once here, and loadLevel must then be called to place a stage's entities.
	 */
	public GameLevel(GameCanvas instance) {
		game = instance;
		loadSprites();
	}
	
	/**
	 * Reads stage GameCanvas.stage from the /lo resource, which starts with one 2-byte
	 * little-endian offset per stage. For stage 3 the code skips (3 - 1) << 1 = 4 bytes, because
	 * the shift binds looser than the subtraction. The offset is then read and skipped from the
	 * current position. That reaches a 16-bit entity count, followed by one record per entity: a
	 * type byte, x, a parameter for types 9 and 10 only, and y, each value 2 bytes with the low
	 * byte first.
	 */
	public final void loadLevel() {
		short x, y, param, count;
		byte type;
		int slot;
		
		// The counters restart at each group's base, so the new stage's entities overwrite the
		// previous stage's slots. Values past the new counts stay in the arrays, but no loop
		// bounded by the counts reaches them.
		resetCounters();
		/* Open resources to read specified stage */
		InputStream current = getClass().getResourceAsStream("/lo");
		
		try {
			/* Skip to the offset entry of the specified stage */
			current.skip(GameCanvas.stage - 1 << 1);
			/* Skip to the stage data */
			current.skip((short) (current.read() + (current.read() << 8)));
			/* Get stages entity count */
			count = (short) (current.read() | (current.read() << 8));
			// count is a signed short, so a stored value of 32768 or more reads as negative and
			// spawns nothing.
			for(int i = 0; i < count; i++) {
				// Reset for every record, so entities without a parameter get stateTimer 0.
				param = 0;
				/* Read entity type, X position, optional parameter and Y position */
				type = (byte) current.read();
				// The low byte comes first: bytes 0x28 then 0x01 give 0x0128 = 296.
				x = (short) (current.read() | (current.read() << 8));
				
				// Only switches (9) and gates (10) carry the 2-byte parameter, so their records
				// are 7 bytes long and all others 5 bytes.
				if(type == 9 | type == 10)
					param = (short) (current.read() | (current.read() << 8));
				
				y = (short) (current.read() | (current.read() << 8));
					
				/* Create level entities */
				slot = spawnEntity(type, x, y);
				// A switch keeps its id here, and updateEntities compares it with each item's
				// facing; the cast keeps only the low 8 bits.
				stateTimer[slot] = (byte) param;
				
				// A gate moves its id into facing so the switch comparison can find it. This frees
				// stateTimer to track how many pixels the gate has opened, starting closed at 0.
				if(type == 10) {
					facing[slot] = (byte) param;
					stateTimer[slot] = 0;
				}
			}
			
			// The flag for this stage chooses between the two switch sprite sets; render repeats
			// this choice each time it draws a switch.
			if(stageFlags[GameCanvas.stage - 1])
				sprites[9] = alternateSprite;
			else
				sprites[9] = defaultSprite;
			current.close();
		} catch(Exception e) {
			// Any exception ends loading, and the entities spawned before the failure stay in
			// place.
			return;
		}
	}
	
	/**
	 * Each SpriteFrames constructor consumes its own data from the stream, so the calls must
	 * follow the stored order exactly. /p holds the four player sets. /o holds the digit and timer
	 * sets, kinds 1 to 8, the two switch sets, kind 10, the drip, kind 11 and kind 13. Both
	 * resources begin with a 2-byte little-endian count of bytes to skip before the first set.
	 */
	private void loadSprites() {
		/* Loads all level sprites */
		InputStream current;
		
		try {
			current=getClass().getResourceAsStream("/p");
			current.skip(current.read() + (current.read() << 8));
			playerSprite = new SpriteFrames(current);
			altPlayerSprite = new SpriteFrames(current);
			attackSprite = new SpriteFrames(current);
			specialSprite = new SpriteFrames(current);
			// sprites[0] starts as playerSprite; render reassigns it on every draw.
			sprites[0] = playerSprite;
			current.close();
			
			current = getClass().getResourceAsStream("/o");
			
			current.skip(current.read() + (current.read() << 8));
			digitSprite = new SpriteFrames(current);
			timerSprite = new SpriteFrames(current);
			
			for(int i = 1; i < 9; i++)
				sprites[i] = new SpriteFrames(current);
			
			alternateSprite = new SpriteFrames(current);
			defaultSprite = new SpriteFrames(current);
			
			sprites[10] = new SpriteFrames(current);
			dripSprite = new SpriteFrames(current);
			
			sprites[11] = new SpriteFrames(current);
			
			sprites[13] = new SpriteFrames(current);
			
			current.close();
			
			// System.gc only suggests a collection, and the VM may ignore it.
			System.gc();
		} catch(Exception e) {
			// On an exception loading stops, and the sets after the failing one are not assigned.
			return;
		}
	}
	
	/**
	 * Places an entity of the given kind at world pixel (x, y) and returns its slot. The if chain
	 * picks a group base, kind-specific setup runs, and then the base plus the group's running
	 * counter becomes the slot; the player and the alarm use fixed slots 0 and 1. For the player
	 * it also centres the view: x >> 3 is the 8-px tile column, and subtracting 8 columns and 7
	 * rows puts the player mid-view on a 16 by 14 tile screen. The level data must keep items in 3
	 * to 22, creatures in 23 to 32 and pickups in 33 to 56.
	 */
	private int spawnEntity(int kind, int x, int y) {
		/* Convert entity type into array index */
		byte slot = 0;
		// A kind below 1 gives slot 0; a kind of 14 or more matches no branch and also keeps 0.
		if(kind < 1) //Player -> index 0
			slot = 0;
		else if(kind < 2) //Alarm -> index 1
			slot = 1;
		else if(kind < 8) //Pickups -> index 33
			slot = 33;
		else if(kind < 11) //Items -> index 3
			slot = 3;
		else if(kind < 13) //Effects -> index 57
			slot = 57;
		else if(kind < 14) //Creatures -> index 23
			slot = 23;
		
		// Becomes the entity's initial state; it stays 0 unless a case below sets it.
		byte type = 0;
		/* Do some additional work depending on entity type */
		switch(kind) {
			// score counts the score pickups still to collect, and symbolTotal counts how many
			// were placed. The pickup's state is 1 to 8: nextInt() % 8 lies in -7 to 7, abs gives
			// 0 to 7, and 1 is added, so -5 gives 6.
			case 2: //Score pickup
				GameCanvas.score++;
				GameCanvas.symbolTotal++;
				type = (byte) (1 + (Math.abs(GameCanvas.random.nextInt() % 8)));
				break;
				
			// Marks the map cell at the block's lower half with value 7. The player's side probes
			// start a push on tile type 7, and a switch counts as pressed when it finds 7 above
			// it.
			case 8: //Pushable block
				ScrollingMap.setTileFlags(x, y + 8, 0x7);
				break;
		}
	
		/* Use the group's base index plus its running count as slot */
		switch(slot) {
			case 0: //Player
				slot = 0;
				break;
				
			case 1: //Alarm
				slot = 1;
				break;
				
			// Creatures start walking in a random direction: state 4 (left) when nextInt() % 2 is
			// 0, otherwise 3 (right). The remainder can be -1, 0 or 1, so both directions occur.
			case 23: { //Creatures
				slot += creatureCount++;
				
				if(GameCanvas.random.nextInt() % 2 == 0)
					type = 4;
				else
					type = 3;
				break;
			}
			
			case 3: //Items
				slot += itemCount++;
				break;
				
			case 33: //Pickups
				slot += pickupCount++;
				break;
				
			case 57: //Effects
				slot += effectCount++;
				break;
		}
		
		// facing and stateTimer are not written here; loadLevel sets stateTimer right after the
		// call.
		xPos[slot] = x;
		yPos[slot] = y;
		
		ySpeed[slot] = xSpeed[slot] = 0;
		kinds[slot] = kind;
		frame[slot] = 0;
		state[slot] = type;
		// New entities start visible, and render recomputes visibility from the view on each draw.
		visible[slot] = true;
		
		/* Set player position to current view */
		if(kind == 0)
			GameCanvas.board.setViewPosition((x >> 3) - 8, (y >> 3) - 7);
		/* Sort items */
		if(slot == 3)
			sortEntities();
		/* Flag the tiles below the gate */
		if(kind == 10) {
			// Flags four map cells with value 1 at x + 3 and y + 37, 29, 21 and 13, one per 8-px
			// row below the gate's origin. The gate's update later clears or restores cells
			// according to its stateTimer.
			for(int i = 4; i > 0; i--)
				ScrollingMap.setTileFlag(x + 3, y + 5 + (i * 8), 1);
		}
		
		return slot;
	}
	
	/**
	 * Removes slot offset by copying the last used slot of its group into it and lowering that
	 * group's counter, which keeps the group packed. For example, with 4 creatures, removing slot
	 * 24 copies slot 26 into 24 and leaves 3. Callers remove while looping, so the entity moved
	 * into slot i is not checked again until the next tick.
	 */
	private void copyEntity(int offset) {
		/* Removes an entity by moving the last one of its group into its slot */
		int start = 0;
		
		// Slot 0 copies onto itself and changes no counter.
		if(offset == 0)
			start = 0;
		else if(offset < 23)
			start = --itemCount + 3;
		else if(offset >= 23 & offset < 33)
			start = --creatureCount + 23;
		else
			start = --pickupCount + 33;
		
		xPos[offset] = xPos[start];
		yPos[offset] = yPos[start];
		xSpeed[offset] = xSpeed[start];
		ySpeed[offset] = ySpeed[start];
		
		kinds[offset] = kinds[start];
		frame[offset] = frame[start];
		state[offset] = state[start];
	}
	
	/**
	 * Clears the group counters before loadLevel spawns a stage; resetting frameTicks restarts the
	 * alarm animation.
	 */
	private void resetCounters() {
		itemCount = creatureCount = pickupCount = effectCount = 0;
		frameTicks = 0;
	}
	
	/**
	 * Bubble sort of item slots 3 to 3 + itemCount - 1, moving all ten per-slot fields together,
	 * with itemCount passes of itemCount - 1 comparisons. A pair swaps when the first item's y is
	 * smaller than the next one's, so items lower in the world come first and render draws them
	 * first. A pair also swaps when the next item is a gate, which pulls gates toward slot 3.
	 * Slots change here, so no code may keep an item's slot across a sort; switches and gates
	 * match by id instead.
	 */
	private void sortEntities() {
		for(int kc = 0; kc < itemCount; kc++) {
			for(int ec = 0; ec < itemCount - 1; ec++) {
				
				// Items at y 10 and 30 in slots 3 and 4 swap, leaving y 30 in slot 3.
				if(yPos[3 + ec] < yPos[3 + ec + 1] | kinds[3 + ec + 1] == 10) {
					int nextX = xPos[3 + ec + 1];
					int nextY = yPos[3 + ec + 1];
					byte nextXSpeed = xSpeed[3 + ec + 1];
					byte nextYSpeed = ySpeed[3 + ec + 1];
					boolean nextVisible = visible[3 + ec + 1];
					byte nextFacing = facing [3 + ec + 1];
					byte nextFrame = frame[3 + ec + 1];
					int nextKind = kinds[3 + ec + 1];
					byte nextState = state[3 + ec + 1];
					byte nextTimer = stateTimer[3 + ec + 1];
					
					xPos[3 + ec + 1] = xPos[3 + ec];
					yPos[3 + ec + 1] = yPos[3 + ec];
					xSpeed[3 + ec + 1] = xSpeed[3 + ec];
					ySpeed[3 + ec + 1] = ySpeed[3 + ec];
					visible[3 + ec + 1] = visible[3 + ec];
					facing[3 + ec + 1] = facing[3 + ec];
					frame[3 + ec + 1] = frame[3 + ec];
					kinds[3 + ec + 1] = kinds[3 + ec];
					state[3 + ec + 1] = state[3 + ec];
					stateTimer[3 + ec + 1] = stateTimer[3 + ec];
					
					xPos[3 + ec] = nextX;
					yPos[3 + ec] = nextY;
					xSpeed[3 + ec] = nextXSpeed;
					ySpeed[3 + ec] = nextYSpeed;
					visible[3 + ec] = nextVisible;
					facing[3 + ec] = nextFacing;
					frame[3 + ec] = nextFrame;
					kinds[3 + ec] = nextKind;
					state[3 + ec] = nextState;
					stateTimer[3 + ec] = nextTimer;
				}
			}
		}
	}
	
	/**
	 * The player updates first, and the rest update only while GameCanvas.state is 0. When the
	 * player's update moves the game to another state or resets the stage, the other entities skip
	 * this tick.
	 */
	public final void tick() {
		frameCounter++;
		updatePlayer();
		
		if(GameCanvas.state != 0)
			return;
		
		updateEntities();
	}
	
	/**
	 * Advances the alarm's countdown display, then the bullet, creatures and items, each group in
	 * slot order. Item movement sets resort.
	 */
	private void updateEntities() {
		/* Update alarm animation */
		if(state[1] == 1 & frameTicks <= (timerSprite.height - 4)) {
			frameTicks++;
			if(visible[1])
				game.soundPlayer.playSound(0, 1);
		}
		
		/* Update bullet status */
		if(visible[2]) {
			// The bullet travels 8 px per tick, leftward when facing is 0; stateTimer drives its
			// spin in render.
			xPos[2] += 8 * (facing[2] == 0 ? -1: 1);
			stateTimer[2]++;
			game.soundPlayer.playSound(9, 1);
			
			/* Hit creatures */
			for(int i = 23; i < 23 + creatureCount; i++) {
				if(overlaps(2, i)) {
					visible[2] = false;
					state[i] = 6;
					stateTimer[i] = 0;
					game.soundPlayer.playSound(11, 1);
				}
			}
			// Any nonzero tile at the point (x + 5, y + 5) stops the bullet.
			if(ScrollingMap.getTileType(xPos[2] + 5, yPos[2] + 5) != 0) {
				visible[2] = false;
				game.soundPlayer.playSound(8, 1);
			}
		}
		
		/* Update creatures */
		for(int i = 23; i < 23 + creatureCount; i++) {
			/* Turn around at ledges and walls */
			switch(state[i]) {
				case 3: //Moving right
					// A creature walking right turns when the cell just past its right edge below
					// its feet is empty, a ledge, or when the cell just above foot level there is
					// not empty, a wall.
					if(ScrollingMap.getTileType(xPos[i] + sprites[kinds[i]].width + 1, yPos[i] + sprites[kinds[i]].height + 1) == 0 |
					   ScrollingMap.getTileType(xPos[i] + sprites[kinds[i]].width + 1, yPos[i] + sprites[kinds[i]].height - 1) != 0)
						state[i] = 4;
					break;
				
				case 4: //Moving left
					// The same test, applied to the cells just left of the creature.
					if(ScrollingMap.getTileType(xPos[i] - 1, yPos[i] + sprites[kinds[i]].height + 1) == 0 |
					   ScrollingMap.getTileType(xPos[i] - 1, yPos[i] + sprites[kinds[i]].height - 1) != 0)
						state[i] = 3;
					break;
			}
			
			switch(state[i]) {
				case 3: //Moving right
					// Speed and animation change only on even ticks; stateTimer cycles 1, 2, 3, 0
					// and the frame follows it. Only kind 13 walks here.
					if((frameCounter & 0x1) == 0) {
						switch(kinds[i]) {
							case 13:
								xSpeed[i] = 4;
								facing[i] = 1;
								stateTimer[i]++;
								if(stateTimer[i] == 4)
									stateTimer[i] = 0;
								frame[i] = (byte) (0 + (stateTimer[i]));
								break;
						}
					}
					break;
					
				case 4: //Moving left
					if((frameCounter & 0x1) == 0) {
						switch(kinds[i]) {
							case 13:
								xSpeed[i] = -4;
								facing[i] = 0;
								stateTimer[i]++;
								if(stateTimer[i] == 4)
									stateTimer[i] = 0;
								frame[i] = (byte) (0 + (stateTimer[i]));
								break;
						}
					}
					break;
							
				// Dying runs frames 4, 5, 6 and 7, then stateTimer drops back to 2 so that frames
				// 6 and 7 repeat. Each drop also raises ySpeed, which render uses to sink the
				// sprite through a clip. The creature is removed once the check sees ySpeed above
				// 20, on the 22nd drop, about 46 ticks after the hit.
				case 6: //Dying
					xSpeed[i] = 0;
					frame[i] = (byte) (4 + (stateTimer[i]++));
					if(stateTimer[i] == 4) {
						stateTimer[i] = 2;
						if(ySpeed[i]++ > 20)
							copyEntity(i);
					}
					break;
			}
			
			// Moves kind 13 by xSpeed every second tick, so 4 px per 2 ticks.
			if((frameCounter & 0x1) == 0) {
				switch(kinds[i]) {
					case 13:
						xPos[i] += xSpeed[i];
						break;
				}
			}
		}
		
		/* Update items */
		boolean resort = false;
		for(int i = 3; i < 3 + itemCount; i++) {
			switch(kinds[i]) {
				case 8: //Pushable block
					switch(state[i]) {
						case 1:
							// A falling block gains 8 per tick up to 32, which caps its fall at 4
							// px per tick after the >> 3 below.
							ySpeed[i] += 8;
							if(ySpeed[i] > 32)
								ySpeed[i] = 32;
							break;
							
						case 2: //Being pushed
							// A push begins by checking the cell beside the block's bottom row in
							// the push direction (side 9 for left, 10 for right). If that cell is
							// occupied, the block stays put, and the player goes back to standing
							// at frame 10, moved 2 px back from the block. These breaks leave only
							// the state switch, so the falling checks below still run.
							if(stateTimer[i] == 0) {
								if(!((facing[i] == 0 & probeTile(i, (byte) 9) == 0) | 
								     (facing[i] == 1 & probeTile(i, (byte) 10) == 0))) {
									/* Blocked: stop moving */
									state[i] = 0;
									state[0] = 0x2;
									xPos[0] += facing[0] == 0? 0x2: -2;
									frame[0] = 10;
									stateTimer[i] = 0;
									break;
								} else {
									/* Clear tile flags at the old position */
									ScrollingMap.setTileFlags(xPos[i], yPos[i] + 8, 0);
								}
							}
							
							// After 8 moves of 2 px (stateTimer 0 to 7), the block has travelled
							// 16 px, the same distance as the player's pushing state, and the cell
							// at its new spot is flagged again.
							if(stateTimer[i] > 7) {
								/* Flag tile at the new position */
								ScrollingMap.setTileFlags(xPos[i], yPos[i] + 8, 0x7);
								/* Stop moving */
								state[i] = 0;
								state[0] = 0x2;
								frame[0] = 10;
								stateTimer[i] = 0;
								break;
							}
							
							/* Update position and increase counter */
							xPos[i] += facing[i] == 0? -2: 2;
							game.soundPlayer.playSound(2, 1);
							
							stateTimer[i]++;
							// Moving an item may change the drawing order, so a sort is requested
							// for after the loop.
							resort = true;
							break;
					}
					
					boolean land = false;
					// ySpeed is applied in eighths, so 24 moves 3 px.
					yPos[i] += ySpeed[i] >> 3;
					byte oldYSpeed = ySpeed[i];
					if(ySpeed[i] > 0)
						resort = true;
					// A block with no ground under either bottom corner unflags its cell and
					// starts falling, which can also cut a push short. On the first tick with
					// ground again it lands, with sound and vibration only when on screen.
					if(ySpeed[i] >= 0) {
						/* Check for landing/collision */
						if(probeTile(i, (byte) 3) == 0 & probeTile(i, (byte) 7) == 0) {
							ScrollingMap.setTileFlags(xPos[i], yPos[i] + 8, 0);
							state[i] = 1;
						} else {
							if(state[i] == 1) {
								land = true;
								state[i] = 0;
								ySpeed[i] = 0;
								
								if(visible[i]) {
									game.soundPlayer.playSound(3, 1);
									SoundPlayer.vibrate(100, 200L);
								}
							}
						}
					}
					
					if(land & oldYSpeed >= 0) {
						/* Snap to tile grid */
						yPos[i] -= (yPos[i] + sprites[kinds[i]].height) % 8;
						ScrollingMap.setTileFlags(xPos[i], yPos[i] + 8, 0x7);
					}
					break;
					
				case 9: //Switch
					// Every item whose facing equals this switch's id follows it. The switch is
					// pressed when tile type 7 lies above either of its top corners, which sets
					// the linked item to opening (state 5); otherwise the item is set to closing
					// (state 0).
					for(int gate = 3; gate < 3 + itemCount; gate++) {
						if(stateTimer[i] == facing[gate]) {
							if(ScrollingMap.getTileType(xPos[i] + 2, yPos[i] - 1) != 7 &&
									ScrollingMap.getTileType(xPos[i] + sprites[kinds[i]].width - 2, yPos[i] - 1) != 7) {
								frame[i] = 0;
								state[gate] = 0;
							} else { 
								frame[i] = 1;
								state[gate] = 5;
							}
						}
					}
					break;
					
				case 10: //Gate
					switch(state[i]) {
						case 0:  //Closing
							// Closing lowers stateTimer, the opened height in pixels, by 4 per
							// tick down to 0, re-flagging the cell at that height on each step.
							if(stateTimer[i] > 0) {
								stateTimer[i] -= 4;
								ScrollingMap.setTileFlag(xPos[i] + 3, yPos[i] + sprites[kinds[i]].height - stateTimer[i], 1);
								if(visible[i])
									game.soundPlayer.playSound(0, 1);
							}
							break;
						
						case 5: //Opening
							// Opening raises stateTimer by 4 per tick and clears a cell on each
							// step. The test comes before the add, so 32 still gets one more step
							// and opening stops at 36; closing from 36 reaches exactly 0.
							if(stateTimer[i] > 32)
								break;
							
							stateTimer[i] += 4;
							ScrollingMap.setTileFlag(xPos[i] + 3, yPos[i] + sprites[kinds[i]].height - stateTimer[i], 0);
							if(visible[i])
								game.soundPlayer.playSound(0, 1);
							break;
					}
					break;
			}
		}
		// The sort moves items between slots, so it waits until the loop has passed them all.
		if(resort)
			sortEntities();
	}
	
	/**
	 * State machine for slot 0: 0 walking right, 1 walking left, 2 standing, 3 in the air, 4
	 * pushing, 5 and 6 on stairs, 7 using the selected item, 8 stepping off a ledge. After the
	 * switch, the speeds are applied. Then, except while using an item, wall, floor and stair
	 * collisions are resolved and contact with the alarm, pickups and creatures is handled. Some
	 * cases return early, which skips movement and collision for that tick.
	 */
	private void updatePlayer() {
		switch(state[0]) {
			case 0: //Facing right
				// Releasing the key drops the player to standing, but this tick's walk frame is
				// still set below.
				if(!GameCanvas.keyRight) {
					xSpeed[0] = 0;
					state[0] = 2;
				}
				
				// The frame base is 1 when both head probes are empty and 14 otherwise. stateTimer
				// cycles 1, 2, 3, 0, giving frames 2, 3, 4, 1 or 15, 16, 17, 14.
				int flip = probeTile(0, (byte) 0) == 0 & probeTile(0, (byte) 4) == 0? 1: 14;
				stateTimer[0]++;
				if(stateTimer[0] == 4)
					stateTimer[0] = 0;
				
				frame[0] = (byte) (flip + (stateTimer[0]));
				break;

			case 1: //Facing left
				if(!GameCanvas.keyLeft) {
					xSpeed[0] = 0;
					state[0] = 2;
				}
				
				flip = probeTile(0, (byte) 0) == 0 & probeTile(0, (byte) 4) == 0? 1: 14;
				stateTimer[0]++;
				if(stateTimer[0] == 4)
					stateTimer[0] = 0;
				
				frame[0] = (byte) (flip + (stateTimer[0]));
				break;
				
			case 2:
				/* update movement and jumping logic */
				xSpeed[0] = 0;
				ySpeed[0] = 0;
				stateTimer[0] = 0;
				GameCanvas.lockView = false;
				
				/* Climb or jump */
				if(GameCanvas.keyUp) {
					// A climb starts when the cell below the left foot is type 3 (state 5) or the
					// cell below the right foot is type 5 (state 6). x is first aligned down to 16
					// px, so 37 becomes 32. If the aligned spot no longer has the stair tile, x
					// moves one 16-px column right. The return skips this tick's movement and
					// collision.
					if(probeTile(0, (byte) 3) == 3 & !GameCanvas.keyRight) {
						/* Align to starting position */
						xPos[0] -= xPos[0] % 16;
						
						/* Step to the next column if needed */
						if(probeTile(0, (byte) 3) != 3)
							xPos[0] += 0x10;
						
						yPos[0]++;
						facing[0] = 0x0;
						state[0] = 5;
						return;
					}
					
					if(probeTile(0, (byte) 7) == 5 & !GameCanvas.keyLeft) {
						/* Align to starting position */
						xPos[0] -= xPos[0] % 16;
						
						/* Step to the next column if needed */
						if(probeTile(0, (byte) 7) != 5)
							xPos[0] += 0x10;
						
						yPos[0]++;
						facing[0] = 0x1;
						state[0] = 6;
						return;
					}
				
					// Otherwise the player jumps if the head is clear. -48 eighths rises 6 px, and
					// gravity then adds 8 per tick, giving 6+5+4+3+2+1 = 21 px before the rise
					// ends. The break means holding up never also walks.
					if(probeTile(0, (byte) 0) == 0 & probeTile(0, (byte) 4) == 0) {
						ySpeed[0] = -48;
						state[0] = 3;
					}
					break;
				}
				
				// Pressing down enters stairs from above: type 2 below the right foot gives state
				// 5, and type 4 below the left foot gives state 6.
				if(state[0] == 2 & GameCanvas.keyDown) {
					if(probeTile(0, (byte) 7) == 2) {
						/* Align to starting position */
						xPos[0] -= xPos[0] % 16;
						
						/* Step to the next column if needed */
						if(probeTile(0, (byte) 7) != 2)
							xPos[0] += 0x10;
						
						yPos[0]++;
						facing[0] = 0x1;
						state[0] = 5;
						break;
					}
					
					if(probeTile(0, (byte) 3) == 4) {
						xPos[0] -= xPos[0] % 16;
						
						/* Step to the next column if needed */
						if(probeTile(0, (byte) 3) != 4)
							xPos[0] += 0x10;
						
						yPos[0]++;
						facing[0] = 0x0;
						state[0] = 6;
						break;
					}
				}
				
				if(state[0] == 2 & GameCanvas.keyLeft) {
					xSpeed[0] = -4;
					facing[0] = 0;
					state[0] = 1;
					break;
				}
				
				if(state[0] == 2 & GameCanvas.keyRight) {
					xSpeed[0] = 4;
					facing[0] = 1;
					state[0] = 0;
					break;
				}
				
				// keyFire is cleared so that one press starts one use.
				if(state[0] == 2 & GameCanvas.keyFire) {
					GameCanvas.keyFire = false;
					state[0] = 7;
					break;
				}
				
				// The player steps off a ledge when the cell under the front foot is empty: x is
				// snapped down to 8 px (45 becomes 40) and state 8 plays. When facing left, if the
				// snapped position does have ground, the player is turned right.
				if(state[0] == 2) {
					/* Step off a ledge when there is no ground in front */
					if(facing[0] == 0x0) {
						if(ScrollingMap.getTileType(xPos[0] + 4, yPos[0] + sprites[0].height) == 0) {
							xPos[0] = xPos[0] >> 3; xPos[0] <<= 3;
							state[0] = 8;
							if(ScrollingMap.getTileType(xPos[0], yPos[0] + sprites[0].height) != 0)
								facing[0] = 1;
						}
					} else {
						if(ScrollingMap.getTileType(xPos[0] + (sprites[0].width - 5), yPos[0] + sprites[0].height) == 0) {
							xPos[0] = xPos[0] >> 3; xPos[0] <<= 3;
							state[0] = 8;
						}
					}
				}
				
				// Frame 18 is the standing frame with the head blocked; case 7 cancels an item use
				// when the frame is 18 or above.
				if(probeTile(0, (byte) 0) == 0 & probeTile(0, (byte) 4) == 0)
					frame[0] = 0;
				else
					frame[0] = 18;
				break;
				
			case 3: //In air
				// Gravity adds 8 eighths per tick up to 32, so the fall speed caps at 4 px per
				// tick; left and right still steer at 4 px.
				ySpeed[0] += 8;
				if(ySpeed[0] > 32)
					ySpeed[0] = 32;
				
				if(GameCanvas.keyLeft) {
					xSpeed[0] = -4;
					facing[0] = 0x0;
				} else if(GameCanvas.keyRight) {
					xSpeed[0] = 4;
					facing[0] = 0x1;
				} else {
					xSpeed[0] = 0;
				}
				
				if(xSpeed[0] != 0) {
					if(ySpeed[0] < 0)
						frame[0] = 0x6;
					else
						frame[0] = 0x8;
				} else {
					frame[0] = 0x7;
				}
				break;
					
			case 4: //Pushing
				// On the first push tick, every item whose bottom lines up with the player's
				// bottom and whose edge touches the player's front starts moving the same way. The
				// edge gap is measured with the block sprite's width.
				if(stateTimer[0] == 0) {
					xSpeed[0] = 0;
					ySpeed[0] = 0;
					
					/* Start pushing the adjacent item */
					for(int i = 3; i < 3 + itemCount; i++) {
						if(yPos[0] + sprites[0].height == yPos[i] + sprites[8].height)
							if((facing[0] == 0? xPos[0] - (xPos[i] + sprites[8].width) == 0:
												xPos[i] - (xPos[0] + sprites[8].width) == 0)) {
								facing[i] = (facing[0] == 0? (byte) 0x0: 0x1);
								state[i] = 2;
								stateTimer[i] = 0;
							} 
					}
				}
				
				// The player then moves 2 px per tick for stateTimer 0 to 7, 16 px like the block,
				// and stands again.
				if (stateTimer[0] > 7) {
					state[0] = 2;
					break;
				}
				xPos[0] += facing[0] == 0? -2: 2;
				
				if(stateTimer[0] != 0)
					frame[0] = (byte) (10 + (stateTimer[0] % 4));
				stateTimer[0]++;
				break;
				
			case 5: //Climbing stairs
				// flip is -1 for right or down and 1 for left or up; on a reversal, stateTimer is
				// stepped so the sequence runs the other way. The clamps keep the timer in 2 to 5.
				// Steps 2 to 5 together move 8 px on each axis, one tile diagonally: going
				// down-right, 3+2+2+1 in x and 3+1+3+1 in y. With no key, flip is 0 and the player
				// stays put.
				flip = 0;
				if(GameCanvas.keyRight | GameCanvas.keyDown) {
					flip = -1;
					if(facing[0] != 1)
						stateTimer[0] = (byte) (stateTimer[0] < 6? stateTimer[0] + 1: 2);
					facing[0] = 1;
				} else if(GameCanvas.keyLeft | GameCanvas.keyUp) {
					flip = 1;
					if(facing[0] != 0)
						stateTimer[0] = (byte) (stateTimer[0] > 2? stateTimer[0] - 1: 5);
					facing[0] = 0;
				}
				if(stateTimer[0] < 2)
					stateTimer[0] = 5;
				if(stateTimer[0] > 5)
					stateTimer[0] = 2;
				
				switch(stateTimer[0]) {
					case 0:
						frame[0] = 1;
						break;
						
					case 1:
						frame[0] = 2;
						xPos[0] -= flip * 5;
						yPos[0] -= flip;
						break;
						
					case 2:
						frame[0] = 3;
						xPos[0] -= flip * 3;
						yPos[0] -= flip * 3;
						break;
						
					case 3:
						frame[0] = 4;
						xPos[0] -= flip * 2;
						yPos[0] -= flip;
						break;
						
					case 4:
						frame[0] = 1;
						xPos[0] -= flip * 2;
						yPos[0] -= flip * 3;
						break;
						
					case 5:
						frame[0] = 2;
						xPos[0] -= flip;
						yPos[0] -= flip;
						break;
				}
				// Advances the step: flip -1 counts up and flip 1 counts down.
				stateTimer[0] -= flip;
				break;
			
			case 6: //Climbing mirrored stairs
				// Mirror of state 5: right or up gives flip 1, which moves right and up through
				// the same 8-px step cycle.
				flip = 0;
				if(GameCanvas.keyRight | GameCanvas.keyUp) {
					flip = 1;
					if(facing[0] != 1)
						stateTimer[0] = (byte) (stateTimer[0] > 2? stateTimer[0] - 1: 5);
					facing[0] = 1;
				} else if(GameCanvas.keyLeft | GameCanvas.keyDown) {
					flip = -1;
					if(facing[0] != 0)
						stateTimer[0] = (byte) (stateTimer[0] < 6? stateTimer[0] + 1: 2);
					facing[0] = (byte) 0x0;
				}
				if(stateTimer[0] < 2)
					stateTimer[0] = 5;
				if(stateTimer[0] > 5)
					stateTimer[0] = 2;
				
				switch(stateTimer[0]) {
					case 0:
						frame[0] = 1;
						break;
						
					case 1:
						frame[0] = 2;
						xPos[0] += flip * 5;
						yPos[0] -= flip;
						break;
						
					case 2:
						frame[0] = 3;
						xPos[0] += flip * 3;
						yPos[0] -= flip * 3;
						break;
						
					case 3:
						frame[0] = 4;
						xPos[0] += flip * 2;
						yPos[0] -= flip;
						break;
						
					case 4:
						frame[0] = 1;
						xPos[0] += flip * 2;
						yPos[0] -= flip * 3;
						break;
						
					case 5:
						frame[0] = 2;
						xPos[0] += flip * 1;
						yPos[0] -= flip * 1;
						break;
				}
				stateTimer[0] -= flip;
				break;
				
			case 7: //Using item
				// A frame of 18 or above, the head-blocked stance, cancels the use.
				if(frame[0] >= 18) {
					state[0] = 2;
					return;
				}
				
				// Each item runs a timed script keyed by stateTimer, which is incremented once
				// after the switch. Selections 0 to 3 end at step 15 or 16 by painting a block
				// beside the player, consuming the item and standing. A failed check at step 0
				// returns to standing without incrementing.
				flip = facing[0] == 0? -1: 1;
				
				switch(GameCanvas.selection) {
					case 0:
						switch(stateTimer[0]) {
							case 0: {
								frame[0] = 0;
								// The target point is 9 px past the player's centre in the facing
								// direction. The map must have type 6 one cell below floor level
								// there, and empty cells one and two rows above floor level.
								int end = this.xPos[0] + (sprites[0].width >> 1) + (flip < 0? -9: 9);
								/* Needs tile type 6 below and free space above the target */
								if(ScrollingMap.getTileType(end, yPos[0] + sprites[0].height + 8) != 6) {
									state[0] = 2; return;
								}
								if(ScrollingMap.getTileType(end, yPos[0] + sprites[0].height - 8) != 0) {
									state[0] = 2; return;
								}
								if(ScrollingMap.getTileType(end, yPos[0] + sprites[0].height - 16) != 0) {
									state[0] = 2; return;
								}
								// Aligns x to the target column. Facing right with x 21, rem is 29
								// % 16 = 13, so x += 1 * (8 - 13) and becomes 16.
								int rem = (xPos[0] + 8) % 16;
								/* Align to the target column */
								if(rem > 8)
									this.xPos[0] += flip * (8 - rem);
								else if(rem < 8)
									this.xPos[0] -= flip * (rem);
								break;
							}
							
							case 1:
								frame[0] = 9;
								break;
								
							case 2:
								// Step 15 undoes this shift, and lockView stays set between the
								// two steps.
								xPos[0] += flip < 0? -12: 1;
								frame[0] = 1;
								GameCanvas.lockView = true;
								break;
								
							case 3:
								frame[0] = 2;
								break;
								
							case 6:
								game.soundPlayer.playSound(4, 1);
								break;
								
							case 9:
								game.soundPlayer.stop();
								game.soundPlayer.playSound(4, 1);
								break;
								
							case 12:
								game.soundPlayer.stop();
								game.soundPlayer.playSound(4, 1);
								break;
								
							case 15: {
								game.soundPlayer.stop();
								game.soundPlayer.playSound(4, 1);
								
								GameCanvas.lockView = false;
								xPos[0] -= flip < 0? -12: 1;
								int rem = (xPos[0] + 8) % 16;
								GameCanvas.board.paintBlock(xPos[0] + (flip < 0? -16 - (rem == 8? -8: 0): playerSprite.width + (rem >= 8? -8: 0)), yPos[0] + playerSprite.height, false);
								state[0] = 2;
								
								// Consumes the used item and recomputes selectionActive as whether
								// any item is still held. It then either sets selection to -1 or
								// advances it to the next held index, wrapping after 4. Holding
								// items 0 and 3 and using 0, selection tries 1 and 2 and stops at
								// 3. The loop ends because at least one item is held.
								if(GameCanvas.selection != -1)
									GameCanvas.heldItems[GameCanvas.selection] = false;
								
								GameCanvas.selectionActive = false;
								for(int i = 0; i < GameCanvas.heldItems.length; i++)
									GameCanvas.selectionActive |= GameCanvas.heldItems[i];
									
								if(!GameCanvas.selectionActive)
									GameCanvas.selection = -1;
								else {
									/* Select the next held item, wrapping around */
									GameCanvas.selection ++;
									for(;;) {
										if(GameCanvas.selection > 4)
											GameCanvas.selection = 0;
										if(!GameCanvas.heldItems[GameCanvas.selection] & GameCanvas.selectionActive)
											GameCanvas.selection++;
										else
											break;
									}
								}
								break;
							}
							
							default:
								// Between the fixed steps, frames cycle 0, 1, 2 by stateTimer % 3;
								// sound 4 plays at steps 6, 9, 12 and 15.
								frame[0] = (byte) (0 + (stateTimer[0] % 3));
								break;
						}
						break;
					
					case 1:
						switch(stateTimer[0]) {
							case 0: {
								frame[0] = 0;
								// The same ground checks as selection 0 apply at step 0. The
								// position shifts from step 2 to step 16 cancel out: facing left,
								// the player moves -9, -7 and -7, then +7 and +16, while y moves
								// -6, +6, -6 and +6.
								int end = xPos[0] + (sprites[0].width >> 1) + (flip < 0? -9: 9);
								if(ScrollingMap.getTileType(end, (yPos[0] + sprites[0].height) + 8) != 6) {
									state[0] = 2; return;
								}
								if(ScrollingMap.getTileType(end, yPos[0] + sprites[0].height - 8) != 0) {
									state[0] = 2; return;
								}
								if(ScrollingMap.getTileType(end, yPos[0] + sprites[0].height - 16) != 0) {
									state[0] = 2; return;
								}
								int rem = (xPos[0] + 8) % 16;
								if(rem > 8)
									xPos[0] += flip * (8 - rem);
								else if(rem < 8)
									xPos[0] -= flip * (rem);
								GameCanvas.lockView = true;
								break;
							}
								
							case 1:
								frame[0] = 9;
								break;
								
							case 2:
								xPos[0] += flip < 0? -9: 0;
								frame[0] = 3;
								break;
								
							case 3:
								xPos[0] += flip < 0? -7: 7;
								yPos[0] -= 6;
								frame[0] = 5;
								game.soundPlayer.playSound(5, 9);
								break;
								
							case 4:
								xPos[0] += flip < 0? -7: 7;
								yPos[0] += 6;
								break;
								
							case 15: {
								game.soundPlayer.stop();
								xPos[0] -= flip < 0? -7: 7;
								yPos[0] -= 6;
								int rem = (xPos[0] + 8) % 16;
								GameCanvas.board.paintBlock(xPos[0] - (flip < 0? -16: 7) + (flip < 0? -16 - (rem == 8? -8: 0): playerSprite.width + (rem >= 8? -8: 0)), yPos[0] + 6 + playerSprite.height, true);
								frame[0] = 5;
								break;
							}
								
							case 16:
								GameCanvas.lockView = false;
								xPos[0] -= flip < 0? -16: 7;
								yPos[0] += 6;
								frame[0] = 3;
								state[0] = 2;
								
								if(GameCanvas.selection != -1)
									GameCanvas.heldItems[GameCanvas.selection] = false;
								
								GameCanvas.selectionActive = false;
								for(int i = 0; i < GameCanvas.heldItems.length; i++)
									GameCanvas.selectionActive |= GameCanvas.heldItems[i];
									
								if(!GameCanvas.selectionActive)
									GameCanvas.selection = -1;
								else {
									GameCanvas.selection ++;
									for(;;) {
										if(GameCanvas.selection > 4)
											GameCanvas.selection = 0;
										if(!GameCanvas.heldItems[GameCanvas.selection] & GameCanvas.selectionActive)
											GameCanvas.selection++;
										else
											break;
									}
								}
								break;
								
							default:
								// Frames cycle 4, 6, 4, 5 by stateTimer % 4.
								switch(stateTimer[0] % 4) {
									case 0:
										frame[0] = 4; break;
									case 1:
										frame[0] = 6; break;
									case 2:
										frame[0] = 4; break;
									case 3:
										frame[0] = 5; break;
									default:
										break;
								}
								break;
						}
						break;
						
					case 2:
						switch(stateTimer[0]) {
							case 0: {
								frame[0] = 0;
								// Selections 2 and 3 need type 6 in the cell right beside the
								// player at its lowest body row; the block is later painted 16 px
								// above the floor line.
								int end = xPos[0] + (flip < 0? -1: sprites[0].width);
								if(ScrollingMap.getTileType(end, (yPos[0] + sprites[0].height) - 1) != 6) {
									state[0] = 2;
									return;
								}
								GameCanvas.lockView = true;
								break;
							}
								
							case 1:
								frame[0] = 9;
								break;
								
							case 2:
								xPos[0] += flip < 0? -13: 0;
								frame[0] = 7;
								break;
								
							case 15: {
								game.soundPlayer.stop();
								GameCanvas.lockView = false;
								xPos[0] -= flip < 0? -13: 0;
								int rem = (xPos[0] + 8) % 16;
								GameCanvas.board.paintBlock(xPos[0] + (flip < 0? -16 - (rem == 8? -8: 0): playerSprite.width + (rem >= 8? -8: 0)), (yPos[0] + playerSprite.height) - 16, false);
								
								state[0] = 2;
								if(GameCanvas.selection != -1)
									GameCanvas.heldItems[GameCanvas.selection] = false;
								
								GameCanvas.selectionActive = false;
								for(int i = 0; i < GameCanvas.heldItems.length; i++)
									GameCanvas.selectionActive |= GameCanvas.heldItems[i];
									
								if(!GameCanvas.selectionActive)
									GameCanvas.selection = -1;
								else {
									GameCanvas.selection ++;
									for(;;) {
										if(GameCanvas.selection > 4)
											GameCanvas.selection = 0;
										if(!GameCanvas.heldItems[GameCanvas.selection] & GameCanvas.selectionActive)
											GameCanvas.selection++;
										else
											break;
									}
								}
								break;
							}
								
							default:
								// Frames 7, 8 and 9 follow stateTimer % 3, and sound 6 restarts on
								// even steps.
								frame[0] = (byte) (7 + (stateTimer[0] % 3));
								if(stateTimer[0] % 2 == 0) {
									game.soundPlayer.stop();
									game.soundPlayer.playSound(6, 2);
								}
								break;
						}
						break;
						
					case 3:
						switch(stateTimer[0]) {
							case 0: {
								frame[0] = 0;
								int end = xPos[0] + (flip < 0? -1: sprites[0].width);
								if(ScrollingMap.getTileType(end, (yPos[0] + sprites[0].height) - 1) != 6) {
									state[0] = 2; return;
								}
								GameCanvas.lockView = true;
								break;
							}
								
							case 1:
								frame[0] = 9;
								break;
								
							case 2:
								game.soundPlayer.playSound(7, 9);
								xPos[0] += flip < 0? -12: 0;
								frame[0] = 10;
								break;
								
							case 15: {
								game.soundPlayer.stop();
								GameCanvas.lockView = false;
								xPos[0] -= flip < 0? -12: 0;
								int rem = (xPos[0] + 8) % 16;
								GameCanvas.board.paintBlock(xPos[0] + (flip < 0? -16 - (rem == 8? -8: 0): playerSprite.width + (rem >= 8? -8: 0)), (yPos[0] + playerSprite.height) - 16, true);
								
								state[0] = 2;
								
								if(GameCanvas.selection != -1)
									GameCanvas.heldItems[GameCanvas.selection] = false;
								
								GameCanvas.selectionActive = false;
								for(int i = 0; i < GameCanvas.heldItems.length; i++)
									GameCanvas.selectionActive |= GameCanvas.heldItems[i];
									
								if(!GameCanvas.selectionActive)
									GameCanvas.selection = -1;
								else {
									GameCanvas.selection ++;
									for(;;) {
										if(GameCanvas.selection > 4)
											GameCanvas.selection = 0;
										if(!GameCanvas.heldItems[GameCanvas.selection] & GameCanvas.selectionActive)
											GameCanvas.selection++;
										else
											break;
									}
								}
								break;
							}
								
							default:
								// Frames 10 and 11 alternate.
								frame[0] = (byte) (10 + (stateTimer[0] % 2));
								break;
						}
						break;
						
					case 4:
						switch(stateTimer[0]) {
							case 0:
								frame[0] = 0;
								break;

							case 1:
								frame[0] = 9;
								break;
								
							case 2:
								frame[0] = 0;
								break;
								
							// Step 3 launches the bullet in slot 2, 10 px left of the player or at
							// its right edge and 10 px below its top, heading the player's way.
							case 3: //Fire bullet
								visible[2] = true;
								
								xPos[2] = xPos[0] + (facing[0] == 0? -10: sprites[0].width);
								yPos[2] = yPos[0] + 10;
								facing[2] = facing[0];
								stateTimer[2] = 0;
								if(GameCanvas.selection != -1)
									GameCanvas.heldItems[GameCanvas.selection] = false;
								
								GameCanvas.selectionActive = false;
								for(int i = 0; i < GameCanvas.heldItems.length; i++)
									GameCanvas.selectionActive |= GameCanvas.heldItems[i];
									
								if(!GameCanvas.selectionActive)
									GameCanvas.selection = -1;
								else {
									GameCanvas.selection ++;
									for(;;) {
										if(GameCanvas.selection > 4)
											GameCanvas.selection = 0;
										if(!GameCanvas.heldItems[GameCanvas.selection] & GameCanvas.selectionActive)
											GameCanvas.selection++;
										else
											break;
									}
									// Only the branch with items left returns to standing here.
									// With none left, selection is -1, and the next tick's default
									// case returns the player to standing.
									state[0] = 2;
								}
								break;
								
							default:
								break;
						}
						break;
						
					default:
						// Selection -1 (nothing held), or any other value, just stands.
						state[0] = 2;
						break;
				}
				
				// Every script step advances here, including steps that changed the state.
				stateTimer[0]++;
				break;
						
			case 8: //Stepping off a ledge
				// stateTimer counts 1 to 12 and acts on even values. The net shift is -1 -3 +8 =
				// +4 px when facing left and -1 -3 -4 = -8 px when facing right, and render uses
				// altPlayerSprite for steps 6 to 9.
				stateTimer[0]++;
				
				switch(stateTimer[0]) {
					case 2:
						GameCanvas.lockView = true;
						frame[0] = 0;
						break;
					
					case 4:
						frame[0] = 1;
						break;
						
					case 6:
						frame[0] = 0;
						xPos[0] -= 1;
						break;
					
					case 8:
						frame[0] = 1;
						xPos[0] -= 3;
						break;
						
					case 10:
						frame[0] = 0;
						xPos[0] += facing[0] == 0? 8: -4;
						break;
						
					case 12:
						state[0] = 2;
						break;
				}
				break;
		}
		
		// Speeds apply after the state logic; ySpeed is in eighths with an arithmetic shift, so
		// -48 >> 3 = -6.
		xPos[0] += xSpeed[0];
		yPos[0] += ySpeed[0] >> 3;
		
		/* Resolve collisions */
		boolean landing = false, syncPos = false, reset = false;
		// The speeds before collision zeroes them; they pick the snapping direction below.
		byte xs = xSpeed[0];
		byte ys = ySpeed[0];
		
		// Using an item skips all collision and contact checks, so pickups, the alarm and
		// creatures are ignored until it ends.
		if(state[0] != 7) {
			if(state[0] != 6 & state[0] != 5) {
				// Moving right, a hit at the bottom-right corner or along the right side stops the
				// player; the top-right corner also counts in the air. On the ground the player
				// stands, or starts pushing (state 4) when the lower corner is tile type 7.
				if(xSpeed[0] > 0) { //Collision detection on right
					short bottom = probeTile(0, (byte) 5);
					short side = probeTile(0, (byte) 6);
					short top = probeTile(0, (byte) 4);
					
					if(side != 0 | bottom != 0 | (top != 0 & state[0] == 3)) {
						syncPos = true;
						xSpeed[0] = 0;
						if(state[0] != 3) {
							state[0] = 2;
							reset = true;
						}
						
						/* Start pushing a block */
						if(bottom == 0x7) {
							if(state[0] != 3) {
								state[0] = 4;
								frame[0] = 10;
								stateTimer[0] = 0;
								reset = false;
							}
						}
					}
				} else if(xSpeed[0] < 0) { //Collision detection on left
					// Moving left uses the left probes in the same way.
					short bottom = probeTile(0, (byte) 2);
					short side = probeTile(0, (byte) 1);
					short top = probeTile(0, (byte) 0);
					
					if(side != 0 | bottom != 0 | (top != 0 & state[0] == 3)) {
						syncPos = true;
						
						xSpeed[0] = 0;
						if(state[0] != 3) {
							state[0] = 2;
							reset = true;
						}
					}
					
					/* Start pushing a block */
					if(bottom == 0x7) {
						if(state[0] != 3) {
							state[0] = 4;
							frame[0] = 10;
							stateTimer[0] = 0;
							reset = false;
						}
					}
				}
				
				if(syncPos) {
					/* Sync x position */
					if(xs > 0) {
						// Moving right snaps x down to 8 px, so 45 becomes 40.
						xPos[0] -= (xPos[0] % 8);
					} else if(xs < 0) {
						xPos[0] += (xPos[0] % 8);
					}
				}
				
				if(reset) {
					/* Reset frame */
					if(probeTile(0, (byte) 0) != 0)
						frame[0] = 18;
					else
						frame[0] = 0;
				}
			}
			
			if(state[0] != 6 & state[0] != 5) {
				// When moving down or level, no ground under either bottom corner makes the player
				// airborne (state 3), and ground under an airborne player lands it. When moving
				// up, a head hit stops the rise.
				if(ySpeed[0] >= 0) {
					if(probeTile(0, (byte) 3) == 0 & probeTile(0, (byte) 7) == 0) {
						state[0] = 3;
					} else {
						if(state[0] == 3) {
							landing = true;
							ySpeed[0] = 0;
							state[0] = 2;
						}
					}
				} else {
					/* Ascending probing */
					if(probeTile(0, (byte) 0) != 0 | probeTile(0, (byte) 4) != 0) {
						landing = true;
						ySpeed[0] = 0;
					}
				}
			} else {
				if(state[0] == 5) {
					/* Check if an end of the stairs has been reached */
					if(facing[0] == 0x1 & probeTile(0, (byte) 3) == 3) {
						landing = true;
						state[0] = 2;
					}
					
					if(facing[0] == 0x0 & probeTile(0, (byte) 7) == 2) {
						landing = true;
						state[0] = 2;
						GameCanvas.keyUp = false;
					}
					
				} else if(state[0] == 6) {
					/* Check if an end of the stairs has been reached */
					if(facing[0] == 0 & probeTile(0, (byte) 7) == 5) {
						landing = true;
						state[0] = 2;
					}
					
					if(facing[0] == 0x1 & probeTile(0, (byte) 3) == 4) {
						landing = true;
						state[0] = 2;
						GameCanvas.keyUp = false;
					}
				}
			}
			
			// Snaps y down to 8 px after a landing while not rising, so 45 becomes 40.
			if(landing & ys >= 0) {
				/* Sync y position */
				yPos[0] -= yPos[0] % 8;
			}
			
			/* Process collision with alarm */
			if(visible[1] && overlaps(1, 0)) {
				if(state[1] == 1) {
					if(GameCanvas.savedStage < GameCanvas.stage) {
						GameCanvas.state = 200;
						game.setMode((short) 2, (short) 1);
						game.repaint();
						return;
					} else if(GameCanvas.savedStage == 10 & GameCanvas.stage == 10) {
						/* Reset game level */
						GameCanvas.board.clearTileData();
						
						game.showScreen(3);
						
						GameCanvas.board.preloaded = false;
						GameCanvas.board.loadResources();
						
						GameCanvas.menu.loadScreen(0);
						GameCanvas.state = 1;
						return;
					}
					
					/* Next Stage */
					GameCanvas.stage++;
					GameCanvas.resetGame();
					game.showScreen(2);
					return;
				}
			}
			
			/* Resolve collision for pickups */
			for(int i = 33; i < 33 + pickupCount; i++) {
				if(visible[i] & overlaps(i, 0)) {
					switch(kinds[i]) {
						// A score pickup lowers score, hands state - 1 (0 to 7) to pendingItem,
						// and arms the alarm when score reaches 0.
						case 2:
							GameCanvas.score--;
							GameCanvas.pendingItem = (byte) (state[i] - 1);
							copyEntity(i);
							game.soundPlayer.playSound(1, 1);
							
							if(GameCanvas.score == 0)
								state[1] = 1;
							break;
							
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
							// Kinds 3 to 7 are tools 0 to 4 in heldItems. A tool already held
							// stays on the map, and a touched tool becomes the selection when
							// nothing is selected.
							byte tool = (byte) (kinds[i] - 3);
							if(!GameCanvas.heldItems[tool]) {
								copyEntity(i);
								game.soundPlayer.playSound(10, 1);
								GameCanvas.heldItems[tool] = true;
							}
							
							if(!GameCanvas.selectionActive) {
								GameCanvas.selection = tool;
								GameCanvas.selectionActive = true;
							}
							break;
					}
				}
			}
			
			/* Resolve collision for creatures */
			for(int i = 23; i < 23 + creatureCount; i++) {
				// Touching a creature that is not dying vibrates, blocks the calling thread for
				// one second, shows screen 1 and resets the game.
				if(visible[i] & state[i] != 6 & overlaps(i, 0)) {
					switch(kinds[i]) {
						case 13:
							/* Player touched a creature */
							if(i < 23 + creatureCount) {
								SoundPlayer.vibrate(100, 200L);
								try { Thread.sleep(1000); } catch (Exception e) { }
								game.showScreen(1);
								GameCanvas.resetGame();
							}
							return;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the map tile type at a point on the entity's box, with 0 treated as empty by the
	 * callers. The box size comes from the kind's sprite and the top edge from the current frame's
	 * y offset, so head probes follow the animation. Sides 0 and 4 are the top corners, 2 and 5
	 * the bottom row, 3, 7 and 8 one pixel below, and 9 and 10 one pixel beside the bottom row.
	 * Sides 1 and 6 scan an edge and return its first nonzero tile.
	 */
	private short probeTile(int entity, byte side) {
		/* Do collision probing for players and creatures */
		
		byte tile = 0;
		
		switch(side) {
			case 0: //Top left
				tile = ScrollingMap.getTileType(xPos[entity],
													   yPos[entity] + sprites[kinds[entity]].frameYOffsets[frame[entity]]);
				break;
				
			case 1: //Along left side
				for(int i = yPos[entity];
						i < (state[entity] == 3? yPos[entity] + sprites[kinds[entity]].height - 1: 16);
						i++) {
					tile = ScrollingMap.getTileType(xPos[entity], i);
					if(tile != 0)
						return tile;
				}
				break;
				
			case 2: //Bottom left
				tile = ScrollingMap.getTileType(xPos[entity],
													   yPos[entity] + sprites[kinds[entity]].height - 1);
				break;	
				
			case 3: //Below left
				tile = ScrollingMap.getTileType(xPos[entity],
													   yPos[entity] + sprites[kinds[entity]].height);
				break;
				
			case 4: //Top right
				tile = ScrollingMap.getTileType(xPos[entity] + sprites[kinds[entity]].width - 1,
													   yPos[entity] + sprites[kinds[entity]].frameYOffsets[frame[entity]]);
				break;
				
			case 5: //Bottom right
				tile = ScrollingMap.getTileType(xPos[entity] + sprites[kinds[entity]].width - 1,
													   yPos[entity] + sprites[kinds[entity]].height - 1);
				break;
				
			case 6: //Along right side
				for(int i = yPos[entity];
						i < (state[entity] == 3? yPos[entity] + sprites[kinds[entity]].height - 1: 16);
						i++) {
					tile = ScrollingMap.getTileType(xPos[entity] + sprites[kinds[entity]].width - 1, i);
					if(tile != 0)
						return tile;
				}
				break;	
				
			case 7: //Below right
				tile = ScrollingMap.getTileType(xPos[entity] + sprites[kinds[entity]].width - 1,
													   yPos[entity] + sprites[kinds[entity]].height);
				break;	
				
			case 8: //Below right (same as 7)
				tile = ScrollingMap.getTileType(xPos[entity] + sprites[kinds[entity]].width - 1,
													   yPos[entity] + sprites[kinds[entity]].height);
				break;	
				
			case 9: //Left of the bottom row
				tile = ScrollingMap.getTileType(xPos[entity] - 1, yPos[entity] + sprites[kinds[entity]].height - 1);
				break;	
				
			case 10: //Right of the bottom row
				tile = ScrollingMap.getTileType(xPos[entity] + sprites[kinds[entity]].width,
													   yPos[entity] + sprites[kinds[entity]].height - 1);
				break;	
		}
		return tile;
	}
	
	/**
	 * Axis-aligned box test using each entity's current frame offset and size. The edges are
	 * inclusive, so boxes that only touch count as overlapping. The alarm's box shrinks 17 px on
	 * each side and the player's 4 px: a player frame 16 wide with offset 0 at x 100 covers 104 to
	 * 112.
	 */
	private boolean overlaps(int obj1, int obj2) {
		/* Returns if two collision objects are touching */
		int minX1 = (sprites[kinds[obj1]].frameXOffsets[frame[obj1]] + xPos[obj1]);
		int minY1 = (sprites[kinds[obj1]].frameYOffsets[frame[obj1]] + yPos[obj1]);
		
		int minX2 = (sprites[kinds[obj2]].frameXOffsets[frame[obj2]] + xPos[obj2]);
		int minY2 = (sprites[kinds[obj2]].frameYOffsets[frame[obj2]] + yPos[obj2]);
		
		int maxX1 = (minX1 + sprites[kinds[obj1]].frameWidths[frame[obj1]]);
		int maxY1 = (minY1 + sprites[kinds[obj1]].frameHeights[frame[obj1]]);
		
		int maxX2 = (minX2 + sprites[kinds[obj2]].frameWidths[frame[obj2]]);
		int maxY2 = (minY2 + sprites[kinds[obj2]].frameHeights[frame[obj2]]);
		
		int bound = 17;
		if(obj1 == 1) {
			/* Shrink the alarm's box */
			minX1 += bound; minY1 += bound;
			maxX1 -= bound; maxY1 -= bound;
		}
		
		if(obj2 == 1) {
			/* Shrink the alarm's box */
			minX2 += bound; minY2 += bound;
			maxX2 -= bound; maxY2 -= bound;
		}
		
		bound = 4;
		if(obj1 == 0) {
			minX1 += bound; minY1 += bound;
			maxX1 -= bound; maxY1 -= bound;
		}
		
		bound = 4;
		if(obj2 == 0) {
			minX2 += bound; minY2 += bound;
			maxX2 -= bound; maxY2 -= bound;
		}
		
		return (minX1 <= maxX2 && minY1 <= maxY2 &&
				maxX1 >= minX2 && maxY1 >= minY2);
	}
	
	/**
	 * Moves two walkers across a 128-px wide area in screen coordinates, without scrolling, and
	 * draws them along with sprite 11 at two fixed points. Slot 78 is drawn with the player sprite
	 * and slot 79 with the creature sprite, and frame[77] serves as sprite 11's frame counter. No
	 * group counter is touched.
	 */
	public final void updateSpawns() {
		/* Spawns and draws entities 78 and 79 walking across the screen */
		kinds[78] = 0;
		kinds[79] = 13;
		spawnTimer--;
		
		for(int i = 78; i < 80; i++) {
			// A walker moving left counts as visible until x + width * 3 falls to 0, and one
			// moving right until x reaches 128.
			this.visible[i] = (facing[i] == 0 & (xPos[i] + sprites[kinds[i]].width * 3 > 0)) |
				 (facing[i] == 1 & (xPos[i] < 128));
		}
		
		if(!visible[78] & spawnTimer <= 0) {
			// While its walker is hidden and the shared cooldown has run out, a walker starts with
			// a 5 percent chance per call, since abs(nextInt() % 100) is 0 to 99. It starts on row
			// 4 or 84, entering at the left edge moving right or at x 128 moving left.
			if(Math.abs(GameCanvas.random.nextInt() % 100) < 5) {
				spawnTimer = 5;
				
				if(GameCanvas.random.nextInt() % 2 == 0)
					yPos[78] = 4;
				else
					yPos[78] = 84;
				
				if(GameCanvas.random.nextInt() % 2 == 0) {
					this.xPos[78] = -sprites[0].width;
					this.facing[78] = 1;
				} else {
					this.xPos[78] = 128;
					this.facing[78] = 0;
				}
			}
		}
		
		if(!visible[79] & spawnTimer <= 0) {
			if(Math.abs(GameCanvas.random.nextInt() % 100) < 5) {
				spawnTimer = 5;
				
				if(GameCanvas.random.nextInt() % 2 == 0)
					yPos[79] = 4;
				else
					yPos[79] = 84;
				
				if(GameCanvas.random.nextInt() % 2 == 0) {
					this.xPos[79] = -sprites[13].width;
					this.facing[79] = 1;
				} else {
					this.xPos[79] = 128;
					this.facing[79] = 0;
				}
			}
		}
		
		if(visible[78]) {
			// When both walkers share a row and face opposite ways, walker 78 turns around.
			if(yPos[78] == yPos[79] & this.facing[78] != this.facing[79]) //Swap directions
				facing[78] = (byte) (facing[78] == 0? 0x1: 0x0); 
			
			// Walker 78 shows frames 1 to 4 and walker 79 frames 0 to 3; each moves 4 px per call.
			frame[78] = (byte) (1 + ((stateTimer[78]++) % 4));
				if(stateTimer[78] == 4)
					stateTimer[78] = 0;
			xPos[78] += facing[78] == 0? -4: +4;
		}
		
		if(visible[79]) {
			frame[79] = (byte) (0 + ((stateTimer[79]++) % 4));
				if(stateTimer[79] == 4)
					stateTimer[79] = 0;
			xPos[79] += facing[79] == 0? -4: +4;
		}
		
		/* Draw animated sprite 11 twice */
		if(frame[77]++ == sprites[11].frameCount -1)
			frame[77] = 0;
		sprites[11].setFrame(frame[77]);
		sprites[11].setPosition(16, 72);
		sprites[11].draw();
		
		sprites[11].setPosition(94, 72);
		sprites[11].draw();
		
		if(visible[78]) {
			sprites[0].setFrame(frame[78]);
			// 0x2000 is the flip value used for facing 0 throughout this class.
			sprites[0].flip = facing[78] == 0? 0x2000: 0;
			sprites[0].setPosition(xPos[78], yPos[78]);
			sprites[0].draw();
		}
		
		if(visible[79]) {
			sprites[13].setFrame(frame[79]);
			sprites[13].flip = facing[79] == 0? 0x2000: 0;
			sprites[13].setPosition(xPos[79], yPos[79] + 4);
			sprites[13].draw();
		}
	}
	
	/**
	 * Draws the alarm, effects, pickups, items, the bullet, creatures and finally the player, so
	 * later groups cover earlier ones. An entity is drawn only when its box meets the 128 by 112
	 * view at ScrollingMap.scrollX and scrollY, and visible records that result for the next
	 * tick's updates.
	 */
	public final void render() {
		this.visible[1] = (xPos[1] + sprites[kinds[1]].width > ScrollingMap.scrollX &&
						   xPos[1] < ScrollingMap.scrollX + 128 &&
						   yPos[1] + sprites[kinds[1]].height > ScrollingMap.scrollY &&
						   yPos[1] < ScrollingMap.scrollY + 112);
		
		if(this.visible[1]) {
			int drawX = xPos[1] - ScrollingMap.scrollX;
			int drawY = yPos[1] - ScrollingMap.scrollY;
			
			// The alarm is drawn height % 5 px below its world y.
			sprites[1].setPosition(drawX, drawY + (sprites[1].height % 5));
			sprites[1].draw();
			
			/* Render alarm score counters */
			for(int mark = 0; mark < GameCanvas.symbolTotal; mark++) {
				int x = 0, y = 0;
				// Nine mark positions are defined; from the tenth mark on, x and y stay at 0.
				switch(mark) {
					case 0: x = 14; y = 4; break;
					case 1: x = 8; y = 4; break;
					case 2: x = 20; y = 4; break;
					
					case 3: x = 2; y = 4; break;
					case 4: x = 26; y = 4; break;
					
					case 5: x = 2; y = 12; break;
					case 6: x = 26; y = 12; break;
					
					case 7: x = 2; y = 19; break;
					case 8: x = 26; y = 19; break;
				}
				
				// Frame 0 marks pickups still to collect (score) and frame 1 collected ones, out
				// of symbolTotal spawned.
				digitSprite.setFrame((mark < GameCanvas.score)? 0: 1);
				digitSprite.setPosition(drawX + x, drawY + y);
				digitSprite.draw();
				
				// The timer sprite is clipped to a 14 by 22 window on the alarm and drawn
				// frameTicks px higher, so it slides up within that window as the countdown runs.
				GameCanvas.screenGraphics.setClip(drawX + 9, drawY + 11, 14, 22);
				timerSprite.setPosition(drawX + 9, (drawY + 11) - frameTicks);
				timerSprite.draw();
				
				// Restores the full clip of 152 by 136, the 128 by 112 view plus 24 in each
				// direction.
				GameCanvas.screenGraphics.setClip(0, 0, 128 + (12 * 2), 112 + (12 * 2));
			}
		}
		
		/* Render effect entities */
		for(int i = 57; i < 57 + effectCount; i++) {
			// Kind 12 effects reuse sprite 1, and kind 11 advances through its frames on every
			// draw.
			int kind = kinds[i] == 12? 1: kinds[i];
			
			if(kind == 11) {
				this.frame[i]++;
				if(this.frame[i] > this.sprites[kind].frameCount - 1)
					frame[i] = 0;
	
				this.sprites[kind].setFrame(this.frame[i]);
			}
			
			if(xPos[i] + sprites[kind].width > ScrollingMap.scrollX &&
			   xPos[i] < ScrollingMap.scrollX + 128 &&
			   yPos[i] + sprites[kind].height > ScrollingMap.scrollY &&
			   yPos[i] < ScrollingMap.scrollY + 112) {
				this.visible[i] = true;
				
				this.sprites[kind].setPosition(xPos[i] - ScrollingMap.scrollX,
									   		   yPos[i] - ScrollingMap.scrollY);
	
				this.sprites[kind].draw();
			} else {
				this.visible[i] = false;
			}
		}
		
		/* Render pickups */
		for(int i = 33; i < 33 + pickupCount; i++) {
			if(xPos[i] + sprites[kinds[i]].width > ScrollingMap.scrollX &&
			   xPos[i] < ScrollingMap.scrollX + 128 &&
			   yPos[i] + sprites[kinds[i]].height > ScrollingMap.scrollY &&
			   yPos[i] < ScrollingMap.scrollY + 112) {
				this.visible[i] = true;
				
				int kind = kinds[i];
				// Pickups sit height % 4 + 1 px down, or 4 px when the height is a multiple of 4,
				// so a height of 14 gives 3.
				int y = sprites[kind].height % 4;
				if(y == 0)
					y = 4;
				else
					y = ++y;
				
				this.sprites[kind].setFrame(this.frame[i]);
				this.sprites[kind].setPosition(xPos[i] - ScrollingMap.scrollX,
									   		   yPos[i] - ScrollingMap.scrollY + y);
			
				this.sprites[kind].flip = this.facing[i] == 0? 0x2000: 0;
				this.sprites[kind].draw();
				
				// Score pickups show bonusText frame state - 1 over them.
				if(kind == 2) {
					GameCanvas.bonusText.setFrame(state[i] - 1);
					GameCanvas.bonusText.setPosition(xPos[i] - ScrollingMap.scrollX + 1,
									   		   yPos[i] - ScrollingMap.scrollY + y + 2);
					GameCanvas.bonusText.draw();
				}
			} else {
				this.visible[i] = false;
			}
		}
		
		/* Render items */
		for(int i = 3; i < 3 + itemCount; i++) {
			if(xPos[i] + sprites[kinds[i]].width > ScrollingMap.scrollX &&
			   xPos[i] < ScrollingMap.scrollX + 128 &&
			   yPos[i] + sprites[kinds[i]].height > ScrollingMap.scrollY &&
			   yPos[i] < ScrollingMap.scrollY + 112) {
				this.visible[i] = true;
				
				int kind = kinds[i];
				int y = 0;
				// Blocks are drawn 4 px lower.
				if(kind == 8) {
					y = 4;
				}
				
				if(kind == 9) { //Pick switch sprite by stage flag
					if(stageFlags[GameCanvas.stage - 1])
						sprites[9] = alternateSprite;
					else
						sprites[9] = defaultSprite;
				}
				
				if(kind == 10) {
					// The drip is clipped to its own size at the gate's top and drawn stateTimer
					// px higher, so it slides out of the clip as the gate opens.
					GameCanvas.screenGraphics.setClip(xPos[i] - ScrollingMap.scrollX + 3, yPos[i] - ScrollingMap.scrollY + 6, dripSprite.width, dripSprite.height);
					
					dripSprite.setPosition(xPos[i] - ScrollingMap.scrollX + 3,
									   		   yPos[i] - ScrollingMap.scrollY + 6 - stateTimer[i]);
					dripSprite.draw();
					GameCanvas.screenGraphics.setClip(0, 0, 128 + (12 * 2), 112 + (12 * 2));
				}
				
				this.sprites[kind].setFrame(this.frame[i]);
				this.sprites[kind].setPosition(xPos[i] - ScrollingMap.scrollX,
									   		   yPos[i] - ScrollingMap.scrollY + y);
			
				this.sprites[kind].draw();
			} else {
				this.visible[i] = false;
			}
		}
		
		/* Render bullet */
		if(this.visible[2]) {
			sprites[7].setPosition(xPos[2] - ScrollingMap.scrollX,
							   	   yPos[2] - ScrollingMap.scrollY);
			
			// Each orientation holds for two steps, with 7 and 0 sharing one, so the bullet turns
			// every two ticks; facing 0 adds the 0x2000 flip.
			switch(stateTimer[2] % 8) {
				case 0:
					sprites[7].flip = this.facing[2] == 0? 0x2000: 0;
					break;
					
				case 1:
					sprites[7].flip = this.facing[2] == 0? 0x2000 | 90: 90;
					break;
					
				case 2:
					sprites[7].flip = this.facing[2] == 0? 0x2000 | 90: 90;
					break;
					
				case 3:
					sprites[7].flip = this.facing[2] == 0? 0x2000 | 180: 180;
					break;
					
				case 4:
					sprites[7].flip = this.facing[2] == 0? 0x2000 | 180: 180;
					break;
					
				case 5:
					sprites[7].flip = this.facing[2] == 0? 0x2000 | 270: 270;
					break;
					
				case 6:
					sprites[7].flip = this.facing[2] == 0? 0x2000 | 270: 270;
					break;
				
				case 7:
					sprites[7].flip = this.facing[2] == 0? 0x2000: 0;
					break;
			}
			// Frames 1 and 2 alternate.
			sprites[7].setFrame(1 + (stateTimer[2] % 2));
			sprites[7].draw();	
		}
		
		/* Render creatures */
		for(int i = 23; i < 23 + creatureCount; i++) {
			if(xPos[i] + sprites[kinds[i]].width > ScrollingMap.scrollX &&
			   xPos[i] < ScrollingMap.scrollX + 128 &&
			   yPos[i] + sprites[kinds[i]].height > ScrollingMap.scrollY &&
			   yPos[i] < ScrollingMap.scrollY + 112) {
				this.visible[i] = true;
				
				int kind = kinds[i];
				// A sinking creature is clipped to its box plus 4 px and drawn ySpeed px lower, so
				// it slides out of view downward.
				if(ySpeed[i] != 0)
					GameCanvas.screenGraphics.setClip(xPos[i] - ScrollingMap.scrollX, yPos[i] - ScrollingMap.scrollY, sprites[kinds[i]].width, sprites[kinds[i]].height + 4);
				
				this.sprites[kind].setFrame(this.frame[i]);
				this.sprites[kind].setPosition(xPos[i] - ScrollingMap.scrollX,
									   		   yPos[i] - ScrollingMap.scrollY + ySpeed[i] + 4);
				
				this.sprites[kind].flip = this.facing[i] == 0? 0x2000: 0;
				this.sprites[kind].draw();
				
				if(ySpeed[i] != 0)
					GameCanvas.screenGraphics.setClip(0, 0, 128 + (12 * 2), 112 + (12 * 2)); 
			} else {
				this.visible[i] = false;
			}
		}
		
		/* Render player */
		switch(state[0]) {
			// Stepping off a ledge uses altPlayerSprite for steps 6 to 9. During item use,
			// selections 0 to 3 switch to attackSprite after step 2, and selection 4 uses
			// specialSprite only at step 3. stateTimer has already advanced in updatePlayer.
			case 8: //Stepping off a ledge
				if(stateTimer[0] < 6) {
					sprites[0] = playerSprite;
				} else if(stateTimer[0] < 10) {
					sprites[0] = altPlayerSprite;
				} else {
					sprites[0] = playerSprite;
				}
				break;
				
			case 7: //Using item
				switch(GameCanvas.selection) {
					case 0:
					case 1:
					case 2:
					case 3:
						if(stateTimer[0] > 2)
							sprites[0] = attackSprite;
						break;
						
					case 4:
						if(stateTimer[0] == 3)
							sprites[0] = specialSprite;
						else
							sprites[0] = playerSprite;
						break;
				}
				break;
				
			default:
				sprites[0] = playerSprite;
				break;
		}
		sprites[0].setFrame(frame[0]);
		
		// The player, like creatures, is drawn 4 px below its world y.
		sprites[0].setPosition(xPos[0] - ScrollingMap.scrollX,
			   				   yPos[0] - ScrollingMap.scrollY + 4);		
		
		sprites[0].flip = this.facing[0] == 0? 0x2000: 0;
		sprites[0].draw();
	}
}
