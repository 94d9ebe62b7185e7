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
        return (short) frameData[((startFrame + frameOffset) * 4 + 2)];
    }

    public final short getFrameHeight() {
        return (short) frameData[((startFrame + frameOffset) * 4 + 3)];
    }

    public final void drawFrame(Graphics g) {
        dataOffset = ((startFrame + frameOffset) * 4);
        g.setClip(x, y, frameData[(dataOffset + 2)], frameData[(dataOffset + 3)]);
        g.drawImage(sheets[sheetIndex], x - frameData[dataOffset],
                    y - frameData[(dataOffset + 1)], Graphics.TOP | Graphics.LEFT);
    }

    public final void setFrame(int id, short[] data) {
        int offset = (id * 4);
        action = (short) id;
        frame = (short) 0;
        startFrame = data[(offset + 0)];
        frameCount = data[(offset + 1)];
        loopMode = (byte) data[(offset + 2)];
        frameDuration = (short) (data[(offset + 3)] / TheMIDlet.TICK_MS);
        frameOffset = (short) 0;
        tick = (short) 0;
        loopCount = (short) 0;
        switch (loopMode) {
            case 0:
                frameStep = (short) 0;
                break;
            case 1:
                frameStep = (short) 1;
                break;
            case 2:
            default:
                break;
            case 3:
                frameStep = (short) 1;
                break;
        }
    }

    public final void advanceFrame() {
        frame++;
        tick++;
        if (tick >= frameDuration) {
            tick = (short) 0;
            frameOffset += frameStep;
            switch (loopMode) {
                case 0:
                    break;
                case 1:
                    if (frameOffset >= frameCount) {
                        frameOffset = (short) 0;
                        if (loopCount < 32767) {
                            loopCount++;
                        }
                    }
                    break;
                case 2:
                default:
                    break;
                case 3:
                    if (frameOffset >= frameCount) {
                        frameOffset--;
                        frameStep = (short) 0;
                        loopCount = (short) 1;
                    }
                    break;
            }
        }
    }

    public final boolean collidesWith(SpriteAnimation spriteA, int hitboxIndex) {
        if ((x + 4 + 8
             <= spriteA.x + spriteA.hitboxes[hitboxIndex][0]))
            return false;
        if ((x + 4
             >= (spriteA.x + spriteA.hitboxes[hitboxIndex][0]
                 + spriteA.hitboxes[hitboxIndex][2])))
            return false;
        if ((y + 11 + 3
             <= spriteA.y + spriteA.hitboxes[hitboxIndex][1]))
            return false;
        if ((y + 11
             >= (spriteA.y + spriteA.hitboxes[hitboxIndex][1]
                 + spriteA.hitboxes[hitboxIndex][3])))
            return false;
        return true;
    }

    public final void setSheet(int sheetIdx, short[] sheetData) {
        sheetIndex = (short) sheetIdx;
        frameData = sheetData;
    }
}
