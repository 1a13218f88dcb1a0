/*
 * Keeps the five-entry high-score table and runs a blocking name-entry screen for new scores. One
 * record store entry, record 1, holds the highest level reached, the sound volume, the mode and
 * the five score/name pairs; every change writes the whole record back. The constructor seeds
 * default scores, loads any saved record over them and saves at once, which creates the record on
 * first run. insertScore() finds the slot, shifts lower entries down and calls enterName(), which
 * loops until the player confirms. drawNameEntry() paints the letter grid through the screen's
 * repaint during that loop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScores {
	public RecordStore store;
	/**
	 * A 4x7 grid read row by row; the two spaces at row 3, columns 5 and 6, sit under the
	 * backspace and confirm icons.
	 */
	public static final char[] LETTERS = {'A', 'B', 'C',
            'D', 'E', 'F',
            'G', 'H', 'I', 'J',
            'K', 'L', 'M', 'N',
            'O', 'P', 'Q', 'R',
            'S', 'T', 'U', 'V',
            'W', 'X', 'Y', 'Z',
            ' ', ' '};
	public static int cursorCol;
    public static int cursorRow;
    /**
     * Cursor cell before the last move, kept so drawNameEntry() can repaint that cell without its
     * highlight.
     */
    public static int prevCol;
    public static int prevRow;
    public static int blinkPhase;
    /**
     * Always four characters, with '-' marking unfilled slots while entry runs.
     */
    public static StringBuffer enteredName;
    public static int nameLength;
    public static int[] scores;
    /**
     * Each name is kept at exactly four characters.
     */
    public static StringBuffer[] names;
    public static MFMain game;
    public static Image tickImage;
    public static Image backspaceImage;
    public static final String[] DEFAULT_NAMES = {"FISH", "BLIZ", "TUT ", "LOU ", "JANT"};


	/**
	 * Defaults are 200, 175, 150, 125 and 100. maxLevel is zeroed before loading so a missing
	 * record leaves it at 0.
	 */
	public HighScores(MFMain c) {
		game = c;
		scores = new int[5];
		names = new StringBuffer[5];
		for (int i = 0; i < scores.length; i++) {
			names[i] = new StringBuffer(DEFAULT_NAMES[i]);
			names[i].ensureCapacity(4);
		    names[i].setLength(4);
		    scores[i] = 200 - 25 * i;
		}
		MFMain.maxLevel = 0;
		loadScores();
		saveScores();
		tickImage = GameUtil.loadImage("tick.png");
		backspaceImage = GameUtil.loadImage("bk.png");
	}
	
	/**
	 * The level index is 6 per page plus the level within the page; a new highest level is saved
	 * at once, even when the score does not qualify.
	 */
	public boolean insertScore(int score) {
		int level = 6 * MFMain.pageIndex;
		level += MFMain.levelInPage;
		if (level > MFMain.maxLevel) {
			MFMain.maxLevel = level;
			saveScores();
		}
		for (int ii = 0; ii < 5; ii++) {
			// The first slot whose score is less than or equal to the new one wins, so a tie ranks
			// above the old entry. For example, 150 against 200,175,150,125,100 takes slot 2 and
			// drops the 100.
			if (score >= scores[ii]) {
				if (ii != 4) {
					for (int iii = 4; iii > ii; iii--) {
						scores[iii] = scores[iii - 1];
						String s = names[iii - 1].toString();
						// insert(0, s) followed by setLength(4) keeps the first four characters,
						// so a four-character s fully replaces the old name.
						names[iii].insert(0, s);
						names[iii].setLength(4);
					}
				}
                // Blocks until the player confirms a name.
                enterName();
                scores[ii] = score;
                String str1 = enteredName.toString();
                names[ii].insert(0, str1);
                names[ii].setLength(4);
                saveScores();
                GameUtil.settleMemory();
                return true;
			}
		}
		return false;
	}
	
	/**
	 * Any failure, such as a missing record on first run, is ignored, leaving defaults or whatever
	 * was read before the failure. The field order must match saveScores().
	 */
	public void loadScores() {
        try {
            store = RecordStore.openRecordStore("BBHISCR", true);
            byte[] rec = store.getRecord(1);
            ByteArrayInputStream bas = new ByteArrayInputStream(rec);
            DataInputStream dataIn = new DataInputStream(bas);
            MFMain.maxLevel = dataIn.readInt();
            GameUtil.soundVolume = dataIn.readInt();
            GameUtil.mode = dataIn.readInt();
            for (int ii = 0; ii < 5; ii++) {
                scores[ii] = dataIn.readInt();
                String str = dataIn.readUTF();
                names[ii].insert(0, str);
                names[ii].setLength(4);
            }
            dataIn.close();
        } catch (Exception ex) {
        } finally {
        	try {
                store.closeRecordStore();
            } catch (RecordStoreException rex) {
            }
        }
    }

    public void saveScores() {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bas);
            dataOut.writeInt(MFMain.maxLevel);
            dataOut.writeInt(GameUtil.soundVolume);
            dataOut.writeInt(GameUtil.mode);
            for (int ii = 0; ii < 5; ii++) {
                dataOut.writeInt(scores[ii]);
                dataOut.writeUTF(names[ii].toString());
            }
            byte[] rec = bas.toByteArray();
            dataOut.close();
            store = RecordStore.openRecordStore("BBHISCR", true);
            // getRecord throws when record 1 does not exist; addRecord then creates it, and the
            // first record in a new store gets ID 1, so setRecord can always write to ID 1.
            try {
                store.getRecord(1);
            } catch (Exception ex) {
            	store.addRecord(rec, 0, rec.length);
            }
            store.setRecord(1, rec, 0, rec.length);
        } catch (Exception ex) {
        } finally {
        	try {
                store.closeRecordStore();
            } catch (RecordStoreException rex) {
            }
        }
    }
    
    /**
     * Runs its own loop of about 33 ms per pass on the calling thread. Setting screenState to 5
     * sends paints to drawNameEntry(), and ready asks for a full grid redraw on the first paint.
     */
    public static void enterName() {
    	blinkPhase = 0;
        nameLength = 0;
        prevCol = (cursorCol = 0);
        prevRow = (cursorRow = 0);
        enteredName = new StringBuffer();
        enteredName.ensureCapacity(4);
        enteredName.setLength(4);
        for (int ii = 0; ii < 4; ii++) {
        	enteredName.setCharAt(ii, '-');
        }
        MFMain.screenState = 5;
        MFMain.ready = true;
        boolean entering = true;
        while (entering) {
            long time = System.currentTimeMillis();
            if (game.consumeKeyPress(15, 5) || game.consumeKeyPress(16, 16)) {
                // Row 3, columns 5 and 6 hold the backspace and confirm icons.
                if (cursorRow == 3 && cursorCol == 5) {
                    if (nameLength != 0) {
                        nameLength -= 1;
                        enteredName.setCharAt(nameLength, '-');
                    }
                } else if (cursorRow == 3 && cursorCol == 6) {
                    entering = false;
                } else {
                    // Letters map by grid index, 'A' plus row*7 + col; the last letter cell, row 3
                    // column 4, is index 25, 'Z'. Extra letters past four are ignored.
                    char chr = (char) (65 + (cursorRow * 7 + cursorCol));
                    if (nameLength < 4) {
                        enteredName.setCharAt(nameLength, chr);
                        nameLength += 1;
                    }
                }
            }
            // The cursor wraps on both axes: rows 0..3 and columns 0..6.
            prevRow = cursorRow;
            prevCol = cursorCol;
            if (game.consumeKeyPress(20, 2)) {
                cursorRow -= 1;
                if (cursorRow < 0) {
                    cursorRow = 3;
                }
            }
            if (game.consumeKeyPress(19, 8)) {
                cursorRow += 1;
                if (cursorRow > 3) {
                    cursorRow = 0;
                }
            }
            if (game.consumeKeyPress(18, 4)) {
                cursorCol -= 1;
                if (cursorCol < 0) {
                    cursorCol = 6;
                }
            }
            if (game.consumeKeyPress(17, 6)) {
                cursorCol += 1;
                if (cursorCol > 6) {
                    cursorCol = 0;
                }
            }
            // serviceRepaints() makes the paint finish before the frame delay starts.
            MFMain.gameView.repaint();
            MFMain.gameView.serviceRepaints();
            while (System.currentTimeMillis() - time < 33L) {
            	Thread.yield();
            }
        }
        // Unused slots become spaces, so a two-letter entry is stored as "AB  ".
        for (int idx = 0; idx < 4; idx++) {
            if (enteredName.charAt(idx) == '-') {
            	enteredName.setCharAt(idx, ' ');
            }
        }
        game.resetScreen();
    }

    /**
     * Cells are as wide as 'W' plus 4 and as tall as the font plus 6, and the grid is centred. The
     * full grid is painted only when ready is set; later frames only erase the previous cursor
     * cell, redraw its letter and draw the red cursor box.
     */
    public static void drawNameEntry(Graphics gg) {
    	gg.translate(-gg.getTranslateX(), -gg.getTranslateY());
    	gg.setFont(MFMain.smallFont);
    	int fontWidth = 4 + MFMain.smallFont.charWidth('W');
    	int fontHeight = 6 + MFMain.smallFont.getHeight();
    	int startX = GameUtil.halfWidth - (fontWidth * 7 >> 1);
        int startY = GameUtil.halfHeight - (fontHeight * 4 >> 1);
        if (MFMain.ready) {
        	MFMain.ready = false;
        	gg.setColor(0x0, 0x0, 0x0);
            gg.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            gg.setColor(0xffff00);
            String charStr;
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 7; x++) {
                    charStr = new String(LETTERS, y * 7 + x, 1);
                    gg.drawString(charStr, startX + fontWidth * x, startY + fontHeight * y, 20);
                }
            }
        }
        gg.setColor(0x0);
        // Black fill over the old highlight box, then its letter redrawn in yellow.
        gg.fillRect(startX + prevCol * fontWidth - 4, startY + prevRow * fontHeight - 3, fontWidth + 1, fontHeight + 1);
        gg.setColor(0xffff00);
        String str = new String(LETTERS, prevRow * 7 + prevCol, 1);
        gg.drawString(str, startX + fontWidth * prevCol, startY + fontHeight * prevRow, 20);
        gg.setColor(0xff0000);
        gg.drawRect(startX + cursorCol * fontWidth - 4, startY + cursorRow * fontHeight - 3, fontWidth, fontHeight);
        gg.drawImage(backspaceImage, startX + fontWidth * 5 - 2, startY + fontHeight * 3, 20);
        gg.drawImage(tickImage, startX + fontWidth * 6 - 2, startY + fontHeight * 3, 20);
        gg.setColor(20, 128, 255);
        // Anchor 17 is TOP|HCENTER, so the text is centred on halfWidth.
        gg.drawString("请输入名字", GameUtil.halfWidth, GameUtil.offsetY + 4, 17);
        gg.setColor(0, 0, 0);
        // The name line is cleared and redrawn every frame, in a strip that ends 320 pixels below
        // offsetY.
        gg.fillRect(GameUtil.offsetX, GameUtil.offsetY + 320 - fontHeight, GameUtil.screenWidth, fontHeight);
        gg.setColor(255, 255, 255);
        gg.drawString(enteredName.toString(), GameUtil.halfWidth, GameUtil.offsetY + 320 - fontHeight, 17);
	}
}
