import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One loaded level. The camera, visible tile range and map sizes are static, so only one level's
 * values are valid at a time.
 */
public class Level {

   public static  short cameraX, cameraY;
   public static  short firstColumn,lastColumn; //first and last columns visible on the screen
   public static  short firstRow,lastRow;	//1st and last rows visibles on the screen

   public static  short screenColumns;	    //number of columns that will be displayed on screen
   public static  short screenRows;		    //number of rows that will be displayed on screen
   
   public static  short mapColumns;         // map width and height
   public static  short mapRows;

   public static  short tileWidth;         // tile width
   public static  short tileHeight;

   // objects in the level//////////////////  
   String graphicsPrefix;             			//prefix of the graphics set
   String setName;
   public TileMap tileMap;					//the tile map = 1 level
   public Actor zombie = null;
   Vector hazards = new Vector();					//list of hazards
   public Vector triggers = new Vector();					//list of triggers such as platforms
   Vector enemies = new Vector();
   public Vector actors = new Vector();					//list of sprites
   Vector items = new Vector();	//pickups
   /////////////////////////////////////////
   int levelIndex;                          //the level number
   static PenfoldGame game;
   
   //Level only static variables
   static Image background;

   //number of special sprites in the level
  public int specialCount;

   static int backgroundRows = 1;
   
   /**
    * load fills the static map sizes before the visible range is set, so the range starts as the
    * whole map until the first camera update narrows it.
    */
   public Level(PenfoldGame game, int levelIndex,boolean stage,boolean isGame ) {
      this.game = game;
      this.levelIndex = levelIndex;
      specialCount = 0;
      zombie = new Actor(game);

      // The level resource name is "l" plus the index, so level 3 reads the resource "l3".
      load("l"+levelIndex, stage,isGame );

      //these are the tiles we will be starting at
      Level.firstColumn = 0;
      Level.lastColumn = mapColumns;
      Level.firstRow = 0;
      Level.lastRow =  mapRows;
      
   }   
   
   /**
    * Stream order: game name, set name, tile map, enemy list, then either the actor list or, when
    * isGame, the saved state. An IOException is swallowed and leaves the level partly loaded.
    */
   public final void load(String levelName,boolean stage,boolean isGame ){
	      try{
	         DataInputStream in = Sprite.openStream(levelName);

	         graphicsPrefix = in.readUTF();
			 setName = in.readUTF();
	         Sprite.loadLevel(graphicsPrefix, setName);
			 
	         tileMap = new TileMap();
	         tileMap.load(in);
	         
	         tileWidth = (short)TileMap.tileWidth;
	         tileHeight = (short)TileMap.tileHeight;
	         mapColumns = (short)TileMap.mapWidth;
	         mapRows = (short)TileMap.mapHeight;
	         // Column and row counts round up so a partly visible tile still counts. With width 96
	         // and 10-pixel tiles, 96/10 = 9 plus 1 gives 10.
	         screenColumns = (short) (GameCanvas.screenWidth / TileMap.tileWidth);
	         if (GameCanvas.screenWidth % TileMap.tileWidth != 0)
	        	 screenColumns++;
	         screenRows = (short) (GameCanvas.screenHeight / TileMap.tileHeight);
	         if (GameCanvas.screenHeight % TileMap.tileHeight != 0)
	        	 screenRows++;

	         // Enemies always come from the level file. loadGame restores triggers, actors,
	         // hazards and pickups but not enemies.
	         readObjects(in, enemies, stage);
	         if( isGame ) loadGame();
	         else readObjects(in, actors, stage);
			
	         in.close();
	      }catch(IOException e){}
	   }
	
	private void readObjects(DataInputStream in,Vector v, boolean stage) throws IOException{
		int numObjects = in.readInt();
        for (int i = 0; i < numObjects; i++) {
            int type = in.readByte();
            switch (type) {
                case 0: // player
                    // Type 0 goes into the game-wide player, not into v. Its state is reset first,
                    // and on a stage start its position is replaced by the start point.
                    game.player.state=0;
                    game.player.load(in, false);
                    if (stage) {
                    	game.player.x = Game.startX;
                    	game.player.y = Game.startY;
                    }
                    break;
                case 1: // trigger
                    MovingPlatform o = new MovingPlatform(game);
                    o.load( in, false );
                    triggers.addElement( o );
                    break;
                case 2: // sprite
                    Actor s = new Actor(game);
                    s.load(in, false);
                    // An actor of type 3 becomes this level's zombie and is kept out of v. Type 4
                    // actors are counted in specialCount.
                    if (s.type == 3) {
                        zombie = s;
                    }else {
                        if (s.type == 4)
                            specialCount++;
                        v.addElement(s);
                    }
                    break;
                case 3: // hazard
                    ElectricHazard hazard = new ElectricHazard(game);
                    
                    hazard.load(in, false);
                    hazards.addElement( hazard );
                    break;
                    
                // Pickups use -1 because readByte is signed.
                case -1: // pickup
                    Pickup item = new Pickup();
                    item.load(in, false);
                    items.addElement(item);
                    break;
            }
        }

	}
	
	 //cleans up and frees the memory used by the level data
	   public final void clear()
	 {
	     // background is static, so clearing it makes the next paint reload "bg".
	     background = null;
	     triggers.removeAllElements();
	     actors.removeAllElements();
	     zombie = null;
	     items.removeAllElements();
	     tileMap.clear();
	     enemies.removeAllElements();
	     hazards.removeAllElements();
	   }
	
	public final Pickup findItemAt(int x, int y){
		 for (int i = 0; i < items.size(); i++) {
	            Pickup item = (Pickup)items.elementAt(i);
	            if (item != null) {
	                if (item.isAt(x,y))
	                    return item;
	            }
	        }
		 return null;
	}
	   
	   /**
	    * Only the game player, triggers, hazards and pickups are updated here. Enemies and actors
	    * are not.
	    */
	   public final void updateObjects() {
	        if (game.player != null)
	        	game.player.update();
	        
	        for (int i = 0; i < triggers.size(); i++) {
	            Sprite2 s = (Sprite2)triggers.elementAt(i);
	            if (s != null)
	            	s.update();
	        }
	        
	        for (int i = 0; i < hazards.size(); i++) {
	            Sprite2 s = (Sprite2)hazards.elementAt(i);
	            if (s != null)
	            	s.update();
	        }
	        
	        for (int i = 0; i < items.size(); i++) {
	            Pickup item = (Pickup)items.elementAt(i);
	            if (item != null) {
	                item.update();   
	            }
	        }
	   }
	
	   /**
	    * Draw order sets layering: background, tiles, animated tiles, enemies, pickups, actors,
	    * zombie, hazards, triggers, and the game player last so it is on top.
	    */
	   public final synchronized void paint(Graphics g, PenfoldGame game){
		      g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
		      DirectGraphics dg=DirectUtils.getDirectGraphics(g);
		      
		      updateCamera(); //camera values are now ready to use

		      int h=0;
		      
		        // The background is loaded once, and backgroundRows is the screen height divided
		        // by the image height, rounded up. For a 30-pixel image on a 65-pixel screen,
		        // 65/30 = 2 and 2*30 < 65, so 3 rows.
		        if(background == null) {
		            background = Sprite.loadImage("bg");
		            h = background.getHeight();
		            backgroundRows = GameCanvas.screenHeight / h;
		            if (backgroundRows * h < GameCanvas.screenHeight)
		                backgroundRows++;
		        }

		        /*Draw the repeating background in the game*/
		        int y = 0; 
		        h = background.getHeight();
		        for (int i = 0; i < backgroundRows; i++) {
		            g.drawImage(background, 0, y, Graphics.TOP | Graphics.LEFT);
		            y += h;
		        }
		      
		      tileMap.drawTiles(dg);
		      tileMap.drawAnimated(dg);
		      paintList(g,enemies);
	       
	       //draw pickups
		      for (int i = 0; i < items.size(); i++) {
		            Pickup item = (Pickup)items.elementAt(i);
		            if (item != null)
		            	item.paint(g);                   
		        }
		      
	       //draw actors
		      paintList(g,actors);
		      
		      zombie.paint(g);
		      
		      updateCamera();
		      
		      paintList(g,hazards);
		      paintList(g,triggers);
		      
		      if(game.player != null && game.player.visible)
		      {
		    	  if(game.player.flashing)
		    	  {
		    		  //while flashing, skip drawing on odd counts
		    		  if(game.player.flashCount % 2 !=1)
		    			  game.player.paint(g);
		    	  }
		    	  else
		    		  game.player.paint(g);
		      }

	   }
	
	private void paintList(Graphics g,Vector v){
		for(int i=0;i<v.size();i++){
			Sprite2 s=(Sprite2)v.elementAt(i);
			if(s != null)
				s.paint(g);
		}
	}

	/**
	 * The camera holds its last value until the game player exists and the level is ready.
	 * Example: player x 100, offset 4, screen 96 gives centreX 104 - 48 = 56.
	 */
	public final void updateCamera()
	 {   
		Sprite2 t = game.player;
		 if(t != null && game.levelReady){
	       //centre the camera on the player, using its position plus offset
	       short centreX = (short) ((t.x + t.offset.x)-(GameCanvas.screenWidth / 2) );
	       short centreY = (short) ((t.y + t.offset.y)-(GameCanvas.screenHeight / 2) );
	       
	       //clamp cameraX to the map
	       if(centreX < 0)
	          cameraX = 0;
	       else if (centreX + GameCanvas.screenWidth > mapColumns *tileWidth)
	          cameraX = (short) (mapColumns * tileWidth - GameCanvas.screenWidth);
	       else
	          cameraX = centreX;

	       //clamp cameraY to the map
	       if(centreY < 0 )
	          cameraY = 0;
	       else if (centreY + GameCanvas.screenHeight > mapRows * tileHeight)
	          cameraY = (short) (mapRows * tileHeight - GameCanvas.screenHeight);
	       else
	          cameraY = centreY;

	        //our new firstColumn and Row are determined this way
	        firstColumn = (short)(cameraX/tileWidth);
	        firstRow = (short)(cameraY/tileHeight);
	        //draw one extra tile outside the screen
	        lastColumn = (short) (firstColumn + screenColumns + 1);
            // clamp to the map
            lastColumn = (short) Math.min(lastColumn, mapColumns);
	        lastRow = (short) (firstRow + screenRows + 1);
            // clamp to the map
            lastRow = (short) Math.min(lastRow, mapRows);
		 }
	 }
	
	/**
	 * Store "DMMAX" keeps one two-byte record: the level (low 8 bits only) and the sound flag. Any
	 * failure is ignored.
	 */
	static public final void saveMax(int maxLevel)
    {
        byte[] data;

        try{
            RecordStore rs = RecordStore.openRecordStore("DMMAX", true);
            data = new byte[2];
            data[0] = (byte)maxLevel;
            data[1] = SoundPlayer.soundEnabled;
            if(rs.getNumRecords() == 0)
                rs.addRecord(data,0,data.length);
            else
                rs.setRecord(1,data,0,data.length);
            rs.closeRecordStore();
        }
        catch (Exception e){}
    }
	
	/**
	 * Store "DM" must hold exactly two records: record 1 is the level index byte and record 2 is
	 * the state written by writeState.
	 */
	public final void saveGame()
    {
        try {
        	RecordStore rs = RecordStore.openRecordStore("DM", true);
            ByteArrayOutputStream byteForm = new ByteArrayOutputStream();
            DataOutputStream form = new DataOutputStream(byteForm);
            
            writeState(form);

            byte[] lvl = byteForm.toByteArray();
            byte[] data = new byte[1];
            data[0] = (byte)levelIndex;
            
            int numRec = rs.getNumRecords();
            // Any other record count means the store is deleted and recreated. A new store numbers
            // its records from 1, so the two adds below get IDs 1 and 2.
            if(numRec != 0 && numRec != 2)
            {
            	//unexpected record layout: recreate the store
            	rs.closeRecordStore();
              RecordStore.deleteRecordStore("DM");
              rs = RecordStore.openRecordStore("DM", true);
              numRec =  rs.getNumRecords();
            }
            
            if(numRec == 0)
            {
            	rs.addRecord(data, 0, 1);
            	rs.addRecord(lvl, 0, lvl.length);
            }
            else
            {
                rs.setRecord(1, data, 0,1);//level num
                rs.setRecord(2, lvl, 0,lvl.length);//level
            }
            
            byteForm.close();
            form.close();
            
            rs.closeRecordStore();
        }
        catch(Exception e){}
    }
	
	/**
	 * Returns null on any failure, including a missing store, since the store is opened without
	 * creating it.
	 */
	public static final byte[] readRecord(String recordName, int num){
        byte[] rec = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, false);
            rec = rs.getRecord(num);
            rs.closeRecordStore();
        }
        catch(Exception e){}
        
        return rec;
      }

	/**
	 * A null record makes the ByteArrayInputStream constructor throw NullPointerException. That is
	 * caught here, and the lists from load stay in place.
	 */
	public final void loadGame(){
        byte[] data;
        
        data = readRecord("DM",2);
        
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream form = new DataInputStream(bais);

            readState(form);
            
            form.close();
        }
        catch (Exception e) {
        	System.out.println(e);
        	e.printStackTrace();
        	}
	}
	
	
	/**
	 * Layout must match readState exactly: specialCount, tile types, game player, triggers,
	 * actors, hazards and pickups each after a one-byte count, then the zombie. readState
	 * reads counts as signed bytes, so each list must stay at or below 127 entries.
	 */
	public final void writeState(DataOutputStream out)throws IOException{
        //level specific items
        out.writeByte(specialCount);

        //other items
        int numObjects;
        // Only the tile type table is saved. The layout and item layer come from the level file,
        // which load reads before loadGame.
        tileMap.write(out);
        game.player.save(out);
        
        //triggers, actors, hazards
        Vector[] lists = {triggers, actors, hazards};
        for (int j = 0; j < lists.length; j++) {
            Vector list = lists[j];
            numObjects = list.size();
            out.writeByte(numObjects);
            for (int i = 0; i < numObjects; i++) {
                  Sprite2 obj = (Sprite2)list.elementAt(i);
                  obj.save(out);
            }
        }

        //pickups
        numObjects = items.size();
        out.writeByte(numObjects);
        for (int i = 0; i < numObjects; i++) {
            Pickup s = (Pickup)items.elementAt(i);
            s.write(out);
        }
        
        // On reading, this record goes into whatever zombie refers to then: the Actor from the
        // constructor, or the last type 3 actor read in readState.
        zombie.save(out);
    }
	
	
	/**
	 * Replaces the trigger, actor, hazard and pickup vectors with new ones. Enemies are kept from
	 * the level file.
	 */
	public final void readState(DataInputStream in)throws IOException{
        //level specific items
		specialCount = in.readByte();
		
		//map and player
		tileMap.readTypes(in);
		game.player.load(in, true);
		
		//triggers
        triggers = new Vector();
        byte triggersNum = in.readByte();
        for (int i = 0; i < triggersNum; i++) {
            MovingPlatform o = new MovingPlatform(game);
            o.load( in, true );
            triggers.addElement( o );
        }
        
		//actors
        actors = new Vector();
        byte actorsNum = in.readByte();
        for (int i = 0; i < actorsNum; i++) {
            Actor s = new Actor(game);
            s.load(in, true);
            actors.addElement(s);
            if (s.type == 3)
                zombie = s;
        }
        
        //hazards
        hazards = new Vector();
        byte hazardsNum = in.readByte();
        for (int i = 0; i < hazardsNum; i++) {
            ElectricHazard obj = new ElectricHazard(game);
            obj.load(in, true);
            hazards.addElement(obj);
        }
        
        //pickups
		items = new Vector();
        byte itemsNum = in.readByte();
        for (int i = 0; i < itemsNum; i++) {
            Pickup s = new Pickup();
            s.load(in, true);
            items.addElement(s);
        }
        
        zombie.load(in, true);
    }
}
