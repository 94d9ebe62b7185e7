/*
 * Runs the game's front end on a 128x128 screen: an animated intro (splash logo, title picture
 * revealed row by row, a sprite dropping onto it) followed by text menus: a main list, an options
 * list, a score table, paged text from the owner's string table, a language list, credit lines and
 * a one-line prompt. update reads the owner's key fields (keyHeld, gameAction, keyCode) and
 * changes state, subState, the cursor and scroll position; paint draws whatever those fields
 * describe. States below 100 are the intro and are drawn on every paint call, while states 100 and
 * above are drawn only when update has set dirty or the owner reports resumed. Menu choices go
 * back to the owner through fields such as pendingAction, saveRequested and loadRequested.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
    /**
     * Supplies key input, the text renderer, the string table levelStrings and soft-key drawing,
     * and receives the actions chosen in the menus.
     */
    private GameView owner;
    /**
     * Set once the intro sound has played and cleared only by enterState, so after state 0 plays
     * it, state 2 skips it; it plays in state 2 only when the intro was entered there.
     */
    private boolean soundPlayed;
    /**
     * While positive, update does nothing but decrement it; most menu changes set it to 3, so
     * input is ignored for the next three update calls.
     */
    private int waitFrames;

    /**
     * Counts update calls inside the timed intro states and is reset to 0 at each step.
     */
    private short frameCount;
    /**
     * Set by update whenever the menu display changes; paint in menu states draws only when this
     * or owner.resumed is set, and clears it afterwards.
     */
    private boolean dirty;
    /**
     * Marks a cursor-only change: paint then skips the background strip, limits the title redraw
     * to the top 114 rows and leaves the soft-key labels of list menus undrawn.
     */
    private boolean clipBackground;
    private Image fontImage;
    /** Display for text */
    public BitmapFont font;
    /**
     * Slots 0 to 2 are loaded from "/m0.png" to "/m2.png": 0 is the splash, 1 a sheet from which
     * clipped regions are drawn, 2 the title picture; slot 3 is built in the constructor as the
     * faded box background.
     */
    private Image[] images = new Image[4];
    /**
     * Rows left below the title picture on the 128-pixel screen; e.g. a picture 100 tall gives 28,
     * and those rows are filled with the background colour.
     */
    private byte slideHeight;
    /**
     * Progress of the state 1 reveal; it grows by 2 per update call up to 128.
     */
    private short slideOffset;
    /**
     * Drawn with frame 0 over the title picture; enterState parks it above the screen and state 2
     * lowers it to rest at y = 2.
     */
    private SpriteAnimation cursorMenu;
    /**
     * Drawn twice beside the highlighted line, with frame 1 on its left and frame 2 on its right.
     */
    private SpriteAnimation cursor;
    private short[] cursorStyle = { 0, 1, 0, 0, 1, 1, 0, 0, 2, 1, 0, 0 };
    /**
     * Passed to setSheet for both sprites; entries 2 and 3 also give the clip size used when the
     * sheet is drawn onto the box background.
     */
    private short[] layout = { 0, 0, 60, 42, 60, 0, 8, 12, 68, 0, 8, 12 };
    /**
     * Highlighted row inside the visible window, from 0 to visibleCount - 1; the chosen item is
     * cursorRow + scrollOffset.
     */
    private byte cursorRow;
    /**
     * Index in lines of the first line shown.
     */
    private byte scrollOffset;
    private byte selectedIndex;
    /**
     * Below 100 the intro steps 0 to 3; 100 main list, 101 options list, 105 prompt, 110 score
     * table, 111 text pages, 112 language list, 113 credits.
     */
    private byte state;
    /**
     * In state 110, values 0 and 1 pick which seven score rows are shown and 2 is the reset
     * prompt; in state 111 it is the current page.
     */
    private byte subState;
    /**
     * Lines actually listed; for the main list this is one fewer than requested when
     * GameView.selectedSlot is -1.
     */
    private int itemCount;
    /**
     * Lines shown at once, itemCount capped at 5.
     */
    private int visibleCount;
    private StringBuffer[] lines;
    /**
     * Index of the last text page shown in state 111, set by showMainMenu.
     */
    private byte lastPage;
    /**
     * boxX, boxY, boxWidth and boxHeight describe the framed rectangle that paint fills with
     * images[3] and outlines.
     */
    private short boxX;
    private short boxY;
    private short boxWidth;
    private short boxHeight;

    /**
     * startIndex picks the first image slot loaded. Any exception while loading images or the font
     * is caught and ignored, and the sprites are still created afterwards.
     */
    public MenuScreen(GameView g, int startIndex)
    {
        owner = g;
        try
        {
            // The shared field index serves as the loop counter.
            for (index = startIndex; index < 3; ++index)
            {
                images[index] = Image.createImage("/m" + index + ".png");
            }

            // Box background: the title picture with the logo part drawn over it, then faded
            images[3] = Image.createImage(images[2].getWidth(), images[2].getHeight());

            // Clipping to layout[2] by layout[3] lets only that corner of the sheet, drawn at (2,
            // 2), land on the copy of the title picture.
            Graphics gg = images[3].getGraphics();
            gg.drawImage(images[2], 0, 0, 20);
            gg.setClip(0, 0, layout[2], layout[3]);
            gg.drawImage(images[1], 2, 2, 20);

            // paint later clips this image to the box rectangle and draws it at (0, 0), so the box
            // shows the faded version of the title area it covers.
            TheMIDlet.fadeImage(images[3], TheMIDlet.DARK_LEVEL, 0, 0, images[3].getWidth(), images[3].getHeight());

            // The title picture is drawn at the top; the rest of the 128-pixel screen is this
            // strip.
            slideHeight = (byte) (128 - images[2].getHeight());
            font = new BitmapFont();
            fontImage = Image.createImage("/ftiny.png");
            font.load(fontImage, "/ftiny.bin");
        }
        catch (Exception ex)
        {
        }

        // Both sprites share images and sheet 1 of layout; cursorMenu starts at (2, 2), its
        // resting place once the intro is done.
        cursorMenu = new SpriteAnimation(images, (short) 2);
        cursorMenu.setSheet(1, layout);
        cursorMenu.setFrame(0, cursorStyle);
        cursorMenu.x = 2;
        cursorMenu.y = 2;
        cursor = new SpriteAnimation(images, (short) 2);
        cursor.setSheet(1, layout);
        cursor.setFrame(2, cursorStyle);
    }

    /**
     * Fills lines from items[firstItem] onward, sizes the box to the widest line plus room for the
     * cursor markers (at least 102 wide), places its bottom at y = 100 or 106, and then positions
     * the cursor on selection. firstItem 15 is the main list, whose first entry is left out when
     * GameView.selectedSlot is -1; firstItem 20 is the options list, whose entries 1 and 2 get
     * items[27] or items[28] appended.
     */
    private void buildMenu(String[] items, int firstItem, int count, int selection)
    {
        boxWidth = 102;
        // i keeps the requested count because count is reused as the loop index.
        int i = count;
        itemCount = count;

        // Hiding the first main entry leaves one slot fewer, so lines is sized by itemCount while
        // the loop still runs over all i entries.
        if (firstItem == 15)
        {
            if (GameView.selectedSlot == -1)
            {
                itemCount = itemCount - 1;
            }
        }

        if (itemCount < 5)
        {
            visibleCount = itemCount;
        }
        else
        {
            visibleCount = 5;
        }

        byte itemY = 0;
        lines = null;
        lines = new StringBuffer[itemCount];
        // itemY is the write position in lines and moves only when an entry was written, so a
        // skipped entry's slot is overwritten by the next one.
        for (count = 0; count < i; ++count)
        {
            int hasItem = 0;
            lines[itemY] = new StringBuffer();
            lines[itemY].setLength(0);
            if (firstItem == 15 && count == 0)
            {
                if (GameView.selectedSlot != -1)
                {
                    lines[itemY].append(items[firstItem + count]);
                    hasItem = 1;
                }
            }
            else
            {
                lines[itemY].append(items[firstItem + count]);
                hasItem = 1;
            }
            // For the sound entry, items[28] is appended when soundMode is 0 and items[27]
            // otherwise; the vibration entry gets items[27] when enabled and items[28] when not.
            if (firstItem == 20)
            {
                if (count == 1)
                {
                    lines[itemY].append(" ");
                    if (GameView.soundMode == 0)
                    {
                        lines[itemY].append(items[28]);
                    }
                    else
                    {
                        lines[itemY].append(items[27]);
                    }
                }
                else if (count == 2)
                {
                    lines[itemY].append(" ");
                    if (GameView.vibrationEnabled)
                    {
                        lines[itemY].append(items[27]);
                    }
                    else
                    {
                        lines[itemY].append(items[28]);
                    }
                }
            }
            // boxX holds the candidate width only for the moment; setBox overwrites it at the end.
            // Example: text 60 wide and a marker frame 5 wide give 60 + 6 + 10 + 8 = 84, below
            // 102, so the width stays 102.
            boxX = (short) ((owner.textRenderer.measureText(lines[itemY].toString(), -1) + 6 + cursor.getFrameWidth() * 2) + 8);

            if (boxX > boxWidth)
            {
                boxWidth = boxX;
            }
            itemY += hasItem;
        }
        int boxY;
        // drawMenu picks the same bottom edge, so the two choices must stay equal.
        if (GameView.languageIndex == -1)
        {
            boxY = 100;
        }
        else
        {
            boxY = 106;
        }
        // Example: 4 visible lines with a text height of 10 give 48, so the box top is 106 - 48 =
        // 58.
        boxHeight = (short) (8 + visibleCount * owner.textRenderer.height);
        setBox(boxWidth, boxY - boxHeight, boxHeight);
        setSelection(selection);
    }

    /**
     * Turns an item index into cursorRow and scrollOffset. Scrolling is needed only with more than
     * 5 items and an index of 4 or more; the window then moves so the cursor sits on row 3 while
     * items remain below it, or on row 4 for the last item.
     */
    private void setSelection(int index)
    {
        // When the main list hides its first entry, index refers to the full list and shifts down
        // by one to match lines; callers set state to 100 before buildMenu so this check applies.
        if (state == 100 && GameView.selectedSlot == -1 && index > 0)
        {
            --index;
        }
        cursorRow = (byte) index;
        scrollOffset = 0;
        if (itemCount > 5 && cursorRow >= 4)
        {
            while (cursorRow > 4)
            {
                --cursorRow;
                ++scrollOffset;
            }
            // Example with 8 items and index 6: the loop leaves row 4 and offset 2; since 2 + 4 <
            // 7, it moves to row 3 and offset 3. With index 7, row 4 and offset 3 stay and the
            // last item is on the bottom row.
            if (cursorRow == 4 && scrollOffset + cursorRow < itemCount - 1)
            {
                --cursorRow;
                ++scrollOffset;
            }
            if (cursorRow == 0 && scrollOffset > 0)
            {
                ++cursorRow;
                --scrollOffset;
            }
        }
    }

    /**
     * The first argument becomes boxWidth, the second the top edge boxY and the third boxHeight;
     * boxX centres the box, since the subtraction binds before the shift. Example: width 102 gives
     * (128 - 102) >> 1 = 13.
     */
    private void setBox(int x, int width, int height)
    {
        boxWidth = (short) x;
        boxX = (short) (128 - boxWidth >> 1);
        boxHeight = (short) height;
        boxY = (short) width;
    }

    /**
     * 0 plays the whole intro from the splash, 1 starts at the dropping sprite, 2 goes straight to
     * the main list; other values keep the current state. If no language has been chosen yet, the
     * language list replaces any of these.
     */
    public final void enterState(int doReset)
    {
        frameCount = 0;
        waitFrames = 0;
        soundPlayed = false;
        switch (doReset)
        {
            case 0:
                state = 0;
                slideOffset = 0;
                // Parks the sprite just above the screen so state 2 can lower it.
                cursorMenu.y = -cursorMenu.getFrameHeight();
                break;

            case 1:
                state = 2;
                cursorMenu.y = -cursorMenu.getFrameHeight();
                break;

            case 2:
                showMainMenu();
                cursorMenu.y = 2;
                break;
        }
        if (GameView.languageIndex == -1)
        {
            state = 112;
            buildMenu(languages, 0, languages.length, 0);
        }
        // The cursor and scroll are reset here, after buildMenu has already positioned them.
        subState = 0;
        cursorRow = 0;
        scrollOffset = 0;
        dirty = true;
        clipBackground = false;
    }

    /**
     * Text pages start at string 90 with seven lines each. Example: 125 strings give (125 - 90) /
     * 7 - 1 = 4, so pages 0 to 4. The main list uses strings 15 to 18.
     */
    public final void showMainMenu()
    {
        state = 100;
        lastPage = (byte) ((owner.levelStrings.length - 0 - 90) / 7 - 1);
        buildMenu(owner.levelStrings, 15, 4, 0);
        waitFrames = 3;
    }

    /**
     * Intro timing per call: state 0 lasts 60 calls with the sound at call 30; state 1 reveals 2
     * rows per call for 64 calls; state 2 waits 5 calls, then lowers the sprite 6 pixels per call;
     * state 3 waits 3 calls and opens the main list. Menu states react only while owner.keyHeld is
     * 1. gameAction values 1 and 6 are the MIDP Canvas.UP and Canvas.DOWN constants.
     */
    public final void update()
    {
        if (waitFrames > 0)
        {
            --waitFrames;
            return;
        }
        if (state < 100)
        {
            switch (state)
            {
                case 0:
                    ++frameCount;
                    if (frameCount >= 60)
                    {
                        frameCount = 0;
                        ++state;
                    }
                    if (frameCount >= 30 && !soundPlayed)
                    {
                        GameView.soundPlayer.playSound(5);
                        soundPlayed = true;
                    }
                    break;

                case 1:
                    slideOffset += 2;
                    if (slideOffset >= 128)
                    {
                        frameCount = 0;
                        ++state;
                    }
                    break;

                case 2:
                    ++frameCount;
                    if (frameCount >= 5)
                    {
                        if (!soundPlayed)
                        {
                            GameView.soundPlayer.playSound(5);
                            soundPlayed = true;
                        }

                        cursorMenu.y += 6;
                        if (cursorMenu.y >= 2)
                        {
                            cursorMenu.y = 2;
                            frameCount = 0;
                            ++state;
                        }
                    }
                    break;

                case 3:
                    ++frameCount;
                    if (frameCount >= 3)
                    {
                        // owner.frameCounter holds how many milliseconds the last intro paint
                        // took, stored by paint.
                        if (owner.frameCounter < 10)
                        {
                            GameView.gameOver = true;
                        }
                        // The state becomes 100 here, so the menu branch below can already run in
                        // this same call.
                        showMainMenu();
                    }
                    break;

                default:

            }

        }
        if (state >= 100 && owner.keyHeld == 1)
        {
            switch (state)
            {
                case 100:
                    switch (owner.gameAction)
                    {
                        // Moving up from row 1 while lines are hidden above scrolls the window
                        // instead, so the highlight stays off the top row until the first line is
                        // reached.
                        case 1:
                            if (cursorRow == 1 && scrollOffset > 0)
                            {
                                --scrollOffset;
                                dirty = true;
                                clipBackground = true;
                            }
                            else if (cursorRow > 0)
                            {
                                --cursorRow;
                                dirty = true;
                                clipBackground = true;
                            }
                            break;

                        // Moving down from the next-to-last visible row while lines remain below
                        // scrolls instead. Example with 8 lines and 5 shown: the cursor goes down
                        // to row 3, three more presses raise scrollOffset to 3, then the cursor
                        // reaches row 4 on the last line.
                        case 6:
                            if (cursorRow == visibleCount - 2 && scrollOffset < lines.length - visibleCount)
                            {
                                ++scrollOffset;
                                dirty = true;
                                clipBackground = true;
                            }
                            else if (cursorRow < visibleCount - 1)
                            {
                                ++cursorRow;
                                dirty = true;
                                clipBackground = true;
                            }
                            break;
                    }

                    // Opens the options list; GameView.maxLevel is used as its entry count.
                    if (owner.keyCode == -7)
                    {
                        state = 101;
                        dirty = true;
                        buildMenu(owner.levelStrings, 20, GameView.maxLevel, 0);
                    }
                    if (owner.keyCode == -6)
                    {
                        dirty = true;
                        // selectedIndex is incremented when the first entry is hidden, so the case
                        // numbers below name the same entries whether or not that entry is listed.
                        selectedIndex = (byte) (cursorRow + scrollOffset);

                        if (GameView.selectedSlot == -1)
                        {
                            ++selectedIndex;
                        }
                        switch (selectedIndex)
                        {
                            case 0:
                                owner.pendingAction = 0;
                                break;

                            case 1:
                                owner.pendingAction = 1;
                                break;

                            case 2:
                                state = 110;
                                setBox(120, 6, 104);
                                break;

                            case 3:
                                state = 105;
                                // Box high enough for one text line plus 20; with a text height of
                                // 10 it is 30 tall at top (128 - 30) / 2 = 49.
                                setBox(102, (128 - (owner.textRenderer.height + 20)) / 2, owner.textRenderer.height + 20);
                                break;
                        }
                    }
                    // When nothing changed the call ends at once; otherwise subState is reset and
                    // input pauses for three calls.
                    if (!dirty)
                    {
                        return;
                    }
                    subState = 0;
                    waitFrames = 3;
                    return;

                case 101:

                    switch (owner.gameAction)
                    {
                        case 1:
                            if (cursorRow == 1 && scrollOffset > 0)
                            {
                                --scrollOffset;
                                dirty = true;
                                clipBackground = true;
                            }
                            else if (cursorRow > 0)
                            {
                                --cursorRow;
                                dirty = true;
                                clipBackground = true;
                            }
                            break;

                        case 6:
                            if (cursorRow == visibleCount - 2 && scrollOffset < lines.length - visibleCount)
                            {
                                ++scrollOffset;
                                dirty = true;
                                clipBackground = true;
                            }
                            else if (cursorRow < visibleCount - 1)
                            {
                                ++cursorRow;
                                dirty = true;
                                clipBackground = true;
                            }
                            break;
                    }

                    if (owner.keyCode == -7)
                    {
                        state = 100;
                        dirty = true;
                        buildMenu(owner.levelStrings, 15, 4, 0);
                    }
                    if (owner.keyCode == -6)
                    {
                        dirty = true;
                        selectedIndex = (byte) (cursorRow + scrollOffset);

                        switch (selectedIndex)
                        {
                            case 0:
                                state = 111;
                                // Box for seven font lines plus 7 pixels of margin, which matches
                                // paint's page layout.
                                setBox(118, 8, font.height * 7 + 1 + 6);
                                break;

                            case 1:
                                // 7 - soundMode swaps 0 and 7; rebuilding the list with selection
                                // 1 refreshes the appended label while keeping the cursor on this
                                // entry.
                                GameView.soundMode = (byte) (7 - GameView.soundMode);
                                buildMenu(owner.levelStrings, 20, GameView.maxLevel, 1);
                                // Clearing keyHeld stops menu input from being read again until
                                // the owner sets it back to 1.
                                owner.keyHeld = 0;
                                owner.saveRequested = true;
                                break;

                            case 2:
                                GameView.vibrationEnabled = !GameView.vibrationEnabled;
                                buildMenu(owner.levelStrings, 20, GameView.maxLevel, 2);
                                owner.saveRequested = true;
                                owner.keyHeld = 0;
                                break;

                            case 3:
                                state = 112;
                                // The list opens with the current language highlighted.
                                buildMenu(languages, 0, languages.length, GameView.languageIndex);
                                owner.keyHeld = 0;
                                break;

                            case 4:
                                state = 113;
                                setBox(108, 9, 96);
                                break;
                        }
                    }
                    if (!dirty)
                    {
                        return;
                    }
                    subState = 0;
                    waitFrames = 3;
                    return;

                case 105:

                    if (owner.keyCode == -6)
                    {
                        // State is set before buildMenu because setSelection checks for state 100
                        // to shift the cursor index 3 when the first entry is hidden.
                        state = 100;
                        buildMenu(owner.levelStrings, 15, 4, 3);
                        waitFrames = 3;
                        dirty = true;
                        clipBackground = false;
                    }
                    // Key -6 falls through to break; key -7 requests a save and pendingAction 2.
                    if (owner.keyCode != -7)
                    {
                        break;
                    }
                    owner.saveRequested = true;
                    owner.pendingAction = 2;
                    return;

                case 110:

                    // Key -6 is ignored on the first score page; from page 1 it opens the reset
                    // prompt in a small centred box, and from the prompt it returns to page 1 in
                    // the full box.
                    if (owner.keyCode == -6)
                    {
                        if (subState == 1)
                        {
                            subState = 2;
                            setBox(120, (128 - (owner.textRenderer.height + 20)) / 2, owner.textRenderer.height + 20);
                        }
                        else if (subState == 2)
                        {
                            subState = 1;
                            setBox(120, 6, 104);
                        }
                        dirty = true;
                        waitFrames = 3;
                    }
                    // Key -7 steps forward: page 0 to page 1, page 1 back to the main list with
                    // the cursor on entry 2, and from the prompt it resets the scores and returns
                    // to page 0.
                    if (owner.keyCode == -7)
                    {
                        if (subState == 0)
                        {
                            subState = 1;
                        }
                        else if (subState == 1)
                        {
                            state = 100;
                            buildMenu(owner.levelStrings, 15, 4, 2);
                        }
                        else if (subState == 2)
                        {
                            GameView.resetScores();
                            owner.saveRequested = true;
                            subState = 0;
                            setBox(120, 6, 104);
                        }
                        dirty = true;
                        waitFrames = 3;
                        return;
                    }
                    break;

                case 111:

                    // Key -6 leaves to the options list from the last page and otherwise turns a
                    // page. clipBackground is cleared on reaching the last page because its left
                    // soft-key label differs and soft keys are drawn only on full repaints.
                    if (owner.keyCode == -6)
                    {
                        if (subState == (lastPage))
                        {
                            state = 101;

                            buildMenu(owner.levelStrings, 20, GameView.maxLevel, 0);
                        }

                        if (subState < (lastPage))
                        {
                            ++subState;
                            if (subState == (lastPage))
                            {
                                clipBackground = false;
                            }
                            else
                            {
                                clipBackground = true;
                            }
                        }
                        dirty = true;
                        waitFrames = 3;
                    }
                    if (owner.keyCode == -7)
                    {
                        // Key -7 leaves to the options list from page 0 and otherwise goes back a
                        // page; leaving the last page needs a full repaint for the same soft-key
                        // reason.
                        if (subState == 0)
                        {
                            state = 101;
                            buildMenu(owner.levelStrings, 20, GameView.maxLevel, 0);
                        }
                        if (subState > 0)
                        {
                            if (subState == (lastPage))
                            {
                                clipBackground = false;
                            }
                            else
                            {
                                clipBackground = true;
                            }
                            --subState;
                        }
                        dirty = true;
                        waitFrames = 3;
                        return;
                    }
                    break;

                case 112:

                    switch (owner.gameAction)
                    {
                        case 1:
                            if (cursorRow == 1 && scrollOffset > 0)
                            {
                                --scrollOffset;
                                dirty = true;
                                clipBackground = true;
                            }
                            else if (cursorRow > 0)
                            {
                                --cursorRow;
                                dirty = true;
                                clipBackground = true;
                            }
                            break;

                        case 6:
                            if (cursorRow == visibleCount - 2 && scrollOffset < lines.length - visibleCount)
                            {
                                ++scrollOffset;
                                dirty = true;
                                clipBackground = true;
                            }
                            else if (cursorRow < visibleCount - 1)
                            {
                                ++cursorRow;
                                dirty = true;
                                clipBackground = true;
                            }
                            break;
                    }

                    // Without a language yet, either soft key picks the highlighted line, asks the
                    // owner to save and load, and sets pendingAction 10, without leaving this
                    // state here.
                    if (GameView.languageIndex == -1)
                    {
                        if (owner.keyCode == -6 || owner.keyCode == -7)
                        {
                            GameView.languageIndex = (byte) (cursorRow + scrollOffset);
                            owner.saveRequested = true;
                            owner.loadRequested = true;
                            owner.pendingAction = 10;
                        }
                    }
                    else if (owner.keyCode == -7 || owner.keyCode == -6)
                    {
                        // With a language set, -7 returns unchanged and -6 applies a new choice
                        // only when it differs from the current one, reloading the strings; either
                        // way the options list reopens with the cursor on the language entry.
                        switch (owner.keyCode)
                        {
                            case -7:
                                break;

                            case -6:
                                if (cursorRow + scrollOffset != GameView.languageIndex)
                                {
                                    GameView.languageIndex = (byte) (cursorRow + scrollOffset);
                                    owner.saveRequested = true;
                                    owner.loadLevelStrings();
                                }
                                break;
                        }
                        state = 101;
                        dirty = true;
                        buildMenu(owner.levelStrings, 20, GameView.maxLevel, 3);
                        owner.keyHeld = 0;
                    }
                    if (!dirty)
                    {
                        return;
                    }
                    subState = 0;
                    waitFrames = 3;
                    return;

                case 113:

                    if (owner.keyCode == -7)
                    {
                        state = 101;
                        subState = 0;
                        // index is used here only as a scratch value; the options list reopens
                        // with the cursor on the credits entry.
                        index = 4;
                        buildMenu(owner.levelStrings, 20, GameView.maxLevel, index);
                        waitFrames = 3;
                        dirty = true;
                        clipBackground = false;
                    }
                    break;

                default:
                    break;
            }
        }
    }
    /**
     * Shared loop counter and scratch value for the constructor, update, drawMenu and paint.
     */
    private int index;
    /**
     * Labels listed in state 112; their order gives the value stored in GameView.languageIndex.
     */
    private final String[] languages =
    {
        "Engl|i.sh", "Deutsch", "Ital|i.ano", "Espa~ol"
    };
    /**
     * Lines drawn centred in state 113.
     */
    private final String[] credits =
    {
        "Canny Punky 1.01.01", "copyr|i.ght 2006 by", "Sample Games Co.", "www.sample.example", "contact@sample.example"
    };
    /**
     * Gap added before each credit line, giving running y values 15, 35, 49, 69 and 83.
     */
    private final short[] lineHeights =
    {
        15, 20, 14, 20, 14
    };

    /**
     * Fills the strip below the title picture; paint skips it on cursor-only repaints.
     */
    private void drawBackground(Graphics g)
    {
        g.setColor(204, 204, 255);
        g.fillRect(0, 128 - slideHeight, 128, slideHeight);
    }

    /**
     * Text starts 4 pixels inside the box: the box top is bottom - 8 - n * height and the text
     * starts at bottom - 4 - n * height. Each line is centred, and the highlighted one gets a
     * marker 3 pixels to each side, one pixel lower than the text.
     */
    private void drawMenu(Graphics g)
    {
        int boxY;
        if (GameView.languageIndex == -1)
        {
            boxY = 100;
        }
        else
        {
            boxY = 106;
        }
        int h = boxY - 4 - visibleCount * owner.textRenderer.height;
        for (index = 0; index < visibleCount; ++index)
        {
            int width = owner.textRenderer.measureText(lines[scrollOffset + index].toString(), -1);
            int x = (128 - width) >> 1;

            owner.textRenderer.drawText(lines[scrollOffset + index].toString(), -1, x, h + index * owner.textRenderer.height, g);
            if (index == cursorRow)
            {
                cursor.y = h + 1 + cursorRow * owner.textRenderer.height;
                cursor.setFrame(1, cursorStyle);
                cursor.x = x - 3 - cursor.getFrameWidth();
                cursor.drawFrame(g);
                cursor.setFrame(2, cursorStyle);
                cursor.x = x + width + 3;
                cursor.drawFrame(g);
            }
        }
        // Scroll arrows
        if (scrollOffset > 0)
        {
            // Shown when lines are hidden above: a 7x6 clip at the box's top-right corner reveals
            // the region at (60, 22) of images[1].
            int x = boxX + boxWidth - 9;
            int y = 106 - boxHeight + 2;
            g.setClip(x, y, 7, 6);
            g.drawImage(images[1], x - 60, y - 22, 20);
        }
        // Shown when lines remain below: the clip reveals the region at (68, 22) of images[1].
        if (scrollOffset < itemCount - 5)
        {
            int x = boxX + boxWidth - 9;
            g.setClip(x, 99, 7, 6);
            g.drawImage(images[1], x - 68, 77, 20);
        }
    }

    /**
     * Intro states are timed with System.currentTimeMillis, and the elapsed milliseconds go to
     * owner.frameCounter for update to read. Menu states repaint only when needed and clear the
     * flags afterwards.
     */
    public final void paint(Graphics g)
    {
        if (state < 100)
        {
            owner.totalTicks = System.currentTimeMillis();

            switch (state)
            {
                case 0:

                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 128, 128);
                    // Centred and raised by a tenth of its height; a 60-pixel-tall image is drawn
                    // at y = 34 - 6 = 28.
                    g.drawImage(images[0], (128 - images[0].getWidth()) / 2, (128 - images[0].getHeight()) / 2 - images[0].getHeight() / 10, 20);
                    break;

                case 1:

                    // Each call draws two single rows: row slideOffset from the top and row 127 -
                    // slideOffset from the bottom. With the step of 2 the top pass covers even
                    // rows and the bottom pass odd rows, so all 128 rows are covered after 64
                    // calls; earlier rows are not redrawn.
                    g.setColor(204, 204, 255);
                    g.setClip(0, slideOffset, 128, 1);
                    g.drawImage(images[2], 0, 0, 20);
                    // Rows below the picture get the background colour instead of picture pixels.
                    if (slideOffset >= 128 - slideHeight)
                    {
                        g.fillRect(0, slideOffset, 128, 1);
                    }
                    g.setClip(0, 128 - slideOffset - 1, 128, 1);
                    g.drawImage(images[2], 0, 0, 20);
                    if (slideOffset < slideHeight)
                    {
                        g.fillRect(0, 128 - slideOffset - 1, 128, 1);
                    }
                    break;

                case 2:
                case 3:

                    drawBackground(g);
                    g.drawImage(images[2], 0, 0, 20);
                    cursorMenu.drawFrame(g);
                    break;

                default:

            }
            owner.frameCounter = (short) (System.currentTimeMillis() - owner.totalTicks);
        }
        if (state >= 100)
        {
            // Nothing is drawn when update reported no change and the owner was not resumed.
            if (!dirty && !owner.resumed)
            {
                return;
            }
            // Until a language is chosen the title and box are skipped; the language prompt draws
            // its own full-screen background.
            if (GameView.languageIndex >= 0)
            {
                if (!clipBackground)
                {
                    drawBackground(g);
                }
                if (clipBackground)
                {
                    g.setClip(0, 0, 128, 114);
                }
                g.drawImage(images[2], 0, 0, 20);
                cursorMenu.drawFrame(g);
                // Drawing the faded copy at (0, 0) inside the box clip shows exactly the part of
                // it under the box.
                g.setClip(boxX, boxY, boxWidth, boxHeight);
                g.drawImage(images[3], 0, 0, 20);
                g.setColor(0);
                g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            }
            switch (state)
            {
                case 100:

                    drawMenu(g);
                    if (!clipBackground)
                    {
                        owner.drawSoftkeys(owner.levelStrings[29], owner.levelStrings[33], g);
                    }
                    break;

                case 101:
                    drawMenu(g);
                    if (!clipBackground)
                    {
                        owner.drawSoftkeys(owner.levelStrings[29], owner.levelStrings[31], g);
                    }
                    break;

                case 105:
                    owner.textRenderer.drawCentered(owner.levelStrings[42], -1, (128 - owner.textRenderer.height) / 2, g);
                    owner.drawSoftkeys(owner.levelStrings[37], owner.levelStrings[38], g);
                    break;

                case 110:
                    if (subState == 0 || subState == 1)
                    {
                        owner.textRenderer.drawText(owner.levelStrings[39].toString(), -1, 26, 8, g);
                        owner.textRenderer.drawText(owner.levelStrings[40].toString(), -1, 62, 8, g);
                        owner.textRenderer.drawText(owner.levelStrings[41].toString(), -1, 98, 8, g);
                        // Page 0 shows entries 0 to 6 and page 1 entries 7 to 13.
                        firstRow = subState * 7;
                        int y = 20;
                        for (index = firstRow; index < firstRow + 7; ++index)
                        {
                            // Each row has a 2-digit rank at x = 10, a glyph at 21, the name at
                            // 26, a 6-digit score at 62 and a 2-digit value at 98, the same
                            // columns as the headers.
                            font.drawNumber(index + 1, 2, -1, 10, y, g);
                            font.drawGlyph(46, 21, y, g);
                            font.drawText(GameView.names[index].toString(), -1, 26, y, g);
                            font.drawNumber(GameView.scores[index], 6, -1, 62, y, g);
                            font.drawNumber(GameView.ratings[index], 2, -1, 98, y, g);
                            if (GameView.flags[index] == 1)
                            {
                                // A set flag shows the 9x7 region at (62, 14) of images[1] at the
                                // right end of the row.
                                g.setClip(112, y + 4, 9, 7);
                                g.drawImage(images[1], 50, y + 4 - 14, 20);
                            }
                            // Rows advance by one pixel less than the font height.
                            y += font.height - 1;
                        }
                        if (subState == 0)
                        {
                            owner.drawSoftkeys(null, owner.levelStrings[30], g);
                        }
                        else
                        {
                            owner.drawSoftkeys(owner.levelStrings[34], owner.levelStrings[32], g);
                        }
                    }
                    else
                    {
                        owner.textRenderer.drawCentered(owner.levelStrings[36], -1, (128 - owner.textRenderer.height) / 2, g);
                        owner.drawSoftkeys(owner.levelStrings[37], owner.levelStrings[38], g);
                    }
                    break;

                case 111:

                    // Page lines start at string 90 + 7 * subState; entries equal to "<free>" are
                    // left blank, and each line is centred at y = 11 + index * font.height.
                    firstRow = 90 + subState * 7;
                    for (index = 0; index < 7; ++index)
                    {
                        if (owner.levelStrings[firstRow + index].compareTo("<free>") != 0)
                        {
                            font.drawCentered(owner.levelStrings[firstRow + index], -1, 11 + index * font.height, g);
                        }
                    }

                    if (!clipBackground)
                    {
                        // The left soft-key label changes on the last page.
                        if (subState < (lastPage))
                        {
                            owner.drawSoftkeys(owner.levelStrings[30], owner.levelStrings[31], g);
                        }
                        else
                        {
                            owner.drawSoftkeys(owner.levelStrings[32], owner.levelStrings[31], g);
                        }
                    }
                    break;

                case 112:
                    // Before any language is chosen, the screen is filled, a fixed English prompt
                    // is drawn, and both soft keys get the same label.
                    if (GameView.languageIndex == -1)
                    {
                        g.setColor(96, 96, 192);
                        g.fillRect(0, 0, 128, 128);

                        owner.textRenderer.drawCentered("Select a language", -1, 12, g);
                        owner.drawSoftkeys(owner.levelStrings[29], owner.levelStrings[29], g);
                    }

                    drawMenu(g);

                    if (GameView.languageIndex >= 0)
                    {
                        if (!clipBackground)
                        {
                            owner.drawSoftkeys(owner.levelStrings[29], owner.levelStrings[31], g);
                        }
                    }
                    break;

                case 113:
                    // Each line's y is the running sum of lineHeights.
                    int y = 0;
                    for (index = 0; index < credits.length; ++index)
                    {
                        y += lineHeights[index];
                        owner.textRenderer.drawCentered(credits[index], -1, y, g);
                    }
                    owner.drawSoftkeys(null, owner.levelStrings[32], g);
                    break;
            }
            // Cleared here so the next paint returns early until update marks another change.
            dirty = false;
            clipBackground = false;
            owner.resumed = false;
        }
    }

    /**
     * First score entry or first string index of the page paint is drawing.
     */
    private int firstRow;
}
