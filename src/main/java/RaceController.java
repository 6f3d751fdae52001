/*
 * Runs a small set of 3D race-game scenes as a state machine keyed on the state field. setup()
 * loads models and places the door, camera and models once for each state; update() then moves the
 * camera every frame, and tick() advances animations and renders. Some states only load assets (11
 * loads the jockey and set index 0, 21 loads four horses and set index 1), and they must be set up
 * before the states that use them (7 and 8). The camera circles a target, taking its offset from
 * the door model's orientation, which sway() turns back and forth.
 */
import javax.microedition.m3g.Background;

public final class RaceController
{
  /**
   * Shared with GameScreen; states 3 and 8 recolour it.
   */
  private Background background = null;

  /**
   * Shared with GameScreen, so every placement here moves the screen's own camera.
   */
  private CameraController camera;

  /**
   * Never rendered here; its matrix elements 2 and 10, scaled by distance, give the camera's x and
   * z offset from the target.
   */
  private Model3D door;

  private Model3D track;
  
  private Model3D horse;

  private Model3D horse2;

  private Model3D horse3;

  private Model3D horse4;
  
  Model3D jockey;
  
  private Model3D set;
  
  /**
   * Selects the branch in setup, update and tick; 0 and any value not listed do nothing in all
   * three.
   */
  int state;

  private float posX;

  private float posZ;

  /**
   * Swinging counter for sway(); it only decides when the swing reverses, not how fast the door
   * turns.
   */
  private float speed = 0.1f;

  private boolean reversing;

  /**
   * Sub-state for state 8; it starts at 6, which update ignores, until setting up state 8 makes it
   * 0.
   */
  private int phase = 6;

  private float offsetX;

  private float offsetY;

  private float offsetZ;

  private int distance;

  /**
   * In state 7, true plays the jockey clip forward from minLimit up to maxLimit, and false plays
   * it backward from the larger minLimit down to maxLimit.
   */
  boolean mirrored;

  private int minLimit;

  private int maxLimit;

  public RaceController()
  {
    background = GameScreen.background;

    camera = GameScreen.camera;

    // The door is loaded once here and reused by every state; the other models are loaded by
    // setup.
    door = new Model3D( ModelLoader.load( "/7s_Door.m3g" ) );
  }
  
  /**
   * States 11 and 21 load the same file with different indexes; the new model replaces any earlier
   * set.
   */
  private void loadSet( int index )
  {
    set = new Model3D( ModelLoader.load( "/Models/7s_Set.m3g" , index ) );
  }

  /**
   * Call once after changing state and before update and tick; some branches need fields that only
   * other branches fill: jockey and set from 11, the horses and set from 21, the perspective from
   * 3.
   */
  public final void setup()
  {
    switch( state )
    {
      case 0:
        break;
        
      case 1:

        jockey = new Model3D( ModelLoader.load( "/Models/7s_Jockey.m3g" ) );

        jockey.setPosition( 375 , 3 , 275 );

        // Forces forward playback over 2250 to 3150 and jumps the jockey clip to 2250, so the
        // jockey must already be loaded, as it is just above.
        setRange(4);
        
        jockey.rotate( 90 , 0 , -1 , 0 );

        door.resetTransform();
   
        door.setPosition( 375 , 0 , 275 );

        door.rotate( 90 , 0 , -1 , 0 );

        // Starts the sway counter between the 60 and 120 bounds that update passes to sway().
        speed = 73;

        distance = 20;

        offsetY = 6;

        reversing = false;

        camera.setPerspective( 67 , 0.1f , 1000 );

        // The camera sits distance units from the door along the direction read from matrix
        // elements 2 and 10, offsetY above it, looking at the door's ground point.
        offsetX = (float) ( distance * door.getMatrixElement( 2 ) );

        offsetZ = (float) ( distance * door.getMatrixElement( 10 ) );

        posX = door.getX();

        posZ = door.getZ();

        camera.setPosition( posX + offsetX , (float) ( door.getY() + offsetY ) , posZ + offsetZ );

        camera.lookAt( posX , 0 , posZ );

        break;

      case 2:

        horse = new Model3D( ModelLoader.load( "/Models/7s_Horse.m3g" ) );

        horse.setPosition( 375 , -2 , 275 );

        horse.rotate( -90 , 0 , -1 , 0 );

        door.resetTransform();

        door.setPosition( 375 , 0 , 275 );

        door.rotate( 90 , 0 , -1 , 0 );

        // Unlike state 1, the camera is not placed here; the first update call places it through
        // sway().
        speed = 80;

        distance = 20;

        offsetY = 6;

        reversing = false;

        horse.animTime = 3000;
        
        camera.setPerspective( 67 , 0.1f , 1000 );

        break;
      case 3:
        background.setColor( 0xa59678 );

        track = new Model3D( ModelLoader.load( "/7s_Track1.m3g" ) );

        // A far plane of 3000 lets a camera 2000 up and 1000 back reach the track, since that
        // distance is about 2236; states 4 to 6 set neither perspective nor colour, so they keep
        // these.
        camera.setPerspective( 80 , 0.1f , 3000 );

        camera.setPosition( track.getX() , 2000 , track.getZ() + 1000 );

        camera.lookAt( track.getX() , 0f , track.getZ() );

        break;

      case 4:

        track = new Model3D( ModelLoader.load( "/7s_Track2.m3g" ) );

        camera.setPosition( track.getX() , 2000 , track.getZ() + 1000 );

        camera.lookAt( track.getX() , 0f , track.getZ() );
        
        break;
        
      case 5:

        track = new Model3D( ModelLoader.load( "/7s_Track3.m3g" ) );

        camera.setPosition( track.getX() , 2000 , track.getZ() + 1000 );

        camera.lookAt( track.getX() , 0f , track.getZ() );

        break;
        
      case 6:

        track = new Model3D( ModelLoader.load( "/7s_Track4.m3g" ) );

        camera.setPosition( track.getX() , 2000 , track.getZ() + 1000 );

        camera.lookAt( track.getX() , 0f , track.getZ() );

        break;
        
      case 7:
        
        // Narrow, short-range view for a close-up of the jockey and set, both loaded by state 11.
        camera.setPerspective( 35 , 0.1f , 100 );

        set.setPosition( 0 , -5 , 0 );
        
        jockey.setPosition( 0 , 0 , 0 );
        
        jockey.animTime = 1800;
        
        speed = 0.3f;
          
        mirrored = true;

        // mirrored was just set, so range 0 becomes 0 to 750, played forward.
        setRange(0);
        
        reversing = false;

        speed = 73;

        distance = 15;

        offsetY = 6;

        door.resetTransform();

        // If resetTransform leaves an identity matrix, element 2 is 0 and element 10 is 1, giving
        // offsets (0, 15); update then places the camera through sway().
        offsetX = (float) ( distance * door.getMatrixElement( 2 ) );

        offsetZ = (float) ( distance * door.getMatrixElement( 10 ) );
        
        break;
        
      case 8:
        
        background.setColor( 0xa59678 );

        // The horses come from state 21; they stand in a row at x -10, 10, 40 and 60, all given
        // the same 180 rotation.
        horse.setPosition( -10 , 0 , -10 );
        
        horse2.setPosition( 10 , 0 , -10 );
        
        horse3.setPosition( 40 , 0 , -10 );
        
        horse4.setPosition( 60 , 0 , -10 );
        
        horse.rotate( 180 , 0 , 1 , 0 );
        
        horse2.rotate( 180 , 0 , 1 , 0 );
        
        horse3.rotate( 180 , 0 , 1 , 0 );
        
        horse4.rotate( 180 , 0 , 1 , 0 );
        
        set.setPosition( 0 , 0 , 0 );
        
        set.rotate( 90 , 0 , -1 , 0 );

        door.resetTransform();
   
        door.setPosition( -10 , 0 , 10 );

        speed = 73;

        distance = 10;

        offsetY = 6;

        reversing = false;

        camera.setPerspective( 47 , 0.1f , 50 );

        offsetX = (float) ( distance * door.getMatrixElement( 2 ) );

        offsetZ = (float) ( distance * door.getMatrixElement( 10 ) );

        posX = door.getX();

        posZ = door.getZ();
        
        // Makes the next update move the door and switch to the swinging phase 1.
        phase = 0;
        
        break;
        
      case 11:
        
        jockey = new Model3D( ModelLoader.load( "/Models/7s_Jockey.m3g" ) );

        loadSet(0);
        
        break;
        
      case 21:
        
        horse = new Model3D( ModelLoader.load( "/Models/7s_Horse.m3g" ) );
        
        horse2 = new Model3D( ModelLoader.load( "/Models/7s_Horse.m3g" ) );
        
        horse3 = new Model3D( ModelLoader.load( "/Models/7s_Horse.m3g" ) );
        
        horse4 = new Model3D( ModelLoader.load( "/Models/7s_Horse.m3g" ) );

        ModelLoader.setAppearance( horse.node , 0 , 4 );
        
        ModelLoader.setAppearance( horse2.node , 0 , 5 );
        
        ModelLoader.setAppearance( horse3.node , 0 , 6 );
        
        ModelLoader.setAppearance( horse4.node , 0 , 7 );
        
        loadSet(1);
        
        break;
    }
  }

  public final void update()
  {
    switch( state )
    {
      case 0:
        
        break;
        
      case 1:
      // Both follow the jockey: sway() turns the camera around the jockey's ground point while
      // looking at it.
      case 7:

        posX = jockey.getX();

        posZ = jockey.getZ();

        sway( 60 , 120 , 0.005f );

        break;

      case 2:

        posX = horse.getX();

        posZ = horse.getZ();

        sway( 60 , 120 , 0.005f );

        break;

      case 3:
      case 4:
      case 5:
      case 6:

        // Height 1000, with z pushed by state * 6 plus 1250 times matrix element 10 of the track;
        // for state 3 with element 10 equal to 1, the camera sits 1268 beyond the track's z.
        camera.setPosition( track.getX() , 1000 , track.getZ() + state * 6 + 1250 * track.getMatrixElement( 10 ) );

        camera.lookAt( track.getX() , 0f , track.getZ() );
        
        break;
        
      case 8:
        
        switch( phase )
        {
          case 0:
            
            // Starts the swing from a fixed spot, and distance grows from setup's 10 to 15 at the
            // same time.
            door.setPosition( -10 , 0 , -10 );
            
            phase = 1;
            
            distance = 15;
            
            break;
            
          case 1:
            
            posX = door.getX();

            posZ = door.getZ();

            // speed is still 73 from setup, above this max of 60, so the first call flips
            // reversing and the counter then falls by 0.001 * frameTime per frame; with 40 ms
            // frames it takes about 1076 frames to drop below 30.
            sway( 30 , 60 , 0.001f );
            
            break;
            
          case 2:
            
            posX = door.getX();

            posZ = door.getZ();
            
            // posX is read before the translate, so the check and the camera use the previous
            // position; if each translate raises x by one, a door starting at -10 stops once it
            // has reached 1.
            if( posX > 0 )
            {
              phase = 1;
              
              break;
            }
            
            door.translate( 1 , 0 , 0 );
            
            offsetX = (float) ( distance * door.getMatrixElement( 2 ) );

            offsetZ = (float) ( distance * door.getMatrixElement( 10 ) );

            camera.setPosition( posX + offsetX , (float) ( door.getY() + offsetY ) , posZ + offsetZ );

            camera.lookAt( posX , 0 , posZ );
            
            break;
            
          case 3:
            
            posX = door.getX();

            posZ = door.getZ();
            
            // Mirror of phase 2: slides toward negative x and goes back to phase 1 once x falls
            // below 0.
            if( posX < 0 )
            {
              phase = 1;
              
              break;
            }
            
            door.translate( -1 , 0 , 0 );
            
            offsetX = (float) ( distance * door.getMatrixElement( 2 ) );

            offsetZ = (float) ( distance * door.getMatrixElement( 10 ) );

            camera.setPosition( posX + offsetX , (float) ( door.getY() + offsetY ) , posZ + offsetZ );

            camera.lookAt( posX , 0 , posZ );
            
            break;
        }
        
        break;
    }
  }
  
  /**
   * When mirrored, index n plays forward across the nth gap of 0, 750, 1200, 1800, 2150; otherwise
   * it plays backward across the next gap up, so index 0 runs from 1200 down to 750. Index 4
   * ignores mirrored and forces it to true.
   */
  final void setRange( int index )
  {
    switch( index )
    {
      case 0:

        if( mirrored )
        {
          minLimit = 0;
          
          maxLimit = 750;
        }
        else
        {
          minLimit = 1200;
          
          maxLimit = 750;
        }
        
        break;
        
      case 1:

        if( mirrored )
        {
          minLimit = 750;
          
          maxLimit = 1200;
        }
        else
        {
          minLimit = 1800;
          
          maxLimit = 1200;
        }
        
        break;
        
      case 2:

        if( mirrored )
        {
          minLimit = 1200;
          
          maxLimit = 1800;
        }
        else
        {
          minLimit = 2150;
          
          maxLimit = 1800;
        }

        break;
        
      case 3:
        
        if( mirrored )
        {
          minLimit = 1800;
          
          maxLimit = 2150;
        }
        else
        {
          minLimit = 2250;
          
          maxLimit = 2150;
        }

        break;
        
      case 4:
        
        mirrored = true;
        
        jockey.animTime = 2250;
        
        minLimit = 2250;
        
        maxLimit = 3150;
        
        // Applies the jump to 2250 at once instead of waiting for the next tick.
        jockey.updateAnimation();

        break;
    }
  }

  /**
   * A null model, left by skipping a loading state, throws here; the catch swallows it, so that
   * frame just renders less.
   */
  public final void tick()
  {
    try
    {
      switch( state )
      {
        case 0:
          
          break;
          
        case 1:

          // After setRange(4), this plays the jockey from 2250 until animTime reaches 3150, and
          // then stops advancing it.
          if( jockey.animTime < maxLimit )
          {
            jockey.animate( GameScreen.frameTime );
          }

          jockey.render();

          break;

        case 2:

          horse.render();

          horse.animate( GameScreen.frameTime );

          break;

        case 3:

          track.renderWithOffset( 150 , 150 );
          
          break;
          
        case 4:

          track.renderWithOffset( 150 , 0 );
          
          break;

        case 5:

          track.renderWithOffset( 225 , 0 );

          break;
          
        case 6:

          track.render();

          break;
          
        case 7:
          
          // Forward: snaps up to minLimit, adds the frame time and clamps at maxLimit; with range
          // 0 to 750, animTime 740 and a 40 ms frame, 780 is clamped to 750, so the clip holds at
          // its end.
          if( mirrored )
          {
            if( minLimit > jockey.animTime )
            {
              jockey.animTime = minLimit;
            }

            jockey.animTime += GameScreen.frameTime;

            if( jockey.animTime > maxLimit )
            {
              jockey.animTime = maxLimit;
            }

            jockey.updateAnimation();
          }
          else
          {
            // Backward: the start is the larger minLimit; for unmirrored index 1, 1220 minus 40
            // gives 1180, which is clamped up to 1200.
            if( minLimit < jockey.animTime )
            {
              jockey.animTime = minLimit;
            }

            jockey.animTime -= GameScreen.frameTime;

            if( jockey.animTime < maxLimit )
            {
              jockey.animTime = maxLimit;
            }

            jockey.updateAnimation();
          }

          jockey.render();
          
          set.render();
          
          break;

        case 8:
          
          horse.render();
          
          horse2.render();
          
          horse3.render();
          
          horse4.render();
          
          // Only the first horse's time is checked, and all four are reset to 0 together once it
          // reaches 4500.
          if( horse.animTime < 4500 )
          {
            horse.animate( GameScreen.frameTime );
            
            horse2.animate( GameScreen.frameTime );
            
            horse3.animate( GameScreen.frameTime );
            
            horse4.animate( GameScreen.frameTime );
          }
          else
          {
            horse.animTime = 0;
            
            horse2.animTime = 0;
            
            horse3.animTime = 0;
            
            horse4.animTime = 0;
          }
          
          // The one set model is drawn twice, at x 0 and x 50; it is moved back to 0 each frame
          // because the previous frame left it at 50.
          set.setPosition( 0 , 0 , 0 );
          
          set.render();
          
          set.setPosition( 50 , 0 , 0 );
          
          set.render();
      }
    }
    catch( Exception e )
    {

    }
  }

  /**
   * Returns to the idle state 0 and drops the jockey, set and track; the door, the horses and
   * mirrored are kept.
   */
  public final void reset( int index )
  {
    set = null;
    
    jockey = null;
    
    state = 0;
    
    track = null;
  }
  
  /**
   * The speed field counts up at frameTime * rate until it reaches max, then counts down at the
   * same rate until it falls below min. The door turns the same way at the given rate.
   * With rate 0.005 and 40 ms frames, going from 73 up to 120 takes about 235 frames.
   */
  private void sway( int min , int max , float rate )
  {
    // The door turns by the same amount the counter changes, so it swings back and forth in step
    // with speed.
    if( !reversing )
    {
      speed += GameScreen.frameTime * rate;
      if( speed >= max )
      {
        reversing = true;
      }

      door.rotate( GameScreen.frameTime * rate , 0 , 1 , 0 );
    }
    else
    {
      speed -= GameScreen.frameTime * rate;
      if( speed < min )
      {
        reversing = false;
      }

      door.rotate( -GameScreen.frameTime * rate , 0 , 1 , 0 );
    }

    // posX and posZ must be set by the caller first; the camera goes to the target plus the
    // door-derived offset, offsetY above the door, looking at the target's ground point.
    offsetX = (float) ( distance * door.getMatrixElement( 2 ) );

    offsetZ = (float) ( distance * door.getMatrixElement( 10 ) );

    camera.setPosition( posX + offsetX , (float) ( door.getY() + offsetY ) , posZ + offsetZ );

    camera.lookAt( posX , 0 , posZ );
  }
}
