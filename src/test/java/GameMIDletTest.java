import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host against a scripted HTTP server on
 * 127.0.0.1, and drives its screens as the phone would. The tests run in name order, one
 * player's way from the splash screen through a game to the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest {
    /**
     * The five-digit player number, then six desks, each a four-digit id and two seat digits, in
     * the shape GameServer.gameInit answers.
     */
    static final String TABLES = "12345" + "000100" + "000213" + "000320" + "000400" + "000500" + "000600";
    /**
     * Filled by the server thread in arrival order and drained by next(). A request skipped there
     * is gone, and test06 clears the queue so that stale entries cannot match.
     */
    static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    /**
     * FIFO replies keyed by request name; each request of that name takes at most one.
     */
    static final Map<String, ConcurrentLinkedQueue<byte[]>> replies = new ConcurrentHashMap<String, ConcurrentLinkedQueue<byte[]>>();
    /**
     * Set once in start() and shared by every test, so screen state carries from test to test.
     */
    static GameMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Keeps only the last path segment, so "/a/gameStart" becomes "gameStart".
            String name = exchange.getRequestURI().getPath().replaceAll(".*/", "");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the whole body first, because both decoders below need the bytes up front.
            for (int b; (b = exchange.getRequestBody().read()) >= 0; ) {
                bytes.write(b);
            }
            byte[] raw = bytes.toByteArray();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
            String body;
            // chat is one length byte, then two bytes a char
            if (name.equals("chat")) {
                // in.read() gives the byte unsigned, 0 to 255; "12345你好" is 7 chars, sent with
                // length 14, which gives 7 readChar calls.
                char[] chars = new char[in.read() / 2];
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = in.readChar();
                }
                body = new String(chars);
            } else {
                // Other requests carry one writeUTF string: a two-byte length, then modified
                // UTF-8.
                body = in.readUTF();
            }
            // The board's heartbeat polls Accept all the time; logging those polls would bury the
            // posts that next() looks for.
            if (!name.equals("Accept")) {
                requests.add(name + "?" + body);
            }
            byte[] reply = queue(name).poll();
            // A scripted reply wins; otherwise gameInit gets the table list and every other name
            // gets "A".
            reply = reply != null ? reply : wire(name.equals("gameInit") ? TABLES : "A");
            // Every gameStart waits, scripted or not, so test12 can send chat and Accept while
            // this reply is still pending.
            if (name.equals("gameStart")) {
                LockSupport.parkNanos(500000000L); // a phone network's delay, for the lobby's messages
            }
            // The declared length must match the reply, or the phone side would see a short or
            // hanging body.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // Must be set before Headless starts the MIDlet, since its first gameInit reads this URL.
        GameMIDlet.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The record store lives in memory, so each run starts with default settings (see test25's
        // defaults).
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Called from both the server thread and test threads; putIfAbsent makes both sides share one
     * queue per name.
     */
    static ConcurrentLinkedQueue<byte[]> queue(String name) {
        replies.putIfAbsent(name, new ConcurrentLinkedQueue<byte[]>());
        return replies.get(name);
    }

    static void reply(String name, String text) {
        queue(name).add(wire(text));
    }

    /** A reply as the server sends it: a length byte, then the text. */
    static byte[] wire(String text) {
        // One length byte, then one byte per char, for example wire("J1") gives {2, 'J', '1'}; the
        // texts used here are ASCII.
        byte[] bytes = new byte[text.length() + 1];
        bytes[0] = (byte) text.length();
        System.arraycopy(text.getBytes(), 0, bytes, 1, text.length());
        return bytes;
    }

    /** The body of the next request to name, skipping others. */
    static String next(String name) throws InterruptedException {
        // Waits up to 10 s for each request and drops those for other names on the way, so
        // requests must be awaited in the order they are sent.
        for (String r; (r = requests.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (r.startsWith(name + "?")) {
                return r.substring(name.length() + 1);
            }
        }
        throw new AssertionError("no " + name + " request");
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms, up to 300 times (about 15 s), then asserts once more so a timeout
        // fails with the condition's final value.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    static Displayable current() {
        return midlet.display.getCurrent();
    }

    static Object get(Object o, String field) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String field, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Chooses item in the main menu with its OK command. */
    static void menu(int item) {
        // Fires the menu's own OK handler on the test thread, as if the user had pressed it on
        // that entry.
        midlet.mainMenu.setSelectedIndex(item, true);
        midlet.mainMenu.commandAction(midlet.mainMenu.okCommand, midlet.mainMenu);
    }

    /** Chooses label in the lobby's seat menu. */
    static void seat(String label) throws Exception {
        TableCanvas table = midlet.tableCanvas;
        // The left soft key (-6) opens the seat menu; await covers the time until it is current.
        table.keyPressed(TableCanvas.KEY_SOFTKEY1);
        List seats = (List) get(table, "seatMenu");
        await(() -> current() == seats);
        select(seats, label);
        ((CommandListener) seats).commandAction(List.SELECT_COMMAND, seats);
    }

    /** Opens the board's menu with the right soft key and chooses label. */
    static void boardMenu(String label) throws Exception {
        midlet.chessCanvas.keyPressed(-7);
        await(() -> current() instanceof ChessCanvas.ChessMenu);
        choose((List) current(), label);
    }

    /**
     * No match leaves the selection as it was; if labels repeat, the last match stays selected.
     */
    static void select(List list, String label) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
            }
        }
    }

    static void choose(List list, String label) throws Exception {
        select(list, label);
        // The list keeps its OK command in a private field, so it is read by reflection.
        Command ok = (Command) get(list, "okCommand");
        command(() -> ((CommandListener) list).commandAction(ok, list));
    }

    /**
     * Runs a command on the event thread, as the phone does, and holds that thread until the
     * fixture has the request it sends (1 s at most). Then waits until the heartbeat that the
     * board's showNotify starts has posted its first Accept and sleeps, so the next command comes
     * no sooner than a person's does.
     */
    static void command(Runnable action) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(() -> {
            // Snapshot of the log size; a new entry means the action has sent its request.
            int before = requests.size();
            action.run();
            // At most 20 parks of 50 ms, which is the 1 s cap.
            for (int i = 0; i < 20 && requests.size() == before; i++) {
                LockSupport.parkNanos(50000000L);
            }
            midlet.display.callSerially(done::countDown); // after the showNotify the action queued
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // heartbeatThread is null when no heartbeat runs. Thread.State is ordered NEW, RUNNABLE,
        // BLOCKED, WAITING, TIMED_WAITING, TERMINATED, so ">= TIMED_WAITING" accepts a sleeping or
        // finished thread.
        Thread beat = (Thread) get(midlet.chessCanvas, "heartbeatThread");
        await(() -> beat == null || beat.getState().compareTo(Thread.State.TIMED_WAITING) >= 0);
    }

    @Test
    public void test01_splashThenMainMenu() throws Exception {
        // The splash must appear first and then give way to the main menu on its own.
        await(() -> current() instanceof SplashCanvas);
        await(() -> current() == midlet.mainMenu);
    }

    @Test
    public void test02_levelAndGenderListsOpenOnStoredChoiceAndStoreNewOne() throws Exception {
        MainMenu m = midlet.mainMenu;
        // Menu item 1 opens the level list and item 2 the gender list; their choices go to records
        // 2 and 3.
        List[] lists = {m.levelList, m.genderList};
        int[] chosen = {2, 1};
        for (int i = 0; i < 2; i++) {
            List list = lists[i];
            menu(i + 1);
            await(() -> current() == list);
            list.setSelectedIndex(chosen[i], true);
            m.commandAction(m.okCommand, list);
            assertEquals("" + chosen[i], midlet.settingsStore.readRecord(i + 2));
            await(() -> current() == m);
            // Resets the selection before reopening, so the check below proves the list reloads
            // the stored choice.
            list.setSelectedIndex(0, true);
            menu(i + 1);
            assertEquals(chosen[i], list.getSelectedIndex());
            m.commandAction(m.backCommand, list);
            await(() -> current() == m);
        }
    }

    @Test
    public void test03_rulesAndVersionFormsGoBackToMenu() throws Exception {
        MainMenu m = midlet.mainMenu;
        Form[] forms = {m.rulesForm, m.versionForm};
        for (Form form : forms) {
            // Item 3 is the rules form and item 4 the version form.
            menu(form == m.rulesForm ? 3 : 4);
            await(() -> current() == form);
            m.commandAction(m.backCommand, form);
            await(() -> current() == m);
        }
    }

    @Test
    public void test04_startGameSendsInitAndShowsTables() throws Exception {
        menu(0);
        // A new phone sends number 00000, then gender 1 and level 2 as chosen in test02.
        assertEquals("101" + "00000" + "1" + "2" + "20", next("gameInit"));
        await(() -> TABLES.equals(get(midlet.tableCanvas, "tableState")));
        // The number taken from the gameInit reply is stored in record 1.
        assertEquals("12345", midlet.settingsStore.readRecord(1));
        assertSame(midlet.tableCanvas, current());
    }

    @Test
    public void test05_seatRepliesShowTheirMessageThenTheTablesAgain() throws Exception {
        TableCanvas table = midlet.tableCanvas;
        // Each pair is a scripted gameStart reply and the message it must show: taken seat,
        // started desk, and a coins-only reply naming the five-digit balance.
        String[][] cases = {{"90", "此座位有人了"}, {"91", "此桌已经开始了"}, {"00042", "游戏币:00042太少不能进该级别"}};
        for (String[] c : cases) {
            reply("gameStart", c[0]);
            seat("入座");
            await(() -> c[1].equals(get(table, "message")));
            await(() -> (Boolean) get(table, "active"));
            assertEquals(TABLES, get(table, "tableState"));
        }
    }

    @Test
    public void test06_seatMenuSitsAtTheCursorSeatOrGoesBackToMenu() throws Exception {
        seat("回菜单");
        await(() -> current() == midlet.mainMenu);
        menu(0);
        TableCanvas table = midlet.tableCanvas;
        await(() -> TABLES.equals(get(table, "tableState")));
        // Right four times and down once; the assertion below shows this lands on desk 0004, seat
        // 1.
        for (int key : new int[] {-4, -4, -4, -4, -2}) {
            table.keyPressed(key);
        }
        // Coins 01000, then the opponent packed as number times ten plus seat digit (12346, digit
        // 1).
        reply("gameStart", "01000" + "123461");
        requests.clear();
        seat("入座");
        assertEquals("12345" + "0004" + "1" + "20", next("gameStart"));
        ChessCanvas board = midlet.chessCanvas;
        await(() -> current() == board);
        assertEquals("01000", board.coins);
        // scores[0] is the opponent from the reply; scores[1] is the player, 12345 times ten plus
        // 3.
        assertEquals(123461, board.scores[0]);
        assertEquals(123453, board.scores[1]);
    }

    @Test
    public void test07_startKeyPostsReadyAndJStartsTheGame() throws Exception {
        ChessCanvas board = midlet.chessCanvas;
        queue("Accept").add(new byte[] {5, 'A'}); // the server closes after one of five bytes
        // Waits until a heartbeat poll has taken the short reply, so the next Accept is read
        // fresh.
        await(() -> queue("Accept").isEmpty());
        board.keyPressed(-7);
        // Action 0 is ready; the player's seat digit rises by one, 123453 to 123454.
        assertEquals("12345" + "0", next("Post"));
        assertEquals(123454, board.scores[1]);
        // "J1" starts the game, with the player moving first and the board flipped.
        reply("Accept", "J1");
        await(() -> (Byte) get(board, "gameState") == 2);
        assertTrue((Boolean) get(board, "myTurn"));
        assertTrue((Boolean) get(board, "flipped"));
    }

    @Test
    public void test08_movePostsItsCodeAndKMovesTheOpponent() throws Exception {
        ChessCanvas board = midlet.chessCanvas;
        // Select, up, select: picks a piece, moves the cursor and confirms, which posts action 2
        // with the move code.
        for (int key : new int[] {-6, -1, -6}) {
            board.keyPressed(key);
        }
        assertEquals("12345" + "2" + "00365", next("Post"));
        assertFalse((Boolean) get(board, "myTurn"));
        // "K" carries the opponent's move; afterwards slot 27 of pieces holds 44 and the turn
        // comes back.
        reply("Accept", "K06644");
        await(() -> (Boolean) get(board, "myTurn"));
        assertEquals(44, ((byte[]) get(board, "pieces"))[27]);
    }

    @Test
    public void test09_inGameMenuPostsEachChoice() throws Exception {
        ChessCanvas board = midlet.chessCanvas;
        boardMenu("请求和棋");
        assertEquals("12345" + "30", next("Post"));
        for (String answer : new String[] {"同意", "拒绝"}) {
            // Each "L0" is the opponent asking for a draw; 同意 posts 31 and 拒绝 posts 32.
            reply("Accept", "L0");
            await(() -> current() instanceof List && "对方请求和棋".equals(current().getTitle()));
            choose((List) current(), answer);
            assertEquals("12345" + "3" + (answer.equals("同意") ? 1 : 2), next("Post"));
            await(() -> current() == board);
        }
        boardMenu("聊天");
        await(() -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        box.setString("你好");
        // The chat TextBox's OK is handled by the board's menu listener, which sends the chat
        // request.
        CommandListener menu = (CommandListener) get(board, "menu");
        Command ok = (Command) get(menu, "okCommand");
        command(() -> menu.commandAction(ok, box));
        assertEquals("12345你好", next("chat"));
        boardMenu("认输");
        // Resigning posts action 4, and choosing another player posts action 1, followed by a
        // fresh gameInit.
        assertEquals("12345" + "4", next("Post"));
        boardMenu("重选玩家");
        assertEquals("12345" + "1", next("Post"));
        next("gameInit");
        await(() -> current() == midlet.tableCanvas);
    }

    @Test
    public void test10_resultsShowTheirMessageOrState() throws Exception {
        ChessCanvas board = midlet.chessCanvas;
        // handleMessage runs here on the test thread; "B0" plus a packed player refreshes the
        // opponent's score.
        board.handleMessage("B0123452".getBytes());
        assertEquals(123452, board.scores[0]);
        set(board, "gameState", (byte) 2);
        // Outcome 0 (won), wager 0010 and new coins 01010, which give the message's 10 and the
        // coins field.
        board.handleMessage("C0001001010".getBytes());
        assertEquals("恭喜!你赢了10", get(board, "message"));
        assertEquals("01010", board.coins);
        assertEquals((byte) 0, get(board, "gameState"));
        board.handleMessage("M".getBytes());
        assertEquals("对方认输了！", get(board, "message"));
        // A bare "B0" means the opponent left and clears scores[0] to 0.
        board.handleMessage("B0".getBytes());
        assertEquals("对方退出了", get(board, "message"));
        assertEquals(0, board.scores[0]);
    }

    @Test
    public void test11_chatLineNamesTheSpeakerForBothSeats() throws Exception {
        ChessCanvas board = midlet.chessCanvas;
        for (int mine = 0; mine < 2; mine++) {
            for (int sender = 0; sender < 2; sender++) {
                board.myColor = mine;
                // "TS0", the sender's seat digit, then one char in two bytes (the asserted 你); the
                // line says 你 for the player's own seat and 对家 otherwise.
                board.handleMessage(new byte[] {'T', 'S', '0', (byte) ('0' + sender), 0x4f, 0x60});
                assertEquals((mine == sender ? "你" : "对家") + ": 你", get(board, "chatMessage"));
            }
        }
    }

    @Test
    public void test12_requestsSentDuringAReplyAllGoOutAndEachReplyReachesItsOwnHandler() throws Exception {
        ChessCanvas board = midlet.chessCanvas;
        reply("gameStart", "90");
        reply("Accept", "B0123450");
        // startGame sends gameStart, whose reply is held 0.5 s; chat and Accept go out during that
        // wait.
        board.startGame("0004", "1");
        assertEquals("12345" + "0004" + "1" + "20", next("gameStart")); // its reply comes 0.5 s later
        board.sendChat("hi");
        ChessCanvas.requestAccept(board);
        assertEquals("12345hi", next("chat"));
        // The Accept reply sets scores[0] while the scripted "90" from gameStart sets the table's
        // status, so each reply reaches its own handler.
        await(() -> board.scores[0] == 123450);
        assertEquals((byte) 2, get(midlet.tableCanvas, "status"));
    }

    /** A fresh board in its opening position; each pair moves the piece with that code to a square. */
    static ChessCanvas board(int... codeAndSquare) throws Exception {
        // pieces holds pairs of piece code and square; slot() finds a code's pair and +1 is its
        // square.
        ChessCanvas board = new ChessCanvas(midlet);
        byte[] pieces = (byte[]) get(board, "pieces");
        for (int i = 0; i < codeAndSquare.length; i += 2) {
            pieces[slot(board, codeAndSquare[i]) + 1] = (byte) codeAndSquare[i + 1];
        }
        return board;
    }

    static int slot(ChessCanvas board, int code) throws Exception {
        byte[] pieces = (byte[]) get(board, "pieces");
        int i = 0;
        // Steps over codes only; a code that is not on the board runs past the array's end.
        while (pieces[i] != code) {
            i += 2;
        }
        return i;
    }

    /** Each triple is a piece code, a target square and whether the move is legal. */
    static void moves(ChessCanvas board, int... codeTargetLegal) throws Exception {
        for (int i = 0; i < codeTargetLegal.length; i += 3) {
            // The piece is passed by its slot index in pieces, not by its code.
            assertEquals("piece " + codeTargetLegal[i] + " to " + codeTargetLegal[i + 1], codeTargetLegal[i + 2] == 1,
                    board.isLegalMove((byte) slot(board, codeTargetLegal[i]), (byte) codeTargetLegal[i + 1]));
        }
    }

    @Test
    public void test20_soldierStepsForwardAndSidewaysOnlyPastTheRiver() throws Exception {
        moves(board(), 2, 45, 1, 2, 36, 0, 2, 47, 0, 66, 44, 1, 66, 53, 0);
        // Soldiers 2 and 66 are first placed on 34 and 55, where sideways steps become legal.
        moves(board(2, 34, 66, 55), 2, 33, 1, 2, 44, 1, 2, 43, 0, 2, 49, 0, 2, 40, 0,
                66, 56, 1, 66, 45, 1, 66, 46, 0, 66, 64, 0);
    }

    @Test
    public void test21_chariotAndCannonNeedAClearLineOrOneScreen() throws Exception {
        moves(board(8, 5), 8, 4, 1, 8, 3, 1, 8, 0, 0, 8, 15, 1, 8, 16, 0);
        moves(board(), 48, 13, 1, 48, 10, 1, 48, 12, 0, 48, 11, 0, 48, 7, 1, 48, 87, 0);
    }

    @Test
    public void test22_horseLegAndElephantEyeAndRiver() throws Exception {
        moves(board(), 16, 27, 1, 16, 7, 1, 16, 38, 0, 24, 47, 1, 24, 7, 1, 24, 38, 0);
        moves(board(3, 38, 24, 45), 24, 27, 1, 24, 63, 0, 24, 67, 1, 24, 23, 0);
        moves(board(3, 38), 24, 47, 0);
    }

    @Test
    public void test23_advisorAndGeneralStayInThePalaceAndGeneralsMayFace() throws Exception {
        moves(board(), 32, 48, 1, 32, 28, 0, 32, 38, 0, 96, 41, 1, 96, 21, 0,
                40, 48, 1, 40, 38, 0, 40, 40, 0, 104, 41, 1, 104, 31, 0);
        moves(board(40, 37), 40, 27, 0, 40, 36, 0, 40, 47, 1);
        // Pieces 66 and 2 are given square -1, which opens the moves tested here.
        moves(board(66, -1, 2, -1), 40, 40, 1, 104, 49, 1);
    }

    @Test
    public void test24_findPieceIndexFindsOwnPiecesInBothViews() throws Exception {
        ChessCanvas board = board();
        // findPieceIndex is private, so it is called by reflection with a byte square.
        Method find = ChessCanvas.class.getDeclaredMethod("findPieceIndex", byte.class);
        find.setAccessible(true);
        set(board, "flipped", true);
        // In the flipped view, square 66 finds the piece at index 60, while squares 23 and 55 give
        // -1.
        assertEquals((byte) 60, find.invoke(board, (byte) 66));
        assertEquals((byte) -1, find.invoke(board, (byte) 23));
        assertEquals((byte) -1, find.invoke(board, (byte) 55));
        set(board, "flipped", false);
        assertEquals((byte) 24, find.invoke(board, (byte) 66));
        assertEquals((byte) -1, find.invoke(board, (byte) 23));
    }

    @Test
    public void test25_settingsStoreDefaultsAndDottedServerAddress() {
        // A new store answers "00000", "0" and "0" by default; record 4 drops the leading zeros of
        // a dotted address.
        SettingsStore store = new SettingsStore("test-store");
        assertEquals("00000", store.readRecord(1));
        assertEquals("0", store.readRecord(2));
        assertEquals("0", store.readRecord(3));
        store.writeRecord((byte) 4, "127.000.000.001");
        assertEquals("127.0.0.1", store.readRecord(4));
    }

    @Test
    public void test99_exitEndsTheMidlet() throws Exception {
        // The test returns to the main menu from wherever test25 left it, since item 5 is exit.
        midlet.showMainMenu();
        await(() -> current() == midlet.mainMenu);
        menu(5);
        // Exit has finished once the bridge no longer reports this MIDlet as current.
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
