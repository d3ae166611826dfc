import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static and shared by every instance. A popup is either in a choice slot (slot) or,
 * once placed, on an edge (edge). Across the first currentWordLength popups the slot values stay a
 * permutation of 0..currentWordLength-1.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] workInts;
	private static int bufferLength;
	private static int displayScreen;
	/**
	 * PNG chunk type names, as ASCII bytes.
	 */
	private static byte[] endChunkType = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] chunkBuffer2 = new byte[5402];
	private static Font smallFont2 = Font.getFont(0, 0, 8);
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int fontState;
	private static int frameTick;
	private static int accum;
	private static boolean dirty;
	private static int[] deltaHistory = new int[4];
	private static byte[] dataBuffer;
	private static int[] scratchInts;
	private static DataInputStream resourceStream;
	private static String[] labels = new String[124];
	private static boolean[] charEnabled = new boolean[85];
	private static boolean[] flagsB = new boolean[20];
	private static Graphics graphics;
	private static DataInputStream loadReader;
	private static boolean hasItem;
	private static boolean inGame;
	private static boolean hasRequestedExit;
	private static boolean busy3 = false;
	private static GameApp appHost;
	public static Thread gameThread;
	private static GameScreen instance;
	private static String pendingText;
	private static int itemCount;
	private static int currentTime;
	private static int deferredScreen;
	private static int cameraY2;
	private static int frameLimit;
	private static int coinCount;
	private static int cursorState;
	private static int bestScore;
	private static int dragOffset;
	private static String currentText;
	private static short[] attrTable = new short[250];
	private static short[] collisionMap = new short[240];
	private static String pendingMessage;
	private static int gameMode;
	private static short[] sinTable;
	private static boolean isGameOver;
	private static int boxWidth;
	private static int boxHeight;
	private static String currentWord;
	private static Entity[] entities;
	private static int primaryChannel;
	private static boolean busy4;
	private static String dialogText;
	private static boolean animating;
	private static boolean helpOpen;
	private static boolean autoClose;
	private static boolean debugMode;
	private static int menuCursorX;
	private static boolean inventoryOpen;
	private static String pendingText2;
	private static int hintIndex;
	private static int hintTimer;
	private static boolean hintVisible;
	private static int saveSlot;
	private static boolean hasTarget;
	private static boolean keyWasDown;
	private static int animPhase;
	private static int bossTimer;
	private static int bossMoves;
	private static Sprite[] bossAttacks;
	private static int bossDamage;
	private static int bossIndex;
	private static int[] bossHits;
	private static int bossCount;
	private static Rect bossMenu;
	private static Rect boxB;
	private static Rect boxC;
	private static DialogBox cursorEntity;
	private static int fillColor;
	private static int highlightColor;
	private static int downSprite;
	private static int[] colorBuffer;
	private static int[] alphaBuffer;
	private static int blendMode;
	private static int blendAlpha;
	private static int cellWidth;
	private static int cellHeight;
	private static boolean gradientEnabled;
	private static int[] edgeStarts;
	private static int[] edgeEnds;
	private static int lineCount;
	private static int delayTicks;
	private static int[] edgeFlags;
	private static int queueC;
	private static int[] edgeWeights;
	private static DialogBox dialogFrame;
	private static Choice[] choices;
	private static int[] baseX;
	private static int[] baseY;
	private static int choiceCount;
	private static int choiceIndex;
	private static boolean choiceEnabled;
	private static DialogBox ampEnvelope;
	private static int infoIndex;
	private static Popup[] popups;
	private static int currentWordLength;
	private static boolean hasPendingClick;
	private static int hintLevel;
	private static boolean flagQ;
	private static boolean confirmPending;
	private static boolean flagS;
	private static int startScore;
	private static int focusIndex;
	private static boolean busy;
	private static boolean backlightOn;
	private static boolean canAct;
	private static int lettersLeft;
	private static int codeIndex;
	private static int[] codeDigits;
	private static int[] codeSlots;
	private static int[] codeHints;
	private static boolean codeFailed;
	private static int leftLabelId;
	private static int labelIndex;
	private static boolean bonusActive;
	private static boolean bonusReady;
	private static String[] itemLabels;
	private static int[] labelWidths;
	private static int displayedTyped;
	private static int labelPadX;
	private static int barWidth;
	private static int blinkTimer;
	private static int displayedScore;
	private static DialogBox indicatorD;
	private static boolean sfxLoop;
	private static int[] commandQueue;
	private static int[] commandDefaults;
	private static boolean noteOn;
	private static boolean isCompact;
	private static boolean needsRedraw;

	private static void setBlendMode(int var0, boolean var1) {
		// Choosing a blend mode restarts its alpha from 0.
		blendAlpha = 0;
		blendMode = var0;
	}

	/**
	 * -1 marks an empty entry. edgeFlags holds the popup placed on each edge and edgeWeights the
	 * popup queued for it. delayTicks counts placed popups. Both arrays must already be allocated.
	 */
	private static void resetEdges() {
		delayTicks = 0;
		queueC = 0;

		for(int i = 0; i < 5; ++i) {
			edgeFlags[i] = -1;
			edgeWeights[i] = -1;
		}

	}

	private static void drawWordLetters() {
		int half = getFontHeight(0) >> 1;

		for(int i = 0; i < currentWordLength; ++i) {
			int phase;
			// Each letter starts 512 phase units after the previous one, clamped to 0..4096. phase
			// << 7 >> 12 maps that to table index 0..128; for example time 1000 and i 1 give 1488
			// and index 46.
			if ((phase = (dialogFrame.time << 1) - (i << 9)) > 4096) {
				phase = 4096;
			}

			if (phase < 0) {
				phase = 0;
			}

			// Even letters start 128 px right and odd ones 128 px left. The offset shrinks to 0 as
			// the table entry reaches 256.
			int offset = ((i & 1) == 0 ? 128 : -128) * (256 - sinTable[phase << 7 >> 12]) >> 8;
			// In mode 0 only the first codeSlots[codeIndex] letters of the selected code are drawn
			// filled. A negative codeIndex draws every letter empty.
			if (gameMode == 0 && codeIndex >= 0) {
				boolean on = i < codeSlots[codeIndex];
				drawButton(edgeStarts[i] + offset, edgeEnds[i], on);
				if (on) {
					graphics.setColor(1056792);
					drawText(0, mapKeyLabel(itemLabels[codeIndex].substring(i, i + 1)), edgeStarts[i] + offset, edgeEnds[i] - half, 17);
				}
			} else {
				drawButton(edgeStarts[i] + offset, edgeEnds[i], false);
			}
		}

	}

	/**
	 * Returns the lowest index of the highest run of empty edges. [A,-,-,B,-] gives 4, [A,-,-,B,C]
	 * gives 1, all empty gives 0 and all filled gives -1.
	 */
	private static int findEmptyEdge() {
		int found = -1;

		int i;
		for(i = currentWordLength - 1; i >= 0; --i) {
			if (edgeFlags[i] == -1) {
				if (found == -1 || i <= found) {
					found = i;
				}
			} else if (found != -1) {
				return found;
			}
		}

		return found;
	}

	/**
	 * Fails when every edge is taken, edgeIndex is out of range, or another active placed popup
	 * holds the edge. The target fields are taken from the sprite's current position, so the move
	 * starts where the popup is now.
	 */
	private static boolean assignEdge(int popupIndex, int edgeIndex) {
		if (delayTicks < currentWordLength && edgeIndex < currentWordLength) {
			for(int i = 0; i < currentWordLength; ++i) {
				if (popups[i].active && popups[i].placed && popups[i].edge == edgeIndex) {
					return false;
				}
			}

			popups[popupIndex].edge = edgeIndex;
			popups[popupIndex].placed = true;
			setupPopupTargets(popupIndex);
			edgeFlags[edgeIndex] = popupIndex;
			++delayTicks;
			setSpriteDrawn(popups[popupIndex].entityId, false);
			scheduleSprite(popups[popupIndex].entityId);
			// bossTimer keeps the frame of the latest placement.
			bossTimer = frameTick;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the popup off the highest filled edge and returns the slot it now holds, or -1 when no
	 * edge is filled.
	 */
	private static int releaseEdge(boolean flag) {
		int edge = -1;
		for(int i = currentWordLength - 1; i >= 0; --i) {
			if (edgeFlags[i] != -1) {
				edge = i;
				break;
			}
		}

		if (edge != -1) {
			int popupIndex = edgeFlags[edge];
			if (delayTicks > 0 && popupIndex != -1) {
				--delayTicks;
				// slots still held by popups that are not placed on an edge
				int mask = 0;

				for(int i = 0; i < currentWordLength; ++i) {
					if (!popups[i].placed) {
						mask |= 1 << popups[i].slot;
					}
				}

				// This is the lowest slot no unplaced popup holds. A placed popup owns it, so the
				// two swap slots to keep the slots a permutation.
				int newSlot = -1;
				for(int i = 0; i < currentWordLength; ++i) {
					if ((mask & 1 << i) == 0) {
						newSlot = i;
						break;
					}
				}

				int otherIndex = -1;
				for(int i = 0; i < currentWordLength; ++i) {
					if (popups[i].slot == newSlot) {
						otherIndex = i;
						break;
					}
				}

				popups[popupIndex].placed = false;
				popups[otherIndex].slot = popups[popupIndex].slot;
				popups[popupIndex].slot = newSlot;
				setupPopupTargets(popupIndex);
				edgeFlags[edge] = -1;
				setSpriteDrawn(popups[popupIndex].entityId, true);
				scheduleSprite(popups[popupIndex].entityId);
				return newSlot;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Replays queued assignments only while nothing is placed. Returns true even if assignEdge
	 * refuses some of them.
	 */
	private static boolean flushQueue() {
		if (queueC > 0 && delayTicks == 0) {
			for(int i = 0; i < 5; ++i) {
				if (edgeWeights[i] != -1) {
					assignEdge(edgeWeights[i], i);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	// true when the filled edges form one unbroken run starting at the first edge
	private static boolean isSequenceComplete() {
		// With flags [a, b, -1] and delayTicks 2 the run ends at i 1 and matches the count. [a,
		// -1, c] with 2 does not. The i == currentWordLength - 1 test stops edgeFlags[i + 1] from
		// being read past the word.
		if (delayTicks < 2) {
			return false;
		} else {
			for(int i = 0; i < currentWordLength; ++i) {
				if (i == currentWordLength - 1 || edgeFlags[i + 1] == -1) {
					if (delayTicks == i + 1) {
						return true;
					}

					return false;
				}
			}

			return false;
		}
	}

	/**
	 * In game over this strip is fixed at y 58 and layoutChoices puts boxB under it. Otherwise it
	 * sits above boxB, reading the boxB.y set by layoutChoices.
	 */
	private static void layoutPopups() {
		boxC.x = 0;
		boxC.width = 128;
		boxC.height = 19;
		if (isGameOver) {
			boxC.y = 58;
		} else {
			boxC.y = boxB.y - boxC.height;
		}

		int rowY = boxC.y + 12;
		int step = boxWidth + 2;
		// Centres the row on x 64. For example boxWidth 14 and 5 letters give step 16 and start
		// 32, so the edges sit at 32..96.
		int startX = 64 - (step * (currentWordLength - 1) >> 1);

		for(int i = 0; i < currentWordLength; ++i) {
			edgeStarts[i] = startX;
			edgeEnds[i] = rowY;
			startX += step;
		}

		setSpritePosition(lineCount, 64, rowY);
		setSpriteSize(lineCount, boxWidth * currentWordLength + 1 * (currentWordLength - 1), boxHeight);
	}

	/**
	 * Moves choiceCount to the next slot held by an unplaced popup. Without wrap it returns false
	 * at the last slot and leaves choiceCount as it was. With wrap the starting slot is tried
	 * last.
	 */
	private static boolean nextFreeChoice(boolean wrap) {
		int candidate = choiceCount;

		for(int i = 0; i < currentWordLength; ++i) {
			++candidate;
			if (candidate >= currentWordLength) {
				if (!wrap) {
					return false;
				}

				candidate = 0;
			}

			for(int j = 0; j < currentWordLength; ++j) {
				if (popups[j].slot == candidate && !popups[j].placed) {
					choiceCount = candidate;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Same search as nextFreeChoice, run backwards, and it always wraps.
	 */
	private static boolean prevFreeChoice(boolean wrap) {
		int candidate = choiceCount;

		for(int i = 0; i < currentWordLength; ++i) {
			--candidate;
			if (candidate < 0) {
				candidate = currentWordLength - 1;
			}

			for(int j = 0; j < currentWordLength; ++j) {
				if (popups[j].slot == candidate && !popups[j].placed) {
					choiceCount = candidate;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Index of the unplaced popup in the selected slot, or -1 when that slot's popup is placed.
	 */
	private static int findChoicePopup() {
		for(int i = 0; i < currentWordLength; ++i) {
			if (popups[i].slot == choiceCount && !popups[i].placed) {
				return i;
			}
		}

		return -1;
	}

	private static void drawBoxes() {
		int i;
		// Tiles frame 24 every 20 px across the 128 px width.
		for(i = 0; i < 128; i += 20) {
			drawFrame(24, i, boxB.y + 10 + infoIndex, 20, 0);
		}

		for(i = 0; i < currentWordLength; ++i) {
			int phase;
			// Same staggered phase as drawWordLetters, so the boxes and the letters move together.
			if ((phase = (dialogFrame.time << 1) - (i << 9)) > 4096) {
				phase = 4096;
			}

			if (phase < 0) {
				phase = 0;
			}

			int ex = 256 - sinTable[phase << 7 >> 12];
			drawFrame(26, baseX[i] + (((i & 1) != 0 ? 128 : -128) * ex >> 8), baseY[i] + infoIndex, 3, 0);
		}

		// The cursor shows only while the selected slot holds an unplaced popup and
		// dialogFrame.state is 1. choiceIndex keeps x with 12 fraction bits.
		if (choiceEnabled) {
			if (findChoicePopup() != -1) {
				if (dialogFrame.state == 1) {
					drawFrame(66, choiceIndex >> 12, baseY[choiceCount] + (boxHeight >> 1) + infoIndex, 17, 0);
				}
			}
		}
	}

	private static void layoutChoices() {
		if (isGameOver) {
			boxB.y = boxC.y + boxC.height;
		} else {
			boxB.y = 43;
		}

		boxB.x = 0;
		boxB.width = 128;
		// The choice area always ends at y 116.
		boxB.height = 116 - boxB.y;
		int rowY = boxB.y + 12;
		int step = boxWidth + 1;
		// Same centring as layoutPopups, with a 1 px gap.
		int startX = 64 - (step * (currentWordLength - 1) >> 1);

		for(int i = 0; i < currentWordLength; ++i) {
			baseX[i] = startX;
			baseY[i] = rowY;
			startX += step;
		}

	}

	private static void resetChoice(int index) {
		choices[index].targetX = 64;
		choices[index].targetY = 0;
	}

	// slots are packed three bits per popup
	private static void shufflePopups(boolean flag) {
		// Unplaced popups get slots 0 upward in order of their random value, and placed popups get
		// the slots after them. For example 4 popups with values 3,0,2,1 and popup 2 placed:
		// popups 1,3,0 get slots 0,1,2 and popup 2 gets 3. delayTicks must equal the number of
		// placed popups, or a pass finds no popup.
		int perm = randomPermutation(currentWordLength);
		int packed = perm;
		int slotMask = 0;
		int newPacked = 0;
		int counter = 0;

		int i;
		int j;
		int value;
		int bestIndex;
		int bestValue;
		for(i = 0; i < currentWordLength - delayTicks; ++i) {
			bestValue = 8;
			bestIndex = -1;

			for(j = 0; j < currentWordLength; ++j) {
				if (!popups[j].placed && (slotMask & 1 << j) == 0) {
					value = packed >> j * 3 & 7;
					if (value < bestValue) {
						bestValue = value;
						bestIndex = j;
					}
				}
			}

			slotMask |= 1 << bestIndex;
			newPacked |= (counter & 7) << bestIndex * 3;
			++counter;
		}

		for(i = 0; i < delayTicks; ++i) {
			bestValue = 8;
			bestIndex = -1;

			for(j = 0; j < currentWordLength; ++j) {
				if (popups[j].placed && (slotMask & 1 << j) == 0) {
					value = packed >> j * 3 & 7;
					if (value < bestValue) {
						bestValue = value;
						bestIndex = j;
					}
				}
			}

			slotMask |= 1 << bestIndex;
			newPacked |= (counter & 7) << bestIndex * 3;
			++counter;
		}

		applyPermutation(newPacked, flag);
	}

	// random permutation packed three bits per entry; the identity is rejected while no edge is filled
	private static int randomPermutation(int count) {
		while(true) {
			int used = 0;
			int packed = 0;

			for(int j = 0; j < count; ++j) {
				// The first pick ends up in the highest bits. A count above 10 would shift entries
				// out of the int.
				int pick = nextRandom() % (count - j);

				for(int i = 0; i < count; ++i) {
					if ((used & 1 << i) == 0) {
						if (pick == 0) {
							used |= 1 << i;
							packed = packed << 3 | i & 7;
							break;
						}

						--pick;
					}
				}
			}

			// With delayTicks 0, a count of 0 or 1 only ever yields the identity, so this never
			// returns.
			if (delayTicks != 0) {
				return packed;
			}

			int rest = packed;
			for(int i = 0; i < count; ++i) {
				if ((rest & 7) != i) {
					return packed;
				}

				rest >>= 3;
			}
		}
	}

	/**
	 * Popup i takes the three bits at i * 3. With flag set, the choice at the new slot starts from
	 * the target of the old slot, and progress 65536 restarts its move.
	 */
	private static void applyPermutation(int packed, boolean flag) {
		for(int i = 0; i < currentWordLength; ++i) {
			int slot = packed & 7;
			packed >>= 3;
			if (flag) {
				int oldSlot = popups[i].slot;
				int fromIndex = slot;
				int toIndex = oldSlot;
				choices[fromIndex].startX = choices[toIndex].targetX;
				choices[fromIndex].startY = choices[toIndex].targetY;
				choices[fromIndex].x = choices[toIndex].targetX;
				choices[fromIndex].y = choices[toIndex].targetY;
				choices[fromIndex].progress = 65536;
			}

			popups[i].slot = slot;
		}

	}

	private static int popupX(int index) {
		return popups[index].placed ? edgeStarts[popups[index].edge] : choices[popups[index].slot].x;
	}

	private static int popupY(int index) {
		return popups[index].placed ? edgeEnds[popups[index].edge] : choices[popups[index].slot].y;
	}

	private static void setupPopupTargets(int index) {
		popups[index].progress = 65536;
		int entityId = popups[index].entityId;
		popups[index].targetX = getSpriteX(entityId) + getSpriteOffsetX(entityId);
		popups[index].targetY = getSpriteY(entityId) + getSpriteOffsetY(entityId);
	}

	/**
	 * Same layout as applyPermutation reads, with popup 0 in the lowest three bits.
	 * applyPermutation(packPermutation(), false) therefore leaves the slots unchanged.
	 */
	private static int packPermutation() {
		int packed = 0;

		for(int i = currentWordLength - 1; i >= 0; --i) {
			packed <<= 3;
			packed |= popups[i].slot & 7;
		}

		return packed;
	}

	private static void updatePopups(int frame) {
		// Start delays for the drop-in of the five popups, 512 phase units per step, so they do
		// not fall in index order.
		int[] order = new int[]{0, 2, 1, 6, 4, 5, 3, 7};

		for(int i = 0; i < 5; ++i) {
			if (popups[i].active) {
				if (popups[i].progress > 0) {
					Popup popup = popups[i];
					int distance = popup.progress;
					// frame above 1101 overflows 1,950,000 * frame.
					int step = frame * 7500 * 260;
					int dx = popupX(i) - popups[i].targetX;
					int dy = popupY(i) - popups[i].targetY;
					int dist2 = dx * dx + dy * dy;
					int root = dist2;

					// fixed-point square root by Newton iteration
					while(true) {
						if (root == 0) {
							root = 1;
						}

						// Precedence makes this (root + (dist2 << 8) / root) >> 1. It converges to
						// sqrt(256 * dist2), which is 16 times the distance, and stops once two
						// estimates differ by less than 256.
						int next = root + (dist2 << 8) / root >> 1;
						if (root - next < 256 && next - root < 256) {
							// Dividing by the distance gives every move the same pixel speed. At
							// 100 px and frame 1 that is 1,950,000 / 1600 = 1218 per tick, about
							// 54 ticks from 65536.
							popup.progress = distance - step / next;
							if (popups[i].progress <= 0) {
								int entityId = popups[i].entityId;
								// An entity's first arrival sets its bit and removes it from
								// bossHits, shifting the rest down. Later arrivals change nothing.
								if ((bossDamage & 1 << entityId) == 0) {
									bossDamage |= 1 << entityId;

									for(int k = 0; k < bossIndex; ++k) {
										if (bossHits[k] == entityId) {
											for(int m = k; m < bossIndex - 1; ++m) {
												bossHits[m] = bossHits[m + 1];
											}

											--bossIndex;
											break;
										}
									}
								}

								popups[i].progress = 0;
							}
							break;
						}

						root = next;
					}
				}

				// progress >> 9 maps 65536..0 to index 128..0. The two weights sum to 256, and >>
				// 8 scales back to pixels.
				short wave = sinTable[popups[i].progress >> 9];
				int x = popups[i].targetX * wave + popupX(i) * (256 - wave);
				int y = popups[i].targetY * wave + popupY(i) * (256 - wave);
				setSpritePosition(popups[i].entityId, x >> 8, y >> 8);
			}

			// Runs for all five popups, active or not.
			int phase;
			if ((phase = (dialogFrame.time << 1) - (order[i] << 9)) > 4096) {
				phase = 4096;
			}

			if (phase < 0) {
				phase = 0;
			}

			short wave = sinTable[phase << 7 >> 12];
			// Drops in from 116 px above, reaching 0 as the table entry reaches 256.
			int offsetY = -116 * (256 - wave) >> 8;
			setSpriteOffset(popups[i].entityId, 0, offsetY);
		}

	}

	/**
	 * Draws 16 values per active placed popup, so later random picks depend on how many popups are
	 * placed.
	 */
	private static void consumeRandom() {
		for(int i = 0; i < 5; ++i) {
			if (popups[i].active && popups[i].placed && popups[i].active) {
				for(int j = 0; j < 8; ++j) {
					nextRandom();
					nextRandom();
				}
			}
		}

	}

	/**
	 * Rebuilds all per-round state for the given mode. flag goes to startLevel, and when it is
	 * false command 28 is also queued.
	 */
	private static void resetState(int mode, boolean flag) {
		busy4 = false;
		needsRedraw = false;
		noteOn = false;
		isCompact = false;
		confirmPending = true;
		flagS = false;
		sfxLoop = false;
		gameMode = mode;
		focusIndex = 0;
		displayedScore = 0;
		displayedTyped = 0;
		switch(mode) {
		case 0:
			codeFailed = true;
			lettersLeft = 0;
			break;
		default:
			break;
		}

		busy = false;
		backlightOn = false;
		dialogText = null;
		menuCursorX = 0;
		animating = false;
		helpOpen = false;
		debugMode = false;
		autoClose = false;
		inventoryOpen = false;
		pendingText2 = null;
		hintIndex = 1;
		hintTimer = 1;
		hintVisible = false;
		saveSlot = 0;
		hasTarget = false;
		keyWasDown = false;
		animPhase = 0;
		consumeKey(32);
		codeHints = new int[5];
		codeDigits = new int[5];
		codeSlots = new int[5];

		int i;
		for(i = 0; i < 5; ++i) {
			codeHints[i] = 0;
			codeDigits[i] = 0;
			codeSlots[i] = 0;
		}

		labelWidths = new int[6];
		// Only the first six widths are copied.
		int[] widths = new int[]{0, 0, 6, 6, 6, 4, 3, 3, 2};

		for(i = 0; i <= 5; ++i) {
			int width = widths[i];
			labelWidths[i] = width;
		}

		bossAttacks = new Sprite[20];

		for(i = 0; i < 20; ++i) {
			bossAttacks[i] = new Sprite();
			bossAttacks[i].active = false;
			bossAttacks[i].visible = false;
			bossAttacks[i].hit = false;
			bossAttacks[i].done = false;
			bossAttacks[i].target = -1;
			bossAttacks[i].source = -1;
			bossAttacks[i].ticks = 0;
		}

		bossHits = new int[20];
		bossMoves = 0;
		bossCount = -1;
		// The low 20 bits start set (2^20 - 1 = 1048575).
		bossDamage = 1048575;
		bossIndex = 0;
		setSpriteDrawn(leftLabelId = allocSprite(2), true);
		setSpriteText(leftLabelId, labels[55]);
		setSpriteVisible(leftLabelId, true);
		setSpriteDrawn(labelIndex = allocSprite(2), true);
		setSpriteText(labelIndex, labels[54]);
		setSpriteVisible(labelIndex, true);
		resetCursor();
		edgeStarts = new int[5];
		edgeEnds = new int[5];
		lineCount = allocSprite(4);
		// edgeFlags and edgeWeights must exist before resetEdges writes into them.
		edgeFlags = new int[5];
		edgeWeights = new int[5];
		setSpriteDrawn(lineCount, true);
		resetEnvelope(dialogFrame, 0);
		resetEdges();
		popups = new Popup[5];

		for(i = 0; i < 5; ++i) {
			popups[i] = new Popup();
			popups[i].active = false;
			popups[i].placed = false;
			popups[i].entityId = -1;
		}

		for(i = 0; i < 5; ++i) {
			popups[i].entityId = allocSprite(1);
			setSpriteDrawn(popups[i].entityId, false);
			setSpriteVisible(popups[i].entityId, false);
		}

		choices = new Choice[5];

		for(i = 0; i < 5; ++i) {
			choices[i] = new Choice();
			choices[i].progress = 0;
		}

		baseX = new int[5];
		baseY = new int[5];
		choiceCount = 0;
		choiceIndex = 0;
		choiceEnabled = true;
		highlightColor = allocSprite(0);
		downSprite = allocSprite(0);
		setSpriteDrawn(highlightColor, true);
		setSpriteDrawn(downSprite, true);
		setSpriteVisible(highlightColor, false);
		setSpriteVisible(downSprite, false);
		setSpriteFrame(highlightColor, 12, gameMode != 0 ? 2 : 3);
		setSpriteFrame(downSprite, 12, gameMode != 0 ? 0 : 1);
		setSpriteDrawn(fillColor = allocSprite(4), true);
		colorBuffer = new int[5];
		alphaBuffer = new int[5];
		blendMode = -1;
		cellWidth = 0;
		// cellWidth ends as the widest single letter of currentWord plus 2, so currentWord must
		// already be set.
		cellHeight = getFontHeight(0) + 2;

		for(i = 0; i < currentWord.length(); ++i) {
			int width;
			if ((width = textWidth(0, mapKeyLabel(currentWord.substring(i, i + 1))) + 2) > cellWidth) {
				cellWidth = width;
			}
		}

		gradientEnabled = false;
		entities = new Entity[8];

		for(i = 0; i < 8; ++i) {
			entities[i] = new Entity();
			entities[i].active = false;
		}

		primaryChannel = -1;
		bonusActive = false;
		bonusReady = false;
		choiceCount = 0;
		// choiceIndex holds x with 12 fraction bits, as drawBoxes reads it.
		choiceIndex = baseX[0] << 12;
		startScore = 0;
		displayedTyped = 0;
		labelPadX = 0;
		barWidth = 1;
		hintLevel = 0;
		startLevel(flag);
		commandQueue = new int[64];
		commandDefaults = new int[64];
		resetCommandQueue();
		canAct = true;
		flagQ = true;
		drawHud();
		resetEnvelope(ampEnvelope, 0);
		resetEnvelope(dialogFrame, 0);
		resetEnvelope(cursorEntity, 0);
		enqueueCommand(4);
		if (!flag) {
			enqueueCommand(28);
		}

		enqueueCommand(12);
		enqueueCommand(20);
		enqueueCommand(5);
		resetEnvelope(indicatorD, 0);
		blinkTimer = 1450;
		hasPendingClick = true;
	}
}
