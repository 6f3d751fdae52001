/*
 * Runs the start-up title sequence as a state machine advanced by render: a language menu, a sound
 * menu, a logo image and two full-screen pictures shown over a 3D fly-by. pressKey moves menuIndex
 * and sets selecting to commit a choice, which render then uses to slide the menu out. holdKey
 * advances timer and moves the 3D logo and camera through their own phases. update draws the
 * poster track, and from phase 2 the logo, while rendering is on. When the logo frame reaches
 * 7000, assets are released and GameView.setState(1) is called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Node;

public final class TitleScreen extends GameBase
{
	/**
	 * Screen step run by render: 0 slides a heading in, 1 language menu, 2 slides a second heading
	 * in, 3 sound menu, 4 logo image, 5 and 6 full-screen pictures, 7 waits for the 3D logo.
	 */
	private int state = 0;
	private long timer = 0L;

	private int screenWidth = GraphicsUtil.screenWidth;
	private int screenHeight = GraphicsUtil.screenHeight;

	/**
	 * While a heading slides in, this is its y. In a menu it is the index of the row now sliding
	 * in, with rows below that index already in place; during slide-out it counts back down.
	 */
	private int offsetY = this.screenHeight;
	/**
	 * y of the menu row currently sliding up from the bottom, or back down while a choice is
	 * leaving.
	 */
	private int scrollY = 0;
	private int menuIndex = 1;

	private Image backgroundImage = null;
	private Image seaImage = null;
	private Image fortuneImage = null;
	private Image logoImage = null;

	private boolean selecting;
	private SceneNode logoModel;
	private SceneNode posterModel;
	private boolean rendering;

	/**
	 * cameraOffsetX and cameraOffsetZ are distance times matrix elements 2 and 10 of the logo, and
	 * liftY raises the camera. speed drives forward motion in phase 1 and counts turns in phase 3.
	 */
	private float cameraOffsetX, liftY, cameraOffsetZ, speed;
	private int phase, distance;

	/**
	 * Top y of the menu heading; it falls 40 pixels per frame while a menu leaves and is reset to
	 * half the screen height for the sound menu.
	 */
	int menuTop = (this.screenHeight >> 1) - 20;

	public TitleScreen()
	{
		try
		{
			this.backgroundImage = loadScreenImage("/Images/7s_Derby.png", screenWidth, screenHeight);
			this.fortuneImage = loadScreenImage("/Images/7s_Fortune.png", screenWidth, screenHeight);
			this.seaImage = loadScreenImage("/Images/7s_Seas.png", screenWidth, screenHeight);
			this.logoImage = Image.createImage("/Images/7s_EngineLogo.png");
			this.posterModel = new SceneNode(ModelLoader.loadMeshesFromGroups("/Models/7s_PosterTrack.m3g"));
			ModelLoader.setTextureFiltering(this.posterModel.children[0], 0);
			Node fence = null;
			this.posterModel.addChild(fence = ModelLoader.loadAndDetachChild("/Models/7s_LogoFence.m3g", 0));
			ModelLoader.setTextureFiltering(fence, 0);
			this.logoModel = new SceneNode(ModelLoader.loadAndDetachChild("/Models/7s_3DLogo.m3g", 0));
			ModelLoader.setTextureFiltering(this.logoModel.node, 0);
			camera.setProjection(57.0F, 0.1F, 1000.0F);
			this.logoModel.setPosition(0.0F, 20.0F, -10.0F);
		}
		catch (Exception e)
		{
		}
		// Phase -1 matches no case in holdKey, so the 3D sequence waits until render sets phase 0.
		// scrollY starts at the bottom, so the first menu row slides up from off-screen.
		this.logoModel.frame = 0;
		this.phase = -1;
		this.scrollY = this.screenHeight;
	}

	public void pressKey(int keyCode)
	{
		switch (keyCode)
		{
		// Keys -5 and -7 confirm. In the language menu the choice is saved and settings are
		// reloaded; in the sound menu item 1 turns sound on and item 2 turns it off. Setting
		// selecting starts the slide-out in render.
		case -5:
		case -7:
			switch (this.state)
			{
			case 1:
				this.selecting = true;
				// The language choice is saved in SaveStore.language, so on a later launch state 0 sees
				// language > 0 and skips straight to the sound menu.
				SaveStore.language = this.menuIndex;
				Derby.saveStore.saveLanguage();
				Derby.saveStore.loadAll();
				return;
			case 3:
				this.selecting = true;
				if (this.menuIndex + 7 == 8)
				{
					Derby.soundOn = true;
					return;
				}
				Derby.soundOn = false;
				return;
			}
			break;
		// Keys -1 and -2 step menuIndex with wrap-around: 1 to 6 in the language menu and 1 to 2
		// in the sound menu, so -1 at item 1 gives 6 or 2. Other states ignore these keys.
		case -1:
			switch (this.state)
			{
			case 1:
				this.menuIndex -= 1;
				if (this.menuIndex < 1)
					this.menuIndex = 6;
				break;
			case 3:
				this.menuIndex -= 1;
				if (this.menuIndex < 1)
					this.menuIndex = 2;
				break;
			}
			break;
		case -2:
			switch (this.state)
			{
			case 1:
				this.menuIndex += 1;
				if (this.menuIndex > 6)
					this.menuIndex = 1;
				break;
			case 3:
				this.menuIndex += 1;
				if (this.menuIndex > 2)
					this.menuIndex = 1;
				break;
			}
			break;
		}
	}

	public void releaseKey(int keyCode)
	{
	}

	public void holdKey(int keyCode)
	{
		// Advances the 3D intro by frameTime on each call; prevX and prevZ are the logo position
		// before this call's move, and the camera aims at that point.
		float prevX = this.logoModel.getX();
		float prevZ = this.logoModel.getZ();

		this.timer += frameTime;

		switch (this.phase)
		{
		// Phase 0 resets the logo transform and position, then places the camera 115 units out
		// along matrix elements 2 and 10 and 20 units up, looking at the logo at height 0.
		case 0:
			this.logoModel.identity();
			this.logoModel.setPosition(-5.0F, 10.0F, -70.0F);
			this.distance = 115;
			this.liftY = 20.0F;
			this.speed = 0.035F;
			this.cameraOffsetX = (this.distance * this.logoModel.getElement(2));
			this.cameraOffsetZ = (this.distance * this.logoModel.getElement(10));
			camera.setPosition(prevX + this.cameraOffsetX, this.logoModel.getY() + this.liftY, prevZ + this.cameraOffsetZ);
			camera.lookAt(prevX, 0.0F, prevZ);
			this.phase = 1;
			GameBase.background.setColor(2170394);
			return;
		case 1:
			// Phase 1 lowers liftY by frameTime times 0.005 until it is no longer positive and
			// flies the logo forward at a speed that grows 0.004 per call. Once the logo's z
			// passes -400 it stops, is set 70 units back along z at height 3, and phase 2 begins.
			if (this.liftY > 0.0F)
				this.liftY -= frameTime * 0.005F;
			this.logoModel.moveForward(frameTime * this.speed);
			camera.setPosition(prevX + this.cameraOffsetX, this.logoModel.getY() + this.liftY, prevZ + this.cameraOffsetZ);
			camera.lookAt(prevX, 0.0F, prevZ);
			this.speed += 0.004F;
			if (prevZ < -400.0F)
			{
				this.phase = 2;
				this.logoModel.advance(0);
				this.speed = 0.0F;
				this.logoModel.setPosition(prevX, 3.0F, prevZ + 70.0F);
				this.distance = 50;
				return;
			}
			break;
		case 3:
			// Phase 3 rotates the logo 3 per call about the negative x axis while the camera backs
			// out and rises; speed grows 3 per call, so phase 4 starts after 15 calls.
			this.speed += 3.0F;
			this.distance = ((int)(this.distance + 1.0F));
			this.liftY += 2.0F;
			this.logoModel.rotate(3.0F, -1.0F, 0.0F, 0.0F);
			this.cameraOffsetX = (this.distance * this.logoModel.getElement(2));
			this.cameraOffsetZ = (this.distance * this.logoModel.getElement(10));
			camera.setPosition(prevX + this.cameraOffsetX, this.logoModel.getY() + this.liftY, prevZ + this.cameraOffsetZ);
			camera.lookAt(prevX, 0.0F, prevZ);
			if (this.speed >= 45.0F)
				this.phase = 4;
			return;
		case 2:
			// Phase 2 plays the logo animation until frame 4800, clamps it there, calls animate
			// and moves to phase 3.
			this.logoModel.advance(frameTime);
			if (this.logoModel.frame >= 4800)
			{
				this.logoModel.frame = 4800;
				this.logoModel.animate();
				this.phase = 3;
			}
			break;
		case 4:
			// Phase 4 lasts one call. Phase 5 then keeps advancing the animation toward the frame
			// 7000 that render waits for in state 7.
			this.phase = 5;
			this.logoModel.advance(frameTime);
			return;
		case 5:
			this.logoModel.advance(frameTime);
			this.distance = ((int)(this.distance + 1.0F));
			camera.setPosition(prevX + this.cameraOffsetX, this.logoModel.getY() + this.liftY, prevZ + this.cameraOffsetZ);
			camera.lookAt(prevX, 0.0F, prevZ);
		}
	}

	public void update()
	{
		// bindTarget must come before clear and rendering, and releaseTarget after them, because
		// Graphics3D draws only into a bound target.
		if (this.rendering)
			try
			{
				graphics3D.bindTarget(GameBase.graphics);
				graphics3D.clear(background);
				this.posterModel.renderChildren();
				if (this.phase >= 2)
				{
					this.logoModel.render();
				}
				graphics3D.releaseTarget();
			}
			catch (Exception e)
			{
			}
	}

	public void render()
	{
		// Without the 3D scene, each frame starts from the full-screen background image.
		if (!this.rendering)
		{
			GameBase.graphics.drawImage(this.backgroundImage, 0, 0, 0);
		}
		switch (this.state)
		{
		case 0:
			// A saved language skips the language menu and its heading, going straight to the
			// sound menu with no row revealed yet.
			if (SaveStore.language > 0)
			{
				this.state = 3;
				this.offsetY = 1;
			}
			else
			{
				// The heading rises 40 pixels per frame. On a 208-pixel screen the threshold is
				// 84, so it goes 168, 128, 88, 48 and state 1 starts on the fourth frame.
				this.offsetY -= 40;
				font.drawString(0, 0, this.offsetY);
				if (this.offsetY <= (this.screenHeight >> 1) - 20)
				{
					this.state = 1;
					this.offsetY = 1;
				}
			}

			break;
		case 1:
			font.drawString(0, 0, this.menuTop);
			if (this.offsetY < 7)
				font.drawString(this.offsetY, this.screenWidth - font.measure(2) - 2, this.scrollY);
			if (!this.selecting)
			{
				// The highlight box appears only once the sliding row has passed the menu top, and
				// it uses the same row spacing as the settled rows, screenHeight/16 + 3.
				if (this.scrollY <= (this.screenHeight >> 1) - 20)
				{
					graphics.setColor(93, 53, 51);
					graphics.fillRoundRect(this.screenWidth - font.measure(2) - 4, (this.screenHeight >> 1) - 20 + this.menuIndex
							* ((this.screenHeight >> 4) + 3) + (this.screenHeight >> 6) - 1, font.measure(this.menuIndex) + 3, 12, 10, 10);
					graphics.setColor(255, 254, 187);
					graphics.drawRoundRect(this.screenWidth - font.measure(2) - 5, (this.screenHeight >> 1) - 20 + this.menuIndex
							* ((this.screenHeight >> 4) + 3) + (this.screenHeight >> 6) - 2, font.measure(this.menuIndex) + 4, 13, 10, 10);
				}
				if (this.scrollY >= (this.screenHeight >> 1) - 20)
					this.scrollY -= 40;
				// When the sliding row passes its slot (menu top plus offsetY times
				// screenHeight/16), it settles and the next row starts at the bottom, until six
				// rows are in place.
				if ((this.scrollY < (this.screenHeight >> 1) - 20 + (this.screenHeight >> 4) * this.offsetY) && (this.offsetY < 7))
				{
					this.offsetY += 1;
					this.scrollY = this.screenHeight;
				}
			}
			for (int i = 1; i < this.offsetY; i++)
				font.drawString(i, this.screenWidth - font.measure(2) - 2, (this.screenHeight >> 1) - 20 + i
						* ((this.screenHeight >> 4) + 3));
			graphics.setColor(93, 53, 51);
			graphics.fillRoundRect(this.screenWidth - font.measure(17) - 2, this.screenHeight - 14, font.measure(17) + 5, 12, 10, 10);
			graphics.setColor(255, 254, 187);
			graphics.drawRoundRect(this.screenWidth - font.measure(17) - 2, this.screenHeight - 14, font.measure(17) + 5, 13, 10, 10);
			font.drawString(17, this.screenWidth - font.measure(17), this.screenHeight - 17);
			// Leaving slides rows back down one at a time, last first. When none remain the
			// heading falls off-screen, font.loadLanguage receives menuIndex - 1 (choices 1 to 6
			// become 0 to 5), and state 2 begins.
			if (this.selecting)
			{
				if (this.scrollY <= this.screenHeight)
					this.scrollY += 40;
				if (this.scrollY >= this.screenHeight && this.offsetY > 1)
				{
					this.offsetY -= 1;
					this.scrollY = ((this.screenHeight >> 1) - 20 + (this.screenHeight >> 4) * this.offsetY);
				}
				else if ((this.offsetY == 1) && (this.scrollY >= this.screenHeight))
				{
					this.offsetY = 0;
				}
				if (this.offsetY == 0)
				{
					this.menuTop += 40;
					if (this.menuTop >= this.screenHeight)
					{
						this.state = 2;
						this.selecting = false;
						this.offsetY = this.screenHeight;
						this.menuTop = (this.screenHeight >> 1);
						font.loadLanguage(this.menuIndex - 1);
					}
				}
			}
			break;
		case 2:
			// Same rise as state 0, but for heading 7, stopping at half the screen height, which
			// is the sound menu's top.
			this.offsetY -= 40;
			font.drawString(7, 0, this.offsetY);
			if (this.offsetY <= this.screenHeight >> 1)
			{
				this.state = 3;
				this.offsetY = 1;
				this.menuIndex = 1;
			}

			break;
		case 3:
			font.drawString(7, 0, this.menuTop);
			if (this.offsetY < 3)
				font.drawString(this.offsetY + 8, this.screenWidth - font.measure(3) - 3, this.scrollY);
			// Sound menu rows use entries 9 and 10 (index plus 8), and offsetY is capped at 3, so
			// only two rows show.
			if (this.offsetY > 3)
				this.offsetY = 3;
			if (!this.selecting)
			{
				if (this.scrollY <= this.screenHeight >> 1)
				{
					graphics.setColor(93, 53, 51);
					graphics.fillRoundRect(this.screenWidth - font.measure(3) - 4, (this.screenHeight >> 1) + this.menuIndex
							* ((this.screenHeight >> 4) + 3) + (this.screenHeight >> 6) - 1, font.measure(this.menuIndex + 8) + 1, 12, 10, 10);
					graphics.setColor(255, 254, 187);
					graphics.drawRoundRect(this.screenWidth - font.measure(3) - 5, (this.screenHeight >> 1) + this.menuIndex
							* ((this.screenHeight >> 4) + 3) + (this.screenHeight >> 6) - 2, font.measure(this.menuIndex + 8) + 2, 13, 10, 10);
				}
				if (this.scrollY >= this.screenHeight >> 1)
					this.scrollY -= 40;
				if ((this.scrollY < (this.screenHeight >> 1) + (this.screenHeight >> 4) * this.offsetY) && (this.offsetY < 3))
				{
					this.offsetY += 1;
					this.scrollY = this.screenHeight;
				}
			}
			for (int i = 1; i < this.offsetY; i++)
				font.drawString(i + 8, this.screenWidth - font.measure(3) - 3, (this.screenHeight >> 1) + i
						* ((this.screenHeight >> 4) + 3));
			graphics.setColor(93, 53, 51);
			graphics.fillRoundRect(this.screenWidth - font.measure(17) - 2, this.screenHeight - 14, font.measure(17) + 5, 12, 10, 10);
			graphics.setColor(255, 254, 187);
			graphics.drawRoundRect(this.screenWidth - font.measure(17) - 2, this.screenHeight - 14, font.measure(17) + 5, 13, 10, 10);
			font.drawString(17, this.screenWidth - font.measure(17), this.screenHeight - 17);
			if (this.selecting)
			{
				if (this.scrollY <= this.screenHeight)
					this.scrollY += 40;
				if (this.scrollY >= this.screenHeight && this.offsetY > 1)
				{
					this.offsetY -= 1;
					this.scrollY = ((this.screenHeight >> 1) + (this.screenHeight >> 4) * this.offsetY);
				}
				// The heading falls only once offsetY is back at 1 and the last row is off-screen;
				// then timer is reset and the logo image state begins.
				if ((this.offsetY == 1) && (this.scrollY >= this.screenHeight))
				{
					this.menuTop += 40;
					if (this.menuTop >= this.screenHeight)
					{
						this.timer = 0L;
						this.state = 4;
					}
				}
			}
			break;
		case 4:
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.logoImage, (this.screenWidth >> 1) - 88, (this.screenHeight >> 1) - 28, Graphics.TOP | Graphics.LEFT);
			// timer grows only in holdKey, by frameTime on each call, so these waits advance only
			// while holdKey is called.
			if (this.timer > 2000L)
			{
				this.state = 5;
				this.timer = 0L;
			}
			break;
		case 5:
			graphics.drawImage(this.seaImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (this.timer > 2000L)
			{
				this.state = 6;
				this.timer = 0L;
				// Phase 0 starts the 3D intro in holdKey, and rendering turns on 3D drawing in
				// update.
				this.rendering = true;
				this.phase = 0;
			}
			break;
		case 6:
			graphics.drawImage(this.fortuneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (this.timer > 1000L)
			{
				this.state = 7;
				this.timer = 0L;
				this.rendering = true;
				// Setting phase 0 again restarts the 3D intro from its start position when state 7
				// begins.
				this.phase = 0;
			}
			// falls through to case 7
		case 7:
			// The screen ends when the logo animation frame reaches 7000: assets are released and
			// GameView moves to state 1.
			if (this.logoModel.frame >= 7000)
			{
				this.rendering = false;
				this.timer = 0L;
				reset();
				GameView.setState(1);
			}
		}
	}

	public void reset()
	{
		// Drops the image and logo references so System.gc can reclaim them; posterModel and
		// logoImage are kept.
		this.backgroundImage = null;
		this.seaImage = null;
		this.fortuneImage = null;
		this.logoModel = null;
		System.gc();
	}

	/**
	 * On a 176×208 screen the image is used unchanged; any other size is resampled to w×h by
	 * GraphicsUtil.resampleImage. Any failure returns null.
	 */
	private final Image loadScreenImage(String path, int w, int h)
	{
		Image img = null;
		try
		{
			img = Image.createImage(path);
			if ((GraphicsUtil.screenWidth == 176) && (GraphicsUtil.screenHeight == 208))
			{
				return img;
			}
			return GraphicsUtil.resampleImage(img, w, h);
		}
		catch (Exception e)
		{
		}
		return null;
	}
}
