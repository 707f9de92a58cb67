/*
 * Runs one event script: command arrays become a tree of nested Vector blocks that is stepped
 * until its root reports done. Operands are packed shorts read from the static pools, which must
 * be filled before parseCommand or any command runs. execute checks the trigger parsed from the
 * header command (area entry, touching a sprite, always, or an expression). Once it matches, each
 * call advances the tree one step and dispatches the commands under the cursor. A finished command
 * reports its path id through runStoredCommand, either at once or later from a sprite or map
 * callback, and that marks it done and passes block status up to the root.
 */
import java.util.Vector;

/**
 * Pools, the path table, the saved sprite and position values and the pending-battle fields are
 * static and shared by all runners; the tree, the trigger and the matched state belong to each
 * instance.
 */
public final class ScriptRunner {
	/**
	 * Indexed by the low thirteen bits of an operand; holds expression or message text that is
	 * evaluated when it is decoded, not when it is loaded.
	 */
	static String[] stringPool;
	static int[] intPool;
	/**
	 * Path strings of every command added by any runner; an entry's [1] is its index here, so path
	 * ids stay unique until clearTables empties it.
	 */
	private static Vector stringTable = new Vector();
	/**
	 * Rows returned by decodeArray, used for party lists, save data, waypoints and popup values.
	 */
	static short[][] commandTable;

	// Each block node holds: [0] block type, [1] status ("2" = done), [2] cursor, then its commands and sub-blocks.
	private Vector scriptTree = new Vector();
	/**
	 * Index into ScriptLoader.eventFlags that gates this runner; while that flag is non-zero
	 * execute does nothing, and a negative index means there is no gate.
	 */
	private int targetIndex;
	/**
	 * Written only by opcode 9.
	 */
	static int counter;
	/**
	 * Header command that parseCommand reads: [1] gate flag, [2] trigger text, [3] repeatable
	 * flag.
	 */
	short[] currentCommand;
	/**
	 * Set by opcode 81; on the next execute it resets the tree, sets ScriptLoader.ready and
	 * restores the touched sprite.
	 */
	private boolean reloadPending = false;

	/**
	 * -1 means no sprite snapshot is held; the saved fields below are one snapshot slot, so a
	 * second sprite match before restoreSprite replaces the first.
	 */
	private static byte activeSpriteIndex = -1;
	private static byte savedSpriteBehavior = 0;
	private static int savedSpriteAnimFrame = 0;
	private static byte savedSpriteAnimTimer = 0;
	private static byte savedSpriteNextState;
	private static byte savedSpriteState;
	private static int savedSpriteDirection;
	private static int savedSpriteLastDirection;
	private static int savedSpriteNextDirection;
	private static int savedSpriteQueuedDirection;

	/**
	 * 0 area, 1 sprite touch, 2 always, 3 nextArea, 4 expression; -1 for an unknown kind, which
	 * matches no case in execute and so never fires.
	 */
	private int areaType;
	private int[] spriteIndices;
	/**
	 * The second rectangle passed to SpriteRenderer.overlap; its first value is the parsed one
	 * minus one.
	 */
	private int[] areaBounds;
	private String expression;
	boolean matched;
	/**
	 * Starting true makes an area trigger wait until the probe point has been outside the area
	 * once, so standing in it at load does not fire.
	 */
	private boolean inArea = true;
	/**
	 * For area triggers, true means each OK press inside the area fires again instead of firing
	 * once on entry.
	 */
	private boolean repeatable;
	/**
	 * Set by opcode 45 and used up by the next opcode 1 or 81, which moves the HUD to state 12 and
	 * marks save data dirty.
	 */
	private boolean pendingReset;
	/**
	 * Snapshot written by opcode 75 and handed to setPending by opcode 76.
	 */
	private static int savedRank;
	private static int savedX;
	private static int savedY;
	private static int savedDirection;
	/**
	 * Battle parameters stored by setPending and read by flushPending when opcode 1 or 81 runs.
	 */
	private static int pendingRank;
	private static int pendingX;
	private static int pendingY;
	private static int pendingDirection;
	/**
	 * Set by setPending; opcodes 1 and 81 call flushPending while it is set.
	 */
	static boolean hasPendingFlush;
	static boolean running;   // holds the battle logic while set; no script sets it in this build
	private static boolean pendingFlag;
	/**
	 * Set by opcode 22; opcode 81 clears it and moves the HUD to state 14, opcode 1 only clears
	 * it.
	 */
	static boolean pendingClear;
	/**
	 * Scratch for the recursive evaluators; every call sets it afresh, so each call copies it into
	 * a local before it recurses.
	 */
	private static boolean negatedLogic = false;
	private static boolean negatedArithmetic = false;

	// The top three bits select the value source, the low thirteen bits hold the index.
	static int decodeInt(short opcode) {
		// Example: 0x8003 is bucket 4 and gives intPool[3]; 0xC00A is bucket 6, index 10, and
		// gives -10; 0xA005 gives the literal 5. Buckets 1 to 3 and 7 fall through to
		// Integer.MAX_VALUE. The & 7 masks off the sign bits that >> copies from a negative short.
		int bucket = opcode >> 13 & 7;
		int index = opcode & 8191;
		switch (bucket) {
		case 0:
			return evaluateInt(stringPool[index]);
		case 1:
		case 2:
		case 3:
		default:
			break;
		case 4:
			return intPool[index];
		case 5:
			return index;
		case 6:
			return -index;
		}

		return Integer.MAX_VALUE;
	}

	static boolean decodeBoolean(short opcode) {
		// Bucket 1 evaluates a logic expression from stringPool, bucket 7 with index 0 is true,
		// and every other operand, including bucket 7 with a non-zero index, is false.
		int bucket = opcode >> 13 & 7;
		int index = opcode & 8191;
		switch (bucket) {
		case 0:
		default:
			break;
		case 1:
			return evaluateLogic(stringPool[index]);
		case 7:
			if (index == 0) {
				return true;
			}
			break;
		}

		return false;
	}

	static String decodeString(short opcode) {
		int index;
		// Index 8191, all thirteen bits set, yields the text "null", which several opcodes compare
		// against; any other index is expanded by formatText while being decoded.
		if ((index = opcode & 8191) == 8191) {
			return "null";
		} else {
			return formatText(stringPool[index]);
		}
	}

	static short[] decodeArray(short opcode) {
		int index;
		// The same all-ones index stands for no array and yields null.
		if ((index = opcode & 8191) == 8191) {
			return null;
		} else {
			return commandTable[index];
		}
	}

	/**
	 * Path ids held in entries of trees built earlier no longer resolve after this, so
	 * runStoredCommand cannot be used on those trees.
	 */
	static void clearTables() {
		stringTable.removeAllElements();
		stringPool = null;
		intPool = null;
		commandTable = null;
	}

	public final void load(short[][] commands) {
		// The root is a sequential block with an empty path, so child paths start with "|"; start
		// 0 means no header command is put in front.
		scriptTree = buildTree(commands, 0, commands.length, "", 1);
	}

	public final void parseCommand() {
		// Operand [1] can be any decodeInt form, so a literal -1 (bucket 6, index 1) leaves the
		// runner ungated.
		this.targetIndex = decodeInt(this.currentCommand[1]);
		String raw = decodeString(this.currentCommand[2]);
		// Drops the first word and splits the rest on commas; example: "on area,3,4,5,6" gives
		// kind "area" and bounds {2,4,5,6}, "on sprite,2,5" gives sprite indices {2,5}. Empty
		// fields are dropped by split, which shifts later arguments.
		String[] args = split(raw.substring(raw.indexOf(' ') + 1, raw.length()), ",");
		String kind = args[0];
		if (kind.equals("area")) {
			this.areaType = 0;
			this.areaBounds = new int[] { evaluateInt(args[1]) - 1, evaluateInt(args[2]), evaluateInt(args[3]), evaluateInt(args[4]) };
		} else if (kind.equals("nextArea")) {
			this.areaType = 3;
			this.areaBounds = new int[] { evaluateInt(args[1]) - 1, evaluateInt(args[2]), evaluateInt(args[3]), evaluateInt(args[4]) };
		} else if (kind.equals("sprite")) {
			this.spriteIndices = new int[args.length - 1];

			for (int i = 0; i < this.spriteIndices.length; ++i) {
				this.spriteIndices[i] = evaluateInt(args[i + 1]);
			}

			this.areaType = 1;
			this.repeatable = false;
		} else if (kind.equals("null")) {
			this.areaType = 2;
		} else if (kind.equals("expression")) {
			this.areaType = 4;
			this.expression = args[1];
		} else {
			this.areaType = -1;
		}

		// Read for every kind after the branches, so it replaces any value set inside them.
		this.repeatable = decodeBoolean(this.currentCommand[3]);
		// The header is used only once; a second call would fail on the null array.
		this.currentCommand = null;
	}

	public final void execute() {
		// Every step below, trigger test, tree stepping and reload, runs only while the gate flag
		// is zero or absent.
		if (this.targetIndex < 0 || ScriptLoader.eventFlags[this.targetIndex] == 0) {
			// A new trigger is looked for only while none is running and ScriptLoader.ready is
			// set.
			if (!this.matched && ScriptLoader.ready) {
				int x = Game.npcs[Game.activeIndex].tileX;
				int y = Game.npcs[Game.activeIndex].tileY;
				// Tests run only when the active sprite's posX equals tileX and its posY equals
				// tileY + 1; in any other position this frame does no trigger test.
				if (Game.npcs[Game.activeIndex].posX == x && Game.npcs[Game.activeIndex].posY == y + 1) {
					// Sprite and nextArea tests use a probe point in front of the player; example:
					// facing 1 at (100,50) probes (124,42). A direction outside 0 to 3 leaves the
					// point unmoved.
					if (this.areaType == 1 || this.areaType == 3) {
						switch (Game.npcs[Game.activeIndex].direction) {
						case 0:
							x += 8;
							y += -24;
							break;
						case 1:
							x += 24;
							y += -8;
							break;
						case 2:
							x += 8;
							y += 8;
							break;
						case 3:
							x += -8;
							y += -8;
						}
					}

					switch (this.areaType) {
					case 0:
					case 3:
						// inArea records that the point was inside, so a non-repeatable area fires
						// on the frame of entry and not again until the point leaves.
						if (this.inArea) {
							if (!SpriteRenderer.overlap(x, y, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3])) {
								this.inArea = false;
							}
						} else if (SpriteRenderer.overlap(x, y, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3])) {
							// Non-repeatable: latch inArea and fire once. Repeatable: inArea stays
							// false, so every frame inside with OK held fires again.
							if (!this.repeatable) {
								this.inArea = true;
								this.matched = true;
							} else if (HudState.keyOk) {
								this.matched = true;
							}
						}
						break;
					case 1:
						// Needs the OK key; the first visible listed sprite whose 16 by 16 box
						// holds the probe point wins, and the break stops the search there.
						if (this.spriteIndices != null && HudState.keyOk) {
							for (int i = 0; i < this.spriteIndices.length; ++i) {
								if (Game.npcs[this.spriteIndices[i]].visible && SpriteRenderer.overlap(x, y, 0, 0, Game.npcs[this.spriteIndices[i]].posX, Game.npcs[this.spriteIndices[i]].posY, 16, 16)) {
									this.matched = true;
									// The snapshot is taken before behavior and facing change, so
									// restoreSprite can undo them when the script ends.
									activeSpriteIndex = (byte) this.spriteIndices[i];
									Sprite sprite = Game.npcs[this.spriteIndices[i]];
									savedSpriteBehavior = sprite.behavior;
									savedSpriteAnimFrame = sprite.animFrame;
									savedSpriteAnimTimer = sprite.animTimer;
									savedSpriteNextState = sprite.nextState;
									savedSpriteState = sprite.state;
									savedSpriteDirection = sprite.direction;
									savedSpriteLastDirection = sprite.lastDirection;
									savedSpriteNextDirection = sprite.nextDirection;
									savedSpriteQueuedDirection = sprite.queuedDirection;
									sprite.behavior = 0;
									// the touched sprite turns to face the player
									int facing = Game.npcs[Game.activeIndex].direction ^ 2;

									// Facing is the player's direction XOR 2, which swaps 0 with 2
									// and 1 with 3. Only sprites whose nextState is -1 or -2 are
									// turned and reset; others keep their motion.
									if (sprite.nextState == -1 || sprite.nextState == -2) {
										sprite.nextState = -1;
										sprite.state = -1;
										sprite.animTimer = 0;
										sprite.animFrame = 0;
										sprite.nextDirection = facing;
										sprite.queuedDirection = facing;
										sprite.lastDirection = facing;
										sprite.direction = facing;
									}

									// Sprites with modelId 24 also get state 7 after the turn.
									if (Game.npcs[this.spriteIndices[i]].modelId == 24) {
										Game.npcs[this.spriteIndices[i]].setNextState(7);
									}
									break;
								}
							}
						}
						break;
					// Always-triggers match on the first aligned frame once ready.
					case 2:
						this.matched = true;
						break;
					case 4:
						if (evaluateLogic(this.expression)) {
							this.matched = true;
						}
					}
				}
			}

			// Each call steps the tree once. When the root reaches status 2 the sprite is restored
			// and, unless a command set the gate flag, the tree resets and ready is set so the
			// trigger can fire again.
			if (this.matched) {
				this.advanceBlock(this.scriptTree);
				String status;
				if (evaluateInt(status = (String) this.scriptTree.elementAt(1)) == 2) {
					restoreSprite();
					this.matched = false;
					// If a command set the gate flag, the tree stays finished and the outer check
					// keeps this runner idle from now on.
					if (this.targetIndex < 0 || ScriptLoader.eventFlags[this.targetIndex] == 0) {
						this.resetBlock(this.scriptTree);
						ScriptLoader.ready = true;
					}
				}
			}

			// Opcode 81 ends the script here: the tree resets only when the gate is still open,
			// but ready is set again either way.
			if (this.reloadPending) {
				if (this.targetIndex < 0 || ScriptLoader.eventFlags[this.targetIndex] == 0) {
					this.resetBlock(this.scriptTree);
				}

				ScriptLoader.ready = true;
				this.reloadPending = false;
				restoreSprite();
			}

		}
	}

	/**
	 * Fields are restored only if the sprite's nextState is still -1. A nextState set by the script
	 * in the meantime is kept, and only behavior is put back.
	 */
	private static void restoreSprite() {
		// Nothing to restore unless execute matched a sprite since the last restore.
		if (activeSpriteIndex != -1) {
			Sprite sprite;
			(sprite = Game.npcs[activeSpriteIndex]).behavior = savedSpriteBehavior;
			if (sprite.nextState == -1) {
				sprite.nextState = savedSpriteNextState;
				sprite.state = savedSpriteState;
				sprite.animFrame = savedSpriteAnimFrame;
				sprite.animTimer = savedSpriteAnimTimer;
				sprite.direction = savedSpriteDirection;
				sprite.lastDirection = savedSpriteLastDirection;
				sprite.nextDirection = savedSpriteNextDirection;
				sprite.queuedDirection = savedSpriteQueuedDirection;
			}

			// Clearing the index makes later calls do nothing until the next sprite match.
			activeSpriteIndex = -1;
		}
	}

	private static String stripSpaces(String text) {
		// Removes only the space character; tabs and other whitespace stay.
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < text.length(); ++i) {
			char c;
			if ((c = text.charAt(i)) != ' ') {
				buffer.append(c);
			}
		}

		return buffer.toString();
	}

	private void addCommand(Vector block, short status, String path, short[] command) {
		short[] entry;
		(entry = new short[command.length + 2])[0] = 0;
		// The path id is the index of the path just appended, e.g. 0 for the very first command
		// added.
		stringTable.addElement(path);
		// Entry layout: [0] run state (0 pending, 1 running, 2 done), [1] path id, then the
		// original command, so its opcode sits at [2] and its operands start at [3].
		entry[1] = (short) (stringTable.size() - 1);
		System.arraycopy(command, 0, entry, 2, command.length);
		block.addElement(entry);
	}

	private Vector buildTree(short[][] commands, int start, int end, String path, int blockType) {
		// Children start at index 3 after type, status and cursor, and each child's path segment
		// is the Vector index it takes. Example: a block at index 5 of the root has path "|5" and
		// its first body command, at index 4, has "|5|4".
		int position = 3;
		Vector block;
		(block = new Vector()).addElement("" + blockType);
		block.addElement("0");
		block.addElement("3");
		// A sub-block gets its opening command as element 3, where its cursor starts; since the
		// range ends at blockEnd + 1, its closing command is always the last element.
		if (start > 0) {
			this.addCommand(block, (short) 0, path + "|" + position, commands[start - 1]);
			++position;
		}

		for (int i = start; i < end; ++i) {
			String childPath = path + "|" + position++;
			short opcode = commands[i][0];
			int blockEnd;
			// Pair 239/238 builds a type 0 block, whose children all step together; 251/250,
			// 253/252 and 255/254 build type 1 blocks, whose children run one at a time.
			switch (opcode) {
			case 239:
				blockEnd = this.findMatchingEnd(commands, i, (short) 239, (short) 238);
				block.addElement(this.buildTree(commands, i + 1, blockEnd + 1, childPath, 0));
				// Jumping to the closer keeps the nested commands from also being added to this
				// block; the loop's ++i then moves past it.
				i = blockEnd;
				break;
			case 251:
				blockEnd = this.findMatchingEnd(commands, i, (short) 251, (short) 250);
				block.addElement(this.buildTree(commands, i + 1, blockEnd + 1, childPath, 1));
				i = blockEnd;
				break;
			case 253:
				blockEnd = this.findMatchingEnd(commands, i, (short) 253, (short) 252);
				block.addElement(this.buildTree(commands, i + 1, blockEnd + 1, childPath, 1));
				i = blockEnd;
				break;
			case 255:
				blockEnd = this.findMatchingEnd(commands, i, (short) 255, (short) 254);
				block.addElement(this.buildTree(commands, i + 1, blockEnd + 1, childPath, 1));
				i = blockEnd;
				break;
			default:
				this.addCommand(block, (short) 0, childPath, commands[i]);
			}
		}

		return block;
	}

	private int findMarker(Vector block) {
		// Only direct commands are searched, from index 3 on, and the first 237 wins; a 237 inside
		// a nested block is not seen.
		for (int i = 3; i < block.size(); ++i) {
			Object element;
			if (!((element = block.elementAt(i)) instanceof Vector)) {
				short[] command = (short[]) element;
				if (command[2] == 237) {
					return i;
				}
			}
		}

		return -1;
	}

	private int findMatchingEnd(short[][] commands, int start, short openCode, short closeCode) {
		// Start points at the opener, so depth is 1 after the first step. Example: opener at 2,
		// nested opener at 4, closers at 6 and 8 give 8. An unbalanced script gives -1.
		int depth = 0;

		for (int i = start; i < commands.length; ++i) {
			short opcode;
			if ((opcode = commands[i][0]) == openCode) {
				++depth;
			} else if (opcode == closeCode && --depth == 0) {
				return i;
			}
		}

		return -1;
	}

	public final void runStoredCommand(int index) {
		// Looks up the path of a finished command and walks the tree from the root along it to
		// mark it done.
		String path = (String) stringTable.elementAt(index);
		this.evaluateBlock(this.scriptTree, path);
	}

	private short evaluateBlock(Vector block, String path) {
		if (block.size() <= 0) {
			return 2;
		}

		int end;
		// For "|5|4", end is 2, so childIndex is 5 and "|4" is handed to that child; for the last
		// segment end becomes the length.
		if ((end = path.indexOf('|', 1)) == -1) {
			end = path.length();
		}

		// Type and child index come from text, since the tree stores them as strings.
		int blockType = evaluateInt((String) block.elementAt(0));
		int childIndex = evaluateInt(path.substring(1, end));
		switch (blockType) {
		case 0: {
			// Type 0: the child on the path is marked or recursed into, then status is recomputed
			// over indexes 4 to size - 2. The header and closer are left out, and status stays 2
			// only if every other child is also done.
			int status = 2;

			for (int i = 4; i < block.size() - 1; ++i) {
				Object element;
				if ((element = block.elementAt(i)) instanceof Vector) {
					Vector child = (Vector) element;
					if (i == childIndex) {
						if (evaluateBlock(child, path.substring(end, path.length())) != 2) {
							status = 0;
						}
					} else if (evaluateInt((String) child.elementAt(1)) != 2) {
						status = 0;
					}
				} else {
					short[] command = (short[]) element;
					if (i == childIndex) {
						command[0] = 2;
					}

					if (command[0] != 2) {
						status = 0;
					}
				}
			}

			block.setElementAt("" + status, 1);
			return (short) status;
		}
		// Type 1: only the child on the path counts. When it finishes, the cursor moves on by one,
		// and the block is done only if that child was its last element. Example: in a block of
		// size 7, finishing index 4 gives 0, finishing index 6 sets status "2".
		case 1: {
			Object element;
			if ((element = block.elementAt(childIndex)) instanceof Vector) {
				if (evaluateBlock((Vector) element, path.substring(end, path.length())) == 2) {
					block.setElementAt("" + (evaluateInt((String) block.elementAt(2)) + 1), 2);
					if (childIndex == block.size() - 1) {
						block.setElementAt("2", 1);
						return 2;
					}
					return 0;
				}
				return 0;
			}

			block.setElementAt("" + (evaluateInt((String) block.elementAt(2)) + 1), 2);
			((short[]) block.elementAt(childIndex))[0] = 2;
			if (childIndex == block.size() - 1) {
				block.setElementAt("2", 1);
				return 2;
			} else {
				return 0;
			}
		}
		default:
			return 2;
		}
	}

	private void advanceBlock(Vector block) {
		// One step per call; a block already at status 2 is skipped whole.
		if (block.size() <= 0) {
			return;
		}

		if (evaluateInt((String) block.elementAt(1)) == 2) {
			return;
		}

		switch (evaluateInt((String) block.elementAt(0))) {
		case 0:
			// Every child is stepped on each call; executeCommand skips entries that are not
			// pending, so a finished or waiting command never runs twice.
			for (int i = 4; i < block.size() - 1; ++i) {
				Object element;
				if ((element = block.elementAt(i)) instanceof Vector) {
					this.advanceBlock((Vector) element);
				} else {
					this.executeCommand((short[]) element);
				}
			}
			break;
		case 1: {
			// Type 1 runs just the element under the cursor; a nested block under the cursor uses
			// up the whole step.
			int cursor = evaluateInt((String) block.elementAt(2));
			Object element;
			if ((element = block.elementAt(cursor)) instanceof Vector) {
				this.advanceBlock((Vector) element);
				return;
			}

			short[] command = (short[]) element;
			switch (command[2]) {
			case 237: {
				// An else marker reached from the true branch skips to the closer and reports it,
				// which ends the block.
				int last = block.size() - 1;
				block.setElementAt("" + last, 2);
				this.runStoredCommand(((short[]) block.elementAt(last))[1]);
				break;
			}
			case 238:
			// A closer moves the cursor and reports its own path; as the last element, that marks
			// the block done.
			case 250:
			case 254:
				block.setElementAt("" + (evaluateInt((String) block.elementAt(2)) + 1), 2);
				this.runStoredCommand(command[1]);
				break;
			case 239:
			// The block's own opener at index 3 is stepped past in the same call, so the first
			// body command runs at once.
			case 251:
				block.setElementAt("" + (evaluateInt((String) block.elementAt(2)) + 1), 2);
				this.advanceBlock(block);
				break;
			case 252:
				// A loop closer sends the cursor back to the 253 header at index 3 so the
				// condition is tested again in this call.
				block.setElementAt("" + 3, 2);
				this.advanceBlock(block);
				break;
			case 253: {
				// loop: repeat while the condition holds, otherwise jump to the end
				String condition = stringPool[command[3] & 8191];
				// The operand's low thirteen bits index stringPool straight away, without
				// formatText, and spaces are removed before parsing.
				if (evaluateLogic(stripSpaces(condition))) {
					// resetBlock clears the body's run states so it can run again; the header is
					// at index 3, so cursor becomes 4, the first body element.
					this.resetBlock(block);
					++cursor;
					block.setElementAt("" + cursor, 2);
					this.advanceBlock(block);
					break;
				}

				int last = block.size() - 1;
				// When the condition fails, the cursor goes to the closer, which is reported so
				// the block ends.
				block.setElementAt("" + last, 2);
				this.runStoredCommand(((short[]) block.elementAt(last))[1]);
				return;
			}
			case 255: {
				// conditional: on failure jump past the else marker, or to the end if there is none
				String condition = stringPool[command[3] & 8191];
				if (evaluateLogic(stripSpaces(condition))) {
					++cursor;
				} else {
					int marker;
					if ((marker = this.findMarker(block)) == -1) {
						// With no else marker, a failed condition ends the block at its closer.
						int last = block.size() - 1;
						block.setElementAt("" + last, 2);
						this.runStoredCommand(((short[]) block.elementAt(last))[1]);
						return;
					}

					// Example: an else marker at index 7 makes the else branch start at 8.
					cursor = marker + 1;
				}

				block.setElementAt("" + cursor, 2);
				this.advanceBlock(block);
				break;
			}
			default:
				// An ordinary command; it runs only if its entry is still pending.
				this.executeCommand((short[]) element);
				return;
			}
			break;
		}
		default:
			break;
		}
	}

	private void resetBlock(Vector block) {
		// Type strings are kept, status goes to "0", cursor to "3", and every command in the
		// subtree back to pending.
		for (int i = 0; i < block.size(); ++i) {
			Object element = block.elementAt(i);
			switch (i) {
			case 0:
				break;
			case 1:
				block.setElementAt("0", 1);
				break;
			case 2:
				block.setElementAt("3", 2);
				break;
			default:
				if (element instanceof Vector) {
					this.resetBlock((Vector) element);
				} else {
					((short[]) element)[0] = 0;
				}
			}
		}

	}

	private void executeCommand(short[] command) {
		// State is set to 1 before dispatch so a nested advanceBlock started from here cannot run
		// this command again. Cases that return early stay at 1 until a sprite or map callback
		// reports command[1].
		if (command[0] == 0) {
			command[0] = 1;
			switch (this.getOpcode(command)) {
			case 1: {
				// Writes the gate flag; a positive value also clears matched, and the outer check
				// in execute then idles the runner.
				int value = decodeInt(command[3]);
				if (this.targetIndex >= 0) {
					ScriptLoader.eventFlags[this.targetIndex] = (byte) value;
					if (value > 0) {
						this.matched = false;
					}
				}

				if (hasPendingFlush) {
					flushPending();
				}

				if (this.pendingReset) {
					HudState.setState((byte) 12);
					HudState.saveData.dirty = true;
					this.pendingReset = false;
				}

				if (pendingClear) {
					pendingClear = false;
				}
				break;
			}
			case 2:
				// Only stores the battle parameters; the battle starts when a later opcode 1 or 81
				// flushes them.
				setPending(decodeInt(command[3]), decodeInt(command[4]), decodeInt(command[5]), decodeInt(command[6]), decodeBoolean(command[7]));
				Game.triggerNpc();
				break;
			case 3: {
				// The text "add" gains the item and any other text loses it.
				boolean add = decodeString(command[3]).equals("add");
				int first = decodeInt(command[4]);
				int second = decodeInt(command[5]);
				if (add) {
					Game.gainItem(first, second);
				} else {
					Game.loseItem(first, second);
				}
				break;
			}
			case 4: {
				int first = decodeInt(command[3]);
				int second = decodeInt(command[4]);
				String title = decodeString(command[5]);
				String text = decodeString(command[6]);
				HudState.showMessage((byte) first, (byte) second, title, text, false, false);
				System.out.println("text === " + text);
				Game.triggerNpc();
				break;
			}
			case 5:
				ScriptLoader.ready = decodeBoolean(command[3]);
				Game.triggerNpc();
				break;
			case 6:
				// Assignment: the name from operand 3 takes the arithmetic value of operand 4.
				setValue(decodeString(command[3]), decodeString(command[4]));
				break;
			case 8: {
				int spriteIndex = decodeInt(command[3]);
				int x = decodeInt(command[4]);
				int y = decodeInt(command[5]);
				// The listener is set before the move starts; returning here skips
				// runStoredCommand, so the sprite's finish callback completes the command.
				Game.npcs[spriteIndex].setFinishListener(this, command[1]);
				Game.npcs[spriteIndex].setTarget(x, y);
				return;
			}
			case 9:
				// Opcode 9's only effect is this static counter.
				counter = decodeInt(command[3]);
				break;
			case 10: {
				int spriteIndex = decodeInt(command[3]);
				int first = decodeInt(command[5]);
				int second = decodeInt(command[6]);
				int third = decodeInt(command[7]);
				Game.npcs[spriteIndex].setNextState(-1);
				Game.npcs[spriteIndex].placeAt(first, second, third);
				break;
			}
			case 11: {
				int spriteIndex = decodeInt(command[3]);
				Game.npcs[spriteIndex].requestMove();
				break;
			}
			case 12: {
				int spriteIndex = decodeInt(command[3]);
				int frame = decodeInt(command[4]);
				Game.npcs[spriteIndex].setDirection(frame);
				break;
			}
			case 13: {
				int spriteIndex = decodeInt(command[3]);
				int mode;
				// Modes 0 to 7 wait for the effect through the listener; any other mode completes
				// at once.
				if ((mode = decodeInt(command[4])) >= 0 && mode <= 7) {
					Game.npcs[spriteIndex].setEffect(mode);
					Game.npcs[spriteIndex].setFinishListener(this, command[1]);
					return;
				}
				break;
			}
			case 14: {
				int spriteIndex = decodeInt(command[3]);
				boolean active = decodeBoolean(command[4]);
				int value = decodeInt(command[5]);
				boolean usePlayer = decodeBoolean(command[6]);
				// With usePlayer set, the wait is on the active sprite and the spriteIndex operand
				// is ignored.
				int index = usePlayer ? Game.activeIndex : spriteIndex;
				Game.npcs[index].waitFor(active, value);
				Game.npcs[index].setFinishListener(this, command[1]);
				return;
			}
			case 15:
				// Opcodes 15, 63 and 64 do nothing and complete at once.
				break;
			case 16: {
				boolean flag = decodeBoolean(command[3]);
				Game.showMessage(decodeString(command[4]), splitTrimmed(decodeString(command[5]), ","), flag);
				Game.triggerNpc();
				break;
			}
			case 17: {
				Game.cameraFree = false;
				String[] parts;
				// One value picks the sprite to follow, two values fix the camera at a point;
				// either way the map callback completes the command.
				if ((parts = splitTrimmed(decodeString(command[3]), ",")).length == 1) {
					Game.activeIndex = (byte) parseValue(parts[0]);
				} else {
					int targetX = parseValue(parts[0]);
					int targetY = parseValue(parts[1]);
					Game.cameraX = targetX;
					Game.cameraY = targetY;
					Game.cameraFree = true;
				}

				// Registered before the scroll is requested, so the callback knows which path to
				// report.
				Game.map.setCallback(this, command[1]);
				MapRenderer.pendingScroll = true;
				Game.triggerNpc();
				return;
			}
			case 18:
				Game.switchLeader();
				break;
			case 19: {
				short[] values = decodeArray(command[3]);
				// The new party list replaces the old one entry for entry.
				byte[] oldData = Game.partyIndexes;
				Game.partyIndexes = new byte[values.length];

				for (int i = 0; i < values.length; ++i) {
					Game.partyIndexes[i] = (byte) values[i];
				}

				if (oldData.length > values.length) {
					// Example: old party {0,1,2}, new {0,2}: sums 3 and 2 show that unit 1 left,
					// and its equipment is cleared. This finds the member only when exactly one is
					// removed.
					byte oldSum = 0;
					byte newSum = 0;

					for (int i = 0; i < oldData.length; ++i) {
						oldSum += oldData[i];
					}

					for (int i = 0; i < values.length; ++i) {
						newSum += values[i];
					}

					// the removed entry is identified by the difference of the sums
					Game.units[(byte) (oldSum - newSum)].equipment = new byte[][] { { -1, -1 }, { -1, -1 }, { -1, -1 } };
				}
				break;
			}
			case 20:
				Game.addReward(decodeInt(command[3]), decodeInt(command[4]), decodeInt(command[5]), decodeString(command[6]));
				break;
			case 21: {
				boolean first = decodeBoolean(command[3]);
				boolean second = decodeBoolean(command[4]);
				String list;
				// "null" clears the lookup table; otherwise each comma field is evaluated as an
				// int.
				if ((list = decodeString(command[5])).equals("null")) {
					ScriptLoader.lookupTable = null;
				} else {
					String[] parts = splitTrimmed(list, ",");
					ScriptLoader.lookupTable = new int[parts.length];

					for (int i = 0; i < ScriptLoader.lookupTable.length; ++i) {
						ScriptLoader.lookupTable[i] = parseValue(parts[i]);
					}
				}

				Game.saveAll(first, second);
				Game.triggerNpc();
				break;
			}
			case 22:
				markBattleStarted();
				break;
			case 23:
				HudState.musicVolume = (short) decodeInt(command[3]);
				break;
			case 25: {
				boolean apply = decodeString(command[3]).equals("true");
				int levelIndex = decodeInt(command[4]);
				int value = decodeInt(command[5]);
				if (apply) {
					Game.learnSkill(Game.units[levelIndex], value);
				}
				break;
			}
			case 26: {
				boolean add = decodeString(command[3]).equals("add");
				int item = decodeInt(command[4]);
				decodeInt(command[5]);
				if (add) {
					Game.gainEquip(item, 1);
				} else if (item == 51 && Game.units[0].equipment[0] != null && Game.units[0].equipment[0][0] == 51) {
					if (Game.units[0].equipment[0] != null) {
						Game.units[0].equipment[0][0] = -1;
					}
				} else {
					Game.loseEquip(item, 1);
				}
				break;
			}
			case 30: {
				boolean add = decodeString(command[3]).equals("add");
				int levelIndex = decodeInt(command[4]);
				int amount = decodeInt(command[5]);
				if (add) {
					Game.units[levelIndex].exp += amount;
				}
				break;
			}
			case 31: {
				boolean add = decodeString(command[3]).equals("add");
				int amount = decodeInt(command[4]);
				Game.addGold(add ? amount : -amount);
				break;
			}
			case 32: {
				int kind = decodeInt(command[3]);
				// Offsets both coordinates by half of nMapWidth; the last argument, y + 40, is
				// passed with the entry.
				int x = decodeInt(command[4]) + MapRenderer.nMapWidth / 2;
				int y = decodeInt(command[5]) - MapRenderer.nMapWidth / 2;
				SpriteQueue.addEntry(x, y, kind, decodeInt(command[6]) == 0 ? 0 : 1, y + 40);
				break;
			}
			case 35: {
				int result = Game.random(decodeInt(command[4]), decodeInt(command[5]));
				// Stores a random value between the two operands in the named variable through
				// setValue.
				setValue(decodeString(command[3]), result + "");
				break;
			}
			case 36:
				SpriteRenderer.releaseImagesExcept(new int[0]);
				MapRenderer.endingState = (byte) decodeInt(command[3]);
				MapRenderer.inEnding = true;
				Game.battle.goldMultiplier = 0;
				break;
			case 37: {
				String text;
				// One specific text is swapped for another and one specific text is dropped;
				// everything else is wrapped at width 11 and queued.
				if ((text = decodeString(command[3])).equals("在商城中的道具商店可以购买到卡牌！")) {
					text = "关卡已开启！";
				}

				if (!text.equals("商城已开启，在游戏中随时可以按右软键进入商城！")) {
					HudState.addMessage(HudState.wrapText(text, 11));
				}
				break;
			}
			case 38: {
				int spriteIndex = decodeInt(command[3]);
				int x = decodeInt(command[4]);
				Game.npcs[spriteIndex].placeAt(x, Game.npcs[spriteIndex].posY, Game.npcs[spriteIndex].direction);
				break;
			}
			case 39: {
				int spriteIndex = decodeInt(command[3]);
				int y = decodeInt(command[4]);
				Game.npcs[spriteIndex].placeAt(Game.npcs[spriteIndex].posX, y, Game.npcs[spriteIndex].direction);
				break;
			}
			case 40: {
				short[] values = decodeArray(command[3]);
				byte[] bytes = new byte[values.length];

				for (int i = 0; i < values.length; ++i) {
					bytes[i] = (byte) values[i];
				}

				HudState.saveData.restoreData(bytes);
				HudState.timer = 100;
				HudState.saveData.reloadOnLoad = false;
				HudState.setState((byte) 55);
				Game.triggerNpc();
				break;
			}
			case 41: {
				short[] values = decodeArray(command[3]);
				byte[] bytes = new byte[values.length];

				for (int i = 0; i < values.length; ++i) {
					bytes[i] = (byte) values[i];
				}

				HudState.saveData.storeData(bytes);
				HudState.timer = 100;
				HudState.saveData.reloadOnLoad = false;
				HudState.setState((byte) 53);
				Game.triggerNpc();
				break;
			}
			case 42:
				HudState.reset();
				Game.triggerNpc();
				break;
			case 44:
				Game.restoreUnits(Game.partyIndexes);
				break;
			case 45:
				this.pendingReset = true;
				break;
			case 46: {
				decodeInt(command[3]);
				// A non-zero tier switches the second heroine to her alternate form, 0 back.
				if (Game.saveRequested = decodeInt(command[4]) != 0) {
					Game.applyAltForm(false);
				} else {
					Game.restoreForm();
				}
				break;
			}
			case 47: {
				int slot = decodeInt(command[3]);
				int track = decodeInt(command[4]);
				MapRenderer.musicId = (byte) slot;
				if (track == 0) {
					MidiPlayer.release();
				} else {
					MidiPlayer.playTrack(MapRenderer.musicId, track);
				}
				break;
			}
			case 49:
				Game.lockMenu = decodeBoolean(command[3]);
				break;
			case 50:
				Game.bossMode = decodeBoolean(command[3]);
				break;
			case 51: {
				int spriteIndex = decodeInt(command[3]);
				byte state = (byte) decodeInt(command[4]);
				Game.npcs[spriteIndex].setNextState(state);
				break;
			}
			case 52:
				Game.allowSave = !decodeBoolean(command[3]);
				break;
			case 53: {
				int target = decodeInt(command[3]);
				int colorIndex = decodeInt(command[4]);
				// colorIndex must be 0 to 5 to pick one of the six fixed values.
				int[] colors = new int[] { 16777215, 16711680, 255, 16776960, 65280, 0 };
				Game.startFlash(target, colors[colorIndex]);
				break;
			}
			case 54: {
				int limit;
				if ((limit = decodeInt(command[3])) == -1) {
					// -1 becomes 999999.
					limit = 999999;
				}

				Game.timeLimit = limit;
				break;
			}
			case 55:
				BattleScene.skipAnimation = decodeBoolean(command[3]);
				break;
			case 56:
				Game.restoreUnits(Game.partyIndexes);
				break;
			case 57: {
				int spriteIndex = decodeInt(command[3]);
				Game.npcs[spriteIndex].setWaypoints(decodeArray(command[4]));
				break;
			}
			case 58: {
				int spriteIndex = decodeInt(command[3]);
				int layer = decodeInt(command[4]);
				Game.npcs[spriteIndex].setModel(layer);
				break;
			}
			case 62: {
				String[] parts;
				if ((parts = splitTrimmed(decodeString(command[3]), ","))[0].equals("null")) {
					MapRenderer.nHintKind = -1;
				} else {
					MapRenderer.nHintKind = parseValue(parts[0]);
					MapRenderer.pHintX = parseValue(parts[1]);
					MapRenderer.pHintY = parseValue(parts[2]);
				}
				break;
			}
			case 63:
			case 64:
				break;
			case 67:
				MapRenderer.isSummoned = decodeBoolean(command[3]);
				break;
			case 70: {
				int action = decodeInt(command[3]);
				Game.map.setAction((byte) action);
				break;
			}
			case 74: {
				int spriteIndex = decodeInt(command[3]);
				int flag = decodeInt(command[4]);
				Game.npcs[spriteIndex].behavior = (byte) flag;
				break;
			}
			case 75:
				// Snapshot of the pending state and the active sprite's position and facing, which
				// opcode 76 turns back into pending battle parameters.
				savedRank = Game.pendingState;
				savedX = Game.npcs[Game.activeIndex].posX;
				savedY = Game.npcs[Game.activeIndex].posY;
				savedDirection = Game.npcs[Game.activeIndex].direction;
				break;
			case 76:
				// Pending flag is true here, unlike opcode 2, where it comes from the script.
				setPending(savedRank, savedX, savedY, savedDirection, true);
				Game.triggerNpc();
				break;
			case 80:
				HudState.showMessage((byte) 0, (byte) 0, decodeString(command[3]), decodeString(command[4]), false, true);
				Game.triggerNpc();
				break;
			case 81: {
				int value = decodeInt(command[3]);
				// Unlike opcode 1, the gate flag is not written while Game.locked is set, and
				// matched is always cleared with a reload requested.
				if (this.targetIndex >= 0 && !Game.locked) {
					ScriptLoader.eventFlags[this.targetIndex] = (byte) value;
				}

				this.matched = false;
				this.reloadPending = true;
				if (hasPendingFlush) {
					flushPending();
				}

				if (this.pendingReset) {
					HudState.setState((byte) 12);
					HudState.saveData.dirty = true;
					this.pendingReset = false;
				}

				if (pendingClear) {
					pendingClear = false;
					HudState.setState((byte) 14);
				}
				break;
			}
			case 86: {
				int spriteIndex = decodeInt(command[3]);
				Game.npcs[spriteIndex].setNextState(13);
				Game.npcs[spriteIndex].setFinishListener(this, command[1]);
				return;
			}
			case 87: {
				int event = decodeInt(command[3]);
				Game.gainEquipSlot(event);
				break;
			}
			case 88: {
				int event = decodeInt(command[3]);
				Game.gainExtraSlot(event);
				break;
			}
			case 89:
				MapRenderer.musicId = (byte) decodeInt(command[3]);
				break;
			case 90: {
				int point = decodeInt(command[3]);
				// Selects the first menu entry only while the point still has a remaining count.
				if (PayPointScreen.hasRemaining(point)) {
					HudState.saveData.menu.select(0);
				}
				break;
			}
			case 91:
				Game.inputLocked = false;
				Game.hideHud = false;
				break;
			case 92:
				Game.inputLocked = true;
				Game.hideHud = true;
				break;
			case 93:
				MapRenderer.inEnding = false;
				Game.battle.releaseUnits();
				break;
			case 94:
				MapRenderer.isSummoned = true;
				break;
			case 95:
				MapRenderer.isSummoned = false;
				break;
			case 96:
				Game.gainCards(decodeInt(command[3]));
				break;
			case 97:
				SpriteQueue.showPopup((short) decodeInt(command[3]), decodeBoolean(command[4]));
				break;
			case 98:
				Game.instance.refreshCamera();
				break;
			case 99:
				Sprite.setFocus(decodeInt(command[3]), (byte) decodeInt(command[4]));
				break;
			case 100:
				MapRenderer.isPaneling = decodeBoolean(command[3]);
				Game.instance.refreshCamera();
				break;
			case 101: {
				int spriteIndex = decodeInt(command[3]);
				int bubbleX = evaluateArithmetic(decodeString(command[4]));
				int bubbleY = evaluateArithmetic(decodeString(command[5]));
				Game.npcs[spriteIndex].setBubble(bubbleX, bubbleY);
				break;
			}
			case 102: {
				short[] values;
				MapRenderer.showPopup((values = decodeArray(command[3]))[0], values[1], values[2], values[3], values[4]);
				break;
			}
			case 103: {
				int spriteIndex = decodeInt(command[3]);
				Game.npcs[spriteIndex].hide();
				break;
			}
			case 104: {
				boolean show = decodeBoolean(command[3]);
				MapRenderer.popupFrame = decodeInt(command[5]);
				// Showing scrolls with velocity 1 and kicks the player sprite's timer; hiding
				// scrolls with -1 and clears the popup frame. The map callback completes the
				// command.
				if (show) {
					MapRenderer.scrollVelocity = 1;
					advanceTimer();
				} else {
					MapRenderer.scrollVelocity = -1;
					MapRenderer.popupFrame = -1;
				}

				MapRenderer.scrollLimit = decodeInt(command[4]);
				Game.map.setCallback(this, command[1]);
				Game.triggerNpc();
				return;
			}
			case 105:
				HudState.setState((byte) 70);
				Game.instance.startMiniGame();
				break;
			case 106:
				Game.map.stageMode = (byte) decodeInt(command[3]);
				break;
			case 107: {
				short[] values = decodeArray(command[3]);
				byte[] bytes = new byte[values.length];

				for (int i = 0; i < values.length; ++i) {
					bytes[i] = (byte) values[i];
				}

				// Same as opcode 41 except reloadOnLoad is true; opcode 108 mirrors 40 the same
				// way.
				HudState.saveData.storeData(bytes);
				HudState.timer = 100;
				HudState.saveData.reloadOnLoad = true;
				HudState.setState((byte) 53);
				Game.triggerNpc();
				break;
			}
			case 108: {
				short[] values = decodeArray(command[3]);
				byte[] bytes = new byte[values.length];

				for (int i = 0; i < values.length; ++i) {
					bytes[i] = (byte) values[i];
				}

				HudState.saveData.restoreData(bytes);
				HudState.timer = 100;
				HudState.saveData.reloadOnLoad = true;
				HudState.setState((byte) 55);
				Game.triggerNpc();
				break;
			}
			case 109:
				HudState.saveData.setSlot(0);
				break;
			case 111: {
				int slot = decodeInt(command[3]);
				HudState.saveData.setSlot(slot);
				break;
			}
			case 112:
				SpriteQueue.repeatType = decodeInt(command[3]);
				SpriteQueue.repeat = decodeBoolean(command[4]);
				break;
			default:
				break;
			}

			// Every case that breaks instead of returning ends here, so its command is marked done
			// at once through its path.
			this.runStoredCommand(command[1]);
		}
	}

	private static void advanceTimer() {
		// Only a player sprite in state -2 is moved to -1, with its animation back to frame 0.
		if (Game.npcs[Game.activeIndex].nextState == -2) {
			Game.npcs[Game.activeIndex].setNextState(-1);
			Game.npcs[Game.activeIndex].animFrame = 0;
		}

	}

	private static void setPending(int rank, int x, int y, int direction, boolean flag) {
		// Overwrites any earlier pending battle; only the last set before a flush is used.
		pendingRank = rank;
		pendingX = x;
		pendingY = y;
		pendingDirection = direction;
		hasPendingFlush = true;
		pendingFlag = flag;
	}

	private static void flushPending() {
		// Spawn is set before the battle is started.
		Game.setSpawn(pendingX, pendingY, pendingDirection, pendingFlag);
		Game.startBattle(pendingRank);
	}

	private static void markBattleStarted() {
		// gameResult 1 is the value that isWin tests.
		pendingClear = true;
		BattleScene.gameResult = 1;
	}

	public static String[] split(String text, String separator) {
		// Parts are trimmed and empty ones dropped, so "a,,b" gives {"a","b"} and later fields
		// shift left; a '\r' just before a separator is removed.
		Vector parts = new Vector();
		int start = 0;
		boolean done = false;

		while (!done) {
			int end;
			if ((end = text.indexOf(separator, start)) == -1) {
				end = text.length();
				done = true;
			}

			int partEnd = end;
			if (end > 0 && text.charAt(end - 1) == '\r') {
				partEnd = end - 1;
			}

			String part;
			if (!(part = text.substring(start, partEnd).trim()).equals("")) {
				parts.addElement(part);
			}

			start = end + 1;
		}

		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private int getOpcode(short[] command) {
		// Entries keep the opcode at [2] because of the two state slots in front.
		return command[2];
	}

	private static String[] splitTrimmed(String text, String separator) {
		return split(text, separator);
	}

	public final boolean isBlockDone() {
		// Steps the tree once, then reports whether the root has status 2.
		this.advanceBlock(this.scriptTree);
		String status;
		return evaluateInt(status = (String) this.scriptTree.elementAt(1)) == 2;
	}

	public static int parseValue(String text) {
		// Same rules as evaluateInt: plain integers, array references and named values.
		return evaluateInt(text);
	}

	private static boolean evaluateCondition(String text) {
		// The last operator character in the text is used; example: "event[3]=1" compares
		// eventFlags[3] with 1, and '~' means not equal.
		int operatorIndex = -1;

		for (int i = 0; i < text.length(); ++i) {
			char c;
			if ((c = text.charAt(i)) == '>' || c == '<' || c == '=' || c == '~') {
				operatorIndex = i;
			}
		}

		if (operatorIndex == -1) {
			// With no operator, a '!' anywhere drops the first character and negates the flag, as
			// in "!KEY_OK".
			if (text.indexOf('!') != -1) {
				return !evaluateFlag(text.substring(1, text.length()));
			}
			return evaluateFlag(text);
		}

		String left = text.substring(0, operatorIndex);
		String right = text.substring(operatorIndex + 1, text.length());
		boolean result = false;
		switch (text.charAt(operatorIndex)) {
		case '<':
			result = evaluateInt(left) < evaluateInt(right);
			break;
		case '=':
			result = evaluateInt(left) == evaluateInt(right);
			break;
		case '>':
			result = evaluateInt(left) > evaluateInt(right);
			break;
		case '~':
			result = evaluateInt(left) != evaluateInt(right);
			break;
		}

		return result;
	}

	// '&' is logical and, '@' is logical or, a leading '!' negates.
	private static synchronized boolean evaluateLogic(String text) {
		// Example: "!(a&b)" keeps "(a&b)" as body with negation set, finds no top-level operator,
		// recurses on "(a&b)" and negates that result.
		boolean result = false;
		ScriptRunner.negatedLogic = false;
		int bangs = 0;

		// Counts '!' characters only at the very start of the text.
		for (int i = 0; i < text.length() && text.charAt(i) == '!' && i == bangs; ++i) {
			++bangs;
		}

		String body = text;
		// The scan breaks on a close paren that comes before the last character, so reaching the
		// end means one pair of parentheses wraps everything.
		if (text.charAt(bangs) == '(') {
			int depth = 1;
			int i;

			for (i = bangs + 1; i < text.length(); ++i) {
				char c;
				if ((c = text.charAt(i)) == '(') {
					++depth;
				} else if (c == ')') {
					--depth;
				}

				if (depth == 0 && i < text.length() - 1) {
					break;
				}
			}

			// the outer parentheses enclose the whole expression
			if (i >= text.length()) {
				// An odd count keeps the parentheses and sets negation; an even count strips them
				// and the '!' signs cancel out.
				ScriptRunner.negatedLogic = bangs % 2 != 0;
				body = ScriptRunner.negatedLogic ? text.substring(bangs, text.length()) : text.substring(bangs + 1, text.length() - 1);
			}
		}

		// Copied now because the recursive calls below overwrite the static.
		boolean negated = ScriptRunner.negatedLogic;
		int depth = 0;
		int operatorIndex = -1;

		for (int i = 0; i < body.length(); ++i) {
			char c;
			if ((c = body.charAt(i)) == '(') {
				++depth;
			} else if (c == ')') {
				--depth;
			}

			// Splits at the first top-level '&' or '@', so "a&b@c" is read as a && (b || c); both
			// operators have the same precedence.
			if (i > 0 && depth == 0 && (c == '&' || c == '@')) {
				operatorIndex = i;
				break;
			}
		}

		// No top-level operator: recurse if parentheses or operators remain inside, otherwise
		// compare or read a flag.
		if (operatorIndex == -1) {
			boolean nested = false;

			for (int i = 0; i < body.length(); ++i) {
				char c;
				if ((c = body.charAt(i)) == '&' || c == '@' || c == '(') {
					nested = true;
					break;
				}
			}

			if (nested) {
				if (negated) {
					return !evaluateLogic(body);
				} else {
					return evaluateLogic(body);
				}
			} else if (negated) {
				return !evaluateCondition(body);
			} else {
				return evaluateCondition(body);
			}
		} else {
			boolean left = evaluateLogic(body.substring(0, operatorIndex));
			char operator = body.charAt(operatorIndex);
			boolean right = evaluateLogic(body.substring(operatorIndex + 1, body.length()));
			switch (operator) {
			case '&':
				result = left && right;
				break;
			case '@':
				result = left || right;
				break;
			}

			return result;
		}
	}

	// A leading '^' negates the value.
	private static synchronized int evaluateArithmetic(String text) {
		int result = 0;
		ScriptRunner.negatedArithmetic = false;
		int carets = 0;

		// Any number of leading carets negates just once.
		for (int i = 0; i < text.length() && text.charAt(i) == '^' && i == carets; ++i) {
			++carets;
			ScriptRunner.negatedArithmetic = true;
		}

		String body;
		if (text.charAt(carets) == '(') {
			int depth = 1;
			int i;

			for (i = carets + 1; i < text.length(); ++i) {
				char c;
				if ((c = text.charAt(i)) == '(') {
					++depth;
				} else if (c == ')') {
					--depth;
				}

				if (depth == 0 && i < text.length() - 1) {
					break;
				}
			}

			if (i >= text.length()) {
				// With negation, the wrapping parentheses stay in the body and the carets are
				// dropped; without, the parentheses are stripped.
				body = ScriptRunner.negatedArithmetic ? text.substring(carets, text.length()) : text.substring(carets + 1, text.length() - 1);
			} else {
				body = text;
			}
		} else {
			// Carets are cut from the front so the operator scan sees the bare expression.
			body = !ScriptRunner.negatedArithmetic ? text : text.substring(carets, text.length());
		}

		boolean negated = ScriptRunner.negatedArithmetic;
		int depth = 0;
		int operatorIndex = -1;

		for (int i = 0; i < body.length(); ++i) {
			char c;
			if ((c = body.charAt(i)) == '(') {
				++depth;
			} else if (c == ')') {
				--depth;
			}

			// The split is at the last operator of the lowest precedence, so that a run of them
			// goes left to right and '*', '/' and '%' bind first.
			if (depth == 0 && (c == '+' || c == '-' || c == '*' || c == '/' || c == '%')
					&& (operatorIndex == -1 || c == '+' || c == '-' || body.charAt(operatorIndex) != '+' && body.charAt(operatorIndex) != '-')) {
				// Examples: "2*3+4" splits at '+' to give 10, "2+3*4" stays split at '+' to give
				// 14, and "8-3-2" splits at the second '-' to give 3.
				operatorIndex = i;
			}
		}

		// No top-level operator: recurse while operators, carets or parentheses remain, otherwise
		// read a single value.
		if (operatorIndex == -1) {
			boolean nested = false;

			for (int i = 0; i < body.length(); ++i) {
				char c;
				if ((c = body.charAt(i)) == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '^' || c == '(') {
					nested = true;
					break;
				}
			}

			if (nested) {
				if (negated) {
					return -evaluateArithmetic(body);
				} else {
					return evaluateArithmetic(body);
				}
			} else {
				// A leaf goes to evaluateInt, so names such as money or event[3] work inside
				// expressions.
				return negated ? -evaluateInt(body) : evaluateInt(body);
			}
		} else {
			// A caret stripped from the body negates the leading operand.
			int left = evaluateArithmetic((negated && body.charAt(0) != '^' ? "^" : "") + body.substring(0, operatorIndex));
			// Example: "^5+2" has body "5+2", so the left side becomes "^5", -5, and the result is
			// -3.
			char operator = body.charAt(operatorIndex);
			int right = evaluateArithmetic(body.substring(operatorIndex + 1, body.length()));
			switch (operator) {
			case '%':
				result = left % right;
				break;
			case '*':
				result = left * right;
				break;
			case '+':
				result = left + right;
				break;
			case '-':
				result = left - right;
				break;
			case '/':
				result = left / right;
				break;
			}

			return result;
		}
	}

	private static boolean evaluateFlag(String text) {
		String name;
		// Surrounding spaces are ignored; any name other than the four listed is false.
		if ((name = text.trim()).equals("true")) {
			return true;
		} else if (name.equals("false")) {
			return false;
		} else if (name.equals("KEY_OK")) {
			return HudState.keyOk;
		} else if (name.equals("isWin")) {
			if (BattleScene.gameResult == 1) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	private static String[] splitArrayRef(String text) {
		int bracket;
		// "event[3]" gives {"event","3"}, using the first '[' and the first ']'; text without '['
		// gives null.
		if ((bracket = text.indexOf("[")) == -1) {
			return null;
		} else {
			String[] parts;
			(parts = new String[2])[0] = text.substring(0, bracket);
			parts[1] = text.substring(bracket + 1, text.indexOf("]"));
			return parts;
		}
	}

	private static int evaluateInt(String text) {
		// Literal integers are tried first, so "-4" never reaches the name lookup.
		String trimmed = text.trim();

		try {
			return Integer.parseInt(trimmed);
		} catch (NumberFormatException e) {
			String[] parts;
			if ((parts = splitArrayRef(trimmed)) != null) {
				String name = parts[0];
				int index = evaluateInt(parts[1]);
				// The index is itself evaluated, so "event[temp]" reads the flag whose index is in
				// ScriptLoader.tempValue.
				if (name.equals("event")) {
					return ScriptLoader.eventFlags[index];
				} else if (name.equals("level")) {
					return Game.units[index].level;
				} else if (name.equals("point")) {
					// Gives 1 while the point still has a remaining count, 0 otherwise.
					return !PayPointScreen.hasRemaining(index) ? 0 : 1;
				}

				if (name.equals("spriteX")) {
					return Game.npcs[index].posX;
				}

				if (name.equals("spriteY")) {
					return Game.npcs[index].posY;
				}

				System.out.println("get array value error !!!   " + name);

				return Integer.MAX_VALUE;
			}

			if (trimmed.equals("temp")) {
				return ScriptLoader.tempValue;
			}

			// "choice" is matched without case; every other name must match exactly.
			if (trimmed.toLowerCase().equals("choice")) {
				return HudState.choice;
			}

			if (trimmed.equals("battleResult")) {
				return BattleScene.gameResult;
			}

			if (trimmed.equals("money")) {
				return Game.gold;
			}

			if (trimmed.equals("card")) {
				return Game.cardCount;
			}

			if (trimmed.equals("talentPoint")) {
				return Game.talentPoint;
			}

			if (trimmed.equals("boomLevel")) {
				return Game.stageIndex;
			}

			if (trimmed.equals("mglevel")) {
				return Game.difficulty;
			}

			if (trimmed.equals("defLevel")) {
				return Game.hitLevel;
			}

			if (trimmed.equals("timeLevel")) {
				return Game.timeLevel;
			}

			// An unknown name prints a message and gives Integer.MAX_VALUE instead of throwing.
			System.out.println("get int value error !!!     " + text);
			return Integer.MAX_VALUE;
		}
	}

	private void setValue(String name, String expr) {
		// The value is computed before the name is resolved, so an unknown target still evaluates
		// its expression.
		String[] parts = splitArrayRef(name);
		int value = evaluateArithmetic(expr);
		// Of the array forms only event[] can be written; its value is cut to a byte, so 300 is
		// stored as 44.
		if (parts != null) {
			String arrayName = parts[0];
			int index = evaluateInt(parts[1]);
			if (arrayName.equals("event")) {
				ScriptLoader.eventFlags[index] = (byte) value;
				return;
			}

			System.out.println("set array value error !!!    " + arrayName);
			return;
		}

		// temp is a full int and takes the value unchanged.
		if (name.equals("temp")) {
			ScriptLoader.tempValue = value;
		}

		if (name.equals("talentPoint")) {
			Game.talentPoint = (short) value;
		} else if (name.equals("money")) {
			Game.gold = value;
		} else if (name.equals("card")) {
			Game.cardCount = value;
		} else if (name.equals("talentPoint")) {
			Game.talentPoint = (byte) value;
		} else if (name.equals("boomLevel")) {
			// These targets are cut to a byte the same way, so values outside -128 to 127 wrap.
			Game.stageIndex = (byte) value;
		} else if (name.equals("mglevel")) {
			Game.difficulty = (byte) value;
		} else if (name.equals("defLevel")) {
			Game.hitLevel = (byte) value;
		} else if (name.equals("timeLevel")) {
			Game.timeLevel = (byte) value;
		} else if (name.equals("choice")) {
			HudState.choice = value;
		}

	}

	// Replaces <int_expr> placeholders with their value.
	public static String formatText(String text) {
		// Text between '<' and '>' is split on '_': with Game.gold at 7, "Gold <int_money>" gives
		// "Gold 7". The brackets are never copied, and tags of any other kind are dropped.
		StringBuffer output = new StringBuffer();
		boolean outside = true;
		StringBuffer tag = new StringBuffer();

		for (int i = 0; i < text.length(); ++i) {
			char c;
			if ((c = text.charAt(i)) == '<') {
				outside = false;
			} else if (c == '>') {
				outside = true;
				String[] parts = split(tag.toString(), "_");
				// The part after "int_" goes through evaluateInt, so any name it knows can appear.
				if (parts[0].equals("int")) {
					output.append(evaluateInt(parts[1]));
				} else if (parts[0].equals("str")) {
					parts[1].trim();
					output.append("!!!error string!!!");
				}

				tag = new StringBuffer();
			} else if (outside) {
				output.append(c);
			} else {
				tag.append(c);
			}
		}

		return output.toString();
	}
}
