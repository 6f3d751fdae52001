/*
 * Runs the game's main menu: a 3D track scene with an animated rider behind 2D menus, a
 * single-race setup flow and the start of a two-device link. Input is a state machine on two
 * fields: mode picks the screen family and subState the screen within it, while menuItem holds the
 * highlighted row. onKey only changes these fields and records heavy work as a code in nextState.
 * onKeyReleased then runs that work through applyPendingState, which loads models, swaps cameras
 * or starts another game screen, before it advances the camera or the setup scene. update renders
 * the 3D layer and draw paints the 2D overlay from the same mode and subState values.
 */
import javax.microedition.lcdui.Image;

/**
 * Menu screen built on GameScreen, whose inherited fields (graphics, graphics3D, background,
 * frameTime, loadProgress, multiplayer and others) this class reads and writes directly.
 */
public final class MenuCanvas extends GameScreen {

    private GameSave gameSave;
    /**
     * Scene of the menu track with fencing added. It is built in the constructor and built again
     * in case 31 of applyPendingState after a setup screen.
     */
    private Model3D trackModel;
    /**
     * Plays the rider animation. Each time isFinished reports true, onKeyReleased moves the camera
     * to the next point on cameraPosition.
     */
    private Indicator playerAnimator;
    private Model3D playerModel;

    /**
     * Meter created with argument 1. While inGame is set, onKey and onKeyReleased pass it keys and
     * frame time; draw shows it in substates 5 and 8, and substate 8 copies its level into buffer.
     */
    private PowerMeter powerMeter;

	/**
	 * Both strips are scaled to the screen width and 23 px high. downStrip's height also sets
	 * where the bottom panel and the level line are placed.
	 */
	private Image downStrip;
	private Image upStrip;
	private Image raceIcon;
	private Image multiIcon;
	private Image settingsIcon;
	private Image helpIcon;
	private Image aboutIcon;
	private Image exitIcon;
	private Image profileIcon;
	private Image sleevesIcon;
	private Image magentaIcon;
	private Image capIcon;
	private Image amountIcon;
	private Image arrowsIcon;
	private Image lockIcon;

	/**
	 * Screen family: 0 holds the main menu, settings, profiles and link screens; 1 holds the race
	 * setup screens (substates 11 to 14); 2 is a single text dialog that any select key closes.
	 */
	private int mode = 0;
	private int screenHeight;
	private int screenWidth;

	/**
	 * Highlighted row in the current screen. Its range depends on subState: 0 to 5 on the main
	 * menu, 0 to 4 on the profile list, 1 to 3 on the apparel screen. In substate 1 it keeps the
	 * main-menu entry that opened that screen.
	 */
	private int menuItem = 0;
	private int subState = 0;
	/**
	 * Text id of the first label for the current screen. drawPanel and the highlighted rows add
	 * menuItem or colorIndex to it, and applyPendingState sets it again for each screen.
	 */
	private int labelBase = 11;
	/**
	 * Text id for the right column of drawPanel. The slider handlers keep it at sliderValue + 1.
	 */
	private int labelEnd = 16;
	/**
	 * Current slider choice, used directly as a text id and as an index source. In substate 11 it
	 * steps by 5 over 30 to 45 and (sliderValue - 30) / 5 gives 0 to 3; in substate 14 it steps
	 * over 62 to 77 and (sliderValue - 62) / 5 gives 0 to 3.
	 */
	private int sliderValue;
	
	/**
	 * Static, so it is shared by every instance. While it is true, onKey passes each key to
	 * powerMeter before any menu handling, and onKeyReleased updates the meter.
	 */
	public static boolean inGame;

	/** Animated panel Y position for the profile dialog. */
	private int panelY;

	/** Camera path positions as x, y, z triples. */
	private int[] cameraPosition;
	/** Index of the next camera position in the path. */
	private int cameraIndex;


	/** Slide-in X offset for the sound settings dialog. */
	private int slideX = 0;


	/** Toggle state for the sound/vibration on-off switch. */
	private int toggleState = 0;
	/** Y coordinate of the toggle switch. */
	private int toggleY = 0;

	// Scroll state for overflowing text
	/** Current vertical scroll offset for overflowing text. */
	private int scrollRow = 0;
	/**
	 * Last value returned by TextRenderer.drawScrollText. Pressing down advances scrollRow only
	 * while this is false.
	 */
	private boolean overflowing = false;

	

	/** Deferred state transition target (100 = no transition). */
	private int nextState;

	/** Hint text shown until every apparel part has been visited. */
	private int textId;

	/** Set to 1 once the matching apparel part has been visited. */
	private byte rowOneVisited;
	/**
	 * The three visited flags together decide whether select can leave the apparel screen. Case 31
	 * of applyPendingState clears them; arrow moves, storeSetting and case 12 set them.
	 */
	private byte rowTwoVisited;
	private byte rowThreeVisited;

	/**
	 * Builds the same menu scene that case 31 of applyPendingState builds later, raising
	 * loadProgress at each stage.
	 */
	public MenuCanvas() {
	    screenHeight = GameConstants.screenHeight;
        screenWidth = GameConstants.screenWidth;
        // Flat array of x, y, z camera points, read three at a time through cameraIndex.
        cameraPosition = ModelLoader.cameraPath;
        gameSave = Derby.loader;
        oddsBoard = new RandomHolder();
        trackModel = new Model3D(ModelLoader.loadWorld("/Models/7s_MenuTrack.m3g"));
        loadProgress = 10;
        trackModel.addNode(ModelLoader.loadNode("/Models/7s_Menu_Fencing.m3g", 0));
        playerModel = new Model3D(ModelLoader.loadGroup("/Models/7s_MenuPlayer.m3g"));
        playerAnimator = new Indicator(playerModel, ModelLoader.animation, 1);
        playerAnimator.start();
        ModelLoader.setTexture(playerModel.getPart(1, 1), "/Images/7s_YellowJockey.png");
        ModelLoader.setTexture(playerModel.getPart(0, 1), "/7s_Horse_3.png");
        loadProgress = 20;
        powerMeter = new PowerMeter(1);

        // The image loads and the layout values that depend on them share one try block, so an
        // exception ends the block at that point with no further handling.
        try {
            downStrip = GameConstants.scaleImage(Image.createImage("/Images/7s_Down_Strip.png"), screenWidth, 23);
            upStrip = GameConstants.scaleImage(Image.createImage("/Images/7s_Up_Strip.png"), screenWidth, 23);
            raceIcon = Image.createImage("/7s_Race.png");
            multiIcon = Image.createImage("/7s_Multi.png");
            settingsIcon = Image.createImage("/7s_Settings.png");
            helpIcon = Image.createImage("/7s_Help.png");
            aboutIcon = Image.createImage("/7s_About.png");
            exitIcon = Image.createImage("/7s_Exit.png");
            profileIcon = Image.createImage("/7s_Profile.png");
            sleevesIcon = Image.createImage("/7s_Sleeves4.png");
            magentaIcon = Image.createImage("/7s_Magenta.png");
            capIcon = Image.createImage("/7s_Cap4.png");
            amountIcon = Image.createImage("/7s_Amount.png");
            arrowsIcon = Image.createImage("/7s_Arrows.png");
            lockIcon = Image.createImage("/7s_Lock.png");

            loadProgress = 30;
            // The setup panel's slide animation starts at the top edge of the bottom strip.
            panelY = screenHeight - downStrip.getHeight();
            // The on/off label starts off the right edge, so the settings screen slides it in.
            slideX = screenWidth;
            // Resting y of the toggle on the sound row. For a height of 320 this is 160 - 40 + 2 =
            // 122.
            toggleY = (screenHeight >> 1) - (screenHeight >> 3) + 2;

            ModelLoader.setMaterial(trackModel.getPart(0, 0), 0, 9);
            background.setColor(0x316FE3);

            loadProgress = 50;
        } catch (Exception exception) {
        }

        // The menu camera uses a 19 degree field of view with near and far planes at 0.1 and 2000.
        // Case 31 applies the same values when the menu comes back.
        RaceCamera.setPerspective(19f, 0.1f, 2000f);
        cameraIndex = 0;
        // The first point is used at once, so cameraIndex moves to 3 and the first jump after the
        // animation reads the second point.
        RaceCamera.setPosition(cameraPosition[cameraIndex], cameraPosition[cameraIndex + 1], cameraPosition[cameraIndex + 2]);
        cameraIndex += 3;
        GameConstants.sound.play(1, -1);
        
        // The link fields start in the same cleared state that case 0 of applyPendingState sets.
        multiplayer = false;
        isHost = false;
        serverStep = 0;
        clientStep = 0;
        loadProgress = 73;
        currentTime = System.currentTimeMillis();
	}


	/**
	 * Handles one key code. -1 to -4 are the arrows, as the inline comments mark them. -5 and -7
	 * select, and -6 steps back. Any other code does nothing beyond passing it to the meter.
	 * Transitions that need loading only set nextState, which onKeyReleased acts on.
	 */
	public final void onKey(int code) {


		// The meter sees every key before the menu does, including the keys that move to or leave
		// its screen.
		if(inGame)
		{
			powerMeter.keyPressed(code);
		}
		if (code != -7 && code != -5) {
			if (code != -6) {
				if (code != -4) {
					if (code != -3) {
						if (code != -2) {
							// An unknown code passes every inequality test above it and reaches
							// this test, so only -1 acts here.
							if (code == -1) { // Up arrow
								if (subState == 0) { // Main menu
									menuItem--;
									// Six main-menu entries, 0 to 5. Moving up from the first
									// entry wraps to the exit entry.
									if (menuItem < 0) menuItem = 5;
								} else if (subState == 1) {
									// Entry 2 of the main menu opens the sound and vibration
									// switch. Entries 3 and 4 open scrolling text, which the
									// arrows scroll.
									if (menuItem == 2) {
										soundRowSelected = true;
										if (toggleState == 0)
											toggleState = 1;
										else
											toggleState = 0;
										// toggleY has two slots: the upper (sound) row at
										// h/2 - h/8 + 2 and the lower (vibration) row at
										// h/2 + h/16 + 2. With h = 320 these are 122 and 182; up
										// moves to the sound row, down to the vibration row.
										toggleY = (screenHeight >> 1) - (screenHeight >> 3) + 2;
										// slidingLeft makes draw move the on/off label right, off
										// the screen, and then back in, so switching rows plays
										// the slide again.
										slidingLeft = true;
									} else if (menuItem == 3 || menuItem == 4) {
										// Scrolling up stops at row 0.
										if (scrollRow > 0) scrollRow--;
									}
								} else if (subState == 3 || subState == 8 || subState == 9) {
									menuItem--;
									// Substates 3, 8 and 9 list two rows, so up wraps between 0
									// and 1.
									if (menuItem < 0) menuItem = 1;
								} else if (subState == 4) {
									menuItem--;
									TimerCache.ticks = 0;
									// The profile list has five rows, 0 to 4.
									if (menuItem < 0) menuItem = 4;
								} else if (subState == 6) {
									menuItem--;
									// The name list in substate 6 has four rows, 0 to 3.
									if (menuItem < 0) menuItem = 3;
								} else if (subState == 11) {
									menuItem--;
									// In substate 11, up clamps menuItem at 0 and down clamps it
									// at 2; it never wraps.
									if (menuItem < 0) menuItem = 0;
								} else if (subState == 12) {
									menuItem--;
									// In the apparel screen menuItem runs over 1 to 3, one for
									// each part. Index 0 is not used here, so moving up from 1
									// wraps to 3.
									if (menuItem < 1) {
										menuItem = 3;
									}
									// Each part starts at the first colour when the player moves
									// onto it. colorIndex is 0 at this point, so the <= 3 tests
									// below always pass, and moving onto a part marks it visited.
									colorIndex = 0;
									ModelLoader.setMaterial(CameraController.camera.getPart(1, 1), menuItem, colorIndex);
									if (menuItem == 1 && colorIndex <= 3) {
										rowOneVisited = 1;
									} else if (menuItem == 2 && colorIndex <= 3) {
										rowTwoVisited = 1;
									} else if (menuItem == 3 && colorIndex <= 3) {
										rowThreeVisited = 1;
									}
								} else if (subState == 14) {
									menuItem--;
									if (menuItem < 0) menuItem = 0;
								} else if (subState == 21) {
									// Substate 21 scrolls like the help and about text, with 0 as
									// the top limit.
									if (scrollRow > 0) scrollRow--;
								}
							}
						} else { // Down arrow
							if (subState == 0) { // Main menu
								menuItem++;
								// Moving down from the exit entry wraps to the first entry.
								if (menuItem > 5) menuItem = 0;
							} else if (subState == 1) {
								if (menuItem == 2) {
									// Down selects the vibration row. The toggle is flipped and
									// the label restarts its slide in the same way as for up.
									soundRowSelected = false;
									if (toggleState == 0)
										toggleState = 1;
									else
										toggleState = 0;
									toggleY = (screenHeight >> 1) + (screenHeight >> 4) + 2;
									slidingLeft = true;
								} else if (menuItem == 3 || menuItem == 4) {
									// There is no fixed bottom limit here. Scrolling stops only
									// when the last drawScrollText call returned true.
									if (!overflowing) scrollRow++;
								}
							} else if (subState == 3 || subState == 8 || subState == 9) {
								menuItem++;
								// Two-row lists wrap from row 1 back to row 0.
								if (menuItem > 1) menuItem = 0;
							} else if (subState == 4) {
								menuItem++;
								// Five profile rows wrap from 4 to 0.
								if (menuItem > 4) menuItem = 0;
							} else if (subState == 6) {
								menuItem++;
								TimerCache.ticks = 0;
								// Four name rows wrap from 3 to 0.
								if (menuItem > 3) menuItem = 0;
							} else if (subState == 11) {
								menuItem++;
								if (menuItem > 2) menuItem = 2;
							} else if (subState == 12) {
								menuItem++;
								// Down from part 3 wraps back to part 1, keeping menuItem inside
								// 1 to 3.
								if (menuItem > 3) menuItem = 1;
								colorIndex = 0;
								ModelLoader.setMaterial(CameraController.camera.getPart(1, 1), menuItem, colorIndex);
								if (menuItem == 1 && colorIndex <= 3) {
									rowOneVisited = 1;
								} else if (menuItem == 2 && colorIndex <= 3) {
									rowTwoVisited = 1;
								} else if (menuItem == 3 && colorIndex <= 3) {
									rowThreeVisited = 1;
								}
							} else if (subState == 14) {
								menuItem++;
								if (menuItem > 2) menuItem = 2;
							} else if (subState == 21 && !overflowing) {
								scrollRow++;
							}
						}
					} else { // Left arrow
						// On the switch screen, left turns the selected row on. Vibration sets
						// both flags and vibrates once at once. Sound is turned on, and its music
						// restarted, only if it was off. The toggle flips in both cases.
						if (subState == 1) {
							if (menuItem == 2) {
								// When soundRowSelected is false, the vibration row is the one
								// being switched.
								if (!soundRowSelected) {
									vibrationOn = true;
									Derby.vibrateEnabled = true;
									Derby.vibrate();
								} else if (!Derby.soundEnabled) {
									Derby.soundEnabled = true;
									GameConstants.sound.play(1, -1);
								}
								slidingLeft = true;
								if (toggleState == 0)
									toggleState = 1;
								else
									toggleState = 0;
							}
						} else if (subState == 11) {
							// Left steps the slider down by 5 and wraps 30 to 45. With sliderValue
							// 40 the variant is (40 - 30) / 5 = 2. menuItem is set to 0 so that
							// drawPanel shows labelEnd and labelEnd + 1 with no offset.
							sliderValue -= 5;
							if (sliderValue < 30) sliderValue = 45;
							labelEnd = sliderValue + 1;
							menuItem = 0;
							int variantIndex = (sliderValue - 30) / 5;
							ModelLoader.setMaterial(CameraController.camera.getPart(1, 1), 0, variantIndex);
							// Left sets CameraController.matrix to false and right sets it to true
							// before the same variant is selected.
							CameraController.matrix = false;
							CameraController.selectVariant(variantIndex);
						} else if (subState == 12) {
							// Four colour swatches, 0 to 3. Left wraps from 0 to 3, and
							// storeSetting records the choice for the current part.
							colorIndex--;
							if (colorIndex < 0) colorIndex = 3;
							ModelLoader.setMaterial(CameraController.camera.getPart(1, 1), menuItem, colorIndex);
							storeSetting();
						} else if (subState == 14) {
							// Same stepping as the substate 11 slider, but over 62 to 77. With
							// sliderValue 72, lapIndex is 2 and CameraController.transform becomes
							// 5. Values 62 to 77 always map to transforms 3 to 6.
							sliderValue -= 5;
							if (sliderValue < 62) sliderValue = 77;
							labelEnd = sliderValue + 1;
							menuItem = 0;
							int lapIndex = (sliderValue - 62) / 5;
							CameraController.transform = lapIndex + 3;
							CameraController.load();
						}
					}
				} else { // Right arrow
					// Right turns the selected row off. Sound also stops the current track and
					// resets MusicPlayer.currentTrack; vibration only clears the two flags.
					if (subState == 1 && menuItem == 2) {
						if (soundRowSelected) {
							Derby.soundEnabled = false;
							MusicPlayer.stopTrack();
							MusicPlayer.currentTrack = 0;
						} else {
							vibrationOn = false;
							Derby.vibrateEnabled = false;
						}
						slidingLeft = true;
						if (toggleState == 0)
							toggleState = 1;
						else
							toggleState = 0;
					} else if (subState != 11) {
						if (subState == 12) {
							colorIndex++;
							if (colorIndex > 3) colorIndex = 0;
							ModelLoader.setMaterial(CameraController.camera.getPart(1, 1), menuItem, colorIndex);
							storeSetting();
						} else if (subState == 14) {
							sliderValue += 5;
							// 45 + 32 is 77, the top slider value. Going past it wraps to 62.
							if (sliderValue > 45 + 32) sliderValue = 62;
							labelEnd = sliderValue + 1;
							menuItem = 0;
							int lapIndex = (sliderValue - 62) / 5;
							CameraController.transform = lapIndex + 3;
							CameraController.load();
						}
					} else {
						sliderValue += 5;
						if (sliderValue > 45) sliderValue = 30;
						labelEnd = sliderValue + 1;
						menuItem = 0;
						int variantIndex = (sliderValue - 30) / 5;
						ModelLoader.setMaterial(CameraController.camera.getPart(1, 1), 0, variantIndex);
						// Right sets matrix to true, where left sets it to false; otherwise this
						// matches the left-arrow slider code.
						CameraController.matrix = true;
						CameraController.selectVariant(variantIndex);
					}
				}
			} else if (mode == 1) {
				if (subState == 13) {
					subState = 12;
					nextState = 12;
				} else if (subState == 11) {
					mode = 0;
					subState = 0;
					menuItem = 0;
					nextState = 31;
					labelBase = 11;
					labelEnd = 16;
				} else if (subState == 14) {
					mode = 0;
					subState = 0;
					labelBase = 11;
					menuItem = 0;
					nextState = 31;
				}
			} else if (mode == 0) {
				// Leaving the text and switch screens returns to the main menu with menuItem
				// unchanged, so the same entry stays highlighted. Scrolling and the toggle
				// position are reset for the next visit.
				if (subState == 1) {
					if (menuItem == 2 || menuItem == 3 || menuItem == 4 || menuItem == 5) {
						subState = 0;
					}
					scrollRow = 0;
					toggleY = (screenHeight >> 1) - (screenHeight >> 3) + 2;
					soundRowSelected = true;
				} else if (subState == 2) {
					subState = 0;
					nextState = 0;
					inGame = false;
					PowerMeter.presses = 0;
				} else if (subState == 3) {
					subState = 0;
					mode = 0;
					nextState = 0;
					menuItem = 0;
				} else if (subState == 4) {
					subState = 0;
					nextState = 0;
					menuItem = 0;
					mode = 0;
				} else if (subState == 5) {
					if (PowerMeter.presses == 0) {
						subState = 4;
					}
					nextState = 4;
				} else if (subState == 6) {
					if (subState == 6 && !PowerMeter.finished) {
						subState = 5;
					}
					inGame = true;
					PowerMeter.presses = 0;
				} else if (subState == 9) {
					System.gc();
					mode = 0;
					subState = 0;
					nextState = 0;
					menuItem = 1;
					multiplayer = false;
				}
			}
		} else if (mode == 0) {
			// Select on the main menu. Entry 0 opens the profile list and turns the meter on,
			// entry 1 opens the mode 2 dialog, and entries 2 to 5 open the substate 1 screen with
			// menuItem kept.
			if (subState == 0) { // Main menu
				if (menuItem == 0) {
					subState = 4;
					nextState = 4;
					inGame = true;
					PowerMeter.presses = 0;
				} else if (menuItem == 1) {
					mode = 2;
					TimerCache.ticks = 0;
				} else if (menuItem == 2 || menuItem == 3 || menuItem == 4 || menuItem == 5) {
					subState = 1;
					TimerCache.ticks = 0;
				}
				// Main-menu selection returns early so that menuItem is not reset at the bottom
				// of this branch. Only the substates that fall through reach the reset.
				return;
			} else if (subState == 1) {
				// On the substate 1 screens only the exit entry acts on select: it releases the
				// menu resources and quits the app.
				if (menuItem == 5) {
					hide();
					GameView.app.quit();
				}
				return;
			} else if (subState == 2) {
				subState = 3;
				nextState = 3;
			} else if (subState == 3) {
				// Profile submenu: row 0 starts race setup. mode 1 is set now, while nextState 10
				// shows the loading screen and loads the setup scene before substate 11 is drawn.
				if (menuItem == 0) {
					betMode = false;
					subState = 11;
					mode = 1;
					nextState = 10;
					return;
				} else if (menuItem == 1) {
					mode = 2;
					TimerCache.ticks = 0;
					return;
				}
				return;
			} else if (subState == 4) {
				// Row 4 of the profile list goes to name entry. Rows 0 to 3 pick that profile as
				// profileIndex and open its submenu.
				if (menuItem == 4) {
					subState = 5;
					nextState = 5;
				} else {
					subState = 3;
					nextState = 3;
					profileIndex = menuItem;
				}
				return;
			} else if (subState == 5) {
				// Name entry advances only after the meter has at least one press. Its input is
				// then turned off, and the name list starts at row 0.
				if (PowerMeter.presses > 0) {
					menuItem = 0;
					subState = 6;
					PowerMeter.presses = 0;
					inGame = false;
				}
				return;
			} else if (subState == 6) {
				// While the meter is not finished, its value is written into the chosen name slot,
				// stored and saved, and that slot becomes playerImage. In both cases the profile
				// submenu opens for that slot.
				if (!PowerMeter.finished) {
					GameSave.encodedNames[menuItem] = PowerMeter.value;
					Derby.loader.storeName(menuItem);
					Derby.loader.save();
					GameScreen.playerImage = menuItem;
				}
				subState = 3;
				nextState = 3;
				profileIndex = menuItem;
				return;
			} else if (subState == 8) {
				// Needs at least one meter press. The meter's level is copied into buffer before
				// the host or join choice opens.
				if (PowerMeter.presses > 0) {
					buffer = powerMeter.level;
					subState = 9;
					mode = 0;
					menuItem = 0;
					PowerMeter.presses = 0;
				}
				return;
			} else if (subState == 9) {
				if (menuItem == 0) {
					isHost = true;
				} else {
					isHost = false;
				}
				// menuItem 0 makes this device the host, and any other choice makes it the
				// client. Both wait in substate 10; case 9 of applyPendingState reads isHost
				// to create the server or the client.
				nextState = 9;
				subState = 10;
			} else {
				return;
			}
			// Only substates 2 and 9 reach this reset; every other branch above returns first.
			menuItem = 0;
		} else if (mode == 1) {
			if (subState == 11) {
				// The slider index, 0 to 3, becomes both playerImage and jockeyImage. Part 1 of
				// the setup model is then set to material 1 with colour 0, ready for the apparel
				// screen.
				GameScreen.playerImage = (sliderValue - 30) / 5;
				jockeyImage = (sliderValue - 30) / 5;
				subState = 12;
				nextState = 12;
				ModelLoader.setMaterial(CameraController.camera.getPart(1, 1), 1, 0);
			} else if (subState == 12) {
				// The apparel screen can be left only after all three parts have been visited.
				if (rowOneVisited == 1 && rowTwoVisited == 1 && rowThreeVisited == 1) {
					subState = 13;
					nextState = 13;
				}
			} else if (subState == 13) {
				subState = 14;
				nextState = 14;
			} else if (subState == 14) {
				// Race setup ends only on an unlocked entry. With GameSave.counts[profileIndex]
				// equal to 2, values 62 and 67 (indices 0 and 1) pass, while 72 gives index 2 and
				// 3 > 2 blocks it. The draw code uses the same test to show the lock icon.
				trackIndex = (sliderValue - 62) / 5;
				if (trackIndex + 1 <= GameSave.counts[profileIndex]) {
					nextState = 15;
				}
			}
		} else if (mode == 2) {
			// Any select key closes the mode 2 dialog and returns to the main menu.
			mode = 0;
			subState = 0;
			nextState = 0;
			menuItem = 0;
		}
	}


	/**
	 * Runs the transition queued by the last onKey before anything else, so state and scene match
	 * before the next render. The setup screens hand over to CameraController and skip the menu
	 * scene.
	 */
	public final void onKeyReleased(int code) {
		applyPendingState();
		if(inGame)
		{
			powerMeter.update(frameTime);
		}
		// && binds tighter than ||, so this is mode 1, or substate 24 with row 2, or substate 25.
		// update uses the same test, so logic and rendering always pick the same scene.
		if(mode == 1 || subState == 24 && menuItem == 2 || subState == 25) {
			CameraController.update();
			return;
		}

		// hide clears playerAnimator, so after hide this check skips the camera steps.
		if(playerAnimator != null) {
			playerAnimator.step(); // next frame
			if(playerAnimator.isFinished()) {
				// The animation has finished, so the camera jumps to the next stored point instead
				// of following the rider.
				RaceCamera.setPosition(cameraPosition[cameraIndex], cameraPosition[cameraIndex + 1], cameraPosition[cameraIndex + 2]);
				cameraIndex += 3;
				// The camera path holds triples, and cameraIndex moves through it in steps of 3.
				// After the read at index 60 (elements 60 to 62) it goes back to 0, so cameraPath
				// needs at least 63 entries.
				if(cameraIndex > 60) {
					cameraIndex = 0;
				}
			} else {
				// Aim the camera at the player
				RaceCamera.lookAt(playerModel.getX(), 3f, playerModel.getZ());

			}
		}
	
}
		
	
	/**
	 * Renders the 3D layer into the current 2D graphics. bindTarget and releaseTarget must stay
	 * paired around all M3G rendering, and the clear uses the background colour set in the
	 * constructor and in case 31.
	 */
	public final void update()
	{
		graphics3D.bindTarget(graphics); // render the 3D scene into the 2D graphics
		graphics3D.clear(background); // clear color and z-buffer
        if(mode == 1 || subState == 24 && menuItem == 2 || subState == 25) {
            CameraController.render();
        } else {
            // The rider animation advances by frameTime only here, so it runs only while the menu
            // scene is shown.
            playerModel.animate(frameTime); // update player animation
            trackModel.render(); // render the track
            playerModel.draw(); // render player model
        }

        graphics3D.releaseTarget();
	}
	
   
	/** Selected colour for the current apparel part. */
	private int colorIndex = 0;

	/** Draws the two-line label panel at panelY. */
	private void drawPanel() {
	    // Substate 24 with row 2 uses no offset, substate 25 offsets by colorIndex, and all other
	    // screens offset by menuItem.
	    if(subState == 24 && menuItem == 2) {
            graphics.drawRect(5, panelY, screenWidth - 10, 34);
            TextRenderer.drawString(labelBase, screenWidth >> 4, panelY);
            TextRenderer.drawString(labelBase + 1, screenWidth >> 4, panelY + 17);
            TextRenderer.drawString(labelEnd, (screenWidth >> 1) + 30, panelY);
            TextRenderer.drawString(labelEnd + 1, (screenWidth >> 1) + 30, panelY + 17);
        } else if(subState == 25) {
            graphics.drawRect(5, panelY, screenWidth - 10, 34);
            TextRenderer.drawString(labelBase + colorIndex, screenWidth >> 4, panelY);
            TextRenderer.drawString(labelBase + colorIndex + 1, screenWidth >> 4, panelY + 17);
            TextRenderer.drawString(labelEnd + colorIndex, (screenWidth >> 1) + 30, panelY);
            TextRenderer.drawString(labelEnd + colorIndex + 1, (screenWidth >> 1) + 30, panelY + 17);
        } else {
            graphics.drawRect(5, panelY, screenWidth - 10, 34);
            TextRenderer.drawString(labelBase + menuItem, screenWidth >> 4, panelY);
            TextRenderer.drawString(labelBase + menuItem + 1, screenWidth >> 4, panelY + 17);
            TextRenderer.drawString(labelEnd + menuItem, (screenWidth >> 1) + 30, panelY);
            TextRenderer.drawString(labelEnd + menuItem + 1, (screenWidth >> 1) + 30, panelY + 17);
        }
	}
	
	/**
	 * Paints the 2D overlay for the current mode and subState on top of the 3D frame. Some screens
	 * also move their slide animations forward here, one step per call.
	 */
	public final void draw() {
        int offset = 0;
        graphics.drawImage(upStrip, 0, 0, 0);

        // Substate 11 draws the bottom strip itself after its panel, so the strip covers the
        // panel's lower edge.
        if(subState != 11) {
            graphics.drawImage(downStrip, 0, screenHeight - downStrip.getHeight(), 0);
        }
		if(mode == 0) {
            MenuCanvas menu = this;
            switch (menu.subState) {
                case 0:
                {

                    // Text 17 is the right soft-key label and text 19 the left. Most screens draw
                    // them at the bottom corners, 17 px above the bottom edge.
                    TextRenderer.drawString(17, menu.screenWidth - TextRenderer.stringWidth(17) - 2, menu.screenHeight - 17);
                    // The highlighted row stays fixed while the icon column scrolls. The icon for
                    // entry i is drawn at offset + (i - menuItem) * h/8, so the selected icon
                    // sits at offset.
                    offset = menu.menuItem * (menu.screenHeight >> 3) + (menu.screenHeight >> 5) + 26;

                    // With a height of 320 and menuItem 2, offset is 2 * 40 + 10 + 26 = 116. The
                    // race icon is drawn at 116 - 80 = 36, the settings icon at 116 and the exit
                    // icon at 116 + 3 * 40 = 236.
                    graphics.drawImage(menu.raceIcon, 2, offset - menu.menuItem * (menu.screenHeight >> 3), 0);
                    graphics.drawImage(menu.multiIcon, 2, offset + (1 - menu.menuItem) * (menu.screenHeight >> 3), 0);
                    graphics.drawImage(menu.settingsIcon, 2, offset + (2 - menu.menuItem) * (menu.screenHeight >> 3), 0);
                    graphics.drawImage(menu.helpIcon, 2, offset + (3 - menu.menuItem) * (menu.screenHeight >> 3), 0);
                    graphics.drawImage(menu.aboutIcon, 2, offset + (4 - menu.menuItem) * (menu.screenHeight >> 3), 0);
                    graphics.drawImage(menu.exitIcon, 2, offset + (5 - menu.menuItem) * (menu.screenHeight >> 3), 0);

                    graphics.setColor(41, 15, 14);
                    // The label box is sized to the text width plus 2 and drawn 3 px below offset,
                    // behind the label at x 30.
                    graphics.fillRoundRect(28, offset + 3, TextRenderer.stringWidth(menu.labelBase + menu.menuItem) + 2, 12, 10, 10);
                    graphics.setColor(255, 230, 117);
                    graphics.drawRoundRect(28, offset + 3, TextRenderer.stringWidth(menu.labelBase + menu.menuItem) + 2, 12, 10, 10);
                    TextRenderer.drawString(menu.labelBase + menu.menuItem, 30, offset);

                    // A 24 by 22 frame marks the icon on the fixed highlight row.
                    graphics.drawRect(0, offset, 24, 22);
                    break;
                }
                case 1:
                {
                    TextRenderer.drawString(19, 2, menu.screenHeight - 17);
                    switch (menu.menuItem) {
                        case 2:
                        {
                            // When slidingLeft is false, the label moves 4 px left per call until
                            // it rests at screenWidth - width of text 10 - 10. When slidingLeft is
                            // true, it moves 4 px right until screenWidth, then slidingLeft clears
                            // and the label comes back. For a width of 240 and a text width of 30,
                            // it rests at x 200.
                            if(!menu.slidingLeft) {
                                if(menu.slideX <= menu.screenWidth - TextRenderer.stringWidth(10) - 10) {
                                    menu.slideX = menu.screenWidth - TextRenderer.stringWidth(10) - 10;
                                } else {
                                    menu.slideX -= 4;
                                }
                            } else if(menu.slideX >= menu.screenWidth) {
                                menu.slideX = menu.screenWidth;
                                menu.slidingLeft = false;
                            } else {
                                menu.slideX += 4;
                            }
                            TextRenderer.drawString(13, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(13) >> 1), (menu.screenHeight >> 1) - (menu.screenHeight >> 2));
                            // The highlight box is sized to the selected row's label, 7 for sound
                            // and 8 for vibration, and drawn at toggleY.
                            int labelId = 7;
                            if(!menu.soundRowSelected) {
                                labelId = 8;
                            }

                            graphics.setColor(93, 53, 51);
                            graphics.fillRoundRect((menu.screenWidth >> 3) - 2, menu.toggleY, TextRenderer.stringWidth(labelId) + 2, 13, 10, 10);
                            graphics.setColor(255, 254, 187);
                            graphics.drawRoundRect((menu.screenWidth >> 3) - 3, menu.toggleY, TextRenderer.stringWidth(labelId) + 3, 14, 10, 10);
                            // The two row labels sit at h/2 - h/8 and h/2 + h/16. toggleY uses the
                            // same heights plus 2, so the box lines up with the selected row.
                            TextRenderer.drawString(7, menu.screenWidth >> 3, (menu.screenHeight >> 1) - (menu.screenHeight >> 3));
                            TextRenderer.drawString(8, menu.screenWidth >> 3, (menu.screenHeight >> 1) + (menu.screenHeight >> 4));

                            // Text 9 is shown while the selected row's feature is on and text 10
                            // while it is off.
                            if(menu.soundRowSelected) {
                                if(Derby.soundEnabled) {
                                    TextRenderer.drawString(9, menu.slideX + 8, menu.toggleY);
                                } else {
                                    TextRenderer.drawString(10, menu.slideX + 8, menu.toggleY);
                                }
                            } else if(menu.vibrationOn) {
                                TextRenderer.drawString(9, menu.slideX + 8, menu.toggleY);
                            } else {
                                TextRenderer.drawString(10, menu.slideX + 8, menu.toggleY);
                            }
                            break;
                        }
                        case 3:
                            graphics.setColor(93, 53, 51);
                            // The title is centred one eighth down the screen, with its box 3 px
                            // below the text origin.
                            graphics.fillRoundRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(14) >> 1) - 2, (menu.screenHeight >> 3) + 3, TextRenderer.stringWidth(14) + 2, 13, 10, 10);
                            graphics.setColor(255, 254, 187);
                            graphics.drawRoundRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(14) >> 1) - 2, (menu.screenHeight >> 3) + 3, TextRenderer.stringWidth(14) + 3, 14, 10, 10);
                            TextRenderer.drawString(14, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(14) >> 1), menu.screenHeight >> 3);
                            if(menu.screenWidth > 200) {
                                // The result is kept in overflowing, which decides whether onKey
                                // lets the player scroll down further.
                                menu.overflowing = TextRenderer.drawScrollText(127, 5, menu.screenHeight >> 2, menu.screenHeight - 100, menu.scrollRow, 2);
                            } else {
                                menu.overflowing = TextRenderer.drawScrollText(127, 5, menu.screenHeight >> 2, menu.screenHeight - 100, menu.scrollRow, 2);
                            }
                            break;
                        case 4:
                            graphics.setColor(93, 53, 51);
                            graphics.fillRoundRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(15) >> 1) - 2, (menu.screenHeight >> 3) + 3, TextRenderer.stringWidth(15) + 2, 13, 10, 10);
                            graphics.setColor(255, 254, 187);
                            graphics.drawRoundRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(15) >> 1) - 2, (menu.screenHeight >> 3) + 3, TextRenderer.stringWidth(15) + 3, 14, 10, 10);
                            TextRenderer.drawString(15, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(15) >> 1), menu.screenHeight >> 3);
                            if(menu.screenWidth > 200) {
                                menu.overflowing = TextRenderer.drawScrollText(128, 5, menu.screenHeight >> 2, menu.screenHeight - 100, menu.scrollRow, 2);
                            } else {
                                menu.overflowing = TextRenderer.drawScrollText(128, 5, menu.screenHeight >> 2, menu.screenHeight - 100, menu.scrollRow, 2);
                            }
                            break;
                        case 5:
                            // The wrapped text starts at x w/16 and wraps within half the width
                            // minus w/16.
                            TextRenderer.drawWrapped(129, menu.screenWidth >> 4, (menu.screenWidth >> 1) - (menu.screenWidth >> 4));
                            TextRenderer.drawString(19, 2, menu.screenHeight - 17);
                            TextRenderer.drawString(17, menu.screenWidth - TextRenderer.stringWidth(17) - 2, menu.screenHeight - 17);
                            break;
                    }
                    break;
                }
                case 3:
                {
                    // Two rows 26 px apart, starting h/2 - h/8 down; the highlight follows
                    // menuItem * 26.
                    offset = (menu.screenHeight >> 1) - (menu.screenHeight >> 3);

                    TextRenderer.drawString(17, menu.screenWidth - TextRenderer.stringWidth(17) - 2, menu.screenHeight - 17);
                    TextRenderer.drawString(134, 2, menu.screenHeight - 17);
                    graphics.drawImage(menu.raceIcon, 2, offset, 0);
                    graphics.drawImage(menu.amountIcon, 2, offset + 26, 0);

                    graphics.setColor(41, 15, 14);
                    graphics.fillRoundRect(24, offset + menu.menuItem * 26 + 3, TextRenderer.stringWidth(menu.labelBase + menu.menuItem) + 2, 12, 10, 10);
                    graphics.setColor(255, 230, 117);
                    graphics.drawRoundRect(24, offset + menu.menuItem * 26 + 3, TextRenderer.stringWidth(menu.labelBase + menu.menuItem) + 2, 12, 10, 10);
                    TextRenderer.drawString(menu.labelBase + menu.menuItem, 26, offset + menu.menuItem * 26);
                    // A title that fits is drawn on one centred line. Otherwise it uses two lines
                    // on a 30 px band spanning the screen.
                    if(TextRenderer.stringWidth(22) < menu.screenWidth) {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(22) >> 1) - 1, (menu.screenHeight >> 3) + 2, TextRenderer.stringWidth(22) + 1, 15);
                        TextRenderer.drawString(22, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(22) >> 1), menu.screenHeight >> 3);
                    } else {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect(1, (menu.screenHeight >> 3) + 2, menu.screenWidth - 1, 30);
                        TextRenderer.drawTwoLines(22, 4, menu.screenHeight >> 3);
                    }
                    break;
                }
                case 4:
                {
                    TextRenderer.drawString(19, 2, menu.screenHeight - 17);
                    TextRenderer.drawString(17, menu.screenWidth - TextRenderer.stringWidth(17), menu.screenHeight - 17);
                    if(TextRenderer.stringWidth(21) < menu.screenWidth) {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(21) >> 1) - 1, (menu.screenHeight >> 3) + 2, TextRenderer.stringWidth(21) + 1, 15);
                        TextRenderer.drawString(21, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(21) >> 1), menu.screenHeight >> 3);
                    } else {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect(1, (menu.screenHeight >> 3) + 2, menu.screenWidth - 1, 30);
                        TextRenderer.drawTwoLines(21, 4, menu.screenHeight >> 3);
                    }
                    // Five name rows start at h/2 - h/8 - h/32 and step by h/16. For a height of
                    // 320 they sit at 110, 130, 150, 170 and 190; the highlighted one gets a box
                    // sized to its decoded width.
                    for(int row = 0; row < 5; row++) {
                        if(menu.menuItem == row) {
                            graphics.setColor(93, 53, 51);
                            graphics.fillRoundRect((menu.screenWidth >> 1) - (TextRenderer.textWidth(GameSave.encodedNames[row], GameSave.encodedNames[row].length) >> 1) - 2, (menu.screenHeight >> 1) - (menu.screenHeight >> 3) - (menu.screenHeight >> 5) + row * (menu.screenHeight >> 4) + 3, TextRenderer.textWidth(GameSave.encodedNames[row], GameSave.encodedNames[row].length) + 1, 12, 10, 10);
                            graphics.setColor(255, 254, 187);
                            graphics.drawRoundRect((menu.screenWidth >> 1) - (TextRenderer.textWidth(GameSave.encodedNames[row], GameSave.encodedNames[row].length) >> 1) - 2, (menu.screenHeight >> 1) - (menu.screenHeight >> 3) - (menu.screenHeight >> 5) + row * (menu.screenHeight >> 4) + 3, TextRenderer.textWidth(GameSave.encodedNames[row], GameSave.encodedNames[row].length) + 2, 12, 10, 10);
                            TextRenderer.drawText(GameSave.encodedNames[row], (menu.screenWidth >> 1) - (TextRenderer.textWidth(GameSave.encodedNames[row], GameSave.encodedNames[row].length) >> 1), (menu.screenHeight >> 1) - (menu.screenHeight >> 3) - (menu.screenHeight >> 5) + row * (menu.screenHeight >> 4), GameSave.encodedNames[row].length);
                        } else {
                            TextRenderer.drawText(GameSave.encodedNames[row], (menu.screenWidth >> 1) - (TextRenderer.textWidth(GameSave.encodedNames[row], GameSave.encodedNames[row].length) >> 1), (menu.screenHeight >> 1) - (menu.screenHeight >> 3) - (menu.screenHeight >> 5) + row * (menu.screenHeight >> 4), GameSave.encodedNames[row].length);
                        }
                        // Row 4 has no saved level, so the level line is shown only when rows 0 to
                        // 3 are highlighted.
                        if(menu.menuItem != 4) {
                            TextRenderer.drawString(149, menu.screenWidth >> 4, menu.screenHeight - (menu.downStrip.getHeight() + (menu.screenHeight >> 3)));
                            TextRenderer.drawNumber(GameSave.levels[menu.menuItem], TextRenderer.stringWidth(149) + (menu.screenWidth >> 2), menu.screenHeight - (menu.downStrip.getHeight() + (menu.screenHeight >> 3)));
                        }
                    }
                    break;
                }
                case 5:
                {
                    TextRenderer.drawString(17, menu.screenWidth - TextRenderer.stringWidth(17), menu.screenHeight - 17);
                    // The left soft key shows text 18 once the meter has a press and text 19
                    // before that, matching what the back key does.
                    if(PowerMeter.presses > 0) {
                        TextRenderer.drawString(18, 0, menu.screenHeight - 17);
                    } else {
                        TextRenderer.drawString(19, 0, menu.screenHeight - 17);
                    }
                    TextRenderer.drawHint(141, TextRenderer.stringWidth(141), menu.screenHeight - 40);
                    graphics.setColor(93, 53, 51);
                    // The meter frame is 60 by 20, drawn from 40 px left of centre. The meter is
                    // drawn 2 px inside it.
                    graphics.fillRect((menu.screenWidth >> 1) - 40, menu.screenHeight >> 1, 60, 20);
                    graphics.setColor(255, 254, 187);
                    graphics.drawRect((menu.screenWidth >> 1) - 40, menu.screenHeight >> 1, 60, 20);
                    if(TextRenderer.stringWidth(140) < menu.screenWidth) {
                        TextRenderer.drawString(140, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(140) >> 1), (menu.screenHeight >> 1) - (menu.screenHeight >> 3));
                    } else {
                        TextRenderer.drawWrapped(140, 5, (menu.screenHeight >> 1) - (menu.screenHeight >> 3) - 17);
                    }
                    menu.powerMeter.draw((menu.screenWidth >> 1) - 38, menu.screenHeight >> 1);
                    break;
                }
                case 6:
                {
                    // A finished meter shows message 143 instead of the name list, and then select
                    // only opens the profile submenu.
                    if(PowerMeter.finished) {
                        if(TextRenderer.stringWidth(143) < menu.screenWidth) {
                            graphics.setColor(99, 38, 37);
                            graphics.fillRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(143) >> 1) - 1, (menu.screenHeight >> 3) + 2, TextRenderer.stringWidth(143) + 1, 15);
                            TextRenderer.drawString(143, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(143) >> 1), menu.screenHeight >> 3);
                        } else {
                            graphics.setColor(99, 38, 37);
                            graphics.fillRect(0, (menu.screenHeight >> 3) + 2, menu.screenWidth, 30);
                            TextRenderer.drawTwoLines(143, 5, menu.screenHeight >> 3);
                        }
                        TextRenderer.drawString(17, menu.screenWidth - TextRenderer.stringWidth(17), menu.screenHeight - 17);
                        TextRenderer.drawString(19, 0, menu.screenHeight - 17);
                    } else if(!PowerMeter.finished) {
                        TextRenderer.drawString(17, menu.screenWidth - TextRenderer.stringWidth(17), menu.screenHeight - 17);
                        TextRenderer.drawString(19, 0, menu.screenHeight - 17);
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(142) >> 1) - 1, (menu.screenHeight >> 3) + 2, TextRenderer.stringWidth(142) + 1, 15);
                        TextRenderer.drawString(142, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(142) >> 1), menu.screenHeight >> 3);
                        // Four name rows use the same layout as the profile list, but the
                        // highlight is a square box and row 4 is left out.
                        for(int row = 0; row < 4; row++) {
                            if(menu.menuItem == row) {
                                graphics.setColor(93, 53, 51);
                                graphics.fillRect((menu.screenWidth >> 1) - (TextRenderer.textWidth(GameSave.encodedNames[row], GameSave.encodedNames[row].length) >> 1) - 2, (menu.screenHeight >> 1) - (menu.screenHeight >> 3) - (menu.screenHeight >> 5) + row * (menu.screenHeight >> 4) + 3, TextRenderer.textWidth(GameSave.encodedNames[row], GameSave.encodedNames[row].length) + 1, 12);
                                graphics.setColor(255, 254, 187);
                                graphics.drawRect((menu.screenWidth >> 1) - (TextRenderer.textWidth(GameSave.encodedNames[row], GameSave.encodedNames[row].length) >> 1) - 2, (menu.screenHeight >> 1) - (menu.screenHeight >> 3) - (menu.screenHeight >> 5) + row * (menu.screenHeight >> 4) + 3, TextRenderer.textWidth(GameSave.encodedNames[row], GameSave.encodedNames[row].length) + 2, 12);
                                TextRenderer.drawText(GameSave.encodedNames[row], (menu.screenWidth >> 1) - (TextRenderer.textWidth(GameSave.encodedNames[row], GameSave.encodedNames[row].length) >> 1), (menu.screenHeight >> 1) - (menu.screenHeight >> 3) - (menu.screenHeight >> 5) + row * (menu.screenHeight >> 4), GameSave.encodedNames[row].length);
                            } else {
                                TextRenderer.drawText(GameSave.encodedNames[row], (menu.screenWidth >> 1) - (TextRenderer.textWidth(GameSave.encodedNames[row], GameSave.encodedNames[row].length) >> 1), (menu.screenHeight >> 1) - (menu.screenHeight >> 3) - (menu.screenHeight >> 5) + row * (menu.screenHeight >> 4), GameSave.encodedNames[row].length);
                            }
                        }
                    }
                    break;
                }
                case 8:
                    TextRenderer.drawString(140, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(140) >> 1), menu.screenHeight >> 3);
                    graphics.setColor(255, 230, 117);
                    graphics.drawRect((menu.screenWidth >> 1) - 37, menu.screenHeight >> 1, 70, 20);
                    // The meter's input is turned on again on every draw of this screen.
                    menu.inGame = true;
                    menu.powerMeter.draw((menu.screenWidth >> 1) - 35, (menu.screenHeight >> 1) + 5);
                    TextRenderer.drawString(17, menu.screenWidth - TextRenderer.stringWidth(17), menu.screenHeight - 17);
                    if(PowerMeter.presses > 0) {
                        TextRenderer.drawString(18, 2, menu.screenHeight - 17);
                    }
                    break;
                case 9:
                    graphics.setColor(41, 15, 14);
                    // Both rows use the width of text 145 for the highlight, which moves 20 px per
                    // row to match the rows at h/2 - 20 and h/2.
                    graphics.fillRoundRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(145) >> 1) - 2, (menu.screenHeight >> 1) - 17 + menu.menuItem * 20, TextRenderer.stringWidth(145) + 2, 12, 10, 10);
                    graphics.setColor(255, 230, 117);
                    graphics.drawRoundRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(145) >> 1) - 2, (menu.screenHeight >> 1) - 17 + menu.menuItem * 20, TextRenderer.stringWidth(145) + 2, 12, 10, 10);
                    TextRenderer.drawString(145, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(145) >> 1), (menu.screenHeight >> 1) - 20);
                    TextRenderer.drawString(146, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(146) >> 1), menu.screenHeight >> 1);
                    TextRenderer.drawString(17, menu.screenWidth - TextRenderer.stringWidth(17), menu.screenHeight - 17);
                    TextRenderer.drawString(134, 2, menu.screenHeight - 17);
                    break;
                case 10:
                    // The waiting message depends on isHost, which the host or join choice set.
                    if(isHost) {
                        TextRenderer.drawString(147, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(147) >> 1), (menu.screenHeight >> 1) - 17);
                    } else {
                        TextRenderer.drawString(157, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(157) >> 1), (menu.screenHeight >> 1) - 17);
                    }
                    break;
                default:
                    break;
            }
        }
		else if(mode == 1) {
            MenuCanvas menu = this;
			switch(menu.subState) {
			case 11:
			{
				if(TextRenderer.stringWidth(25) < menu.screenWidth) {
					graphics.setColor(99, 38, 37);
				    graphics.fillRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(25) >> 1) - 1, (menu.screenHeight >> 3) + 2, TextRenderer.stringWidth(25) + 1, 15);
					TextRenderer.drawString(25, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(25) >> 1), menu.screenHeight >> 3);
				} else {
					graphics.setColor(99, 38, 37);
				    graphics.fillRect(1, (menu.screenHeight >> 3) + 2, menu.screenWidth - 1, 30);
					TextRenderer.drawTwoLines(25, 4, menu.screenHeight >> 3);
				}
				// The panel rises 10 px per call until it is above h - 56, and only then are the
				// icon and value drawn. For a height of 320, case 11 starts it at 320, and after
				// six calls it rests at 260.
				offset = 0;
				if(menu.panelY >= menu.screenHeight - 56) {
					menu.panelY -= 10;
				} else {
					graphics.drawImage(menu.profileIcon, 0, menu.panelY - 20, 0);
					graphics.setColor(41, 15, 14);
					// sliderValue is used as the text id for the value label, so the label changes
					// with each slider step.
					graphics.fillRoundRect(24, menu.panelY - 20 + offset + 3, TextRenderer.stringWidth(menu.sliderValue) + 2, 12, 10, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect(24, menu.panelY - 20 + offset + 3, TextRenderer.stringWidth(menu.sliderValue) + 2, 12, 10, 10);
					TextRenderer.drawString(menu.sliderValue, 26, menu.panelY - 20 + offset);
				}

				menu.drawPanel();
				graphics.drawImage(menu.downStrip, 0, menu.screenHeight - menu.downStrip.getHeight(), 0);
				TextRenderer.drawString(134, 2, menu.screenHeight - 17);
				break;
			}
			case 12:
			{
				// The three part icons stand 26 px apart, placed so that they end 26 px above the
				// middle of the screen.
				offset = (menu.screenHeight >> 1) - menu.multiIcon.getHeight() - 26;
				if(TextRenderer.stringWidth(50) < menu.screenWidth) {
					graphics.setColor(99, 38, 37);
				    graphics.fillRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(50) >> 1) - 1, (menu.screenHeight >> 3) + 2, TextRenderer.stringWidth(50) + 1, 15);
					TextRenderer.drawString(50, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(50) >> 1), menu.screenHeight >> 3);
				} else {
					graphics.setColor(99, 38, 37);
				    graphics.fillRect(1, (menu.screenHeight >> 3) + 2, menu.screenWidth - 1, 30);
					TextRenderer.drawTwoLines(50, 4, menu.screenHeight >> 3);
				}

				graphics.drawImage(menu.sleevesIcon, 2, offset, 0);
				graphics.drawImage(menu.magentaIcon, 2, offset + 26, 0);
				graphics.drawImage(menu.capIcon, 2, offset + 52, 0);

				// Highlight the selected part
				graphics.setColor(41, 15, 14);
				// menuItem counts from 1 in this screen, so it is shifted to 0 for the row
				// offset and the label index.
				graphics.fillRoundRect(24, offset + (menu.menuItem - 1) * 26 + 5, TextRenderer.stringWidth(menu.labelBase + (menu.menuItem - 1)) + 2, 12, 10, 10);
				graphics.setColor(255, 230, 117);
				graphics.drawRoundRect(24, offset + (menu.menuItem - 1) * 26 + 5, TextRenderer.stringWidth(menu.labelBase + (menu.menuItem - 1)) + 2, 12, 10, 10);
				TextRenderer.drawString(menu.labelBase + (menu.menuItem - 1), 26, offset + (menu.menuItem - 1) * 26 + 2);

				// Color swatches
				graphics.setColor(70, 137, 67);
                // Four swatches 20 px wide start 55 px left of centre and are 30 px apart, one for
                // each colorIndex value from 0 to 3.
                graphics.fillRect((menu.screenWidth >> 1) - 55, menu.screenHeight - menu.downStrip.getHeight() - (menu.screenHeight >> 3), 20, 20);
				graphics.setColor(202, 195, 101);
                graphics.fillRect((menu.screenWidth >> 1) - 25, menu.screenHeight - menu.downStrip.getHeight() - (menu.screenHeight >> 3), 20, 20);
				graphics.setColor(238, 137, 28);
                graphics.fillRect((menu.screenWidth >> 1) + 5, menu.screenHeight - menu.downStrip.getHeight() - (menu.screenHeight >> 3), 20, 20);
				graphics.setColor(214, 131, 208);
                graphics.fillRect((menu.screenWidth >> 1) + 35, menu.screenHeight - menu.downStrip.getHeight() - (menu.screenHeight >> 3), 20, 20);

				// Selection border
				graphics.setColor(255, 230, 117);
                // The border is 2 px left of the swatch and 22 px wide. For colorIndex 2 it starts
                // at w/2 - 55 + 60 - 2 = w/2 + 3.
                graphics.drawRect((menu.screenWidth >> 1) - 55 + menu.colorIndex * 30 - 2, menu.screenHeight - menu.downStrip.getHeight() - (menu.screenHeight >> 3), 22, 22);

				// The hint stays on screen until every part has been visited, the same condition
				// that lets select leave this screen.
				if(menu.rowOneVisited == 0 || menu.rowTwoVisited == 0 || menu.rowThreeVisited == 0) {
                    TextRenderer.drawHint(menu.textId, TextRenderer.stringWidth(menu.textId), menu.screenHeight - 40);
				}
				break;
			}
			case 13:
				if(TextRenderer.stringWidth(55) < menu.screenWidth) {
					graphics.setColor(99, 38, 37);
				    graphics.fillRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(55) >> 1) - 1, (menu.screenHeight >> 3) + 2, TextRenderer.stringWidth(55) + 1, 15);
					TextRenderer.drawString(55, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(55) >> 1), menu.screenHeight >> 3);
				} else {
					graphics.setColor(99, 38, 37);
				    graphics.fillRect(1, (menu.screenHeight >> 3) + 2, menu.screenWidth - 1, 30);
					TextRenderer.drawTwoLines(55, 4, menu.screenHeight >> 3);
				}
				TextRenderer.drawString(19, 2, menu.screenHeight - 17);
				break;
			case 14:
				if(TextRenderer.stringWidth(56) < menu.screenWidth) {
					graphics.setColor(99, 38, 37);
				    graphics.fillRect((menu.screenWidth >> 1) - (TextRenderer.stringWidth(56) >> 1) - 1, (menu.screenHeight >> 3) + 2, TextRenderer.stringWidth(56) + 1, 15);
					TextRenderer.drawString(56, (menu.screenWidth >> 1) - (TextRenderer.stringWidth(56) >> 1), menu.screenHeight >> 3);
				} else {
					graphics.setColor(99, 38, 37);
				    graphics.fillRect(1, (menu.screenHeight >> 3) + 2, menu.screenWidth - 1, 30);
					TextRenderer.drawTwoLines(56, 4, menu.screenHeight >> 3);
				}
				
				offset = 0;
				// Case 14 starts the panel at h - 23, so it rises in four 10 px steps to h - 63
				// before the value is drawn.
				if(menu.panelY >= menu.screenHeight - 56) {
					menu.panelY -= 10;
				} else {
					graphics.drawImage(menu.profileIcon, 0, menu.panelY - 20, 0);
					graphics.setColor(41, 15, 14);
					graphics.fillRoundRect(24, menu.panelY - 17 + offset + 3, TextRenderer.stringWidth(menu.sliderValue) + 2, 14, 10, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect(24, menu.panelY - 17 + offset + 3, TextRenderer.stringWidth(menu.sliderValue) + 2, 14, 10, 10);
					TextRenderer.drawString(menu.sliderValue, 26, menu.panelY - 17 + offset);
				}
				
				menu.drawPanel();
				graphics.drawImage(menu.downStrip, 0, menu.screenHeight - menu.downStrip.getHeight(), 0);
				TextRenderer.drawString(134, 2, menu.screenHeight - 17);

				// Show lock icon if count exceeds unlocked count
				if((menu.sliderValue - 62) / 5 + 1 > GameSave.counts[profileIndex]) {
					graphics.drawImage(menu.lockIcon, (menu.screenWidth >> 1) - (menu.lockIcon.getWidth() >> 1), menu.screenHeight >> 1, 0);
				}
				break;
			default:
				break;
			}
			// Every mode 1 screen draws the right soft-key label after its own content.
			TextRenderer.drawString(17, menu.screenWidth - TextRenderer.stringWidth(17) - 2, menu.screenHeight - 17);
		} else if(mode == 2) {
            graphics.setColor(99, 38, 37);
            // Dialog box of a quarter of the screen height, from 20 px above the middle, with the
            // wrapped text starting at the middle.
            graphics.fillRoundRect(2, (screenHeight >> 1) - 20, screenWidth - 4, screenHeight >> 2, 30, 30);
			TextRenderer.drawWrapped(154, 10, screenHeight >> 1);
			TextRenderer.drawString(17, screenWidth - TextRenderer.stringWidth(17), screenHeight - 17);
		}


		// Navigation arrows
        if(subState == 0 || (subState == 1 && menuItem == 3) || (subState == 1 && menuItem == 4) || subState == 3 || subState == 4 || subState == 6 || subState == 21 || subState == 23 || subState == 24 && menuItem == 1) {
            graphics.drawRegion(arrowsIcon, 7, 0, 8, 17, 0, screenWidth >> 1, screenHeight - arrowsIcon.getHeight(), 0);
        } else if(subState == 1 && menuItem == 2 || subState == 11 || subState == 12 || subState == 14 || subState == 24 && menuItem == 2) {
            graphics.drawImage(arrowsIcon, (screenWidth >> 1) - (arrowsIcon.getWidth() >> 1), screenHeight - arrowsIcon.getHeight(), 0);
        }
		
	}

	/** Stores the current setting value into the appropriate state variables. */
	private void storeSetting() {
		// Update completion flags
		if(menuItem == 1 && colorIndex <= 3) {
			rowOneVisited = 1;
		} else if(menuItem == 2 && colorIndex <= 3) {
			rowTwoVisited = 1;
		} else if(menuItem == 3 && colorIndex <= 3) {
			rowThreeVisited = 1;
		}

		// The colour goes to the field for the current part. Part 2 writes playerImage, which
		// select on substate 11 also sets from the slider index.
		switch(menuItem) {
		case 1:
		    rowOneColor = colorIndex;
			break;
		case 2:
		    playerImage = colorIndex;
			break;
		case 3:
		    rowThreeColor = colorIndex;
			break;
		default:
			break;
		}
	}

	/**
	 * Drops the menu's models, images and meter, turns meter input off and stops the music. It
	 * runs before quitting and before applyPendingState starts another game screen.
	 */
	public final void hide() {
		gameSave = null;
		trackModel = null;
		playerAnimator = null;
		playerModel = null;
		powerMeter = null;
		downStrip = null;
		upStrip = null;
		raceIcon = null;
		multiIcon = null;
		settingsIcon = null;
		aboutIcon = null;
		helpIcon = null;
		exitIcon = null;
		profileIcon = null;
		sleevesIcon = null;
		magentaIcon = null;
		capIcon = null;
		amountIcon = null;
		inGame = false;
		overflowing = false;
		cameraPosition = null;

        MusicPlayer.stopTrack();
        MusicPlayer.currentTrack = 0;

	}
	
    /**
     * Carries out the transition queued in nextState, then sets nextState to 100 so the work runs
     * only once. Values without a case here, such as 4, 5 or 100, only reach that reset.
     */
    private void applyPendingState() {
        switch(nextState) {
            // Back to the main menu: main-menu labels and a cleared link state.
            case 0:
                labelBase = 11;
                labelEnd = 16;
                multiplayer = false;
                isHost = false;
                serverStep = 0;
                clientStep = 0;
                break;
            case 3:
                // Labels for the profile submenu, with its first row highlighted.
                labelBase = 23;
                labelEnd = 24;
                menuItem = 0;
                break;
            case 9:
                // isHost decides which end of the link is created; the first step counter for that
                // end is set to 1.
                if(isHost) {
                    linkServer = new BluetoothServer();
                    serverStep = 1;
                } else {
                    clientStep = 1;
                    linkClient = new BluetoothClient();
                }
                break;
            // Shows the loading screen, loads setup scene 11, then runs case 11 in place by
            // calling this method again. Both scenes therefore load before the outer call ends and
            // sets nextState to 100.
            case 10:
                overflowing = false;
                labelBase = 26;
                labelEnd = 31;
                sliderValue = 30;
                GameView.reset();
                GameView.loadingScreen.show();
                loadProgress = 4;
                CameraController.transform = 11;
                CameraController.load();
                loadProgress = 20;
                nextState = 11;
                applyPendingState();
                loadProgress = 60;
                ModelLoader.setMaterial(CameraController.camera.getPart(1, 1), 0, 0);
                loadProgress = 73;
                break;
            case 11:
                RaceCamera.setPerspective(35f, 0.1f, 100f);
                labelBase = 26;
                labelEnd = 31;
                sliderValue = 30;
                colorIndex = 0;
                // Starting at the bottom edge makes draw slide the panel up from off the screen.
                panelY = screenHeight;
                CameraController.transform = 7;
                CameraController.load();
                break;
            case 12:
                RaceCamera.setPerspective(65f, 0.1f, 100f);
                labelBase = 51;
                colorIndex = 0;
                // The apparel screen numbers its parts from 1, and part 1 counts as visited at
                // once because it is the one shown first.
                menuItem = 1;
                textId = 133;
                rowOneVisited = 1;
                break;
            case 13:
                RaceCamera.setPerspective(50f, 0.1f, 100f);
                break;
            case 14:
                // The slider starts at 62, index 0, so the transform is 0 + 3, matching what the
                // slider sets later.
                panelY = screenHeight - downStrip.getHeight();
                colorIndex = 0;
                labelBase = 58;
                labelEnd = 63;
                menuItem = 0;
                sliderValue = 62;
                CameraController.transform = 3;
                CameraController.load();
                break;
            case 15:
                // Leaves the menu for good: resources are released before GameView loads the next
                // screen. Cases 30, 32 and 33 do the same with screens 3, 4 and 5.
                hide();
                System.gc();
                GameView.reset();
                GameView.loadingScreen.show();
                GameView.start(2);
                break;
            // Same pattern as case 10: loads scene 21 and then runs case 21 by calling this method
            // again.
            case 20:
                GameView.reset();
                GameView.loadingScreen.show();
                loadProgress = 4;
                CameraController.transform = 21;
                CameraController.load();
                loadProgress = 20;
                nextState = 21;
                applyPendingState();
                loadProgress = 60;
                loadProgress = 73;
                break;
            case 30:
                hide();
                System.gc();
                GameView.reset();
                GameView.loadingScreen.show();
                GameView.start(3);
                break;
            // Releases the setup scene, then rebuilds the menu track, rider and camera exactly as
            // the constructor does. The visited flags are cleared, so the next setup asks for all
            // three parts again.
            case 31:
                GameView.reset();
                GameView.loadingScreen.show();
                CameraController.release(0);
                loadProgress = 4;
                trackModel = new Model3D(ModelLoader.loadWorld("/Models/7s_MenuTrack.m3g"));
                loadProgress = 10;
                trackModel.addNode(ModelLoader.loadNode("/Models/7s_Menu_Fencing.m3g", 0));
                playerModel = new Model3D(ModelLoader.loadGroup("/Models/7s_MenuPlayer.m3g"));
                playerAnimator = new Indicator(playerModel, ModelLoader.animation, 1);
                loadProgress = 20;
                playerAnimator.start();
                ModelLoader.setTexture(playerModel.getPart(1, 1), "/Images/7s_YellowJockey.png");
                ModelLoader.setTexture(playerModel.getPart(0, 1), "/7s_Horse_3.png");
                ModelLoader.setMaterial(trackModel.getPart(0, 0), 0, 9);
                loadProgress = 40;
                background.setColor(0x316FE3);
                RaceCamera.setPerspective(19f, 0.1f, 2000f);
                loadProgress = 50;
                cameraIndex = 0;
                RaceCamera.setPosition(cameraPosition[cameraIndex], cameraPosition[cameraIndex + 1], cameraPosition[cameraIndex + 2]);
                cameraIndex += 3;
                loadProgress = 73;
                rowOneVisited = 0;
                rowTwoVisited = 0;
                rowThreeVisited = 0;
                break;
            case 32:
                hide();
                System.gc();
                GameView.reset();
                GameView.loadingScreen.show();
                GameView.start(4);
                break;
            case 33:
                hide();
                System.gc();
                GameView.reset();
                GameView.loadingScreen.show();
                GameView.start(5);
                break;
        }
        nextState = 100;
    }

	
	/** Slide direction flag for the on/off label. */
	private boolean slidingLeft;

	/** Whether the sound row, rather than the vibration row, is selected. */
	private boolean soundRowSelected = true;
	/** Vibration state shown in the settings. */
	private boolean vibrationOn;

}
