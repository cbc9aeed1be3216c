/*
 * Remote-control screen that talks to a server over TCP. onCreate reads the server address and
 * port from two private files, sets up the buttons and starts two background loops. The first loop
 * runs every 10 ms on the UI thread and turns a pending button command, or else the next status
 * query, into CommandToSend, then raises start_send. The second loop sees that flag, opens a new
 * socket, sends one line, reads at most one reply line, and posts the parsed song, volume and TV
 * state to the views. Button handlers only write Command, so a press goes out on the next free
 * round. setting() and OK_BUTTON_onClick swap the remote controls for an IP/port form, and the
 * loops stop once onDestroy sets destroyed.
 */
package fr.evrera.fcallboxandroidremote;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class MainActivity extends AppCompatActivity {
	/**
	 * Created with the activity on the main thread, so the update Runnable posted here from the
	 * socket loop runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private Handler customHandler = new Handler();

	private BufferedReader in;
	private PrintStream out;
	private Socket socket;

	/**
	 * Default port, replaced by the saved value when the port file parses as a number.
	 */
	private int SERVERPORT = 1235;
	private String SERVER_IP = "";
	/**
	 * Starts as "start" so the first round sends that line before any status query.
	 */
	private String CommandToSend = "start";
	/**
	 * Written by the click handlers and copied into CommandToSend by the UI loop only between
	 * rounds, so a press made during an exchange is held until it ends.
	 */
	private String Command = "";
	private String SongCurrent = "unknown";
	private String TVstate = "TV_OFF";
	private String volume = "";

	private String IP_FILENAME = "IP_file";
	private String PORT_FILENAME = "PORT_file";
	/**
	 * Counts 10 ms sleeps; 100 gives about one second of waiting for a reply.
	 */
	private int timeout = 100;
	/**
	 * Reused as the byte holder while the two settings files are read.
	 */
	private int i = 0;
	private volatile boolean CONNECT_STATUS = false;
	/**
	 * Handshake between the loops: the UI loop sets it once CommandToSend is ready, and the socket
	 * loop clears it after the exchange, which lets the next command be chosen.
	 */
	private volatile boolean start_send = false;
	private volatile boolean destroyed = false;
	/**
	 * Picks the next status query when no command is pending.
	 */
	private int step = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		String mytext = "";

		// get the ip from the file
		try {
			// Each byte becomes one char, so the file text is rebuilt one byte at a time.
			FileInputStream fin = openFileInput(IP_FILENAME);

			while ((i = fin.read()) != -1) {
				mytext = mytext + Character.toString((char) i);
			}
			fin.close();
			SERVER_IP = mytext;

		} catch (IOException e) {
			// With no file, mytext stays empty, so setting() is called again by the check below;
			// it only shows the form and is harmless to repeat.
			setting();
		}

		if (mytext.isEmpty()) {
			setting();

		}

		mytext = "";

		// get the port from the file
		try {
			FileInputStream fin = openFileInput(PORT_FILENAME);

			while ((i = fin.read()) != -1) {
				mytext = mytext + Character.toString((char) i);
			}
			fin.close();
			// A port that is not a number opens the settings form, as a missing file does.
			SERVERPORT = Integer.parseInt(mytext);

		} catch (IOException | NumberFormatException e) {

			setting();
		}

		if (mytext.isEmpty()) {
			setting();

		}

		// change the size of the button images
		ImageButton b0 = (ImageButton) findViewById(R.id.TV_STATE);
		// The TV and mute icons are drawn at 60 % and the channel and volume icons at 80 %; the
		// arrows and play keep full size.
		b0.setScaleX(0.6f);
		b0.setScaleY(0.6f);

		b0.setImageResource(R.drawable.tvoff);

		ImageButton b1 = (ImageButton) findViewById(R.id.MUTE);
		b1.setScaleX(0.6f);
		b1.setScaleY(0.6f);

		b1.setImageResource(R.drawable.mute2);

		ImageButton b2 = (ImageButton) findViewById(R.id.CHP_bp);
		b2.setScaleX(0.8f);
		b2.setScaleY(0.8f);

		b2.setImageResource(R.drawable.chp_bp);

		ImageButton b3 = (ImageButton) findViewById(R.id.CHM_bp);
		b3.setScaleX(0.8f);
		b3.setScaleY(0.8f);
		b3.setImageResource(R.drawable.chm_bp);

		ImageButton b4 = (ImageButton) findViewById(R.id.VOLP_bp);
		b4.setScaleX(0.8f);
		b4.setScaleY(0.8f);
		b4.setImageResource(R.drawable.volp_bp);

		ImageButton b5 = (ImageButton) findViewById(R.id.VOLM_bp);
		b5.setScaleX(0.8f);
		b5.setScaleY(0.8f);

		b5.setImageResource(R.drawable.volm_bp);

		ImageButton b6 = (ImageButton) findViewById(R.id.UP_bp);
		b6.setScaleX(1);
		b6.setScaleY(1);
		b6.setImageResource(R.drawable.arrow_bp);
		// One arrow drawable serves all four directions: -90 points it up, -180 left, 90 down, and
		// no rotation leaves it as the right arrow.
		b6.setRotation(-90);

		ImageButton b7 = (ImageButton) findViewById(R.id.LEFT_bp);
		b7.setScaleX(1);
		b7.setScaleY(1);
		b7.setImageResource(R.drawable.arrow_bp);
		b7.setRotation(-180);

		ImageButton b8 = (ImageButton) findViewById(R.id.PLAY_bp);
		b8.setScaleX(1);
		b8.setScaleY(1);
		b8.setImageResource(R.drawable.play_bp);

		ImageButton b9 = (ImageButton) findViewById(R.id.RIGHT_bp);
		b9.setScaleX(1);
		b9.setScaleY(1);
		b9.setImageResource(R.drawable.arrow_bp);

		ImageButton b10 = (ImageButton) findViewById(R.id.DOWN_bp);
		b10.setScaleX(1);
		b10.setScaleY(1);
		b10.setImageResource(R.drawable.arrow_bp);
		b10.setRotation(90);

		android.support.v7.widget.Toolbar myToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);

		// thread to update the text messages to the user
		Thread thread1 = new Thread() {
			public void run() {

				final TextView STATUS = (TextView) findViewById(R.id.Status_text);
				// Posts one Runnable per 10 ms tick until onDestroy sets destroyed, so the command
				// choice and the status label both run on the UI thread.
				while (!destroyed) {
					try {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {

									// Nothing is chosen while an exchange is in flight; a user
									// command takes priority over the status queries.
									if (!start_send) {
										if (Command.length() > 0) {
											CommandToSend = Command;
											Command = "";
										}
										if (CommandToSend.length() > 0) {
											start_send = true;
										} else {
											// Cycle trace: step 1 gives GET_TV_STATE and step
											// becomes 2, step 2 gives GET_SONG and becomes 3, step
											// 3 gives GET_VOLUME, resets to 0 and the increment
											// makes it 1 again. From step 0, which holds only on
											// the first idle round, the round goes out with an
											// empty CommandToSend.
											if (step == 1)
												CommandToSend = "GET_TV_STATE";
											if (step == 2)
												CommandToSend = "GET_SONG";
											if (step == 3) {
												CommandToSend = "GET_VOLUME";
												step = 0;
											}

											step++;
											start_send = true;
										}

									}
									// CONNECT_STATUS is set true by a reply containing "ANSWER:"
									// and false on an IOException in the socket loop.
									if (CONNECT_STATUS) {
										STATUS.setText("CONNECTED");
										STATUS.setTextColor(Color.BLACK);
									} else {
										STATUS.setText("NOT CONNECTED");
										STATUS.setTextColor(Color
												.parseColor("#FF0000"));
									}

								} catch (Exception e) {
									System.out.println("all Exception in run "
											+ e);
								}
							}
						});
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		thread1.start();

		/*
		 * handles the communication with the server
		 */
		Thread thread2 = new Thread() {
			public void run() {

				while (!destroyed) {
					try {
						// when we need to send something to the server
						if (start_send) {
							System.out
									.println("----------------BEGIN THREAD------------------------");

							// open the connection with the server

							InetAddress serverAddr = InetAddress
									.getByName(SERVER_IP);
							socket = new Socket(serverAddr, SERVERPORT);
							in = new BufferedReader(new InputStreamReader(
									socket.getInputStream()));
							out = new PrintStream(socket.getOutputStream());
							Thread.sleep(10);
							System.out
									.println("----------------SOCKET OPENNED ------------------------");

							// erase what is in the buffer
							if (socket.getInputStream().available() > 0) {
								// Reads off a line that is already waiting, so the reply read
								// later belongs to this command.
								in.readLine();
							}

							String read = "";
							// With the text "check", the command is not sent and read stays empty,
							// so none of the answer checks below match.
							if (CommandToSend != "check") {
								System.out.println(CommandToSend);

								out.println(CommandToSend);
								System.out
										.println("----------------COMMAND SENT------------------------");

								timeout = 100;
								// wait for answer
								while (true) {
									if (socket.getInputStream().available() == 0) {
										Thread.sleep(10);
										timeout--;
										if (timeout != 0) {
											continue;
										}
									}
									break;
								}

								// read the answer
								if (socket.getInputStream().available() > 0)
									read = in.readLine();

								// wait for any remaining data
								timeout = 100;
								// Waits up to another second but stops as soon as more data
								// arrives; that data is not read, and the socket is closed soon
								// after.
								do {

									if (socket.getInputStream().available() == 0) {
										Thread.sleep(10);
									} else {
										break;
									}
									timeout--;
								} while (timeout != 0);
							}

							// Only the three status queries update state. For example,
							// "ANSWER:TV_ON" leaves TVstate as "TV_ON"; the replies to button
							// commands are read but not used.
							if (CommandToSend == "GET_TV_STATE") {
								if (read.contains("ANSWER:")) {

									TVstate = read.replace("ANSWER:", "");
									CONNECT_STATUS = true;
								}
							}
							if (CommandToSend == "GET_SONG") {
								if (read.contains("ANSWER:")) {

									SongCurrent = read.replace("ANSWER:",
											"");
									CONNECT_STATUS = true;
								}
							}
							if (CommandToSend == "GET_VOLUME") {

								if (read.contains("ANSWER:")) {

									volume = read.replace("ANSWER:", "");
									CONNECT_STATUS = true;

								}
							}

							// clear the string to send
							CommandToSend = "";
							start_send = false;

							socket.close();
							System.out
									.println("----------------END THREAD------------------------");

							// updates the text and icon of the button
							mHandler.post(new Runnable() {

								@Override
								public void run() {

									System.out
											.println("----------------update------------------------");

									TextView Song = (TextView) findViewById(R.id.Song_text);

									// An empty reply shows as "unknown"; a volume reply of "42" is
									// shown as "42 %".
									if (SongCurrent.isEmpty())
										SongCurrent = "unknown";
									Song.setText(SongCurrent);
									System.out
											.println("----------------update------------------------");
									TextView Volume = (TextView) findViewById(R.id.textVolumeValue);
									if (volume.isEmpty()) {
										Volume.setText("unknown");
									} else {
										Volume.setText(volume + " %");
									}
									System.out.println(TVstate);
									ImageButton b0 = (ImageButton) findViewById(R.id.TV_STATE);

									// The icon follows the last TV state the server reported, and
									// TV_STATE_onClick uses the same test to choose on or off.
									if (TVstate.contains("TV_ON")) {
										b0.setImageResource(R.drawable.tvon);
									} else {
										b0.setImageResource(R.drawable.tvoff);
									}
								}
							});

						}

					} catch (UnknownHostException e) {
						System.out.println("UnknownHostExceptio");
					} catch (IOException e) {
						System.out.println("IOException");
						// A failed connect or read marks the link as down; an unknown host is
						// logged without changing the status.
						CONNECT_STATUS = false;

					} catch (InterruptedException e) {
						System.out.println("InterruptedException");
					} catch (Exception e) {
						System.out.println("all Exception in socket " + e);
					} finally {
						// A failed read leaves the socket open; close it here as well.
						try {
							if (socket != null)
								socket.close();
						} catch (IOException e) {
						}
					}

				}
			}
		};
		thread2.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Called when the settings file is missing, empty or not a number, and from the menu. It hides
	 * every remote control and shows the IP and port fields, filled with the current values so
	 * they can be edited.
	 */
	public void setting() {
		TextView Song = (TextView) findViewById(R.id.Song_text);
		Song.setVisibility(View.INVISIBLE);
		TextView Song_label = (TextView) findViewById(R.id.textView);
		Song_label.setVisibility(View.INVISIBLE);
		ImageButton b0 = (ImageButton) findViewById(R.id.TV_STATE);
		b0.setVisibility(View.INVISIBLE);

		ImageButton b1 = (ImageButton) findViewById(R.id.MUTE);
		b1.setVisibility(View.INVISIBLE);

		ImageButton b2 = (ImageButton) findViewById(R.id.CHP_bp);
		b2.setVisibility(View.INVISIBLE);

		ImageButton b3 = (ImageButton) findViewById(R.id.CHM_bp);
		b3.setVisibility(View.INVISIBLE);

		ImageButton b4 = (ImageButton) findViewById(R.id.VOLP_bp);
		b4.setVisibility(View.INVISIBLE);

		ImageButton b5 = (ImageButton) findViewById(R.id.VOLM_bp);
		b5.setVisibility(View.INVISIBLE);

		ImageButton b6 = (ImageButton) findViewById(R.id.UP_bp);
		b6.setVisibility(View.INVISIBLE);

		ImageButton b7 = (ImageButton) findViewById(R.id.LEFT_bp);
		b7.setVisibility(View.INVISIBLE);

		ImageButton b8 = (ImageButton) findViewById(R.id.PLAY_bp);
		b8.setVisibility(View.INVISIBLE);

		ImageButton b9 = (ImageButton) findViewById(R.id.RIGHT_bp);
		b9.setVisibility(View.INVISIBLE);

		ImageButton b10 = (ImageButton) findViewById(R.id.DOWN_bp);
		b10.setVisibility(View.INVISIBLE);

		TextView Volume = (TextView) findViewById(R.id.textVolumeValue);
		Volume.setVisibility(View.INVISIBLE);

		TextView Volumetitle = (TextView) findViewById(R.id.textVolume);
		Volumetitle.setVisibility(View.INVISIBLE);

		Button OK = (Button) findViewById(R.id.OKbutton);
		OK.setVisibility(View.VISIBLE);

		EditText IP = (EditText) findViewById(R.id.IPtext);
		IP.setVisibility(View.VISIBLE);
		IP.setText(SERVER_IP);

		EditText PORT = (EditText) findViewById(R.id.PORTtext);
		PORT.setVisibility(View.VISIBLE);
		PORT.setText(String.valueOf(SERVERPORT));

		TextView IPLABEL = (TextView) findViewById(R.id.IPLabel);
		IPLABEL.setVisibility(View.VISIBLE);

		TextView PORTLABEL = (TextView) findViewById(R.id.PORTLabel);
		PORTLABEL.setVisibility(View.VISIBLE);

	}

	/**
	 * The settings menu item opens the same form shown at startup when the saved values cannot be
	 * used.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			setting();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	
	/*
	 * hide or show the buttons when we finish editing the port and ip
	 */
	public void OK_BUTTON_onClick(View view) {

		Button OK = (Button) findViewById(R.id.OKbutton);
		OK.setVisibility(View.INVISIBLE);

		EditText IP = (EditText) findViewById(R.id.IPtext);
		IP.setVisibility(View.INVISIBLE);

		EditText PORT = (EditText) findViewById(R.id.PORTtext);
		PORT.setVisibility(View.INVISIBLE);

		TextView IPLABEL = (TextView) findViewById(R.id.IPLabel);
		IPLABEL.setVisibility(View.INVISIBLE);

		TextView PORTLABEL = (TextView) findViewById(R.id.PORTLabel);
		PORTLABEL.setVisibility(View.INVISIBLE);

		TextView Song = (TextView) findViewById(R.id.Song_text);
		Song.setVisibility(View.VISIBLE);
		TextView Song_label = (TextView) findViewById(R.id.textView);
		Song_label.setVisibility(View.VISIBLE);
		ImageButton b0 = (ImageButton) findViewById(R.id.TV_STATE);
		b0.setVisibility(View.VISIBLE);

		ImageButton b1 = (ImageButton) findViewById(R.id.MUTE);
		b1.setVisibility(View.VISIBLE);

		ImageButton b2 = (ImageButton) findViewById(R.id.CHP_bp);
		b2.setVisibility(View.VISIBLE);

		ImageButton b3 = (ImageButton) findViewById(R.id.CHM_bp);
		b3.setVisibility(View.VISIBLE);

		ImageButton b4 = (ImageButton) findViewById(R.id.VOLP_bp);
		b4.setVisibility(View.VISIBLE);

		ImageButton b5 = (ImageButton) findViewById(R.id.VOLM_bp);
		b5.setVisibility(View.VISIBLE);

		ImageButton b6 = (ImageButton) findViewById(R.id.UP_bp);
		b6.setVisibility(View.VISIBLE);

		ImageButton b7 = (ImageButton) findViewById(R.id.LEFT_bp);
		b7.setVisibility(View.VISIBLE);

		ImageButton b8 = (ImageButton) findViewById(R.id.PLAY_bp);
		b8.setVisibility(View.VISIBLE);

		ImageButton b9 = (ImageButton) findViewById(R.id.RIGHT_bp);
		b9.setVisibility(View.VISIBLE);

		ImageButton b10 = (ImageButton) findViewById(R.id.DOWN_bp);
		b10.setVisibility(View.VISIBLE);

		TextView Volume = (TextView) findViewById(R.id.textVolumeValue);
		Volume.setVisibility(View.VISIBLE);

		TextView Volumetitle = (TextView) findViewById(R.id.textVolume);
		Volumetitle.setVisibility(View.VISIBLE);

		// The IP is stored as typed, without any check; SERVER_IP changes only if the write
		// succeeds, and the socket loop uses it from the next round.
		try {
			FileOutputStream fos = openFileOutput(IP_FILENAME,
					Context.MODE_PRIVATE);
			fos.write(IP.getText().toString().getBytes());
			SERVER_IP = IP.getText().toString();
			fos.close();
		} catch (Throwable t) {
			// Reopen the form, so the user sees that the settings were not saved.
			setting();
		}

		try {
			// The text is parsed before the file is opened. Non-numeric text throws there, so the
			// file and SERVERPORT keep the old port.
			int port = Integer.parseInt(PORT.getText().toString());
			FileOutputStream fos = openFileOutput(PORT_FILENAME,
					Context.MODE_PRIVATE);
			fos.write(PORT.getText().toString().getBytes());
			SERVERPORT = port;
			fos.close();
		} catch (Throwable t) {
			// Reopen the form, so the user sees that the settings were not saved.
			setting();
		}
	}

	/*
	 * Implement the call to the different buttons
	 */
	public void TV_STATE_onClick(View view) {
		// Toggles against the last polled state, so a press made before any state reply sends
		// "SET_TV_STATEON".
		if (TVstate.contains("TV_ON")) {
			Command = "SET_TV_STATEOFF";
		} else {
			Command = "SET_TV_STATEON";
		}
	}

	public void MUTE_onClick(View view) {
		Command = "SET_MUTE";
	}

	public boolean TV_CHP_onClick(View view) {
		Command = "SET_CH+";
		return true;

	}

	public boolean TV_CHM_onClick(View view) {
		Command = "SET_CH-";
		return true;
	}

	public boolean TV_VOLP_onClick(View view) {
		Command = "SET_VOLUME+";
		return true;
	}

	public boolean TV_VOLM_onClick(View view) {

		Command = "SET_VOLUME-";
		return true;
	}

	public boolean TV_PLAY_onClick(View view) {
		Command = "SET_PLAY";
		return true;
	}

	public boolean TV_STOP_onClick(View view) {
		Command = "SET_STOP";
		return true;
	}

	public boolean TV_MUTE_onClick(View view) {
		Command = "SET_MUTE";
		return true;
	}

	public boolean TV_RIGHT_onClick(View view) {
		Command = "SET_RIGHT";
		return true;
	}

	public boolean TV_LEFT_onClick(View view) {
		Command = "SET_LEFT";
		return true;
	}

	public boolean TV_UP_onClick(View view) {
		Command = "SET_UP";
		return true;
	}

	public boolean TV_DOWN_onClick(View view) {
		Command = "SET_DOWN";
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();

		// App Indexing view action for the main page
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Main Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://fr.evrera.fcallboxandroidremote/http/host/path")
		);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Ends both threads started in onCreate. Leaving the app for good (not a rotation) also
		// kills the process.
		destroyed = true;
		// Only when the activity is finishing is the process killed; destroyed alone lets each
		// loop end after its current pass.
		if (isFinishing())
			android.os.Process.killProcess(android.os.Process.myPid());
	}

}
