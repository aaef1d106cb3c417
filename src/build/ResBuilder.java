/*
 * Compiles text sources into the binary files the game loads. text_en.txt becomes text.lng, and
 * res.txt becomes res.bin, together with the menu file and PNG images res.txt names; each entry
 * marked ondemand also gets its own r<i>.bin file. build runs readTexts, then readResources, then
 * check, and creates the output directory and writes files only after all three pass.
 * readResources turns each line into an Entry whose body is already in final byte form. menu also
 * fills the softKeys, tiles, screens and rows fields, which check later cross-references with
 * texts and the sprite-table values. Input errors are raised as BuildError with a file:line
 * prefix, which main prints before exiting with status 1.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build tool: makes the game's data files from the readable source in src/main/data.
 *
 *   java src/build/ResBuilder.java <dataDir> <outDir>
 *
 * writes <outDir>/res.bin (ResourceManager.loadResources), <outDir>/r<i>.bin for the
 * entries marked "ondemand" (flag 0x80), and <outDir>/text.lng (ResourceManager.loadLanguage).
 * The formats are described at the top of res.txt, menu.txt and text_en.txt.
 */
public final class ResBuilder {

    /**
     * Number of sprite slots a tile may point at; check rejects tile sprites outside 0 to
     * SPRITE_COUNT - 1.
     */
    static final int SPRITE_COUNT = 21;
    /**
     * check requires exactly this many menu screens; because menu rejects gaps, screens 0-35 must
     * all be present.
     */
    static final int SCREEN_COUNT = 36;

    /** One resource entry: its type byte (without flag) and body. */
    static final class Entry {
        /**
         * Type byte for res.bin: 1 image, 2-4 byte/short/int table, 7 menu; the 0x80 on-demand
         * flag is added only when writing.
         */
        int type;
        /**
         * Encoded body that follows the type byte in res.bin or r<i>.bin, with no outer length
         * prefix.
         */
        byte[] body = new byte[0];
        boolean onDemand;
        /**
         * For images the pixel size, for tables columns and rows, so a sprite table has width 5
         * and one row per sprite.
         */
        int width, height; // images and tables
        /**
         * file:line of the res.txt line that made the entry.
         */
        String where;
        /**
         * Values as parsed, kept so check can read sprite rows at index s*5 without decoding the
         * body.
         */
        long[] tableValues; // types 2-4
        /**
         * Set only by sprites(); check and spriteUsed look for the entry carrying this flag.
         */
        boolean isSpriteTable;
    }

    /**
     * Input problem with a location prefix; main turns it into an error message and exit status 1
     * instead of a stack trace.
     */
    static final class BuildError extends RuntimeException {
        BuildError(String message) {
            super(message);
        }
    }

    /** A logical line: its tokens (comments removed, continuation lines joined). */
    static final class Line {
        /**
         * File name and 1-based number of the physical line that started this logical line.
         */
        final String where;
        /**
         * Mutable: readLines appends the tokens of following indented lines to it.
         */
        final List<String> tokens;

        Line(String where, List<String> tokens) {
            this.where = where;
            this.tokens = tokens;
        }
    }

    /**
     * Exits with 2 on a wrong argument count and 1 on a BuildError; an IOException still
     * propagates out of main.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java ResBuilder.java <dataDir> <outDir>");
            System.exit(2);
        }
        Path dataDir = Path.of(args[0]);
        Path outDir = Path.of(args[1]);
        try {
            new ResBuilder(dataDir).build(outDir);
        } catch (BuildError e) {
            System.err.println("ResBuilder: " + e.getMessage());
            System.exit(1);
        }
    }

    private final Path dataDir;
    /**
     * Resources by index; a TreeMap so lastKey gives the highest index for the range check against
     * count.
     */
    private final TreeMap<Integer, Entry> entries = new TreeMap<>();
    /**
     * Stays -1 until a count line is read; readResources fails if it is still negative at the end.
     */
    private int count = -1;
    /**
     * Stays -1 until text_en.txt gives a count; readTexts fails if it is still negative.
     */
    private int textCount = -1;
    private String languageCode;
    /**
     * Texts by id; ids with no entry are written as "-" in text.lng.
     */
    private final TreeMap<Integer, String> texts = new TreeMap<>();

    ResBuilder(Path dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Order matters: check needs both texts and the menu maps that readResources fills, and
     * nothing is written until check passes.
     */
    void build(Path outDir) throws IOException {
        readTexts(dataDir.resolve("text_en.txt"));
        readResources(dataDir.resolve("res.txt"));
        check();
        Files.createDirectories(outDir);

        ByteArrayOutputStream res = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(res);
        // res.bin starts with the entry count as a big-endian 16-bit value, then one type byte
        // plus body per index 0..count-1, with no offset table, so each entry's position depends
        // on the sizes of all earlier bodies.
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            Entry e = entries.get(i);
            if (e == null) {
                out.writeByte(0); // empty entry: nothing reads it
                continue;
            }
            // On-demand entries keep only their flagged type byte in res.bin; the body goes to
            // r<i>.bin after the unflagged type byte, e.g. an image at index 12 gives 0x81 in
            // res.bin and r12.bin starting with 0x01.
            if (e.onDemand) {
                out.writeByte(e.type | 0x80);
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                file.write(e.type);
                file.write(e.body);
                Files.write(outDir.resolve("r" + i + ".bin"), file.toByteArray());
            } else {
                out.writeByte(e.type);
                out.write(e.body);
            }
        }
        // Pushes any buffered DataOutputStream bytes into res before toByteArray.
        out.flush();
        Files.write(outDir.resolve("res.bin"), res.toByteArray());
        Files.write(outDir.resolve("text.lng"), languageFile());
        System.out.println("ResBuilder: " + count + " resources, " + textCount + " texts -> " + outDir);
    }

    // ------------------------------------------------------------------ reading

    /** Splits a file into logical lines: comments dropped, indented lines joined to the one above. */
    private static List<Line> readLines(Path file) throws IOException {
        List<Line> lines = new ArrayList<>();
        List<String> raw = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int n = 0; n < raw.size(); n++) {
            // The comment is stripped before tokenising, but continuation is judged on the raw
            // line, so an indented comment-only line is simply skipped.
            String text = stripComment(raw.get(n));
            String where = file.getFileName() + ":" + (n + 1);
            // A line is a continuation when its first character is any whitespace, a tab included.
            boolean continued = !raw.get(n).isEmpty() && Character.isWhitespace(raw.get(n).charAt(0));
            // Splits on runs of whitespace; a blank line would give one empty token, so the next
            // check drops it before use.
            List<String> tokens = new ArrayList<>(Arrays.asList(text.trim().split("\\s+")));
            if (text.trim().isEmpty()) {
                continue;
            }
            if (continued) {
                if (lines.isEmpty()) {
                    throw new BuildError(where + ": continuation line without an entry");
                }
                // Joined tokens go onto the last logical line, whose where still names its first
                // physical line.
                lines.get(lines.size() - 1).tokens.addAll(tokens);
            } else {
                lines.add(new Line(where, tokens));
            }
        }
        return lines;
    }

    /** A comment starts with "#" at the start of a line or with " # " / a trailing " #". */
    private static String stripComment(String s) {
        // Whole-line comment, even when indented.
        if (s.trim().startsWith("#")) {
            return "";
        }
        // Starting at 1 keeps charAt(i - 1) valid; a '#' counts only with whitespace before and
        // whitespace or the end after, so a colour token such as #a0b0c0 is kept.
        for (int i = 1; i < s.length(); i++) {
            if (s.charAt(i) == '#' && Character.isWhitespace(s.charAt(i - 1))
                    && (i + 1 == s.length() || Character.isWhitespace(s.charAt(i + 1)))) {
                return s.substring(0, i);
            }
        }
        return s;
    }

    private void readTexts(Path file) throws IOException {
        // One key-value pair per physical line, with no continuation lines; the key is language,
        // count or a text id.
        List<String> raw = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int n = 0; n < raw.size(); n++) {
            String where = file.getFileName() + ":" + (n + 1);
            String line = stripComment(raw.get(n)).trim();
            if (line.isEmpty()) {
                continue;
            }
            // Only a space separates key from value; a tab-separated line keeps the whole line as
            // its key and fails parseInt.
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            String value = space < 0 ? "" : line.substring(space + 1).trim();
            if (key.equals("language")) {
                languageCode = value;
            } else if (key.equals("count")) {
                textCount = parseInt(value, where);
            } else {
                int id = parseInt(key, where);
                // Exactly two double quotes stand for an empty text, so a value left out by
                // mistake is reported instead.
                if (value.equals("\"\"")) {
                    value = "";
                } else if (value.isEmpty()) {
                    throw new BuildError(where + ": text " + id + " is empty (write \"\" for an empty text)");
                }
                // The two characters backslash and n become a newline; no other escape is
                // translated.
                value = value.replace("\\n", "\n");
                if (texts.put(id, value) != null) {
                    throw new BuildError(where + ": text " + id + " given twice");
                }
            }
        }
        // Checked after the whole file, so language and count may appear on any line.
        if (textCount < 0 || languageCode == null) {
            throw new BuildError(file.getFileName() + ": needs \"language\" and \"count\"");
        }
        // texts is sorted, so comparing lastKey with count covers every id at once.
        if (!texts.isEmpty() && texts.lastKey() >= textCount) {
            throw new BuildError(file.getFileName() + ": text " + texts.lastKey() + " is not below count " + textCount);
        }
    }

    private void readResources(Path file) throws IOException {
        for (Line line : readLines(file)) {
            List<String> t = line.tokens;
            // The first token is the kind; for entries the second is the index in res.bin.
            String kind = t.get(0);
            if (kind.equals("count")) {
                count = parseInt(t.get(1), line.where);
                continue;
            }
            // ondemand is recognised only as the last token and is removed before the handler sees
            // t, so token positions match with or without it.
            boolean onDemand = t.get(t.size() - 1).equals("ondemand");
            if (onDemand) {
                t = t.subList(0, t.size() - 1);
            }
            int index = parseInt(t.get(1), line.where);
            Entry e;
            switch (kind) {
                case "menu":
                    // The menu path is relative to the data directory; tokens after it are not
                    // read.
                    e = menu(dataDir.resolve(t.get(2)));
                    break;
                case "image":
                    e = image(t, line.where);
                    break;
                case "bytes":
                    e = table(2, t, line.where);
                    break;
                case "shorts":
                    e = table(3, t, line.where);
                    break;
                case "ints":
                    e = table(4, t, line.where);
                    break;
                case "sprites":
                    e = sprites(t, line.where);
                    break;
                case "midi":
                    e = midi(t, line.where);
                    break;
                default:
                    throw new BuildError(line.where + ": unknown entry kind " + kind);
            }
            e.onDemand = onDemand;
            e.where = line.where;
            // put returns the previous entry, so a second line with the same index is reported.
            if (entries.put(index, e) != null) {
                throw new BuildError(line.where + ": index " + index + " given twice");
            }
        }
        if (count < 0) {
            throw new BuildError("res.txt: needs \"count\"");
        }
        // Every index must lie in 0..count-1; indexes below count with no line become empty
        // entries in build.
        if (!entries.isEmpty() && entries.lastKey() >= count) {
            throw new BuildError("res.txt: index " + entries.lastKey() + " is not below count " + count);
        }
    }

    // ------------------------------------------------------------------ entries

    private Entry image(List<String> t, String where) throws IOException {
        // Accepts a PNG file (3 tokens) or a solid colour (5 tokens: width, height, #rrggbb) and
        // stores the PNG bytes after a 16-bit length; width and height are kept for the
        // sprite-frame checks.
        Entry e = new Entry();
        e.type = 1;
        byte[] png;
        if (t.size() == 3) {
            png = Files.readAllBytes(dataDir.resolve(t.get(2)));
            // Decoding serves only to get the size and reject non-images; the file's own bytes are
            // what gets stored.
            BufferedImage read = ImageIO.read(new ByteArrayInputStream(png));
            if (read == null) {
                throw new BuildError(where + ": " + t.get(2) + " is not an image");
            }
            e.width = read.getWidth();
            e.height = read.getHeight();
        } else if (t.size() == 5) {
            e.width = parseInt(t.get(2), where);
            e.height = parseInt(t.get(3), where);
            String colour = t.get(4);
            if (!colour.matches("#[0-9a-fA-F]{6}")) {
                throw new BuildError(where + ": colour must be #rrggbb, not " + colour);
            }
            int rgb = Integer.parseInt(colour.substring(1), 16);
            // TYPE_INT_RGB has no alpha channel, so the generated image is fully opaque.
            BufferedImage img = new BufferedImage(e.width, e.height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < e.height; y++) {
                for (int x = 0; x < e.width; x++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ImageIO.write(img, "png", buf);
            png = buf.toByteArray();
        } else {
            throw new BuildError(where + ": image <index> <w> <h> <#rrggbb> or image <index> <file.png>");
        }
        // writeShort keeps only 16 bits, so the PNG length must fit in 0..65535.
        if (png.length > 0xFFFF) {
            throw new BuildError(where + ": PNG longer than 65535 bytes");
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(png.length);
        out.write(png);
        e.body = body.toByteArray();
        return e;
    }

    private Entry table(int type, List<String> t, String where) throws IOException {
        // Builds type 2, 3 or 4 tables: 16-bit width and height, then width*height big-endian
        // values of 1, 2 or 4 bytes in token order, taken from the line or from a sin/cos wave.
        Entry e = new Entry();
        e.type = type;
        e.width = parseInt(t.get(2), where);
        e.height = parseInt(t.get(3), where);
        // A 5 by 4 table needs exactly 20 value tokens.
        int n = e.width * e.height;
        long[] values = new long[n];
        List<String> rest = t.subList(4, t.size());
        // sin/cos fill one full period over n entries: with n = 4 and amplitude 100, sin gives 0,
        // 100, 0, -100 and cos gives 100, 0, -100, 0.
        if (!rest.isEmpty() && (rest.get(0).equals("sin") || rest.get(0).equals("cos"))) {
            double amplitude = Double.parseDouble(rest.get(1));
            for (int k = 0; k < n; k++) {
                double a = 2 * Math.PI * k / n;
                values[k] = Math.round(amplitude * (rest.get(0).equals("sin") ? Math.sin(a) : Math.cos(a)));
            }
        } else {
            if (rest.size() != n) {
                throw new BuildError(where + ": " + rest.size() + " values for a " + e.width + "x" + e.height + " table");
            }
            for (int k = 0; k < n; k++) {
                values[k] = parseInt(rest.get(k), where);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(e.width);
        out.writeShort(e.height);
        // Byte and short values are range-checked before the narrowing write.
        for (long v : values) {
            if (type == 2) {
                checkRange(v, -128, 127, where);
                out.writeByte((int) v);
            } else if (type == 3) {
                checkRange(v, Short.MIN_VALUE, Short.MAX_VALUE, where);
                out.writeShort((int) v);
            } else {
                out.writeInt((int) v);
            }
        }
        e.body = body.toByteArray();
        // Kept so check can read sprite rows without decoding the body.
        e.tableValues = values;
        return e;
    }

    private Entry sprites(List<String> t, String where) throws IOException {
        // Rewrites a sprite line into the equivalent bytes line (index, width 5, height n) and
        // builds it with table. Each sprite takes image, frames, anchor x, anchor y, or a single
        // '-' for an empty slot written as -1, 0, 0, 0, 0; 'sprites 12 2 3 4 0 0 -' gives rows 3 4
        // 0 0 0 and -1 0 0 0 0.
        int n = parseInt(t.get(2), where);
        List<String> rest = t.subList(3, t.size());
        List<String> values = new ArrayList<>();
        values.addAll(List.of("bytes", t.get(1), "5", Integer.toString(n)));
        int k = 0;
        for (int s = 0; s < n; s++) {
            // Tokens ran out before n sprites were read.
            if (k >= rest.size()) {
                throw new BuildError(where + ": " + s + " sprites given, " + n + " expected");
            }
            if (rest.get(k).equals("-")) {
                values.addAll(List.of("-1", "0", "0", "0", "0"));
                k += 1;
            } else {
                if (k + 4 > rest.size()) {
                    throw new BuildError(where + ": sprite " + s + " needs image, frames, anchor x, anchor y");
                }
                values.addAll(rest.subList(k, k + 4));
                values.add("0"); // frame height, Display2.updateSpriteBounds computes it
                k += 4;
            }
        }
        // Leftover tokens mean more sprites than n.
        if (k != rest.size()) {
            throw new BuildError(where + ": more than " + n + " sprites");
        }
        Entry e = table(2, values, where);
        e.isSpriteTable = true;
        return e;
    }

    /**
     * A note letter's index here is its semitone above C: c 0, d 2, e 4, f 5, g 7, a 9, b 11;
     * spaces fill the sharp positions so '#' adds one.
     */
    private static final String NOTE_NAMES = "c d ef g a b";

    private Entry midi(List<String> t, String where) throws IOException {
        // Turns 'midi <index> <bpm> <program> notes...' into a one-track Standard MIDI File and
        // stores it as a 1-row byte table whose width is the file length. Each note is a pitch
        // with octave and a length divisor, such as c5/8, or r with a divisor for a rest.
        int bpm = parseInt(t.get(2), where);
        int program = parseInt(t.get(3), where);
        final int division = 96; // ticks per quarter note
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // tempo, program
        writeVarLen(track, 0);
        // Tempo is microseconds per quarter note in a 3-byte meta event; 120 bpm gives 500000.
        int tempo = 60000000 / bpm;
        track.write(new byte[] {(byte) 0xFF, 0x51, 0x03, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        writeVarLen(track, 0);
        // Program change on channel 0, also at delta 0.
        track.write(new byte[] {(byte) 0xC0, (byte) program});
        int pending = 0; // delta before the next event
        for (String note : t.subList(4, t.size())) {
            int slash = note.indexOf('/');
            if (slash < 0) {
                throw new BuildError(where + ": note " + note + " needs a length, as c5/8");
            }
            // Ticks are 96 per quarter times 4 over the divisor: /8 gives 48, /4 gives 96, /16
            // gives 24.
            int length = division * 4 / parseInt(note.substring(slash + 1), where);
            String pitch = note.substring(0, slash).toLowerCase();
            // A rest writes no event; its ticks add to the delta of the next one.
            if (pitch.equals("r")) {
                pending += length;
                continue;
            }
            int name = NOTE_NAMES.indexOf(pitch.charAt(0));
            // Only a space would match a gap in NOTE_NAMES, which the second test rejects.
            if (name < 0 || pitch.charAt(0) == ' ') {
                throw new BuildError(where + ": bad note " + note);
            }
            int pos = 1;
            if (pitch.length() > pos && pitch.charAt(pos) == '#') {
                name++;
                pos++;
            }
            // c4 becomes key 12*(4+1)+0 = 60, a4 is 69 and c#5 is 12*6+1 = 73.
            int key = 12 * (parseInt(pitch.substring(pos), where) + 1) + name;
            checkRange(key, 0, 127, where);
            // A note sounds for 7/8 of its length and the rest becomes the delta before the next
            // event: c5/8 sounds 42 ticks, then 6 ticks of silence.
            int on = length * 7 / 8; // short gap between notes
            writeVarLen(track, pending);
            // Note-on with velocity 100, then note-off with velocity 64, both on channel 0.
            track.write(new byte[] {(byte) 0x90, (byte) key, 100});
            writeVarLen(track, on);
            track.write(new byte[] {(byte) 0x80, (byte) key, 64});
            pending = length - on;
        }
        // The last note's trailing gap and any final rests come before the end-of-track meta
        // event.
        writeVarLen(track, pending);
        track.write(new byte[] {(byte) 0xFF, 0x2F, 0x00});

        // MThd header with length 6, format 0, one track and 96 ticks per quarter, then MTrk with
        // the track length.
        ByteArrayOutputStream smf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(smf);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0); // format 0
        out.writeShort(1); // one track
        out.writeShort(division);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        byte[] file = smf.toByteArray();

        // Each file byte goes in as a signed decimal token, so table's -128..127 check accepts it.
        List<String> values = new ArrayList<>(List.of("bytes", t.get(1), Integer.toString(file.length), "1"));
        for (byte b : file) {
            values.add(Integer.toString(b));
        }
        return table(2, values, where);
    }

    private static void writeVarLen(ByteArrayOutputStream out, int value) {
        // Writes a MIDI variable-length number, 7 bits per byte, most significant group first,
        // high bit set on every byte but the last; for 200 buffer becomes 0x4881 and the loop
        // writes 0x81 then 0x48.
        int buffer = value & 0x7F;
        while ((value >>= 7) > 0) {
            buffer <<= 8;
            buffer |= 0x80 | (value & 0x7F);
        }
        while (true) {
            out.write(buffer & 0xFF);
            if ((buffer & 0x80) != 0) {
                buffer >>= 8;
            } else {
                break;
            }
        }
    }

    // ------------------------------------------------------------------ menu (type 7)

    static final Map<String, Integer> SCREEN_TYPES = new LinkedHashMap<>();
    static {
        // Screen type names and the byte written for each; insertion order keeps the listing in
        // the error message in this order.
        SCREEN_TYPES.put("list", 0);
        SCREEN_TYPES.put("list-hide", 1);
        SCREEN_TYPES.put("text", 2);
        SCREEN_TYPES.put("name", 3);
        SCREEN_TYPES.put("splash", 4);
        SCREEN_TYPES.put("scores", 5);
        SCREEN_TYPES.put("results", 6);
    }

    /** Commands that GameController.handleCommand and GameController2.onSoftKey act on. */
    static final int[] COMMANDS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
        23, 24, 25, 26, 27, 28, 29, 30, 31, 33, 34, 37, 38, 39, 44, 45, 46, 47, 48, 62};

    /**
     * Parsed menu data kept as fields so check can cross-reference it; a soft key is {text, image
     * or -1, command}.
     */
    final TreeMap<Integer, int[]> softKeys = new TreeMap<>();
    /**
     * Tile index to {sprite, frame}.
     */
    final TreeMap<Integer, int[]> tiles = new TreeMap<>();
    /**
     * Screen id to {title, type, icon, left soft key, right soft key}, in the order the bytes are
     * written.
     */
    final TreeMap<Integer, int[]> screens = new TreeMap<>();
    /**
     * Screen id to its rows, each {text, icon, command, argument, 0, condition}, in file order.
     */
    final TreeMap<Integer, List<int[]>> rows = new TreeMap<>();
    final List<String> menuWhere = new ArrayList<>();

    private Entry menu(Path file) throws IOException {
        // The most recent screen line; row lines attach to it, so rows must follow their screen.
        Integer screen = null;
        for (Line line : readLines(file)) {
            List<String> t = line.tokens;
            switch (t.get(0)) {
                case "softkey": {
                    // need counts the keyword too, so softkey takes row, text, image and command.
                    need(t, 5, line);
                    int row = parseInt(t.get(1), line.where);
                    // Text and image accept '-' for -1; the command must be a number.
                    int[] v = {opt(t.get(2), line), opt(t.get(3), line), parseInt(t.get(4), line.where)};
                    if (softKeys.put(row, v) != null) {
                        throw new BuildError(line.where + ": soft key " + row + " given twice");
                    }
                    break;
                }
                case "tile": {
                    need(t, 4, line);
                    int index = parseInt(t.get(1), line.where);
                    if (tiles.put(index, new int[] {parseInt(t.get(2), line.where), parseInt(t.get(3), line.where)}) != null) {
                        throw new BuildError(line.where + ": tile " + index + " given twice");
                    }
                    break;
                }
                case "screen": {
                    // 6 tokens without an icon, 8 with 'icon <tile>'.
                    if (t.size() != 6 && t.size() != 8) {
                        throw new BuildError(line.where + ": screen <id> <type> <title> <left> <right> [icon <tile>]");
                    }
                    screen = parseInt(t.get(1), line.where);
                    Integer type = SCREEN_TYPES.get(t.get(2));
                    if (type == null) {
                        throw new BuildError(line.where + ": screen type is one of " + SCREEN_TYPES.keySet());
                    }
                    int icon = -1;
                    if (t.size() == 8) {
                        if (!t.get(6).equals("icon")) {
                            throw new BuildError(line.where + ": expected icon <tile>");
                        }
                        icon = opt(t.get(7), line);
                    }
                    int[] cell = {opt(t.get(3), line), type, icon, opt(t.get(4), line), opt(t.get(5), line)};
                    if (screens.put(screen, cell) != null) {
                        throw new BuildError(line.where + ": screen " + screen + " given twice");
                    }
                    // Every screen gets a row list at once, so the writer finds one even for a
                    // screen with no rows.
                    rows.put(screen, new ArrayList<>());
                    break;
                }
                case "row": {
                    if (screen == null) {
                        throw new BuildError(line.where + ": row before any screen");
                    }
                    if (t.size() < 4) {
                        throw new BuildError(line.where + ": row <text> <command> <arg> [if <c>] [icon <tile>]");
                    }
                    int condition = 0;
                    int icon = -1;
                    // Options come in pairs after the three fixed values; a later 'if' or 'icon'
                    // overrides an earlier one.
                    for (int k = 4; k < t.size(); k += 2) {
                        if (k + 1 >= t.size()) {
                            throw new BuildError(line.where + ": " + t.get(k) + " needs a value");
                        }
                        if (t.get(k).equals("if")) {
                            condition = parseInt(t.get(k + 1), line.where);
                        } else if (t.get(k).equals("icon")) {
                            icon = parseInt(t.get(k + 1), line.where);
                        } else {
                            throw new BuildError(line.where + ": unknown row option " + t.get(k));
                        }
                    }
                    int[] row = {opt(t.get(1), line), icon, parseInt(t.get(2), line.where),
                        parseInt(t.get(3), line.where), 0, condition};
                    rows.get(screen).add(row);
                    menuWhere.add(line.where);
                    break;
                }
                default:
                    throw new BuildError(line.where + ": unknown menu line " + t.get(0));
            }
        }

        // write the body as ResourceManager.readResource reads type 7
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Each count is highest id + 1 and each loop below throws on a gap, so ids must run 0..n-1
        // with no holes.
        int softKeyCount = softKeys.isEmpty() ? 0 : softKeys.lastKey() + 1;
        // The count is written as one byte, hence 0..255.
        checkRange(softKeyCount, 0, 255, file.getFileName().toString());
        out.writeByte(softKeyCount);
        for (int i = 0; i < softKeyCount; i++) {
            int[] v = softKeys.get(i);
            if (v == null) {
                throw new BuildError("menu.txt: soft key " + i + " missing (the table has no gaps)");
            }
            // Record: 16-bit text id, then image and command as single bytes, where -1 becomes
            // 0xFF.
            out.writeShort(v[0]);
            out.writeByte(v[1]);
            out.writeByte(v[2]);
        }
        int tileCount = tiles.isEmpty() ? 0 : tiles.lastKey() + 1;
        // tile map: the distinct sprites, in order of first use; tile table: [map index, frame]
        List<Integer> map = new ArrayList<>();
        int[][] tileTable = new int[tileCount][];
        for (int i = 0; i < tileCount; i++) {
            int[] v = tiles.get(i);
            if (v == null) {
                throw new BuildError("menu.txt: tile " + i + " missing (the table has no gaps)");
            }
            // For tiles 0:(4,0), 1:(4,1), 2:(7,0) the map is [4, 7] and the tile table is (0,0),
            // (0,1), (1,0).
            if (!map.contains(v[0])) {
                map.add(v[0]);
            }
            tileTable[i] = new int[] {map.indexOf(v[0]), v[1]};
        }
        // Layout: map size, sprite ids, tile count, then two bytes per tile.
        out.writeByte(map.size());
        for (int sprite : map) {
            out.writeByte(sprite);
        }
        out.writeByte(tileCount);
        for (int[] v : tileTable) {
            out.writeByte(v[0]);
            out.writeByte(v[1]);
        }
        int screenCount = screens.isEmpty() ? 0 : screens.lastKey() + 1;
        // Screen count, and each screen's row count below, are limited to 127.
        checkRange(screenCount, 0, 127, "menu.txt screens");
        out.writeByte(screenCount);
        for (int s = 0; s < screenCount; s++) {
            int[] cell = screens.get(s);
            if (cell == null) {
                throw new BuildError("menu.txt: screen " + s + " missing (the table has no gaps)");
            }
            // Five bytes per screen in cell order; -1 becomes 0xFF.
            for (int v : cell) {
                out.writeByte(v);
            }
        }
        for (int s = 0; s < screenCount; s++) {
            // A list exists for each s because the loop above already threw on any missing screen.
            List<int[]> list = rows.get(s);
            checkRange(list.size(), 0, 127, "menu.txt screen " + s + " rows");
            out.writeByte(list.size());
            for (int[] row : list) {
                for (int v : row) {
                    out.writeByte(v);
                }
            }
        }
        Entry e = new Entry();
        e.type = 7;
        e.body = body.toByteArray();
        return e;
    }

    // ------------------------------------------------------------------ checks

    /** Checks what the game's readers rely on; any failure stops the build. */
    private void check() {
        // Gathers every problem before throwing, so one run reports them all.
        List<String> problems = new ArrayList<>();
        // the menu
        Entry menu = null;
        // With several type-7 entries the last by index is taken; only its presence matters, since
        // the menu data lives in fields.
        for (Entry e : entries.values()) {
            if (e.type == 7) {
                menu = e;
            }
        }
        if (menu == null) {
            problems.add("no menu entry");
        } else {
            // screens has no gaps, so a size of 36 means exactly ids 0-35.
            if (screens.size() != SCREEN_COUNT) {
                problems.add("the menu needs screens 0-" + (SCREEN_COUNT - 1) + " (GameController indexes up to 35)");
            }
            for (Map.Entry<Integer, int[]> k : softKeys.entrySet()) {
                int[] v = k.getValue();
                checkText(problems, v[0], "soft key " + k.getKey());
                if (v[1] >= 0) {
                    checkImage(problems, v[1], "soft key " + k.getKey());
                }
                checkCommand(problems, v[2], "soft key " + k.getKey());
            }
            for (Map.Entry<Integer, int[]> k : tiles.entrySet()) {
                // A tile's sprite must be below SPRITE_COUNT and have an image in the sprite
                // table.
                if (k.getValue()[0] < 0 || k.getValue()[0] >= SPRITE_COUNT || !spriteUsed(k.getValue()[0])) {
                    problems.add("tile " + k.getKey() + ": sprite " + k.getValue()[0] + " is not in the sprite table");
                }
            }
            for (Map.Entry<Integer, int[]> k : screens.entrySet()) {
                int s = k.getKey();
                int[] cell = k.getValue();
                String name = "screen " + s;
                if (cell[0] >= 0) {
                    checkText(problems, cell[0], name + " title");
                }
                // cell[3] and cell[4] are the left and right soft keys; -1 means none.
                for (int side = 3; side <= 4; side++) {
                    if (cell[side] >= 0 && !softKeys.containsKey(cell[side])) {
                        problems.add(name + ": soft key " + cell[side] + " is not in the soft-key table");
                    }
                }
                if (cell[2] >= 0) {
                    problems.add(name + ": a title icon is drawn as a tile but measured as an image: leave it -");
                }
                List<int[]> list = rows.get(s);
                if (list.isEmpty()) {
                    problems.add(name + ": needs a row (measureSlotLabels, levelLayers[35][0])");
                }
                boolean anyAlways = false;
                for (int[] row : list) {
                    if (row[0] < 0) {
                        problems.add(name + ": every row needs a text (GameController.measureSlotLabels)");
                    } else {
                        checkText(problems, row[0], name + " row");
                    }
                    if (row[1] >= 0 && !tiles.containsKey(row[1])) {
                        problems.add(name + ": row icon " + row[1] + " is not a tile");
                    }
                    checkCommand(problems, row[2], name + " row");
                    // Conditions 0 and 10 count as always shown.
                    if (row[5] == 0 || row[5] == 10) {
                        anyAlways = true;
                    }
                    if (row[5] == 3 && (row[3] < 0 || row[3] > 5)) {
                        problems.add(name + ": condition 3 needs a high-score table 0-5 as argument");
                    }
                }
                // Text screens (type 2) need no unconditional row.
                if (!list.isEmpty() && !anyAlways && cell[1] != 2) {
                    problems.add(name + ": needs a row without a condition (GameController.layoutScreen skips disabled rows)");
                }
                if (cell[1] == 3 && list.size() != 1) {
                    problems.add(name + ": a name-entry screen has exactly one row (GameController.altText is never made)");
                }
            }
            // Only checked when those screens exist; missing screens are already reported by the
            // count check.
            if ((rows.containsKey(29) && rows.get(29).size() < 11) || (rows.containsKey(30) && rows.get(30).size() < 11)) {
                problems.add("screens 29/30 need 11 rows (tower styles 0-10)");
            }
        }
        // the sprite table
        for (Entry e : entries.values()) {
            // Sprite rows are 5 values wide: image at s*5, frames at s*5+1.
            if (e.isSpriteTable) {
                for (int s = 0; s < e.height; s++) {
                    int image = (int) e.tableValues[s * 5];
                    if (image < 0) {
                        continue;
                    }
                    checkImage(problems, image, "sprite " + s);
                    Entry img = entries.get(image);
                    int frames = (int) e.tableValues[s * 5 + 1];
                    // Height must split into whole frames of at most 127 pixels: a 64-pixel image
                    // with 4 frames gives 16-pixel frames, while 3 frames fails.
                    if (img != null && img.type == 1 && (frames <= 0 || img.height % frames != 0 || img.height / frames > 127)) {
                        problems.add("sprite " + s + ": image " + image + " height " + img.height + " is not " + frames + " frames");
                    }
                    if (img != null && img.onDemand) {
                        problems.add("sprite " + s + ": image " + image + " is loaded on demand (Display2.updateSpriteBounds needs its size)");
                    }
                }
            }
        }
        if (!problems.isEmpty()) {
            throw new BuildError("\n  " + String.join("\n  ", problems));
        }
    }

    /**
     * Only the first sprite table found decides; a sprite is used when its row exists and its
     * image is not -1.
     */
    private boolean spriteUsed(int sprite) {
        for (Entry e : entries.values()) {
            if (e.isSpriteTable) {
                return sprite < e.height && e.tableValues[sprite * 5] >= 0;
            }
        }
        return false;
    }

    private void checkText(List<String> problems, int id, String where) {
        // An id must lie inside the declared count and also be written, because languageFile fills
        // unwritten ids with "-".
        if (id < 0 || id >= textCount) {
            problems.add(where + ": text " + id + " is outside 0-" + (textCount - 1));
        } else if (!texts.containsKey(id)) {
            problems.add(where + ": text " + id + " is not written in text_en.txt");
        }
    }

    private void checkImage(List<String> problems, int index, String where) {
        // The resource must exist with type 1; on-demand images pass this test.
        Entry e = entries.get(index);
        if (e == null || e.type != 1) {
            problems.add(where + ": resource " + index + " is not an image");
        }
    }

    private static void checkCommand(List<String> problems, int command, String where) {
        // Linear search over COMMANDS.
        for (int c : COMMANDS) {
            if (c == command) {
                return;
            }
        }
        problems.add(where + ": command " + command + " does nothing in GameController.handleCommand");
    }

    // ------------------------------------------------------------------ text.lng

    private byte[] languageFile() throws IOException {
        // text.lng: 16-bit version, category byte, language count, one table row of text count,
        // name length, file length and text offset, then textCount strings.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(1); // version
        out.writeByte(0); // category
        out.writeByte(1); // one language: ResourceManager.loadLanguage loads it for every code
        out.writeShort(textCount);
        out.writeByte(languageCode.length()); // name length (not read further)
        out.writeByte(0); // file length (not read further)
        out.writeShort(0); // offset of its texts after this table
        for (int i = 0; i < textCount; i++) {
            // writeUTF writes a 16-bit byte length followed by modified UTF-8.
            out.writeUTF(texts.getOrDefault(i, "-"));
        }
        out.flush();
        return buf.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    private static void need(List<String> t, int n, Line line) {
        // Exact token count, keyword included.
        if (t.size() != n) {
            throw new BuildError(line.where + ": " + t.get(0) + " takes " + (n - 1) + " values");
        }
    }

    /** A number, or "-" for -1. */
    private static int opt(String s, Line line) {
        // -1 is the none value that the checks test with < 0 or >= 0.
        return s.equals("-") ? -1 : parseInt(s, line.where);
    }

    private static int parseInt(String s, String where) {
        try {
            // Decimal only; Integer.parseInt accepts a leading sign.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new BuildError(where + ": not a number: " + s);
        }
    }

    private static void checkRange(long v, long lo, long hi, String where) {
        // Inclusive bounds; takes long so table values and MIDI keys share it.
        if (v < lo || v > hi) {
            throw new BuildError(where + ": " + v + " is outside " + lo + ".." + hi);
        }
    }
}
