import java.util.Random;

import javax.microedition.lcdui.Image;

public class RaceScreen extends GameBase
{
	private Image mapImage; //Minimap image
	
    private PathWalker rivalRacer; //The rival model
    private PathWalker playerRacer; //Player model
    
    private GameModels trackLoader; //Instance of the model loading class
    
    //Models
    private SceneNode trackScene;
    private SceneNode trackModel;
    private SceneNode finishLine;
    private SceneNode doorModel;
    private SceneNode startGate;
    private SceneNode startGateBack;
    private SceneNode[] horses = new SceneNode[2];
    
    private PathWalker doorRacer;
    
    private Image frameOne; //For starting sequence
    private Image frameTwo; //For starting sequence
    private Image frameThree; //For starting sequence
    private Image currentFrame; //For starting sequence
    
    private ArmController raceRules; //Keeps the cars on the track and resolves collisions
    
    //Game logic fields
    private boolean menuOpen; //Menu is open
    private int leaderIndex; //1 if the player is closer to the door, otherwise 2
    private int playerLane, rivalLane;
    private int gateAngle; //Counter advanced after the countdown
    private int racerIndex; //Index of the car followed by the camera
    private int raceStage; //Stage of the race logic
    private int startFlag; //Set to 1 on the client
    private int menuRow; //Current row of the menu
    private int soundSetting = 147; //Sound option selection, also the first menu text index
    private int vibrateSetting = 147; //Vibration option selection, also the end menu text index
    private int menuStage; //Stage of game menus
    private int screenState; //Stage of the game screen
    private int gamePhase; //Phase of the race
    private int screenHeight, screenWidth;
    private int rivalStake;
    private float pointerX, pointerZ;
    
    private int cameraMode = 0; //Camera mode
    
    int fieldOfView = 37;
    int raceClock; //Timer used during the starting countdown
    
    /* 
     * Races go through a countdown, where the starting gates are active,
     * and the actual race. Progress is driven by the screenState and
     * gamePhase fields.
     */
    public RaceScreen()
    {
    	if (!isHost) startFlag = 1;

        screenWidth = GraphicsUtil.screenWidth; //Get the width of the screen
        screenHeight = GraphicsUtil.screenHeight; //Get the height of the screen

        if (!isHost) trackIndex = inputBuffer[0]; //Get the map ID
        
        //Read the rival's stake from the setup data
        final byte[] stakeBytes = new byte[10];
        // Only bytes 4 to 7 of inputBuffer are copied; the other six bytes of the buffer stay zero.
        System.arraycopy(inputBuffer, 4, stakeBytes, 0, 4);
        rivalStake = ByteCodec.bytesToInt(stakeBytes);
        
        int playerSlot = playerImage; //Slot of the player
        byte rivalSlot = inputBuffer[3]; //Slot of the rival
        
        //Give the rival a different slot than the player
        if (playerSlot == rivalSlot)
        {	
        	// Only slots 4 to 7 are remapped when they clash: 4 and 6 move to 5, and 5 and 7 move
        	// to 6. Any other shared slot stays shared.
        	if (rivalSlot == 4)
        	{
        		rivalSlot = 5;
        	}
        	else if (rivalSlot == 7)
        	{
        		rivalSlot = 6;
        	}
        	else if (rivalSlot == 6)
        	{
        		rivalSlot = 5;
        	}
        	else if (rivalSlot == 5)
        	{
        		rivalSlot = 6;
        	}
        }
    	
        // Slots 4 to 7 map to lanes 104, 109, 114 and 119. Case 13 of updateSequence inverts this:
        // lane 114 gives 4 + 10 / 5 = 6. Lanes also serve as text ids in drawResults and travel as
        // single bytes in the result message, which holds for 104 to 119.
        playerLane = 104 + (playerSlot - 4) * 5; //Compute the player's lane
        rivalLane = 104 + (rivalSlot - 4) * 5; //Compute the rival's lane
        
        trackLoader = new GameModels(); //Create the model loading class
        trackLoader.setupTracks(); //Load models
        
        //Set player/rival
        if (playerImage == inputBuffer[3]) 
        {
        	// Reached when playerImage equals the raw inputBuffer[3], even if rivalSlot was remapped above. The
        	// player slot goes first here and when isHost is set; otherwise the rival slot goes first.
        	trackLoader.initPlayersAt(playerSlot, rivalSlot);
        }
        else if (isHost)
        {
        	trackLoader.initPlayersAt(playerSlot, rivalSlot);
        }
        else
        {
        	trackLoader.initPlayersAt(rivalSlot, playerSlot);
        	// Car 0 is the host's horse here, and drawResults takes playerLane as the host's lane.
        	playerLane = 104 + (rivalSlot - 4) * 5;
        }
        
        trackLoader.buildScene(); //Build the scene
        
        loadProgress = 10;
        
        try 
        {
        	// An exception anywhere in this block skips the rest of it silently, so fields
        	// assigned after the failing step keep their earlier values or stay null.
        	mapImage = Image.createImage("/7s_GameMap.png"); //Load the minimap image
        	
        	//Set the world node
        	trackScene = GameModels.scene;
        	
        	//Retrieve the map model
        	trackModel = new SceneNode(ModelLoader.loadWorldRoot
        	(
        			"/7s_Track" + (trackIndex + 1) + ".m3g"
            ));
        	
        	//Retrieve car models to control access
        	horses[0] = trackLoader.hero;
        	horses[1] = trackLoader.rival;
        	
            if (playerImage == inputBuffer[3])
            {
            	// racerIndex must name the car that carries the pointer model, and each branch
            	// keeps the two paired.
            	racerIndex = 0;
            	//Set pointer tracking the followed car
                horses[racerIndex].addChild //Add the pointer model
                (
                		ModelLoader.loadWorldRoot("/Models/7s_Pointer.m3g")
                );
            }
            else if (isHost) //If server
            {
            	//Set pointer tracking the followed car
            	horses[0].addChild //Add the pointer model
                (
                		ModelLoader.loadWorldRoot("/Models/7s_Pointer.m3g")
                );
            	racerIndex = 0;
            }
            else
            {
            	//Set pointer tracking the followed car
            	horses[1].addChild //Add the pointer model
                (
                		ModelLoader.loadWorldRoot("/Models/7s_Pointer.m3g")
                );
            	racerIndex = 1;
            }
            
            loadProgress = 20;
            
            if (isHost) //Set up models and waypoints on the server
            {
            	loadWaypoints();
            	
            	//Initialize model paths
            	playerRacer = new PathWalker(horses[0], ModelLoader.layerA, playerLane);
                rivalRacer = new PathWalker(horses[1], ModelLoader.layerB, rivalLane);
                
                doorModel = new SceneNode(ModelLoader.loadWorldRoot("/7s_Door.m3g")); //Set the door model
                doorRacer = new PathWalker(doorModel, ModelLoader.layerD, 10); //Set the model keyframes
                
                //Keep the cars on the track
                raceRules = new ArmController(horses, null);
                raceRules.setTrackLimits(trackIndex);
            } 
            else
            {
            	//Correct view based on map being used by the system
        		switch (trackIndex)
        		{
        			// These are the same far planes loadWaypoints sets, so both branches clip at
        			// the same distance for a given map.
        			case 0:
        				camera.setProjection(37.0F, 0.1F, 1500.0F);
        				break;
        			case 1:
        				camera.setProjection(37.0F, 0.1F, 2000.0F);
        				break;
        			case 2:
        				camera.setProjection(37.0F, 0.1F, 2250.0F);
        				break;
        			case 3:
        				camera.setProjection(37.0F, 0.1F, 3000.0F);
        				break;
        		}
            }
        	
            loadProgress = 40;
            
            //Set barricade nodes for the state machine to use
            startGate = GameModels.barricade; 
        	startGateBack = GameModels.barricade2;
        	
        	//Retrieve scene nodes of the model
        	finishLine = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_FinishLine.m3g")); 
        	
        	loadProgress = 60;
        	/* get the 0 sub node of the last node and set its texture */
        	final int track = trackIndex;
        	// The last child of the world node gets texture track + 8, so maps 0 to 3 use textures 8
        	// to 11.
        	ModelLoader.setTextureImage(trackScene.getChild(trackScene.children.length - 1, 0), 0, track + 8);
        	
        	//Set the background color for the map
           switch (track)
           {
           case 0:
				background.setColor(1787775);
        	    break;
           case 1:
				background.setColor(3239907);
               break;
           case 2:
				background.setColor(682679);
        	   break;
           case 3:
				background.setColor(2170394);
        	   break;
           }
           
           frameOne = Image.createImage("/7s_1.png");
           frameTwo = Image.createImage("/7s_2.png");
           frameThree = Image.createImage("/7s_3.png");
           currentFrame = frameOne;
        } 
        catch (Exception e) {}
        
        finishOrder = new int[2];
        // gamePhase 0 routes update into updateSequence, and screenState 5 makes its first call
        // run the start-line setup.
        gamePhase = 0; //Stop the state machine for now
        screenState = 5; //Start the countdown setup
        
        horses[0].frame = 0;
        horses[1].frame = 0;
        // Mode 1 is the view behind the followed car, offset along its transform elements 2 and
        // 10.
        cameraMode = 1;
        
        //Set the camera
        camera.setPosition
        (
        		pointerX, 7.0F, pointerZ + 12.0F * horses[racerIndex].getElement(10)
        );
    	
        camera.lookAt(pointerX + 0.1F, 2.0F, pointerZ + 0.1F);
        
        loadProgress = 73;
        currentTime = System.currentTimeMillis();
    }
    
    //Set the view range and load waypoints for the current map
    private void loadWaypoints()
    {
  	   switch (trackIndex) //Determine the map ID
  	   {
  	   case 0:
  		   camera.setProjection(37.0F, 0.1F, 1500.0F);
  		   loadWaypointFile("/Data_Music/Gen_WayPoint1.txt");
  		   break;
  	   case 1:
		   camera.setProjection(37.0F, 0.1F, 2000.0F);
  		   loadWaypointFile("/Data_Music/Gen_WayPoint2.txt");
  		   break;
  	   case 2:
		   camera.setProjection(37.0F, 0.1F, 2250.0F);
  		   loadWaypointFile("/Data_Music/Gen_WayPoint3.txt");
  		   break;
  	   case 3:
		   camera.setProjection(37.0F, 0.1F, 3000.0F);
  		   loadWaypointFile("/Data_Music/Gen_WayPoint4.txt");
  		   break;
  	   }
    }
    
    //Load waypoint data from a selected file to generate a new path
    private void loadWaypointFile(String fileName)
    {
        // A fresh Random picks one of five layer orders on each load, so each race may load the
        // layers in a different order.
        switch (new Random().nextInt(5)) //Pick a random layer order
        {
        case 0:
        	ModelLoader.loadLayerData
        	(
        			getClass().getResourceAsStream(fileName), 0, 1, 2, 3
        	);
        	break;
        case 1:
        	
        	ModelLoader.loadLayerData
        	(
        			getClass().getResourceAsStream(fileName), 1, 2, 3, 4
        	);
        	break;
        case 2:
        	
        	ModelLoader.loadLayerData
        	(
        			getClass().getResourceAsStream(fileName), 2, 3, 4, 5
        	);
        	break;
        case 3:
        	
        	ModelLoader.loadLayerData
        	(
        			getClass().getResourceAsStream(fileName), 3, 4, 2, 1
        	);
        	break;
        case 4:
        	
        	ModelLoader.loadLayerData
        	(
        			getClass().getResourceAsStream(fileName), 2, 1, 4, 3
        	);
        	break;
        }
    }
    
    public void pressKey(int buttonCode)
    {
        switch (buttonCode)
        {
		case -2: // Down button
		
			if (menuOpen && menuStage == 1) //If the menu is open and the user is on a submenu
			{
				// The submenu has exactly two rows, so down picks row 1 and up picks row 0
				// directly.
				menuRow = 1; //Select the bottom row
				break;
			}
			else if (menuOpen) //If the menu is open
			{
				++menuRow; //Move the selection down
				
				if (menuRow > 1) //If sub-menu selection index is too high
				{
					menuRow = 0; //Wrap around to the first sub-menu selection index
					break;
				}
			}
			
			break; //Break the statement block
			
		case -1: // Up button
			
			if (menuOpen && menuStage == 1) //If the menu is open and the user is on a submenu
			{
				menuRow = 0; //Select the top row
				break;
			}
			else if (menuOpen) //If the menu is open
			{
				--menuRow; //Move the selection up
				
				if (menuRow < 0) //If sub-menu selection index is too low
				{
					menuRow = 1; //Wrap around to the last sub-menu selection index
					break;
				}
			}
			
			break; //Break the statement block

		case -7: //Left soft key
			
			/*
			 * Open the in-game menu from any ready state, access a
			 * submenu, or quit the race depending on the current
			 * stage.
			 */
			if (gamePhase != 0 && menuOpen == false)  //If the race is counting down or playing and a submenu isn't open
			{
				menuRow = 0;
				// The pair 136 and 138 is also the text id range that drawMenu walks, so both must
				// be set before the menu is drawn. The options submenu overwrites both fields with
				// 0 or 1, and the right soft key puts them back.
				soundSetting = 136;
				vibrateSetting = 138;
				
				menuOpen = true;
				gamePhase = 0;
				screenState = 35;
				break;
			}
			else if (gamePhase != 1 && menuOpen && menuStage == 0) //If the menu is open and on the root menu
			{
				/* 
				 * Open the options submenu or quit the race
				 * based on the currently selected row on the menu.
				 */
				switch (menuRow)
				{
				case 0: //Sub-menu
					
					menuRow = 0;

					if (Derby.soundOn)
					{
						// In the submenu these fields hold the option choice instead of text ids:
						// 0 means enabled and 1 disabled, drawn as text id setting + 9.
						soundSetting = 0;
					}
					else
					{
						soundSetting = 1;
					}
					
					if (Derby.vibrateEnabled)
					{
						vibrateSetting = 0;
					}
					else
					{
						vibrateSetting = 1;
					}

					menuStage = 1;
					break;
					
				case 1: //Quit
					// screenState 12 is acted on in render, which ends the race and returns to
					// the map selection.
					screenState = 12; //Quit the race
					break;
				}
				
				break; //Break out of ready phase
			}
			else if (screenState == 10) //During the final animation, jump to the next screen
			{
				// During the results, the left soft key moves straight on to the teardown.
				screenState = 12;
			}
			
			break; //Break out of the statement block
			
		case -6: //Right soft key
			
            /* 
             * Close the menu if it's open and the selection isn't on
             * a submenu or close the submenu if it's open to return
             * to the root menu options.
             */
			if (menuOpen && (menuStage == 0 || menuStage == 2)) //If the menu is open and not in the options submenu
			{
				// Closing the menu always resumes with gamePhase 1, whatever state was active
				// before it opened.
				menuOpen = false;
				gamePhase = 1;
				menuStage = 0;
				break;
			}
			else if (menuOpen && menuStage == 1) //If the menu is open and the submenu is open
			{
				gamePhase = 0;
				menuStage = 0;
				menuRow = 1;
				// Restoring 136 and 138 is what lets drawMenu list the root rows again after the
				// submenu reused these fields for option choices.
				soundSetting = 136;
				vibrateSetting = 138;
			}
			
			break; //Break out of the statement block

		case -4: //Right key

			if (menuOpen && gamePhase == 0 && menuStage == 1) //If the in-game menu is open and user is in a submenu
			{
				// Only rows 0 and 1 exist, so any other row value is treated as music.
				if (menuRow == 0) // Sound
				{
					++soundSetting;

					if (soundSetting > 1) //If sound setting is too high
					{
						soundSetting = 0; //Wrap around to the first index
					}

					if (soundSetting == 0) //If set to turn sound on
					{
						Derby.soundOn = true; //Enable sounds
						
						GraphicsUtil.musicPlayer.play
						(
								1, -1
						);
					}
					else //If set to turn sound off
					{
						Derby.soundOn = false; //Disable sounds
						GraphicsUtil.musicPlayer.stop();
					}
				}
				else //Music
				{
					++vibrateSetting;

					if (vibrateSetting > 1) //If vibration setting is too high
					{
						vibrateSetting = 0; //Wrap around to the first index
					}

					if (vibrateSetting == 0) //If set to turn music on
					{
						// Enabling music also calls Derby.vibrate; disabling music makes no extra
						// call.
						Derby.vibrateEnabled = true; //Enable music
						Derby.vibrate();
					}
					else //If set to turn off music
					{
						Derby.vibrateEnabled = false; //Disable music
					}
				}
			}
			break;

		case -3: //Left key
			
			if (menuOpen && gamePhase == 0 && menuStage == 1) //If the in-game menu is open and user is in a submenu
			{
				if (menuRow == 0) // Sound
				{
					--soundSetting; //Decrement sound settings value
					
					if (soundSetting < 0) //If sound setting is too low
					{
						soundSetting = 1; //Wrap around to the last index
					}
					
					if (soundSetting == 0) //If set to turn sound on
					{
                        Derby.soundOn = true; //Enable sounds
                        
                        GraphicsUtil.musicPlayer.play
                        (
                        		1, -1
                        );
					}
					else //If set to turn sound off
					{
						Derby.soundOn = false; //Disable sounds
						GraphicsUtil.musicPlayer.stop();
					}
				}
				else //Music
				{
					--vibrateSetting; //Decrement the vibration settings value
					
					if (vibrateSetting < 0) //If vibration setting is too low
					{
						vibrateSetting = 1; //Wrap around to the last index
					}
					
					if (vibrateSetting == 0) //If set to turn music on
					{
                        Derby.vibrateEnabled = true; //Enable music
                        Derby.vibrate();
					}
					else //If set to turn off music
					{
						Derby.vibrateEnabled = false; //Disable music
					}
				}
			}
			break;
	
		case 50: //2 key - Camera
			
	        /*
	         * Cycles through various camera angles, each with a unique
	         * role.
	         */
			cameraMode++;
			
			// cameraMode stays within 1 to 6, and updateCamera ignores any other value.
			if (cameraMode == 7) //If camera mode is past the last camera angle
			{
				cameraMode = 1; //Wrap to the first camera angle
			}
				
			break; //Break from the statement
		
		case 52: //4 key - Camera
			
	        /* 
	         * Selects the car model used by the camera
	         */
			
			if (racerIndex < 1) //If the model isn't at the last index
			{
				// racerIndex stays 0 or 1 because horses holds exactly two cars.
				racerIndex++; //Increment the model index value
			}
			else //If the model is at the last index
			{
				racerIndex = 0; //Wrap around to the first model
			}
				
			break; //Break from the statement
			
		case 56: //8 key - Camera
			
	        /*
	         * Cycles through various camera angles, each with a unique
	         * role.
	         */
			cameraMode--;
			
			if (cameraMode == 0) //If camera mode is below the first camera angle
			{
				cameraMode = 6; //Wrap to the last camera angle
			}
			
			break; //Break from the statement
			
		case 54: //6 key - Camera
			
	        /* 
	         * Selects the car model used by the camera
	         */
			
			if (racerIndex > 0) //If the model isn't at the first index
			{
				racerIndex--; //Decrement the model index value
			}
			else //If the model is at the first index
			{
				racerIndex = 1; //Wrap around to the last model
			}
				
			break; //Break from the statement
        }
    }
    
    public void releaseKey(int key)
    {
        switch (key)
        {
        }
    }
    
    /**
     * With isHost clear, placements and states are copied from queued messages. Otherwise the paths
     * advance, contacts are resolved and positions are queued for sending.
     */
    public void holdKey(int keys)
    {
    	pointerX = horses[racerIndex].getX(); //Get the X coordinate of the selected car
		pointerZ = horses[racerIndex].getZ(); //Get the Z coordinate of the selected car
    	
        if (gamePhase == 0) //If not racing
        {
            updateSequence(); //Run special animations
            return;
        }
        else if (isHost == false) //For the client case (BT)
        {
    		// At most one queued message is handled per update. An empty queue skips the whole
    		// frame, including the camera.
    		byte[] message; //Buffer for the polled value
    		
    		//If the queue is empty, stop updating models
            if ((message = BluetoothClient.receiver.takeData()) == null) return;
    		
    		// Type 11 carries 32 bytes after the tag: eight floats, four per car, as X, Z and
    		// transform elements 2 and 10. This is the layout packed at the end of this method.
    		if (message[0] == 11) //If message has new data
    		{
    			//Remove the descriptor byte and put to the buffer
        		byte[] bytes = new byte[32];
        		System.arraycopy(message, 1, bytes, 0, 32);   			
        		
        		//Convert the pointer array to floats
        		final float[] values = ByteCodec.bytesToFloats(bytes); //Store data in array
        		
        		//Apply data to the players on the client machine
        		for (int k = 0; k < 2; ++k)
        		{
        			horses[k].setMatrix
        			(
        					values[(k * 4)], //X coordinate
        					values[(k * 4) + 1], //Z coordinate
        					values[(k * 4) + 2], //Tangent X vector
        					values[(k * 4) + 3] //Tangent Z vector
        			); 
        		}
        		
        	    pointerX = horses[racerIndex].getX(); //Get the X coordinate of the selected car
        		pointerZ = horses[racerIndex].getZ(); //Get the Z coordinate of the selected car
        		horses[0].loop(3001, 3800);
        	    horses[1].loop(3001, 3800);

        		updateCamera();
        		return;
    		}
    		else if (message[0] == 17) //If new gamePhase data exists
    		{
    			// Types 17 and 15 carry the two result lanes, then gamePhase and screenState. Type
    			// 17 is the message built in case 7 of updateSequence.
    			finishOrder[0] = message[1];
    			finishOrder[1] = message[2];
    			gamePhase = message[3];
    			screenState = message[4];
    			return;
    		}
    		else if (message[0] == 15) //If new gamePhase data exists
    		{
    			finishOrder[0] = message[1];
    			finishOrder[1] = message[2];
    			gamePhase = message[3];
    			screenState = message[4];
    			return;
    		}
    	}
    	
    	doorRacer.update(); //Update the door model
    	
    	playerRacer.update(); //Update the player model
        rivalRacer.update(); //Update the rival model
        
        /*
         * After the player path reaches a certain keyframe index,
         * reset the raceStage variable.
         */
        if (playerRacer.index == 6) raceStage = 0;
        
        updateCamera();
        
        /*
         * Check whether the player or the rival is closer to the door.
         */ 
        if (distanceBetween(doorModel, horses[0]) < //If the player is closer
        distanceBetween(doorModel, horses[1])) 
        {
        	// Ties go to 2.
        	leaderIndex = 1;
        }
        else
        {
        	leaderIndex = 2;
        }
        
        // Bounds and collisions are resolved before the positions are packed below, so the message
        // carries the corrected placements.
        raceRules.keepInBounds(horses[0]); //Restrict player to track
        raceRules.keepInBounds(horses[1]); //Restrict rival to track
        raceRules.resolveCollision(horses[0], horses[1]); //Handle collisions between the cars
        
        // Once finishedCount reaches 2, case 7 of updateSequence takes over, and no position message is
        // sent for this frame.
        if (finishedCount == 2)
        {
        	gamePhase = 0;
        	screenState = 7;
        	return;
        }
    	
        // The tag byte 11 plus eight floats of 4 bytes each gives 33 bytes.
        final byte[] message = new byte[33];
        message[0] = 11;
        
        final float[] values = new float[8];
        
		for (int k = 0; k < 2; ++k)
        {
			values[(k * 4)] = horses[k].getX();
			values[(k * 4) + 1] = horses[k].getZ();
			values[(k * 4) + 2] = horses[k].getElement(2);
			values[(k * 4) + 3] = horses[k].getElement(10);
        }
		
		System.arraycopy(ByteCodec.floatsToBytes(values), 0, message, 1, 32);

		BluetoothServer.sender.queue(message);
   }
    
    public void update()
    {
    	try
    	{
    		graphics3D.bindTarget(graphics); //Bind the instance of 3D graphics to the canvas
    		graphics3D.clear(background); //Render the background
    		
    		// renderReady is false only until the first call, so that frame draws just the cleared
    		// background.
    		if (renderReady) //Skip rendering on the first frame
    		{
    			if (raceStage == 0) //If in pre-game state
    			{
    				horses[0].renderAll(3000, 3800);
    				horses[1].renderAll(3000, 3800);
    				renderTrack(); //Render the race
    			}
    			else if (raceStage == 1) //If the starting gates are active
	        	{
    				renderTrack(); //Render the race
	           		
    				horses[0].renderAll(3000, 3800);
    				horses[1].renderAll(3000, 3800);
    				
	           		// Map 1 is the only track whose barricades setupStartLine leaves unrotated,
	           		// and it is the only case where renderFrames gets false.
	           		final boolean flipped = trackIndex != 1; //If not the second map
					startGate.renderFrames
	           		(
	           				startGateBack.getX(), flipped, gateAngle
	           		);
	           		
	           		startGateBack.render(); //Render the second barricade
	        	}
    			else if (raceStage == 2) //If the finish animation is playing
    			{
    				stageScene.animate(); //Play the finish stage animation
    				GameModels.tracks.render(); //Render the track models
    				trackScene.renderChildren(); //Render the background sky
    				finishLine.render(); //Render the finish line model
    			}
    		}
    		else renderReady = true;
    		
    		graphics3D.releaseTarget(); //Unbind the instance of 3D graphics to the canvas
    	}
    	catch (Exception e)
    	{
    		return;
    	}
    }
 
    private void renderTrack()
    {
	   //Render the land the race is taking place on
	   switch (trackIndex)
       {
       case 0:
          trackModel.renderFourWays(150, 150);
          break;
       case 1:
          trackModel.renderFourWays(150, 0);
          break;
       case 2:
          trackModel.renderFourWays(225, 0);
          break;
       case 3:
          trackModel.render();
          break;
       }
	   
	   GameModels.tracks.render(); //Render the track models
	   finishLine.render(); //Render the finish line model
       trackScene.renderChildren(); //Render the background sky
    }
    
    public void render()
    {
    	graphics.drawImage(stageScene.upStrip, 0, 0, 0); //Draw the upper film strip
    	graphics.drawImage(stageScene.downStrip, 0, 
    			screenHeight - stageScene.downStrip.getHeight(), 0); //Draw the lower film strip
    	
    	if (gamePhase == 0 && menuOpen) //If in the ready phase and the menu is open
    	{
    		graphics.drawRegion(stageScene.arrowsImage, 7, 0,
    				8, 17, 0, screenWidth >> 1, screenHeight - 
    				stageScene.arrowsImage.getHeight(), 0);
    	}
    	
    	if (screenState == 6 && currentFrame != null) //If starting countdown is being shown
    	{
    		graphics.drawImage(currentFrame, screenWidth >> 1, screenHeight >> 1, 0);
    	}
    	else if (screenState < 4) //If in the setup state
    	{
    		font.drawString //Draw the status text
    		(
    				132, screenWidth - font.measure(132), screenHeight - 17
    		);
    	}
    	else if (screenState == 10) //If playing the race finish animation
    	{
    		drawResults(); //Draw the statistics
    	}
    	else if (screenState == 12) //If quitting the current race
    	{
    		// This teardown runs from render whenever screenState is 12. Afterwards the car and
    		// node fields are null.
    		closeConnection(); //Close the Bluetooth connection
    		
    		stageScene.reset(4); //Reset camera settings
    		reset(); //Free models from the current map
    		
    		System.gc(); //Request garbage collection
    		
    		GameView.initLoadingScreen(); //Load the world map 
    		GameView.loadingScreen.start();
    		GameView.setState(1); //Return to the map selection
    	}
    	
        // Minimap scale: world X maps to (x + 1100) / 25 - 23 and Z to (z + 1550) / 25 - 31, so
        // the origin lands at (21, 31). The red marker is drawn second and covers the yellow one
        // when racerIndex is 1.
        if (!menuOpen && gamePhase == 1) //If in the active racing phase
    	{
        	//Render the map image
           graphics.drawImage(mapImage, -22, -31, 0);
           
           //Set color for rival to be yellow
           graphics.setColor(255, 255, 0);
           
           /*
            * Convert X and Z coordinates of rival to map coordinates
            * then draw a rectangle representing the rival matching
            * X coordinate, Z coordinate, X scale and Z scale.
            */ 
           graphics.fillRect((int)((horses[1].getX() + 1100.0F /* map's x offset */) / 25.0F /* factor to scale by */) - 23
           /* xDrawingPoint */, (int)((horses[1].getZ() + 1550.0F /* map's z offset */)  / 25.0F /* factor to scale by */) - 31
           /* zDrawingPoint */, 4 /* xScale */, 4 /*zScale*/);
           
           //Set color for the followed car to be red
           graphics.setColor(255, 0, 0);
           
           /*
            * Convert X and Z coordinates of the followed car to map coordinates
            * then draw a rectangle representing it matching
            * X coordinate, Z coordinate, X scale and Z scale.
            */ 
           graphics.fillRect((int)((pointerX + 1100.0F /* map's x offset */) / 25.0F /* factor to scale by */) - 23
           /* xDrawingPoint */, (int)((pointerZ + 1550.0F /* map's z offset */)  / 25.0F /* factor to scale by */) - 31
           /* zDrawingPoint */, 4 /* xScale */, 4 /*zScale*/);
           
           //Draw the bar above the lower film strip
           graphics.setColor(93, 53, 51); //Set the framing color
           
           graphics.fillRect //Draw a box
           (
                   -2, screenHeight - stageScene.downStrip.getHeight() -
                   15, screenWidth + 2, 13
           );
           
           graphics.setColor(255, 254, 187); //Set the light framing color
           
           graphics.drawRect //Draw the box outline
           (
                   -2, screenHeight - stageScene.downStrip.getHeight() -
                   15, screenWidth + 2, 13
           );
           
           font.drawTicker //Draw the label on the bar
           (
                   162, font.measure(153), 
                   screenHeight - stageScene.downStrip.getHeight()  - 18
           );
           
           graphics.setColor(255, 237, 92); //Set the yellow color
           
           //Draw two small bars at the bottom right
           graphics.fillRect
           (
        		   screenWidth - 12,
        		   screenHeight - stageScene.downStrip.getHeight() + 8,
        		   4,
        		   12
           );
           
           graphics.fillRect
           (
        		   screenWidth - 6,
        		   screenHeight - stageScene.downStrip.getHeight() + 8,
        		   4,
        		   12
           );
    	}
    	else if (menuOpen)
    	{
    		int yCoordinate; //Coordinate to draw menu text
    		
    		if (menuStage == 0 || menuStage == 2) //If menu isn't on the options submenu
    		{
    		    drawMenu(); //Draw  the menu
    		    
    		    //Draw the soft key content
    		    font.drawString
    		    (
		    		19, 0, 
		    		screenHeight - 13
    		    );
    		    
    		    font.drawString
    		    (
		    		17, screenWidth - 20,
		    		screenHeight - 13
    		    );
    		    
    		}
    		else if (menuStage == 1) //If the options submenu is open
    		{
    			//Set the start coordinate of the menu items
    			yCoordinate = (screenHeight >> 1) - 30;
    			
    			//Draw the soft key content
    		    font.drawString
    		    (
		    		19, 0, 
		    		screenHeight - 17
    		    );
    			
    			//Draw the header item border
    			graphics.setColor(99, 38, 37); //Selection color
    			
    			//Draw header box
    			graphics.fillRect //Draw a selection box
    			(
	    			(screenWidth >> 1) - (font.measure(13) >> 1),
    				(screenHeight >> 3) + 3,
    				font.measure(13) + 2, 15
    			);
    			
    			//Draw header text
    			font.drawString
    			(
    				13,
    				(screenWidth >> 1) - (font.measure(13) >> 1),
    				(screenHeight >> 3)
    			);
    			
    			//Choose the right selection y-coordinate
    			if (menuRow == 0) //If the first row is selected
    			{
    				// Rows 0 and 1 sit 30 pixels apart, matching the sound and music texts drawn
    				// below.
    				yCoordinate += 0; //Maintain the first selection coordinate
    			}
    			else
    			{
    				yCoordinate += 30; //Move to the second row
    			}
    			
    			//Draw the selection box around the selected item
    			graphics.setColor(41, 15, 14); //Selection color
    			
    			// The box width follows text 7 or 8, the label of the selected row.
    			graphics.fillRoundRect //Draw a selection box
    			(
	    		    (screenWidth >> 4) - 2, yCoordinate + 3,
	    			font.measure(menuRow + 7) + 3, 12, 10, 10
    			);
    			
    			graphics.setColor(255, 230, 117); //Selection color
    			
    			graphics.drawRoundRect //Draw a selection box
    			(
    				(screenWidth >> 4) - 2, 
    				yCoordinate + 3,
                    font.measure(menuRow + 7) + 3, 12, 10, 10
    			);
    			
    			font.drawString //Draw the sound item
	    		(
	    			7, screenWidth >> 4,
	    			(screenHeight >> 1) - 30
	    		);
    			
    			font.drawString //Draw the music item
	    		(
		    		8, screenWidth >> 4,
			    	((screenHeight >> 1) - 30) + 30

	    		);
    			
    			font.drawString //Draw the sound selection item
	    		(
	    			soundSetting + 9,
	    			(screenWidth >> 1) + (screenWidth >> 2),
	    			(screenHeight >> 1) - 30
	    		);
    			
    			font.drawString //Draw the music selection item
	    		(
		    		vibrateSetting + 9,
			    	(screenWidth >> 1) + (screenWidth >> 2),
			    	((screenHeight >> 1) - 30) + 30
	    		);
    			
    			graphics.drawRegion
    			(
    				stageScene.arrowsImage, 0, 5, 6, 8, 0,
    				(screenWidth >> 1) + (screenWidth >> 2) - 8, //xDrawingPoint
    				yCoordinate + 5, 0
    			);
    			
    			// The right arrow is placed after the width of text 10, whichever option is shown.
    			graphics.drawRegion
    			(
    				stageScene.arrowsImage, 15, 5, 6, 8, 0,
    				//Set the x coordinate to after the option text
    				(screenWidth >> 1) + (screenWidth >> 2) + font.measure(10) 
    				+ 2, //xDrawingPoint
    				yCoordinate + 5, 0
    			);
    		}
    		
    	}
    }
    
    /**
     * Called from case 5 of updateSequence. It places the barricades and finish line for the
     * current map, and it resets the paths only when isHost is set.
     */
    public void setupStartLine()
    {
        raceStage = 1; //Advance the state machine
        
        finishedCount = 0; //Set the amount of finished racers to none
        
        if (isHost)
        {
            doorRacer.reset(0, 0); //Reset the door model path to keyframe 0
            // The player and rival paths use separate keyframe ranges, 0 to 8 and 9 to 17.
            playerRacer.reset(0, 8); //Reset the player model path to keyframes 0 to 8
            rivalRacer.reset(9, 17); //Reset the rival model path to keyframes 9 to 17
        }
        
        // 1351 is the start of the countdown window that loop(1351, 3000) plays. The
        // race later jumps to 3001 for the 3001 to 3800 window.
        horses[0].frame = 1351;
        horses[1].frame = 1351;
        
        //Use a different starting position depending on the track
        startGate.identity();
        // All three nodes return to identity before the switch, so repeated setups do not stack
        // translations and rotations.
        startGateBack.identity();
        finishLine.identity();
        
        switch (trackIndex)
        {
        	case 0:
        		startGate.translate(325.0F, 5.0F, 275.0F);
        		startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
        		startGateBack.translate(325.0F, 5.0F, 275.0F);
        		startGateBack.rotate(180.0F, 0.0F, 1.0F, 0.0F);
        		break;
        	case 1:
        		startGate.translate(-25.0F, 5.0F, 175.0F);
        		startGateBack.translate(-25.0F, 5.0F, 175.0F);
        		finishLine.rotate(180.0F, 0.0F, 1.0F, 0.0F);
        		break;
        	case 2:
        		startGate.translate(375.0F, 5.0F, -450.0F);
        		startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
        		startGateBack.translate(375.0F, 5.0F, -450.0F);
        		startGateBack.rotate(180.0F, 0.0F, 1.0F, 0.0F);
        		break;
        	case 3:
        		startGate.translate(375.0F, 5.0F, 450.0F);
        		startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
        		startGateBack.translate(375.0F, 5.0F, 450.0F);
        		startGateBack.rotate(180.0F, 0.0F, 1.0F, 0.0F);
        		break;
        }
        
        // The finish line copies startGate's position, so this must run after the switch has
        // placed that node. The 180 degree turn of the finish line on map 1 comes from the switch.
        finishLine.translate(startGate.getX(), 0.0F, startGate.getZ());
    }
    
    public void reset()
    {
    	//Remove terrain sky model
    	trackScene = null;
    	
    	//Remove models used for logic
    	playerRacer = null;
        rivalRacer = null;
        
        //Remove the barricades and door
        startGateBack = null;
        doorModel = null;
        startGate = null;
        
        //Remove model references
        horses[0] = null;
        horses[1] = null;
        finishLine = null;
        mapImage = null;
        
        //Remove images
        frameOne = null;
        frameTwo = null;
        frameThree = null;
        currentFrame = null;
        
        RaceStats.stats = null;
    }
    
    /*
     * Draws the rows of the in-game menu.
     */
    public void drawMenu()
    {
    	// Rows are text ids from soundSetting up to vibrateSetting minus one, so 136 and 138 give
    	// ids 136 and 137 as rows 0 and 1, matching menuRow wrapping at 1. The initial 147 and 147
    	// give no rows. The first row sits at h/2 - h/8 - h/32, with rows h/16 apart; for h = 320
    	// that is 110 and 130.
    	int yCoordinate; //Coordinate to draw menu text
    	
		/*
		 * Get the y-coordinate of the first menu row.
		 */
		yCoordinate = (screenHeight >> 1) - (screenHeight >> 3)
		 - (screenHeight >> 5);
	
		//Draw the menu strings on top of one another
		for (int i = soundSetting, menuIndex = 0; i < vibrateSetting; 
		++i, ++menuIndex)
		{
			if (menuRow == menuIndex) //If the current row is selected
			{
	    		//Draw selection box underneath the current row
	    		graphics.setColor(93, 53, 51);
	    		
	    		graphics.fillRect //Draw the background border
	    		(
	    			(screenWidth >> 1) - (font.measure(i) >> 1) - 2,
	                yCoordinate + (menuIndex * (screenHeight >> 4)) + 3,
	    			font.measure(i) + 1,
	    			11
	    		);
	    		
	    		graphics.setColor(255, 254, 187);
				
				graphics.drawRect //Draw the foreground border
				(
					(screenWidth >> 1) - (font.measure(i) >> 1) - 2,
	            	yCoordinate + (menuIndex * (screenHeight >> 4)) + 3,
					font.measure(i) + 2,
					12
				);
				

				font.drawString //Draw the selected option
	    		(
	    			i,
		    		(screenWidth >> 1) - (font.measure(i) >> 1),
		            yCoordinate + (menuIndex * (screenHeight >> 4))
	    		);
				
				continue;
			}
			
			font.drawString //Draw the non-selected option
    		(
    			i,
	    		(screenWidth >>> 1) - (font.measure(i) >> 1),
	            yCoordinate + (menuIndex * (screenHeight >> 4))
    		);
		}
    }
    
    /*
     * Get the distance between two nodes on the ground plane.
     */
    private final float distanceBetween(SceneNode first, SceneNode second)
    {
		// Y is ignored, so this is the distance on the X-Z plane only.
		float x1 = first.getX(); //X coordinate of the first node
		float z1 = first.getZ(); //Z coordinate of the first node
		float x2 = second.getX(); //X coordinate of the second node
		float z2 = second.getZ(); //Z coordinate of the second node
		
		//Distance formula
		return (float)(Math.sqrt((x1 - x2) * (x1 - x2) + (z1 - z2) * (z1 - z2)));
    }
    
    //This method plays animations at certain states.
    public void updateSequence()
    {
    	switch (screenState)
    	{   		
    		case 5: //Initialize starting sequence
    			
    			raceStage = 0;
    			screenState = 6;
    			currentFrame = frameThree;
    			setupStartLine();
    			camera.setFieldOfView(37.0F);
    			
    			//Set the camera shortly behind the starting platform,
    			camera.setEyePosition
                (
                		startGate.getX() + 15.0F *
                		startGate.getElement(2), 10.0F, 
                		startGate.getZ() - 15.0F *
                		startGate.getElement(10)
                );
                
    			camera.lookAt
                (
                        startGate.getX(), 3.0F,
                        startGate.getZ()
                );
    			
    			break;
    			
        	case 6: //Starting sequence is playing
	        	// raceClock picks the countdown frame: below 500 frameThree, 500 to 999 frameTwo,
	        	// and from 1000 frameOne, until it reaches 2100.
	        	if (raceClock < 2100) //Countdown still running
	        	{
	        		raceClock += frameTime;
	        		
	        		//Advance the car animations
	        		horses[0].loop(1351, 3000);
	    			horses[1].loop(1351, 3000);
	        		
	        		//Pick the countdown frame for the elapsed time
	        		currentFrame = raceClock < 1000 ? 
	        		raceClock < 500 ? frameThree : frameTwo : frameOne;
	        	}
	        	else if (gateAngle < 45) //Timing not advanced to maximum
	        	{
	        		// After the countdown, gateAngle rises through 0, 9, ... 45 over five
	        		// updates, and the next update starts the race. update passes this value to
	        		// startGate.renderFrames.
	        		gateAngle += 9;
	        	}
	        	else
	        	{
	           		horses[0].frame = 3001;
	        		horses[1].frame = 3001;
	        		currentFrame = null;
					gamePhase = 1;
					
					if (isHost) //If the server
					{
						// Only with isHost set does raceStage stay 1 into the race. Otherwise it
						// returns to 0, which selects a different update branch.
						raceStage = 1;
					}
					else //If the client
					{
						raceStage = 0;
					}
	        	}
	        	
	        	//Move the camera to behind the barricade
				camera.setEyePosition
                (
                		startGateBack.getX() + 50.0F *
                		startGateBack.getElement(0), 15.0F, 
                		startGateBack.getZ() - 50.0F *
                		startGateBack.getElement(10)
                );
                
	    		camera.lookAt
                (
                        startGateBack.getX(), 3.0F,
                        startGateBack.getZ()
                );				
        		break;
        		
        	case 10: //Finishing screen
        		stageScene.update();
        		break;
        	
        	case 7:
        		
                if (isHost) //If a Bluetooth server
                {
        	    	//Send the race result to the client
            		final byte[] bytes = new byte[5];
            		// This message is built after gamePhase became 0 and screenState became 7, so
            		// the receiving end also enters this case. With isHost clear nothing is sent.
            		bytes[0] = 17;
            		bytes[1] = (byte) finishOrder[0];
            		bytes[2] = (byte) finishOrder[1];
            		bytes[3] = (byte) gamePhase;
            		bytes[4] = (byte) screenState;
                    
                	//Send the new message
            		BluetoothServer.sender.queue(bytes);
                }
        		
        		finishLine.translate(450.0F, -2.0F, 275.0F);
        		finishLine.setChildEnabled
        		(
        				4,
        				0,
        				false
        		);
        		
        		stageScene.state = 2;
        		stageScene.enterState(); //Set up the state
        		
    			raceStage = 2;
        		// Case 13 runs on the next update. After that, screenState 10 keeps driving
        		// stageScene.update.
        		screenState = 13;
        		break;
        		
        	case 13:
        		// Turns the lane back into its slot: lane 104 gives texture 4 and lane 119 gives
        		// texture 7.
        		ModelLoader.setTextureImage(stageScene.horse.node,
                        0 /* Index */, 4 + ((finishOrder[0] - 104) / 5) /* Texture content */);
        		
        		// Falls through into default, which only breaks.
        		screenState = 10;

            default:
            	break;
    	}
    }
    
    /*
     * Adjust coordinates to match model's tangent.
     */
    private void updateCamera()
    {
    	if (cameraMode == 1)
        {
	        //Update the camera for the followed car
	        camera.setEyePosition
	        (
	        		pointerX + 15.0F * horses[racerIndex].getElement(2), 9.0F,
	        		pointerZ + 15.0F * horses[racerIndex].getElement(10)
	        );
        	
	        camera.lookAt(pointerX + 0.1F, 2.0F, pointerZ + 0.1F);
        }
    	else if (cameraMode == 2)
        {
	        //Update the camera for the followed car
	        camera.setEyePosition
	        (
	        		pointerX, 9.0F,
	        		pointerZ + 40.0F
	        );
        	
	        camera.lookAt(pointerX, 2.0F, pointerZ);
        }
    	else if (cameraMode == 3)
        {
	        //Update the camera for the followed car
	        camera.setEyePosition
	        (
	        		pointerX + 30.0F * horses[racerIndex].getElement(0), 10.0F,
	        		pointerZ + 30.0F * horses[racerIndex].getElement(8)
	        );
        	
	        camera.lookAt(pointerX, 2.0F, pointerZ + 2.0F);
        }
    	else if (cameraMode == 4)
        {
	        //Update the camera for the followed car
	        camera.setEyePosition
	        (
	        		pointerX + 30.0F * horses[racerIndex].getElement(0), 20.0F,
	        		pointerZ + -20.0F
	        );
        	
	        camera.lookAt(pointerX, 2.0F, pointerZ + 2.0F);
        }
    	else if (cameraMode == 5)
        {
	        //Update the camera for the followed car
	        camera.setEyePosition
	        (
	        		pointerX + -30.0F * horses[racerIndex].getElement(0), 5.0F,
	        		pointerZ + -30.0F
	        );
        	
	        camera.lookAt(pointerX, 2.0F, pointerZ + 2.0F);
        }
    	else if (cameraMode == 6)
        {
	        //Update the camera for the followed car
	        camera.setEyePosition
	        (
	        		pointerX + -5.0F, 60.0F,
	        		pointerZ + -55.0F
	        );
        	
	        camera.lookAt(pointerX, 0.0F, pointerZ);
        }
    }
    
    private void drawResults()
    {
    	graphics.setColor(255, 230, 117); //Light yellow
        graphics.drawRect(2, screenHeight - 83, screenWidth - 4, 55);
    	
		graphics.setColor(99, 38, 37); //Selection color
		
		graphics.fillRect //Draw the background border
		(
				4, screenHeight - 81, screenWidth - 6, 17
		);
    	
    	//Draw the stats headers
		font.drawString
		(
				124, 4, screenHeight - 83
		);
		
		font.drawString
		(
				125, screenWidth >> 1,
				screenHeight - 83
		);
    	
		font.drawString //Draw the text at the bottom right
		(
				134, screenWidth - font.measure(134), screenHeight - 17
		);
    	
        //Add racers
    	font.drawString
    	(
    			finishOrder[0], 4, screenHeight - 68
    	);
    	
    	font.drawString
    	(
    			finishOrder[1], 4, screenHeight - 53
    	);
    	
    	font.drawNumber
    	(
    			1, (screenWidth >> 1) + (screenHeight >> 4), screenHeight - 68
    	);
    	
    	font.drawNumber
    	(
    			2, (screenWidth >> 1) + (screenHeight >> 4), screenHeight - 53
    	);
    	
    	int stake; //Stake to look up the payout for
    	
    	// finishOrder[0] is the lane drawn on the row numbered 1. Which score shows depends on whether
    	// that lane is playerLane and on isHost.
    	if (finishOrder[0] == playerLane)
    	{
    		if (isHost)
    		{
    			stake = stakeAmount;
    		}
    		else
    		{
    			stake = rivalStake;
    		}
    	}
    	else
    	{
    		if (isHost)
    		{
    			stake = rivalStake;
    		}
    		else
    		{
    			stake = stakeAmount;
    		}
    	}
    	
    	font.drawString
		(
				152, 5, screenHeight - 110
		);
    	
    	// The winning lane gives the runner for the win odds: lane 104 gives 1, as in RaceScreen3.
    	font.drawValue
    	(
    			oddsBoard.getWinPayout((finishOrder[0] - 104) / 5 + 1, stake), 
    			font.measure(152) + (screenWidth >> 2) + 2, screenHeight - 110
    	);
    }
    
    void closeConnection()
    {
        if (isHost) //If the screen is the server
        {
        	if (linkServer != null) //If the server is open
        	{
	            serverStep = 0;
	            
	        	if (BluetoothServer.receiver != null) //If the receiver thread exists
	        	{
	        		BluetoothServer.receiver.close();
	        	}
	
				if (BluetoothServer.sender != null) //If the sender thread exists
				{
					BluetoothServer.sender.close();
				}
				
				linkServer.stop();
        	}
        }
        else
        {
        	clientStep = 0;
        	
	    	if (linkClient != null) //If a client is connected
	    	{
	    		linkClient.close();
	    	}
        }
    	
    }
}
