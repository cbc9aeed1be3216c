/*
 * Stand-in for the media box's server that MainActivity drives: the real one, which works a TV and
 * plays music, can't be had here. Run it as: java stubs/MediaBoxServer.java PORT [SONG...]
 * It listens on the loopback address only and takes one command a connection: it reads one line,
 * prints it, answers the GET_ commands with "ANSWER:" and its state, and acts on the SET_ ones.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class MediaBoxServer {
	private static final int VOLUME_STEP = 5;

	private final String[] songs;
	private boolean tvOn = false;
	private boolean muted = false;
	private int volume = 50;
	private int nextSong = 0;
	private String song = "";

	MediaBoxServer(String[] songs) {
		this.songs = songs;
	}

	/** Acts on one command line; returns the answer to send, or null for none. */
	String handle(String line) {
		switch (line) {
		case "GET_TV_STATE":
			return "ANSWER:" + (tvOn ? "TV_ON" : "TV_OFF");
		case "GET_SONG":
			return "ANSWER:" + song;
		case "GET_VOLUME":
			return "ANSWER:" + (muted ? 0 : volume);
		case "SET_TV_STATEON":
			tvOn = true;
			break;
		case "SET_TV_STATEOFF":
			tvOn = false;
			break;
		case "SET_VOLUME+":
			volume = Math.min(100, volume + VOLUME_STEP);
			break;
		case "SET_VOLUME-":
			volume = Math.max(0, volume - VOLUME_STEP);
			break;
		case "SET_MUTE":
			muted = !muted;
			break;
		case "SET_PLAY":
			if (songs.length > 0) {
				song = songs[nextSong];
				nextSong = (nextSong + 1) % songs.length;
			}
			break;
		case "SET_STOP":
			song = "";
			break;
		default:
			// SET_CH+, SET_CH-, SET_UP, SET_DOWN, SET_LEFT, SET_RIGHT and anything else: printed only
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String[] songs = Arrays.copyOfRange(args, 1, args.length);
		MediaBoxServer box = new MediaBoxServer(songs);
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("listening on " + server.getInetAddress().getHostAddress() + ":" + port);
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String line = in.readLine();
					if (line == null)
						continue;
					System.out.println(line);
					String answer = box.handle(line);
					if (answer != null)
						new PrintStream(socket.getOutputStream(), true).println(answer);
				} catch (IOException e) {
					System.out.println("connection failed: " + e);
				}
			}
		}
	}
}
