/*
 * Draws a lobby of six two-seat tables from a 41-character table-state string, lets the player
 * move a cursor over the twelve seats, and hands the chosen desk and seat to
 * ChessCanvas.startGame. joinTable stores the state and enables keys, and the fire key opens
 * SeatMenu, whose seat entry records the desk and seat and shows a waiting message. handleReply
 * then either sets a refusal status, which paint shows and run answers by resending init through
 * sendInit, or fills ChessCanvas with coins and scores and switches to it. Status and cursor are
 * static, so every instance shares them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class TableCanvas extends FullCanvas implements Runnable {
    /**
     * Seat centre x coordinates for cursor columns 0 to 3; columns 0 and 1 are the two seats of a
     * left table, 2 and 3 those of a right table.
     */
    private static final byte[] seatX = {11, 55, 73, 117};
    /**
     * Row centre y coordinates; row r shows table records 2r and 2r+1.
     */
    private static final byte[] seatY = {23, 63, 103};

    private GameMIDlet midlet = null;
    private Image backgroundImage = null;
    private Font font = null;
    private Image deskImage = null;
    private Image[] personImages = null;
    private boolean active = false;
    private SeatMenu seatMenu = null;
    private boolean waiting = false;
    private Image mrsImage = null;
    private static final byte STATUS_LOADING = 1;
    private static final byte STATUS_FULL = 2;
    private static final byte STATUS_STARTED = 3;
    private static final byte STATUS_MONEY = 4;
    /**
     * One of the STATUS_ values; paint reads it only while waiting, and run resends init for the
     * three refusal values.
     */
    private static byte status;
    private Image handImage = null;
    /**
     * Lobby state from joinTable: 5 coin characters followed by six 6-character table records, 41
     * in all; empty until the first state arrives and again after sendInit(true).
     */
    private String tableState = "";
    /**
     * Seat (0 or 1) and desk id chosen in SeatMenu, later handed to ChessCanvas by handleReply.
     */
    private String seatId = "0";
    private String deskId = "0";
    /**当前光标的X 0-3**/
    private static byte cursorX;
    /**当前光标的Y 0-2**/
    private static byte cursorY;
    private String message = "";
    private boolean messageVisible = false;

    /**
     * Registers itself as the midlet's lobby and loads the images; if a load fails the IOException
     * is dropped, so that image and every one loaded after it stay null. personImages index 3 is
     * the right-seat picture used for value 0.
     */
    public TableCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        cursorY = 0;
        cursorX = 0;
        midlet.tableCanvas = this;
        messageVisible = false;
        this.active = false;
        this.waiting = false;
        seatMenu = new SeatMenu();
        try {
            personImages = new Image[4];
            deskImage = Image.createImage("/images/desk.png");
            personImages[0] = Image.createImage("/images/pep0.png");
            personImages[3] = Image.createImage("/images/pep1.png");
            personImages[1] = Image.createImage("/images/boy.png");
            personImages[2] = Image.createImage("/images/girl.png");
            handImage = Image.createImage("/images/hand.png");
            mrsImage = Image.createImage("/images/mrs.png");
            backgroundImage = Image.createImage("/images/bg.png");
        } catch (IOException e) {
        }
    }

    /**
     * Interprets the answer to a seat request: "90" and "91" are refusals, a 5-character reply is
     * a coin string with STATUS_MONEY, and anything else is an accepted seat that must hold at
     * least 11 characters, 5 of coins and then a 6-digit score.
     */
    public final void handleReply(String reply) {
        if (reply.equals("90")) {
            status = STATUS_FULL;
        } else if (reply.equals("91")) {
            status = STATUS_STARTED;
        } else if (reply.length() == 5) {
            midlet.chessCanvas.coins = reply;
            status = STATUS_MONEY;
        } else {
            // Clearing waiting stops paint from setting waiting messages before the game screen is
            // shown.
            waiting = false;
            midlet.chessCanvas.tableNo = deskId;
            midlet.chessCanvas.myColor = Integer.parseInt(seatId);
            midlet.chessCanvas.coins = reply.substring(0, 5);
            midlet.chessCanvas.scores[0] = Integer
                    .parseInt(reply.substring(5, 11));
            // Record 1 holds the coins written by joinTable. For example, "00120" with gender 1
            // gives 120*10 + 1*2 + 1 = 1203.
            midlet.chessCanvas.scores[1] = Integer.parseInt(midlet.settingsStore
                    .readRecord(1)) * 10 + midlet.chessCanvas.gender * 2 + 1;

            midlet.showScreen(midlet.chessCanvas);
        }
    }

    private void drawMessage(Graphics g, String message, boolean visible) {
        if (visible) {
            // Every paint with a visible message starts a thread. run hides the message, waits
            // about two seconds and repaints, so a message shows only briefly. While waiting,
            // paint sets the message again on each repaint, which repeats the cycle and resends
            // init for a full or started table, or one the player's coins are too few for.
            Thread thread = new Thread(this);
            thread.start();
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
            int width = font.stringWidth(message);
            g.setColor(180, 80, 20);
            // The box is centred near x 63 around the text; for a 40-pixel-wide message it spans x
            // 41 to 85 and y 40 to 61.
            g.fillRect(61 - width / 2, 40, width + 4, 21);
            g.setFont(font);
            g.setColor(0x000000);
            // The black copy one pixel right and down gives the white text a shadow.
            g.drawString(message, 64 - width / 2, 45, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffffff);
            g.drawString(message, 63 - width / 2, 44, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Keys are ignored until joinTable sets active, and again once a seat is requested. The cursor
     * is clamped to the 4 by 3 seat grid; for example, right at column 3 stays at 3.
     */
    protected final void keyPressed(int keyCode) {
        if (this.active) {
            // The centre key is known by its game action, since its key code differs by phone.
            switch (getGameAction(keyCode) == FIRE ? KEY_SOFTKEY1 : keyCode) {
                case KEY_NUM2:
                case KEY_UP_ARROW:
                    cursorY--;
                    if (cursorY < 0) {
                        cursorY = 0;
                    }
                    break;
                case KEY_NUM8:
                case KEY_DOWN_ARROW:
                    cursorY++;
                    if (cursorY > 2) {
                        cursorY = 2;
                    }
                    break;
                case KEY_NUM4:
                case KEY_LEFT_ARROW:
                    cursorX--;
                    if (cursorX < 0) {
                        cursorX = 0;
                    }
                    break;
                case KEY_NUM6:
                case KEY_RIGHT_ARROW:
                    cursorX++;
                    if (cursorX > 3) {
                        cursorX = 3;
                    }
                    break;
                case KEY_SOFTKEY1:
                    midlet.showScreen(seatMenu);
                    break;
            }

            // Any other key also lands here, so every key press while active repaints
            // synchronously.
            repaint();
            serviceRepaints();
        }
    }

    /**
     * The tables are drawn only when the state has exactly 41 characters; otherwise only the
     * connecting message appears.
     */
    protected final void paint(Graphics g) {
        byte cx = 0;
        byte cy = 0;
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if ((tableState.compareTo("") != 0) && (tableState.length() == 41)) {
            String personInfo;
            g.setColor(0xffffffff);
            for (int i = 0; i < 6; i++) {
                // Record i starts at 5 + 6i, after the coin prefix; for i = 2 it is characters 17
                // to 22. Its first four characters are the desk id SeatMenu uses, of which the
                // last three are drawn, and its last two are single digits for the left and right
                // seat.
                personInfo = tableState.substring(i * 6 + 5, i * 6 + 11);
                String coins = personInfo.substring(0, 4);
                byte color0 = (byte) Integer.parseInt(personInfo.substring(4, 5));
                byte color1 = (byte) Integer.parseInt(personInfo.substring(5, 6));

                //计算人像位置
                cy = seatY[i / 2];
                // Table i sits in row i/2; even records use seatX[0] and seatX[1], odd ones
                // seatX[2] and seatX[3], with the desk centred between. For i = 3: y 63, seats at
                // x 73 and 117, desk at 95.
                cx = i % 2 == 0 ? seatX[0] : seatX[2];
                byte x1 = i % 2 == 0 ? seatX[1] : seatX[3];

                g.drawImage(deskImage, (cx + x1) / 2, cy, Graphics.VCENTER | Graphics.HCENTER);

                //绘制人像
                g.drawImage(personImages[(color0 + 1) / 2], cx, cy, Graphics.VCENTER | Graphics.HCENTER);

                // The left seat image index is (value+1)/2, so 0 gives pep0, 1 or 2 the boy and 3
                // or 4 the girl; on the right, 0 instead gives pep1 at index 3.
                byte colorIndex = (color1 == 0) ? 3 : (byte) ((color1 + 1) / 2);
                g.drawImage(personImages[colorIndex], x1, cy, Graphics.VCENTER | Graphics.HCENTER);

                //画了手的位置
                if ((color0 == 2) || (color0 == 4)) {
                    // Values 2 and 4 also draw the hand 14 pixels outside the seat, left of the
                    // left seat and right of the right seat.
                    g.drawImage(handImage, cx - 14, cy, Graphics.VCENTER | Graphics.HCENTER);
                }
                if ((color1 == 2) || (color1 == 4)) {
                    g.drawImage(handImage, x1 + 14, cy, Graphics.VCENTER | Graphics.HCENTER);
                }
                //画钱
                g.setColor(0x000000);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL));
                g.drawString(coins.substring(1), (cx + x1) / 2 - 10, cy + 10, Graphics.TOP | Graphics.LEFT);
            }

            // The 18-pixel frame around the cursor seat is light on its top and left edges and
            // dark on the bottom and right.
            cx = seatX[cursorX];
            cy = seatY[cursorY];

            //画框
            g.setColor(0xffffffff);
            g.drawLine(cx - 9, cy - 9, cx - 9, cy + 9);
            g.drawLine(cx - 9, cy - 9, cx + 9, cy - 9);
            g.setColor(0x000000);
            g.drawLine(cx - 9, cy + 9, cx + 9, cy + 9);
            g.drawLine(cx + 9, cy - 9, cx + 9, cy + 9);

            //画菜单
            g.drawImage(mrsImage, 5, 123, Graphics.VCENTER | Graphics.HCENTER);

            //等待界面
            if (waiting) {
                // Each waiting status only sets the message; drawMessage below draws it and starts
                // the thread that hides it again.
                if (status == STATUS_LOADING) {
                    showMessage("正在连接服务器.....");
                } else if (status == STATUS_FULL) {
                    showMessage("此座位有人了");
                } else if (status == STATUS_STARTED) {
                    showMessage("此桌已经开始了");
                } else if (status == STATUS_MONEY) {
                    showMessage("游戏币:" + midlet.chessCanvas.coins + "太少不能进该级别");
                }
            }

            drawMessage(g, message, messageVisible);
        } else {
            // Before any state arrives the connecting message is drawn on every paint, which also
            // starts the run thread; on its first pass that thread creates ChessCanvas if it is
            // missing.
            showMessage("正在连接服务器.....");
            drawMessage(g, message, messageVisible);
        }
    }

    /**
     * Runs on the thread started by drawMessage. If the midlet has no ChessCanvas, it creates one
     * and repaints at once without waiting. Exceptions, including interruption, are swallowed so
     * the repaint still happens.
     */
    public final void run() {
        messageVisible = false;

        try {
            if (midlet.chessCanvas == null) {
                midlet.chessCanvas = new ChessCanvas(midlet);
                System.gc();
            } else {
                // Only refusals resend init, keeping the current tables; the loading status just
                // waits and repaints, so the connecting message keeps cycling.
                if (status == STATUS_FULL || status == STATUS_STARTED || status == STATUS_MONEY) {
                    sendInit(false);
                }

                Thread.sleep(2000);
            }
        } catch (Exception e) {
        }

        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Only marks the message for the next drawMessage; it does not repaint.
     */
    private void showMessage(String message) {
        messageVisible = true;
        this.message = message;
    }

    /**
     * Drops the splash screen reference so it can be collected, then queues a gameInit request
     * built from the client id, records 1, 3 and 2 in that order, and the initial code.
     */
    public final void sendInit(boolean reset) {
        if (midlet.splashCanvas != null) {
            midlet.splashCanvas = null;
            System.gc();
        }

        String initString = "gameInit?" + GameMIDlet.clientId;
        initString += midlet.settingsStore.readRecord(1);
        initString += midlet.settingsStore.readRecord(3);
        initString += midlet.settingsStore.readRecord(2);
        initString += midlet.initialCode;
        midlet.requestQueue
                .enqueue(GameMIDlet.serverUrl + initString, 1);
        // true clears the table state and shows the lobby, so paint shows the connecting message
        // until new state arrives; false keeps the current tables and message on screen, since
        // showing the lobby again would repaint it at once and hide the message.
        tableState = reset ? "" : tableState;
        if (reset) {
            midlet.showScreen(midlet.tableCanvas);
        }
    }

    /**
     * Called with fresh lobby state: enables key handling, ends waiting, and stores the first five
     * characters, the coins, as record 1, which handleReply later reads. The state needs at least
     * five characters, or substring throws.
     */
    public final void joinTable(String tableState) {
        this.tableState = tableState;
        active = true;
        waiting = false;

        //写入游戏币
        midlet.settingsStore.writeRecord((byte) 1, this.tableState.substring(0, 5));
    }

    /**
     * Static accessors used by SeatMenu; each setter returns the value it assigns.
     */
    static final GameMIDlet getMidlet(TableCanvas tableCanvas) {
        return tableCanvas.midlet;
    }

    static final boolean setWaiting(TableCanvas tableCanvas, boolean val) {
        return tableCanvas.waiting = val;
    }

    static final byte setStatus(byte val) {
        return status = val;
    }

    static final boolean setActive(TableCanvas tableCanvas, boolean val) {
        return tableCanvas.active = val;
    }

    static final byte getCursorX() {
        return cursorX;
    }

    static final byte getCursorY() {
        return cursorY;
    }

    static final String getDeskId(TableCanvas tableCanvas) {
        return tableCanvas.deskId;
    }

    static final String setDeskId(TableCanvas tableCanvas, String val) {
        return tableCanvas.deskId = val;
    }

    static final String getTableState(TableCanvas tableCanvas) {
        return tableCanvas.tableState;
    }

    static final String getSeatId(TableCanvas tableCanvas) {
        return tableCanvas.seatId;
    }

    static final String setSeatId(TableCanvas tableCanvas, String val) {
        return tableCanvas.seatId = val;
    }

    /**
     * Menu opened by the fire key; any command, the OK command or the list's implicit select, acts
     * on the selected entry, matched by its text.
     */
    final class SeatMenu extends List implements CommandListener {
        private final TableCanvas table = TableCanvas.this;
        private Command selectCommand = null;

        SeatMenu() {
            super("", List.IMPLICIT);
            append("入座", null);
            append("返回", null);
            append("回菜单", null);
            selectCommand = new Command("确定", Command.OK, 1);
            addCommand(selectCommand);
            setCommandListener(this);
        }

        public final void commandAction(Command c, Displayable d) {
            String selectedAction = getString(getSelectedIndex());

            if (selectedAction.equals("入座")) {
                if (TableCanvas.getMidlet(table).chessCanvas == null) {
                    TableCanvas.getMidlet(table).chessCanvas = new ChessCanvas(TableCanvas.getMidlet(table));
                    System.gc();
                }

                // Waiting with STATUS_LOADING makes paint show the connecting message, and
                // clearing active blocks cursor moves until the reply arrives.
                TableCanvas.setWaiting(table, true);
                TableCanvas.setStatus(STATUS_LOADING);
                TableCanvas.setActive(table, false);
                TableCanvas.getMidlet(table).showScreen(TableCanvas.getMidlet(table).tableCanvas);

                // Maps the cursor to a table record and seat, with columns 2 and 3 giving odd
                // records. For cursorX 3 and cursorY 1: record 3, seat 1, desk id from characters
                // 23 to 26 of the state.
                int recordIndex = (TableCanvas.getCursorX() > 1) ? (2 * TableCanvas.getCursorY()
                        + 1) : (2 * TableCanvas
                        .getCursorY());
                int seat = TableCanvas.getCursorX() % 2;
                TableCanvas.setDeskId(table, TableCanvas.getTableState(table).substring(recordIndex * 6 + 5,
                        recordIndex * 6 + 9));
                TableCanvas.setSeatId(table, String.valueOf(seat));
                TableCanvas.getMidlet(table).chessCanvas.startGame(TableCanvas
                        .getDeskId(table), TableCanvas.getSeatId(table));
            } else if(selectedAction.equals("回菜单")){
                // 回菜单 leaves the lobby for the main menu.
                TableCanvas.getMidlet(table).showMainMenu();
            } else {
                // 返回 returns to the lobby canvas, keeping the cursor and the table state.
                TableCanvas.getMidlet(table).showScreen(TableCanvas.getMidlet(table).tableCanvas);
            }
        }
    }
}
