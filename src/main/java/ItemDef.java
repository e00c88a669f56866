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
	 * Replaces Game.scenes. Each record holds UTF-8 text with a short length, an int, a short, an
	 * int, two comma-separated id lists and a type byte. A list whose first entry is "Null"
	 * becomes empty.
	 */
	public static void loadManuals(DataInputStream dataInputStream) {
		try {
			short short1 = dataInputStream.readShort();
			Object o = null;
			Game.scenes = new ItemDef[short1];
			for (int i = 0; i < short1; ++i) {
				Game.scenes[i] = new ItemDef();
				byte[] array = new byte[dataInputStream.readShort()];
				dataInputStream.read(array);
				Game.scenes[i].text = new String(array, "UTF-8");
				Game.scenes[i].value = dataInputStream.readInt();
				Game.scenes[i].level = dataInputStream.readShort();
				Game.scenes[i].time = dataInputStream.readInt();
				byte[] array2 = new byte[dataInputStream.readShort()];
				dataInputStream.read(array2);
				String[] split = ScriptUtil.split(new String(array2, "UTF-8"), ",");
				if (!split[0].equals("Null")) {
					Game.scenes[i].targetIds = new int[split.length];
					for (int j = 0; j < split.length; ++j) {
						Game.scenes[i].targetIds[j] = Integer.parseInt(split[j]);
					}
				} else {
					Game.scenes[i].targetIds = new int[0];
				}
				byte[] array3 = new byte[dataInputStream.readShort()];
				dataInputStream.read(array3);
				String[] split2 = ScriptUtil.split(new String(array3, "UTF-8"), ",");
				if (!split2[0].equals("Null")) {
					Game.scenes[i].sideIds = new int[split2.length];
					for (int k = 0; k < split2.length; ++k) {
						Game.scenes[i].sideIds[k] = Integer.parseInt(split2[k]);
					}
				} else {
					Game.scenes[i].sideIds = new int[0];
				}
				Game.scenes[i].type = dataInputStream.readByte();
			}
		} catch (IOException ex) {
			// On a read failure the error is printed and Game.scenes stays partly filled.
			System.out.println("Manual - loadManual Error !");
			ex.printStackTrace();
		}
	}
}
