/*
 * Holds the game's shared static state and services: screen size, fonts, the current language's
 * text lines, the language lists, the sound and vibration flags, MIDI and iMelody players, and
 * record-store helpers. Saving works in two phases: beginRecordWrite creates a buffer, the write
 * methods append to it through a DataOutputStream, and writeRecord copies its bytes into a record.
 * Loading is the reverse: readRecord loads a record into recordReader, and the read methods
 * consume it in the order the values were written. Text loading also has an order: loadLanguages
 * fills the arrays that loadStrings indexes with currentSlot, and loadStrings creates the buffer
 * that replaceAll reuses.
 */
package unnamed;

import com.sonyericsson.app.game.blackdeal.BlackDealMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameData {
    public static int screenWidth;
    public static int screenHeight;
    public static String gameName;
    public static String gameVersion;
    public static String phoneModel;
    public static int currentSlot;
    /**
     * Zero enables sound: restartMusic plays only when the value is not 1.
     */
    public static int soundOn = 0;
    /**
     * Zero enables vibration: vibrate acts only when the value is not 1.
     */
    public static int vibrationOn = 0;
    public static Font largeFont;
    public static Font smallFont;
    public static final int[][] slotPositions;
    public static final int[][] slotPositionsAlt;
    /**
     * Text of the current language split on carriage returns; screens read entries by fixed index,
     * and loadStrings takes the help text from entry 52.
     */
    public static String[] lines;
    /**
     * Write side of the record protocol; beginRecordWrite replaces both this stream and
     * recordBuffer, so each save starts empty.
     */
    public static DataOutputStream recordWriter;
    /**
     * Reader over the record last loaded by readRecord; it stays positioned after whatever the
     * read methods have consumed.
     */
    public static DataInputStream recordReader;
    public static ByteArrayOutputStream recordBuffer;
    public static Timer timer;
    private static Player effectPlayer;
    private static Player musicPlayer;
    private static boolean musicStarted;
    private static BlackDealMidlet midlet;
    /**
     * Buffer shared by replaceAll and created by loadStrings; replaceAll uses it without a null
     * check, so loadStrings must run first.
     */
    private static StringBuffer stringBuilder;
    public static String helpText;
    /**
     * Parallel to languageResources: entry i is the display name for the resource loadStrings
     * opens when currentSlot is i.
     */
    public static String[] languageNames;
    public static String[] languageResources;

    static {
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        slotPositions = new int[][]{{5, 30}, {24, 30}, {104, 30}};
        slotPositionsAlt = new int[][]{{6, 50}, {25, 50}, {104, 50}};
    }

    public static void setMidlet(BlackDealMidlet newMidlet) {
        midlet = newMidlet;
    }

    public static void startMusic() {
        // The flag turns later calls into no-ops, so the players are built at most once, even if
        // loading fails; after a failure the players may be null, and restartMusic's catch absorbs
        // the resulting error.
        if(!musicStarted) {
            musicStarted = true;
            timer = new Timer();

            try {
                InputStream stream = timer.getClass().getResourceAsStream("/08win_04.mid");
                musicPlayer = Manager.createPlayer(stream, "audio/midi");
                // Realizing and prefetching now acquires the decoder and media data up front, so a
                // later start does not have to.
                musicPlayer.realize();
                musicPlayer.prefetch();
                stream.close();
                stream = timer.getClass().getResourceAsStream("/blackdeal.imy");
                effectPlayer = Manager.createPlayer(stream, "audio/imelody");
                effectPlayer.realize();
                effectPlayer.prefetch();
                stream.close();
            } catch (Exception e) {
                ;
            }
        }

    }

    public static void restartMusic() {
        if(soundOn != 1) {
            try {
                musicPlayer.stop();
                musicPlayer.start();
            } catch (Exception e) {
                ;
            }
        }

    }

    public static void vibrate() {
        if(vibrationOn != 1) {
            try {
                // Uses the midlet passed to setMidlet and vibrates for 300 ms; any failure is
                // ignored.
                Display display = Display.getDisplay(midlet);
                display.vibrate(300);
            } catch (Exception e) {
                ;
            }

        }
    }

    /**
     * Makes sure the named store exists with records 1 to 3. Opening without create fails for a
     * missing store and leaves store null. The store is then created and given three zero-length
     * records, and because new stores number records from 1, later setRecord calls on ids 1 to 3
     * find a record to overwrite. The store is closed on every path.
     */
    public static void ensureRecordStore(String name) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            ;
        }

        try {
            if(store == null) {
                byte[] empty = new byte[1];
                store = RecordStore.openRecordStore(name, true);

                for(int i = 0; i < 3; ++i) {
                    store.addRecord(empty, 0, 0);
                }
            }

            closeStore(store);
        } catch (Exception e) {
            closeStore(store);
        }

    }

    /**
     * Loads record recordId into recordReader and reports whether it holds data. Opening with
     * create makes a missing store empty instead of failing. An unknown id then throws inside the
     * try, and null or zero-length data also gives false.
     */
    public static boolean readRecord(String name, int recordId) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            ;
        }

        if(store == null) {
            return false;
        } else {
            try {
                byte[] data = store.getRecord(recordId);
                if(data == null) {
                    store.closeRecordStore();
                    return false;
                }

                ByteArrayInputStream input = new ByteArrayInputStream(data);
                recordReader = new DataInputStream(input);
                // The store can close here because the reader works on the returned byte array
                // rather than on the store.
                closeStore(store);
                if(data.length == 0) {
                    return false;
                }
            } catch (Exception e) {
                closeStore(store);
                return false;
            }

            return true;
        }
    }

    /**
     * Replaces record recordId with the bytes collected since beginRecordWrite. setRecord needs
     * the id to exist already, which ensureRecordStore provides for ids 1 to 3. Returns false when
     * the store cannot be opened or the write fails.
     */
    public static boolean writeRecord(String name, int recordId) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            ;
        }

        if(store == null) {
            return false;
        } else {
            try {
                byte[] data = recordBuffer.toByteArray();
                store.setRecord(recordId, data, 0, data.length);
                closeStore(store);
                return true;
            } catch (Exception e) {
                closeStore(store);
                return false;
            }
        }
    }

    /**
     * Tolerates null and ignores close errors, so callers can use it on both the success and the
     * error path.
     */
    private static void closeStore(RecordStore store) {
        try {
            if(store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            ;
        }

    }

    public static void beginRecordWrite() {
        recordBuffer = new ByteArrayOutputStream();
        recordWriter = new DataOutputStream(recordBuffer);
    }

    /**
     * Writes a length prefix and then each value, the layout readIntArray expects; for example {2,
     * 1, 0} becomes four ints: 3, 2, 1, 0.
     */
    public static boolean writeIntArray(int[] values) {
        int length = values.length;

        try {
            recordWriter.writeInt(length);

            for(int i = 0; i < length; ++i) {
                recordWriter.writeInt(values[i]);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean writeInt(int value) {
        try {
            recordWriter.writeInt(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean writeString(String value) {
        try {
            recordWriter.writeUTF(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns -1 on any error, including reading past the end of the record, so a stored -1 cannot
     * be told apart from a failure.
     */
    public static int readInt() {
        try {
            return recordReader.readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    public static String readString() {
        try {
            return recordReader.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the length prefix and then that many ints; a truncated record or a negative length
     * returns null.
     */
    public static int[] readIntArray() {
        try {
            int length = recordReader.readInt();
            int[] values = new int[length];

            for(int i = 0; i < length; ++i) {
                values[i] = recordReader.readInt();
            }

            return values;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the whole resource of language currentSlot as UTF-8 in 1024-char chunks, splits it on
     * carriage returns, and builds helpText from entry 52. loadLanguages must have run first. Any
     * error, such as a missing resource or fewer than 53 lines, is printed and stops loading at
     * that point.
     */
    public static void loadStrings() {
        stringBuilder = new StringBuffer();
        StringBuffer buffer = new StringBuffer(1024);

        try {
            char[] chars = new char[1024];
            InputStream stream = buffer.getClass().getResourceAsStream(languageResources[currentSlot]);
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

            int read;
            while((read = reader.read(chars, 0, chars.length)) != -1) {
                buffer.append(chars, 0, read);
            }

            reader.close();
            lines = split(buffer.toString(), "\r");
            // In Java source, "\\n" is the two characters backslash and n as they appear in the
            // text file; each pair becomes a real newline.
            helpText = replaceAll(lines[52], "\\n", "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void loadLanguages() {
        StringBuffer buffer = new StringBuffer(100);

        try {
            InputStream stream = buffer.getClass().getResourceAsStream("/language.dat");
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            char[] chars = new char[1024];

            int read;
            while((read = reader.read(chars, 0, chars.length)) != -1) {
                buffer.append(chars, 0, read);
            }

            reader.close();
            // Trimming removes leading and trailing whitespace from the whole file before it is
            // cut into entries.
            String[] entries = split(buffer.toString().trim(), "\r");
            languageNames = new String[entries.length];
            languageResources = new String[entries.length];

            // each line is "name,resource"
            for(int i = 0; i < entries.length; ++i) {
                String[] parts = split(entries[i], ",");
                languageNames[i] = parts[0];
                languageResources[i] = parts[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the result in the shared stringBuilder: it appends the text before each match
     * followed by the replacement, then continues searching after the match.
     */
    private static String replaceAll(String source, String target, String replacement) {
        int start = 0;
        int index = 0;
        int targetLength = target.length();
        int builderLength;
        if((builderLength = stringBuilder.length()) > 0) {
            stringBuilder.delete(0, builderLength - 1);
        }

        while((index = source.indexOf(target, start)) >= 0) {
            String part = source.substring(start, index);
            stringBuilder.append(part);
            stringBuilder.append(replacement);
            start = index + targetLength;
        }

        if(start < source.length()) {
            String rest = source.substring(start);
            stringBuilder.append(rest);
            stringBuilder.append(replacement);
        }

        return stringBuilder.toString();
    }

    /**
     * Works in two passes: the first counts separators, plus one for a non-empty tail, to size the
     * array, and the second cuts out the pieces. For example, split("a,,b", ",") counts two
     * separators plus a tail and gives {"a", "", "b"}, the last piece coming from substring(start)
     * because indexOf returns -1. split("a,b,", ",") gives {"a", "b"}, and an empty source gives
     * an empty array.
     */
    public static String[] split(String source, String separator) {
        int start = 0;
        int index = 0;
        int count = 0;
        int separatorLength = separator.length();

        while((index = source.indexOf(separator, start)) >= 0) {
            ++count;
            start = index + separatorLength;
        }

        if(start < source.length()) {
            ++count;
        }

        String[] parts = new String[count];
        start = 0;

        for(int i = 0; i < count; ++i) {
            int next = source.indexOf(separator, start);
            if(i == count - 1 && next == -1) {
                parts[i] = source.substring(start);
            } else {
                parts[i] = source.substring(start, next);
            }

            start = next + separatorLength;
        }

        return parts;
    }
}
