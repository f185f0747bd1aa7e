/*
 * Runs the board screen of a two-player online Chinese chess game. handleMessage applies incoming
 * messages (game start, opponent moves, scores, results, draw offers, chat) to the shared pieces
 * array and state fields. keyPressed moves a cursor, checks the player's moves with isLegalMove
 * and reports them through sendPost. A render thread repaints about every 20 ms, drawing the
 * waiting room while gameState is below 2 and the board at 2. showNotify starts a Heartbeat thread
 * that enqueues the accept URL while the canvas is visible, so startGame should run first to build
 * that URL.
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChessCanvas extends FullCanvas implements Runnable
{
  private GameMIDlet midlet;
  private Thread renderThread;
  private boolean visible;
  /**
   * Coin balance as text, shown in the waiting room and replaced from characters 6 to 10 of a 'C'
   * message.
   */
  public String coins;
  private boolean showMessage;
  private Font font;
  private Image cursorSelect;
  private Image handImage;
  /**
   * Counts paints while a popup message is shown; drawMessage hides the popup once it passes 10,
   * or 30 after a game end.
   */
  private int timer;
  /**
   * Index 0 is the opponent and 1 is this player, as in playerNames. The last decimal digit picks
   * the avatar and whether the hand image is drawn, and the quotient by 10 is printed as the
   * score.
   */
  public int[] scores;
  public String tableNo;
  /**
   * Side digit of this player, compared with the side in 'J' messages and with a chat sender's
   * side.
   */
  public int myColor;
  private Image[] pieceImages;
  private Image[] playerImages;
  private Image switchImage;
  /**
   * True while keys may select and move pieces. It is set by a matching 'J' start or by an
   * opponent 'K' move, and cleared after this player's own move.
   */
  private boolean myTurn;
  /**
   * True when this player's side is the one named in the 'J' start. Then board points are drawn as
   * they are and the player controls codes below 56; otherwise every point is mirrored as 89 minus
   * it and the player controls codes above 56.
   */
  private boolean flipped;
  private Image cursorMove;
  private ChessMenu menu;
  private String message = "";
  private int result;
  private Image boardImage;
  private boolean gameOver;
  /**
   * Side digit from the last 'J' message, reset to -1 at the start of every handleMessage call.
   */
  private int sideIndex;
  /**
   * Whether boardImage holds the board picture rather than the waiting-room picture, so
   * updateBoardImage reloads only on a change.
   */
  private boolean boardLoaded;
  /**
   * Cursor in screen space as x * 10 + y; it is turned into a board point only when the player
   * picks.
   */
  private byte cursor;
  /**
   * Board points of the last move by either player, marked by paint; -1 means none.
   */
  private byte lastFrom;
  private byte lastTo;
  /**
   * Built by startGame; until then sendAccept and the Heartbeat request the bare server URL.
   */
  private String acceptUrl;
  /**
   * Even index in pieces of the chosen piece's code, or -1 when nothing is chosen.
   */
  private byte selectedIndex;
  private Thread heartbeatThread;
  private Heartbeat heartbeat;
  private String chatMessage;
  private int roomId;
  public int gender;
  private int wager;
  /**
   * How many paints the chat line has scrolled, 12 pixels each.
   */
  private int textOffset;
  private Image moveImage;
  /**
   * Code and board-point pairs ending with a -2 pair. A captured piece has both bytes set to -1
   * and keeps its slot, so indexes such as 8 and 40 stay fixed.
   */
  private byte[] pieces;

  private String[] playerNames;
  /**
   * Screen x and y of the two seat avatars: slot 0 at (20, 30) and slot 1 at (110, 90).
   */
  private byte[] infoPositions;
  /**
   * 0 while idle in the waiting room, 1 after pressing start and waiting for the opponent, 2
   * during play.
   */
  private byte gameState;

  /*
   Pieces are stored as pairs (piece code, position), position = x * 10 + y.

   Piece Encoding:
   bit 6-7: color
   bit 3-5: piece type

   bit 0-2: index among pieces of the same type
   */

  public ChessCanvas(GameMIDlet midlet) {
    // 游戏启动时的初始状态设置

    acceptUrl = "";
    chatMessage = null;
    playerNames = new String[] {
        "对家", "你"};
    this.infoPositions = new byte[] {
        20, 30, 110, 90};
    this.textOffset = 0;
    this.timer = 0;
    this.lastFrom = -1;
    this.lastTo = -1;
    // Example of the code layout: 104 = 64 + 5 * 8 + 0, so side 1, type 5 (the general), index 0.
    // Type numbers follow the cases of isLegalMove, 0 soldier through 6 cannon.
    this.pieces = new byte[] {
        72, 0,    /* side 1 back row: chariot, horse, elephant, advisor, general, advisor, elephant, horse, chariot */
        80, 10,
        88, 20,
        96, 30,
        104, 40,
        97, 50,
        89, 60,
        81, 70,
        73, 80,
        112, 12,  /* side 1 cannons */
        113, 72,
        64, 3,   /* side 1 soldiers */
        65, 23,
        66, 43,
        67, 63,
        68, 83,
        8, 9,   /* side 0 back row */
        16, 19,
        24, 29,
        32, 39,
        40, 49,
        33, 59,
        25, 69,
        17, 79,
        9, 89,
        48, 17,  /* side 0 cannons */
        49, 77,
        0, 6,   /* side 0 soldiers */
        1, 26,
        2, 46,
        3, 66,
        4, 86,
        -2, -2}; // end marker

    coins = "";
    tableNo = "";
    scores = new int[] {
        0, 0};
    this.midlet = midlet;
    // Menu entries that show chessCanvas return to this canvas.
    midlet.chessCanvas = this;
    gameOver = false;

    try {
      // Avatar images sit at indexes 1 and 2, which paint picks as (status digit + 1) / 2 for
      // digits 1 to 4.
      playerImages = new Image[3];
      handImage = Image.createImage("/images/hand.png");
      playerImages[1] = Image.createImage("/images/boy.png");
      playerImages[2] = Image.createImage("/images/girl.png");
      playerImages[0] = Image.createImage("/images/pep1.png");
      boardImage = Image.createImage("/images/log.png");
      boardLoaded = false;
      cursorSelect = Image.createImage("/images/cursor_select.png");
      moveImage = Image.createImage("/images/move.png");
      cursorMove = Image.createImage("/images/cursor_move.png");
      switchImage = MainMenu.loadIcon(0, 0, 8, 23, "switches.png");
      pieceImages = new Image[14];
      // Cells are taken 12 pixels apart from chess.png, row i for side and column j for type, into
      // slot j + i * 7. This is the same index paint derives from a piece code.
      for (byte i = 0; i < 2; i++) {
        for (byte j = 0; j < 7; j++) {
          pieceImages[j + i * 7] = MainMenu.loadIcon(j * 12, i * 12, 12, 12,
              "chess.png");
        }
      }

      // Repainting starts here; the Heartbeat thread itself is started only by showNotify.
      renderThread = new Thread(this);
      renderThread.start();
      heartbeat = new Heartbeat(this);
      heartbeatThread = null;
      visible = false;
    } catch (IOException ex) {}
    // Copies the starting layout into pieces and sets the idle state fields.
    resetGame();
  }

  /**
   * Package-level accessors through which Heartbeat and ChessMenu reach private state and methods.
   */
  static final boolean isVisible(ChessCanvas b) {
    return b.visible;
  }

  static final void requestAccept(ChessCanvas b) throws Exception {
    b.sendAccept();
  }

  static final byte getGameState(ChessCanvas b) {
    return b.gameState;
  }

  static final GameMIDlet getMidlet(ChessCanvas b) {
    return b.midlet;
  }

  static final void reset(ChessCanvas b) {
    b.resetGame();
  }
  
  /**
   * Any fillStyle other than 0 or 1 skips the fill. Every call then draws three nested outlines,
   * black at the edge and at inset 2, with a light one at inset 1.
   */
  final void drawBox(Graphics g, int x, int y, int w, int h, int fillStyle) {
	      // 绘制一个带边框的矩形区域
	      // fillStyle: 0=紫色, 1=深色

    if (fillStyle == 0) {
      g.setColor(102, 0, 153);
      g.fillRect(x, y, w, h);
    }

    if (fillStyle == 1) {
      g.setColor(25, 5, 15);
      g.fillRect(x, y, w, h);
    }

    g.setColor(0, 0, 0);
    g.drawRect(x, y, w, h);
    g.drawRect(x + 2, y + 2, w - 4, h - 4);
    g.setColor(226, 216, 255);
    g.drawRect(x + 1, y + 1, w - 2, h - 2);
  }

  /**
   * Loads the waiting-room picture while gameState is below 2 and the board picture at 2.
   * boardLoaded makes each switch load once instead of on every paint, and a failed load leaves
   * boardImage unchanged.
   */
  private final void updateBoardImage() {
    try {
      if (this.gameState < 2 && this.boardLoaded) {
        this.boardLoaded = false;
        this.boardImage = Image.createImage("/images/log.png");
        System.gc();
      }
      if (this.gameState == 2 && !this.boardLoaded) {
        this.boardLoaded = true;
        this.boardImage = Image.createImage("/images/board.png");
        System.gc();
      }
    } catch (Exception ex) {}
  }

  /**
   * Counts occupied points on the straight line between the two points, both ends included. A
   * piece moving along an empty line gives 1, and a capture with nothing between gives 2. Points
   * sharing no row or column give 0.
   */
  public final int countPiecesBetween(int fromX, int fromY, int toX, int toY) {
    int i = 0;

    int count = 0;
    int s = 0;
    if (fromX == toX) {
      if (fromY < toY) {
        i = fromY;
        s = toY;
      } else {
        i = toY;
        s = fromY;
      }
      for (int x = i; x <= s; x++) {
        if (!isEmpty(fromX, x)) {
          count++;
        }
      }
    }
    if (fromY == toY) {
      if (fromX < toX) {
        i = fromX;
        s = toX;
      } else {
        i = toX;
        s = fromX;
      }
      for (int x = i; x <= s; x++) {
        if (!isEmpty(x, fromY)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Setting visible false ends the Heartbeat loop at its next check; clearing heartbeatThread lets
   * showNotify start a new one.
   */
  protected final void hideNotify() {
    visible = false;
    heartbeatThread = null;
    renderThread = null;
    System.gc();
  }

  /**
   * Draws and counts down the popup while show is true, then draws and scrolls any chat line. Both
   * run on each paint, so their durations are counted in paints, about 20 ms apart.
   */
  private final void drawMessage(Graphics g, String message, boolean show) {
    if (show) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      int width = font.stringWidth(message); // 计算文本宽度（用于居中）

      g.setColor(0);
      g.fillRect(33, 40, 61, 21);
      g.setColor(180, 80, 20); // 橙色背景
      g.fillRect(33, 40, 61, 21);

      g.setFont(font);

      g.setColor(0);
      // Text is centred near x 63, with a black shadow one pixel right and down.
      g.drawString(message, (64 - width / 2), 45, Graphics.TOP | Graphics.LEFT);

      g.setColor(255, 255, 255);
      g.drawString(message, (63 - width / 2), 44, Graphics.TOP | Graphics.LEFT);

      // Game-end popups stay for 31 paints and also clear gameOver; other popups stay for 11.
      if (gameOver) {
        timer++;
        if (timer > 30) {
          timer = 0;
          this.showMessage = false;
          this.gameOver = false;
        }
      } else {
        timer++;
        if (timer > 10) {
          timer = 0;
          this.showMessage = false;
        }
      }
    }

    if (chatMessage != null) {
      // The chat line starts at the right edge (x 128) and moves 12 pixels left per paint; anchor
      // 20 is TOP | LEFT.
      drawBox(g, -4, 108, 136, 20, 1);
      g.setColor(255, 255, 255);
      g.drawString(chatMessage, 128 - (textOffset * 12), 111, 20);
      this.textOffset++;
      // Cleared once the offset passes the text width plus 128 pixels. A 10-character message goes
      // at textOffset 21, since 252 > 248.
      if (textOffset * 12 > chatMessage.length() * 12 + 128) {
        chatMessage = null;
        textOffset = 0;
      }
    }
  }

  /**
   * Puts the canvas back to the idle waiting-room state with the starting layout. gameOver, coins
   * and the message text are left as they are.
   */
  private final void resetGame() {
    this.showMessage = false;
    this.gameState = 0;
    this.cursor = 66;
    this.myTurn = false;
    this.flipped = false;
    this.selectedIndex = -1;
    // Status digits 2 and 4 drop to 1 and 3, undoing the increment made when start was pressed, so
    // the hand image goes away.
    if (this.scores[0] % 10 == 2 || this.scores[0] % 10 == 4) {
      scores[0]--;
    }
    if (this.scores[1] % 10 == 2 || this.scores[1] % 10 == 4) {
      scores[1]--;
    }
    this.lastFrom = -1;
    this.lastTo = -1;
    byte[] initialPieces = new byte[] {
        72, 0,    /* side 1 back row: chariot, horse, elephant, advisor, general, advisor, elephant, horse, chariot */
        80, 10,
        88, 20,
        96, 30,
        104, 40,
        97, 50,
        89, 60,
        81, 70,
        73, 80,
        112, 12,  /* side 1 cannons */
        113, 72,
        64, 3,   /* side 1 soldiers */
        65, 23,
        66, 43,
        67, 63,
        68, 83,
        8, 9,   /* side 0 back row */
        16, 19,
        24, 29,
        32, 39,
        40, 49,
        33, 59,
        25, 69,
        17, 79,
        9, 89,
        48, 17,  /* side 0 cannons */
        49, 77,
        0, 6,   /* side 0 soldiers */
        1, 26,
        2, 46,
        3, 66,
        4, 86,
        -2, -2, // end marker
        -1}; // stops the copy below
    

    // The -1 sentinel stops the copy after the -2 end pair, so all 66 slots of pieces are
    // rewritten and captured pieces come back.
    for (int i = 0; initialPieces[i] != -1; i++) {
      pieces[i] = initialPieces[i];
    }
  }

  /**
   * Maps a screen point to its board point and returns the even index of the player's own piece
   * there. It returns -1 for an empty point or an opponent piece.
   */
  private final byte findPieceIndex(byte position) {
    byte x = position;
    if (!flipped)      // Mirror coordinates if not flipped
    {
      x = (byte) (89 - position);
    }
    byte i = 0;
    // Skips removed slots so a captured piece's -1 cannot match, and stops at the -2 pair when
    // nothing matches.
    while ( (pieces[i] != -2) && ( (pieces[i] == -1) || (x != pieces[i + 1]))) {
      i += 2;
    }
    // Validate selection based on flip state
    if (flipped && pieces[i] < 56 && pieces[i] != -2 && pieces[i] != -1 ||
        (pieces[i] > 56 && !flipped)) {
      return i; // Valid piece selected
    } else {
      return -1; // Invalid selection
    }
  }

  /**
   * Enqueues the accept URL built by startGame; Heartbeat calls this every 1500 ms.
   */
  private final void sendAccept() throws Exception {
    midlet.requestQueue.enqueue(GameMIDlet.serverUrl + this.acceptUrl, 3);
  }

  public final void handleMessage(byte[] data) {
    String message = new String(data);
    this.sideIndex = -1;

    // Character 0 selects the action, and later fields sit at fixed character offsets.
    switch (message.charAt(0)) {
      case 'A':
        return;

      case 'B': // 长度为2表示对方退出，否则为对方分数
        if (message.length() == 2) {
          gameOver = true;
          resetGame();
          System.gc();
          scores[0] = 0;
          showMessage("对方退出了");
        } else {
          // Six digits at characters 2 to 7 replace the opponent's whole score value, status digit
          // included.
          String numStr = message.substring(2, 8);
          scores[0] = Integer.parseInt(numStr);
        }
        return;

      case 'C':
        // 游戏结束：0=赢，1=输，其他=和棋
        gameOver = true;
        // resetGame runs before showMessage because it clears the popup flag; in the other order
        // the result would never show.
        resetGame(); // 重置游戏状态
        System.gc();
        // Example: "C0005000123" gives result 0, wager 50 and coins "00123".
        result = message.charAt(1) - '0'; // 结果
        wager = Integer.parseInt(message.substring(2, 6)); // 赌注
        coins = message.substring(6, 11); // 金币

        if (result == 0) {
          showMessage("恭喜!你赢了" + wager);
        } else if (result == 1) {
          showMessage("你输了" + wager);
        } else {
          showMessage("你们和棋了再来一次");
        }
        break;

      case 'J':
        // The player whose side matches myColor gets the first turn and an unmirrored board; the
        // other side waits for a 'K' message.
        gameState = 2; // 在玩
        sideIndex = message.charAt(1) - '0'; // 阵营
        if (sideIndex == myColor)
        { // 自己的回合
          myTurn = true;
          flipped = true;
        }
        break;

      case 'K': // 对方走子

        String from = message.substring(1, 4); // 棋子编码
        String to = message.substring(4, 6); // 目标位置

        // 移除目标位置上的棋子
        int i = 0;
        // The piece at the target is cleared before the mover is looked up, so the second scan
        // cannot hit it. Example: "K00819" moves code 8 to point 19.
        while (pieces[i] != -2) {
          if ( (byte) Integer.parseInt(to) == pieces[i + 1]) {
            pieces[i] = -1;
            pieces[i + 1] = -1;
            break;
          }
          i += 2;
        }

        // 移动棋子
        i = 0;
        while (pieces[i] != -2) {
          if (Integer.parseInt(from) == pieces[i]) {
            // lastFrom takes the old point before it is overwritten, so paint can mark both ends
            // of the move.
            lastFrom = pieces[i + 1];
            lastTo = (byte) Integer.parseInt(to);
            pieces[i + 1] = (byte) Integer.parseInt(to); //移动到终点位置
            break;
          }
          i += 2;
        }
        myTurn = true;
        break;
      case 'L': // Draw request/response
        char code = message.charAt(1);
        if (code == '0') // Draw request from opponent
        {
          // Any previous menu is dropped first. The new one offers accept and refuse, which
          // ChessMenu answers with action 3.
          this.menu = null;
          System.gc();
          this.menu = new ChessMenu(false, "对方请求和棋");
          midlet.showScreen(menu);
        } else if (code == '1') // Draw accepted
        {
          this.showMessage("对方同意和棋！");
        } else // Draw denied
        {
          this.showMessage("对方拒绝和棋！");
        }
        break;

      case 'M': // Opponent resigned
        this.showMessage("对方认输了！");
        break;

      default:

        if (message.charAt(1) == 'S') // 聊天消息：第4个字节为阵营，之后为双字节字符
        {
          try {
            // Character 3 is the sender's side digit, and each following byte pair is one
            // big-endian UTF-16 unit. An odd trailing byte throws, and the catch leaves
            // chatMessage unchanged.
            int senderSide = data[3] - '0';
            // A sender on the same side as myColor gives 3 % 2 = 1 ("你"); the other side gives
            // 4 % 2 or 2 % 2 = 0 ("对家").
            int adjustedIndex = (senderSide + 3 - myColor) % 2;
            char[] messageChars = new char[ (data.length - 4) / 2]; // 消息内容
            for (int j = 4; j < data.length; j += 2) {
              // The cast to char drops the sign-extended upper bits of a negative byte, and the
              // low byte is masked to 0..255, so bytes 0x12 and 0x34 give char 0x1234.
              char highByte = (char) (((char) data[j]) << 8);
              char lowByte = ((char) data[j + 1]);
              messageChars[ (j - 4) / 2] = (char) (highByte + (char) (lowByte & 0xFF));
            }
            this.chatMessage = playerNames[adjustedIndex] + ": " +
                new String(messageChars);
            return;
          } catch (Exception ex) {}
        }
        break;
    }
  }

  /**
   * 处理按键
   */
  protected final void keyPressed(int keyCode) {
    // Keys act on the board only on this player's turn. Otherwise the right soft key either sends
    // start from the idle state or opens the menu.
    if (myTurn) {
      int x = cursor / 10;
      int y = cursor % 10;

      // The centre key is known by its game action and picks like the left soft key.
      switch (getGameAction(keyCode) == FIRE ? KEY_SOFTKEY1 : keyCode) {
        // -7 is the right soft key.
        case -7: {
          menu = null;
          System.gc();
          menu = new ChessMenu(true, "菜单");
          midlet.showScreen(menu);
          break;
        }
        // A press on one of the player's own pieces selects it, or changes the selection. A press
        // elsewhere with a selection tries to move there, so an own piece is never a move target.
        case KEY_SOFTKEY1: {
          byte pieceIndex = findPieceIndex(cursor);
          if (pieceIndex != -1) {
            selectedIndex = pieceIndex; 
          } else if (selectedIndex != -1) { 
            boolean isCapture = false;

            byte targetPosition = cursor;
            // The target becomes a board point, mirrored as 89 minus the cursor when not flipped,
            // because pieces holds board points.
            if (!flipped) {
              targetPosition = (byte) (89 - cursor);
            }

            if (isLegalMove(selectedIndex, targetPosition)) {

              int i = 0;
              while (pieces[i] != -2) {
                if (targetPosition == pieces[i + 1]) {
                  // Taking either general (codes 40 and 104) sends action 5 instead of a move. Any
                  // other capture or plain move sends action 2 with the move code.
                  if (pieces[i] == 40 || pieces[i] == 104) {
                    isCapture = true;
                    sendPost("5", "");
                  }
                  pieces[i] = -1;
                  pieces[i + 1] = -1;
                  break;
                } else {
                  i += 2;
                }
              }
              // Records the move before the selected piece's point is overwritten.
              lastFrom = pieces[selectedIndex + 1];
              lastTo = targetPosition;

              pieces[selectedIndex + 1] = targetPosition;

              myTurn = false;

              // Zero-padding and then keeping the last 3 and 2 digits gives a five-digit code.
              // Code 8 to point 19 gives "00819", and code 104 to point 5 gives "10405", the
              // layout a 'K' message is read with.
              String fromStr = "00" + pieces[selectedIndex];
              String toStr = "0" + targetPosition;
              String moveCode = fromStr.substring(fromStr.length() - 3,
                  fromStr.length()) +
                  toStr.substring(toStr.length() - 2, toStr.length());
              if (!isCapture) {
                sendPost("2", moveCode);
              }
              selectedIndex = -1;
            }
          }

          break;
        }
        // Arrow and number keys move the cursor one point, clamped to x 0..8 and y 0..9.
        case KEY_NUM4:
        case KEY_LEFT_ARROW: {
          x = --x < 0 ? 0 : x;
          break;
        }

        case KEY_NUM6:
        case KEY_RIGHT_ARROW: {
          x = ++x > 8 ? 8 : x;
          break;
        }

        case KEY_NUM2:
        case KEY_UP_ARROW: {
          y = --y < 0 ? 0 : y;

          break;
        }

        case KEY_NUM8:
        case KEY_DOWN_ARROW: {
          y = ++y > 9 ? 9 : y;
          break;
        }

      }

      // Rebuilt for every key, so keys that leave x and y alone keep the cursor unchanged.
      cursor = (byte) (x * 10 + y);
    } else if ( (gameState == 0) && (keyCode == -7)) {
      gameState = 1;
      sendPost("0", "");
      scores[1]++;
    } else {
      // Open controls menu for opponent's turn

      if (keyCode == -7) {
        menu = null;
        System.gc();
        menu = new ChessMenu(true, "菜单");
        midlet.showScreen(menu);
      }
    }

    // Draws the effect of the key at once instead of waiting for the render thread.
    repaint();
    serviceRepaints();
  }

  /**
   * Scans the position slots (odd indexes) up to the -2 end. Removed pieces hold -1, which never
   * equals a point from 0 to 89.
   */
  public final boolean isEmpty(int x, int y) {
    int target = x * 10 + y;
    for (int i = 1; pieces[i] != -2; i += 2) {
      if (pieces[i] == target) {
        return false;
      }
    }
    return true;
  }

  /**
   * Screen pixels come from screen points as 6 + x * 13 and 6 + y * 13, so point 66 is drawn at
   * (84, 84). Board points are mirrored as 89 minus the point first when not flipped.
   */
  protected final void paint(Graphics g) {
    int x, y, cursorPos, imageIndex;
    updateBoardImage(); // 更新背景图像
    g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT); // 绘制背景 (0,0)左 上
    if (gameState < 2) { // 等待开始的界面
      drawText("桌号:" + tableNo, 1, 5, g, 0);
      for (int i = 0; i < 2; i++) {
        // A status digit of 1 or 2 gives avatar (d + 1) / 2 = 1, and 3 or 4 gives 2.
        if (scores[i] % 10 != 0) {
          g.drawImage(playerImages[ (scores[i] % 10 + 1) / 2],
              infoPositions[i * 2], infoPositions[1 + i * 2],
              Graphics.VCENTER | Graphics.HCENTER); // 绘制玩家头像
          // Prints the score part with its first two characters cut off, so 123456 becomes "3456".
          g.drawString(String.valueOf(scores[i] / 10).substring(2), // 绘制玩家分数
              infoPositions[i * 2] - 9, infoPositions[1 + i * 2] + 9,
              Graphics.TOP | Graphics.LEFT);
        }
        if ( (scores[i] % 10 == 2) || (scores[i] % 10 == 4)) {
          g.drawImage(handImage, infoPositions[i * 2],
              infoPositions[1 + i * 2] - 12, Graphics.VCENTER | Graphics.HCENTER);
        }
      }
      if (gameState == 0) {

        drawText("游戏币:" + coins, 2, 112, g, 0);
        g.setColor(58, 110, 165); // 蓝色背景
        g.fillRoundRect(97, 109, 31, 19, 12, 12); // 内部填充
        drawText("开始", 100, 112, g, 0);
      } else { // 等待对方开始

        drawText("二人游戏等待对方开始", 5, 112, g, 1);

      }
    } else if (gameState == 2) { // 在游戏中
      for (int i = 0; pieces[i] != -2; i += 2) {
        if (pieces[i] != -1) { //绘制棋子
          // Side 0 codes divided by 8 give their type, 0..6. Side 1 codes give 8..14 and drop by
          // one to 7..13, so 104 / 8 = 13 gives image 12.
          imageIndex = pieces[i] / 8 < 7 ? pieces[i] / 8 : pieces[i] / 8 - 1;
          cursorPos = flipped ? pieces[i + 1] : 89 - pieces[i + 1];
          g.drawImage(pieceImages[imageIndex], 6 + (cursorPos / 10) * 13, //从原始坐标转换到屏幕
              6 + (cursorPos % 10) * 13,
              Graphics.VCENTER | Graphics.HCENTER);
        }
      }
      if (lastFrom != -1) {
        cursorPos = flipped ? lastFrom : 89 - lastFrom; //上次走子起点
        g.drawImage(moveImage, 6 + (cursorPos / 10) * 13, //从原始坐标转换到屏幕
            6 + (cursorPos % 10) * 13,
            Graphics.VCENTER | Graphics.HCENTER);
        cursorPos = flipped ? lastTo : 89 - lastTo; //上次走子终点
        g.drawImage(moveImage, 6 + (cursorPos / 10) * 13, //从原始坐标转换到屏幕
            6 + (cursorPos % 10) * 13,
            Graphics.VCENTER | Graphics.HCENTER);
      }
      if (this.myTurn) //轮到我下时
      {
        x = 6 + (cursor / 10) * 13;
        y = 6 + (cursor % 10) * 13;
        g.drawImage(cursorMove, x, y, Graphics.VCENTER | Graphics.HCENTER); //Draw move cursor
        if (selectedIndex != -1) { //画框框
          // Draw selected piece highlight
          cursorPos = pieces[selectedIndex + 1];
          if (!flipped) {
            cursorPos = 89 - cursorPos;
          }
          x = 6 + (cursorPos / 10) * 13; //位置
          y = 6 + (cursorPos % 10) * 13; //位置
          g.drawImage(cursorSelect, x, y, Graphics.VCENTER | Graphics.HCENTER);
        }
        g.drawImage(switchImage, 120, 105, Graphics.VCENTER | Graphics.HCENTER); //Draw turn indicator
      } else {
        g.drawImage(switchImage, 120, 23, Graphics.VCENTER | Graphics.HCENTER); //Draw waiting turn indicator
      }
    }
    // Runs in every state, so popups and chat also appear over the waiting room.
    drawMessage(g, message, showMessage); // 游戏中的提示信息
  }

  /**
   * Action codes used in this file: 0 start, 1 reselect players, 2 move with its five-digit code,
   * 3 draw with 0 offer, 1 accept or 2 refuse, 4 resign or exit, 5 general captured. roomId,
   * action and value are joined with no separator.
   */
  public final void sendPost(String action, String value) {
    String postUrl = "chinachess/Post?" + this.roomId + action + value;
    midlet.requestQueue.enqueue(GameMIDlet.serverUrl + postUrl, 5);
  }

  /**
   * Uses settings record 1, the value startGame also parses as roomId, and appends the message
   * text as it is.
   */
  public final void sendChat(String message) {
    String recordId = midlet.settingsStore.readRecord(1);
    String chatUrl = "chat?" + recordId + message;
    midlet.requestQueue.enqueue(GameMIDlet.serverUrl + chatUrl, 4);
  }

  /**
   * Checks only the geometry and blocking of a move for the piece at pieceIndex; any point outside
   * a rule gives false. Whether the target holds an own piece is settled earlier, since keyPressed
   * treats a press on an own piece as reselection.
   */
  public final boolean isLegalMove(byte pieceIndex, byte targetPos) {
    int count = 0;
    int side = pieces[pieceIndex] >>> 6;
    int pieceType = pieces[pieceIndex] >>> 3 & 7;
    int piecePos_X = (pieces[pieceIndex + 1]) / 10;
    int piecePos_Y = (pieces[pieceIndex + 1]) % 10;
    int targetPos_X = targetPos / 10;
    int targetPos_Y = targetPos % 10;
    // Indexes 9 and 41 are the point slots of the side 1 and side 0 generals, fixed because
    // captured pieces keep their slots.
    int blackJiang_X = pieces[9] / 10;
    int blackJiang_Y = pieces[9] % 10;
    int redJiang_X = pieces[41] / 10;
    int redJiang_Y = pieces[41] % 10;

    switch (pieceType) {
      case 0: { //卒
        // Side 0 advances toward y 0 and may step sideways along its rank at y 4 or less; side 1
        // advances toward y 9 and steps sideways from y 5.
        if (side == 0) {
          if ( (piecePos_Y >= 0) &&
              (piecePos_Y < 5) && (piecePos_Y == targetPos_Y) &&
              (Math.abs(piecePos_X - targetPos_X) == 1)) {
            return true; //Lateral move
          }
          if ( (piecePos_X == targetPos_X) && (piecePos_Y -
              targetPos_Y == 1)) {
            return true;
          }
        } else {
          if ( (piecePos_Y > 4) &&
              (piecePos_Y <= 9) && (piecePos_Y == targetPos_Y) &&
              (Math.abs(piecePos_X - targetPos_X) == 1)) {
            return true;
          }
          if ( (piecePos_X == targetPos_X) && (targetPos_Y -
              piecePos_Y == 1)) {
            return true;
          }
        }
        break;
      }
      case 1: { //車
        // An empty target with a count of 1 means only the chariot is on the line. An occupied
        // target with 2 means the chariot and its capture, with nothing between.
        if (isEmpty(targetPos_X, targetPos_Y) &&
            countPiecesBetween(piecePos_X, piecePos_Y, targetPos_X,
            targetPos_Y) == 1) {
          return true;
        }
        if (! (isEmpty(targetPos_X, targetPos_Y)) &&
            countPiecesBetween(piecePos_X, piecePos_Y, targetPos_X,
            targetPos_Y) == 2) {
          return true;
        }
        break;
      }
      case 2: { //馬
        // The horse's leg point, one step along the long side of the L, must be empty.
        if (Math.abs(targetPos_X - piecePos_X) == 1) {
          if ( (targetPos_Y - piecePos_Y == 2) &&
              (isEmpty(piecePos_X, piecePos_Y + 1))) {
            return true;
          }
          if ( (piecePos_Y - targetPos_Y == 2) &&
              (isEmpty(piecePos_X, piecePos_Y - 1))) {
            return true;
          }
        }
        if (Math.abs(targetPos_Y - piecePos_Y) == 1) {
          if ( (targetPos_X - piecePos_X == 2) &&
              (isEmpty(piecePos_X + 1, piecePos_Y))) {
            return true;
          }
          if ( (piecePos_X - targetPos_X == 2) &&
              (isEmpty(piecePos_X - 1, piecePos_Y))) {
            return true;
          }
        }
        break;
      }
      case 3: { // 相
        // Side 0 elephants stay in y 5..9 and side 1 in y 0..4, and the middle point of the
        // diagonal must be empty.
        if ( ( (side == 0 && targetPos_Y > 4 && targetPos_Y <= 9)) ||
            ( (side == 1 && targetPos_Y >= 0 && targetPos_Y < 5))) {
          if ( (targetPos_X - piecePos_X == 2) &&
              (piecePos_Y - targetPos_Y == 2) &&
              (isEmpty(piecePos_X + 1, piecePos_Y - 1))) {
            return true;
          }
          if ( (targetPos_X - piecePos_X == 2) &&
              (targetPos_Y - piecePos_Y == 2) &&
              (isEmpty(piecePos_X + 1, piecePos_Y + 1))) {
            return true;
          }
          if ( (piecePos_X - targetPos_X == 2) &&
              (piecePos_Y - targetPos_Y == 2) &&
              (isEmpty(piecePos_X - 1, piecePos_Y - 1))) {
            return true;
          }
          if ( (piecePos_X - targetPos_X == 2) &&
              (targetPos_Y - piecePos_Y == 2) &&
              (isEmpty(piecePos_X - 1, piecePos_Y + 1))) {
            return true;
          }
        }

        break;
      }
      case 4: { // 士
        // Palace columns are x 3..5, with rows 7..9 for side 0 and 0..2 for side 1; the step is
        // one point diagonally.
        if (targetPos_X > 2 && targetPos_X < 6) {
          if (side == 0 && targetPos_Y > 6 && targetPos_Y <= 9 &&
              Math.abs(piecePos_X - targetPos_X) == 1 &&
              Math.abs(piecePos_Y - targetPos_Y) == 1) {
            return true;
          }
          if (side == 1 && targetPos_Y >= 0 && targetPos_Y < 3 &&
              Math.abs(piecePos_X - targetPos_X) == 1 &&
              Math.abs(piecePos_Y - targetPos_Y) == 1) {
            return true;
          }
        }
        break;
      }
      case 5: { // 帥
        // Inside its palace a general steps one point straight.
        if (targetPos_X > 2 && targetPos_X < 6) {
          if ( (side == 0 && targetPos_Y > 6 && targetPos_Y <= 9) ||
              (side == 1 && targetPos_Y >= 0 && targetPos_Y < 3)) {
            if (piecePos_X == targetPos_X &&
                Math.abs(piecePos_Y - targetPos_Y) == 1) {
              return true;
            }
            if (piecePos_Y == targetPos_Y &&
                Math.abs(piecePos_X - targetPos_X) == 1) {
              return true;
            }
          }

          // The slot 8 general may take the side 0 general on the same file when the count is 2,
          // meaning only the two generals stand on it. The next test does the same for slot 40.
          if (pieceIndex == 8 && redJiang_X == targetPos_X &&
              redJiang_Y == targetPos_Y &&
              countPiecesBetween(piecePos_X, piecePos_Y,
              targetPos_X, targetPos_Y) == 2) { //两个将见面
            return true;
          }

          if (pieceIndex == 40 && blackJiang_X == targetPos_X &&
              blackJiang_Y == targetPos_Y &&
              countPiecesBetween(targetPos_X, targetPos_Y,
              piecePos_X, piecePos_Y) == 2) { //两个将见面
            return true;
          }
        }
        break;
      }
      case 6: { // 炮 
        // Quiet moves follow the chariot rule. A capture needs a count of 3: the cannon, one
        // screen and the target.
        if (isEmpty(targetPos_X, targetPos_Y) &&
            countPiecesBetween(piecePos_X, piecePos_Y, targetPos_X,
            targetPos_Y) == 1) {
          return true;
        }
        if (! (isEmpty(targetPos_X, targetPos_Y)) &&
            countPiecesBetween(piecePos_X, piecePos_Y, targetPos_X,
            targetPos_Y) == 3) {
          return true;
        }
        break;
      }
    }
    return false;
  }

  /**
   * Repaints forever, about every 20 ms; this pace sets how long popups and chat scrolling last.
   */
  public final void run() {
    while (true) {
      try {
        Thread.sleep(20); // 每20毫秒重绘一次
      } catch (Exception ex) {}
      repaint();
      serviceRepaints();
    }
  }

  /**
   * The popup appears on the next paint, and drawMessage hides it after its count.
   */
  private final void showMessage(String msg) {
    showMessage = true;
    message = msg;
  }

  /**
   * Starts a Heartbeat thread only when none is recorded; hideNotify clears the record so a later
   * show starts a new one.
   */
  protected final void showNotify() {
    visible = true;
    if (heartbeatThread == null) {
      heartbeatThread = new Thread(heartbeat);
      heartbeatThread.start();
    }
  }

  /**
   * Reads the room id from settings record 1 and gender from record 3, and builds acceptUrl before
   * the game-start request so the Heartbeat has it.
   */
  public final void startGame(String deskId, String seatId) {
    this.roomId = Integer.parseInt(midlet.settingsStore.readRecord(1));
    acceptUrl = "chinachess/Accept?" + roomId;
    this.gender = Integer.parseInt(midlet.settingsStore.readRecord(3));
    // Room id, desk, seat and code are concatenated with no separator.
    String gameStartUrl = "gameStart?" + this.roomId + deskId + seatId + midlet.initialCode;
    midlet.requestQueue.enqueue(GameMIDlet.serverUrl + gameStartUrl, 2);
  }

  /**
   * Draws white text over a black copy one pixel right and down.
   */
  private final void drawText(String text, int x, int y, Graphics g,
                              int mode) {
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0, 0, 0);
    g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(255, 255, 255);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
  }

  /**
   * A List menu. The in-game form (inGame true) lists chat, back, resign and draw request while
   * playing, reselect and exit. The other form answers an opponent's draw offer.
   */
  final class ChessMenu extends List implements CommandListener {
    private TextBox inputBox;
    private Command okCommand;
    private final ChessCanvas board;

    ChessMenu(boolean inGame, String title) {
      super(title, List.IMPLICIT);
      board = ChessCanvas.this;
      if (inGame) {
        this.append("聊天", null);
        this.append("返回", null);
        // Resign and draw request are listed only during play (gameState 2).
        if (ChessCanvas.getGameState(this.board) == 2) {
          this.append("认输", null);
          this.append("请求和棋", null);
        }
        this.append("重选玩家", null);
        this.append("退出游戏", null);
        this.okCommand = new Command("确定", Command.OK, 1);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
      } else {
        this.append("同意", null);
        this.append("拒绝", null);
        this.okCommand = new Command("确定", Command.OK, 1);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
      }
    }

    /**
     * The chosen item's text decides the action. okCommand is shared with the chat TextBox, so the
     * displayable tells the two apart.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
      if ( (displayable == this) && (cmd == this.okCommand)) {
        String selected;
        if ( (selected = this.getString(this.getSelectedIndex())).equals("聊天")) {
          this.inputBox = new TextBox("想说的话", "", 100, TextField.ANY);
          this.inputBox.addCommand(this.okCommand);
          this.inputBox.setCommandListener(this);
          ChessCanvas.getMidlet(this.board).showScreen(this.inputBox);
        } else if (selected.equals("返回")) {
          ChessCanvas.getMidlet(this.board).showScreen(ChessCanvas.getMidlet(this.board).
                                               chessCanvas);
        } else if (selected.equals("重选玩家")) {
          this.board.sendPost("1", "");
          ChessCanvas.reset(this.board);
          ChessCanvas.getMidlet(this.board).tableCanvas.sendInit(true);
        } else if (selected.equals("认输")) {
          this.board.sendPost("4", "");
          ChessCanvas.getMidlet(this.board).showScreen(ChessCanvas.getMidlet(this.board).
                                               chessCanvas);
        } else if (selected.equals("请求和棋")) {
          this.board.sendPost("3", "0");
          ChessCanvas.getMidlet(this.board).showScreen(ChessCanvas.getMidlet(this.board).
                                               chessCanvas);
        } else if (selected.equals("同意")) {
          this.board.sendPost("3", "1");
          ChessCanvas.getMidlet(this.board).showScreen(ChessCanvas.getMidlet(this.board).
                                               chessCanvas);
        } else if (selected.equals("拒绝")) {
          this.board.sendPost("3", "2");
          ChessCanvas.getMidlet(this.board).showScreen(ChessCanvas.getMidlet(this.board).
                                               chessCanvas);
        } else {
          // The only item left to reach here is the in-game exit, which sends action 4 before
          // closing the app.
          this.board.sendPost("4", "");
          ChessCanvas.getMidlet(this.board).exitApp();
        }
      } else if ( (displayable == this.inputBox) && (cmd == this.okCommand)) {
        // Sends the typed chat text and returns to the board.
        this.board.sendChat(this.inputBox.getString());
        ChessCanvas.getMidlet(this.board).showScreen(ChessCanvas.getMidlet(this.board).
                                             chessCanvas);
      }
    }
  }
}
