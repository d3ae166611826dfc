import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] rgbBuffer;
	private static int imageWidth;
	private static int imageHeight;
	private static int imageType;
	private static byte[] ihdrTag = "IHDR".getBytes();
	private static byte[] plteTag = "PLTE".getBytes();
	private static byte[] trnsTag = "tRNS".getBytes();
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static boolean loaded = false;
	private static byte[] readBuffer = new byte[0x1000]; // 4096 bytes
	private static byte[] chunkBuffer = new byte[0x151A]; // 5402 bytes
	private static boolean chunkPending;
	private static byte[] outputBuffer = new byte[5402];
	private static int bitBuffer;
	private static int bitCount;
	private static Font smallFont2 = Font.getFont(0, 0, 8);
	private static int pressedKey = -1;
	private static int releasedKey = -1;
	private static int screenWidth;
	private static int screenHeight;
	private static int keyState;
	private static int frameTime;
	private static int speed;
	private static int gameState;
	private static short[] codeTable;
	private static boolean paused;
	private static boolean interrupted;
	private static long lastTime;
	private static DataInputStream dataStream;
	private static String[] labels = new String[124];
	private static int[] slotValues = new int[20];
	private static boolean[] slotFlags = new boolean[20];
	private static ByteArrayInputStream byteStream;
	private static boolean running;
	private static boolean stopped;
	private static boolean started = false;
	private static MainMidlet midlet;
	private static GameScreen instance;
	private static boolean pointerDown;
	private static boolean pointerMoved;
	private static boolean hasSelection;
	private static int frameCount;
	private static String statusText;
	private static int[] cursorHistory = new int[5];
	private static int cameraX;
	private static int touchX;
	private static int touchY;
	private static int touchStartX;
	private static int touchStartY;
	private static int scrollX;
	private static int scrollY;
	private static int scrollTargetX;
	private static int scrollTargetY;
	private static int viewWidth;
	private static int viewHeight;
	private static int tileWidth;
	private static int tileHeight;
	private static short[] collisionMap = new short[0xf0]; // 240 elements
	private static short[] tileIndices;
	private static int gameMode;
	private static int headerY;
	private static short[] wordIndices;
	private static String titleText;
	private static SaveSlot[] mapObjects;
	private static int dayCount;
	private static boolean animating;
	private static boolean menuActive;
	private static LetterSprite[] letterSprites;
	private static int bossCount;
	private static int[] charTable;
	private static Box panelBox;
	private static Box boxG;
	private static Envelope cursorEntity;
	private static int actionA;
	private static int actionB;
	private static int actionC;
	private static int actionD;
	private static int initialOffset;
	private static int activeSlot;
	private static int blendMode;
	private static int delayTicks;
	private static Envelope dialogFrame;
	private static Envelope ampEnvelope;
	private static Popup[] popups;
	private static int currentWordLength;
	private static int hintLevel;
	private static boolean confirmPending;
	private static boolean timerPaused;
	private static int startScore;
	private static int focusIndex;
	private static boolean busy;
	private static boolean backlightOn;
	private static boolean canAct;
	private static int lockTimer;
	private static int lettersLeft;
	private static int bonusPoints;
	private static int codeIndex;
	private static int barMax;
	private static int codeValue;
	private static int[] wordElapsed;
	private static int[] tableValues;
	private static int[] codeHints;
	private static boolean codeFailed;
	private static int labelIndex;
	private static int buttonIndex2;
	private static int blinkTicks;
	private static int blinkMax;
	private static boolean comboActive;
	private static boolean animDone;
	private static boolean bonusActive;
	private static String[] itemLabels;
	private static boolean[] itemFlags;
	private static String[] itemIcons;
	private static int[] wordFlags;
	private static int wordCount;
	private static int scoreBase;
	private static int labelPadX;
	private static int displayedScore;
	private static int barX;
	private static int barY;
	private static int modeFlag;
	private static boolean endingShown;
	private static Envelope indicatorD;
	private static int commandReadIndex;
	private static int commandWriteIndex;
	private static boolean modeToggle;
	private static boolean musicPlaying;
	private static boolean sfxPlaying;
	private static boolean sfxLoop;
	private static int[] commandQueue;
	private static int[] commandDefaults;
	private static boolean selectionMode;
	private static boolean scrollEnabled;
	private static int drawX;
	private static int drawRight;
	private static boolean loadingShown;
	
	
	private static void startLevel(boolean restore) {
		endingShown = false;
		setSpriteText(labelIndex, labels[54]);
		drawLabels();
		setBlendFlag(-1, false);
		timerPaused = false;
		focusIndex++;
		comboActive = false;
		int i;
		int i1;
		switch(gameMode) {
			case 0:
				barMax = 0;
				lockTimer = 60000;
				i = 0;
				do {
					wordElapsed[i] = 0;
					tableValues[i] = 0;
				} while((++i) < 5);
				codeIndex = -1;
				clearSlots();
				clearMenuList();
				itemLabels = new String[5];
				itemFlags = new boolean[5];
				if(!restore) {
					itemIcons = new String[5];
					wordFlags = new int[5];
				}
				i = 0;
				while(i < 5) {
					if(!restore) {
						// pick a five-letter word, starting at a random place in the word list
						String word = null;
						int total = wordIndices.length;
						// wordIndices must not be empty, or this modulo throws
						// ArithmeticException.
						int index = nextRandom() % total;
						int lastNotice = 0;
						// Each entry is tried at most once, wrapping at the end; if none has
						// exactly five letters, the last word decoded is kept.
						for(int tries = 0; tries < total; tries++) {
							if(frameTime - lastNotice > 1000) {
								lastNotice = frameTime;
								if(!loadingShown) {
									loadingShown = true;
									startEffect(9, 1);
								}
							}
							int length;
							// A length that is both at least 5 and at most 5 accepts only
							// five-letter words.
							if((length = (word = decodeString(wordIndices[index] & 0xffff)).length()) >= 5 && length <= 5)
								break;
							if(++index >= total)
								index = 0;
						}
						itemLabels[i] = word;
						itemFlags[i] = false;
						itemIcons[i] = itemLabels[i];
						wordFlags[i] = itemLabels[i].length();
						codeHints[i] = computeCodeHint(wordFlags[i]);
						computeCharOffsets(i, codeHints[i]);
					}
					i++;
				}
				wordCount = 5;
				animDone = true;
				bonusActive = true;
				if(restore) {
					SaveSlot slot = mapObjects[gameMode];
					startScore = slot.score;
					scoreBase = slot.score;
					focusIndex = slot.focus;
					lockTimer = slot.timeLeft;
					lettersLeft = slot.lettersLeft;
					timerPaused = slot.timerPaused;
					bonusPoints = slot.bonus;
					hintLevel = slot.hintLevel;
					currentWordLength = slot.wordLength;
					i = 0;
					do {
						if(slot.popupData[i] != -1) {
							popups[i].spriteIndex = slot.popupData[i] & 0xff;
							popups[i].active = true;
							setSpriteDrawn(popups[i].spriteIndex, true);
							setSpriteVisible(popups[i].spriteIndex, true);
							int sprite = popups[i].spriteIndex;
							// The frame comes from bits 8 to 15, matching saveState; a stored 255,
							// or any value past charTable, turns back into -1.
							int frame = slot.popupData[i] >> 8 & 0xff;
							if(sprite >= 0 && letterSprites[sprite].visible) {
								if(frame >= charTable.length)
									frame = -1;
								letterSprites[sprite].frame = frame;
							}
						} else {
							popups[i].active = false;
							setSpriteDrawn(popups[i].spriteIndex, false);
							setSpriteVisible(popups[i].spriteIndex, false);
						}
						hasItem(i);
						popups[i].slot = i;
						popups[i].offset = 0;
					} while(++i < 5);
					setBossMenu(slot.selectedWord, false);
					switch(gameMode) {
						case 0:
							wordCount = slot.wordCount;
							codeIndex = slot.selectedWord;
							itemIcons = new String[wordCount];
							wordFlags = new int[wordCount];
							for(i = 0; i < wordCount; i++) {
								// The low 20 bits hold the string index; zero means no word was
								// saved for this entry.
								if((i1 = (slot.wordData[i] & 0xfffff)) > 0) {
									itemLabels[i] = decodeString(i1);
									itemIcons[i] = itemLabels[i];
								} else
									itemLabels[i] = null;
								// The top bits are the flags: 0x80 marks a solved word and the low
								// 7 bits hold its length.
								wordFlags[i] = slot.wordData[i] >> 20;
								itemFlags[i] = (wordFlags[i] & 0x80) != 0;
								wordElapsed[i] = slot.wordElapsed[i];
								codeHints[i] = slot.wordHints[i];
								computeCharOffsets(i, codeHints[i]);
							}
							bonusActive = true;
							break;
						default:
							break;
					}
					if(timerPaused) {
						setPhase(1);
						drawLabels();
					} else
						setSpriteText(labelIndex, labels[54]);
					selectWord(codeIndex, true, true);
				} else
					selectWord(0, true, true);
				codeValue = 0;
				i = 0;
				// Every one of the five labels must be non-null here; a null entry from restore
				// would throw.
				do
					if((i1 = itemLabels[i].length()) > codeValue)
						codeValue = i1;
				while(++i < 5);
				layoutList();
				setPhase(2);
				break;
			default:
				break;
		}
		drawLabels();
		// The unary minus applies before the shift, so this is a negative value with 12 fractional
		// bits, for example width 40 gives -32 << 12 = -131072.
		actionA = -(panelBox.width - 8) << 12;
		actionC = 0;
		if(initialOffset > 0)
			actionB = (actionD = 0);
		else
			actionB = (actionD = initialOffset << 0xb);
		displayedScore = lockTimer;
	}
	
	
	private static void updateTimer(int elapsed) {
		// Elapsed time is capped at 300 so a long stall cannot drain the timer in one step.
		int timeDelta = elapsed > 300 ? 300 : elapsed;
		switch(gameMode) {
			case 0:
				if(!timerPaused) {
					if((lockTimer -= timeDelta) <= 0) {
						lockTimer = 0;
						endRound(false);
					}
					// Time is added only while the word has 5 points or fewer, so its count stops
					// growing at 6.
					if(codeIndex >= 0 && delayTicks <= 0 && tableValues[codeIndex] <= 5) {
						int step = elapsed > 300 ? 300 : elapsed;
						wordElapsed[codeIndex] += step;
						int count = 0;
						int value = wordElapsed[codeIndex];
						// one point for every full 5000 of time spent on the word
						while(true) {
							value -= 5000;
							// Because of the cap, the loop ends with at most 6, for example 12000
							// gives 2 and 31000 or more gives 6.
							if(value < 0 || count > 5)
								break;
							count++;
						}
						tableValues[codeIndex] = count;
					}
				}
				break;
			default:
				break;
		}
		if(codeFailed) {
			int diff = lockTimer - barMax;
			// barMax moves 40/256 of the gap each step, for example a gap of 1000 moves it by 156.
			barMax += (diff * 40) >> 8;
			// If the step changed the sign of the remaining gap, barMax snaps straight to
			// lockTimer.
			if((diff == 0 ? 0 : diff > 0 ? 1 : -1) != (lockTimer - barMax == 0 ? 0 : lockTimer - barMax > 0 ? 1 : -1))
				barMax = lockTimer;
			if(displayedScore < lockTimer) {
				if((displayedScore += speed * 5) > lockTimer)
					displayedScore = lockTimer;
				labelPadX -= speed;
				// Every 100 units of labelPadX consumed trigger one tickRandom call while
				// ampEnvelope is in state 1.
				while(labelPadX < 0) {
					labelPadX += 0x64;
					if(ampEnvelope.state == 1)
						tickRandom(barX - (barY >> 1), 0 + getFontHeight(0), barY, 12);
				}
			} else
				displayedScore = lockTimer;
		}
	}
	
	
	private static void endRound(boolean finished) {
		// This is set before anything is queued so the save run by command 28 stores no resumable
		// round.
		busy = true;
		setPaused(false);
		switch(gameMode) {
			case 0:
				// Label 99 is used when the time ran out and label 98 otherwise.
				if(lockTimer == 0)
					showTimedMessage(labels[99], 3000, boxG, 0x78, 0x3d, false);
				else
					showTimedMessage(labels[98], 3000, boxG, 0x78, 0x3d, false);
				break;
			default:
				break;
		}
		// The slot is cleared before the queue is rebuilt, so a round that has ended cannot be
		// resumed.
		clearSaveSlot(gameMode);
		// Any commands still pending are dropped; the order below is the full end-of-round
		// sequence.
		resetCommandQueue();
		enqueueCommand(4);
		enqueueCommand(28);
		enqueueCommand(19);
		enqueueCommand(17);
		enqueueCommand(20);
		if(gameMode != 0)
			enqueueCommand(34);
		enqueueCommand(18);
		enqueueCommand(5);
		enqueueCommand(26);
		enqueueCommand(27);
		enqueueCommand(4);
		enqueueCommand(13);
		enqueueCommand(20);
		enqueueCommand(21);
		enqueueCommand(6);
		enqueueCommand(1);
		enqueueCommand(24);
		enqueueCommand(7);
		enqueueCommand(29);
		enqueueCommand(2);
		enqueueCommand(6);
		enqueueCommand(30);
		enqueueCommand(7);
		enqueueCommand(24);
		clearSelection();
	}
	
	
	private static void selectWord(int index, boolean refreshAll, boolean force) {
		// Selecting the current word does nothing unless force is set.
		if(codeIndex == index && !force) {
		} else {
			// The word being left keeps its current hint unless force is set, which skips storing
			// it.
			if(codeIndex >= 0 && !force) {
				codeHints[codeIndex] = codeHintValue();
				computeCharOffsets(codeIndex, codeHints[codeIndex]);
			}
			codeIndex = index;
			setBlendFlag(index, false);
			// Queued key presses are drained so they do not act on the new word.
			while(pollKey(true) != -1)
				;
			clearInputs();
			String str = itemLabels[index];
			currentWordLength = str.length();
			
			for(int i = 0; i < 5; i++) {
				if(i >= currentWordLength) {
					popups[i].active = false;
					setSpriteDrawn(popups[i].spriteIndex, false);
					setSpriteVisible(popups[i].spriteIndex, false);
				} else {
					popups[i].active = true;
					setSpriteDrawn(popups[i].spriteIndex, true);
					setSpriteVisible(popups[i].spriteIndex, true);
					int sprite = popups[i].spriteIndex;
					if(sprite >= 0 && letterSprites[sprite].visible) {
						// show the frame of the letter at this position
						int frame = -1;
						char letter = str.charAt(i);
						for(int n = 0; n < charTable.length; n++) {
							if(charTable[n] == letter) {
								frame = n;
								break;
							}
						}
						letterSprites[sprite].frame = frame;
					}
					if(gameMode != 0)
						hasItem(i);
				}
				popups[i].slot = i;
			}
			if(refreshAll) {
				int i = 0;
				do
					hasItem(i);
				while(++i < 5);
			}
			activeSlot = index;
			layoutList();
			updateLayout();
			refreshSlots();
			// A stored hint of zero means no boss menu is opened for this word.
			if(codeHints[index] != 0) {
				setSoundOn(false);
				setBossMenu(codeHints[index], true);
			}
		}
	}
	
	
	private static void markWordSolved() {
		int j;
		for(int i = 0; i < itemFlags.length; i++) {
			if(!itemFlags[i]) {
				String str = itemLabels[i];
				j = str.length();
				for(int n = 0; n < wordFlags.length; n++)
					if(((wordFlags[n] & 0x7f) == 0 || (wordFlags[n] & 0x7f) == j) && (wordFlags[n] & 0x80) == 0) {
						wordFlags[n] = (0x80 | j);
						itemIcons[n] = new String();
						itemIcons[n] = str;
						break;
					}
			}
		}
	}
	
	
	private static boolean selectNextWord() {
		// The search wraps over the five words and returns false only when all of them are solved.
		int i = codeIndex + 1;
		for(int j = 0; j < 5; j++) {
			if(i >= 5)
				i = 0;
			if((wordFlags[i] & 0x80) == 0) {
				selectWord(i, false, false);
				return true;
			}
			i++;
		}
		return false;
	}
	
	
	private static boolean selectPreviousWord() {
		// The search runs backwards, wraps from 0 to 4, and returns false only when all five are
		// solved.
		int i = codeIndex - 1;
		for(int j = 0; j < 5; j++) {
			if(i < 0)
				i = 4;
			if((wordFlags[i] & 0x80) == 0) {
				selectWord(i, false, false);
				return true;
			}
			i--;
		}
		return false;
	}
	
	
	private static void resetCommandQueue() {
		int i = 0;
		// Zero is the end marker for runCommands, so all 64 entries must be cleared.
		do
			commandQueue[i] = 0;
		while((++i) < 0x40);
		commandReadIndex = (commandWriteIndex = 0);
		sfxPlaying = false;
	}
	
	
	private static void enqueueCommand(int command) {
		// The queue is a 64-entry ring; the write index wraps with & 0x3f and nothing stops it
		// from overwriting entries that have not been read yet.
		commandQueue[commandWriteIndex++] = command;
		commandWriteIndex &= 0x3f;
	}
	
	
	// Runs queued commands until one of them has to wait or the queue ends.
	private static boolean runCommands(int elapsed, boolean silent) {
		// In silent mode the queue runs only while sfxLoop is set, and the waiting commands do not
		// block.
		if(silent && !sfxLoop)
			return false;
		
		while(true) {
			int command = commandQueue[commandReadIndex];
			boolean skip = false;
			// while skipping, only commands 7 and 9 are carried out
			if(sfxPlaying && command != 7 && command != 9)
				skip = true;
			if(!skip) {
				switch(command) {
					case 1:
						if(!silent && animating) {
							updateTransition(elapsed);
							return false;
						}
						break;
					case 2:
						if(!silent) {
							if(animating) {
								updateTransition(elapsed);
								return false;
							}
							musicPlaying = menuActive;
						} else
							musicPlaying = false;
						break;
					case 3:
						startLevel(false);
						break;
					case 4:
						canAct = false;
						setPaused(false);
						setHintState(false);
						bossCount = -1;
						break;
					case 5:
						setHintState(true);
						canAct = true;
						break;
					case 6:
						modeToggle = true;
						sfxPlaying = musicPlaying != modeToggle;
						break;
					case 8:
						modeToggle = false;
						sfxPlaying = musicPlaying != modeToggle;
						break;
					case 7:
					case 9:
						sfxPlaying = false;
						break;
					case 12:
						if(!silent) {
							setEnvelopeState(indicatorD, 2);
							setEnvelopeState(ampEnvelope, 2);
							setEnvelopeState(dialogFrame, 2);
							setEnvelopeState(cursorEntity, 2);
						}
						break;
					case 13:
						setEnvelopeState(indicatorD, 3);
						setEnvelopeState(ampEnvelope, 3);
						setEnvelopeState(dialogFrame, 3);
						setEnvelopeState(cursorEntity, 3);
						break;
					case 14:
						setEnvelopeState(dialogFrame, 2);
						setEnvelopeState(cursorEntity, 2);
						break;
					case 15:
						setEnvelopeState(dialogFrame, 3);
						setEnvelopeState(cursorEntity, 3);
						break;
					case 16:
						setEnvelopeState(dialogFrame, 2);
						break;
					case 17:
						setEnvelopeState(dialogFrame, 3);
						break;
					case 18:
						setEnvelopeState(indicatorD, 2);
						break;
					case 19:
						setEnvelopeState(indicatorD, 3);
						break;
					case 20:
						if(!silent
								&& (indicatorD.state == 2 || indicatorD.state == 3 || ampEnvelope.state == 2 || ampEnvelope.state == 3 || dialogFrame.state == 2 || dialogFrame.state == 3
										|| cursorEntity.state == 2 || cursorEntity.state == 3))
							return false;
						break;
					case 21:
						musicPlaying = false;
						break;
					case 22:
						sfxLoop = true;
						break;
					case 23:
						sfxLoop = false;
						break;
					case 24:
						// The read index is not advanced here, so command 24 stays at the head and
						// returns true on every later call.
						backlightOn = true;
						return true;
					case 25:
						if(animating) {
							updateTransition(elapsed);
							return false;
						}
						break;
					case 26:
						if(!silent) {
							if(modeFlag != 3) {
								setPhase(3);
								return false;
							}
							if(!endingShown)
								return false;
						}
						break;
					case 27:
						finishTransition();
						break;
					case 10:
						markWordSolved();
						lettersLeft--;
						break;
					case 28:
						if(!silent) {
							saveState();
							saveGame(!busy);
						}
						break;
					case 11:
						markWordSolved();
						endRound(true);
						break;
					case 34:
						markWordSolved();
						break;
					case 29:
						showMessageAt(labels[121], boxG, 120, 61, 3);
						break;
					case 31:
					case 32:
						break;
					case 30:
						resetCommandQueue();
						releaseResources();
						applyMode(gameMode, false);
						confirmPending = true;
						advanceFrame();
						return false;
					case 33:
						int i = 0;
						do
							commandQueue[i] = commandDefaults[i];
						while((++i) < 0x40);
						commandReadIndex = 0;
						commandWriteIndex = 0;
						modeToggle = false;
						musicPlaying = false;
						sfxPlaying = false;
						sfxLoop = false;
						menuActive = false;
						return true;
					default:
						return true;
				}
			}
			// A zero entry marks the end of the queue and is never consumed, so the read index
			// stays on it until something new is written there.
			if(commandQueue[commandReadIndex] != 0) {
				commandQueue[commandReadIndex] = 0;
				commandReadIndex = (commandReadIndex + 1) & 0x3f;
			}
		}
	}
	
	
	private static void showMessage(int labelId) {
		setSpriteText(buttonIndex2, labels[labelId]);
		// Only label 56 blinks; any other message clears the blink counters.
		if(labelId == 56) {
			blinkTicks = 20;
			blinkMax = 100;
		} else {
			blinkTicks = 0;
			blinkMax = 0;
		}
		// Each label id maps to a code value 62 above its offset from 56, for example label 60
		// maps to 66.
		codeTable[0x126] = (short) (62 + (labelId - 56));
	}
	
	
	private static void setHintState(boolean shown) {
		// Hints are shown by writing 0 and hidden by writing 2.
		codeTable[0x125] = (short) (shown ? 0 : 2);
	}
	
	
	private static void setPhase(int phase) {
		switch(phase) {
			case 1:
				setSpriteDrawn(buttonIndex2, true);
				setSpriteVisible(buttonIndex2, true);
				showMessage(56);
				break;
			case 2:
				setSpriteDrawn(buttonIndex2, true);
				setSpriteVisible(buttonIndex2, true);
				// The label is 58 plus lettersLeft, so lettersLeft must keep this index within
				// labels.
				showMessage(58 + lettersLeft);
				break;
			case 3:
				setSpriteDrawn(buttonIndex2, false);
				setSpriteVisible(buttonIndex2, false);
				setSpriteText(labelIndex, labels[61]);
				drawLabels();
				setHintState(false);
				endingShown = false;
				break;
		}
		modeFlag = phase;
	}
	
	
	private static void saveState() {
		clearSaveSlot(gameMode);
		// The pending commands run silently first, so this snapshot reflects their effects.
		runCommands(0, true);
		SaveSlot slot = mapObjects[gameMode];
		// The slot is filled only when no round end is in progress; endRound sets busy first, so
		// the save queued by command 28 leaves the slot cleared.
		if(!busy) {
			slot.used = true;
			slot.score = startScore;
			slot.focus = focusIndex;
			slot.timeLeft = lockTimer;
			slot.lettersLeft = lettersLeft;
			slot.timerPaused = timerPaused;
			slot.bonus = bonusPoints;
			slot.selectedWord = codeIndex;
			slot.day = dayCount;
			slot.hintLevel = hintLevel;
			slot.completed = false;
			if(gameMode != 0) {
				slot.locked = false;
				slot.wordIndex = encodeString(null);
				slot.selectedWord = codeHintValue();
			}
			slot.wordCount = wordCount;
			slot.wordData = new int[wordCount];
			if(gameMode != 0) {
				for(int i = 0; i < wordCount; i++) {
					int wordIndex = 0;
					if(itemIcons[i] != null)
						wordIndex = encodeString(itemIcons[i]);
					// Packing is the string index in the low 20 bits and the flags in bits 20 to
					// 27, for example index 1234 with flags 0x85 gives 1234 | (0x85 << 20).
					slot.wordData[i] = (wordIndex & 0xfffff) | ((wordFlags[i] & 0xff) << 20);
				}
				slot.progress = 0;
			} else {
				for(int i = 0; i < wordCount; i++) {
					int wordIndex = 0;
					if(itemLabels[i] != null)
						wordIndex = encodeString(itemLabels[i]);
					slot.wordData[i] = (wordIndex & 0xfffff) | ((wordFlags[i] & 0xff) << 20);
					slot.wordHints[i] = codeHints[i];
					slot.wordElapsed[i] = wordElapsed[i];
				}
			}
			slot.wordLength = currentWordLength;
			for(int i = 0; i < 5; i++) {
				if(popups[i].active) {
					int sprite = popups[i].spriteIndex;
					int frame = sprite < 0 ? 0 : letterSprites[sprite].frame;
					// Packing is the sprite index in the low byte and the frame in the next byte,
					// for example sprite 3 with frame 7 gives 0x0703; a frame of -1 is stored as
					// 255.
					slot.popupData[i] = (popups[i].spriteIndex & 0xff) | ((frame & 0xff) << 8);
				} else
					slot.popupData[i] = -1;
			}
			mapObjects[gameMode] = slot;
		}
	}
	
	
	private static void tickRandom(int i, int j, int k, int l) {
		
		nextRandom();
		
		nextRandom();
	}
	
	
	private static void setPaused(boolean mode) {
		// Nothing happens when the mode does not change.
		if(mode != selectionMode) {
			selectionMode = mode;
			stopMusic();
			if(gameMode == 0) {
				activeSlot = codeIndex;
				layoutList();
				setBlendFlag(codeIndex, false);
				return;
			}
			activeSlot = blendMode;
			layoutList();
		}
	}
	
	
	private static void drawTile(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		drawX = paramInt2;
		// drawX and drawRight record the horizontal span, from paramInt2 to paramInt2 plus
		// paramInt4.
		drawRight = paramInt2 + paramInt4;
		drawWindow(paramInt1, paramInt2, paramInt3, paramInt4);
	}
	
	
	private static int getScrollOffset() {
		int i = -1;
		if(scrollEnabled)
			i = hasSelection && cameraX >= 0 ? cursorHistory[cameraX] : 0;
		if(scrollEnabled)
			updateScroll(i);
		return headerY;
	}
}
