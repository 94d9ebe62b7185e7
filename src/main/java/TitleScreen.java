/*
 * Runs a title sequence and menu system on a 208x208 canvas. update advances a byte state machine
 * once per tick, and paint draws whatever the current state shows. States below 100 play an intro:
 * a splash image, a two-line wipe that reveals the background, then a menu frame sliding down.
 * showMainMenu then moves to the menu states: 100 main list, 101 options, 105 a two-key prompt,
 * 110 score table and reset, 111 paged text, 112 language list and 113 credits. buildMenu,
 * drawRows, setSelection and setBounds share the row and box fields, while needsRedraw, clipped
 * and delay let paint redraw only after update changes something.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen {
    private MainCanvas canvas;
    /**
     * Number of ticks update skips before it handles anything. Menu changes set it to 4 so that
     * one key press is not acted on several times in a row.
     */
    private int delay;
    private short stateTime;
    /**
     * Set by update whenever menu content changes. Menu-state painting does nothing unless this
     * flag or canvas.resumed is set, and paint clears it afterwards.
     */
    private boolean needsRedraw;
    /**
     * When true, paint redraws the background only down to y 182 and skips the soft-key labels, so
     * the strip below keeps what was drawn before.
     */
    private boolean clipped;
    private Image fontImage;
    public BitmapFont font;
    /**
     * Slots 0 to 2 are loaded from resources starting at firstImage. Slot 3 is built in the
     * constructor as a darkened composite that serves as the menu box background.
     */
    private Image[] images = new Image[4];
    /**
     * Height of the screen not covered by images[2]. For example, a 180-pixel-tall image gives 28,
     * and the wipe fills those rows with a flat colour.
     */
    private byte logoOffset;
    /**
     * Wipe progress in pixels, growing by 2 each tick from 0 to 208, so the wipe lasts 104 ticks.
     */
    private short slideY;
    private SpriteAnimation menu;
    private SpriteAnimation cursor;
    /**
     * Cursor position within the visible window. The selected list entry is selectedRow +
     * scrollOffset.
     */
    private byte selectedRow;
    private byte scrollOffset;
    private byte choice;
    private byte state;
    /**
     * Page or step inside states 110 and 111. It is reset to 0 whenever a list menu changes.
     */
    private byte subIndex;
    private int itemCount;
    /**
     * The smaller of itemCount and 5.
     */
    private int visibleRows;
    private StringBuffer[] rows;
    /**
     * Index of the last page in state 111. For example, 134 language strings give (134 - 90) / 11
     * - 1 = 3, so the pages start at 90, 101, 112 and 123.
     */
    private byte maxIndex;
    /**
     * clipX through clipHeight describe the framed menu box in screen pixels. buildMenu
     * temporarily reuses clipX to hold a row's width.
     */
    private short clipX;
    private short clipY;
    private short clipWidth;
    private short clipHeight;
    /**
     * Scratch counter reused as a loop variable by the constructor, paint and the menu helpers.
     */
    private int index;
    /**
     * Scratch value: the first score row in state 110, the first string in state 111, and the box
     * bottom in buildMenu.
     */
    private int rowStart;
    private boolean sfxPlayed;
    /**
     * Passed to setFrame with frame 0 for the menu sprite, and with frames 1 and 2 for the left
     * and right cursor.
     */
    private short[] cursorShape = { 0, 1, 0, 0, 1, 1, 0, 0, 2, 1, 0, 0 };
    /**
     * Sprite sheet table. Its entries 2 and 3 also set the clip size used when composing
     * images[3].
     */
    private short[] clipRects = { 0, 0, 88, 62, 90, 0, 10, 16, 90, 16, 10, 16 };
    private final String[] languageNames = { "Engl|i.sh", "Deutsch", "Ital|i.ano", "Espa~ol" };
    /**
     * Gap added before each credit line. The offsets accumulate, so the first line sits at y 20,
     * the second at 50, and so on.
     */
    private final short[] creditLineHeights = { 20, 30, 22, 22, 30, 20 };
    private final String[] creditLines = { "Canny Punky 1.01.01", "copyr|i.ght 2006 by", "Acme Studio",
	    "(ACME Studio)", "www.acme.example", "|i.nfo@acme.example" };

    public TitleScreen(MainCanvas owner, int firstImage) {
	canvas = owner;
	try {
	    index = firstImage;
	    while (index < 3) {
		// Loads m<index>.png for each slot from firstImage up to 2. The first exception ends the
		// whole block, including the font loading below.
		images[index] = Image.createImage(new StringBuffer().append("/m").append(index).append(".png").toString());
		index++;
	    }
	    // Copies images[2], draws images[1] over it inside a clip, then darkens the result. paint
	    // later shows only the part inside the menu box.
	    images[3] = Image.createImage(images[2].getWidth(), images[2].getHeight());
	    Graphics graphics = images[3].getGraphics();
	    graphics.drawImage(images[2], 0, 0, 20);
	    graphics.setClip(0, 0, clipRects[2], clipRects[3]);
	    graphics.drawImage(images[1], 2, 2, 20);
	    TheMIDlet.fadeImage(images[3], TheMIDlet.DARK_LEVEL, 0, 0, images[3].getWidth(), images[3].getHeight());
	    logoOffset = (byte) (208 - images[2].getHeight());
	    font = new BitmapFont();
	    fontImage = Image.createImage("/fnice.png");
	    font.load(fontImage, "/fnice.bin");
	} catch (Exception unused) {
	}
	// Frame 0 sits at (2, 2), the position where paint draws the menu frame in every menu state.
	menu = new SpriteAnimation(images, (short) 2);
	menu.setSheet(1, clipRects);
	menu.setFrame(0, cursorShape);
	menu.x = 2;
	menu.y = 2;
	cursor = new SpriteAnimation(images, (short) 2);
	cursor.setSheet(1, clipRects);
	cursor.setFrame(2, cursorShape);
    }

    /**
     * s 0 starts the intro at the splash, s 1 jumps to the menu slide-down, and s 2 opens the main
     * menu directly. When no language has been chosen yet, the language list replaces all three.
     */
    public final void setState(int s) {
	stateTime = 0;
	delay = 0;
	sfxPlayed = false;
	switch (s) {
	case 0:
	    state = 0;
	    slideY = 0;
	    // Puts the frame fully above the screen so that state 2 can slide it into view.
	    menu.y = -menu.getFrameHeight();
	    break;
	case 1:
	    state = 2;
	    menu.y = -menu.getFrameHeight();
	    break;
	case 2:
	    showMainMenu();
	    menu.y = 2;
	    break;
	}
	if (MainCanvas.languageIndex == -1) {
	    state = 112;
	    buildMenu(languageNames, 0, languageNames.length, 0);
	}
	subIndex = 0;
	selectedRow = 0;
	scrollOffset = 0;
	needsRedraw = true;
	clipped = false;
    }

    public final void showMainMenu() {
	state = 100;
	maxIndex = (byte) ((canvas.languageStrings.length - 90) / 11 - 1);
	// Four labels starting at string 15 form the main menu.
	buildMenu(canvas.languageStrings, 15, 4, 0);
	delay = 4;
    }

    // States below 100 run the intro animation, 100 and above are menu screens.
    public final void update() {
	// Each tick, either the delay counts down or the rest of update runs, never both.
	if (delay > 0) {
	    delay--;
	    return;
	}
	if (state < 100) {
	    switch (state) {
	    case 0:
		// The splash lasts 60 ticks and plays sound 5 halfway, at tick 30.
		if (++stateTime >= 60) {
		    stateTime = 0;
		    state++;
		}
		if (stateTime >= 30 && !sfxPlayed) {
		    MainCanvas.music.play(5);
		    sfxPlayed = true;
		}
		break;
	    case 1:
		slideY += 2;
		if (slideY >= 208) {
		    stateTime = 0;
		    state++;
		}
		break;
	    case 2:
		// After a 5-tick pause, the frame drops 6 pixels per tick and snaps to y 2. From -40 it
		// takes 7 ticks.
		if (++stateTime >= 5) {
		    if (!sfxPlayed) {
			MainCanvas.music.play(5);
			sfxPlayed = true;
		    }
		    menu.y += 6;
		    if (menu.y >= 2) {
			menu.y = 2;
			stateTime = 0;
			state++;
		    }
		}
		break;
	    case 3:
		if (++stateTime >= 3) {
		    if (canvas.tickCounter < 10) {
			MainCanvas.inputLocked = true;
		    }
		    showMainMenu();
		}
		break;
	    }
	}
	// Menu states react only while keyHeld is 1.
	if (state >= 100 && canvas.keyHeld == 1) {
	    switch (state) {
	    case 100:
		switch (canvas.gameAction) {
		case Canvas.UP:
		    // On row 1 with hidden rows above, UP scrolls the list instead of moving the cursor,
		    // so one row of context stays visible above it.
		    if (selectedRow == 1 && scrollOffset > 0) {
			scrollOffset--;
			needsRedraw = true;
			clipped = true;
		    } else {
			if (selectedRow > 0) {
			    selectedRow--;
			    needsRedraw = true;
			    clipped = true;
			}
		    }
		    break;
		case Canvas.DOWN:
		    // On the second-to-last visible row, DOWN scrolls while rows remain below. For
		    // example, 7 rows shown 5 at a time can scroll twice.
		    if (selectedRow == visibleRows - 2 && scrollOffset < rows.length - visibleRows) {
			scrollOffset++;
			needsRedraw = true;
			clipped = true;
			break;
		    }
		    if (selectedRow < visibleRows - 1) {
			selectedRow++;
			needsRedraw = true;
			clipped = true;
		    }
		    break;
		// FIRE is turned into the left soft key, so both keys confirm.
		case Canvas.FIRE:
		    canvas.lastKeyCode = TheMIDlet.SOFTKEY_LEFT;
		    break;
		}
		if (canvas.lastKeyCode == TheMIDlet.SOFTKEY_RIGHT) {
		    state = 101;
		    needsRedraw = true;
		    buildMenu(canvas.languageStrings, 20, MainCanvas.maxLevel, 0);
		}
		if (canvas.lastKeyCode == TheMIDlet.SOFTKEY_LEFT) {
		    needsRedraw = true;
		    // When savedLevel is -1, buildMenu dropped the first row. Adding one keeps the
		    // choice numbers the same as in the full list.
		    choice = (byte) (selectedRow + scrollOffset);
		    if (MainCanvas.savedLevel == -1) {
			choice++;
		    }
		    // Entries 0 and 1 hand the request to the canvas through pendingAction. Entry 2 opens
		    // the score table. Entry 3 opens the prompt, with its box one font line plus 20 pixels
		    // tall and centred vertically.
		    switch (choice) {
		    case 0:
			canvas.pendingAction = 0;
			break;
		    case 1:
			canvas.pendingAction = 1;
			break;
		    case 2:
			state = 110;
			setBounds(168, 10, 164);
			break;
		    case 3:
			state = 105;
			setBounds(156, (208 - (canvas.font.height + 20)) / 2, canvas.font.height + 20);
			break;
		    }
		}
		// Any change resets the sub-step and pauses input for 4 ticks.
		if (needsRedraw) {
		    subIndex = 0;
		    delay = 4;
		}
		return;
	    case 101:
		switch (canvas.gameAction) {
		case Canvas.UP:
		    if (selectedRow == 1 && scrollOffset > 0) {
			scrollOffset--;
			needsRedraw = true;
			clipped = true;
		    } else {
			if (selectedRow > 0) {
			    selectedRow--;
			    needsRedraw = true;
			    clipped = true;
			}
		    }
		    break;
		case Canvas.LEFT:
		    // Row 1 shows the volume. LEFT and RIGHT keep it within 0 to 10 and rebuild the rows
		    // with row 1 still selected.
		    if (selectedRow + scrollOffset == 1 && MainCanvas.volume > 0) {
			MainCanvas.volume--;
			buildMenu(canvas.languageStrings, 20, MainCanvas.maxLevel, 1);
			canvas.saveRequested = true;
			needsRedraw = true;
			clipped = true;
		    }
		    break;
		case Canvas.RIGHT:
		    if (selectedRow + scrollOffset == 1 && MainCanvas.volume < 10) {
			MainCanvas.volume++;
			buildMenu(canvas.languageStrings, 20, MainCanvas.maxLevel, 1);
			canvas.saveRequested = true;
			needsRedraw = true;
			clipped = true;
		    }
		    break;
		case Canvas.DOWN:
		    if (selectedRow == visibleRows - 2 && scrollOffset < rows.length - visibleRows) {
			scrollOffset++;
			needsRedraw = true;
			clipped = true;
			break;
		    }
		    if (selectedRow < visibleRows - 1) {
			selectedRow++;
			needsRedraw = true;
			clipped = true;
		    }
		    break;
		case Canvas.FIRE:
		    canvas.lastKeyCode = TheMIDlet.SOFTKEY_LEFT;
		    break;
		}
		if (canvas.lastKeyCode == TheMIDlet.SOFTKEY_RIGHT) {
		    state = 100;
		    needsRedraw = true;
		    buildMenu(canvas.languageStrings, 15, 4, 0);
		}
		if (canvas.lastKeyCode == TheMIDlet.SOFTKEY_LEFT) {
		    needsRedraw = true;
		    choice = (byte) (selectedRow + scrollOffset);
		    switch (choice) {
		    case 0:
			state = 111;
			// The box is tall enough for the 11 lines of one text page plus margins.
			setBounds(172, 9, font.height * 11 + 1 + 12);
			break;
		    case 2:
			MainCanvas.vibrateOn = !MainCanvas.vibrateOn;
			buildMenu(canvas.languageStrings, 20, MainCanvas.maxLevel, 2);
			canvas.saveRequested = true;
			// Clearing keyHeld means this branch waits until the canvas sets it to 1 again.
			canvas.keyHeld = 0;
			break;
		    case 3:
			state = 112;
			buildMenu(languageNames, 0, languageNames.length, MainCanvas.languageIndex);
			canvas.keyHeld = 0;
			break;
		    case 4:
			state = 113;
			setBounds(166, 10, 166);
			break;
		    default:
			break;
		    }
		}
		if (needsRedraw) {
		    subIndex = 0;
		    delay = 4;
		}
		return;
	    case 105:
		if (canvas.lastKeyCode == TheMIDlet.SOFTKEY_LEFT) {
		    state = 100;
		    // Returns to the main menu with row 3, the entry that opened this prompt, selected.
		    buildMenu(canvas.languageStrings, 15, 4, 3);
		    delay = 4;
		    needsRedraw = true;
		    clipped = false;
		}
		if (canvas.lastKeyCode == TheMIDlet.SOFTKEY_RIGHT) {
		    canvas.saveRequested = true;
		    canvas.pendingAction = 2;
		    return;
		}
		break;
	    case 110:
		// FIRE acts as the left key only on the reset confirmation (step 2). On the score pages it
		// acts as the right key.
		if (canvas.gameAction == Canvas.FIRE) {
		    if (subIndex == 2) {
			canvas.lastKeyCode = TheMIDlet.SOFTKEY_LEFT;
		    } else {
			canvas.lastKeyCode = TheMIDlet.SOFTKEY_RIGHT;
		    }
		}
		// The left key moves from page 2 to the reset confirmation, or from the confirmation back
		// to page 2.
		if (canvas.lastKeyCode == TheMIDlet.SOFTKEY_LEFT) {
		    if (subIndex == 1) {
			subIndex = 2;
			setBounds(168, (208 - (canvas.font.height + 20)) / 2, canvas.font.height + 20);
		    } else {
			if (subIndex == 2) {
			    subIndex = 1;
			    setBounds(168, 10, 164);
			}
		    }
		    needsRedraw = true;
		    delay = 4;
		}
		if (canvas.lastKeyCode == TheMIDlet.SOFTKEY_RIGHT) {
		    // The right key goes from page 1 to page 2, from page 2 back to the main menu, and
		    // from the confirmation to a reset of the records, which then shows page 1 again.
		    if (subIndex == 0) {
			subIndex = 1;
		    } else {
			if (subIndex == 1) {
			    state = 100;
			    buildMenu(canvas.languageStrings, 15, 4, 2);
			} else {
			    if (subIndex == 2) {
				MainCanvas.loadDefaultRecords();
				canvas.saveRequested = true;
				subIndex = 0;
				setBounds(168, 10, 164);
			    }
			}
		    }
		    needsRedraw = true;
		    delay = 4;
		    return;
		}
		break;
	    case 111:
		if (canvas.gameAction == Canvas.FIRE) {
		    canvas.lastKeyCode = TheMIDlet.SOFTKEY_LEFT;
		}
		if (canvas.lastKeyCode == TheMIDlet.SOFTKEY_LEFT) {
		    // The left key pages forward, or returns to options from the last page. clipped is
		    // false only on the last page, so paint redraws the soft keys with their changed
		    // label.
		    if (subIndex == maxIndex) {
			state = 101;
			buildMenu(canvas.languageStrings, 20, MainCanvas.maxLevel, 0);
		    }
		    if (subIndex < maxIndex) {
			if (++subIndex == maxIndex) {
			    clipped = false;
			} else {
			    clipped = true;
			}
		    }
		    needsRedraw = true;
		    delay = 4;
		}
		if (canvas.lastKeyCode == TheMIDlet.SOFTKEY_RIGHT) {
		    // The right key pages back, or returns to options from the first page. Leaving the
		    // last page also redraws the soft keys.
		    if (subIndex == 0) {
			state = 101;
			buildMenu(canvas.languageStrings, 20, MainCanvas.maxLevel, 0);
		    }
		    if (subIndex > 0) {
			if (subIndex == maxIndex) {
			    clipped = false;
			} else {
			    clipped = true;
			}
			subIndex--;
		    }
		    needsRedraw = true;
		    delay = 4;
		    return;
		}
		break;
	    case 112:
		switch (canvas.gameAction) {
		case Canvas.UP:
		    if (selectedRow == 1 && scrollOffset > 0) {
			scrollOffset--;
			needsRedraw = true;
			clipped = true;
		    } else {
			if (selectedRow > 0) {
			    selectedRow--;
			    needsRedraw = true;
			    clipped = true;
			}
		    }
		    break;
		case Canvas.DOWN:
		    if (selectedRow == visibleRows - 2 && scrollOffset < rows.length - visibleRows) {
			scrollOffset++;
			needsRedraw = true;
			clipped = true;
			break;
		    }
		    if (selectedRow < visibleRows - 1) {
			selectedRow++;
			needsRedraw = true;
			clipped = true;
		    }
		    break;
		case Canvas.FIRE:
		    canvas.lastKeyCode = TheMIDlet.SOFTKEY_LEFT;
		    break;
		}
		confirm: {
		    // On the first run, either soft key picks the highlighted language, requests a save
		    // and a load, and sets pendingAction 10.
		    if (MainCanvas.languageIndex == -1) {
			if (canvas.lastKeyCode == TheMIDlet.SOFTKEY_LEFT || canvas.lastKeyCode == TheMIDlet.SOFTKEY_RIGHT) {
			    MainCanvas.languageIndex = (byte) (selectedRow + scrollOffset);
			    canvas.saveRequested = true;
			    canvas.loadRequested = true;
			    canvas.pendingAction = 10;
			}
		    } else {
			// Otherwise the left key applies a new language and reloads the strings, while the
			// right key cancels. Both return to options with row 3 selected. Any other key leaves
			// the labelled block and stays in this state.
			switch (canvas.lastKeyCode) {
			case TheMIDlet.SOFTKEY_RIGHT:
			    break;
			case TheMIDlet.SOFTKEY_LEFT:
			    if (selectedRow + scrollOffset != MainCanvas.languageIndex) {
				MainCanvas.languageIndex = (byte) (selectedRow + scrollOffset);
				canvas.saveRequested = true;
				canvas.loadLanguage();
			    }
			    break;
			default:
			    break confirm;
			}
			state = 101;
			needsRedraw = true;
			buildMenu(canvas.languageStrings, 20, MainCanvas.maxLevel, 3);
			canvas.keyHeld = 0;
		    }
		}
		if (needsRedraw) {
		    subIndex = 0;
		    delay = 4;
		}
		return;
	    case 113:
		if (canvas.gameAction == Canvas.FIRE) {
		    canvas.lastKeyCode = TheMIDlet.SOFTKEY_RIGHT;
		}
		// FIRE or the right key returns to options with row 4, Credits, selected.
		if (canvas.lastKeyCode == TheMIDlet.SOFTKEY_RIGHT) {
		    state = 101;
		    subIndex = 0;
		    buildMenu(canvas.languageStrings, 20, MainCanvas.maxLevel, 4);
		    delay = 4;
		    needsRedraw = true;
		    clipped = false;
		}
		break;
	    }
	}
    }

    public final void paint(Graphics g) {
	if (state < 100) {
	    // Timing this drawing gives tickCounter the milliseconds the intro paint took, which state
	    // 3 checks.
	    canvas.timer = System.currentTimeMillis();
	    switch (state) {
	    case 0:
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 208, 208);
		// Centres the splash, then raises it by a tenth of its height. A 100-pixel image gets y =
		// 54 - 10 = 44.
		g.drawImage(images[0], (208 - images[0].getWidth()) / 2,
			(208 - images[0].getHeight()) / 2 - images[0].getHeight() / 10, 20);
		break;
	    case 1:
		g.setColor(204, 204, 255);
		// Each tick copies one row of images[2] moving down from the top and one moving up from
		// the bottom. Earlier rows stay on screen, so the two lines accumulate into the full
		// picture.
		g.setClip(0, slideY, 208, 1);
		g.drawImage(images[2], 0, 0, 20);
		if (slideY >= 208 - logoOffset) {
		    g.fillRect(0, slideY, 208, 1);
		}
		g.setClip(0, 208 - slideY - 1, 208, 1);
		g.drawImage(images[2], 0, 0, 20);
		if (slideY < logoOffset) {
		    g.fillRect(0, 208 - slideY - 1, 208, 1);
		}
		break;
	    case 2:
	    case 3:
		g.drawImage(images[2], 0, 0, 20);
		menu.drawFrame(g);
		break;
	    }
	    canvas.tickCounter = (short) (System.currentTimeMillis() - canvas.timer);
	}
	if (state >= 100) {
	    // Menu states skip painting entirely unless something changed or the canvas has resumed.
	    if (!needsRedraw && !canvas.resumed) {
		return;
	    }
	    // Draws the background and the box once a language exists. During the first-run language
	    // choice, state 112 fills a plain colour instead.
	    if (MainCanvas.languageIndex >= 0) {
		if (clipped) {
		    g.setClip(0, 0, 208, 182);
		}
		g.drawImage(images[2], 0, 0, 20);
		menu.drawFrame(g);
		// The clip stays on the box, so the darkened image and everything drawn after it stay
		// inside the frame.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.drawImage(images[3], 0, 0, 20);
		g.setColor(0);
		g.drawRect(clipX, clipY, clipWidth - 1, clipHeight - 1);
	    }
	    switch (state) {
	    case 100:
		drawRows(g);
		if (!clipped) {
		    canvas.drawSoftKeys(canvas.languageStrings[29], canvas.languageStrings[33], g);
		}
		break;
	    case 101:
		drawRows(g);
		if (!clipped) {
		    canvas.drawSoftKeys(canvas.languageStrings[29], canvas.languageStrings[31], g);
		}
		break;
	    case 105:
		canvas.font.drawCentered(canvas.languageStrings[42], -1, (208 - canvas.font.height) / 2, g);
		canvas.drawSoftKeys(canvas.languageStrings[37], canvas.languageStrings[38], g);
		break;
	    case 110:
		if (subIndex == 0 || subIndex == 1) {
		    canvas.font.drawText(canvas.languageStrings[39], -1, 47, 14, g);
		    canvas.font.drawText(canvas.languageStrings[40], -1, 111, 14, g);
		    canvas.font.drawText(canvas.languageStrings[41], -1, 157, 14, g);
		    // Page 1 lists entries 0 to 9 and page 2 lists 10 to 19. Each row is one pixel less
		    // than the font height.
		    rowStart = subIndex * 10;
		    int y = 36;
		    index = rowStart;
		    while (index < rowStart + 10) {
			font.drawNumber(index + 1, 2, -1, 30, y, g);
			font.drawGlyph(46, 42, y, g);
			font.drawText(MainCanvas.playerNames[index].toString(), -1, 47, y, g);
			font.drawNumber(MainCanvas.scoreValues[index], 6, -1, 111, y, g);
			font.drawNumber(MainCanvas.highScoreTries[index], 2, -1, 157, y, g);
			if (MainCanvas.highScoreFlags[index] == 1) {
			    g.setClip(172, y + 4, 9, 7);
			    // The image is offset so that its region at (90, 54) lands in the 9x7 clip at
			    // (172, y + 4).
			    g.drawImage(images[1], 82, y + 4 - 54, 20);
			}
			index++;
			y += font.height - 1;
		    }
		    if (subIndex == 0) {
			canvas.drawSoftKeys(null, canvas.languageStrings[30], g);
			break;
		    } else {
			canvas.drawSoftKeys(canvas.languageStrings[34], canvas.languageStrings[32], g);
			break;
		    }
		}
		// Step 2 shows the reset confirmation.
		canvas.font.drawCentered(canvas.languageStrings[36], -1, (208 - canvas.font.height) / 2, g);
		canvas.drawSoftKeys(canvas.languageStrings[37], canvas.languageStrings[38], g);
		break;
	    case 111:
		// Page p shows the 11 strings starting at 90 + 11p. Lines equal to "<free>" are left
		// blank, but their spacing is kept.
		rowStart = 90 + subIndex * 11;
		index = 0;
		while (index < 11) {
		    if (canvas.languageStrings[rowStart + index].compareTo("<free>") != 0) {
			font.drawCentered(canvas.languageStrings[rowStart + index], -1, 15 + index * font.height, g);
		    }
		    index++;
		}
		if (!clipped) {
		    if (subIndex < maxIndex) {
			canvas.drawSoftKeys(canvas.languageStrings[30], canvas.languageStrings[31], g);
			break;
		    } else {
			canvas.drawSoftKeys(canvas.languageStrings[32], canvas.languageStrings[31], g);
			break;
		    }
		}
		break;
	    case 112:
		if (MainCanvas.languageIndex == -1) {
		    g.setColor(96, 96, 192);
		    g.fillRect(0, 0, 208, 208);
		    canvas.font.drawCentered("Select a language", -1, 12, g);
		    canvas.drawSoftKeys(canvas.languageStrings[29], canvas.languageStrings[29], g);
		}
		drawRows(g);
		if (MainCanvas.languageIndex >= 0 && !clipped) {
		    canvas.drawSoftKeys(canvas.languageStrings[29], canvas.languageStrings[31], g);
		    break;
		}
		break;
	    case 113:
		index = 0;
		int y = 0;
		while (index < creditLines.length) {
		    y += creditLineHeights[index];
		    canvas.font.drawCentered(creditLines[index], -1, y, g);
		    index++;
		}
		canvas.drawSoftKeys(null, canvas.languageStrings[32], g);
		break;
	    }
	    // Clearing these flags makes the next paint skip until update changes something.
	    needsRedraw = false;
	    clipped = false;
	    canvas.resumed = false;
	}
    }

    /**
     * Rows come from labels[offset] onward. Offset 20 marks the options list, whose rows 1 and 2
     * get the volume (labels[28] at zero) and the vibration state appended. The box is at least
     * 156 pixels wide and is widened to fit the widest row plus both cursors and margins. Its
     * height is 24 + visibleRows * font.height and its bottom sits at y 160 or 170. For example, 4
     * rows with a font height of 14 give a height of 80 at y 90.
     */
    private void buildMenu(String[] labels, int offset, int count, int selectionOffset) {
	clipWidth = 156;
	itemCount = count;
	// When savedLevel is -1, the first main-menu row is left out.
	if (offset == 15 && MainCanvas.savedLevel == -1) {
	    itemCount--;
	}
	if (itemCount < 5) {
	    visibleRows = itemCount;
	} else {
	    visibleRows = 5;
	}
	rows = new StringBuffer[itemCount];
	index = 0;
	byte rowIndex = 0;
	// Loops over count, not itemCount, because a skipped row still consumes its label.
	while (index < count) {
	    int addRow = 0;
	    rows[rowIndex] = new StringBuffer();
	    if (offset == 15 && index == 0) {
		if (MainCanvas.savedLevel != -1) {
		    rows[rowIndex].append(labels[offset + index]);
		    addRow = 1;
		}
	    } else {
		rows[rowIndex].append(labels[offset + index]);
		addRow = 1;
	    }
	    if (offset == 20) {
		if (index == 1) {
		    rows[rowIndex].append(" ");
		    if (MainCanvas.volume == 0) {
			rows[rowIndex].append(labels[28]);
		    } else {
			rows[rowIndex].append(Integer.toString(MainCanvas.volume));
		    }
		} else {
		    if (index == 2) {
			rows[rowIndex].append(" ");
			if (MainCanvas.vibrateOn) {
			    rows[rowIndex].append(labels[27]);
			} else {
			    rows[rowIndex].append(labels[28]);
			}
		    }
		}
	    }
	    clipX = (short) (canvas.font.measureText(rows[rowIndex].toString(), -1) + 14 + cursor.getFrameWidth() * 2 + 12);
	    if (clipX > clipWidth) {
		clipWidth = clipX;
	    }
	    // rowIndex advances only when a label was added, so the next entry reuses the empty buffer
	    // left by a skipped row.
	    rowIndex += addRow;
	    index++;
	}
	if (MainCanvas.languageIndex == -1) {
	    rowStart = 160;
	} else {
	    rowStart = 170;
	}
	clipHeight = (short) (24 + visibleRows * canvas.font.height);
	setBounds(clipWidth, rowStart - clipHeight, clipHeight);
	setSelection(selectionOffset);
    }

    private void drawRows(Graphics gfx) {
	int startY;
	if (MainCanvas.languageIndex == -1) {
	    startY = 160;
	} else {
	    startY = 170;
	}
	// The list ends 12 pixels above the box bottom, and each row is centred horizontally.
	int top = (startY - 12) - (visibleRows * canvas.font.height);
	index = 0;
	while (index < visibleRows) {
	    int width = canvas.font.measureText(rows[scrollOffset + index].toString(), -1);
	    int x = ((208 - width) >> 1);
	    canvas.font.drawText(rows[scrollOffset + index].toString(), -1, x, top + index * canvas.font.height, gfx);
	    if (index == selectedRow) {
		cursor.y = top + 3 + selectedRow * canvas.font.height;
		cursor.setFrame(1, cursorShape);
		// The left and right cursor frames sit 7 pixels outside the text on either side.
		cursor.x = x - 7 - cursor.getFrameWidth();
		cursor.drawFrame(gfx);
		cursor.setFrame(2, cursorShape);
		cursor.x = x + width + 7;
		cursor.drawFrame(gfx);
	    }
	    index++;
	}
	// Scroll arrows above and below the list
	if (scrollOffset > 0) {
	    int arrowX = (clipX + clipWidth) - 9;
	    int arrowY = (170 - clipHeight) + 2;
	    gfx.setClip(arrowX, arrowY, 9, 6);
	    gfx.drawImage(images[1], arrowX - 90, arrowY - 32, 20);
	}
	// The arrow images come from fixed regions of images[1], shifted into the 9x6 clips near the
	// box's right edge.
	if (scrollOffset < itemCount - 5) {
	    int arrowX = (clipX + clipWidth) - 9;
	    gfx.setClip(arrowX, 163, 9, 6);
	    gfx.drawImage(images[1], arrowX - 90, 124, 20);
	}
    }

    /**
     * Turns a list index into a cursor row and a scroll offset. On the main menu without a saved
     * level, the index moves down by one to match the shortened list. For example, index 5 of 7
     * rows gives row 4 at offset 1, then row 3 at offset 2, so one row stays visible below the
     * cursor.
     */
    private void setSelection(int s) {
	if (state == 100 && MainCanvas.savedLevel == -1 && s > 0) {
	    s--;
	}
	selectedRow = (byte) s;
	scrollOffset = 0;
	if (itemCount > 5 && selectedRow >= 4) {
	    while (selectedRow > 4) {
		selectedRow--;
		scrollOffset++;
	    }
	    if (selectedRow == 4 && scrollOffset + selectedRow < itemCount - 1) {
		selectedRow--;
		scrollOffset++;
	    }
	    if (selectedRow == 0 && scrollOffset > 0) {
		selectedRow++;
		scrollOffset--;
	    }
	}
    }

    /**
     * Centres the box horizontally. A width of 156 gives x 26.
     */
    private void setBounds(int w, int y, int h) {
	clipWidth = (short) w;
	clipX = (short) ((208 - clipWidth) >> 1);
	clipHeight = (short) h;
	clipY = (short) y;
    }
}
