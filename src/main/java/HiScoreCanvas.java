/*
 * Drives the game's whole user interface on a full-screen canvas. At startup, run() loads strings,
 * images, sprites and saved data behind a progress bar, then builds the menus. After that,
 * painting and keys go to the running GameView (state 1) or to the current Menu (state 2).
 * handleCommand reacts to menu selections and swaps screens through setScreen, which links each
 * new screen to the one it replaced. Online score requests reuse run() on a new thread, chosen by
 * requestType, and postRequest sends the byte-scrambled data. saveProgress stores options, player
 * identity, five save slots and the local top five in one record.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HiScoreCanvas extends FullCanvas implements Runnable {
	/**
	 * Index into strings of a notice shown instead of starting a game; stays -1 unless startup
	 * finds a screen height other than 65.
	 */
	private int warningTextIndex = -1;
	
	/**
	 * Text table read from the "/st" resource during startup; every menu label indexes into it, so
	 * no menu may be built before run() has loaded it.
	 */
	public static String[] strings;
	public GMIDlet midlet;
	private GameView gameView;
	public Display display;
	public MenuItem newGameItem, continueItem, optionsItem, exitItem, 
		restartItem, helpItem, hintItem, versionItem, scoresMenuItem,
		startItem, closeGameItem;
	public MenuItem mainMenuItem, returnItem, backItem;
	private MenuItem nameItem, loadSlotItem, saveSlotItem,
		highScoresItem, infoItem, topListItem, nextPageItem, saveItem,
		retryItem, commentItem, retryRequestItem, lastItem;
	/**
	 * Screen to return to after a score or network screen; startItem, showRequestError and
	 * cancellation all fall back to it.
	 */
	private Menu previousScreen;
	private MenuItem soundItem, lightItem, vibrationItem, clearScoresItem,
		cancelRequestItem;
	public MenuItem progressBar, sendNameItem, sendCommentItem;
	/**
	 * Five save slots of 10 bytes each (8-byte score, round byte, lives byte); an all-zero score
	 * marks an empty slot.
	 */
	private byte[] slotData;
	public Menu mainScreen, menuScreen;
	private Menu currentScreen;
	private int state = -1; // -1 init, 1 game, 2 menu
    private Menu loadScreen,saveScreen;
    public int lineHeight = 20;
    /**
     * Percentage the startup progress bar reaches once all images are loaded; sprite loading then
     * adds up to 20 more, and the bar is forced to fixed values afterwards.
     */
    private final int progressMax = 90;
    public int round;
    public int lives=-1;
    public long scoreValue;
    private short[] splashData;
    /**
     * Selects what run() does: 0 startup loading, 1 send name, 2 fetch a page of online scores, 3
     * submit pendingScore, 4 submit a comment marker, 5 send a comment.
     */
    private int requestType = 0;
    /**
     * Set when the user cancels a request, so showRequestError returns to previousScreen instead
     * of offering a retry.
     */
    private boolean cancelled;
    /**
     * Connection being written by postRequest, exposed so cancelRequestItem can close it from the
     * UI thread; null outside that window.
     */
    private Object activeConnection;
    private String playerName;
    private String playerCode;
    public static String serverUrl="http://www.scores.example/";
    

    
    /**
     * Set when saving or commenting was refused for lack of a name, so a later successful name
     * change offers saveItem to continue.
     */
    private boolean needsName;
    private Random random;
    private final int topMargin = 20;
    public String[] extraStrings;
    private int scorePage = 0;
    public int roundCount = 1;

    /**
     * Local top five, kept in ascending order by insertScore; a zero entry is empty and ends the
     * list.
     */
    private long[] scores;
    private String[] playerNames;
    /**
     * Final score not yet sent online; zero or less means nothing to send, which hides the active
     * save entry in the scores menu.
     */
    private long pendingScore;

    /**
     * Time the last round ended, sent with the score in a save request.
     */
    private long startTime;
    private StringBuffer nameBuffer = new StringBuffer(10), codeBuffer = new StringBuffer(10),
      commentBuffer;

	public HiScoreCanvas(GMIDlet midlet) {

		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		
		playerCode = "";
		playerName = "";
		// Allocated before any load so buildSlotList and the slot commands work even when no saved
		// record exists.
		slotData = new byte[50];

		random = new Random(System.currentTimeMillis());
	}

	public void paint(Graphics g) {
		// The direct graphics wrapper is refreshed on every paint because it is bound to this
		// call's Graphics object.
		GMIDlet.directGraphics = DirectUtils.getDirectGraphics(g);
		// Resets any translation left by a previous paint, so each branch below starts from the
		// screen's top-left corner.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, getWidth(), getHeight());
		if (state == 1) {
			gameView.paint(g);
		} else if (currentScreen != null) {
			// State -1 is the startup loading screen, which uses the full height; other menus get
			// the header image on top and are shifted down by lineHeight.
			if (state != -1) {
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				GMIDlet.drawImage(0, getWidth() >> 1, 2, Graphics.HCENTER | Graphics.TOP);
				g.translate(-g.getTranslateX(), lineHeight - g.getTranslateY());
			} else {
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			// Indents menu content by 3 pixels, matching the width of getWidth() - 6 given to
			// every Menu.
			g.translate(3 - g.getTranslateX(), 0);
			currentScreen.paint(g);
		} else if (splashData != null) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			GMIDlet.drawImageData(splashData, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
			
			// The splash is drawn only once; after this, splashData is null and later paints draw
			// nothing until a screen is set.
			splashData = null;
		}
		// Leaves the Graphics untranslated for whoever paints next.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

	public void showNotify() {
		if (state == 1) {
			gameView.resume();
		}
		midlet.onShow();
	}

	/**
	 * When the canvas is hidden during play, the game is paused and the in-game menu is shown, so
	 * returning never drops the player straight back into action.
	 */
	public void hideNotify()
	{
		if (state == 1) {
			gameView.pause();
			setScreen(menuScreen);
			state = 2;
			repaint();
		}
	}
	
	/**
	 * Builds a centred text page from a resource whose layout is a short count followed by that
	 * many UTF strings. Any read failure is swallowed and the current screen stays as it is.
	 */
	private void showTextResource(String string) {
		try {
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/" + string));
			Menu menu = new Menu(getWidth() - 6, getHeight() - lineHeight);
			menu.margin = 20;
			menu.align = 1;
			int num = data.readShort();
			for (int i = 0; i < num; i++) {
				menu.addText(2, data.readUTF());
			}
			data.close();
			// The about page ("ab") also shows the MIDlet-Version application property.
			if (string.equals("ab")) {
				menu.addText(1, strings[37] + ": " + midlet.getAppProperty("MIDlet-Version"));
			}
			menu.backCommand = Menu.defaultBack;
			menu.layout();
			setScreen(menu);
		} catch (Exception e) {

		}
	}
	
	/**
	 * Serialises options, name, code, the 50 slot bytes, two random key bytes and five score/name
	 * pairs, in the order run() reads them back. The whole block goes into record 1 of store "s";
	 * it is added when the store is empty and overwritten otherwise. Failures are ignored, so the
	 * previous save stays if writing fails.
	 */
	public void saveProgress() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(150);
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			
			dataStream.writeByte(midlet.options);
			dataStream.writeUTF(playerName);
			dataStream.writeUTF(playerCode);

			// code0 is any byte value; code1 is 0..7 because the remainder is taken before abs,
			// and it serves as a rotate count in encodeByte.
			byte code0 = (byte)Math.abs(random.nextInt());
			byte code1 = (byte)Math.abs(random.nextInt() % 8);

			byte[] encodedSlots = new byte[slotData.length];
			// Slot bytes are encoded with a fresh key on each save, and the key is written after
			// them so the loader can decode them.
			for (int i = slotData.length - 1; i >= 0; i--) {
				encodedSlots[i] = (byte)encodeByte(code0, code1, slotData[i]);
			}
			
			dataStream.write(encodedSlots);
			dataStream.writeByte(code0);
			dataStream.writeByte(code1);
			
			for (int i = 0; i < 5; i++) {
				dataStream.writeLong(scores[i]);
				// Empty name entries are written as "" because writeUTF cannot take null; on
				// reload they come back as "" rather than null.
				if (playerNames[i] != null) {
					dataStream.writeUTF(playerNames[i]);
				} else {
					dataStream.writeUTF("");
				}
			}

			byteStream.close();
			dataStream.close();
			
			byte[] b = byteStream.toByteArray();
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("s", true);
				if (rs.getNumRecords() == 0) {
					rs.addRecord(b, 0, b.length);
				} else {
					rs.setRecord(1, b, 0, b.length);
				}
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				try {
					if (rs != null) {
						rs.closeRecordStore();
					}
				} catch (RecordStoreException e2) {

				}
			}
		} catch (IOException e) {

		}
		
	}

	/**
	 * Handles the end of a round: a win advances round and stores the carried score and lives,
	 * then the commands of the given result screen are chosen. When the game is over (a loss, or
	 * the last round won), the score goes through insertScore. A top-five placing shows the ranked
	 * list, otherwise the plain score. That extra screen leads on to the result screen with its OK
	 * action and offers saving online as its back command.
	 */
	public void showRoundResult(Menu screen, boolean won, long scoreValue, int lives) {
		if (won) {
			round++;
			this.scoreValue = scoreValue;
			this.lives = lives;

			// Rounds remain: the player may continue or save to a slot. Example: roundCount 3 and
			// round now 2 still allows continue; round 3 ends the game.
			if (round < roundCount) {
				screen.actionCommand = continueItem;
				screen.backCommand = saveSlotItem;
				screen.listener = this;
			} else {
				screen.backCommand = mainMenuItem;

				// Restart is offered only for single-round games; multi-round games that end in a
				// win get only the main-menu command.
				if (roundCount == 1) {
					screen.actionCommand = restartItem;
					screen.listener = this;
				}
			}
		} else {
			screen.actionCommand = restartItem;
			screen.backCommand = mainMenuItem;
			screen.listener = this;
		}

		state = 2;
		gameView.stop();
		// The finished GameView is discarded; a new one is created when a game starts again.
		gameView = null;

		// save the score to records
		pendingScore = scoreValue;
		startTime = System.currentTimeMillis();

		Menu newScreen = screen;
		
		if (!won || round >= roundCount) {
			// insertScore returns the row index 0..4 or -1 when the score does not place.
			int rank = insertScore(pendingScore);
			
			if (rank >= 0) {
				newScreen = buildScoreList(rank);
			} else {
				newScreen = new Menu(getWidth() - 6, getHeight() - lineHeight);
				newScreen.addText(1, strings[38]);
				newScreen.addText(1, formatScore(pendingScore));
				newScreen.layout();
			}
		}
		
		if (newScreen != screen) {
			newScreen.actionCommand = new MenuItem(5, new Object[] { strings[0], screen });
			newScreen.backCommand = saveItem;
			
			newScreen.listener = this;
			
			// Lets startItem and a cancelled request come back to the round result screen.
			previousScreen = screen;
		}
		
		setScreen(newScreen);

		midlet.notifyState(won ? 1 : 2);
	}
	
	/**
	 * Runs on a background thread. With requestType 0 it performs the whole startup load;
	 * otherwise it performs one network request and shows the reply. Every request branch builds
	 * its reply screen after reading the response, so any failure, including a null stream from
	 * postRequest, lands in showRequestError.
	 */
	public void run() {
		cancelled = false;
		long startMillis = 0;
		byte cursorSprite = 0;
		
		if (requestType == 0) {
			try {
				String property = midlet.getAppProperty("Server");
				// A non-empty Server application property points serverUrl at the alternate test
				// host.
				if (property != null && property.length() > 0) {
					serverUrl = "http://test.scores.example/";
				}	
				DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/st"));
				strings = GMIDlet.readStrings(stream);
				// The "/st" resource holds two string tables back to back, so the order of these
				// reads matters.
				extraStrings = GMIDlet.readStrings(stream);

				stream.close();
				
				int m = 0;

				try {
					stream = new DataInputStream(getClass().getResourceAsStream("/br"));
					splashData = GMIDlet.loadImage(stream, -1);
					stream.close();
					
					if(display.getCurrent() != this) {
						display.setCurrent(this);
					}
					else {
						repaint();
					}
					
					// Keeps the splash visible for two seconds before loading continues.
					Thread.sleep(2000);
					
				} catch (Exception e) {

				}
				
				// Sets the earliest moment the main menu may appear, so the loading screen shows
				// for at least three seconds after the splash.
				startMillis = System.currentTimeMillis() + 3000;

				Menu.display = display;
				Menu.canvas = this;

				stream = new DataInputStream(getClass().getResourceAsStream("/l"));
				
				short resourceCount = stream.readShort();
				
				GMIDlet.initImages(resourceCount);
	
				int index = 0;
				GMIDlet.loadImage(stream, index++);
				GMIDlet.loadImage(stream, index++);
				// Image 0 is the header drawn above menus, so its height plus 2 sets the vertical
				// offset of every menu screen.
				lineHeight = 2 + GMIDlet.imageHeight(0);
				Menu menu = new Menu(getWidth() - 6, getHeight());

				menu.top = 0;
				MenuItem logoItem = new MenuItem(6, new byte[] 
						{ 1, Graphics.HCENTER | Graphics.TOP });
				// Splits the leftover height below image 1 into three equal gaps around the logo
				// and progress bar, which share the same spacing.
				logoItem.spacing = (getHeight() - GMIDlet.imageHeight(1) - 6) / 3;
				
				menu.addItem(logoItem);
				
				// load other resources with progress bar
				progressBar = new MenuItem(7, new byte[] { 0, 60, 6 });
				progressBar.spacing = logoItem.spacing;
				
				menu.addItem(progressBar);
				menu.layout();
				
				if (display.getCurrent() != this) {
					display.setCurrent(this);
					
				}
				
				setScreen(menu);  
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {

				};
				
				int progressStart = index;
				// Images after the first two share progressMax between them. Example: 11 images
				// leave 9 to load, so each adds 90 / 9 = 10 and the bar ends at 90.
				int progressStep = progressMax / (resourceCount - progressStart);
				
				// GMIDlet.images was sized from resourceCount by initImages, so this loads the
				// remaining images in file order.
				while (index < GMIDlet.images.length) {
					GMIDlet.loadImage(stream, index++);
					
					((byte[])progressBar.data)[0] += progressStep;
					
					repaint();
					
					try {
						Thread.sleep(200);
					} catch (InterruptedException ie) {

					};
					
				}
				
				GameView.init(getWidth(), getHeight(), isDoubleBuffered());

				// After the images, the same "/l" stream holds the round count, the cursor sprite
				// index and the config block, read in that order.
				roundCount = stream.readByte();
				cursorSprite = stream.readByte();
				
				midlet.readConfig(stream);
				
				stream.close();
				

				Menu.display = display;
				Menu.canvas = this;
	
				stream = new DataInputStream(getClass().getResourceAsStream("/spr"));
	
				resourceCount = stream.readShort();
				Sprites.allocate(resourceCount);
				
				// Sprite loading adds up to 20 more to the bar using integer steps; the bar is
				// then set to fixed values, so any rounding shortfall does not matter.
				progressStep = 20 / resourceCount;
				
				for (m = 0; m < resourceCount; m++) {
					Sprites.load(stream);

					((byte[])progressBar.data)[0] += progressStep;
		
					repaint();
				}
								
				stream.close();
			} catch (IOException e) {

			}

			((byte[])progressBar.data)[0] = progressMax;
			
			// load score data
			
			RecordStore saveStore = null;

			try {
				saveStore = RecordStore.openRecordStore("s", false);
				// Reads the record written by saveProgress, field by field in the same order; the
				// slot bytes are decoded with the two key bytes stored after them.
				DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(saveStore.getRecord(1)));
				
				midlet.options = dataStream.readByte();
				playerName = dataStream.readUTF();
				playerCode = dataStream.readUTF();
	
				// The arrays are allocated before reading, so a failure partway through still
				// leaves scores and playerNames non-null.
				scores = new long[5];
				playerNames = new String[5];
				
				dataStream.read(slotData);
				byte code0 = dataStream.readByte();
				byte code1 = dataStream.readByte();
				
				for (int j = slotData.length - 1; j >= 0; j--) {
					slotData[j] = (byte)decodeByte(code0, code1, slotData[j]);
				}
	
				
				if (dataStream != null)
				{
					for (int j = 0; j < 5; j++) {
						scores[j] = dataStream.readLong();
						playerNames[j] = dataStream.readUTF();
					}
				}
				
				dataStream.close();
				saveStore.closeRecordStore();
	
			} catch (Exception e) {
				try {
					scores = new long[5];
					playerNames = new String[5];
					
					if (saveStore != null) {
						saveStore.closeRecordStore();
					}
					
					RecordStore.deleteRecordStore("s");
				} catch (Exception fe) {

				}
			}

			((byte[])progressBar.data)[0] = 95;
			repaint();

			Sprites.screenWidth = getWidth();
			Sprites.screenHeight = getHeight();
	
			// The cursor sprite chosen by the "/l" resource is shared by all menus and loops from
			// frame -1.
			Menu.sprite = Sprites.sprites[cursorSprite];
			Menu.sprite.reset();
			Menu.sprite.setLooping(true);
			Menu.sprite.start();
			Menu.sprite.frame = -1;
	
			//
			// create menus
			//
			mainScreen = new Menu(getWidth() - 6, getHeight() - lineHeight);
			mainScreen.isMenu = true;
	
			newGameItem = new MenuItem(0, strings[4]);
			
			loadSlotItem = new MenuItem(0, strings[31]);
			saveSlotItem = new MenuItem(0, strings[32]);
			scoresMenuItem = new MenuItem(0, strings[39]);
			infoItem = new MenuItem(0, strings[40]);
			startItem = new MenuItem(0, strings[15]);
			
			highScoresItem = new MenuItem(0, strings[9]);

			topListItem = new MenuItem(0, strings[41]);
			
			nextPageItem = new MenuItem(0, strings[21]);
			saveItem = new MenuItem(0, strings[42]);
			retryItem = new MenuItem(0, strings[43]);
			nameItem = new MenuItem(0, strings[27]);
			commentItem = new MenuItem(0, strings[44]);
			
			
			hintItem = new MenuItem(0, strings[7]);
			
			optionsItem = new MenuItem(0, strings[3]);
			helpItem = new MenuItem(0, strings[7]);
			versionItem = new MenuItem(0, strings[8]);
			exitItem = new MenuItem(0, strings[1]);
			
			cancelRequestItem = new MenuItem(0, strings[45]);
			retryRequestItem = new MenuItem(0, strings[43]);
		
			mainScreen.addItem(newGameItem);
			mainScreen.addItem(loadSlotItem);
			mainScreen.addItem(scoresMenuItem);

			mainScreen.addItem(optionsItem);
			
			mainScreen.addItem(helpItem);
			mainScreen.addItem(versionItem);
			mainScreen.addItem(exitItem);
			
			mainScreen.layout();
			mainScreen.listener = this;
			
			// returnItem and mainMenuItem are type 5 items holding a label and a target Menu; both
			// lead back to mainScreen.
			returnItem = new MenuItem(5, new Object[] { strings[15], mainScreen });

			mainMenuItem = new MenuItem(5, new Object[] { strings[2], mainScreen });
	
			continueItem = new MenuItem(0, strings[6]);
			backItem = new MenuItem(0, strings[28]);
			
			restartItem = new MenuItem(0, strings[5]);
			closeGameItem = new MenuItem(0, strings[14]);
			
			menuScreen = new Menu(getWidth() - 6, getHeight() - lineHeight);
			menuScreen.isMenu = true;
			menuScreen.addItem(restartItem);
			menuScreen.addItem(optionsItem);
			menuScreen.addItem(helpItem);
			menuScreen.addItem(closeGameItem);
			// Back from the in-game menu is backItem, which handleCommand turns into
			// setScreen(null) to resume the game.
			menuScreen.backCommand = backItem;
			menuScreen.isMenu = true;
			
			menuScreen.layout();
			menuScreen.listener = this;
			
			midlet.notifyState(0);
	
			
			((byte[])progressBar.data)[0] = 97;
			repaint();
	
			String[] onOff = new String[] { strings[25], strings[26] };
			soundItem = new MenuItem(0, onOff);
			vibrationItem = new MenuItem(0, onOff);
			
			lightItem = new MenuItem(0, onOff);
			// Any height other than 65 sets the notice that handleCommand shows instead of
			// starting a game.
			if (getHeight() != 65) {
				warningTextIndex = 34;
			}

			((byte[])progressBar.data)[0] = 100;
			repaint();
			
			// Waits out whatever remains of the three-second minimum measured from the end of the
			// splash.
			long millisLeft = startMillis - System.currentTimeMillis();
			
			if (millisLeft > 0) {
				try {
					Thread.sleep(millisLeft);
				} catch (InterruptedException e) {
	
				}
			}
			// Releases the loading logo (image 1), which is only used on the startup screen.
			GMIDlet.images[1] = null;

			setScreen(mainScreen);
			
			
			repaint();
	
			// Only now do menus paint with the header and stop using the full-height loading
			// layout.
			state = 2;
		}

		DataOutputStream out = null;
		DataInputStream in = null;
		
		switch (requestType) {
		case 1: //change name
		case 5: //save comments
			try {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	
				out = new DataOutputStream(byteOut);
	
				// A name change sends the typed name and code; a comment sends the stored identity
				// plus the comment text.
				if (requestType == 1) {
					out.writeUTF(nameBuffer.toString());
					out.writeUTF(codeBuffer.toString());
				} else {
					out.writeUTF(playerName);
					out.writeUTF(playerCode);
					out.writeUTF(commentBuffer.toString());
				}
				
				out.flush();

				Menu newScreen = new Menu(getWidth() - 6, getHeight() - lineHeight);
				
				in = postRequest(requestType == 1 ? "u.x" : "p.x", byteOut.toByteArray());
				int response = in.readInt();
				String responseText = in.readUTF();
				
				newScreen.addText(2, responseText);
				
				switch (response) {
				// 290 and 292 are treated as success; every other code offers retryItem, which
				// reopens the name form.
				case 290:
				case 292:
					String oldName = playerName;
					
					if (requestType == 1) {
						playerName = nameBuffer.toString();
						playerCode = codeBuffer.toString();
					}
					
					// Entries with a score but no name take the current name. When there was no
					// name before, the next loop overwrites every entry with it.
					for (int j = 0; j < playerNames.length; j++) {
						if (scores[j] > 0 && 
								(playerNames[j] == null || playerNames[j].length() == 0)) {
							playerNames[j] = playerName;
						}
					}
					
					if (needsName) {
						newScreen.actionCommand = saveItem;
					}
					
					if (oldName.length() == 0) {
						for (int j = 0; j < playerNames.length; j++) {
							playerNames[j] = playerName;
						}
					} else if (!oldName.equals(playerName)) {
						for (int j = 0; j < slotData.length; j++) {
							slotData[j] = 0;
						}
						
						pendingScore = 0;
					}
					
					commentBuffer = null;
					// Clearing sendNameItem stops the old form's send entry from matching in
					// handleCommand.
					sendNameItem = null;
					break;
				default:
					newScreen.actionCommand = retryItem;
					break;
				}
				
				newScreen.backCommand = startItem;
				newScreen.listener = this;

				newScreen.layout();
				setScreen(newScreen);
				
			} catch (Exception e) {
				showRequestError();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {

					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {

					}
				}
			}
			break;
		case 2: //get high scores
			try {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	
				out = new DataOutputStream(byteOut);
				
				// Asks for one page: the leading short 4 (also sent by save requests), then the
				// page number, then at most 5 entries.
				out.writeShort(4);
				out.writeByte(scorePage);
				out.writeByte(5);
				
				out.flush();
				
				in = postRequest("g.x", byteOut.toByteArray());

				int response = in.readInt();

				Menu newScreen = new Menu(getWidth() - 6, getHeight() - lineHeight);
				
				switch (response) {
				// 299 carries the rank before the first entry, the entry count, then name, score
				// and time for each entry; any other code carries only a message.
				case 299: 
					int rank = in.readInt();
					int scoreCount = in.readInt();
					
					if (scoreCount == 0) {
						newScreen.addText(1, strings[46]);
					} else {
						// A full page of 5 suggests more may follow, so nextPageItem is offered;
						// it increments scorePage.
						if (scoreCount == 5) {
							newScreen.actionCommand = nextPageItem;
						}
						
						while (--scoreCount >= 0) {
							String name = in.readUTF();
							long score = in.readLong();
							long time = in.readLong();
							
							int color;
							
							if (playerName.length() > 0 &&
									playerName.equals(name)) {
								color = 0xdddda0;
							} else {
								color = 0xd3d3d3;
							}
							
							// rank is pre-incremented, so a returned rank of 10 numbers the first
							// entry 11.
							String[] lines = Menu.wrap(++rank + ": " + name 
									+ " " + formatScore(score), 
									newScreen.font, newScreen.textWidth);
							
							for (int m = 0; m < lines.length; m++) {
								newScreen.addText(1, lines[m]).color = color;
							}
						}
					}
					break;
				default:
					String responseText = in.readUTF();
					newScreen.addText(1, responseText);

					break;
				}
				
				newScreen.backCommand = startItem;
				newScreen.listener = this;
	
				newScreen.layout();
				setScreen(newScreen);
	
			} catch (Exception e) {
				showRequestError();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {

					}
				}
	
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {

					}
				}
			}
			break;
		case 3: //save score
		case 4:
			try {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	
				out = new DataOutputStream(byteOut);
				
				out.writeShort(4);
				out.writeShort(0);

				// Type 3 submits the pending score and its end time; type 4 sends -5 in both
				// fields, which the comment flow uses in their place.
				if (requestType == 3) {
					out.writeLong(pendingScore);
					out.writeLong(startTime);
				} else {
					out.writeLong(-5);
					out.writeLong(-5);
				}
				
				out.writeUTF(playerName);
				out.writeUTF(playerCode);
				
				out.writeUTF(midlet.getAppProperty("MIDlet-Jar-URL"));
				
				out.flush();

				Menu newScreen = new Menu(getWidth() - 6, getHeight() - lineHeight);
				
				in = postRequest("s.x", byteOut.toByteArray());
				int response = in.readInt();
				
				switch (response) {
				// 297 and 280 accept the request and clear the pending score for type 3. 280 also
				// carries a second text that opens a comment form as the OK action.
				case 297:
				case 280:
					if (requestType == 3) {
						pendingScore = 0;
					}
					String text = in.readUTF();
					
					newScreen.addText(2, text);
					
					if (response == 280) {
						Menu commentForm = new Menu(getWidth() - 6, getHeight() - lineHeight);
						text = in.readUTF();
						commentForm.addText(2, text);
						commentBuffer = new StringBuffer(14);
						
						commentForm.addField(3, commentBuffer).inputMode = 4;
						
						sendCommentItem = new MenuItem(0, strings[47]);
						commentForm.addItem(sendCommentItem);
						commentForm.isMenu = true;
						commentForm.backCommand = startItem;
						commentForm.listener = this;
						commentForm.layout();
						
						newScreen.actionCommand = new MenuItem(5, new Object[] { strings[0], commentForm });
					}
					
					break;
				default:
					String responseText = in.readUTF();
					newScreen.addText(2, responseText);
					

					break;
				}
				
				// For 280 the back and listener are left unset, so the reply screen can only move
				// on to the comment form.
				if (response != 280) {
					newScreen.backCommand = startItem;
					newScreen.listener = this;
				}
	
				newScreen.layout();
				setScreen(newScreen);
	
			} catch (Exception e) {
				showRequestError();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {

					}
				}
	
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {

					}
				}
			}
			break;
		default: //at startup
			break;
		}
	}
	
	public static String formatScore(long score) {
		return "" + score;
	}
	
	/**
	 * Shows an error screen with retry and back. When the user cancelled, it returns to
	 * previousScreen instead.
	 */
	private void showRequestError() {
		if (!cancelled) {
			Menu newScreen = new Menu(getWidth() - 6, getHeight() - lineHeight);
			newScreen.backCommand = startItem;
			newScreen.actionCommand = retryRequestItem;
			newScreen.addText(2, strings[48]);
			newScreen.layout();
			newScreen.listener = this;
			setScreen(newScreen);
		} else {
			
			setScreen(previousScreen);
		}	
	}
	
	/**
	 * POSTs data to serverUrl plus the path and returns the response stream, or null on any
	 * failure or non-200 status. The body is two random key bytes followed by the payload
	 * scrambled with encodeByte. The connection stays open only while a stream is returned; the
	 * caller closes that stream. Example: a 4-byte payload becomes a 6-byte body.
	 */
	private DataInputStream postRequest(String requestPath, byte[] data) {
		String url = serverUrl + requestPath;
		HttpConnection c = null;
		OutputStream os = null;
		DataInputStream in = null;
		
		try {
			c = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
			c.setRequestMethod("POST");
			
			// Exposed only while writing and waiting for the response, so a cancel can close it
			// and make this thread's I/O fail.
			activeConnection = c;
			
			os = c.openOutputStream();
			
			byte[] encodedData = new byte[data.length + 2];
			
			byte code0 = (byte)Math.abs(random.nextInt());
			byte code1 = (byte)Math.abs(random.nextInt() % 8);

			for (int i = 0; i < data.length; i++) {
				encodedData[i + 2] = (byte)encodeByte(code0, code1, data[i]);
			}
			
			encodedData[0] = code0;
			encodedData[1] = code1;
			
			os.write(encodedData);
			os.flush();
			
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IllegalStateException();
			}
			
			in = c.openDataInputStream();

		} catch (Exception e) {
			in = null;
		} finally {
			activeConnection = null;
			
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e1) {

			}
			
			try {
				// The connection is closed here only on failure; on success it stays open behind
				// the returned stream.
				if (c != null && in == null) {
					c.close();
				}
			} catch (Exception e1) {

			}
		}
		
		return in;
	}
	
	public void keyPressed(int k) {
		if (state == 1) {
			// Key code -6 pauses the game and opens the in-game menu; every other key goes to the
			// game.
			if (k == -6) {
				gameView.pause();
				
				menuScreen.layout();
				setScreen(menuScreen);
				state = 2;
				repaint();
			} else {
				 gameView.keyPressed(k);
			}
			
		} else if (currentScreen != null) {
			currentScreen.keyPressed(k);
		}
	}

	public void keyReleased(int k) {
		if (state == 1) {
			gameView.keyReleased(k);
		}
	}
	
	/**
	 * Central dispatcher for menu selections. Game-start items first create and start a GameView,
	 * then the chain below handles the rest. Load and save slot picks are recognised only through
	 * prevMenu being the current slot list. Handling retry and start can call this method again
	 * with a stored item.
	 */
	public void handleCommand(MenuItem item, Menu prevMenu) {
		if (item == null) {
			return;
		}
		
		// A new game resets round, lives and score. Continue and restart keep the current values,
		// which slot loading sets before calling back here with continueItem.
		if ((item == newGameItem || item == continueItem || item == restartItem)) {
			if (item == newGameItem) {
				round = 0;
				lives = -1;
				scoreValue = 0;
			}
			
			if (warningTextIndex >= 0) {
				currentScreen = new Menu(getWidth() - 6, getHeight() - lineHeight);
				currentScreen.margin = 20;
				currentScreen.align = 1;
				currentScreen.addText(2, strings[warningTextIndex]);
				currentScreen.backCommand = returnItem;
				currentScreen.layout();
				setScreen(currentScreen);
				return;
			}
			
			if (gameView != null) {
				gameView.stop();
				gameView = null;
			}
			
			gameView = new GameView(this);
			// Shows the shared startup progress bar while GameView.start loads the round.
			setScreen(createSliderScreen(progressBar));
			gameView.start("/", round);
		}
		
		if (item == backItem) {
			setScreen(null);
		} else if (item == versionItem) {
			showTextResource("ab");
		} else if (item == helpItem) {
			showTextResource("he");
		} else if (item == hintItem) {
			showTextResource("hh");
		} else if (item == infoItem) {
			Menu menu = new Menu(getWidth() - 6, getHeight() - lineHeight);

			menu.addText(2, strings[49]);

			if (clearScoresItem == null) {
				clearScoresItem = new MenuItem(0, strings[35]);
			}
			menu.actionCommand = clearScoresItem;
			menu.backCommand = new MenuItem(5, new Object[] { strings[36], prevMenu });
			menu.listener = this;
			menu.layout();
			setScreen(menu);
		} else if (item == clearScoresItem) {
			scores = new long[5];
			playerNames = new String[5];
			pendingScore = 0;
			// Returns to the screen that opened this one, which is linked through parent by
			// setScreen.
			setScreen(prevMenu.parent);
		} else if (item == highScoresItem) {
			setScreen(buildScoreList(-1));
		} else if (item == startItem) {
			// With nothing left to send and a previous screen offering saveItem (the round result
			// path), the user goes to the scores menu instead of back to that screen.
			if (pendingScore <= 0 
					&& previousScreen.items.contains(saveItem)) {
				handleCommand(scoresMenuItem, prevMenu);
			} else {
				setScreen(previousScreen);
			}
		} else if (item == scoresMenuItem) {
			Menu menu = new Menu(getWidth() - 6, getHeight() - lineHeight);

			menu.isMenu = true;
			
			menu.addItem(highScoresItem);
			menu.addItem(topListItem);
			if (pendingScore > 0) {
				menu.addItem(saveItem);
			} else {
				// With no pending score, a type 1 item with the same label takes the place of
				// saveItem.
				menu.addItem(new MenuItem(1, strings[42]));
			}
			
			menu.addItem(commentItem);

			menu.addItem(nameItem);
			
			menu.addItem(infoItem);
			menu.addItem(hintItem);

			menu.backCommand = returnItem;
			menu.listener = this;
			menu.layout();
			previousScreen = menu;
			setScreen(menu);
		} else if (item == topListItem || item == nextPageItem) {
			// Remembered so retryRequestItem can repeat exactly this request.
			lastItem = item;
			requestType = 2;
			
			if (item == topListItem) {
				scorePage = 0;
			} else {
				scorePage++;
			}
			
			Menu menu = createSliderScreen(null);
			menu.backCommand = cancelRequestItem;
			menu.listener = this;
			setScreen(menu);
			
			new Thread(this).start();
		} else if (item == sendNameItem || item == sendCommentItem) {
			lastItem = item;
			requestType = item == sendNameItem ? 1 : 5;
			Menu menu = createSliderScreen(null);
			menu.backCommand = cancelRequestItem;
			menu.listener = this;
			setScreen(menu);
			new Thread(this).start();
		} else if (item == saveItem || item == commentItem) {
			lastItem = item;
			// Saving or commenting needs a player name; without one, the user is sent to the name
			// form with needsName set.
			if (playerName.length() > 0) {
				requestType = item == saveItem ? 3 : 4;
				Menu menu = createSliderScreen(null);
				menu.backCommand = cancelRequestItem;
				menu.listener = this;
				setScreen(menu);
				new Thread(this).start();
			} else {
				Menu newScreen = new Menu(getWidth() - 6, getHeight() - lineHeight);
	
				newScreen.addText(2, strings[50]);
				
				newScreen.actionCommand = nameItem;

				needsName = true;
				newScreen.backCommand = startItem;
				newScreen.listener = this;
				newScreen.layout();
				setScreen(newScreen);
			}
		} else if (item == retryRequestItem) {
			handleCommand(lastItem, prevMenu);
		} else if (item == nameItem || item == retryItem) {
			Menu menu = new Menu(getWidth() - 6, getHeight() - lineHeight);
			menu.isMenu = true;
			menu.addText(1, strings[20]);
			
			// The form is prefilled from the stored identity; otherwise the buffers keep whatever
			// was last typed.
			if (playerName.length() > 0) {
				nameBuffer.delete(0, nameBuffer.length());
				nameBuffer.insert(0, playerName);
				codeBuffer.delete(0, codeBuffer.length());
				codeBuffer.insert(0, playerCode);
			}
			
			menu.addField(3, nameBuffer);
			menu.addText(1, strings[51]);
			menu.addField(3, codeBuffer).inputMode = 2;
			
			sendNameItem = new MenuItem(0, strings[47]);
			menu.addItem(sendNameItem);
			
			menu.backCommand = startItem;
			menu.listener = this;
			menu.layout();
			
			setScreen(menu);
		} else if (item == cancelRequestItem) {
			cancelled = true;
			
			if (activeConnection != null) {
				try {
					if (activeConnection instanceof HttpConnection) {
						((HttpConnection)activeConnection).close();
					} else if (activeConnection instanceof InputStream) {
						((InputStream)activeConnection).close();
					}
				} catch (IOException ie) {

				}
			}

			// Removes the cancel command from the waiting screen so it cannot be triggered twice
			// while the worker thread unwinds.
			if (currentScreen.backCommand == cancelRequestItem) {
				currentScreen.backCommand = null;
				repaint();
			}
		}
		else if (item == exitItem) {
			midlet.exit();
		} else if (item == closeGameItem) {
			gameView.stop();
			gameView = null;
			
			setScreen(mainScreen);
		} else if (item == optionsItem) {
			Menu menu = new Menu(getWidth() - 6, getHeight() - lineHeight);

			menu.isMenu = true;
			
			menu.addText(1, strings[22]);
			soundItem.setSelectedIndex(midlet.isOptionOn(1) ? 0 : 1);
			menu.addItem(soundItem);

			menu.addText(1, strings[23]);
			vibrationItem.setSelectedIndex(midlet.isOptionOn(4) ? 0 : 1);
			menu.addItem(vibrationItem);

			menu.addText(1, strings[24]);
			lightItem.setSelectedIndex(midlet.isOptionOn(8) ? 0 : 1);
			menu.addItem(lightItem);

			// Back returns to the screen that opened the options, either the main or the in-game
			// menu.
			menu.backCommand = new MenuItem(5, new Object[] { strings[15], currentScreen });
			menu.listener = this;
			menu.layout();

			setScreen(menu);
		} else if (item == soundItem) {
			// Index 0 of the shared on/off choice means on; option bits are 1 sound, 4 vibration,
			// 8 light.
			midlet.setOption(1, soundItem.getSelectedIndex() == 0);
		} else if (item == vibrationItem) {
			midlet.setOption(4, vibrationItem.getSelectedIndex() == 0);
		}
		else if (item == lightItem) {
			midlet.setOption(8, lightItem.getSelectedIndex() == 0);
		} else if (item == loadSlotItem) {
			loadScreen = buildSlotList(true);
			setScreen(loadScreen);
			
		} else if (item == saveSlotItem) {
			saveScreen = buildSlotList(false);
			setScreen(saveScreen);
		} else if (loadScreen != null && prevMenu == loadScreen) {
			// Reads the selected slot's 10 bytes. Example: selected index 2 reads offset 20 to 29,
			// and continueItem then starts that round with that score and lives.
			if (item != null) {
				// each slot holds the score, round and lives in 10 bytes
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(slotData, prevMenu.selectedIndex * 10, 10));
		
				
				try {
					scoreValue = d.readLong();
					round = d.readByte();
					lives = d.readByte();
				} catch (IOException e) {

				}
				
				handleCommand(continueItem, prevMenu);
			}
		} else if (saveScreen != null && prevMenu == saveScreen) {
			if (item != null) {
				ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(dataStream);
				
				try {
					d.writeLong(scoreValue);
					d.writeByte(round);
					d.writeByte(lives);

					d.close();
					
					// Copies the 10 serialized bytes into the selected slot; the change stays in
					// memory until saveProgress writes it.
					System.arraycopy(dataStream.toByteArray(), 0, slotData, prevMenu.selectedIndex * 10, 10);
				} catch (IOException e) {

				}

				// After saving, back from the round result screen leads to the main menu instead
				// of the slot list again.
				prevMenu.parent.backCommand = mainMenuItem;
				setScreen(prevMenu.parent);
			}
		}
	}

	/**
	 * Builds a waiting screen: a text item above a progress bar, spaced evenly. Passing null makes
	 * a fresh bar for network requests. A given bar is reused and reset to 0.
	 */
	private Menu createSliderScreen(MenuItem progressBar) {
		Menu sliderScreen = new Menu(getWidth() - 6, getHeight() - lineHeight);
		MenuItem sendingItem = new MenuItem(1, strings[10]);
		sliderScreen.addItem(sendingItem);
		
		//center the items
		
		
		if (progressBar == null) {
			progressBar = new MenuItem(7, new byte[] { 0, 60, 6, 10 });
			sliderScreen.isMenu = true;
		}
		
		// The free height left after both items and their current spacing is split into three
		// equal gaps, one of which goes to each item.
		sendingItem.spacing = (
				sliderScreen.height 
				- sliderScreen.top - sendingItem.spacing - sendingItem.getHeight()
				- progressBar.spacing - progressBar.getHeight()
				)
			/ 3;
		progressBar.spacing = sendingItem.spacing;
		
		sliderScreen.addItem(progressBar);
		((byte[])progressBar.data)[0] = 0;
		sliderScreen.listener = this;
		sliderScreen.layout();
		
		return sliderScreen;
	}
	
	// maps a key code to the game's key index
	public int mapKeyCode(int key) {
		// Both numeric keys and the listed negative key codes map to the same index; any unlisted
		// key falls through to 0, the same as 4 and -3.
		switch (key) {
		case -10:
		case -5:
		case Canvas.KEY_NUM5:
			return 4;
		case -7:
		case Canvas.KEY_NUM0:
			return 9;
		case -4:
		case Canvas.KEY_NUM6:
			return 1;
		case -3:
		case Canvas.KEY_NUM4:
			return 0;
		case -2:
		case Canvas.KEY_NUM8:
			return 3;
		case -1:
		case Canvas.KEY_NUM2:
			return 2;
		case Canvas.KEY_POUND:
			return 7;
		case Canvas.KEY_STAR:
			return 8;
		case Canvas.KEY_NUM1:
			return 5;
		case Canvas.KEY_NUM3:
			return 6;
		}
		
		return 0;
	}

	/**
	 * A non-null screen becomes current and records the replaced screen as its parent, which back
	 * commands use. Null switches to game mode, restores the game view's sprite bounds and resumes
	 * play through showNotify.
	 */
	public void setScreen(Menu screen) {
		if (screen != null) {
			screen.parent = currentScreen;
			currentScreen = screen;
			currentScreen.show();
			Sprites.screenWidth = getWidth();
			Sprites.screenHeight = getHeight();
			// Drops the load-slot list reference once another screen is shown, so slot handling in
			// handleCommand no longer matches it.
			if (screen != loadScreen) {
				loadScreen = null;
			} else if (screen != saveScreen) {
				saveScreen = null;
			}
		} else {
			state = 1;

			Sprites.screenWidth = GameView.viewWidth;
			Sprites.screenHeight = GameView.viewHeight;
			
			showNotify();
		}

		repaint();
	}

	/**
	 * Inserts a positive score into the ascending top five, shifting later entries down, and
	 * returns the row where it landed or -1. Example: scores 10, 20, 30, 0, 0 and a new 15 give
	 * 10, 15, 20, 30, 0 and return 1. Ties do not displace existing entries.
	 */
	public int insertScore(long score) {
		int index = Integer.MAX_VALUE;
		
		if (score > 0 && (score < scores[4] || scores[4] == 0)) {
			
			String name = playerName;
			
			for (int i = 0; i < 5; i++) {
				// Once the new score is placed, the displaced score carries on in score and moves
				// down the list; once an empty slot takes it, the rest swap in zeros.
				if (score < scores[i] || scores[i] == 0) {
					long swapScore = scores[i];
					scores[i] = score;
					score = swapScore;
					
					String swapName = playerNames[i];
					playerNames[i] = name;
					name = swapName;
										
					index = Math.min(i, index);
				}
			}
		}
		
		return index == Integer.MAX_VALUE ? -1 : index;
	}

	/**
	 * Builds the local top five as coloured lines, stopping at the first empty entry. With -1,
	 * rows whose name equals the player's get the highlight colour. With a row index, only that
	 * row is highlighted, in white.
	 */
	public Menu buildScoreList(int highlight) {
		boolean newScore = highlight == -1;
		
		Menu menu = new Menu(getWidth() - 6, getHeight() - lineHeight);

		if (scores[0] == 0) {
			menu.addText(1, strings[46]);
		} else {
			for (int i = 0; i < 5; i++) {
				if (scores[i] != 0) {
					String name = playerNames[i];
					int color = 0xd3d3d3;
					
					if (i == highlight) {
						color = newScore ? 0xdddda0 : 0xffffff;
					} else if (newScore && playerName.length() > 0 
							&& playerName.equals(playerNames[i])) {
						color = 0xdddda0;
					}

					String[] lines = Menu.wrap((i + 1) + ": " 
							+ (name != null ? name : "")
							+ " " + formatScore(scores[i]), menu.font, menu.textWidth);
					
					for (int m = 0; m < lines.length; m++) {
						menu.addText(1, lines[m]).color = color;
					}
				} else {
					break;
				}
			}
		}
		
		menu.backCommand = Menu.defaultBack;
		menu.layout();
		menu.listener = this;

		return menu;
	}
	
	/**
	 * Lists the five slots as "index: l<round> <score>". Empty slots show a placeholder; in load
	 * mode they get type 1 instead of the selectable type 0.
	 */
	public Menu buildSlotList(boolean load) {
		Menu menu = new Menu(getWidth() - 6, getHeight() - lineHeight);
		menu.isMenu = true;

		DataInputStream d = new DataInputStream(new ByteArrayInputStream(slotData));
		
		try {
			for (int i = 0; i < 5; i++) {
				long savedScore = d.readLong();
				
				if (savedScore == 0) {
					// Skips the round and lives bytes of an empty slot so the next read starts at
					// the next slot.
					d.skipBytes(2);
					menu.addItem(new MenuItem(load ? 1 : 0, i + ": " + strings[33]));
				} else {
					menu.addItem(new MenuItem(0, i + ": l" + d.readByte() + " " + savedScore));
					
					d.readByte();
				}
			}
		} catch (IOException e) {

		}
		
		menu.backCommand = Menu.defaultBack;
		menu.layout();
		menu.listener = this;
		
		return menu;
	}

	
	/**
	 * Scrambles one byte: XOR with code0, then rotate right by code1 (0..7) within 8 bits.
	 * Example: b 0x01, code0 0, code1 1 gives 0x80.
	 */
	public int encodeByte(int code0, int code1, int b) {
		b = b ^ code0;
		return (b << (8 - code1) & 0xff) | ((b & 0xff) >> code1);
	}
	
	/**
	 * Reverses encodeByte: rotate left by code1 within 8 bits, then XOR with code0. Example: 0x80
	 * with code1 1 gives 0x01. Callers cast the result to byte.
	 */
	public int decodeByte(int code0, int code1, int b) {
		int a = ((b & 0xff) >> (8 - code1)) | (b << code1 & 0xff);
		
		return a ^ code0;
	}
}
