/*
 * Drives one numbered 3D scene at a time: once state is set, enterState loads or places that
 * state's models and camera, then update moves the camera and animate poses and draws the models
 * on each tick. States 11 and 21 only load the jockey, the four horse copies and a set model that
 * states 7 and 8 then use, so those must run earlier. The door node is never drawn here. It acts
 * as a pivot whose turn and position place the camera a set distance along its local Z axis. For
 * the values it handles, reset drops references and returns state to 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;

public class TrackScene
{    
    private Graphics graphics = null;
    private Background background = null;
    private GameBase screen;
    private FontRenderer font;
    private CameraController camera;

    SceneNode jockey;
    SceneNode horse;
    SceneNode track;
    private SceneNode door;
   
    /**
     * Selects the branch taken in enterState, update and animate; callers and reset write it.
     */
    int state;
    
    private final int screenHeight;
    private final int stripWidth;

    /**
     * Point the camera looks at. update and updateDoor refresh it from the followed model or the
     * door before each swing.
     */
    private float posX, posZ;

    private SceneNode set;
    private SceneNode horseTwo;
    private SceneNode horseThree;
    private SceneNode horseFour;
    /**
     * Running total of the door's turn in degrees, checked against swing's bounds to flip
     * direction; it is never read back from the door's matrix.
     */
    private float swingAngle;
    private boolean swingBack;
    /**
     * Step of updateDoor: 0 places the door, 1 swings it, 2 and 3 walk it along X. The
     * constructor's 6 matches no step, so updateDoor does nothing until state 8 sets 0.
     */
    private int phase;
    /**
     * Camera offset from posX/posZ: distance times the X and Z parts of the door's local Z axis.
     */
    private float offsetX;
    /**
     * Camera height above the door's Y.
     */
    private float height;
    private float offsetZ;
    /**
     * Radius of the camera's orbit around posX/posZ.
     */
    private int distance;
    public Image upStrip;
    public Image downStrip;
    public Image lockImage;
    public Image arrowsImage;
    /**
     * Chooses forward (true) or backward playback in setBounds and animate, and the stop rule in
     * setPhase.
     */
    boolean mirrored;
    /**
     * In state 7, clipStart is the frame the jockey clip starts from and clipEnd the frame it
     * stops at. When not mirrored, clipStart is the larger one and the clip plays backwards.
     */
    private int clipStart;
    private int clipEnd;

    /**
     * Wraps the part ModelLoader returns for childIndex of the set file; state 11 uses 0 and state
     * 21 uses 1.
     */
    private void loadSet(int childIndex)  {
    	set = new SceneNode(ModelLoader.loadAndDetachChild("/Models/7s_Set.m3g",childIndex));
    }

    public TrackScene()  {
        this.swingAngle = 0.1f;
        this.phase = 6;
        this.screen = GameView.getState();
        this.graphics = GameBase.graphics;
        this.background = GameBase.background;
        this.screenHeight = GraphicsUtil.screenHeight;
        this.stripWidth = GraphicsUtil.screenWidth;
        this.font = GameBase.font;
        this.camera = GameBase.camera;
        
       
        // The door is loaded once here and reused by the states that reposition it.
        this.door = new SceneNode(ModelLoader.loadWorldRoot("/7s_Door.m3g"));
    }

    public void enterState() {

        switch (state) {

        case 1:
            this.jockey = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_Jockey.m3g"));
            jockey.setPosition(375, 3, 275);
            // setBounds(4) poses the jockey, so it must come after the load above.
            this.setBounds(4);
            jockey.rotate(90.0f, 0f, -1f, 0f);    
            // identity keeps the old X and Y translation, but setPosition then overwrites all
            // three.
            door.identity();
            door.setPosition(375,0,275);
            door.rotate(90.0f, 0f, -1f, 0f);
            this.swingAngle = 73.0f;
            this.distance = 20;
            this.height = 6.0F;
            swingBack = false;
            camera.setProjection(67.0f, 0.1f, 1000.0f);
            // The camera sits distance units along the door's local Z axis. After the -90 degree turn
            // about Y, element 2 is -1 and element 10 is 0, so the camera is at (355, 6, 275),
            // looking at (375, 0, 275).
            this.offsetX = distance * door.getElement(2);
            this.offsetZ = distance * door.getElement(10);
            this.posX = door.getX();
            this.posZ = door.getZ();
            camera.setPosition(posX + offsetX,  door.getY() + height, posZ + offsetZ);
            camera.lookAt(posX,0,posZ);
        	
        	break;
        case 2:
            this.horse = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_Horse.m3g"));
            horse.setPosition(375, -2, 275);
            // A -90 turn about -Y equals +90 about +Y, the opposite of the door's turn below.
            horse.rotate(-90.0f, 0f, -1f, 0f);   
            
            door.identity();
            door.setPosition(375,0,275);
            door.rotate(90.0f, 0f, -1f, 0f);
            this.swingAngle = 80.0f;
            this.distance = 20;
            this.height = 6.0f;
            swingBack = false;
            // The horse clip starts partway through, at 3000; animate wraps it to 0 after 5800.
            horse.frame = 3000;
            // No camera position is set here; the first update places it through swing around the
            // horse.
            camera.setProjection(67.0f, 0.1f, 1000.0f);

        	break;
        case 3:
        	background.setColor(0xA59678);

            this.track = new SceneNode(ModelLoader.loadWorldRoot("/7s_Track1.m3g"));
	        camera.setProjection(80.0f,0.1f,3000.0f);
	        // A freshly loaded track sits at the origin, so the camera starts at (0, 2000, 1000)
	        // looking down at (0, 0, 0).
	        this.camera.setPosition(track.getX(), 2000f, track.getZ() + 1000.0f);
	        this.camera.lookAt(track.getX(), 0, track.getZ());

        	break;
        case 4:
	        // States 4 to 6 set no projection, so the last one set stays in force.
	        this.track = new SceneNode(ModelLoader.loadWorldRoot("/7s_Track2.m3g"));
	        this.camera.setPosition(track.getX(), 2000f, track.getZ() + 1000.0f);
	        this.camera.lookAt(track.getX(), 0, track.getZ());

        	break;
        case 5:
	        this.track = new SceneNode(ModelLoader.loadWorldRoot("/7s_Track3.m3g"));
	        this.camera.setPosition(track.getX(), 2000f, track.getZ() + 1000.0f);
	        this.camera.lookAt(track.getX(), 0, track.getZ());

        	break;
        case 6:
	        this.track = new SceneNode(ModelLoader.loadWorldRoot("/7s_Track4.m3g"));
	        this.camera.setPosition(track.getX(), 2000f, track.getZ() + 1000.0f);
	        this.camera.lookAt(track.getX(), 0, track.getZ());

        	break;
        case 7:
            this.camera.setProjection(35.0f, 0.1f, 100.0f);

            // jockey and set must already exist, loaded by state 11 (or state 1 for the jockey);
            // nothing catches here, so a null throws.
            this.set.setPosition(0.0F, -5.0F, 0.0F);
        	this.jockey.setPosition(0.0F, 0.0F, 0.0F);
            this.jockey.frame = 0;
            this.swingAngle  = 0.3f;
            mirrored = true;
            // With mirrored just set to true, clip 0 runs forward from frame 0 to 750.
            this.setBounds(0);
            swingBack = false;
            swingAngle = 73.0f;
            distance = 15;
            height = 6.0f;
            
            // After identity the door's axis gives offsets (0, 15). The door's X and Y translation
            // keep their earlier values, and the first update places the camera.
            door.identity();
            
            this.offsetX = distance * door.getElement(2);
            this.offsetZ = distance * door.getElement(10);
        	break;
        case 8:
        	background.setColor(0xA59678);
            // These X values, -10, 10, 40 and 60, are where setPhase's limits make the door stop.
            horse.setPosition(-10.0F, 0.0F, -10.0F);
            horseTwo.setPosition(10.0F, 0.0F, -10.0F);
            horseThree.setPosition(40.0F, 0.0F, -10.0F);
            horseFour.setPosition(60.0F, 0.0F, -10.0F);
            
            // rotate post-multiplies, so entering state 8 again adds another half-turn;
            // setPosition resets only the translation.
            horse.rotate(180.0F, 0f, 1f, 0f);
            horseTwo.rotate(180.0F, 0f, 1f, 0f);
            horseThree.rotate(180.0F, 0f, 1f, 0f);
            horseFour.rotate(180.0F, 0f, 1f, 0f);
            
        	
            this.set.setPosition(0.0F, 0.0F, 0.0F);
            set.rotate(90.0F, 0f, -1f, 0f);
        	
            door.identity();
            // On the first update, updateDoor's phase 0 moves the door to Z -10.
            door.setPosition(-10.0F,0.0F,10.0F);
            
            this.swingAngle = 43.0f;
            
            this.distance = 10;
            this.height = 6.0f;
            swingBack = false;
            camera.setProjection(47.0f, 0.1f, 50.0f);
            // Offsets come from the unturned door, (0, 10). Phase 0 of updateDoor then sets
            // distance to 15, so later offsets use 15.
            this.offsetX = distance * door.getElement(2);
            this.offsetZ = distance * door.getElement(10);
            this.posX = door.getX();
            this.posZ = door.getZ();
            
        	this.phase = 0;
        	break;
        case 10:


        	try {

	        	// Loading runs only while neither strip is set, so the images load once. The
	        	// strips are resampled to screen width by 23 pixels, and any exception is
	        	// swallowed.
	        	if (upStrip == null && downStrip == null) {
        			this.downStrip = GraphicsUtil.resampleImage(Image.createImage("/Images/7s_Down_Strip.png"),stripWidth, 23);
        			this.upStrip = GraphicsUtil.resampleImage(Image.createImage("/Images/7s_Up_Strip.png"),stripWidth, 23);
        			
	                this.lockImage = Image.createImage("/7s_Lock.png");
	                this.arrowsImage = Image.createImage("/7s_Arrows.png");
	                
	        	}	        	
        	} catch (Exception e) {
			}
            
        	break;
        case 11:
            this.jockey = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_Jockey.m3g"));

            this.loadSet(0);
        	break;
        case 21:
            this.horse = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_Horse.m3g"));
            this.horseTwo = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_Horse.m3g"));
            this.horseThree = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_Horse.m3g"));
            this.horseFour = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_Horse.m3g"));
            ModelLoader.setTextureImage(this.horse.node, 0, 4);
            ModelLoader.setTextureImage(this.horseTwo.node, 0, 5);
            ModelLoader.setTextureImage(this.horseThree.node, 0, 6);
            ModelLoader.setTextureImage(this.horseFour.node, 0, 7);
            this.loadSet(1);
        	break;
        default: break;
        
        }
    }

    public void update() {
        
        switch (this.state) {
        case 1:
        case 7:
        	// Both clip states follow the jockey: the camera orbits its position as the door
        	// swings between 60 and 120 degrees.
        	posX = jockey.getX();
        	posZ = jockey.getZ();
        	this.swing(60, 120, 0.005F);
        	break;
        case 2:
        	posX = horse.getX();
        	posZ = horse.getZ();
        	this.swing(60, 120, 0.005F);
        	break;
        case 3:
        case 4:
        case 5:
        case 6:
            // The camera sits at height 1000, and its Z offset is state * 6 plus 1250 times
            // element 10. With the track unturned, element 10 is 1, so state 4 gives Z 24 + 1250 =
            // 1274.
            this.camera.setPosition(track.getX(), 1000.0f, track.getZ() + state * 6 + 1250.0f * track.getElement(10));
            this.camera.lookAt(track.getX(), 0, track.getZ());
        	break;
        case 8:
        	// There is no break, so control falls into default, which only breaks.
        	this.updateDoor();
        	
        default: break;
        }
    }
    
    /**
     * Picks the X limit and walking direction for the door in state 8. Index 0 to 3 matches the
     * four horses. Phase 2 walks +X and stops at limit + 1; phase 3 walks -X and stops at
     * limit - 1, so the door stops at the horse's X.
     */
    public void setPhase(final int horseIndex) {
    	// Any other index leaves limit and phase unchanged.
    	switch (horseIndex) {
    	case 0 :
    		if (mirrored) {
    			limit = -9;
    			this.phase = 3;
    		} else {
    			limit = -9;
    			this.phase = 3;
    		}
    		break;
    	case 1 :
    		if (mirrored) {
    			limit = 9;
    			this.phase = 2;
    		} else {
    			limit = 11;
    			this.phase = 3;
    		}
    		break;
    	case 2 :
    		if (mirrored) {
    			limit = 39;
    			this.phase = 2;
    		} else {
    			limit = 41;
    			this.phase = 3;
    		}
    		break;
    	case 3 :
    		if (mirrored) {
    			limit = 59;
    			this.phase = 2;
    		} else {
    			limit = 59;
    			this.phase = 2;
    		}
    		break;
    	}
    }
    
    void setBounds(int clip) {
    	// Clips 0 to 3 split the jockey timeline at 0, 750, 1200, 1800, 2150 and 2250. Unmirrored,
    	// the start is the next boundary up and play runs down to the shared end; for example,
    	// clip 1 runs from 1800 down to 1200. Any other clip value changes nothing.
    	switch(clip) {
    		case 0:
    			if (mirrored) {
    				clipStart = 0;
    				clipEnd = 750;
    			} else {
    				clipStart = 1200;
    				clipEnd = 750;
    			}
    			break;
    		case 1:
    			if (mirrored) {
    				clipStart = 750;
    				clipEnd = 1200;
    			} else {
    				clipStart = 1800;
    				clipEnd = 1200;
    			}
    			break;
    		case 2:
    			if (mirrored) {
    				clipStart = 1200;
    				clipEnd = 1800;
    			} else {
    				clipStart = 2150;
    				clipEnd = 1800;
    			}    			
    			break;
    		case 3:
    			if (mirrored) {
    				clipStart = 1800;
    				clipEnd = 2150;
    			} else {
    				clipStart = 2250;
    				clipEnd = 2150;
    			}
    			break;
    		case 4:
    			// Clip 4 forces forward play from 2250 and poses the jockey at once, so jockey
    			// must already exist.
    			mirrored = true;
    			jockey.frame = 2250;
    			clipStart = 2250;
    			clipEnd = 3150;
    			jockey.animate();
    			break;
    		}    			
    }

    public void animate() {
        // Any exception, such as from a model not yet loaded, is swallowed, and that state draws
        // nothing more this tick.
        try {
	        switch(this.state) {
	        case 1: 
	        	// Plays once and holds. The last step can pass clipEnd by up to one frameTime.
	        	if (jockey.frame < clipEnd) {
	        		jockey.advance(GameBase.frameTime);        		
	        	}
	        	jockey.render();
	        	break;
	        case 2:
	        	// The horse is drawn before it advances, so each tick shows the previous pose.
	        	horse.render();
	        	horse.advance(GameBase.frameTime);
	        	if (horse.frame > 5800) {
	        		horse.frame = 0;
	        	}
	        	break;
	        case 3:
	        	track.renderFourWays(150,150);
	        	break;
	        case 4:
	        	track.renderFourWays(150,0);
	        	break;
	        case 5:
	        	track.renderFourWays(225,0);
	        	break;
	        case 6:
	        	track.render();
	        	break;
	        case 7:
	        	if (mirrored) {
	        		// Example for mirrored clip 0 with frameTime 50: frame goes 50, 100, and so
	        		// on, and holds at 750.
	        		if (clipStart > jockey.frame) {
	        			jockey.frame = clipStart;
	        		}
	        		jockey.frame += GameBase.frameTime;
	        		if (jockey.frame > clipEnd) {
	        			jockey.frame = clipEnd;
	        		}
		        	jockey.animate();
	        	} else {
	        		// Example for unmirrored clip 0: from frame 2000 it is pulled down to 1200,
	        		// then falls by 50 a tick and holds at 750; from a frame below 750 it is
	        		// pinned at 750 at once.
	        		if (clipStart < jockey.frame) {
	        			jockey.frame = clipStart;
	        		}
	        		jockey.frame -= GameBase.frameTime;
	        		if (jockey.frame < clipEnd) {
	        			jockey.frame = clipEnd;
	        		}
	        		jockey.animate();
	        	}
	        	jockey.render();
	        	set.render();
	        	break;
	        case 8:
	        	horse.render();
	        	horseTwo.render();
	        	horseThree.render();
	        	horseFour.render();
	        	
	        	// All four clocks reset together on the first horse's frame, which keeps the
	        	// horses in step; the reset tick does not pose them.
	        	if (horse.frame < 4500) {
		        	horse.advance(GameBase.frameTime);
		        	horseTwo.advance(GameBase.frameTime);
		        	horseThree.advance(GameBase.frameTime);
		        	horseFour.advance(GameBase.frameTime);		        	
	        	} else {
	        		horse.frame = 0;
		        	horseTwo.frame = 0;
		        	horseThree.frame = 0;
		        	horseFour.frame = 0;
	        	}
	        	
	        	// The one set model is drawn twice, at X 0 and X 50, and keeps X 50 afterwards.
	        	this.set.setPosition(0.0F, 0.0F, 0.0F);
	        	set.render();

	        	this.set.setPosition(50.0F, 0.0F, 0.0F);
	        	set.render();
	        	
	        	
	        	break;
	        default: break;
	        }
        } catch (Exception e) {
		}
    }
    
    public void reset(int state) {
    	// Only 0, 3 and 4 are handled, and 0 and 3 do the same. Case 4 drops only the first horse,
    	// leaving horseTwo to horseFour and the door referenced. Other values change nothing,
    	// state included.
    	switch (state) {
    	case 0 : 
    		this.set = null;
    		this.jockey = null;
    		this.state = 0;
    		this.track = null;
    		
    		break;
    	case 3 :
    		this.set = null;
    		this.jockey = null;
    		this.state = 0;
    		this.track = null; 
    		break;
    	case 4 :
    		this.set = null;
    		this.horse = null;
    		this.state = 0;
    	}
    	
    }
    
    /**
     * X bound for the door's walk in updateDoor, set by setPhase.
     */
    private int limit;
    
    private void updateDoor() {
    	switch (phase) {
    	case 0 : // reset door position
    		door.setPosition(-10.0F,0.0F,-10.0F);
    		this.phase = 1;
    		this.distance = 15;
    		break;
    	case 1 : // swing door and camera
    		posX = door.getX();
    		posZ = door.getZ();
    		// Example: frameTime 50 and speed 0.001 turn the door 0.05 degrees per call, between
    		// 30 and 60; state 8 starts the count at 43.
    		this.swing(30, 60, 0.001F);
    		break;
    	case 2 : // move door along +x until it passes the limit
    		posX = door.getX();
    		posZ = door.getZ();
    		// Example: with limit 9 from -10, the door walks -9, ..., 10 and stops at 10 when posX
    		// first exceeds 9.
    		if (posX > limit) {
    			this.phase = 1;
    			break;
    		}
    		door.translate(1.0F, 0.0F, 0.0F);
    		this.offsetX = distance * door.getElement(2);
    		this.offsetZ = distance * door.getElement(10);
    		// posX was read before the translate, so the camera aims at where the door was before
    		// this step, one unit behind.
    		camera.setPosition(posX + offsetX,  door.getY() + height, posZ + offsetZ);
    		camera.lookAt(posX,0,posZ);    		
    		break;
    	case 3 : // move door along -x until it passes the limit
    		posX = door.getX();
    		posZ = door.getZ();
    		if (posX < limit) {
    			this.phase = 1;
    			break;
    		}
    		door.translate(-1.0F, 0.0F, 0.0F);
    		this.offsetX = distance * door.getElement(2);
    		this.offsetZ = distance * door.getElement(10);
    		camera.setPosition(posX + offsetX,  door.getY() + height, posZ + offsetZ);
    		camera.lookAt(posX,0,posZ);    		

    		break;
    	}
    }
    
    
    /**
     * The clipStart and clipEnd fields stay untouched. Each call turns
     * the door frameTime * speed degrees about its own Y axis; frameTime 50 with speed 0.005 gives
     * 0.25. Direction flips only after a bound is passed, so it can overshoot by one step.
     */
    void swing(int minAngle, int maxAngle, float speed)
    {
        if (!this.swingBack) {
            this.swingAngle = this.swingAngle + GameBase.frameTime * speed;
            if(this.swingAngle >= maxAngle) {
                this.swingBack = true;
            }
            this.door.rotate(GameBase.frameTime * speed, 0.0f,1.0f,0.0f);
        }
        else {
            this.swingAngle = this.swingAngle - GameBase.frameTime * speed;
            if(this.swingAngle < minAngle) {
                this.swingBack = false;
            }
            this.door.rotate(-GameBase.frameTime * speed, 0.0f,1.0f,0.0f);
        }
        // The camera sits distance along the door's local Z axis from posX/posZ, so turning the
        // door orbits the camera; callers set posX/posZ before calling.
        this.offsetX = distance * door.getElement(2);
        this.offsetZ = distance * door.getElement(10);
        camera.setPosition(posX + offsetX,  door.getY() + height, posZ + offsetZ);
        camera.lookAt(posX,0,posZ);
    }
	
}
