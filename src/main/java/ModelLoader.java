/*
 * Static helpers that load M3G files with javax.microedition.m3g.Loader and pick the first World
 * among the loaded objects. They return its first child, chosen children or the meshes inside its
 * Groups, and some of them detach what they return so it can be attached elsewhere. Other helpers
 * replace or filter the texture on a mesh appearance. loadLayerData fills the shared static layer
 * arrays from a stream of 16-bit values. horsePath and cameraPath are fixed integer tables kept as
 * public statics.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public class ModelLoader {

	public static int[] horsePath = { 97, 623, 0, 462, -115, 264, -225, 73, -350, -143, -454,
		-328, -472, -387, -469, -440, -444, -493, -399, -533, -365, -549, -199,
		-593, -43, -634, 113, -675, 373, 409, 373, 551, 362, 603, 329, 655, 282,
		687, 224, 699, 166, 686, 120, 655, 95, 624, 74, -169, 74, -73, 74, 33,
		74, 148, 74, 272, 74, 397, 74, 492, -26, -375, -26, -267, -26, -140, -26,
		-11, -26, 109, -26, 243, -26, 376, 374, -268, 374, -411, 374, -549, 364,
		-609, 332, -657, 282, -691, 224, -704, 184, -699, 148, -682, 324, -268,
		324, -375, 309, -443, 273, -498, 217, -537, 149, -550, 104, -544, 324,
		245, 324, 374, 309, 436, 272, 498, 216, 532, 149, 547, 104, 542, 62, 526 };
	
	public static int[] cameraPath = { 80, 12, 442, 0, 10, 45, -430, 30, -200, -370, 20,
		-510, 445, 8, 575, 360, 15, 725, 190, 10, 730, 50, 20, 30, 100, 65, 330,
		-225, 5, -90, -40, 10, -5, -95, 8, 215, 430, 20, -415, 275, 10, -620,
		190, 15, -660, 270, 15, -415, 235, 1, -585, 105, 30, -545, 325, 30, 245,
		345, 10, 475, 45, 40, 530 };
	
	/**
	 * Filled by loadLayerData with one slice each; layerC is replaced only when GameBase.betMode
	 * is set.
	 */
	public static int[] layerA;
	public static int[] layerB;
	public static int[] layerC;
	public static int[] layerD;
		
  /**
   * Loads the root node of the world, which stands for the whole model
   */
  public static Node loadWorldRoot(String path) {

    Node rootModel = null;
    Object3D[] loaded = null;
    
    try {
      loaded = javax.microedition.m3g.Loader.load(path);
    } catch (Exception e) {
    }

    // Only the first World found is used; its child 0 is returned still attached to the World,
    // unlike loadAndDetachChild. With no World among the loaded objects the result is null.
    for (int i = 0; i < loaded.length; ++i) {
      if (loaded[i] instanceof World) {
        rootModel = ((World) loaded[i]).getChild(0);
        return rootModel;
      } // end if
    } // end for

    return null;
  }

  /**
   * Loads a child model and removes it from the root node
   */
  public static Node loadAndDetachChild(String path, int childIndex) {

    Node rootModel = null;
    Object3D[] loaded = null;
    
    try {
      loaded = javax.microedition.m3g.Loader.load(path);
    } catch (Exception e) {

    }

    for (int i = 0; i < loaded.length; ++i) {

      if (loaded[i] instanceof World) {

        World root = (World) loaded[i];
        Node child = null;

        // Group children are kept as Group, and any other child is cast to Mesh.
        if (root.getChild(childIndex) instanceof Group) {
          child = (Group) root.getChild(childIndex);
        } else {
          child = (Mesh) root.getChild(childIndex);
        }

        // M3G lets a node have only one parent, so the child is removed from the World before it
        // can be added to another Group.
        if (child != null) {
          root.removeChild(child);
        }

        rootModel = child;

        break;
      } // end if
    } // end for

    return rootModel;
  }

  /**
   * Copies the nodes
   */
  static Node[] duplicateNodes(SceneNode node) {
    // The result has the same length and order as node.children, and each entry is a copy made
    // with duplicate(), not the original node.
    Node[] duplicate = new Node[node.children.length];
    for (int i = 0; i < node.children.length; ++i) {
      duplicate[i] = (Node) node.children[i].duplicate();
    }
    return duplicate;
  }

  /**
   * Loads the child Groups at the given indices and returns them as an array
   */
  public static Node[] loadGroupChildren(String path, 
      int index1, int index2, int index3) {

    World root = null;
    Group group = null;
    Node[] groups = null;
    Object3D[] loaded = null;
    int count = 0;
    
    try {
      loaded = javax.microedition.m3g.Loader.load(path);
    } catch (Exception e) {
    }

    for (int i = 0; i < loaded.length; ++i) {

      if (loaded[i] instanceof World) {

        root = (World) loaded[i];
        Node child = null;

        for (int k = 0; k < root.getChildCount(); ++k) {

          child = root.getChild(k);
          
          // Only Group children whose index equals one of the three given indices are kept, in
          // child order. Passing the same index twice still adds that Group once, and a non-Group
          // at a listed index is skipped.
          if (child instanceof Group
              && (k == index1 || k == index2 || k == index3)) {
            group = (Group) child;
            // The array grows by one slot per match and copies the earlier matches, so groups is
            // exactly as long as the number found.
            Node[] grown = new Node[count + 1];
            if (groups != null) {
              System.arraycopy(groups, 0, grown, 0, groups.length);
            }
            grown[count] = group;
            count++;
            groups = grown;
          }
        }
        
        // The Groups are removed after the scan, because removing them during it would shift the
        // child indices being compared. With no match nothing is removed and null is returned.
        if (groups != null) {
          for (int i1 = 0; i1 < groups.length; ++i1) {
            root.removeChild(groups[i1]);
          }
        }
        
        break;
        
      } // end if
    } // end for

    return groups;
  }

  /**
   * Loads the meshes under every Group of the model, where the meshes are organised by Group
   */
  public static Node[] loadMeshesFromGroups(String path) {

    World root = null;
    Group group = null;
    Node[] meshes = null;
    Object3D[] loaded = null;
    int count = 0;
    
    try {
      loaded = javax.microedition.m3g.Loader.load(path);
    } catch (Exception e) {

    }

    for (int i = 0; i < loaded.length; ++i) {

      if (loaded[i] instanceof World) {

        root = (World) loaded[i];

        Node child = null;

        for (int k = 0; k < root.getChildCount(); ++k) {

          child = root.getChild(k);

          // Every child of every top-level Group is cast to Mesh and appended in Group order, then
          // child order. Non-Group children of the World are ignored and the meshes stay attached;
          // if no Group has children the result is null.
          if (child instanceof Group) {

            group = (Group) child;

            for (int m = 0; m < group.getChildCount(); ++m) {

              Node[] grown = new Node[count + 1];
              if (meshes != null) {
                System.arraycopy(meshes, 0, grown, 0, meshes.length);
              }
              grown[count] = (Mesh) group.getChild(m);
              count++;
              meshes = grown;
              
            }
            
          } // end if
        }

        return meshes;
      } // end if
    } // end for

    return null;
  }

  /**
   * Loads 7s_Bills.png and replaces the texture image of the mesh's first appearance
   */
  public static void applyBillsTexture(Node node, 
      int appearanceIndex, String imageName) {

    Mesh mesh = null;
    Appearance ap = null;
    
    // For a Group the first child is taken as the mesh, and for a Mesh the node itself. Either way
    // only the image of texture unit 0 on appearance 0 is replaced; the existing Texture2D keeps
    // its other settings.
    if (node instanceof Group) {

      mesh = (Mesh) ((Group) node).getChild(0);
      ap = mesh.getAppearance(0);
      ap.getTexture(0);
    }

    if (node instanceof Mesh) {

      mesh = (Mesh) node;
      ap = mesh.getAppearance(0);
      ap.getTexture(0);
    }

    Image image = null;

    // Load the image
    try {
      // ImageLoader.loadImage is tried first with 10000 as its second argument; the resource
      // /7s_Bills.png is the fallback when it returns null or throws.
      image = ImageLoader.loadImage("7s_Bills.png",10000);
    } catch (Exception e) {
      System.out.println("loadIAImage" + e);
    }

    // Load the image
    if (image == null) {
      try {
        image = Image.createImage("/7s_Bills.png");
      } catch (Exception e) {
        System.out.println("load\t" + e);
      }
    }

    try {
      
      // Create a new texture image
      Image2D textureImage = new Image2D(Image2D.RGB, image);
      // setAppearance stores the same, already changed appearance again at index 0.
      ap.getTexture(0).setImage(textureImage);
      mesh.setAppearance(0, ap);
      
    } catch (Exception ep) {
      ep.printStackTrace();
    }
  }

  /**
   * Replaces the old appearance with a new one that uses the texture
   */
  public static void applyTexture(Node node, String path) {

    // Unlike applyBillsTexture, this builds a new Appearance holding only the texture, so
    // material, compositing and other settings of the old appearance are dropped. FUNC_REPLACE
    // makes the texel colour replace the incoming colour, and base-level nearest filtering samples
    // one texel with no mipmaps. Any failure, including a node that is not a Mesh, is silently
    // ignored.
    try {
      Image2D textureImage = new Image2D(Image2D.RGB, Image.createImage(path));
      Appearance ap = new Appearance();
      Texture2D texture = new Texture2D(textureImage);
      texture.setBlending(Texture2D.FUNC_REPLACE);
      texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
      ap.setTexture(0, texture);
      ((Mesh) node).setAppearance(0, ap);
      
    } catch (Exception e) {
    }
  }

  public static void setTextureImage(
      Node model, int appearanceIndex, int pathIndex) {
    
    Appearance ap = null;
    Image2D textureImage = null;
    Image image = null;
    // The appearance is picked by appearanceIndex and the image path by
    // GameModels.imagePaths[pathIndex]; if the image fails to load, the old texture image stays.
    ap = ((Mesh) model).getAppearance(appearanceIndex);
    
    try {
      image = Image.createImage(GameModels.imagePaths[pathIndex]);
      textureImage = new Image2D(Image2D.RGB, image);
      ap.getTexture(0).setImage(textureImage);
    } catch (Exception ex) {
    }
    
  }
  
  /**
   * Reads the stream as big-endian signed 16-bit values and splits them into six equal layers.
   * Example: 1200 bytes give 600 values, so layerLength is 100 and pos 3 copies data[300..399]. Each
   * pos must be 0 to 5, and values beyond six whole layers are ignored. The stream is closed here,
   * so the caller must not reuse it.
   */
  static void loadLayerData(InputStream stream ,int pos1, int pos2, int pos3, int pos4) {

    DataInputStream dataIn = null;
    int[] data = null;
    int layerLength = 0;
    
    try {
      
      dataIn = new DataInputStream(stream);
      // available() is taken as the total byte count, so the stream must report all of its bytes
      // at once for the layers to be complete.
      int valueCount = dataIn.available() / 2;
      // The data is split into 6 layers of layerLength values each
      layerLength = valueCount / 6;
      data = new int[valueCount];
      
      // Each pass reads two shorts into data[i] and data[i+1], so i advances by two per pass.
      for (int i = 0; i < valueCount; i++) {
        data[i] = dataIn.readShort();
        data[++i] = dataIn.readShort();
      }
      
    } catch (Exception e) {
    } finally {
      try {
        dataIn.close();
        dataIn = null;
      } catch (Exception ex) {
      }
    }
    
    layerA = new int[layerLength];
    layerB = new int[layerLength];
    layerD = new int[layerLength];
    
    // layerC is allocated and filled only when GameBase.betMode is set; otherwise it keeps its
    // previous value.
    if(GameBase.betMode){
      layerC = new int[layerLength];
    }
   
    // pos1 fills layerA, pos2 layerB, pos3 layerD and pos4 layerC; the same pos given twice yields
    // two equal layers.
    System.arraycopy(data, pos1 * layerLength, layerA, 0, layerA.length);
    System.arraycopy(data, pos2 * layerLength, layerB, 0, layerB.length);
    System.arraycopy(data, pos3 * layerLength, layerD, 0, layerD.length);
    
    if(GameBase.betMode){
      System.arraycopy(data, pos4 * layerLength, layerC, 0, layerC.length);
    }
    
    
  }
  
  public static void setTextureFiltering(Node model, int childIndex) {

    Appearance ap = null;
    boolean found = false;
    
    // Descends through Groups, taking child childIndex at each level, until it reaches a mesh or a
    // node that is not a Group. MorphingMesh and SkinnedMesh are Mesh subclasses, so the Mesh cast
    // below covers them. Only a mesh gets linear filtering on texture 0 of appearance 0; any other
    // leaf is left unchanged.
    do {
      
      if (model instanceof Group) {
        model = ((Group) model).getChild(childIndex);
      }
      
      if((model instanceof Mesh) || (model instanceof MorphingMesh)
          || (model instanceof SkinnedMesh)) {
        found = true;
      }
      
    } while (!found && model instanceof Group);

    if((model instanceof Mesh) || (model instanceof MorphingMesh)
        || (model instanceof SkinnedMesh)) {
      ap = ((Mesh) model).getAppearance(0);
    }

    if (ap != null) {
      ap.getTexture(0).setFiltering(Texture2D.FILTER_BASE_LEVEL,
          Texture2D.FILTER_LINEAR);
    }
  }
}
