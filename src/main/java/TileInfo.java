/*
 * Holds one tile type record; write and read use the same six-byte layout, a short id then four
 * single bytes, so TileMap can save and restore its type table.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TileInfo{

	  public short id;
	  byte stateType;
	  byte variant;
	  public byte offsetX;
	  public byte offsetY;

  public void write(DataOutputStream out)throws IOException{
      out.writeShort(id);
      out.writeByte(stateType);
      out.writeByte(variant);
      out.writeByte(offsetX);
      out.writeByte(offsetY);
  }
  
  public final void read(DataInputStream in)throws IOException{
      id = in.readShort();
      stateType = in.readByte();
      variant = in.readByte();
      offsetX = in.readByte();
      offsetY = in.readByte();
  }
}
