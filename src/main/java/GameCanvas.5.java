import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, Tables {
	public static int screenId;
	private static Sprite menuSpriteB;
	private static Sprite optionSprite;
	public static Sprite cursorSprite;
	public static Sprite leftAnim;
	public static Sprite boxSprite;
	private static int[] defaultPath;
	public static int[] activeArray;
	public static int nextState;
	public static int chapterIndex;
	private static byte[] spriteIndex;
	private static short[] pageOffsets;
	private static byte[] byteData;
	private static int[] listValues;
	static boolean redrawNeeded;
	public static int frameTicks;
	static int exitCode;
	private static int shakeTime;
	public static int cutsceneId;
	public static boolean mapLoaded;
	private static byte[][][] animationData;
	private static short[] cinematicIds;
	private static short[] cinematicLengths;
	private static short[] cinematicCursors;
	private static byte[] cinematicFlags;
	public static boolean dirty4;
	private static boolean pendingTrigger;
	public static boolean hasMenu;
	private static boolean isFading;
	private static int fadeSteps;
	private static int maxX;
	private static int maxY;
	private static boolean cameraSnap;
	public static int scrollX;
	public static int scrollY;
	public static int dragX; // target X position of camera pan, in pixels
	public static int dragY; // target Y position of camera pan, in pixels
	public static int pressX;
	public static int pressY;
	public static int cameraMode; // 0 = follow player, 1 = cinematic,
		// 3 = pan out to the target, 2 = pan back to the anchor
	public static int anchorX;
	public static int anchorY;
	private static int alertTimer;
	private static boolean alertShown;
	private static boolean pauseHeld;
	private static boolean downPressed;
	private static boolean pointerReleasedFlag;
	private static Vector buttons;
	static Button activeItem;
	public static boolean dirty;
	static int msgX;
	static int msgY;
	static int msgBitX;
	static int msgBitY;
	public static Sprite2[] sprites;
	public static Actor player;

	private static boolean updatePhase() {
		if(cutsceneId == 202) {
			if(chapterIndex > 6) {
				setState(106);
				chapterIndex = 6;
			} else if(mapLoaded) {
				clearSprites();
				unloadCinematics();
				Sprite.unload(0);
				Sprite.unload(1);
				Sprite.unload(2);
				Sprite.unload(3);
				sprites[119].dispose();
				sprites[119] = null;
				clearTables();
				resetStage();
				scrollX = 0;
				scrollY = 0;
				activeArray = defaultPath;
				nextState = 18;
				setState(105);
				mapLoaded = false;
				setStage(4);
			}

			return true;
		}

		if(cutsceneId == 200) {
			cutsceneId = 201;
			return true;
		}

		return true;
	}

	private static void startCinematic(int cinematic) {
		byte[][] tracks = animationData[cinematic];
		cinematicCursors[cinematic] = 0;
		cinematicFlags[cinematic] |= 1;
		dirty4 = true;
		cameraMode = 1;
		player.timer = 0;
		Actor.sharedTimer = 0;

		for(int track = 0; track < tracks.length; ++track) {
			byte[] trackData = tracks[track];
			// offset of the first keyframe, after the track header
			int dataStart = 4;
			switch(trackData[0]) {
				case 1:
					alertShown = true;
					break;
				case 2:
					short actorId;
					Actor actor = findSprite(actorId = readShort(trackData, 2));
					Actor trackActor = actor;
					actor.flags |= 512;
					dataStart = 6;
					break;
				case 3:
					short spriteId = readShort(trackData, 2);
					if((cinematicFlags[cinematic] & 2) == 0) {
						if(spriteId >= sprites.length || sprites[spriteId] == null) {
							new StringBuffer().append("Error, can not find sprite id: ").append(spriteId);
						}

						writeShort(trackData, 2, (short) ((Actor) null).id);
					}

					dataStart = 6;
					break;
				default:
					break;
			}

			writeShort(trackData, trackData.length - 2, (short)dataStart);
		}

	}

	private static int updateCinematics() {
		int activeCount = 0;

		for(int cinematic = 0; cinematic < cinematicIds.length; ++cinematic) {
			if(cinematicCursors[cinematic] >= 0) {
				if((cinematicFlags[cinematic] & 2) == 0) {
					++activeCount;
				}

				boolean finished = true;
				byte[][] tracks = animationData[cinematic];
				short step = cinematicCursors[cinematic]++;

				for(int track = 0; track < tracks.length; ++track) {
					byte[] trackData = tracks[track];
					byte trackType = trackData[0];
					Actor actor = null;
					switch(trackType) {
						case 2:
						case 3:
							if((actor = findSprite(readShort(trackData, 2))) != null) {
								actor.flags |= 512;
								if(step == 0) {
									actor.flags &= ~4;
								}
								break;
							}
							continue;
						default:
							break;
					}

					// the last two bytes of a track hold the offset of its next keyframe
					int pos = readShort(trackData, trackData.length - 2);
					int end = trackData.length - 2;
					int targetX = 0;
					int targetY = 0;
					short targetStep = -1;

					while(pos < end) {
						short keyStep = readShort(trackData, pos);
						if(step < keyStep) {
							finished = false;
							if(step + 1 == keyStep) {
								writeShort(trackData, trackData.length - 2, (short)pos);
							}
						}

						pos += 2;
						byte actionCount = trackData[pos++];
						boolean hasTarget = false;

						for(int actionIndex = 0; actionIndex < actionCount; ++actionIndex) {
							int action;
							switch(action = trackData[pos++] & 255) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41: {
									short keyX = readShort(trackData, pos);
									pos += 2;
									short keyY = readShort(trackData, pos);
									pos += 2;
									if(keyStep >= step) {
										targetX = keyX;
										targetY = keyY;
										if(action == 12) {
											targetX -= 200;
											targetY -= 120;
										}

										targetStep = keyStep;
										hasTarget = true;
									}
									break;
								}
								case 22:
								case 42: {
									int animation = trackData[pos++] & 255;
									if(keyStep == step && animation != actor.listActive.getAnimation()) {
										actor.listActive.setAnimation(animation, -1);
									}
									break;
								}
								case 23:
								case 43:
									pos += 4;
									break;
								case 24:
								case 44:
									pos += 4;
									break;
								case 32:
									pos += 2;
									hasMenu = true;
									break;
								case 34: {
									short actorId = readShort(trackData, pos);
									pos += 2;
									short state = readShort(trackData, pos);
									pos += 2;
									if(keyStep == step) {
										switch(state) {
											case 0:
												if((actor = findSprite(actorId)) != null) {
													actor.setEnabled(false);
												}
												break;
											case 1:
												if((actor = findSprite(actorId)) != null) {
													actor.setEnabled(true);
												}
												break;
											default:
												break;
										}
									}
									break;
								}
								case 37: {
									short sound = readShort(trackData, pos);
									if(keyStep == step) {
										playSound(sound);
									}
									pos += 2;
									break;
								}
								case 39:
									pos += 2;
									pos += 2;
									pos += 2;
									break;
								case 101: {
									short dialogId = readShort(trackData, pos);
									pos += 2;
									short dialogParam = readShort(trackData, pos);
									pos += 2;
									if(keyStep == step) {
										setState(103);
										Dialog.show(dialogId, dialogParam, -1);
									}
									break;
								}
								case 102: {
									int chapter = trackData[pos++] & 255;
									int extra = trackData[pos++] & 255;
									if(keyStep == step) {
										chapterIndex = chapter;
										pendingTrigger = true;
									}
									break;
								}
								case 103: {
									int sound = trackData[pos++] & 255;
									if(keyStep == step) {
										playSound(sound);
									}
									break;
								}
								case 104: {
									int mode = trackData[pos++] & 255;
									if(keyStep == step) {
										Actor.globalMode = mode;
									}
									break;
								}
								case 105: {
									int steps = trackData[pos++] & 255;
									if(keyStep == step) {
										fadeSteps = steps;
										isFading = true;
										exitCode = 0;
									}
									break;
								}
								default:
									break;
							}
						}

						if(!hasTarget) {
							continue;
						}

						if(step == keyStep && pos < end) {
							finished = false;
							if(step + 1 == readShort(trackData, pos)) {
								writeShort(trackData, trackData.length - 2, (short)pos);
							}
						}
						break;
					}

					if(trackType == 1) {
						cameraMode = 1;
						if(targetStep >= 0) {
							int moveX = (targetX - scrollX) / (targetStep - step + 1);
							int moveY = (targetY - scrollY) / (targetStep - step + 1);
							scrollX += moveX;
							scrollY += moveY;
							scrollX = clamp(scrollX, 0, maxX);
							scrollY = clamp(scrollY, 0, maxY);
						}
					} else if(actor != null && targetStep >= 0) {
						int fixedX = targetX << 8;
						int fixedY = targetY << 8;
						actor.x += (fixedX - actor.x) / (targetStep - step + 1);
						actor.y += (fixedY - actor.y) / (targetStep - step + 1);
						if(actor == player) {
							Actor.trailFrame = Actor.frameForAnimation(player.listActive.getAnimation());

							for(int i = 4; i > 0; --i) {
								Actor.trailX[i] = Actor.trailX[i - 1];
								Actor.trailY[i] = Actor.trailY[i - 1];
								Actor.trailFrames[i] = Actor.trailFrames[i - 1];
							}

							Actor.trailX[0] = actor.x;
							Actor.trailY[0] = actor.y;
							Actor.trailFrames[0] = Actor.trailFrame;
						}
					}
				}

				if(finished) {
					int index = cinematic;
					if(cinematicCursors[index] >= 0) {
						hasMenu = false;
						isFading = false;
						byte[][] finalTracks = animationData[index];
						cinematicCursors[index] = -2;
						cinematicFlags[index] |= 4;
						cinematicFlags[index] &= ~1;
						dirty4 = false;
						int buttonHeight = 40;
						int buttonWidth = 67;
						int buttonY = 200;
						int buttonX = 333;

						for(int i = buttons.size() - 1; i >= 0; --i) {
							Button button;
							if((button = (Button)buttons.elementAt(i)).x == 333 && button.y == 200 && button.width == 67 && button.height == 40) {
								buttons.removeElementAt(i);
								break;
							}
						}

						if(pendingTrigger) {
							pendingTrigger = false;
							setState(101);
						}

						cameraMode = 0;
						alertShown = false;

						for(int i = 0; i < finalTracks.length; ++i) {
							byte[] trackData = finalTracks[i];
							switch(trackData[0]) {
								case 1:
									alertShown = false;
									break;
								case 2:
									short actorId;
									Actor actor = findSprite(actorId = readShort(trackData, 2));
									Actor trackActor = actor;
									actor.flags &= ~512;
									break;
								default:
									break;
							}
						}
					}

					if((cinematicFlags[cinematic] & 2) != 0) {
						startCinematic(cinematic);
					}
				}
			}
		}

		return activeCount;
	}

	public static Actor playCinematicById(int id) {
		if(id > 0) {
			int wanted = id;
			int index = 0;

			int found;
			while(true) {
				if(index >= cinematicIds.length) {
					found = -1;
					break;
				}

				if(cinematicIds[index] == wanted) {
					found = index;
					break;
				}

				++index;
			}

			int cinematic;
			if((cinematic = found) >= 0 && cinematicCursors[cinematic] < 0) {
				startCinematic(cinematic);
			}
		}

		return null;
	}

	private static void loadCinematics(byte[] data) {
		new StringBuffer().append("data.length = ").append(data.length);
		int pos = 0;
		byte kind = data[pos++];
		short cinematicCount = (short)kind;
		animationData = new byte[cinematicCount][][];
		cinematicIds = new short[cinematicCount];
		cinematicLengths = new short[cinematicCount];
		new StringBuffer().append("number_of_cinematics = ").append(cinematicCount);

		for(int cinematic=0; cinematic<cinematicCount; cinematic++) {
			int maxStep = (short)0;
			int id = readShort(data, pos);
			pos += 2;
			cinematicIds[cinematic] = (short)id;
			int trackCount = data[pos++];
			pos += 2;
			animationData[cinematic] = new byte[trackCount][];
			new StringBuffer().append("number_of_tracks = ").append(trackCount);

			for(int track=0; track<trackCount; track++) {
				int trackStart = pos;
				int arrayIndex = data[pos++];
				pos++;
				switch(arrayIndex) {
					case 2:
						pos += 2;
						break;
					case 3:
						short flagId = readShort(data, pos);
						pos += 2;
						shakeTime |= 1L << flagId;
						break;
					default:
						break;
				}
				short keyCount = readShort(data, pos);
				pos += 2;
				for(int k=0; k<keyCount; k++) {
					short step = readShort(data, pos);
					pos += 2;
					if(step > maxStep) {
						maxStep = (short)step;
					}
					byte actionCount = data[pos++];

					for(int actionIndex=0; actionIndex<actionCount; actionIndex++) {
						int action;
						// skip each action's arguments
						switch(action = data[pos++] & 255) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								pos += 2;
								break;
							case 22:
							case 42:
							case 103:
							case 104:
							case 105:
								++pos;
								continue;
							case 23:
							case 24:
							case 43:
							case 44:
								pos += 4;
								continue;
							case 32:
							case 102:
								pos += 2;
								continue;
							case 36:
								pos += 2;
							case 35:
							case 39:
								pos += 2;
							case 34:
							case 38:
								pos += 2;
								break;
							case 37:
								break;
							case 101:
								pos += 4;
								continue;
							default:
								continue;
						}
						pos += 2;
					}
				}
				int trackLength = pos - trackStart;
				animationData[cinematic][track] = new byte[trackLength + 2];
				System.arraycopy(data, trackStart, animationData[cinematic][track], 0, trackLength);
			}
			cinematicLengths[cinematic] = (short)maxStep;
		}

		cinematicCursors = new short[cinematicCount];

		for(int i = 0; i < cinematicCursors.length; ++i) {
			cinematicCursors[i] = -1;
		}

		cinematicFlags = new byte[cinematicCount];
	}

	private static void unloadCinematics() {
		animationData = null;
		cinematicIds = null;
		cinematicLengths = null;
		cinematicFlags = null;
		dirty4 = false;
	}

	private static void updateCamera() {
		switch(cameraMode) {
			case 0: {
				setCameraTarget(player.x, player.y);
				int distX = dragX - scrollX;
				int distY = dragY - scrollY;
				if(distX <= -10) {
					pressX = -10;
				} else if(distX >= 10) {
					pressX = 10;
				} else {
					pressX = 0;
				}

				if(distY <= -10) {
					pressY = -10;
				} else if(distY >= 10) {
					pressY = 10;
				} else {
					pressY = 0;
				}

				scrollX += pressX;
				scrollY += pressY;
				break;
			}
			case 1:
				if(!alertShown) {
					setCameraTarget(player.x, player.y);
					pressX = dragX - scrollX;
					pressY = dragY - scrollY;
					scrollX += pressX;
					scrollY += pressY;
				}
				break;
			case 2: {
				if(cameraSnap) {
					setCameraTarget(player.x, player.y);
					pressX = 0;
					pressY = dragY - scrollY;
					scrollX = dragX;
					scrollY = dragY;
					cameraSnap = false;
					cameraMode = 0;
					break;
				}

				if(Actor.cameraActor.listActive.getAnimation() == 11) {
					if(!Actor.cameraActor.listActive.isAnimationDone()) {
						return;
					}

					Actor.cameraActor.listActive.setAnimation(9, -1);
				}

				if(alertTimer > 0) {
					--alertTimer;
					return;
				}

				int doneX = Math.abs(scrollX - anchorX) >= 10 && pressX != 0 ? 0 : 1;
				int doneY = Math.abs(scrollY - anchorY) >= 10 && pressY != 0 ? 0 : 1;

				if(doneX != 0 && doneY != 0) {
					cameraMode = 0;
					return;
				}

				if(doneX == 0) {
					scrollX += pressX;
				}

				if(doneY == 0) {
					scrollY += pressY;
				}
				break;
			}
			case 3: {
				int doneX = Math.abs(dragX - scrollX) >= 20 && pressX != 0 ? 0 : 1;
				int doneY = Math.abs(dragY - scrollY) >= 20 && pressY != 0 ? 0 : 1;

				if(doneX != 0 && doneY != 0) {
					Actor.cameraActor.listActive.setAnimation(11, 1);
					playSound(15);
					alertTimer = 6;
					pressX = -pressX;
					pressY = -pressY;
					cameraMode = 2;
					return;
				}

				if(doneX == 0) {
					scrollX += pressX;
				}

				if(doneY == 0) {
					scrollY += pressY;
				}
				break;
			}
			default:
				break;
		}

		scrollX = clamp(scrollX, 0, maxX);
		scrollY = clamp(scrollY, 0, maxY);
		Sprite.setScroll(0, scrollX, scrollY);
		Sprite.setScroll(3, scrollX, scrollY);
		Sprite.refresh(0);
		Sprite.refresh(1);
		Actor.refreshAll(true);
	}

	public static int getCameraScreenX() {
		return scrollX + msgY;
	}

	public static int getCameraScreenY() {
		return scrollY + (240 - msgX);
	}

	static void setCameraTarget(int targetX, int targetY) {
		dragX = toPixel(targetX);
		dragY = toPixel(targetY);
		dragX -= 200;
		dragY -= 120;
		dragX = clamp(dragX, 0, maxX);
		dragY = clamp(dragY, 0, maxY);
	}

	private static int clamp(int value, int min, int max) {
		value = Math.max(value, min);
		value = Math.min(value, max);
		return value;
	}
	
	protected final void pointerPressed(int x, int y) {
		if(screenId == 21) {
			DeviceInfo.pointerPressed(x, y);
		} else {
			pointerReleasedFlag = false;
			downPressed = false;
			dirty = true;
			msgBitX = x;
			msgBitY = y;
			msgX = x;
			msgY = y;
			clearKeyStates();

			for(int i = buttons.size() - 1; i >= 0; --i) {
				Button button = (Button)buttons.elementAt(i);
				if(button.contains(x, y)) {
					pauseHeld = true;
					activeItem = button;
					break;
				}
			}
		}
	}

	protected final void pointerReleased(int x, int y) {

		if(screenId == 21) {
			DeviceInfo.pointerReleased(x, y);
		} else {
			msgX = x;
			msgY = y;
			pauseHeld = false;
			downPressed = false;
			dirty = false;
			pointerReleasedFlag = true;
			clearKeyStates();
			activeItem = null;

			for(int i = buttons.size() - 1; i >= 0; --i) {
				Button button;
				if((button = (Button)buttons.elementAt(i)).contains(x, y)) {
					activeItem = button;
					// on-screen buttons act as the matching key presses
					if(button.action == 201) {
						keyPressed(-6);
						keyReleased(-6);
					} else if(button.action == 202) {
						keyPressed(-7);
						keyReleased(-7);
					} else if(button.action == 203) {
						keyPressed(50);
						keyReleased(50);
					} else if(button.action == 204) {
						keyPressed(56);
						keyReleased(56);
					} else if(button.action == 205) {
						keyPressed(52);
						keyReleased(52);
					} else if(button.action == 206) {
						keyPressed(54);
						keyReleased(54);
					} else if(button.action < 201) {
						keyPressed(-5);
						keyReleased(-5);
					}

					break;
				}
			}
		}
	}

	protected final void pointerDragged(int x, int y) {
		if(screenId == 21) {
			DeviceInfo.pointerDragged(x, y);
		} else {
			pointerReleasedFlag = false;
			downPressed = true;
			clearKeyStates();
			msgX = x;
			msgY = y;

			for(int i = buttons.size() - 1; i >= 0; --i) {
				Button button;
				if((button = (Button)buttons.elementAt(i)).contains(x, y)) {
					activeItem = button;
					break;
				}
			}
		}
	}
	
	
}
