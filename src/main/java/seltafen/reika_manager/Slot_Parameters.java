package seltafen.reika_manager;

/**
 * Class for data manipulation - Slot Parameters
 */

public class Slot_Parameters {
	public static int [][] Value = new int[64][10];
    public static byte [][] Data_Type = new byte[64][10];
}
