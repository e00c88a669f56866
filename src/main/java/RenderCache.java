/*
 * Holds images read from per-directory pak files in banks addressed by directory and index, packed
 * into one key as directory * 1000 + index, and draws through a deferred command queue. Queue
 * methods store each primitive in parallel ring arrays through enqueueCommand, with world
 * coordinates and a depth. renderAll buckets the commands into depth tiers, sorts each tier, draws
 * them through renderCommand with the MapScene view subtracted, then empties the queue and the
 * row-table registry. A frame's queue calls must come before its renderAll, and queueImage and
 * queueImageGrid need their image already loaded. Helpers cover '#'-coded text, random numbers,
 * integer math, packed motion fields and box-opening animations.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing utilities: image bank loading, a depth-sorted draw command queue,
 * colour-coded character rows and small math helpers.
 */
public final class RenderCache {
    /** Draw-command queue capacity. */
    static final short poolCapacity = 1000;
    /** Image directory names; each one has a pak file under /images/. */
    public static final String[] dirNames;
    /** Number of image directories. */
    static int dirCount;
    /** Loaded images per directory; the slots after the directories hold tile groups. */
    private static Image[][] imageBanks;

    /**
     * The directory codes index dirNames, so each code picks its pak file: dirFighter (4) resolves
     * to "fighter" and /images/fighter.pak. The same code is the first argument of getImage and
     * the thousands part of an image key.
     */
    public static final byte dirBattle = 0;
    public static final byte dirBg = 1;
    public static final byte dirDeck = 2;
    public static final byte dirEffect = 3;
    public static final byte dirFighter = 4;
    public static final byte dirHead = 5;
    public static final byte dirOpen = 6;
    public static final byte dirOther = 7;
    public static final byte dirSprite = 8;
    public static final byte dirUi = 9;
    public static final byte dirFace = 10;
    public static final byte dirMore = 11;

    static {
        // The order of these names must match the directory codes above, since every loader builds
        // its pak path from dirNames[code].
        dirNames = new String[]{"battle", "bg", "deck", "effect", "fighter", "head", "open", "other", "sprite", "ui", "face",
                "more"};

        dirCount = dirNames.length;
        // Each directory gets one bank slot, created on its first load. loadTileImages fills the
        // five slots after them at dirCount + group, so a tile list with more than five groups
        // would run past the array.
        imageBanks = new Image[dirCount + 5][];
    }

    /** Open a classpath resource, or return null and record an error code if it is missing. */
    public static DataInputStream openResource(String path) {
        InputStream stream;

        // Calling getResourceAsStream on the String class with an absolute path looks the file up
        // from the classpath root. A missing resource returns null. Only the two tile resources
        // also set GameEngine.loadStep, each to its own value, so the failing one can be told
        // apart; any other missing path leaves it as it is.
        if ((null == (stream = "".getClass().getResourceAsStream(path)))) {
            if (path.equals("/data/tileIndices.dat")) GameEngine.loadStep = 101;
            if (path.equals("/images/tile.pak")) GameEngine.loadStep = 102;
            return null;
        }

        return new DataInputStream(stream);
    }

    /** Map a colour code character to an RGB value. */
    public static int charColor(char c) {
        // Unknown codes fall through to the value after the switch, which equals the value for
        // 'A', the code that splitCharRows starts with. '1' and 'X' map to the same value, as do
        // 'P' and 'Z'.
        switch (c) {
            case '1':
                return 9600381;

            case '2':
                return 16777215;

            case '3':
                return 51233;

            case '4':
                return 47871;

            case '5':
                return 16711935;

            case '6':
                return 16737792;

            case 'A':
                return 14931361;

            case 'B':
                return 12118682;

            case 'C':
                return 451542;

            case 'D':
                return 15720599;

            case 'G':
                return 65280;

            case 'H':
                return 9109504;

            case 'I':
                return 11487744;

            case 'J':
                return 16777145;

            case 'O':
                return 12263905;

            case 'P':
                return 2188769;

            case 'Q':
                return 1989530;

            case 'W':
                return 5356528;

            case 'X':
                return 9600381;

            case 'Y':
                return 1535497;

            case 'Z':
                return 2188769;
        }

        return 14931361;
    }

    /** Look up an image by key (directory * 1000 + index). */
    private static Image getImageByKey(int key) {
        // The key packs directory and index: key 4012 splits into directory 4 and image 12. An
        // index must therefore stay below 1000 to survive the round trip.
        return getImage(key / 1000, key % 1000);
    }

    /** Return the width of an image by key (directory * 1000 + index). */
    public static int getImageWidth(int key) {
        // For an image that is not loaded, getImage returns null and getWidth then throws a
        // NullPointerException, so the image has to be loaded first.
        return getImage(key / 1000, key % 1000).getWidth();
    }

    /** Look up a loaded image by directory and index. */
    public static Image getImage(int fid, int idx) {
        // A bank that has never been loaded reads as missing. A directory or index past the array
        // bounds throws instead of returning null.
        if ((null == imageBanks[fid]) || (null == imageBanks[fid][idx]))
            return null;
        else
            return imageBanks[fid][idx];
    }

    /** Append spaces until the length is a multiple of num. */
    public static String padString(String str, int num) {
        // A null string becomes empty, and an empty string or one already at a multiple comes back
        // unchanged. A num of 0 makes the modulo throw ArithmeticException.
        if (str == null) return "";
        int len = str.length();
        // The loop bound uses the original length, so exactly num - len % num spaces are added:
        // "abc" with num 4 gains one space and reaches length 4.
        for (int i = 0; i < num - len % num && len % num != 0; i++)
            str = new StringBuffer().append(str).append(" ").toString();

        return str;
    }

    /** Join padded lines into one '#'-coded string with the given colour code and split it. */
    public static char[][] buildCharRows(String text[], char colorCode, int num) {
        if (text == null) return null;
        // Starting with "#" and the code gives every character that colour. Each line is padded to
        // a multiple of num, so drawing the result with num columns starts every source line on a
        // new row. {"ab", "c"} with 'G' and num 2 gives "#Gabc ", four characters all coloured
        // 'G'.
        String joined = new StringBuffer().append("#").append(colorCode).toString();
        for (int i = 0; i < text.length; i++)
            joined = new StringBuffer().append(joined).append(padString(text[i], num)).toString();

        return splitCharRows(joined);
    }

    /** Split '#'-coded text into its characters (row 0) and their colour codes (row 1). */
    public static char[][] splitCharRows(String encoded) {
        char[][] text = new char[2][];
        final int len = encoded.length();
        int outLength = len;
        // Each '#' and the code after it take no output slot, so two characters are subtracted per
        // marker: "x#Gyz" has length 5 and gives 3 output characters.
        for (int i = 0; i < len; i++)
            if (encoded.charAt(i) == '#')
                outLength -= 2;

        text[0] = new char[outLength];
        text[1] = new char[outLength];
        int index = 0;
        // Text before the first marker gets code 'A'.
        char colorCode = 'A';

        // A '#' must never be the last character or serve as a colour code. The first reads past
        // the string; the second is still counted as a marker above, so the computed length is too
        // small for the characters written. Tracing "x#Gyz" gives x with 'A', then y and z with
        // 'G'.
        for (int i = 0; i < len; i++)
            if (encoded.charAt(i) == '#') {
                i++;
                colorCode = encoded.charAt(i);
            } else {
                text[0][index] = encoded.charAt(i);
                text[1][index] = colorCode;
                index++;
            }

        return text;
    }

    /**
     * Copies the entries of a followed by those of b into a new array. The strings themselves are
     * shared, and a null array throws NullPointerException.
     */
    public static String[] concatArrays(String[] a, String[] b) {
        String[] c = new String[a.length + b.length];

        for (int i = 0; i < (a.length); i++)
            c[i] = a[i];

        for (int i = a.length; i < (a.length) + (b.length); i++)
            c[i] = b[i - (a.length)];

        return c;
    }

    /**
     * Three-array form of the same copy: a, then b, then nc, each placed at an offset equal to the
     * summed lengths before it.
     */
    public static String[] concatArrays(String[] a, String[] b, String[] nc) {
        String[] c = new String[a.length + b.length + nc.length];

        for (int i = 0; i < (a.length); i++)
            c[i] = a[i];

        for (int i = a.length; i < (a.length) + (b.length); i++)
            c[i] = b[i - (a.length)];

        for (int i = (a.length) + (b.length); i < (a.length) + (b.length) + (nc.length); i++)
            c[i] = nc[i - (a.length) - (b.length)];

        return c;
    }

    /** Make sure one image of a directory is loaded. */
    public static boolean ensureImage(int fid, int idx) {
        // The index is turned into its decimal string because the loaders match images by pak
        // entry name. The result is whatever ensureImagesLoaded returns.
        return ensureImagesLoaded(
                fid,
                new String[]{new StringBuffer().append(idx).append("").toString()}
        );
    }

    /** Make sure the listed images of a directory are loaded. */
    public static boolean ensureImages(int fid, int[] indices) {
        // Same conversion for a list. Duplicates are left for ensureImagesLoaded to remove.
        String[] batch = new String[indices.length];

        for (int i = 0; i < indices.length; i++)
            batch[i] = new StringBuffer().append(indices[i]).append("").toString();

        return ensureImagesLoaded(fid, batch);
    }

    /** Load the listed images of a directory that are not loaded yet. */
    public static boolean ensureImagesLoaded(int fid, String[] names) {
        Vector missing = new Vector();

        // Every name must be a decimal number, or parseInt throws NumberFormatException. The
        // number is used only to probe the bank, while the string itself is what gets loaded. A
        // name whose index lies beyond an existing bank throws from getImage.
        for (int i = 0; i < names.length; i++)
            if (null == getImage(fid, Integer.parseInt(names[i]))) {
                if (!missing.contains(names[i])) //防重複
                    missing.addElement(names[i]);

                // The log line is printed once for each missing occurrence, even for a duplicate
                // that is queued only once.
                System.out.println(new StringBuffer().append("load image >> ").append(dirNames[fid]).append(" : ").append(names[i]).toString());
            }

        // When everything is already in memory, the pak is not opened and the call reports
        // success.
        if (missing.size() < 1) return true;

        String[] indices = new String[missing.size()];

        missing.copyInto(indices);
        missing = null;

        // Only the missing names are passed on, so images already loaded are not read again.
        return loadNamedImages(fid, indices);
    }

    /** Draw the parts of one tile-row frame; each part takes 5 bytes starting at offset 4. */
    private static void drawTileRows(Graphics g, int key, byte[][] info, byte[][] ref,
                                     int px, int py, int frame, boolean flipH) {
        // Bytes 0 to 3 of a frame hold its width and height, which decodeShortPair reads in
        // renderCommand. Parts follow as 5-byte groups: rectangle index, x, y, mirrored x and
        // transform. The frame length minus 4 must be a multiple of 5, or the last group reads
        // past the array.
        final byte[] frameData = info[frame];
        for (int k = 4; k < frameData.length; k += 5) {
            // A horizontal flip takes the part's x from its mirrored-x byte and toggles bit 0 of
            // the transform. That swaps none with mirror, and vertical flip with 180 rotation, so
            // each part is mirrored in place.
            int partX = unsignedByte(frameData[k + (flipH ? 3 : 1)]);
            int partY = unsignedByte(frameData[k + 2]);
            int rectIndex = unsignedByte(frameData[k]);
            // Each rectangle in ref holds source x, y, width and height as unsigned bytes, which
            // limits source areas to 0..255. Parts are drawn top-left anchored at the frame origin
            // plus their offset.
            drawImageRegion(g, key, px + partX, py + partY, unsignedByte(ref[rectIndex][0]), unsignedByte(ref[rectIndex][1]),
                    unsignedByte(ref[rectIndex][2]), unsignedByte(ref[rectIndex][3]),
                    anchorTopLeft, flipH ? frameData[k + 4] ^ 1 : frameData[k + 4]);
        }
    }

    /** Load every image of a directory pak. */
    public static void loadAllImages(int dir) {
        // A pak holds its entries back to back after the header, and entryEnds are running end
        // offsets. Entry i therefore spans from entryEnds[i - 1] (or 0) to entryEnds[i]: with ends
        // {120, 300}, entry 0 has 120 bytes and entry 1 has 180.
        DataInputStream in = openResource(new StringBuffer().append("/images/").append(dirNames[dir]).append(".pak").toString());
        try {
            PakLoader.readHeader(in);
            // A bank is sized once from the largest entry name and reused on later loads of the
            // same directory.
            if (imageBanks[dir] == null) {
                int size = PakLoader.maxIdCount(PakLoader.entryNames);
                imageBanks[dir] = new Image[size];
            }
            for (int i = 0; i < PakLoader.entryNames.length; i++) {
                int start = i == 0 ? 0 : PakLoader.entryEnds[i - 1];
                int length = PakLoader.entryEnds[i] - start;
                byte[] data = new byte[length];
                // Entries are read in file order, so no skipping is needed between them.
                in.readFully(data);
                Image image = Image.createImage(data, 0, length);
                // The slot is the entry name read as a decimal number, so the bank size from
                // PakLoader.maxIdCount has to cover the largest name.
                int slot = Integer.parseInt(PakLoader.entryNames[i]);
                imageBanks[dir][slot] = image;
            }
            in.close();
            return;
        } catch (Exception e) {
            // Any failure is printed and swallowed; entries decoded before it stay in the bank.
            e.printStackTrace();
        }
    }

    /** Load the named images of a directory pak. */
    public static boolean loadNamedImages(int fid, String[] names) {
        DataInputStream in = openResource(new StringBuffer().append("/images/").append(dirNames[fid]).append(".pak").toString());
        if (in == null) {
            return false;
        }
        // Declared outside the try so the catch block can use it.
        int i = 0;
        try {
            PakLoader.readHeader(in);
            if (imageBanks[fid] == null) {
                int size = PakLoader.maxIdCount(PakLoader.entryNames);
                imageBanks[fid] = new Image[size];
            }
            // An empty result means none of the names exist in this pak, so the stream is closed
            // and the call fails.
            int[] entries = PakLoader.findMatchingIndices(PakLoader.entryNames, names);
            if (entries.length == 0) {
                in.close();
                return false;
            }
            // readEnd is where the stream stands after the previous entry, so skip moves forward
            // only by the gap. With ends {100, 250, 400} and entries {0, 2}, entry 0 reads 100
            // bytes, then the stream skips 150 and reads 150. This relative step assumes the
            // entries come in ascending file order.
            int readEnd = 0;
            for (i = 0; i < entries.length; i++) {
                int entry = entries[i];
                int start = entry == 0 ? 0 : PakLoader.entryEnds[entry - 1];
                byte[] data = new byte[PakLoader.entryEnds[entry] - start];
                in.skip(start - readEnd);
                in.readFully(data);
                Image image = Image.createImage(data, 0, data.length);
                int slot = Integer.parseInt(PakLoader.entryNames[entry]);
                imageBanks[fid][slot] = image;
                readEnd = PakLoader.entryEnds[entry];
            }
            in.close();
            return true;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("dirNames[dir]:: ").append(dirNames[fid]).toString());
            System.out.println(new StringBuffer().append("names:: ").append(names[i]).toString());
            e.printStackTrace();
            try { in.close(); } catch (Exception ex) {}
        }
        // A failure part way through is logged and returns false, as a missing pak or no
        // matching entries does.
        return false;
    }

    /** Create an image from a resource path, or null on failure. */
    public static Image loadImage(String path) {
        // Image.createImage(String) loads an image from the classpath. Any exception, including a
        // missing file or undecodable data, becomes null.
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** Drop one loaded image. */
    public static void removeImage(int fid, int idx) {
        // Only the upper bounds are checked. An index past them prints a message and leaves every
        // bank as it was.
        if (fid < imageBanks.length && idx < imageBanks[fid].length) {
            imageBanks[fid][idx] = null;
            return;
        }
        System.out.println("removeImage error!");
    }

    /** Remove an image table from memory. */
    public static void clearBank(int fid) {
        // Dropping the bank lets the next ensureImage or load call allocate it again, sized from
        // the pak.
        imageBanks[fid] = null;
    }

    /** Free every loaded image bank. */
    public static void clearAllBanks() {
        // Also clears the tile-group slots after the directories.
        for (int i = 0; i < imageBanks.length; i++)
            imageBanks[i] = null;
    }

    /** Queue a clip rectangle. */
    public static void setClipRect(int x, int y, int w, int h, int layer) {
        // The clip is stored in world coordinates and converted when drawn. Nothing in the queue
        // resets it except another clip command, so it stays in force for every command drawn
        // after it in depth order.
        enqueueCommand(cmdClip, x, y, 0, 0, w, h, layer, 0, (byte) 0, 0, null);
    }

    /**
     * Strings skip the visibility test and are always queued; the text rides in ringText until
     * drawn.
     */
    public static void queueString(String s, int ox, int oy, byte anchor, int color, int layer) {
        enqueueCommand(cmdString, ox, oy, 0, 0, 0, 0, layer, color, anchor, 0, s);
    }

    public static void queueChars(char[][] text, int ox, int oy, int spaceW, int spaceH, int columns, byte anchor, int layer) {
        // The rows go into the registry and the command keeps only their index in the colour slot,
        // so the arrays must not change before renderAll. Every character is drawn (range 0 to its
        // length). columns is stored as a byte and is divided by at render time, so it must be 1
        // to 127.
        int index = registerCharRows(text);
        enqueueCommand(cmdChars, ox, oy, 0, text[0].length, spaceW, spaceH, layer, index, anchor, columns, null);
    }

    /**
     * col carries alpha in its top byte; a colour with alpha 0 is dropped at render time.
     */
    public static void queuePixels(int ox, int oy, int w, int h, int col, int layer) {
        enqueueCommand(cmdPixels, ox, oy, 0, 0, w, h, layer, col, (byte) 0, 0, null);
    }

    /** Queue an optional outline (skipped when border is -1) around a pixel fill. */
    public static void queueBorderRect(int ox, int oy, int w, int h, int border, int fill, int layer) {
        // drawRect covers w + 1 by h + 1 pixels, so the fill, one pixel in and sized w - 1 by h -
        // 1, lies exactly inside the outline.
        if (border != -1) queueRect(ox, oy, w, h, false, anchorTopLeft, border, layer);

        queuePixels(ox + 1, oy + 1, w - 1, h - 1, fill, layer);
    }

    public static void queueCharsRow(char[][] text, int ox, int oy, int spaceW, int spaceH, int start, int end, int columns, byte anchor, int layer) {
        // start and end pick a slice of the characters. Drawing offsets are measured from start,
        // so the first character drawn lands at the given origin whatever its position in the
        // text.
        enqueueCommand(cmdChars, ox, oy, start, end, spaceW, spaceH, layer, registerCharRows(text), anchor, columns, null);
    }

    public static void queueWhiteChars(char[][] text, int ox, int oy, int spaceW, int spaceH, int start, int end, int columns, byte anchor, int layer) {
        // Same layout as queueCharsRow, but renderCommand ignores the colour codes and uses one
        // fixed colour, the value charColor gives for '2'.
        enqueueCommand(cmdCharsWhite, ox, oy, start, end, spaceW, spaceH, layer, registerCharRows(text), anchor, columns, null);
    }

    public static void queueArc(int x, int y, int w, int h, int startAngle, int arcAngle, boolean filled, byte anchor, int col, int layer) {
        // Commands that fail isOnScreen are never queued. The anchor goes in the flag slot, and at
        // render time any non-zero anchor treats y as the bottom of the arc box.
        if (isOnScreen(x, y, w, h, anchor))
            enqueueCommand(cmdArc, x, y, startAngle, arcAngle, w, h, layer, col, anchor, flagByte(filled), null);
    }

    public static void queueRoundRect(int x, int y, int w, int h, int arcW, int arcH, boolean filled, byte anchor, int col, int layer) {
        // At render time only anchorBottomLeft shifts the box up by its height; any other anchor
        // draws it from its top-left.
        if (isOnScreen(x, y, w, h, anchor))
            enqueueCommand(cmdRoundRect, x, y, arcW, arcH, w, h, layer, col, anchor, flagByte(filled), null);
    }

    /** Queue a number drawn from a digit strip of the given number of frames. */
    public static void queueNumber(int value, int fid, int idx, int ox, int oy, int frames, int spacing, byte anchor, int layer) {
        // The image key is stored in a short slot, so fid * 1000 + idx must stay within 32767. The
        // value goes in the int colour slot, and spacing and frame count go in the size slots.
        enqueueCommand(cmdNumber, ox, oy, fid * 1000 + idx, 0, spacing, frames, layer, value, anchor, 0, null);
    }

    public static void queuePanel(int fid, int idx, int ox, int oy, int w, int h, boolean filled, int layer) {
        // The panel sheet key rides in the colour slot and the filled flag in the style slot;
        // width and height go through the size slots.
        enqueueCommand(cmdPanel, ox, oy, 0, 0, w, h, layer, fid * 1000 + idx, (byte) 0, flagByte(filled), null);
    }

    public static void queueTileRows(int fid, int idx, byte[][] info, byte[][] ref, int ox, int oy, int frame, boolean flipH, byte anchor, int layer) {
        // Both tables are registered for this frame only. The frame number goes in a size slot and
        // the flip, as 1 or 0, in the style slot. The anchor is resolved against the frame size at
        // render time.
        enqueueCommand(cmdTileRows, ox, oy, registerByteRows(info), registerByteRows(ref),
                frame, 0, layer, fid * 1000 + idx, anchor, flipH ? 1 : 0, null);
    }

    private static byte flagByte(boolean filled) {
        // Renderers compare the style slot with 99 to choose fill over outline; -1 simply means
        // outline.
        return filled ? (byte) 99 : (byte) -1;
    }

    /**
     * The end point is stored in the size slots in world coordinates and translated along with the
     * start at render time. Style 0 draws solid, 1 draws dotted, and any other value leaves the
     * current stroke.
     */
    public static void queueLine(int x1, int y1, int x2, int y2, byte anchor, int col, int style, int layer) {
        if (isOnScreen(x1, y1, x2, y2, anchor))
            enqueueCommand(cmdLine, x1, y1, 0, 0, x2, y2, layer, col, anchor, style, null);
    }

    public static void queueRect(int x, int y, int w, int h, boolean filled, byte anchor, int col, int layer) {
        // At render time only anchorBottomLeft takes y as the bottom edge; any other anchor draws
        // from the top-left.
        if (isOnScreen(x, y, w, h, anchor))
            enqueueCommand(cmdRect, x, y, 0, 0, w, h, layer, col, anchor, flagByte(filled), null);
    }

    public static void queueRectOutlined(int ox, int oy, int w, int h, int border, int fill, int layer) {
        // The outline is queued first and the fill second, at the same layer. Equal depths keep
        // queue order, and the w - 1 by h - 1 fill covers exactly the pixels inside the outline.
        queueRect(ox, oy, w, h, false, anchorTopLeft, border, layer);
        queueRect(ox + 1, oy + 1, w - 1, h - 1, true, anchorTopLeft, fill, layer);
    }

    /** Queue one corner image at each corner of a box, turned for each corner. */
    public static void queueImageCorners(int fid, int idx, int ox, int oy, int w, int h, int col, int layer) {
        getImage(fid, idx);
        // Transforms 0 to 3 give the image untouched, mirrored, flipped vertically and turned 180
        // degrees. One top-left corner graphic therefore serves all four corners, each anchored at
        // its own corner of the box.
        queueImage(fid, idx, ox, oy, anchorTopLeft, (byte) 0, layer);

        queueImage(fid, idx, ox + w, oy, anchorTopRight, (byte) 1, layer);
        queueImage(fid, idx, ox, oy + h, anchorBottomLeft, (byte) 2, layer);
        queueImage(fid, idx, ox + w, oy + h, anchorBottomRight, (byte) 3, layer);
    }

    public static void queueFrame(int fid, int idx, int ox, int oy, int w, int h, boolean filled, int col, int layer) {
        // When filled is true, an outline of size w - 1 by h - 1 is queued, which covers exactly w
        // by h pixels. The corner images sit one pixel inside it.
        if (filled) queueRect(ox, oy, w - 1, h - 1, false, anchorTopLeft, col, layer);

        queueImage(fid, idx, ox + 1, oy + 1, anchorTopLeft, (byte) 0, layer);
        queueImage(fid, idx, ox + w - 1, oy + 1, anchorTopRight, (byte) 1, layer);
        queueImage(fid, idx, ox + 1, oy + h - 1, anchorBottomLeft, (byte) 2, layer);
        queueImage(fid, idx, ox + w - 1, oy + h - 1, anchorBottomRight, (byte) 3, layer);
    }

    public static void queueOutlinedString(String s, int ox, int oy, byte anchor, int outlineCol, int col, int layer) {
        // The outline colour is split into its upper and lower 16 bits to fit the two short
        // argument slots. For 0x00FF8000 the slots hold 0x00FF and -32768, and renderCommand
        // rebuilds 0x00FF8000 from them.
        enqueueCommand(cmdOutlinedString, ox, oy, (short) (outlineCol >> 16 & 0xFFFF), (short) (outlineCol & 0xFFFF), 0, 0, layer, col, anchor, 0, s);
    }

    public static void queueImage(int fid, int idx, int ox, int oy, byte anchor, byte transform, int layer) {
        int key = fid * 1000 + idx;
        // The size is read from the loaded image at queue time, so the image must already be in
        // memory or this throws. The whole image is drawn, from source 0, 0.
        int w = getImageByKey(key).getWidth();
        int h = getImageByKey(key).getHeight();
        if (!isOnScreen(ox, oy, w, h, anchor))
            return;
        enqueueCommand(cmdImage, ox, oy, 0, 0, w, h, layer, key, anchor, transform, null);
    }

    public static void queueImageRegion(int fid, int idx, int ox, int oy, int srcX, int srcY,
                                        int w, int h, byte anchor, byte transform, int layer) {
        int key = fid * 1000 + idx;

        // Unlike queueImage, nothing here touches the image, so it only has to be in memory at
        // render time. A missing image is skipped when drawn.
        if (!isOnScreen(ox, oy, w, h, anchor))
            return;
        enqueueCommand(cmdImage, ox, oy, srcX, srcY, w, h, layer, key, anchor, transform, null);
    }

    public static void queueImageBytes(int dir, int idx, int ox, int oy, byte[] rect,
                                       byte anchor, byte transform, int layer) {
        int key = dir * 1000 + idx;
        // Rectangle bytes are read as unsigned, giving source positions and sizes in 0..255.
        int srcX = unsignedByte(rect[0]);
        int srcY = unsignedByte(rect[1]);
        int w = unsignedByte(rect[2]);
        int h = unsignedByte(rect[3]);
        if (!isOnScreen(ox, oy, w, h, anchor))
            return;
        enqueueCommand(cmdImage, ox, oy, srcX, srcY, w, h, layer, key, anchor, transform, null);
    }

    public static void queueImageShorts(int dir, int idx, int ox, int oy, short[] rect, byte anchor, byte transform, int layer) {
        int key = dir * 1000 + idx;
        // These values pass through enqueueCommand's short slots unchanged, since they are shorts
        // already.
        short srcX = rect[0];
        short srcY = rect[1];
        short w = rect[2];
        short h = rect[3];
        if (!isOnScreen(ox, oy, w, h, anchor))
            return;

        enqueueCommand(cmdImage, ox, oy, srcX, srcY, w, h, layer, key, anchor, transform, null);
    }

    public static void queueImageInts(int dir, int idx, int ox, int oy, int[] rect, byte anchor, byte transform, int layer) {
        int key = dir * 1000 + idx;
        // Int rectangle values are cut to short when stored, so they must lie within
        // -32768..32767.
        int srcX = rect[0];
        int srcY = rect[1];
        int w = rect[2];
        int h = rect[3];
        if (!isOnScreen(ox, oy, w, h, anchor))
            return;

        enqueueCommand(cmdImage, ox, oy, srcX, srcY, w, h, layer, key, anchor, transform, null);
    }

    /** Queue one cell of an image split into cols x rows cells. */
    public static void queueImageGrid(int fid, int idx, int ox, int oy, int cols, int rows, int col, int row, byte anchor, byte transform, int layer) {
        int key = fid * 1000 + idx;
        int width = getImageByKey(key).getWidth();
        int height = getImageByKey(key).getHeight();
        // Integer division drops any leftover pixels at the right and bottom. A 120 by 40 image in
        // 4 by 2 cells gives 30 by 20 cells, and cell (2, 1) starts at source 60, 20.
        int cellW = width / cols;
        int cellH = height / rows;
        int srcX = cellW * col;
        int srcY = cellH * row;
        if (!isOnScreen(ox, oy, cellW, cellH, anchor))
            return;

        enqueueCommand(cmdImage, ox, oy, srcX, srcY, cellW, cellH, layer, key, anchor, transform, null);
    }

    /** Vertical offsets that make the digits of a number bob in a wave. */
    static byte[] waveOffsets = {0, -6, -10, -11, -12, -11, -10, -6, 0};

    /** Queue the digits of a number, each lifted by the wave offset for its phase. */
    public static void queueWaveStrip(int value, int fid, int idx, int ox, int oy, int digitW, int digitH, int gap, int phaseStep, int layer, int phase) {
        // A value of 0 or less has no digits by digitCount, so nothing is drawn. Digits are taken
        // from the most significant down, and each is cut from a strip that holds 0 to 9 side by
        // side, digitW apart.
        int rest = value;
        int num = digitCount(rest) - 1;
        int last = digitCount(rest) - 1;
        int offset = 0;
        while (num >= 0) {
            // The k-th digit from the left uses wave index phase - k * phaseStep, clamped to 0..8,
            // so later digits lag behind. For 305 with phaseStep 2 and phase 4 the indices are 4,
            // 2 and 0, lifting the digits by 12, 10 and 0 pixels. anchorBottomLeft makes y the
            // bottom edge.
            queueImageRegion(fid, idx, ox + offset,
                    oy + waveOffsets[Math.min(Math.max(phase - (last - num) * phaseStep, 0), waveOffsets.length - 1)],
                    rest / powerOf(10, num) * digitW, 0, digitW, digitH, anchorBottomLeft, (byte) 0, layer);

            // Removing the drawn digit leaves the rest: 305 becomes 5 after the hundreds and stays
            // 5 after the tens.
            rest %= powerOf(10, num);
            num--;
            offset += digitW + gap;
        }
        phase++;
    }

    /** Draw a clipped image region; transform 1..3 select mirror, mirrored 180 and 180 rotations. */
    public static void drawImageRegion(Graphics g, int key, int x, int y, int srcX, int srcY, int w, int h, byte anchor, int transform) {
        // A missing image is skipped rather than drawn.
        Image image = getImageByKey(key);
        if (image == null) return;
        int trans = 0;
        // Transform values other than 1, 2 and 3 draw the region untransformed.
        switch (transform) {
            case 1:
                trans = 2;
                break;
            case 2:
                trans = 1;
                break;
            case 3:
                trans = 3;
                break;
        }
        // A negative source, or a size that is empty once cut back, skips the draw entirely. A source
        // area running past the image edge is cut back to fit, so drawRegion is never given a region
        // outside the image.
        if (srcX >= 0 && srcY >= 0) {
            // Example: in an image 100 wide, srcX 80 with w 40 draws only 20 columns.
            if (srcX + w > image.getWidth()) w = image.getWidth() - srcX;
            if (srcY + h > image.getHeight()) h = image.getHeight() - srcY;
            if (w > 0 && h > 0)
                g.drawRegion(image, srcX, srcY, w, h, trans, x, y, alignCodes[anchor]);
        }
    }

    /** Draw a string; middle anchors are emulated with bottom anchors shifted by half the font height. */
    public static void drawStringAligned(Graphics g, String s, int x, int y, byte anchor, int col) {
        // MIDP drawString does not accept VCENTER, so middle anchors become bottom anchors moved
        // down by half a font height. With fontHeight 16, y 100 and anchorCenter, the text is
        // drawn with its bottom at 108.
        if (s == null) return;
        switch (anchor) {
            case anchorMidLeft:
                y += GameCanvas.fontHeight / 2;
                anchor = anchorBottomLeft;
                break;
            case anchorCenter:
                y += GameCanvas.fontHeight / 2;
                anchor = anchorBottomCenter;
                break;
            case anchorMidRight:
                y += GameCanvas.fontHeight / 2;
                anchor = anchorBottomRight;
                break;
        }
        g.setColor(col);
        g.drawString(s, x, y, alignCodes[anchor]);
    }

    /** Rough visibility test against a 640x360 view around the camera. */
    public static final boolean isOnScreen(int x, int y, int w, int h, byte anchor) {
        // Only the top-left and bottom-left anchors are tested; every other anchor passes, so
        // those commands are always queued.
        switch (anchor) {
            case anchorTopLeft:
                if (x - MapScene.viewX > -w && x - MapScene.viewX < 640 || y - MapScene.viewY <= -h || y - MapScene.viewY >= 360) {
                    break;
                }
                return false;
            case anchorBottomLeft:
                if (x - MapScene.viewX > -w && x - MapScene.viewX < 640 || y - MapScene.viewY <= 0 || y - MapScene.viewY >= 360 + h) {
                    break;
                }
                return false;
        }
        return true;
    }

    /** Register the command at the ring head for this frame and advance the ring. */
    private static void commitCommand() {
        // ringOrder lists this frame's slots in queue order. The head wraps at capacity, but the
        // count is reset only by renderAll, so at most 1000 commands may be queued between two
        // renderAll calls.
        ringOrder[ringCount++] = (short) ringHead;
        if (++ringHead == ringCapacity) {
            ringHead = 0;
        }
    }

    private static int registerByteRows(byte[][] rows) {
        // The returned index stays valid only until renderAll clears the registry.
        rowRegistry.addElement(rows);
        return rowRegistry.size() - 1;
    }

    private static int registerCharRows(char[][] rows) {
        // Shares the registry with registerByteRows. renderCommand casts each entry back according
        // to the command type, so char and byte tables share one index space.
        rowRegistry.addElement(rows);
        return rowRegistry.size() - 1;
    }

    private static void enqueueCommand(byte type, int x, int y, int argA, int argB, int sizeA, int sizeB, int depth,
                                       int color, byte flag, int style, String text) {
        // All coordinates and sizes are cut to short, and the flag and style to byte. Only the
        // colour slot keeps a full int, which is why image keys, values and some registry indices
        // travel there.
        ringType[ringHead] = type;
        ringWorldX[ringHead] = (short) x;
        ringWorldY[ringHead] = (short) y;
        ringArgA[ringHead] = (short) argA;
        ringArgB[ringHead] = (short) argB;
        ringSizeA[ringHead] = (short) sizeA;
        ringSizeB[ringHead] = (short) sizeB;
        ringDepth[ringHead] = (short) depth;
        ringColor[ringHead] = color;
        ringFlag[ringHead] = flag;
        ringStyle[ringHead] = (byte) style;
        ringText[ringHead] = text;
        commitCommand();
    }

    public static void renderCommand(Graphics g, int i) {
        // Commands hold world coordinates, and subtracting the current view offset gives screen
        // positions. The view must therefore be set before renderAll.
        int screenX = ringWorldX[i] - MapScene.viewX;
        int screenY = ringWorldY[i] - MapScene.viewY;
        switch (ringType[i]) {
            case cmdImage:
                drawImageRegion(g, ringColor[i], screenX, screenY, ringArgA[i], ringArgB[i], ringSizeA[i], ringSizeB[i], ringFlag[i], ringStyle[i]);
                break;
            case cmdArc:
                int arcY = screenY;
                short arcStart = ringArgA[i];
                short arcExt = ringArgB[i];
                short arcW = ringSizeA[i];
                short arcH = ringSizeB[i];

                // Any anchor other than top-left treats y as the bottom edge of the arc box.
                if (ringFlag[i] != 0)
                    arcY = screenY - arcH;

                g.setColor(ringColor[i]);

                if (ringStyle[i] == 99)
                    g.fillArc(screenX, arcY, arcW, arcH, arcStart, arcExt);
                else
                    g.drawArc(screenX, arcY, arcW, arcH, arcStart, arcExt);

                break;
            case cmdRoundRect:
                int roundY = screenY;
                short cornerW = ringArgA[i];
                short cornerH = ringArgB[i];
                short roundW = ringSizeA[i];
                short roundH = ringSizeB[i];

                if (ringFlag[i] == anchorBottomLeft)
                    roundY = screenY - roundH;

                g.setColor(ringColor[i]);

                if (ringStyle[i] == 99)
                    g.fillRoundRect(screenX, roundY, roundW, roundH, cornerW, cornerH);
                else
                    g.drawRoundRect(screenX, roundY, roundW, roundH, cornerW, cornerH);

                break;
            case cmdRect:
                int rectY = screenY;
                short rectW = ringSizeA[i];
                short rectH = ringSizeB[i];
                if (ringFlag[i] == anchorBottomLeft) rectY = screenY - rectH;
                g.setColor(ringColor[i]);

                if (ringStyle[i] == 99)
                    g.fillRect(screenX, rectY, rectW, rectH);
                else
                    g.drawRect(screenX, rectY, rectW, rectH);

                break;
            case cmdLine:
                // The end point is translated the same way as the start.
                int endX = ringSizeA[i] - MapScene.viewX;
                int endY = ringSizeB[i] - MapScene.viewY;

                switch (ringStyle[i]) {
                    case 0:
                        g.setStrokeStyle(Graphics.SOLID);
                        break;
                    case 1:
                        g.setStrokeStyle(Graphics.DOTTED);
                        break;
                }

                g.setColor(ringColor[i]);
                g.drawLine(screenX, screenY, endX, endY);

                // Resetting the stroke keeps a dotted line from carrying over into later commands.
                g.setStrokeStyle(Graphics.SOLID);
                break;
            case cmdString:
                drawStringAligned(g, ringText[i], screenX, screenY, ringFlag[i], ringColor[i]);

                // The reference is dropped after drawing so the ring does not hold strings into
                // later frames.
                ringText[i] = null;

                break;
            case cmdNumber:
                // Arguments come back out of the slots queueNumber filled: value from the colour
                // slot, key from argA, spacing and frame count from the size slots.
                drawNumber(g, ringColor[i], ringArgA[i], screenX, screenY, ringSizeA[i], ringSizeB[i], ringFlag[i]);
                break;
            case cmdPanel:
                drawPanel(g, ringColor[i], screenX, screenY, ringSizeA[i], ringSizeB[i], ringStyle[i] == 99);
                break;
            case cmdOutlinedString:
                int textY = screenY;

                // outline colour is packed into the two argument slots
                int outlineCol = (ringArgA[i] << 16) | (ringArgB[i] & 0xFFFF);
                // Four copies offset by one pixel in each direction form the outline, and the text
                // in its own colour is drawn last, on top.
                drawStringAligned(g, ringText[i], screenX - 1, textY, ringFlag[i], outlineCol);
                drawStringAligned(g, ringText[i], screenX + 1, textY, ringFlag[i], outlineCol);
                drawStringAligned(g, ringText[i], screenX, textY - 1, ringFlag[i], outlineCol);
                drawStringAligned(g, ringText[i], screenX, textY + 1, ringFlag[i], outlineCol);
                drawStringAligned(g, ringText[i], screenX, textY, ringFlag[i], ringColor[i]);

                ringText[i] = null;

                break;
            case cmdPixels:
                // A fully transparent fill draws nothing; MicroEmulator's drawRGB copies the
                // pixels without blending, so it would paint the colour opaque.
                if ((ringColor[i] >>> 24) == 0) {
                    break;
                }
                // one row of the colour, repeated for every line by a scan length of 0
                int rowPixels[] = new int[ringSizeA[i]];
                for (int j = 0; j < rowPixels.length; j++) {
                    rowPixels[j] = ringColor[i];
                }
                // With processAlpha true, drawRGB uses the alpha byte of the colour.
                g.drawRGB(rowPixels, 0, 0, screenX, screenY, ringSizeA[i], ringSizeB[i], true);
                break;
            case cmdClip:
                g.setClip(screenX, screenY, ringSizeA[i], ringSizeB[i]);
                break;
            case cmdChars:
                // The registry index comes from the colour slot, set by queueChars or
                // queueCharsRow.
                char[][] text = (char[][]) rowRegistry.elementAt(ringColor[i]);
                int anchor = alignCodes[ringFlag[i]];

                short spaceW = ringSizeA[i];
                short spaceH = ringSizeB[i];
                short start = ringArgA[i];
                short end = ringArgB[i];
                byte lines = ringStyle[i];
                // Width of one full row: all columns spaceW apart, with the last character counted
                // only by its own width. With 10 characters, 4 columns, spaceW 12 and charWidth
                // 10, this is 4 * 12 - 2 = 46.
                int textWidth = Math.min(text[0].length, lines) * spaceW - (spaceW - GameCanvas.charWidth);
                int startX = screenX;
                // Bit 0 of a Graphics anchor is HCENTER, so centred anchors shift the block left
                // by half its width. Right and vertical anchors are not applied.
                if (testBit(anchor, 1)) startX -= textWidth / 2;
                // Character number cha - start goes to column (cha - start) % lines and row (cha -
                // start) / lines. Each is drawn TOP | LEFT in its cell and coloured by its own
                // code.
                for (int cha = start; cha < end; cha++) {
                    g.setColor(charColor(text[1][cha]));
                    g.drawChar(text[0][cha], startX + (cha - start) % lines * spaceW,
                            screenY + (cha - start) / lines * spaceH, 16 | 4);
                }

                break;
            case cmdCharsWhite:
                char[][] whiteText = (char[][]) rowRegistry.elementAt(ringColor[i]);
                int whiteAnchor = alignCodes[ringFlag[i]];

                short whiteSpaceW = ringSizeA[i];
                short whiteSpaceH = ringSizeB[i];
                short whiteStart = ringArgA[i];
                short whiteEnd = ringArgB[i];
                byte whiteLines = ringStyle[i];

                // Width and centring work as in the coloured case.
                int whiteWidth = Math.min(whiteText[0].length, whiteLines) * whiteSpaceW - (whiteSpaceW - GameCanvas.charWidth);
                int whiteX = screenX;
                if (testBit(whiteAnchor, 1)) whiteX -= whiteWidth / 2;
                for (int cha = whiteStart; cha < whiteEnd; cha++) {
                    // Every character gets the one fixed colour; the code row is ignored.
                    g.setColor(16777215);
                    g.drawChar(whiteText[0][cha], whiteX + (cha - whiteStart) % whiteLines * whiteSpaceW,
                            screenY + (cha - whiteStart) / whiteLines * whiteSpaceH, 16 | 4);
                }
                break;
            case cmdTileRows:
                byte[][] info = (byte[][]) rowRegistry.elementAt(ringArgA[i]);
                byte[][] ref = (byte[][]) rowRegistry.elementAt(ringArgB[i]);
                short frame = ringSizeA[i];
                boolean flipH = (ringStyle[i] == 1);
                short[] size;
                // The first four bytes of the frame give its width and height, used here only to
                // resolve the anchor.
                size = decodeShortPair(info[frame]);
                short shiftX = 0;
                int shiftY = 0;

                switch (ringFlag[i]) {
                    case anchorMidLeft: // y refers to the middle
                    case anchorMidRight:
                        shiftY = size[1] / 2;
                        break;
                    case anchorBottomLeft:
                    case anchorBottomRight:
                        shiftY = size[1];
                        break;
                }

                // Example: a 40 by 30 frame anchored bottom-right at 100, 200 is drawn from 60,
                // 170. Centre-column anchors get no horizontal shift, and top anchors no vertical
                // one.
                switch (ringFlag[i]) {
                    case anchorTopRight:
                    case anchorMidRight:
                    case anchorBottomRight:
                        shiftX = size[0];
                        break;
                }

                drawTileRows(g, ringColor[i], info, ref, screenX - shiftX, screenY - shiftY, frame, flipH);
                break;
        }
    }

    private static boolean testBit(int bits, int m) {
        // Only the single-bit masks 1 to 0x20 are recognised, each testing its own bit; any other
        // m returns false. testBit(5, 4) checks bit 2 of binary 101 and returns true.
        switch (m) {
            case 1:
                return (bits & 1) == 1;
            case 2:
                return (bits >> 1 & 1) == 1;
            case 4:
                return (bits >> 2 & 1) == 1;
            case 8:
                return (bits >> 3 & 1) == 1;
            case 0x10:
                return (bits >> 4 & 1) == 1;
            case 0x20:
                return (bits >> 5 & 1) == 1;
            default:
                return false;
        }
    }

    /** Read two big-endian unsigned 16-bit values (width, height). */
    private static short[] decodeShortPair(byte[] bytes) {
        short[] pair = new short[2];
        // Each value is cut to short, so one above 32767 comes back negative.
        pair[0] = (short) (unsignedByte(bytes[0]) << 8 | unsignedByte(bytes[1]));
        pair[1] = (short) (unsignedByte(bytes[2]) << 8 | unsignedByte(bytes[3]));
        return pair;
    }

    /**
     * Scale an integer by a ratio in percent using truncating integer math.
     */
    public static int percentOf(int val, int pct) {
        // Example: 37 at 50 percent gives 18. The product is formed first, so large values can
        // overflow int.
        return val * pct / 100;
    }

    /**
     * Flatten a 2D table position into a single array index.
     */
    public static int linearIndex(int col, int row, int width) {
        // Example: column 3, row 2 in a table 10 wide is index 23.
        return row * width + col;
    }

    /**
     * Clamp a value to the inclusive 0..100 range.
     */
    public static byte clampPercent(int value) {
        // 150 becomes 100 and -5 becomes 0, so the result always fits a byte.
        return (byte) Math.max(0, Math.min(value, 100));
    }

    /**
     * @return how many digits are in a positive base-10 integer, 0 for zero or less.
     */
    public static int digitCount(int num) {
        // Example: 305 divides down three times, giving 3.
        int count = 0;

        while (num > 0) {
            num /= 10;
            count++;
        }
        return count;
    }

    /**
     * Draw a number with a strip of digit frames.
     */
    private static void drawNumber(Graphics g, int value, int key, int x, int y, int lineSpace, int frames, byte anchor) {
        // digits is filled from the least significant digit up. The do-while gives 0 a single
        // digit, and ten slots hold any int. A negative value yields one negative digit whose
        // source x is negative, so drawImageRegion draws nothing.
        int count = 0;
        int[] digits = new int[10];
        do {
            digits[count] = value % 10;
            value /= 10;
            count++;
        } while (value > 0);
        // The strip is split into frames equal columns, one per digit: 100 pixels with 10 frames
        // gives 10-pixel digits.
        int digitW = getImageByKey(key).getWidth() / frames;
        int height = getImageByKey(key).getHeight();
        switch (anchor) {
            case anchorTopLeft:
            case anchorMidLeft:
            case anchorBottomLeft: // x refers to the left edge
                // Left anchors draw from the most significant digit rightwards.
                for (int i = count - 1; i >= 0; i--) {
                    drawImageRegion(g, key, x, y, digits[i] * digitW, 0, digitW, height, anchor, 0);
                    x += lineSpace + digitW;
                }
                break;
            case anchorTopCenter:
            case anchorCenter:
            case anchorBottomCenter: // x refers to the centre
                // Each digit is itself drawn with the centre anchor, so the first is moved left by
                // half the total step span. Three digits 10 wide with spacing 2 put their centres
                // at x - 12, x and x + 12.
                int cx = x - (digitW + lineSpace) * (count - 1) / 2;
                for (int i = count - 1; i >= 0; i--) {
                    drawImageRegion(g, key, cx, y, digits[i] * digitW, 0, digitW, height, anchor, 0);
                    cx += lineSpace + digitW;
                }
                break;
            case anchorTopRight:
            case anchorMidRight:
            case anchorBottomRight: // x refers to the right edge
                // Right anchors start with the least significant digit at x and step leftwards.
                for (int i = 0; i <= count - 1; i++) {
                    drawImageRegion(g, key, x, y, digits[i] * digitW, 0, digitW, height, anchor, 0);
                    x -= (lineSpace + digitW);
                }
                break;
        }
    }

    /**
     * Read one pixel value from an image.
     */
    public static int getPixel(Image src, int x, int y) {
        int[] rgb = new int[1];
        // getRGB returns the pixel as ARGB, alpha included.
        src.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** Draw a panel from a sheet of square tiles: corner, top edge, side edge. */
    private static void drawPanel(Graphics g, int key, int x, int y, int w, int h, boolean filled) {
        // The fill sits 3 pixels inside each edge, under the border tiles.
        int panelSpace = 3;

        Image sheet = getImageByKey(key);

        if (filled) {
            // The fill colour is the pixel at 0, 0 of the sheet.
            g.setColor(getPixel(sheet, 0, 0));
            g.fillRect(x + panelSpace, y + panelSpace, w - panelSpace * 2, h - panelSpace * 2);
        }

        // The sheet holds three square tiles as wide as it is high, side by side: the corner at x
        // 0, the top edge at tile, and the side edge at 2 * tile.
        int tile = sheet.getHeight();

        // Counts the edge tiles between the corners: a 100-pixel width with 16-pixel tiles gives
        // (100 - 16 - 1) / 16 = 5 tiles along the top and bottom.
        int cols = (w - tile - 1) / tile;
        int rows = (h - tile - 1) / tile;
        for (int i = 0; i < cols; i++) {
            // Bottom edges reuse the top tile flipped vertically (code 2), and right edges reuse
            // the side tile mirrored (code 1).
            drawImageRegion(g, key, x + tile + i * tile, y, tile, 0, tile, tile, anchorTopLeft, 0);
            drawImageRegion(g, key, x + tile + i * tile, y + h - tile, tile, 0, tile, tile, anchorTopLeft, 2);
        }
        for (int i = 0; i < rows; i++) {
            drawImageRegion(g, key, x, y + tile + i * tile, tile * 2, 0, tile, tile, anchorTopLeft, 0);
            drawImageRegion(g, key, x + w - tile, y + tile + i * tile, tile * 2, 0, tile, tile, anchorTopLeft, 1);
        }
        // The corner tile is drawn as is at the bottom right and turned for the other corners: 180
        // degrees at top-left, vertical flip at top-right, mirror at bottom-left.
        drawImageRegion(g, key, x, y, 0, 0, tile, tile, anchorTopLeft, 3);
        drawImageRegion(g, key, x + w - tile, y, 0, 0, tile, tile, anchorTopLeft, 2);
        drawImageRegion(g, key, x, y + h - tile, 0, 0, tile, tile, anchorTopLeft, 1);
        drawImageRegion(g, key, x + w - tile, y + h - tile, 0, 0, tile, tile, anchorTopLeft, 0);
    }

    public static boolean hasBit(short map, byte nth) {
        // Example: map 6 has bit 1 set, so nth 1 gives true and nth 0 gives false.
        return (map >> (nth) & 1) == 1;
    }

    /** Load the tile images named in each group into the bank slots after the directories. */
    static void loadTileImages(String[][] names) {
        // Each stage sets GameEngine.loadStep, so the last step reached is on record.
        GameEngine.loadStep = 41;
        Vector uniqueNames = new Vector();
        for (int i = 0; i < names.length; i++) {
            int count = names[i].length;
            // Group i gets its own bank after the directory banks, with one slot per listed name
            // in list order.
            imageBanks[dirCount + i] = new Image[count];
            for (int j = 0; j < count; j++) {
                String name = names[i][j];
                if (!uniqueNames.contains(name)) //防重複
                    uniqueNames.addElement(name);
            }
        }
        GameEngine.loadStep = 42;
        String[] loadedNames = new String[uniqueNames.size()];
        uniqueNames.copyInto(loadedNames);
        uniqueNames = null;
        DataInputStream in = null;

        try {
            GameEngine.loadStep = 43;
            in = openResource("/images/tile.pak");
            GameEngine.loadStep = 44;
            GameEngine.loadStep = 45;
            PakLoader.readHeader(in);
            GameEngine.loadStep = 46;
            // PakLoader.loadTileIndices chooses which entries to decode. Each is located through
            // entryEnds as in loadNamedImages, with the same forward-only skip, so the indices
            // must come in ascending order.
            short[] tileEntries = PakLoader.loadTileIndices();
            GameEngine.loadStep = 47;
            int lastEnd = 0;
            for (int i = 0; i < tileEntries.length; i++) {
                short entry = tileEntries[i];
                int start = entry == 0 ? 0 : PakLoader.entryEnds[entry - 1];
                byte[] data = new byte[PakLoader.entryEnds[entry] - start];
                in.skip(start - lastEnd);
                in.readFully(data);
                Image img = Image.createImage(data, 0, data.length);
                // The image is placed, by its entry name, into every group that lists it.
                assignTileImage(names, PakLoader.entryNames[tileEntries[i]], img);
                lastEnd = PakLoader.entryEnds[entry];
            }
            GameEngine.loadStep = 48;
            in.close();
            in = null;
            loadedNames = null;
        } catch (Exception e) {
            // Failures are printed; images placed before the failure stay.
            e.printStackTrace();
        }
    }

    private static void assignTileImage(String[][] names, String name, Image image) {
        // The break ends the scan of one group only. A name listed in several groups therefore
        // fills a slot in each, but only its first position within a group.
        for (int i = 0; i < names.length; i++)
            for (int j = 0; j < names[i].length; j++)
                if (name.equals(names[i][j])) {
                    imageBanks[dirCount + i][j] = image;
                    break;
                }
    }

    public static int unsignedByte(byte value) {
        // Example: -1 becomes 255; the result equals value & 0xFF.
        int c = value;
        if (value < 0) c += 256;
        return c;
    }

    public static boolean rollPercent(int chance) {
        // There are 100 possible rolls, 0..99. Chance 30 succeeds on 30 of them, chance 0 or less
        // never does, and 100 or more always does.
        if (randomBetween(0, 99) < chance) return true;
        return false;
    }

    /** Newton iteration for the square root of value * 10000, started at value * 10000. */
    public static final long sqrtScaled(long value) {
        // Zero and negative input return 0. value * 10000 overflows a long once value passes about
        // 9.2 * 10^14. Example: value 2 returns 141.
        if (value > 0) {
            long scaled = value * 10000;
            long estimate = scaled;
            while (true) {
                // Integer Newton steps for sqrt(value * 10000), which is sqrt(value) times 100.
                // The loop stops once a step no longer decreases the estimate. Starting at or
                // above the root, each step comes down towards it; value 4 gives
                // 200.
                long next = (scaled / estimate + estimate) / 2;
                if (next < estimate) estimate
                        = next;
                else return estimate;
            }
        }
        return 0;
    }

    static int powerOf(int a, int b) { // a的b次方
        // A b of 0 or less returns 1, and results wrap on int overflow. powerOf(10, 3) is 1000.
        int p = 1;

        for (int i = 0; i < b; i++)
            p *= a;

        return p;
    }

    /**
     * Overlap test for boxes whose y is the bottom edge.
     */
    public static boolean rectIntersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Tops are found by subtracting the heights. Strict comparisons mean boxes that only share
        // an edge do not count: a box at x 0 with width 10 and one at x 10 do not intersect.
        int top1 = y1 - h1;
        int top2 = y2 - h2;
        return (x1 < (x2 + w2) && x2 < (x1 + w1) && top1 < (top2 + h2) && top2 < (top1 + h1));
    }

    /**
     * Overlap test that also counts boxes touching along an edge.
     */
    public static boolean rectTouches(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Each clause is strict on one axis and inclusive on the other. Boxes that share an edge
        // with some overlap along it count, while boxes meeting only at a corner do not. Here the
        // y ranges run from y to y + h.
        return (x1 < x2 + w2 && x2 < x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1)
                || (y1 < y2 + h2 && y2 < y1 + h1 && x1 <= x2 + w2 && x2 <= x1 + w1);
    }

    /** Read a packed motion field; modes 3..6 are signed 10-bit values from bytes 2..6. */
    static int readMotionValue(byte[] frame, int mode) {
        int field, signed;

        switch (mode) {
            case 0:
                // Mode 0 reads byte 0 as unsigned, 0..255.
                return unsignedByte(frame[0]);

            case 1:
                // Mode 1 is the low 2 bits of byte 1 and mode 2 the upper 6 bits; the mask removes
                // sign extension.
                return frame[1] & 3;

            case 2:
                return (frame[1] >> 2) & 0x3F;

            case 3:
            case 4:
            case 5:
            case 6:
                // Bytes 2..6 form a 40-bit big-endian number holding four 10-bit fields, the first
                // in the top bits. Modes 3 to 6 shift by 30, 20, 10 and 0 to pick one.
                field = (int) (((long) unsignedByte(frame[2]) << 32 | (long) unsignedByte(frame[3]) << 24 | (long) unsignedByte(frame[4]) << 16
                        | (long) unsignedByte(frame[5]) << 8 | unsignedByte(frame[6])) >> (30 - (mode - 3) * 10) & 0x3FFL);
                // Fields are sign and magnitude, not two's complement: bit 9 is the sign and bits
                // 0..8 the size. So 0x205 gives -5 and 0x005 gives 5.
                signed = (field & 0x00000200) == 0 ? (field & 0x000001FF) : -(field & 0x000001FF);

                return signed;
        }

        System.out.println("getMotionValue error!");

        // After the message, Integer.MAX_VALUE marks an unknown mode.
        return Integer.MAX_VALUE;
    }

    /**
     * Random integer in the inclusive range 0..range.
     */
    public static int randomUpTo(int range) {
        // Example: range 5 yields 0..5; range -1 makes the modulo divide by zero.
        return Math.abs(rng.nextInt()) % (range + 1);
    }

    /**
     * Random integer between low and high inclusive.
     */
    public static int randomBetween(int a, int b) {
        // Reversed bounds are swapped, so (3, 1) gives 1..3 just as (1, 3) does.
        if (a == b) return a;
        if (a > b) {
            int temp = a;
            a = b;
            b = temp;
        }
        return (Math.abs(rng.nextInt()) % (b - a + 1)) + a;
    }

    /** Draw all queued commands in depth order, then clear the queue. */
    static void renderAll(Graphics g) {
        // Commands are bucketed and sorted before any drawing, so the depth given when queueing
        // decides what ends up on top, not the call order. Tiers are drawn lowest first, and equal
        // depths keep call order.
        bucketByDepth();
        for (int i = 0; i < depthBuckets.length; i++)
            for (int j = 0; j < bucketCounts[i]; j++) {
                renderCommand(g, depthBuckets[i][j]);
            }

        // Clearing the counts, the ring count and the registry readies the queue for the next
        // frame. ringHead keeps going and wraps on its own.
        for (int i = 0; i < bucketCounts.length; i++) {
            bucketCounts[i] = 0;
        }
        ringCount = 0;

        rowRegistry.removeAllElements();
    }

    /** Put each queued command into the highest tier whose threshold its depth reaches, then sort each tier. */
    private static void bucketByDepth() {
        for (int i = 0; i < ringCount; i++) {
            // The search runs from the highest tier down and takes the first threshold the depth
            // reaches. Depth 2500 is below every threshold from 20000 down to 3000, so it lands in
            // tier 2 (threshold 2000). A negative depth matches no tier, so that command is never
            // drawn.
            int tier = depthThresholds.length - 1;
            while (tier >= 0) {
                if (ringDepth[ringOrder[i]] < depthThresholds[tier]) {
                    tier--;
                    continue;
                }
                depthBuckets[tier][bucketCounts[tier]] = ringOrder[i];
                bucketCounts[tier]++;
                // The bucket grows by 100 as soon as its last slot fills, so the next insert
                // always has room.
                if (bucketCounts[tier] >= depthBuckets[tier].length) {
                    short[] grown = new short[depthBuckets[tier].length + 100];
                    System.arraycopy(depthBuckets[tier], 0, grown, 0, depthBuckets[tier].length);
                    depthBuckets[tier] = grown;
                }
                break;
            }
        }
        for (int i = 0; i < depthBuckets.length; i++) {
            sortByDepth(depthBuckets[i], bucketCounts[i]);
        }
    }

    /** Keep a number label of the given char width inside start..start + range. */
    public static int clampNumberPosition(int value, int pos, int charWidth, int start, int range) {
        // half is the label's character count halved, rounded up and times charWidth. 123 with
        // charWidth 8 gives 2 * 8 = 16, so with start 0 and range 100 the position is held within
        // 16..84. A minus sign counts as a character.
        int half = (new StringBuffer().append(value).append("").toString().length() + 1) / 2 * charWidth;
        return Math.min(Math.max(start + half, pos), start + range - half);
    }

    /** Insertion sort of command indices by depth. */
    private static void sortByDepth(short[] order, int count) {
        for (int i = 1; i < count; i++) {
            // Strict less-than keeps commands of equal depth in queue order, so the sort is
            // stable.
            if (ringDepth[order[i]] < ringDepth[order[i - 1]]) {
                short current = order[i];
                int j = i - 1;
                do {
                    order[j + 1] = order[j];
                } while (--j >= 0 && ringDepth[current] < ringDepth[order[j]]);
                order[j + 1] = current;
            }
        }
    }

    /** Drop the named images of a directory. */
    public static void removeImages(int dir, String[] names) {
        // A null or empty list does nothing.
        if (names != null && names.length >= 1) {
            for (int i = 0; i < names.length; i++) {
                int slot = Integer.parseInt(names[i]);
                // A directory past the bank array, or one with no bank, ends the whole call and
                // leaves later names untouched.
                if (dir >= imageBanks.length) {
                    System.out.println(new StringBuffer().append("removeImage exception! OutOfBounds: ").append(dir)
                            .toString());
                    return;
                }
                if (imageBanks[dir] == null) {
                    return;
                }
                if (slot >= imageBanks[dir].length) {
                    System.out.println(new StringBuffer().append("removeImage exception! OutOfBounds: ").append(dir)
                            .append(", ").append(slot).toString());
                }
                imageBanks[dir][slot] = null;
            }
        }
    }

    public static void setTransition(int step, boolean forward) {
        // The step is cut to a byte, so step counts above 127 do not fit.
        transitionStep = (byte) step;
        transitionForward = forward;
    }

    public static void setTransitionHold(boolean hold) {
        transitionHold = hold;
        // Releasing the hold also rewinds the step to 0.
        if (!transitionHold) {
            transitionStep = 0;
        }
    }

    /** Queue one step of a growing or shrinking box; returns true when the animation is done. */
    public static boolean animateBox(int x, int y, int w, int h, int border, int fill, int steps, byte anchor, int layer) {
        // On a state change with box animation enabled, key state is cleared and KeyInput.delay is
        // set to 20. Unless held, the step restarts at 0 going forward or at steps going backward.
        if (GameCanvas.stateChanged && Options.animateBoxes) {
            KeyInput.delay = 20;
            KeyInput.pressedKey = 0;
            KeyInput.heldKey = 0;
            if (!transitionHold) {
                transitionStep = transitionForward ? (byte) 0 : (byte) steps;
            }
        }
        // Size scales with the step: width 200 over 10 steps at step 3 gives 60. A steps value of
        // 0 makes this division throw.
        int curW = transitionStep * w / steps;
        int curH = transitionStep * h / steps;
        // The anchor here is a small mode, not an anchor code: 0 centres on both axes, 1 only
        // horizontally, 2 only vertically, and any other value grows from the top-left. With width
        // 200 and current width 60, modes 0 and 1 add 70 to x.
        switch (anchor) {
            case 0:
                x += (w - curW) / 2;
                y += (h - curH) / 2;
                break;
            case 1:
                x += (w - curW) / 2;
                break;
            case 2:
                y += (h - curH) / 2;
                break;
        }
        // Fill first, then outline, at the same layer, so the outline ends up on top.
        queueRect(x, y, curW, curH, true, anchorTopLeft, fill, layer);
        queueRect(x, y, curW, curH, false, anchorTopLeft, border, layer);
        // true comes back only once the step has reached its end. Later calls keep drawing the
        // final size and keep returning true.
        if (transitionForward) {
            if (transitionStep < steps) {
                transitionStep++;
                return false;
            }
        } else if (transitionStep > 0) {
            transitionStep--;
            return false;
        }
        return true;
    }

    /** Queue one step of a panel opening vertically; returns true when the animation is done. */
    public static boolean animatePanel(int fid, int idx, int x, int y, int w, int h, int fillCol, int borderCol, int steps, int layer) {
        // A state change clears key input and restarts at step 0. Unlike animateBox, there is no
        // hold and no reverse direction.
        if (GameCanvas.stateChanged) {
            KeyInput.delay = 20;
            KeyInput.pressedKey = 0;
            KeyInput.heldKey = 0;
            panelStep = 0;
        }
        // Height never falls below twice the frame image's height, so the corner images always
        // fit. With image height 8, h 100 and 5 steps, step 0 gives 16 and step 3 gives 60.
        int curH = Math.max(getImage(fid, idx).getHeight() * 2, panelStep * h / steps);
        // The strip is centred vertically in the full height, while the width stays w throughout.
        queuePixels(x, y + (h - curH) / 2, w, curH, fillCol, layer);
        queueFrame(fid, idx, x, y + (h - curH) / 2, w, curH, true, borderCol, layer);
        if (panelStep < steps) {
            panelStep++;
            return false;
        }
        return true;
    }

    /** Split every line longer than maxLen into several lines. */
    public static String[] wrapLines(String[] lines, int maxLen) {
        Vector vector = new Vector();
        for (int i = 0; i < lines.length; i++) {
            // Lines longer than maxLen are replaced by the pieces from GameCanvas.splitString and
            // the others are kept, in their original order.
            if (lines[i].length() > maxLen) {
                String[] parts = GameCanvas.splitString(lines[i], maxLen);
                for (int j = 0; j < parts.length; j++) {
                    vector.addElement(parts[j]);
                }
            } else {
                vector.addElement(lines[i]);
            }
        }
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    /** Whether a point lies strictly inside a {x, y, w, h} rectangle. */
    public static boolean containsPoint(int[] rect, int x, int y) {
        if (rect == null) {
            return false;
        }
        // Edges count as outside: with {10, 10, 20, 20}, (10, 15) is outside and (11, 15) inside.
        if (x > rect[0] && x < rect[0] + rect[2] && y > rect[1] && y < rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    /** Index of the grid cell under a point inside a {x, y, w, h} rectangle. */
    public static int cellIndexAt(int[] rect, int x, int y, int cellW, int cellH) {
        // A partial last column still counts, so the row stride rounds up: width 100 with 30-wide
        // cells gives 4 columns. A point 65 right and 25 down, with 20-high cells, is row 1,
        // column 2, index 6. The point is not checked against the rectangle.
        int cols = rect[2] / cellW;
        int extra = rect[2] % cellW == 0 ? 0 : 1;
        return (y - rect[1]) / cellH * (cols + extra) + (x - rect[0]) / cellW;
    }

    /** Graphics anchors indexed by the anchor codes below. */
    private static final int[] alignCodes
            = new int[]{Graphics.LEFT | Graphics.TOP, Graphics.LEFT | Graphics.VCENTER, Graphics.LEFT | Graphics.BOTTOM,
            Graphics.HCENTER | Graphics.TOP, Graphics.HCENTER | Graphics.VCENTER, Graphics.HCENTER | Graphics.BOTTOM,
            Graphics.RIGHT | Graphics.TOP, Graphics.RIGHT | Graphics.VCENTER, Graphics.RIGHT | Graphics.BOTTOM};

    /**
     * Layers 0 to 3 all fall below the 1000 threshold, so they share tier 0 and are ordered by
     * their value inside it.
     */
    public static final byte layerBack = 0;
    public static final byte layerMid = 1;
    public static final byte layerFront = 2;
    public static final byte layerOverlay = 3;
    public static final byte sideLeft = 0;
    public static final byte sideCenter = 1;
    public static final byte sideRight = 2;
    /**
     * Command types as renderCommand's switch tests them; cmdClip is 99.
     */
    public static final byte cmdRoundRect = 0;
    public static final byte cmdRect = 1;
    public static final byte cmdArc = 2;
    public static final byte cmdLine = 3;
    public static final byte cmdString = 4;
    public static final byte cmdImage = 5;
    public static final byte cmdNumber = 6;
    public static final byte cmdPanel = 7;
    public static final byte cmdTileRows = 8;
    public static final byte cmdOutlinedString = 9;
    public static final byte cmdChars = 10;
    public static final byte cmdPixels = 11;
    public static final byte cmdCharsWhite = 12;
    public static final byte cmdClip = 99;
    /**
     * Sizes every ring array; slots are reused after ringHead wraps.
     */
    private static final int ringCapacity = 1000;

    /**
     * Next free slot; it wraps but is never reset.
     */
    private static int ringHead = 0;
    /**
     * Commands queued since the last renderAll, which is also the number of valid ringOrder
     * entries.
     */
    static short ringCount = 0;
    static short[] ringOrder = new short[ringCapacity];
    private static short[] ringArgA = new short[ringCapacity];
    private static short[] ringArgB = new short[ringCapacity];
    private static short[] ringSizeA = new short[ringCapacity];
    private static short[] ringSizeB = new short[ringCapacity];
    private static short[] ringWorldX = new short[ringCapacity];
    private static short[] ringWorldY = new short[ringCapacity];
    /**
     * Depth of each slot, read by bucketByDepth and sortByDepth.
     */
    static short[] ringDepth = new short[ringCapacity];
    private static int[] ringColor = new int[ringCapacity];
    private static byte[] ringFlag = new byte[ringCapacity];
    private static byte[] ringStyle = new byte[ringCapacity];
    private static String[] ringText = new String[ringCapacity];
    private static byte[] ringType = new byte[ringCapacity];
    /**
     * Row tables referenced by queued commands; cleared after each frame.
     */
    private static Vector rowRegistry = new Vector();
    public static final byte tierMax = 99;
    public static final byte tier15 = 15;
    public static final byte tier14 = 14;
    public static final byte tier13 = 13;
    public static final byte tier12 = 12;
    public static final byte tier11 = 11;
    public static final byte tier10 = 10;
    public static final byte tier9 = 9;
    public static final byte tier8 = 8;
    public static final byte tier7 = 7;
    public static final byte tier6 = 6;
    public static final byte tier5 = 5;
    public static final byte tier4 = 4;
    public static final byte tier3 = 3;
    public static final byte tier2 = 2;
    public static final byte tier1 = 1;
    public static final byte tier0 = 0;
    public static final byte phase0 = 0;
    public static final byte phase1 = 1;
    public static final byte phase2 = 2;
    public static final byte phase3 = 3;
    public static final byte phase4 = 4;
    public static final byte phase5 = 5;
    public static final byte phase6 = 6;
    /**
     * Shared generator behind randomUpTo, randomBetween and rollPercent.
     */
    static Random rng = new Random();

    /**
     * Extra image bank slots after the directories.
     */
    private static final int reserveCount = 5;
    /**
     * Anchor codes; indices into alignCodes.
     */
    public static final byte anchorTopLeft = 0;
    public static final byte anchorMidLeft = 1;
    public static final byte anchorBottomLeft = 2;
    public static final byte anchorTopCenter = 3;
    public static final byte anchorCenter = 4;
    public static final byte anchorBottomCenter = 5;
    public static final byte anchorTopRight = 6;
    public static final byte anchorMidRight = 7;
    public static final byte anchorBottomRight = 8;
    /**
     * Lowest depth of each draw tier.
     */
    static short[] depthThresholds
            = new short[]{0, 1000, 2000, 3000, 6500, 10500, 11000, 12000, 20000};
    /**
     * Per-tier lists of ring slots, each starting with 100 entries and growing in steps of 100.
     */
    static short[][] depthBuckets
            = new short[depthThresholds.length][100];
    /**
     * Used entries per bucket, reset after each renderAll.
     */
    static short[] bucketCounts = new short[depthThresholds.length];
    /**
     * Current box animation step, also set by setTransition.
     */
    static byte transitionStep = 0;
    static boolean transitionForward = true;
    private static boolean transitionHold = false;
    /**
     * animatePanel's step, reset on each state change.
     */
    static int panelStep = 0;
}
