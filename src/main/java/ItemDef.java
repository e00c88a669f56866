import java.io.DataInputStream;
import java.io.IOException;

public class ItemDef {
	String text;
	int value;
	int level;
	int time;
	int[] targetIds;
	int[] sideIds;
	byte type;
	static final byte TYPE_A = 0;
	static final byte TYPE_B = 1;

	/**
	 * Replaces GameEngine.scenes. Each record holds UTF-8 text with a short length, an int, a short, an
	 * int, two comma-separated id lists and a type byte. A list whose first entry is "Null"
	 * becomes empty.
	 */
	public static void loadManuals(DataInputStream dataInputStream) {
		try {
			short short1 = dataInputStream.readShort();
			Object o = null;
			GameEngine.scenes = new ItemDef[short1];
			for (int i = 0; i < short1; ++i) {
				GameEngine.scenes[i] = new ItemDef();
				byte[] array = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(array);
				GameEngine.scenes[i].text = new String(array, "UTF-8");
				GameEngine.scenes[i].value = dataInputStream.readInt();
				GameEngine.scenes[i].level = dataInputStream.readShort();
				GameEngine.scenes[i].time = dataInputStream.readInt();
				byte[] array2 = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(array2);
				String[] split = Script.split(new String(array2, "UTF-8"), ",");
				if (!split[0].equals("Null")) {
					GameEngine.scenes[i].targetIds = new int[split.length];
					for (int j = 0; j < split.length; ++j) {
						GameEngine.scenes[i].targetIds[j] = Integer.parseInt(split[j]);
					}
				} else {
					GameEngine.scenes[i].targetIds = new int[0];
				}
				byte[] array3 = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(array3);
				String[] split2 = Script.split(new String(array3, "UTF-8"), ",");
				if (!split2[0].equals("Null")) {
					GameEngine.scenes[i].sideIds = new int[split2.length];
					for (int k = 0; k < split2.length; ++k) {
						GameEngine.scenes[i].sideIds[k] = Integer.parseInt(split2[k]);
					}
				} else {
					GameEngine.scenes[i].sideIds = new int[0];
				}
				GameEngine.scenes[i].type = dataInputStream.readByte();
			}
		} catch (IOException ex) {
			// On a read failure the error is printed and GameEngine.scenes stays partly filled.
			System.out.println("Manual - loadManual Error !");
			ex.printStackTrace();
		}
	}
}
