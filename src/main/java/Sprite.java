/*
 * Loads level graphics and draws single tiles. A static initialiser reads the tile animation and
 * sprite animation tables once, when the class is first used. loadLevel runs three steps in a
 * required order: loadSet reads palette tables and loadSprites reads one header per sprite, both
 * needed by loadSetData, which decodes each sprite's pixels through those palettes. The first two
 * skip work when the name or prefix is unchanged, while loadSetData rereads pixels on every call.
 * Read errors are caught and leave the affected arrays unset or partly filled.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Sprite {
    static SpriteSheet[] animations;
     static int[][] tileAnimations;
    
     short frameWidth, frameHeight;
     byte paletteIndex;
    int pixelFormat = 4444;
    int manipulation = 0;
     byte animType = -1;//animation type, -1 for a static tile
    short[] pixels;

    static String prefix = "";
    static String setName = "";
    static String[] suffixes = {"_Graphics"};
    static Sprite[][] sprites;
    static short[][] setTables;
    
    /**
     * Resolves fname as an absolute resource path, so "l3" opens "/l3"; a missing resource gives a
     * stream over null, so reading from it throws.
     */
    public static final DataInputStream openStream(String fname) {
        return new DataInputStream("a".getClass().getResourceAsStream("/" + fname));
    }

    /**
     * Adds the leading slash and .png, so "bg" loads "/bg.png"; any failure returns null instead
     * of throwing.
     */
    public static final Image loadImage(String fname) {
        try {
            return Image.createImage("/"+fname+".png");
            
        } catch(Exception e) { return null; } 
    }   

    //static block
    static {
        /*tile animations*/
        try {
          // Layout: a count byte, then per entry a skipped byte and boolean, a length byte and
          // that many frame bytes, stored signed until getTile masks them.
          DataInputStream in = Sprite.openStream("tileanimations");
          int typesLength = in.readByte();
          tileAnimations = new int[typesLength][];
          
          for (int i = 0; i < tileAnimations.length; i++)
          {
              //unused fields
              in.readByte();
              in.readBoolean();
              
              int length = in.readByte();
              tileAnimations[i] = new int[length];
              for (int j = 0; j < tileAnimations[i].length; j++)
              {
                  tileAnimations[i][j] = in.readByte();
              }
          }
          in.close();
        }catch (Exception e) {}
        
        /*sprite animations*/
        try {
            DataInputStream in = Sprite.openStream("animations");          
            // Each SpriteSheet reads its own record from the shared stream, so the sheets are
            // loaded in file order.
            int n = in.readInt();
                        
            animations = new SpriteSheet[n];
            for(int i = 0; i < n; i++){
                animations[i] = new SpriteSheet();
                animations[i].load(in);
            }
            in.close();
        }catch(Exception e) {}
    }

    /**
     * Matches on SpriteSheet.id, not on array position. Returns null when no sheet matches.
     */
    public static final SpriteSheet findAnimation(int id) {
        for (int i = 0; i < animations.length; i++)
            if (animations[i].id == id)
                return animations[i];
                
        return null;
    }
    
    //frame of an animated tile, looked up through the tile animation table
    public static final Sprite getTile(int tileSet, byte type, byte step) {
        // type indexes the table directly and step picks a frame number, masked to 0-255; for ani
        // {3,4,5} and step 1 this returns sprite 4 of the set. A negative step, an empty entry or
        // a frame past the set's size gives null.
        int[] ani = tileAnimations[type];
        int frame;
        if(ani != null && ani.length > 0){
            if(step >= 0 ){
                frame = ani[step] & 0xFF;
                if(frame>=0 && frame < sprites[tileSet].length)
                    return sprites[tileSet][frame];
            }
        }
        return null;
    }
    
    //tile sprite by index
    static final Sprite getTileByIndex(int tileSet, byte index) {
        // The mask reads the byte as unsigned, so index -2 selects sprite 254.
        return sprites[tileSet][index & 0xFF];
    }
    
    public static final void loadLevel(String newPrefix, String newSetName) {
        try {
            loadSet(newSetName);
        } catch (Exception e) {}
        
        try {
            loadSprites(newPrefix);
        } catch (Exception e) {}
        
        loadSetData();
    }

    private static void loadSetData(){
        for (int i = 0; i < sprites.length; i++) {
            try { 
                // Each set file starts with a frame width and height shared by all its sprites,
                // then their packed pixels in header order; an error stops only that set.
                DataInputStream in = Sprite.openStream(prefix+suffixes[i]+".set");
                short frameWidth = in.readShort();
                short frameHeight = in.readShort(); 

                for (int j = 0; j < sprites[i].length; j++){             
                    sprites[i][j].readPixels(in, setTables, frameWidth, frameHeight);
                }
                in.close();
            } catch (Exception e) {}
        }    
    }
    
    private static void loadSet(String fname)throws IOException{
        // A repeat call with the current set name reads nothing and keeps the existing palette
        // tables.
        if (!setName.equals(fname)) {
            setName = fname;
            DataInputStream in  = Sprite.openStream(setName);
            int numSets = in.readInt();
            setTables = new short[numSets][];
            for(int i = 0; i < numSets; i++){
              in.readShort();//skipped
              byte numTables = in.readByte();
              setTables[i] = new short[numTables];
              for(int j = 0; j < numTables; j++){
                  setTables[i][j] = in.readShort();
              } 
            }
            in.close();
        }
    }

    private static void loadSprites(String newPrefix)throws IOException{
        // Cached by prefix like loadSet; otherwise one file per suffix is read, an int count
        // followed by that many headers.
        if (!prefix.equals(newPrefix)) {
            prefix = newPrefix;

            sprites = new Sprite[suffixes.length][];
            for(int i = 0; i < suffixes.length; i++){
                DataInputStream in  = Sprite.openStream(prefix+suffixes[i]);
                int numTypes = in.readInt();
                Sprite[] spriteList = new Sprite[numTypes];            
                sprites[i] = spriteList;
                for (int j = 0; j < numTypes; j++){
                    Sprite s = new Sprite();
                    s.readHeader(in);                
                    spriteList[j] = s;  
                }
                in.close();
            }
        }
    }

    public final void readHeader(DataInputStream in) throws IOException{
        // Sizes come from signed bytes, so values above 127 read as negative; drawAnimated masks
        // frameHeight back to 0-255.
        frameWidth = in.readByte();
        frameHeight = in.readByte();
        paletteIndex = in.readByte();
        manipulation = in.readInt();
        animType = in.readByte();
    }

    public final void readPixels(DataInputStream in, short[][] setTables, short width, short height) throws IOException{
       // Two pixels per byte, rounded up: an 8x8 tile needs 32 bytes and a 5x5 tile 13, whose last
       // low nibble the bound check below drops.
       int size = width*height/2+(width*height%2==1?1:0);
       byte[] packed = new byte[size];
       in.readFully(packed);

       pixels = new short[width*height];

       int k = -1;
       for(int i = 0; i < packed.length; i++){
           k++;
           int j= packed[i];
            
           // The high nibble is the left pixel; each nibble indexes this sprite's palette table
           // and the table entry is stored as the pixel.
           int leftPixel = (j>>4)&15;
           int rightPixel = j&15;

           this.pixels[k] = setTables[paletteIndex][leftPixel];       
           k++;
           if(k < width*height)//in case of odd sized tiles
               this.pixels[k] = setTables[paletteIndex][rightPixel];           
       }
    }  
    
    public final void draw(DirectGraphics g, int x, int y) {
        // Uses the level's tile size for scan length and area, not frameWidth and frameHeight; a
        // sprite whose pixels were never read draws nothing.
        if (pixels != null)
            g.drawPixels(pixels, true, 0, Level.tileWidth,
                x, y, Level.tileWidth, Level.tileHeight, manipulation, pixelFormat);
    }
}
