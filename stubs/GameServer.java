/*
 * A stand-in for the game server, which is not part of this project: it pairs the players that
 * connect on localhost and relays their lines, as ../shared/HOST.md's protocol says, so that two
 * clients can play each other. Run: java stubs/GameServer.java [port] [target] [kinds]
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GameServer {

	static int target = 100;
	static final List<Player> players = new ArrayList<>();
	/** The player waiting for an opponent, if any. */
	static Player waiting;

	static class Player {
		final String name;
		final String icon;
		final PrintWriter out;
		Player opponent;

		Player(int number, Socket socket) throws IOException {
			name = "p" + number;
			// two digits of 0-8, from the player's number
			icon = "" + (number / 9 % 9) + (number % 9);
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		}

		void send(String line) {
			out.print(line + "\n");
			out.flush();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
		if (args.length > 1) target = Integer.parseInt(args[1]);
		String kinds = args.length > 2 ? args[2] : "6";
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("game server on localhost:" + port);
		// each line typed here goes to every player as it is
		new Thread(() -> {
			BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			try {
				for (String line; (line = console.readLine()) != null; ) {
					synchronized (players) {
						for (Player p : players) p.send(line);
					}
				}
			} catch (IOException e) {
			}
		}).start();
		for (int number = 1; ; number++) {
			Socket socket = server.accept();
			Player player = new Player(number, socket);
			synchronized (players) {
				players.add(player);
			}
			player.send("state " + player.icon + " " + player.name + " " + target + " 0 0 " + kinds);
			new Thread(() -> serve(player, socket)).start();
		}
	}

	static void serve(Player player, Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null; ) {
				synchronized (players) {
					if (line.equals("z") || line.equals("con")) {
						waitFor(player);
					} else if (line.startsWith("s ") && player.opponent != null) {
						Player opponent = player.opponent;
						opponent.send("<*>" + line);
						if (Integer.parseInt(line.substring(2)) >= target) {
							player.send("<*>win");
							opponent.send("<*>lose");
							player.opponent = null;
							opponent.opponent = null;
						}
					} else if (line.startsWith("t ") && player.opponent != null) {
						player.opponent.send("<*>" + line);
					} else if (line.equals("end") || line.equals("exit2")) {
						player.send("<*>x");
						leave(player);
					}
				}
			}
		} catch (IOException e) {
		}
		synchronized (players) {
			leave(player);
			players.remove(player);
		}
	}

	/** Pairs the player with the one waiting, or lets it wait. */
	static void waitFor(Player player) {
		if (waiting == null || waiting == player) {
			waiting = player;
			return;
		}
		Player other = waiting;
		waiting = null;
		player.opponent = other;
		other.opponent = player;
		for (Player p : new Player[] {player, other}) {
			Player o = p.opponent;
			p.send("<*>phiz " + p.name + " " + o.name + " {@" + p.icon + "} {@" + o.icon + "}");
			p.send("<*>1 " + o.icon + " " + o.name + " " + target);
		}
	}

	/** The player's opponent is told and waits again. */
	static void leave(Player player) {
		if (waiting == player) waiting = null;
		Player opponent = player.opponent;
		if (opponent == null) return;
		player.opponent = null;
		opponent.opponent = null;
		opponent.send("<*>Q");
		opponent.send("<*>1");
		waitFor(opponent);
	}
}
