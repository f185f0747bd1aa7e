/**
 * While the board is visible, enqueues its accept request every 1500 ms, ignoring any exception.
 */
final class Heartbeat implements Runnable
{
  private final ChessCanvas board;

  Heartbeat(ChessCanvas board) {
    this.board = board;
  }

  public final void run() {
    while (ChessCanvas.isVisible(this.board)) {
      try {
        ChessCanvas.requestAccept(this.board);
        System.gc();
        Thread.sleep(1500);
      } catch (Exception ex) {
      }
    }
  }
}
