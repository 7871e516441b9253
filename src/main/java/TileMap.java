/*
 * Holds the current level's map in static fields shared by every TileMap instance. load reads the
 * dimensions, a column-major tile layout, fourteen tile type records and an item layer, then lists
 * which item cells are animated. drawTiles and drawAnimated both draw from the item layer, limited
 * to Level's visible columns and rows and shifted by its camera. write and readTypes save and
 * restore only the tile type table.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class TileMap {
    
   public static int mapWidth, mapHeight;                                
   public static int tileWidth, tileHeight; 
   
   public static int itemColumns, itemRows;	//number of columns and rows of the item layer
   public static int extraRows;
   public static int extraCount;

   public static TileInfo[] tileTypes;//tile type table
   /**
    * Fixed buffers reused across levels, so a level's cell count must stay within 1536.
    */
   public static byte[] tiles = new byte[1536];		//map layout
   public static byte[] items = new byte[1536];      //item layer
   public static Vector animated = new Vector();//used to keep track of animated tiles

   public final void write(DataOutputStream out) throws IOException{
          int len = tileTypes.length;
          // The count is one byte and readTypes reads it back signed, so a round trip keeps at
          // most 127 types.
          out.writeByte(len);
          for(int i = 0; i < len; i++){
                tileTypes[i].write(out);
          }
   }
   
   public final void readTypes(DataInputStream in) throws IOException{
            tileTypes = new TileInfo[in.readByte()];

            for(int i = 0; i < tileTypes.length; i++){
                TileInfo t = new TileInfo();
                t.read(in);
                tileTypes[i] = t;
            }
   }

   public final void load(DataInputStream in) throws IOException{
      // Clearing first empties the animated list, which buildAnimatedList only appends to; without
      // it a new level would keep the previous level's animated cells.
      clear();

      mapWidth = in.readInt();
      mapHeight = in.readInt();
      tileWidth = in.readInt();
      tileHeight = in.readInt();
      
      int index = 0;
      //read the map layout
      for(short col = 0; col < mapWidth; col++)
      {
            // Column-major: the byte for column c, row r lands at c*mapHeight + r.
            for( short row = 0; row < mapHeight; row++)
            {
                  tiles[index++]=in.readByte();
            }
      }
      
      tileTypes = new TileInfo[14];
      for(int i = 0; i < 14; i++){
            // Each of the fourteen type records is preceded by one byte that is read and ignored.
            in.readByte();//skipped
            tileTypes[i] = new TileInfo();
            tileTypes[i].read(in);
      }

      itemColumns = in.readInt();
      itemRows = in.readInt();      
      extraRows = in.readInt();
      extraCount = in.readInt();
      
      // Drawing treats each run of itemRows bytes as one map column (index col*itemRows +
      // row), so itemRows has to match the map height in tiles.
      index = 0;
      for(int i = 0; i < itemColumns; i++){
            for(int j = 0; j < itemRows; j++){
                  items[index++] = in.readByte();
            }
      }
      
      buildAnimatedList();
   }

   /**
    * Draws from the item layer, not the tile layout. Entries of 0 are empty, and animated entries
    * (animType not -1) are left to drawAnimated.
    */
   public final void drawTiles(DirectGraphics g) {
      int index = 0;
      int y = 0;
      
      for(int c = Level.firstColumn; c < Level.lastColumn; c++ )
      {
         // x is fixed per column; with tileWidth 8 and cameraX 20, column 3 draws at x 4.
         int x = (c * Level.tileWidth) - Level.cameraX;

         int columnLength = c * itemRows;

         for(int r = Level.firstRow; r < Level.lastRow; r++ ) 
         {
            index = columnLength + r;
            
            // Guards the fixed buffer when the visible range runs past the stored item layer.
            if (index < items.length) {
                byte i = items[index];
                    
                if (i != 0) {
                    y = (r * Level.tileHeight) - Level.cameraY;
                
                    Sprite tileImage = Sprite.getTileByIndex(0, i);
                    if (tileImage.animType == -1)
                        tileImage.draw(g, x, y);
                }
            }
         }
      }
   }
   
    public final void drawAnimated(DirectGraphics g){
        AnimatedTile animation;

        for (int i = 0; i < animated.size(); i++)
        {
            animation = (AnimatedTile) animated.elementAt(i);
            
            Sprite tileImg = Sprite.getTileByIndex(0, items[(animation.column * itemRows) + animation.row]);
            // Every animated cell advances on each call, visible or not, and is given its base
            // sprite's frameHeight read as unsigned.
            animation.update((short)(tileImg.frameHeight & 0xFF));

            if(animation.column >= Level.firstColumn && animation.column < Level.lastColumn && animation.row >= Level.firstRow && animation.row < Level.lastRow ){
                    // The base sprite's animType selects the animation entry and the cell's
                    // current frame is the step.
                    Sprite tile = Sprite.getTile(0, tileImg.animType, animation.frame);
                    if (tile != null)
                        tile.draw(g, (animation.column * Level.tileWidth) - Level.cameraX, (animation.row * Level.tileHeight) - Level.cameraY);
            }
        }
    }
    
 public final void buildAnimatedList(){
      int index = 0;
      for(short col = 0; col < itemColumns; col++)
      {
             for(short row = 0; row < itemRows; row++ )
             {
                   // index follows the same column-major order load used, so it equals
                   // col*itemRows + row, the position drawAnimated looks up again.
                   Sprite t = Sprite.getTileByIndex(0, items[index++]);
                   if(t.animType != -1){    
                       animated.addElement(new AnimatedTile(col,row));
                   }
             }
      }
   }
   
   public final void clear()
   {
      tileTypes = null;
      animated.removeAllElements();
      // Only a hint to the runtime; the tiles and items buffers stay allocated.
      System.gc();
   }
}
