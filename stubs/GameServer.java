/*
 * Stand-in for the game's server, which is not part of this project: it keeps players, six
 * tables and each player's waiting messages in memory, and answers only what the phone's
 * HttpRequestQueue, TableCanvas and ChessCanvas ask. Run it with the JDK alone:
 *     java stubs/GameServer.java [port]        (port 7777 by default, on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class GameServer {
    /** Coins a player needs for each level (初级, 中级, 高级, 专业), and what a game there wagers. */
    private static final int[] MIN_COINS = {100, 500, 1000, 5000};
    private static final int[] WAGER = {10, 50, 100, 500};
    private static final int START_COINS = 1000;

    private static final class Player {
        int number, gender, level, coins = START_COINS, seat;
        boolean ready;
        Desk desk;
        final LinkedList<byte[]> inbox = new LinkedList<>();
    }

    private static final class Desk {
        final String id;
        final Player[] seats = new Player[2];
        boolean playing;

        Desk(String id) {
            this.id = id;
        }
    }

    private final Map<Integer, Player> players = new HashMap<>();
    private final Desk[] desks = new Desk[6];
    private int nextNumber = 10001;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", game::handle);
        server.start();
        System.out.println("game server stand-in on http://127.0.0.1:" + port + "/");
    }

    public GameServer() {
        for (int i = 0; i < desks.length; i++) {
            desks[i] = new Desk(String.format("%04d", i + 1));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        synchronized (this) {
            reply = answer(path.substring(path.lastIndexOf('/') + 1), body);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(reply.length);
        out.write(reply);
        exchange.sendResponseHeaders(200, out.size());
        try (OutputStream os = exchange.getResponseBody()) {
            out.writeTo(os);
        }
    }

    /** Answers one request; the body is writeUTF text, or for chat a length byte and two bytes a char. */
    byte[] answer(String request, byte[] body) throws IOException {
        String text;
        if (request.equals("chat") && body.length == 1 + (body[0] & 0xff)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i + 1 < body.length; i += 2) {
                sb.append((char) (((body[i] & 0xff) << 8) | (body[i + 1] & 0xff)));
            }
            text = sb.toString();
        } else {
            text = new DataInputStream(new java.io.ByteArrayInputStream(body)).readUTF();
        }
        switch (request) {
            case "gameInit":
                return ascii(gameInit(text));
            case "gameStart":
                return ascii(gameStart(text));
            case "Accept": {
                Player p = players.get(Integer.valueOf(text.trim()));
                return p == null || p.inbox.isEmpty() ? ascii("A") : p.inbox.removeFirst();
            }
            case "Post":
                post(players.get(Integer.valueOf(text.substring(0, 5))), text.charAt(5) - '0', text.substring(6));
                return ascii("A");
            case "chat":
                chat(players.get(Integer.valueOf(text.substring(0, 5))), text.substring(5));
                return ascii("A");
            default:
                return ascii("A");
        }
    }

    /** "101" + number (00000 for a new phone) + gender + level + "20": the number and six tables. */
    private String gameInit(String body) {
        int number = Integer.parseInt(body.substring(3, 8));
        Player p = players.get(number);
        if (p == null) {
            p = new Player();
            p.number = number == 0 ? nextNumber++ : number;
            nextNumber = Math.max(nextNumber, p.number + 1);
            players.put(p.number, p);
        }
        p.gender = body.charAt(8) - '0';
        p.level = body.charAt(9) - '0';
        StringBuilder sb = new StringBuilder(String.format("%05d", p.number));
        for (Desk d : desks) {
            sb.append(d.id).append(seatDigit(d.seats[0])).append(seatDigit(d.seats[1]));
        }
        return sb.toString();
    }

    /**
     * Number + desk id + seat + "20": "91" at a desk whose game is under way (for a player not
     * seated there), "90" for a taken seat, coins alone when too few, else coins + opponent.
     */
    private String gameStart(String body) {
        Player p = players.get(Integer.valueOf(body.substring(0, 5)));
        Desk d = desk(body.substring(5, 9));
        int seat = body.charAt(9) - '0';
        if (p != null && d != null && d.playing && p.desk != d) {
            return "91";
        }
        if (p == null || d == null || (d.seats[seat] != null && d.seats[seat] != p)) {
            return "90";
        }
        if (p.coins < MIN_COINS[p.level]) {
            return String.format("%05d", p.coins);
        }
        leave(p);
        d.seats[seat] = p;
        p.desk = d;
        p.seat = seat;
        Player o = d.seats[1 - seat];
        send(o, "B0" + packed(p));
        return String.format("%05d", p.coins) + packed(o);
    }

    /** Action 0 ready, 1 reselect, 2 move, 3 draw (0 ask, 1 agree, 2 refuse), 4 resign, 5 general taken. */
    private void post(Player p, int action, String value) {
        if (p == null || p.desk == null) {
            return;
        }
        Desk d = p.desk;
        Player o = d.seats[1 - p.seat];
        switch (action) {
            case 0:
                p.ready = true;
                send(o, "B0" + packed(p));
                if (o != null && o.ready) {
                    d.playing = true;
                    send(p, "J0");
                    send(o, "J0");
                }
                break;
            case 1:
                leave(p);
                break;
            case 2:
                send(o, "K" + value);
                break;
            case 3:
                if (value.equals("0")) {
                    send(o, "L0");
                } else if (value.equals("1")) {
                    send(o, "L1");
                    result(d, null);
                } else {
                    send(o, "L2");
                }
                break;
            case 4:
                if (d.playing) {
                    send(o, "M");
                    result(d, o);
                } else {
                    leave(p);
                }
                break;
            case 5:
                result(d, p);
                break;
        }
    }

    /** Both players at the sender's desk get "TS0" + the sender's seat + the text, two bytes a char. */
    private void chat(Player p, String text) {
        if (p == null || p.desk == null) {
            return;
        }
        text = text.length() > 125 ? text.substring(0, 125) : text;
        byte[] message = new byte[4 + 2 * text.length()];
        System.arraycopy(ascii("TS0" + p.seat), 0, message, 0, 4);
        for (int i = 0; i < text.length(); i++) {
            message[4 + 2 * i] = (byte) (text.charAt(i) >> 8);
            message[5 + 2 * i] = (byte) text.charAt(i);
        }
        for (Player q : p.desk.seats) {
            if (q != null) {
                q.inbox.add(message);
            }
        }
    }

    /** "C" + 0 won, 1 lost, 2 drawn + wager + new coins to each player; the table can start again. */
    private void result(Desk d, Player winner) {
        Player a = d.seats[0], b = d.seats[1];
        int wager = WAGER[Math.min(a == null ? 0 : a.level, b == null ? 0 : b.level)];
        for (Player q : d.seats) {
            if (q != null) {
                int outcome = winner == null ? 2 : (q == winner ? 0 : 1);
                q.coins = Math.max(0, q.coins + (outcome == 0 ? wager : outcome == 1 ? -wager : 0));
                q.ready = false;
                send(q, "C" + outcome + String.format("%04d%05d", wager, q.coins));
            }
        }
        d.playing = false;
    }

    /** The player gives up a seat; the opponent gets "B0" and is no longer ready. */
    private void leave(Player p) {
        Desk d = p.desk;
        if (d == null) {
            return;
        }
        d.seats[p.seat] = null;
        d.playing = false;
        p.desk = null;
        p.ready = false;
        Player o = d.seats[1 - p.seat];
        if (o != null) {
            o.ready = false;
            send(o, "B0");
        }
    }

    private void send(Player p, String message) {
        if (p != null) {
            p.inbox.add(ascii(message));
        }
    }

    private Desk desk(String id) {
        for (Desk d : desks) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    /** 0 empty, gender * 2 + 1 seated, one more when ready. */
    private static int seatDigit(Player p) {
        return p == null ? 0 : p.gender * 2 + 1 + (p.ready ? 1 : 0);
    }

    /** Number * 10 + seat digit, six digits; 000000 for an empty seat. */
    private static String packed(Player p) {
        return p == null ? "000000" : String.format("%06d", p.number * 10 + seatDigit(p));
    }

    private static byte[] ascii(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
