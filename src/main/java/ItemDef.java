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
			short count = dataInputStream.readShort();
			GameEngine.scenes = new ItemDef[count];
			for (int i = 0; i < count; ++i) {
				GameEngine.scenes[i] = new ItemDef();
				byte[] textBytes = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(textBytes);
				GameEngine.scenes[i].text = new String(textBytes, "UTF-8");
				GameEngine.scenes[i].value = dataInputStream.readInt();
				GameEngine.scenes[i].level = dataInputStream.readShort();
				GameEngine.scenes[i].time = dataInputStream.readInt();
				byte[] targetBytes = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(targetBytes);
				String[] targetParts = Script.split(new String(targetBytes, "UTF-8"), ",");
				if (!targetParts[0].equals("Null")) {
					GameEngine.scenes[i].targetIds = new int[targetParts.length];
					for (int j = 0; j < targetParts.length; ++j) {
						GameEngine.scenes[i].targetIds[j] = Integer.parseInt(targetParts[j]);
					}
				} else {
					GameEngine.scenes[i].targetIds = new int[0];
				}
				byte[] sideBytes = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(sideBytes);
				String[] sideParts = Script.split(new String(sideBytes, "UTF-8"), ",");
				if (!sideParts[0].equals("Null")) {
					GameEngine.scenes[i].sideIds = new int[sideParts.length];
					for (int k = 0; k < sideParts.length; ++k) {
						GameEngine.scenes[i].sideIds[k] = Integer.parseInt(sideParts[k]);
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
