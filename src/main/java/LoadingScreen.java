/*
 * Shows a loading animation on its own thread: start zeroes progress, sets Derby.phase to 2 and
 * clears GameView.active, then run redraws every 200 ms while running is set. Each drawFrame moves
 * the bar toward GameBase.loadProgress, which is set elsewhere, and calls stop once that value
 * passes 72. stop restores phase 0, reactivates GameView and clears GameView.loadingScreen.
 */
import javax.microedition.lcdui.Image;

public class LoadingScreen implements Runnable {

  private Thread thread = null;
  private GameView owner;
  private boolean running = false;
  private Image bgImage ;
  private Image barImage;
  private Image markerImage;
  /**
   * Width in pixels of the bar's drawn region; it trails GameBase.loadProgress by one step per
   * frame.
   */
  private int progress;
  
  public LoadingScreen(GameView owner) {
    this.owner = owner;
    // A failed load is swallowed and leaves that image null.
    try {
      this.bgImage = Image.createImage("/Images/7s_Loading.png");
      this.barImage = Image.createImage("/Images/7s_Loading1.png");
      this.markerImage = Image.createImage("/Images/7s_Loading2.png");
    } catch (Exception e) {
    }
  }

  public void start() {
    this.progress = 0;
    GameBase.loadProgress = 0;
    running = true;
    Derby.phase = 2;
    GameView.active = false;
    this.thread = new Thread(this, "Loading");
    thread.start();
  }

  public void run() {

    while (running) {
      try {
        // Phase 2 draws the loading frame and phase 1 lets the owner draw its pause screen; other
        // phases draw nothing, but the loop keeps running.
        if (Derby.phase == 2) {
          drawFrame();
        } else if (Derby.phase == 1) {
          owner.drawPaused();
        }
      } catch (Exception ex) {
      }
      try {
        Thread.sleep(200);
      } catch (Exception ex) {
      }
    }
  }

  void drawFrame() {
    
    int barWidth = this.barImage.getWidth();
    
    // The bar grows at most one pixel per 200 ms frame toward GameBase.loadProgress, then jumps to 73
    // once loadProgress reaches 73.
    if (GameBase.loadProgress < 73) {
      if (this.progress < GameBase.loadProgress) {
        this.progress++;
      }
    } else {
      this.progress = 73;
    }

    owner.flushGraphics();
    
    // Draw the background
    GameBase.graphics.setColor(0x000000);
    GameBase.graphics.fillRect(0, 0, GraphicsUtil.screenWidth,
        GraphicsUtil.screenHeight);
    
    GameBase.graphics.setColor(0xFFFFFF);
    
    GameBase.graphics.drawImage(this.bgImage,
        (GraphicsUtil.screenWidth >> 1) - (bgImage.getWidth() >> 1),
        (GraphicsUtil.screenHeight >> 1) - (bgImage.getHeight() >> 1),
        0);
    
    // Only the leftmost progress pixels of the bar image are copied, just below the screen centre.
    GameBase.graphics.drawRegion(this.barImage, 0, 0, 
        this.progress, this.barImage.getHeight(), 0,
        (GraphicsUtil.screenWidth >> 1) - (barWidth >> 1),
        (GraphicsUtil.screenHeight >> 1) + (GraphicsUtil.screenHeight >> 6)  + 3,
        0);
      
    // The marker sits 12 pixels left of the fill edge; for an 80-pixel bar it shows only while
    // progress is below 79.
    if (this.progress < barWidth -1) {
      GameBase.graphics.drawImage(
          markerImage, (GraphicsUtil.screenWidth >> 1) - (barWidth >> 1)
              + (this.progress - 12),
          (GraphicsUtil.screenHeight >> 1) - (bgImage.getHeight() >> 1) - 5, 
          0);
    }
    
    owner.flushGraphics();

    // loadProgress above 72 ends loading.
    if (GameBase.loadProgress > 72) {
      stop();
    }
  }

  public void stop() {
    running = false;
    thread = null;
    Derby.phase = 0;
    GameView.active = true;
    GameView.loadingScreen = null;
  }
}
