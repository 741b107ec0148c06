import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, Tables
{
	private static int		prevState;
	public static int		state;
	public static int		pendingState;
	public static int		stateParam;
	private static Sprite	upperAnim;
	private static Sprite	lowerAnim;
	public static Sprite	menuAnim;
	private static Sprite	selectAnim;
	public static Sprite	backAnim;
	public static Sprite	cursorAnim;
	public static Sprite	effectAnim;
	public static Sprite	hintAnim;
	public static Sprite	loadingAnim;
	public static Sprite	overlayAnim;
	private static String[]	saveSlots;
	private static int[]	slotTable;
	private static int[]	auxTable;
	public static int[]		activeTable;
	public static int		targetState;
	public static int		textTimer;
	public static int		selectedSlot;
	private static int[]	optionValues;
	private static int[]	optionItems;
	private static int[]	menuMemory;
	private static int[]	menuEntries;
	private static int		selectedIndex;
	private static int		scrollOffset;
	private static int		itemCount;
	private static int		visibleCount;
	private static int		transitionType;
	static boolean			needsRedraw;
	private static boolean	confirmPending;
	private static int		confirmId;
	private static int		confirmChoice;
	public static boolean	extraEnabled;
	private static byte[]	cachedData;
	private static boolean	soundEnabled;
	public static int		tick;
	static boolean			paused;
	public static int		loadMode;
	public static int		viewX;
	public static int		viewY;
	public static int		auxValue;
	private static int[]	auxArray;
	public static boolean	touchPressed;
	public static boolean	touchDragged;
	public static boolean	touchReleased;
	public static boolean	itemPressed;
	public static boolean	backPressed;
	private static boolean	showUnlock;
	private static Vector	clickTable;
	static Button			btnSelected;
	private static boolean	confirmMode;
	private static int		confirmUpOffset;
	private static int		confirmDownOffset;
	private static Sprite	confirmAnim;
	private static boolean	backgroundDrawn;
	private static boolean	unlockMessage;
	private static int		textScroll;
	private static int		savedLineSpacing;
	private static boolean	canScrollUp;
	private static boolean	canScrollDown;
	public static Sprite2[]	sprite;
	public static String	infoText;
	private static int		animStep;
	private static int		animFrame;
	public static short[]	textLines;
	public static boolean	fullRedraw;
	private static boolean	skipIntro;
	static Image			bufferImage;
	static Graphics			bufferGraphics;
	public static Graphics	screen = null;
	private static boolean	forceRedraw;
	private static MIDlet	midlet;
	static int				frameTime;

	// Touch areas are stored in rotated coordinates
	public static void addButton(int x, int y, int w, int h, int id) {
		Button button = new Button(240 - y - h, x, h, w, id);
		clickTable.addElement(button);
		btnSelected = null;
	}

	public static void clearButtons() {
		clickTable.removeAllElements();
		System.gc();
		if (state != 20) {
			selectedIndex = -1;
		}
		btnSelected = null;
	}

	public static void resetTouch() {
		touchReleased = false;
		touchPressed = false;
		touchDragged = false;
		btnSelected = null;
	}

	private static void layoutList() {
		clearButtons();
		int offset = 0;
		if (menuMemory[0] > itemCount) {
			menuMemory[0] = 0;
		}
		if (menuMemory[0] > 0 && state == 6) {
			offset = menuMemory[0];
		}
		scrollOffset = 0;
		addButton(0, 0, 400, 240, 213);
		if (state == 6) {
			addButton(0, 0, 50, 50, 210);
			addButton(350, 0, 50, 50, 311);
		}
		if (state >= 15 && state <= 17) {
			int top = 129 - Math.min(itemCount, visibleCount) * 14;
			for (int i = 0; i < Math.min(itemCount, visibleCount); i++) {
				addButton(100, top + i * 38, 200, 28, scrollOffset + i);
			}
		} else {
			int top = 127 - Math.min(itemCount, visibleCount) * 14;
			for (int i = 0; i < Math.min(itemCount, visibleCount); i++) {
				addButton(15, top + i * 38, 200, 28, scrollOffset + i);
			}
		}
		scrollOffset = offset;
		if (itemCount > visibleCount) {
			if (state == 6) {
				addButton(90, 52, 50, 35, 203);
				addButton(90, 192, 50, 35, 204);
			}
			if (state >= 10 && state <= 17) {
				addButton(100, 32, 50, 35, 203);
				addButton(100, 212, 50, 35, 204);
			}
		}
	}

	private static void loadScreen(int phase) {
		if (phase == 0) {
			setSoftKeys(2, -1, false);
			clearButtons();
			addButton(0, 200, 67, 40, 202);
			int top = 127 - saveSlots.length * 14;
			for (int i = 0; i < saveSlots.length; i++) {
				addButton(100, top + i * 28 - 12, 200, 28, i);
			}
			selectedIndex = -1;
			animStep = 1;
			animFrame = 0;
			fullRedraw = true;
			needsRedraw = true;
			cachedData = null;
			releaseCache();
		}
		if (phase == 3) {
			menuMemory[2] = selectedIndex;
		}
		if (phase == 1) {
			int key = readKey();
			if (touchReleased && btnSelected != null && btnSelected.id < saveSlots.length) {
				selectedIndex = btnSelected.id;
				resetTouch();
				key = 5;
				stopSound();
			}
			if (key != 18 && key != 11 && key != 5 || selectedIndex < 0) {
				if (key == 19) {
					transitionType = 4;
					targetState = 6;
				}
			} else {
				selectedSlot = selectedIndex;
				loadMode = 101;
				initLevel();
				loadLevel();
				viewX = 0;
				viewY = 0;
				activeTable = slotTable;
				targetState = 18;
				setState(4);
			}
			updateSoftKeys(true);
		}
		if (phase == 2) {
			beginPaint();
			if (needsRedraw) {
				flushScreen(0, 0, 400, 240);
				sprite[118].drawString(screen, getText(78), 200, 40, 17);
				int top = 127 - saveSlots.length * 14;
				sprite[118].setPalette(0);
				for (int i = 0; i < saveSlots.length; i++) {
					sprite[118].drawString(screen, new StringBuffer().append(getText(46)).append(i + 1).toString().toUpperCase(), 200, top + i * 28, 17);
				}
				fullRedraw = false;
				needsRedraw = false;
			}
		}
	}

	private void optionsScreen(int phase) {
		if (phase == 0) {
			setupMenu(2, optionItems, 4);
			if (!extraEnabled) {
				setMenuEntry(86, false);
			}
			setSoftKeys(2, -1, false);
			clearButtons();
			addButton(0, 0, 400, 240, 213);
			int top = 127 - Math.min(itemCount, visibleCount) * 14;
			for (int i = 0; i < Math.min(itemCount, visibleCount); i++) {
				addButton(100, top + i * 38, 200, 28, scrollOffset + i);
			}
			addButton(0, 200, 67, 40, 202);
			if (itemCount > visibleCount) {
				addButton(100, 32, 50, 35, 203);
				addButton(100, 212, 50, 35, 204);
			}
			animStep = 1;
			animFrame = 0;
			if (backAnim == null) {
				backAnim = new Sprite(sprite[114], 0, 0);
			}
			fullRedraw = true;
		}
		if (phase == 3) {
			menuMemory[2] = selectedIndex;
		}
		if (phase == 1) {
			if (confirmMode) {
				confirmAnim.update(frameTime);
				if (touchReleased) {
					handleConfirm(0);
					confirmMode = false;
					confirmAnim = null;
					finishIntro();
				}
			} else if (confirmPending) {
				confirmPending = false;
				animFrame = 0;
				animStep = 1;
				if (confirmId == 89 && confirmChoice == 0) {
					cachedData = null;
					releaseCache();
					confirmMode = true;
					(confirmAnim = new Sprite(sprite[0], 0, 0)).play(34, -1);
					confirmAnim.setPosition(285, 137);
					clearButtons();
					setSoftKeys(-1, -1, false);
					fullRedraw = true;
					touchReleased = false;
				}
			} else {
				handleMenuInput();
				if (upperAnim != null) {
					upperAnim.setPosition(200, 137);
					upperAnim.update(frameTime);
				}
				if (lowerAnim != null) {
					lowerAnim.setPosition(200, 265);
					lowerAnim.update(frameTime);
				}
				// The top bit of an entry marks it as disabled
				if (touchReleased && btnSelected != null && btnSelected.id > -1 && btnSelected.id < 4 && !itemPressed
						&& (menuEntries[btnSelected.id] & 0x80000000) != Integer.MIN_VALUE) {
					itemPressed = true;
					selectedIndex = btnSelected.id;
					(selectAnim = new Sprite(sprite[114], 0, 0)).play(3, 1);
					resetTouch();
					if (selectedIndex != 210) {}
				} else if (touchReleased && btnSelected != null && btnSelected.id == 202 && !backPressed) {
					backPressed = true;
					backAnim.play(6, 1);
					resetTouch();
				}
				if (backPressed) {
					backAnim.update(frameTime);
				}
				if (!itemPressed && selectedIndex != -1) {
					if ((menuEntries[selectedIndex + scrollOffset] & 0xfffffff) == 86) {
						transitionType = 2;
						showConfirm(89, 1, true);
					} else if ((menuEntries[selectedIndex + scrollOffset] & 0xfffffff) == 29) {
						if (soundEnabled = !soundEnabled) {
							playMusic(0, true);
						} else {
							stopSound();
						}
						resetTouch();
						selectedIndex = -1;
						needsRedraw = true;
					} else if ((menuEntries[selectedIndex + scrollOffset] & 0xfffffff) == 79) {
						transitionType = 4;
						targetState = 20;
					} else if ((menuEntries[selectedIndex + scrollOffset] & 0xfffffff) == 81) {
						transitionType = 4;
						targetState = 19;
						showUnlock = false;
					}
				} else if (backAnim != null && backAnim.isFinished() && backPressed) {
					backPressed = false;
					backAnim = null;
					transitionType = 4;
					targetState = 6;
				}
			}
			updateSoftKeys(true);
		}
		if (phase == 2 && (fullRedraw || forceRedraw)) {
			if (confirmMode) {
				sprite[0].drawFrame(screen, 151, 0, 0, 0);
				sprite[0].drawFrame(screen, 202, 200, 120, 0);
				drawText(118, 0, getText(90), 200, 120, 17);
				sprite[114].drawFrame(screen, 14, 200, 120 - confirmUpOffset, 0);
				sprite[114].drawFrame(screen, 15, 200, 120 + confirmDownOffset, 0);
				confirmAnim.draw();
				return;
			}
			if (needsRedraw && sprite[0] != null) {
				sprite[0].drawFrame(bufferGraphics, 151, 0, 0, 0);
				drawTitle(78, 0);
			}
			drawMenu(127);
			flushScreen(0, 0, 400, 240);
		}
	}

	private static void aboutScreen(int phase) {
		if (phase == 0) {
			if (showUnlock) {
				setSoftKeys(-1, 4, false);
			} else {
				setSoftKeys(2, -1, false);
			}
			clearButtons();
			addButton(0, 0, 400, 240, 213);
			if (showUnlock) {
				addButton(330, 202, 67, 40, 303);
			} else {
				addButton(0, 200, 67, 40, 202);
			}
			if (sprite[74] == null) {
				openPack("/7");
				sprite[74] = loadSprite(74, 1, false, false);
				closePack();
			}
			String template = getText(104);
			infoText = template;
			String[] args = {midlet.getAppProperty("MIDlet-Version")};
			String result = "";
			String formatted;
			// Replace each "%sN" with args[N]
			if (template.indexOf('%') < 0) {
				formatted = template;
			} else {
				int start = 0;
				int pos = 0;
				do {
					if ((pos = template.indexOf('%', pos)) >= 0 && pos != template.length() - 1) {
						if (template.charAt(pos + 1) == 's') {
							int argIndex = -1;
							if (pos + 2 < template.length()) {
								argIndex = template.charAt(pos + 2) - '0';
							}
							if (argIndex >= 0 && argIndex <= 9) {
								String prefix = new StringBuffer().append(result).append(template.substring(start, pos)).toString();
								result = new StringBuffer().append(prefix).append(args[argIndex]).toString();
								pos = start = pos + 3;
							} else {
								pos++;
							}
						} else {
							pos++;
						}
					} else {
						result = new StringBuffer().append(result).append(template.substring(start)).toString();
						pos = -1;
					}
				} while (pos >= 0);
				formatted = result;
			}
			infoText = formatted;
			textLines = sprite[117].wrapText(infoText, 350, 0);
			savedLineSpacing = sprite[117].getLineSpacing();
			sprite[117].setLineSpacing(7);
			textTimer = 25;
			textScroll = 0;
			canScrollUp = false;
			canScrollDown = true;
			needsRedraw = true;
			addButton(15, 100, 30, 45, 205);
			addButton(355, 100, 30, 45, 206);
		}
		if (phase == 3) {
			showUnlock = false;
			sprite[1] = null;
			sprite[117].setLineSpacing(savedLineSpacing);
		}
		if (phase == 1) {
			if (unlockMessage) {
				if (readKey() == 11 || readKey() == 5 || touchReleased) {
					setState(21);
					resetGame(false, true, false);
					skipIntro = true;
					startGame(false);
					clearButtons();
					showUnlock = false;
					unlockMessage = false;
				}
			} else {
				int key = readKey();
				if (touchReleased && btnSelected != null && btnSelected.id == 202 && !backPressed) {
					backPressed = true;
					(backAnim = new Sprite(sprite[114], 0, 0)).play(6, 1);
					resetTouch();
				} else if (touchReleased && btnSelected != null && btnSelected.id == 303 && !UnlockState.pressed && showUnlock) {
					UnlockState.pressed = true;
					(UnlockState.anim = new Sprite(sprite[74], 0, 0)).play(18, 1);
					UnlockState.anim.setPosition(330, 202);
					resetTouch();
				}
				if (UnlockState.pressed) {
					UnlockState.anim.update(frameTime);
				}
				if (backPressed) {
					backAnim.update(frameTime);
				}
				if (backAnim != null && backAnim.isFinished() && backPressed) {
					backPressed = false;
					backAnim = null;
					playSound(10);
					if (prevState == 10) {
						setState(10);
					} else {
						setState(6);
					}
				} else if (UnlockState.anim != null && UnlockState.anim.isFinished() && UnlockState.pressed) {
					UnlockState.pressed = false;
					UnlockState.anim = null;
					if (prevState == 18) {
						if (Activation.tryActivate()) {
							unlockMessage = true;
							setSoftKeys(-1, -1, false);
							infoText = getText(449);
							textLines = sprite[118].wrapText(infoText, 350, 0);
							resetTouch();
							if (sprite[1] == null) {
								openPack("/7");
								sprite[1] = loadSprite(1, 1, false, false);
								closePack();
							}
						} else {
							showUnlock = false;
							setState(6);
						}
					}
				} else if (touchReleased && btnSelected != null && btnSelected.id == 206) {
					canScrollUp = true;
					canScrollDown = true;
					if (textScroll + 11 < textLines[0]) {
						textScroll += 11;
						needsRedraw = true;
					}
					if (textScroll + 11 >= textLines[0]) {
						canScrollDown = false;
					}
				} else if (touchReleased && btnSelected != null && btnSelected.id == 205) {
					canScrollUp = true;
					canScrollDown = true;
					if (textScroll - 11 >= 0) {
						textScroll -= 11;
						needsRedraw = true;
					}
					if (textScroll == 0) {
						canScrollUp = false;
					}
				}
				if (key == 18 && prevState == 18) {
					if (Activation.tryActivate()) {
						unlockMessage = true;
						setSoftKeys(-1, -1, false);
						infoText = getText(449);
						textLines = sprite[118].wrapText(infoText, 350, 0);
						resetTouch();
						if (sprite[1] == null) {
							openPack("/7");
							sprite[1] = loadSprite(1, 1, false, false);
							closePack();
						}
					} else {
						setState(6);
					}
				}
			}
		}
		if (phase == 2) {
			if (!unlockMessage && pendingState != 21) {
				if (needsRedraw) {
					Graphics saved = screen;
					screen = bufferGraphics;
					if (sprite[0] != null) {
						sprite[0].drawFrame(screen, 151, 0, 0, 0);
					}
					sprite[118].drawString(screen, getText(81), 200, 20, 3);
					sprite[117].setPalette(0);
					sprite[117].drawWrapped(screen, infoText, textLines, 200, 121, textScroll, 11, 3);
					drawOverlay(screen, 0, 0, 400, 240);
					screen = saved;
					needsRedraw = false;
				}
				screen.drawImage(bufferImage, 0, 0, 0);
				// Arrows bob every 512 ms
				if (canScrollUp) {
					int frame = 20;
					if ((touchDragged || touchPressed) && btnSelected != null && btnSelected.id == 205) {
						frame++;
					}
					sprite[114].drawFrame(screen, frame, 25 - ((System.currentTimeMillis() & 0x200L) != 0L ? 0 : 2), 120, 0);
				}
				if (canScrollDown) {
					int frame = 18;
					if ((touchDragged || touchPressed) && btnSelected != null && btnSelected.id == 206) {
						frame++;
					}
					sprite[114].drawFrame(screen, frame, 375 + ((System.currentTimeMillis() & 0x200L) != 0L ? 0 : 2), 120, 0);
				}
			} else {
				if (sprite[0] != null) {
					sprite[0].drawFrame(screen, 151, 0, 0, 0);
				}
				if (sprite[1] != null) {
					sprite[1].drawFrame(screen, 1, 0, 0, 0);
				}
				int spacing = sprite[118].getLineSpacing();
				sprite[118].setLineSpacing(18);
				sprite[118].drawWrapped(screen, infoText, textLines, 200, 120, 0, 999, 3);
				sprite[118].setLineSpacing(spacing);
				if ((System.currentTimeMillis() & 0x200L) != 0L) {
					drawText(117, 1, getText(40), 200, 190, 3);
					return;
				}
			}
		}
	}

	private void gameOptionsScreen(int phase) {
		if (phase == 0) {
			setupMenu(2, optionItems, 4);
			setMenuEntry(86, true);
			setMenuEntry(81, true);
			clearButtons();
			addButton(0, 0, 400, 240, 213);
			int top = 125 - Math.min(itemCount, visibleCount) * 14;
			for (int i = 0; i < Math.min(itemCount, visibleCount); i++) {
				addButton(100, top + i * 48, 200, 28, scrollOffset + i);
			}
			addButton(0, 200, 67, 40, 202);
			setSoftKeys(2, -1, false);
			if (backAnim == null) {
				backAnim = new Sprite(sprite[114], 0, 0);
			}
			animStep = 1;
			animFrame = 0;
			fullRedraw = true;
			backgroundDrawn = false;
		}
		if (phase == 3) {
			menuMemory[2] = selectedIndex;
		}
		if (phase == 1) {
			handleMenuInput();
			if (touchReleased && btnSelected != null && btnSelected.id > -1 && btnSelected.id < 4 && !itemPressed
					&& (menuEntries[btnSelected.id] & 0x80000000) != Integer.MIN_VALUE) {
				itemPressed = true;
				selectedIndex = btnSelected.id;
				(selectAnim = new Sprite(sprite[114], 0, 0)).play(3, 1);
				resetTouch();
				if (selectedIndex != 210) {}
			} else if (touchReleased && btnSelected != null && btnSelected.id == 202 && !backPressed) {
				backPressed = true;
				backAnim.play(6, 1);
				resetTouch();
			}
			if (backPressed) {
				backAnim.update(frameTime);
			}
			if (!itemPressed && selectedIndex != -1) {
				if ((menuEntries[selectedIndex] & 0xfffffff) == 29) {
					if (soundEnabled = !soundEnabled) {
						playSound(9);
					} else {
						stopSound();
					}
					resetTouch();
					selectedIndex = -1;
					needsRedraw = true;
				} else if ((menuEntries[selectedIndex] & 0xfffffff) == 79) {
					transitionType = 4;
					targetState = 20;
					playSound(9);
				}
			} else if (backAnim != null && backAnim.isFinished() && backPressed) {
				backPressed = false;
				backAnim = null;
				transitionType = 4;
				targetState = 15;
				playSound(10);
			}
			updateSoftKeys(true);
		}
		if (phase == 2 && (fullRedraw || forceRedraw)) {
			if (!backgroundDrawn) {
				Graphics saved = screen;
				screen = bufferGraphics;
				if (sprite[0] != null) {
					sprite[0].drawFrame(screen, 151, 0, 0, 0);
					drawTitle(78, 0);
				}
				screen = saved;
				backgroundDrawn = true;
			}
			drawMenu(127);
			flushScreen(0, 0, 400, 240);
		}
	}
}
