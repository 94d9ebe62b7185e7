/*
 * Animates a sprite from a sheet image. setSheet must come before drawing or size queries. It
 * gives frameData, four shorts per frame: x and y in the sheet, then width and height. setFrame
 * loads a four-short animation record: start frame, frame count, loop mode and duration in ms.
 * advanceFrame moves the animation on each tick, and drawFrame clips to the current frame at x,y
 * and shifts the sheet so only that frame shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    public int x;
    public int y;
    public int originX;
    public int originY;
    public int hitboxOffset;
    public byte kind;
    public short action;
    public short frame;
    public int destX;
    public int destY;
    public byte facing;
    public int vx;
    public int vy;
    public short startFrame;
    public short frameCount;
    public short frameOffset;
    public byte loopMode;
    public short frameStep;
    public short loopCount;
    public short frameDuration;
    public short tick;
    private short[] frameData;
    private short sheetIndex;
    public short[][] hitboxes;
    public Image[] sheets;
    public int dataOffset;

    public SpriteAnimation(Image[] sheets, short numFrames) {
        this.sheets = sheets;
    }

    public final short getFrameWidth() {
        return frameData[((startFrame + frameOffset) * 4 + 2)];
    }

    public final short getFrameHeight() {
        return frameData[((startFrame + frameOffset) * 4 + 3)];
    }

    public final void drawFrame(Graphics g) {
        dataOffset = (startFrame + frameOffset) * 4;
        g.setClip(x, y, frameData[(dataOffset + 2)], frameData[(dataOffset + 3)]);
        g.drawImage(sheets[sheetIndex], x - frameData[dataOffset],
                    y - frameData[(dataOffset + 1)], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The duration becomes ticks: 300 ms with a TICK_MS of 100 gives 3. Mode 0 holds the first
     * frame and modes 1 and 3 step by one. Mode 2 and other values keep the frameStep left by the
     * previous animation.
     */
    public final void setFrame(int id, short[] data) {
        int offset = id * 4;
        action = (short) id;
        frame = 0;
        startFrame = data[offset];
        frameCount = data[(offset + 1)];
        loopMode = (byte) data[(offset + 2)];
        frameDuration = (short) (data[(offset + 3)] / TheMIDlet.TICK_MS);
        frameOffset = 0;
        tick = 0;
        loopCount = 0;
        switch (loopMode) {
            case 0:
                frameStep = 0;
                break;
            case 1:
                frameStep = 1;
                break;
            case 2:
            default:
                break;
            case 3:
                frameStep = 1;
                break;
        }
    }

    /**
     * With frameDuration 0, every call steps the frame. loopCount is capped so the short cannot
     * wrap.
     */
    public final void advanceFrame() {
        frame++;
        tick++;
        if (tick >= frameDuration) {
            tick = 0;
            frameOffset += frameStep;
            switch (loopMode) {
                case 0:
                    break;
                case 1:
                    if (frameOffset >= frameCount) {
                        frameOffset = 0;
                        if (loopCount < 32767) {
                            loopCount++;
                        }
                    }
                    break;
                case 2:
                default:
                    break;
                // This mode plays once. With frameCount 4 the offset runs 0 to 3, reaches 4, then
                // steps back to 3 and stops with loopCount set to 1.
                case 3:
                    if (frameOffset >= frameCount) {
                        frameOffset--;
                        frameStep = 0;
                        loopCount = 1;
                    }
                    break;
            }
        }
    }

    /**
     * Tests a fixed box on this sprite, x+4 to x+12 and y+11 to y+14, against hitbox hitboxIndex
     * of the other sprite. Boxes that only touch do not collide; with x 10 the box spans 14 to 22.
     */
    public final boolean collidesWith(SpriteAnimation other, int hitboxIndex) {
        if ((x + 4 + 8
             <= other.x + other.hitboxes[hitboxIndex][0]))
            return false;
        if ((x + 4
             >= (other.x + other.hitboxes[hitboxIndex][0]
                 + other.hitboxes[hitboxIndex][2])))
            return false;
        if ((y + 11 + 3
             <= other.y + other.hitboxes[hitboxIndex][1]))
            return false;
        if ((y + 11
             >= (other.y + other.hitboxes[hitboxIndex][1]
                 + other.hitboxes[hitboxIndex][3])))
            return false;
        return true;
    }

    public final void setSheet(int sheetIdx, short[] sheetData) {
        sheetIndex = (short) sheetIdx;
        frameData = sheetData;
    }
}
