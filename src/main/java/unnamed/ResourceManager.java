/*
 * Loads and serves the game's binary resources, localized texts, saved records and rectangle
 * helpers, all through static state. loadResources reads the index file /res/res.bin and either
 * decodes each entry into the resources slots at once or only records its flags, so that
 * getResource can load it later from /res/r<i>.bin. Typed getters cast those slots, and getPixel
 * reads grid data row by row using the stored width. loadLanguage fills the text arrays from
 * /res/text.lng, and formatText fills placeholders into them. Record stores are cached per index
 * and tracked by loaded and dirty bitmasks, so setRecordStoreNames must run before any record call
 * and loadResources before any resource getter.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import tinbrain.Midlet;

public final class ResourceManager {
    /**
     * Pixel width per resource slot; for grid resources of types 2, 3, 4 and 9 it is the row
     * length that getPixel uses, and it stays 0 for type 7.
     */
    private static int[] imageWidths;
    private static int[] imageHeights;
    // Low 6 bits: resource type; 0x40: image kept as encoded bytes; 0x80: stored in its own file
    private static byte[] resourceFlags;
    /**
     * Holds an Image, byte[], short[] or int[] per slot depending on its type, or null when not
     * yet loaded or when released.
     */
    private static Object[] resources;
    /**
     * Resource count plus 24 spare slots, sizing every per-resource array.
     */
    private static int resourceCapacity;
    private static int resourceCount;
    /**
     * Counts entries read so far by loadResources; after a failure it shows how many succeeded.
     */
    private static int resourceIndex;

    public static String currentLanguage;
    public static int languageIndex;
    /**
     * Texts of the current language; slots may be overwritten by setText and formatText.
     */
    private static String[] texts;
    /**
     * Unchanged copy of the first 29 texts, kept so that formatText always starts from the
     * template with its placeholders.
     */
    private static String[] activeTexts;
    /**
     * Texts added at run time by addString, sized by initStringTable.
     */
    private static String[] stringTable;
    private static int stringCount;
    /**
     * Shortened copies made by fitText, 24 slots, created on first use.
     */
    private static String[] fittedTexts;

    // 0: ok, 1: not found or empty, 2: store full, 3: other failure
    private static int recordError;
    /**
     * Store names per record index; each index also owns one bit in loadedMask and dirtyMask, so
     * indices must stay below 32 (Java masks the shift count, so 32 would share bit 0).
     */
    private static String[] recordStoreNames;
    /**
     * Cached record bytes per index, valid only while the matching loadedMask bit is set.
     */
    private static byte[][] recordCache;
    /**
     * Bit i set once record i has been read from its store or set by setRecord.
     */
    private static int loadedMask;
    /**
     * Bit i set when the cached record i differs from what was last written; flushRecord writes
     * only loaded and dirty records.
     */
    private static int dirtyMask;

    /**
     * Shared by the box form of intersectRect, so its contents are overwritten on every call.
     */
    private static final int[] scratchRect = new int[4];
    public static final int[] tileIndexA = {31, 32, 35, 36, 37, 38, 39, 40, -1, -1, -1, 42, 43, 44};
    public static final int[] tileIndexB = {45, 31, 46, 47, 48, 49, 50, 51, 52, -1, -1, -1, 54, 55, 56};

    public static int getResourceCount() {
        return resourceCount;
    }

    public static int getResourceIndex() {
        return resourceIndex;
    }

    /**
     * Returns null before any language is loaded and for index -1.
     */
    public static final String getText(int i) {
        if (texts == null) return null;
        if (i == -1) return null;
        // A negative index other than -1 is taken as an unsigned byte, for example -56 & 0xFF
        // gives 200.
        if (i < 0) i &= 0xFF;
        return texts[i];
    }

    /**
     * Index -1, as returned by addString for empty input, maps back to null.
     */
    public static final String getStringTableEntry(int i) {
        if (i == -1) return null;
        return stringTable[i];
    }

    /**
     * Stores text in fittedTexts[i] whole if it fits maxWidth, otherwise cut and ended with "...".
     */
    public static final void fitText(String text, int i, int maxWidth, Font font) {
        if (fittedTexts == null) fittedTexts = new String[24];
        int width = measureText(text, font);
        if (width <= maxWidth) {
            fittedTexts[i] = text;
            return;
        }
        // Leave room for the trailing "..."
        width = (maxWidth - measureChar('.', font) * 3);
        int length = text.length();
        int lo = 0;
        // lo ends at the first prefix length whose width reaches the budget, so substring(0, lo -
        // 1) keeps the longest prefix still under it; for example, if prefixes of up to 4
        // characters fit and 5 does not, lo is 5 and 4 characters stay. The budget must exceed
        // zero, since lo of 0 makes substring(0, -1) throw.
        for (int j = 0; j < length && measureSubstring(text, 0, j, font) < width; j++, lo++);
        fittedTexts[i] = new StringBuffer().append(text.substring(0, lo - 1)).append("...").toString();
    }

    public static final String getFittedText(int i) {
        return fittedTexts[i];
    }

    // Replaces %1..%9 with the matching value
    private static int fillPlaceholders(StringBuffer buffer, String[] values) {
          int processed = 0;
          int length = values.length;
          int i = 0;
          while (i < buffer.length() - 1 && processed < length) {
              if (buffer.charAt(i) == '%' && Character.isDigit(buffer.charAt(i + 1))) {
                  int digit = (buffer.charAt(i + 1) - '0') - 1;
                  // Removes the '%' and then the digit, which shifts into position i.
                  buffer.deleteCharAt(i);
                  buffer.deleteCharAt(i);
                  if (values[digit] != null) {
                      buffer.insert(i, values[digit]);
                  }
                  processed++;
              }
              i++;
          }
          return processed;
    }

    public static final void formatText(int i, String s) {
        formatText(i, new String[] { s });
    }

    public static final void formatText(int i, String s, String s2) {
        formatText(i, new String[] { s, s2 });
    }

    /**
     * Reads the template from activeTexts and writes the result to texts, so calling it again for
     * the same index still finds the placeholders; only indices below 29 have a template.
     */
    public static final void formatText(int i, String[] values) {
        StringBuffer buffer = new StringBuffer(activeTexts[i]);
        fillPlaceholders(buffer, values);
        setText(i, buffer.toString());
    }

    public static final int getTextWidth(int i, Font font) {
        String text = getText(i);
        return measureText(text, font);
    }

    public static final int measureString(String text, Font font) {
        return font.stringWidth(text);
    }

    public static final int measureText(String text, Font font) {
        return font.stringWidth(text);
    }

    public static final int measureChar(char ch, Font font) {
        return font.charWidth(ch);
    }

    public static final int measureSubstring(String text, int from, int to, Font font) {
        return font.substringWidth(text, from, to);
    }

    public static final int getFontHeight(Font font) {
        return font.getHeight();
    }

    public static final void setText(int i, String text) {
        texts[i] = text;
    }

    /**
     * A size of zero or less leaves no table, so addString must not be called afterwards.
     */
    public static final void initStringTable(int i) {
        stringCount = 0;
        stringTable = (i > 0) ? new String[i] : null;
    }

    /**
     * Null or empty strings are not stored and give -1; otherwise the string takes the next slot
     * and its index is returned, and adding past the capacity set by initStringTable throws.
     */
    public static final int addString(String s) {
        if (s == null || s.length() == 0) return -1;
        stringTable[stringCount] = s;
        return stringCount++;
    }

    public static void selectLanguage(int i) {
        loadLanguage(Menu.languages[i]);
    }

    /**
     * Does nothing if the language is already current. Any read error is swallowed, leaving
     * whatever texts were read, and the first 29 texts are then copied into activeTexts.
     */
    public static void loadLanguage(String language) {
        if (currentLanguage != null && currentLanguage.equals(language)) return;
        texts = null;
        activeTexts = null;
        DataInputStream data = openResource("/res/text.lng");
        try {
            // Header: a short and a byte that are read but not used, the language count and the
            // text count.
            int version = data.readShort();
            int category;
            category = data.readByte() & 0xFF;
            int languageCount = data.readUnsignedByte();
            int textCount = data.readShort();
            boolean found = false;
            int offset = 0;
            for (int i = 0; i < languageCount; i++) {
                int nameLength = data.readByte();
                int fileLength = data.readByte();
                // Each language entry has two bytes that are read but not used, then a two-byte
                // offset; a file with a single language matches whatever is asked.
                if (language.equals(Menu.languages[i]) || languageCount == 1) {
                    found = true;
                    languageIndex = i;
                    // Masked to read the offset as unsigned, 0 to 65535.
                    offset = data.readShort() & 0xFFFF;
                } else {
                    data.read();
                    data.read();
                }
            }

            if (found) {
                if (texts == null) {
                    texts = new String[textCount];
                }

                currentLanguage = language;
                // The offset counts from the end of the language table to the start of this
                // language's texts.
                data.skipBytes(offset);
                for (int i = 0; i < textCount; i++) {
                    texts[i] = data.readUTF();
                }
            }
        } catch (Exception e) {}
        finally { closeQuietly(data); }
        if (activeTexts == null) activeTexts = new String[29];
        System.arraycopy(texts, 0, activeTexts, 0, 29);
    }

    /**
     * When flag 0x40 is set, the stored bytes are first decoded into an Image that replaces them
     * in the slot.
     */
    public static final Image getImage(int i) {
        if ((resourceFlags[i] & 0x40) != 0) {
            decodeImage(i);
        }
        return (Image)getResource(i);
    }

    private static final Image createImage(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Also records the decoded image's size so that the size getters report real dimensions.
     */
    private static final void decodeImage(int i) {
        byte[] data = (byte[])getResource(i);
        Image loaded = null;
        loaded = createImage(data);
        resources[i] = loaded;
        imageWidths[i] = loaded.getWidth();
        imageHeights[i] = loaded.getHeight();
    }

    /**
     * Strips the 0x40 and 0x80 flag bits, leaving the type number.
     */
    public static final int getResourceType(int i) {
        return resourceFlags[i] & 63;
    }

    public static final byte[] getBytes(int i) {
        return (byte[])getResource(i);
    }

    private static byte[] getByteData(int i) {
        return (byte[])getResource(i);
    }

    private static short[] getShortArray(int i) {
        return (short[])getResource(i);
    }

    public static final int[] getIntArray(int i) {
        return (int[])getResource(i);
    }

    /**
     * False for negative indices and before loadResources.
     */
    public static final boolean isLoaded(int i) {
        if (i >= 0 && resources != null && resources[i] != null) {
            return true;
        }
        return false;
    }

    /**
     * Slots flagged 0x80 are loaded on demand from /res/r<i>.bin, so resource 12 comes from
     * /res/r12.bin; other empty slots return null.
     */
    private static final Object getResource(int i) {
        Object resource = resources[i];
        if (resource == null) {
            if ((resourceFlags[i] & 0x80) != 0) {
                String file = new StringBuffer().append("/res/r").append(i).append(".bin").toString();
                loadResourceFile(file, i);
                resource = resources[i];
            }
        }
        return resource;
    }

    /**
     * A released slot flagged 0x80 is read again from its file on the next access; other released
     * slots stay null.
     */
    public static final void releaseResource(int i) {
        resources[i] = null;
        System.gc();
    }

    /**
     * Entries of -1 are skipped; the collector runs once after all slots are cleared.
     */
    public static final void releaseResources(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] != -1) {
                resources[indices[i]] = null;
            }
        }
        System.gc();
    }

    public static final int getImageWidth(int i) {
        if ((resourceFlags[i] & 0x40) != 0) {
            decodeImage(i);
        }
        return imageWidths[i];
    }

    public static final int getImageHeight(int i) {
        if ((resourceFlags[i] & 0x40) != 0) {
            decodeImage(i);
        }
        return imageHeights[i];
    }

    /**
     * Uses the stored size without decoding, so it may be 0 for an image not yet decoded.
     */
    public static final int getImageArea(int i) {
        return imageWidths[i] * imageHeights[i];
    }

    /**
     * Errors and OutOfMemoryError are swallowed, so onResourcesLoaded is always called and
     * resourceIndex shows how many entries were read.
     */
    public static final void loadResources() {
        DataInputStream data = openResource("/res/res.bin");
        try {
            resourceCount = data.readShort();
            resourceCapacity = resourceCount + 24;
            resourceFlags = new byte[resourceCapacity];
            imageWidths = new int[resourceCapacity];
            imageHeights = new int[resourceCapacity];
            resources = new Object[resourceCapacity];
            GameController.setLoadingTotal(resourceCount);
            resourceIndex = 0;
            for (int i = 0; i < resourceCount; i++) {
                int type = data.readByte();
                // An entry whose type byte has 0x80 set has no body here; readResource only
                // records its flags for later loading.
                readResource(data, resourceIndex, (byte)type);
                resourceIndex++;
                GameController.setLoadingProgress(resourceIndex);
            }
        } catch (OutOfMemoryError e) {} catch (Exception e) {}
        finally { closeQuietly(data); }
        System.gc();
        GameController.onResourcesLoaded();
    }

    /**
     * The file starts with its own type byte followed by the same body layout used in res.bin;
     * read errors leave the slot empty.
     */
    private static final void loadResourceFile(String resourceName, int i) {
        DataInputStream data = openResource(resourceName);
        try {
            readResource(data, i, (byte)data.readByte());
        } catch (Exception e) {}
        finally { closeQuietly(data); }
    }

    /**
     * Forces a lazy resource to load now instead of on first use.
     */
    public static final void touchResource(int i) {
        getResource(i);
    }

    /**
     * Reads one body for slot i according to type; types 2 and 9 are byte grids, 3 a short grid
     * and 4 an int grid, each width times height entries in big-endian order.
     */
    private static final void readResource(DataInputStream data, int i, byte type) throws IOException {
        int width = 0;
        int height = 0;
        if ((type & 0x80) == 0) {
            if (type == 1) {
                // Type 1 is encoded image data behind an unsigned 16-bit length.
                int length = data.readUnsignedShort();
                byte[] buffer;
                buffer = new byte[length];
                readFully(data, buffer);
                Image loaded = null;
                loaded = createImage(buffer);
                width = loaded.getWidth();
                height = loaded.getHeight();
                resources[i] = loaded;
            }

            if (type == 2 || type == 9) {
                width = data.readUnsignedShort();
                height = data.readUnsignedShort();
                int length = width * height;
                byte[] buffer = new byte[length];
                readFully(data, buffer);
                resources[i] = buffer;
            }

            if (type == 3) {
                width = data.readUnsignedShort();
                height = data.readUnsignedShort();
                int length = width * height;
                short[] buffer = new short[length];
                readShorts(data, buffer);
                resources[i] = buffer;
            }

            if (type == 4) {
                width = data.readUnsignedShort();
                height = data.readUnsignedShort();
                int length = width * height;
                int[] buffer = new int[length];
                readInts(data, buffer);
                resources[i] = buffer;
            }

            // Type 7 fills game tables held by other classes instead of a slot: rows of 4, 2, 5
            // and 6 bytes whose counts come first, with cell and layer counts read as signed
            // bytes.
            if (type == 7) {
                int rowCount = data.readUnsignedByte();
                byte[][] rawTable;
                rawTable = new byte[rowCount][4];
                for (int j = 0; j < rowCount; j++) {
                    readFully(data, rawTable[j]);
                }
                Display2.spriteTable = rawTable;

                int mapLength = data.readUnsignedByte();
                byte[] bytes;
                bytes = new byte[mapLength];
                readFully(data, bytes);
                GameController.tileMap = bytes;

                int tileCount = data.readUnsignedByte();
                byte[][] table;
                table = new byte[tileCount][2];
                for (int k = 0; k < tileCount; k++) {
                    readFully(data, table[k]);
                }
                GameController.tileTable = table;

                byte cellCount = data.readByte();
                byte[][] cells;
                cells = new byte[cellCount][5];
                for (int l = 0; l < cellCount; l++) {
                    readFully(data, cells[l]);
                }
                GameController.levelCells = cells;

                byte[][][] layers = new byte[cellCount][][];
                for (int m = 0; m < cellCount; m++) {
                    int layerCount = data.readByte();
                    layers[m] = new byte[layerCount][6];
                    for (int n = 0; n < layerCount; n++) {
                        readFully(data, layers[m][n]);
                    }
                }
                GameController.levelLayers = layers;
            }
        }
        // Flags already set from res.bin are kept, so a lazily loaded slot keeps 0x80 and can be
        // reloaded after release.
        if (resourceFlags[i] == 0) {
            resourceFlags[i] = type;
        }

        imageWidths[i] = width;
        imageHeights[i] = height;
    }

    /**
     * Big-endian signed 16-bit value; bytes 0xFF, 0x10 give -240 because the high byte is
     * sign-extended.
     */
    public static final int readShort(byte[] buffer, int offset) {
        return (buffer[offset] << 8) | (buffer[offset + 1] & 0xFF);
    }

    private static int readFully(DataInputStream data, byte[] buffer) throws IOException {
        return readFully(data, buffer, 0, buffer.length);
    }

    /**
     * Repeats reads until length bytes are filled or the stream ends, returning the position
     * reached; on an early end the rest of the buffer keeps its previous contents.
     */
    private static int readFully(DataInputStream data, byte[] buffer, int offset, int length) throws IOException {
        int read;
        while ((read = data.read(buffer, offset, length - offset)) != -1) {
            offset += read;
            if (offset >= length) {
                break;
            }
        }
        return offset;
    }

    private static void readInts(DataInputStream data, int[] buffer) throws IOException {
        int length = buffer.length;
        for (int i = 0; i < length; i++) {
            buffer[i] = data.readInt();
        }
    }

    private static void readShorts(DataInputStream data, short[] buffer) throws IOException {
        int length = buffer.length;
        for (int i = 0; i < length; i++) {
            buffer[i] = data.readShort();
        }
    }

    private static DataInputStream openResource(String resourceName) {
        InputStream stream = null;
        // getResourceAsStream returns null for a missing file, so later reads throw and the
        // callers' catch blocks end the load.
        stream = Midlet.instance.getClass().getResourceAsStream(resourceName);
        return new DataInputStream(stream);
    }

    /**
     * Reads entry x of row y as y * width + x, so with width 16, y 2 and x 3 reads entry 35. Type
     * 9 is read as unsigned 0 to 255, type 2 as signed; other types give 0.
     */
    public static final int getPixel(int resource, int y, int x) {
        switch (getResourceType(resource)) {
            case 2: return getBytes(resource)[y * getImageWidth(resource) + x];
            case 3: return getShortArray(resource)[y * getImageWidth(resource) + x];
            case 4: return getIntArray(resource)[y * getImageWidth(resource) + x];
            case 9: return getByteData(resource)[y * getImageWidth(resource) + x] & 0xFF;
        }
        return 0;
    }

    /**
     * Same as the row form but with a direct index into the grid.
     */
    public static final int getPixel(int resource, int index) {
        switch (getResourceType(resource)) {
            case 2: return getBytes(resource)[index];
            case 3: return getShortArray(resource)[index];
            case 4: return getIntArray(resource)[index];
            case 9: return getByteData(resource)[index] & 0xFF;
        }
        return 0;
    }

    public static final DataInputStream openByteStream(byte[] buffer) {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        return new DataInputStream(bais);
    }

    public static final void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {}
    }

    public static final void closeQuietly(OutputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Must run before any record call; also drops all cached records by making a new cache.
     */
    public static final void setRecordStoreNames(String[] names) {
        recordStoreNames = names;
        recordCache = new byte[recordStoreNames.length][];
    }

    /**
     * Opening with create set to true makes the store if absent; any failure gives 0.
     */
    public static final int getRecordStoreFreeSpace(int i) {
        RecordStore store = null;

        int freeSpace = 0;
        try {
            store = RecordStore.openRecordStore(recordStoreNames[i], true);
            freeSpace = store.getSizeAvailable();
        } catch (Exception ex) {} finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exp0) {}
            }
        }

        return freeSpace;
    }

    public static final void markDirty(int i) {
        dirtyMask |= 1 << i;
    }

    /**
     * Returns the code of the last store operation and resets it to 0.
     */
    public static final int takeRecordError() {
        int lastError = recordError;
        recordError = 0;
        return lastError;
    }

    /**
     * Reads the store only on first use; loadedMask is set only on success, so a failed read is
     * retried on the next call and its code is left for takeRecordError.
     */
    public static final byte[] getRecord(int i, boolean markDirty) {
        int bit = (1 << i);
        if ((loadedMask & bit) == 0) {
            recordCache[i] = readRecordStore(recordStoreNames[i]);
            if (recordError == 0) {
                loadedMask |= bit;
            }
        }
        if (markDirty) {
            markDirty(i);
        }
        return recordCache[i];
    }

    /**
     * Converts the record as big-endian ints, length divided by 4 with leftover bytes ignored, so
     * 10 bytes give 2 ints; the cached bytes are then dropped. Returns null on a read error.
     */
    public static final int[] getRecordAsInts(int i) {
        int[] result = null;
        byte[] recordData = getRecord(i, false);
        if (recordError == 0) {
            DataInputStream data = openByteStream(recordData);
            result = new int[recordData.length >> 2];
            try {
                readInts(data, result);
            } catch (Exception exp0) {} finally {
                closeQuietly(data);
            }
            recordCache[i] = null;
        }
        return result;
    }

    /**
     * Marks the record dirty only if the new bytes differ from the cached ones in nullness, length
     * or content; identical data is not written again. The record always counts as loaded
     * afterwards.
     */
    public static final void setRecord(int i, byte[] buffer) {
        int bit = (1 << i);
        boolean changed = false;
        if (recordCache[i] == null && buffer != null) {
            changed = true;
        }
        if (recordCache[i] != null && buffer == null) {
            changed = true;
        }
        if (recordCache[i] != null && buffer != null && recordCache[i].length != buffer.length) {
            changed = true;
        }

        if (!changed && recordCache[i] != null && buffer != null && recordCache[i].length == buffer.length) {
            int len = buffer.length;
            for (int k = 0; k < len; k++) {
                if (recordCache[i][k] != buffer[k]) {
                    changed = true;
                    break;
                }

            }
        }
        recordCache[i] = buffer;
        if (changed) {
            dirtyMask |= bit;
        }
        loadedMask |= bit;
    }

    public static final void setRecord(int recordIndex, int[] buffer) {
        setRecord(recordIndex, intsToBytes(buffer));
    }

    /**
     * Writes each int as four big-endian bytes, the layout getRecordAsInts reads back.
     */
    private static byte[] intsToBytes(int[] buffer) {
        int len = buffer.length;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(len << 2);
        DataOutputStream data = new DataOutputStream(baos);
        try {
            for (int k = 0; k < len; k++) {
                 data.writeInt(buffer[k]);
            }
        } catch (Exception e) {} finally { closeQuietly(data); }
        return baos.toByteArray();
    }

    /**
     * The dirty bit is cleared only after a successful write, so a failed write is tried again on
     * the next flush.
     */
    public static final void flushRecord(int i) {
        if (isDirty(i)) {
            writeRecordStore(recordStoreNames[i], recordCache[i]);
            if (recordError == 0) dirtyMask &= ~(1 << i);
        }
    }

    private static boolean isDirty(int i) {
        if ((dirtyMask & loadedMask & (1 << i)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null data writes nothing and leaves the error at 0. An empty store gets a new record,
     * otherwise the first enumerated record is overwritten, so each store keeps one record.
     */
    private static final void writeRecordStore(String storeName, byte[] data) {
        recordError = 0;
        RecordStore store = null;
        if (data != null) {
            try {
                store = RecordStore.openRecordStore(storeName, true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                    int id = enumeration.nextRecordId();
                    enumeration.destroy();
                    store.setRecord(id, data, 0, data.length);
                }
            } catch (RecordStoreFullException ex) {
                recordError = 2;
            } catch (Exception ex) {
                recordError = 3;
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception exp0) {}
                }
            }
        }
    }

    /**
     * Opens without creating, so a missing store gives error 1; the record with id 1 is read.
     */
    private static final byte[] readRecordStore(String storeName) {
        recordError = 0;
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            if (store.getNumRecords() == 0) {
                recordError = 1;
            } else {
                data = store.getRecord(1);
            }
        } catch (RecordStoreNotFoundException ex) {
            recordError = 1;
        } catch (RecordStoreFullException ex) {
            recordError = 2;
        } catch (Exception ex) {
            recordError = 3;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exp0) {}
            }
        }
        return data;
    }

    /**
     * Errors such as a missing store are ignored.
     */
    private static final void deleteRecordStore(String storeName) {
        if (storeName != null) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception ex) {}
        }
    }

    public static final void flushAll() {
        int length = recordStoreNames.length;
        for (int i = 0; i < length; i++) {
           flushRecord(i);
        }
    }

    /**
     * Clears both bits, so the next getRecord reads the store again and, with the store gone,
     * reports error 1.
     */
    public static final void clearRecord(int i) {
        deleteRecordStore(recordStoreNames[i]);
        recordCache[i] = null;
        int bit = (1 << i);
        dirtyMask &= ~bit;
        loadedMask &= ~bit;
    }

    public static final void clearAll() {
        int length = recordStoreNames.length;
        for (int i = 0; i < length; i++) clearRecord(i);
    }

    // Rects are stored as {left, top, right, bottom}
    public static final void setRect(int[] rect, int left, int top, int width, int height) {
        rect[0] = left;
        rect[2] = left + width;
        rect[1] = top;
        rect[3] = top + height;
    }

    public static final void copyRect(int[] dest, int[] src) {
        System.arraycopy(src, 0, dest, 0, 4);
    }

    /**
     * Intersecting {0, 0, 100, 50} with left 20, top 10, width 200, height 20 builds {20, 10, 220,
     * 30} and leaves {20, 10, 100, 30}.
     */
    public static final void intersectRect(int[] rect, int left, int top, int width, int height) {
        setRect(scratchRect, left, top, width, height);
        intersectRect(rect, scratchRect);
    }

    /**
     * Clamps dest to src edge by edge; if they do not overlap the result is empty, which
     * isRectEmpty detects.
     */
    public static final void intersectRect(int[] dest, int[] src) {
        if (dest[0] < src[0]) dest[0] = src[0];
        if (dest[1] < src[1]) dest[1] = src[1];
        if (dest[2] > src[2]) dest[2] = src[2];
        if (dest[3] > src[3]) dest[3] = src[3];
    }

    public static final boolean isRectEmpty(int[] rect) {
        // Zero or negative width or height counts as empty.
        if (!(rect[2] > rect[0] && rect[3] > rect[1])) return true;
        return false;
    }
}
