/*
 * Loads one rank's script package from the classpath resource and then drives its script runners
 * on each update, with all state held in static fields shared with ScriptRunner. loadRank reads a
 * header of rank ids and block sizes, skips the blocks of earlier ranks, then reads map lookup
 * data, NPC tables, the scripts with their command blocks, string and int pools and a command
 * table. Each script's first command decodes to an init mode: mode 0 makes it the initial script
 * that isFinished polls, and mode 1 puts it in the active set that update executes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ScriptLoader {

    private static ScriptRunner[] scripts;

    /**
     * Position of the last mode-0 script read, or -1 when the rank has none.
     */
    private static int initialIndex = -1;

    /**
     * Positions of mode-1 scripts in file order, stored as bytes, so Byte.parseByte limits a
     * listed position to 127.
     */
    private static byte[] activeIndexes;

    static byte[] eventFlags = new byte[300];

    static boolean ready = true;

    static int tempValue = 0;

    /**
     * The matched script chosen by the last update, or -1 when every active script ran.
     */
    private static int currentIndex = -1;

    public static int[] lookupTable;

    public static void reset() {

        activeIndexes = null;

        scripts = null;
    }

    public static void update() {

        // While the shared counter is positive, each call only counts it down, so a counter of 3
        // skips three updates and scripts run on the fourth.
        if (ScriptRunner.counter > 0) {

            ScriptRunner.counter--;

            return;
        }
        currentIndex = -1;

        // a matched script runs alone; otherwise every active script runs
        for (int i = 0; i < activeIndexes.length; i++)

            if (scripts[activeIndexes[i]].matched) {

                // The first matched script in activeIndexes order wins; any later matched script
                // waits.
                currentIndex = activeIndexes[i];

                break;
            }
        if (currentIndex == -1) {

            for (int i = 0; i < activeIndexes.length; i++)

                scripts[activeIndexes[i]].execute();

            return;
        }
        scripts[currentIndex].execute();
    }

    public static boolean isFinished() {

        // A rank without a mode-0 script reports finished at once.
        if (initialIndex == -1)

            return true;

        return scripts[initialIndex].isBlockDone();
    }

    public static void loadRank(int gameRank) throws IOException {

        ready = true;

        // Cleared before reading, so a rank that fails to load keeps no initial or active scripts
        // from the previous one.
        activeIndexes = null;

        initialIndex = -1;

        ScriptRunner.clearTables();

        InputStream in = "".getClass().getResourceAsStream("/SPackage.dat");

        if (in == null) {

            System.out.println("loadScript : 'SPackage.dat' not found !!!");

            return;
        }
        DataInputStream dis = new DataInputStream(in);

        // The leading char must be 'a'; otherwise the stream is closed and nothing more is read.
        char file = dis.readChar();

        if (file != 'a') {

            System.out.println("loadScript : 'SPackage.dat' is not a right file !!!");

            in.close();

            return;
        }
        // header: rank id and byte size of each rank's block
        short[] IDs = new short[dis.readShort()];

        short[] space = new short[IDs.length];

        for (int i = 0; i < IDs.length; i++) {

            IDs[i] = dis.readShort();

            space[i] = dis.readShort();
        }
        int index = -1;

        for (int i = 0; i < IDs.length; i++)

            if (IDs[i] == gameRank) {

                index = i;

                break;
            }
        if (index == -1) {

            System.out.println("loadScript :the file of this gameRank is not find!");

            in.close();

            return;
        }
        // Offset of the wanted block: with space {100, 40, 60} and index 2, start is 140, and
        // those 140 bytes after the header are read and discarded.
        long start = 0L;

        for (int i = 0; i < index; i++)

            start += space[i];

        dis.readFully(new byte[(int) start]);

        short number = dis.readShort();

        short[] lookup = new short[number];

        for (int j = 0; j < lookup.length; j++)

            lookup[j] = dis.readShort();

        number = dis.readShort();

        short[][] table = new short[number][];

        for (int list = 0; list < table.length; list++) {

            table[list] = new short[dis.readShort()];

            for (int command = 0; command < table[list].length; command++)

                table[list][command] = dis.readShort();
        }
        Vector indexes = new Vector();

        scripts = new ScriptRunner[dis.readShort()];

        for (int j = 0; j < scripts.length; j++) {

            scripts[j] = new ScriptRunner();

            number = dis.readShort();

            scripts[j].currentCommand = new short[number];

            for (int k = 0; k < scripts[j].currentCommand.length; k++)

                scripts[j].currentCommand[k] = dis.readShort();

            number = dis.readShort();

            short[][] blocks = new short[number][];

            for (int k = 0; k < blocks.length; k++) {

                number = dis.readShort();

                blocks[k] = new short[number];

                for (int commdand = 0; commdand < blocks[k].length; commdand++)

                    blocks[k][commdand] = dis.readShort();
            }
            scripts[j].load(blocks);

            int initMode = ScriptRunner.decodeInt(scripts[j].currentCommand[0]);

            // Mode 2 and any other value leave the script in neither set; it stays in scripts
            // only.
            switch (initMode) {

                case 0:

                    initialIndex = j;

                    break;

                case 1:

                    // Positions are kept as strings and parsed back to bytes below.
                    indexes.addElement("" + j);

                    break;

                case 2:
            }
        }
        if (!indexes.isEmpty()) {

            activeIndexes = new byte[indexes.size()];

            for (int j = 0; j < activeIndexes.length; j++)

                activeIndexes[j] = Byte.parseByte(indexes.elementAt(j).toString());
        }
        // Each pool string is stored as a short length followed by that many UTF-8 bytes.
        ScriptRunner.stringPool = new String[dis.readShort()];

        int pieceLength = 0;

        for (int j = 0; j < ScriptRunner.stringPool.length; j++) {

            pieceLength = dis.readShort();

            byte[] StringTemp = new byte[pieceLength];

            dis.readFully(StringTemp);

            ScriptRunner.stringPool[j] = new String(StringTemp, "UTF-8");
        }
        ScriptRunner.intPool = new int[dis.readShort()];

        for (int j = 0; j < ScriptRunner.intPool.length; j++)

            ScriptRunner.intPool[j] = dis.readInt();

        ScriptRunner.commandTable = new short[dis.readShort()][];

        for (int list = 0; list < ScriptRunner.commandTable.length; list++) {

            number = dis.readShort();

            ScriptRunner.commandTable[list] = new short[number];

            for (int command = 0; command < ScriptRunner.commandTable[list].length; command++)

                ScriptRunner.commandTable[list][command] = dis.readShort();
        }
        // These consumers and parseCommand run last, once every table and pool of the rank has
        // been read.
        Game.map.applyHeader(lookup);

        Game.loadNpcs(table);

        for (int j = 0; j < scripts.length; j++)

            scripts[j].parseCommand();

        dis.close();

        in.close();
    }

    /**
     * Copies the whole resource into memory and decodes it as UTF-8; any exception, such as a
     * missing resource giving a null stream, is printed and null is returned.
     */
    static String readResourceText(String path) {

        InputStream is = "".getClass().getResourceAsStream(path);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream(baos);

        int length = 0;

        byte[] data = new byte[2048];

        String txt = null;

        try {

            // read returns -1 at end of stream, which ends the loop.
            while ((length = is.read(data)) > 0)

                dos.write(data, 0, length);

            txt = new String(baos.toByteArray(), "UT" + 'F' + "-8");

            is.close();

            dos.close();

            baos.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
        return txt;
    }
}
