import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ***********************************************************************
// SPRITE ANIMATION RESOURCE FORMAT
// ***********************************************************************
// A sprite animation is loaded from its image(s) and from "<name>.bin".
//
// [uint16 BE]  regionCount   -- number of source regions
//   Each region entry (4 bytes, unsigned):
//     [byte]  x       -- source X in the image
//     [byte]  y       -- source Y in the image
//     [byte]  width   -- region width in pixels
//     [byte]  height  -- region height in pixels
//
// [uint16 BE]  frameCount    -- number of frames
//   Each frame record:
//     [byte]  partCount  -- number of parts in this frame
//     [bytes] parts      -- partCount * 4 bytes:
//       [byte]  regionId   -- index into region table
//       [byte]  flags      -- bit 0 = flipX, bit 1 = flipY
//       [byte]  dx         -- signed X offset from frame origin
//       [byte]  dy         -- signed Y offset from frame origin
//
// Only when animations are requested:
// [uint16 BE]  sequenceCount -- number of animation sequences
//   Each sequence record:
//     [byte]  stepCount  -- number of steps in this sequence
//     [bytes] steps      -- stepCount * 2 bytes:
//       [byte]  frame     -- frame index
//       [byte]  duration  -- ticks the frame is shown
//
// ***********************************************************************
public class SpriteAnimation
{
    public String name;
    byte variant;
    byte imageIndex = 0;
    static final int SMALL_IMAGE_LIMIT = 2;
    static final int REGION_STRIDE = 4;   // source rect: x, y, w, h (width/height at +2/+3)
    static final int PART_STRIDE = 4;     // part entry: region index, flags, dx, dy
    static final int FRAME_STRIDE = 4;
    static final int INDEX_STRIDE = 4;
    static final int RECORD_STRIDE = 4;
    byte[][] frameData;
    byte[] frameCounts;
    byte[][] partData;
    short[] regions;
    public Image[] images;
    GameCanvas loader = null;
    boolean finished;
    byte frameTick = 0;
    byte currentPart = 0;
    int currentFrame = 0;
    byte sequence;
    public int pixelX;
    public int pixelY;
    public byte cellX;
    public byte cellY;
    byte[] cellPos = new byte[2];

    public void setCell(byte cellX, byte cellY)
    {
        cellPos[0] = cellX;
        cellPos[1] = cellY;
        pixelX = 24 * BattleScreen.screenCol(cellX, cellY);
        pixelY = 12 * BattleScreen.screenRow(cellX, cellY);
    }

    public void setPosition(int x, int y)
    {
        pixelX = x;
        pixelY = y;
    }

    public void drawFrame(Graphics graphics, int x, int y)
    {
        // Advances before drawing, so a step whose duration ends on this call is never shown on
        // it.
        advanceFrame(sequence);
        drawParts(graphics, x, y, currentFrame);
    }

    public void setSequence(byte newSequence)
    {
        sequence = newSequence;
        frameTick = 0;
        currentPart = 0;
        // Is -1 when the sequence is empty or out of range.
        currentFrame = getFrame(newSequence, 0);
    }

    /**
     * Needs the sequence tables, which exist only when the data was loaded with withAnimations.
     */
    void advanceFrame(byte seq)
    {
        frameTick++;
        // Durations sit at the odd slots of frameData[seq], which holds (frame, duration) pairs.
        // The tick is counted before the test, so a step with duration 3 stays up for 3 calls. The
        // first step after setSequence gets only 2, because the advance happens before drawing.
        if (frameTick < frameData[seq][(currentPart << 1) + 1])
            return;
        currentPart++;
        // After the last step, playback wraps to step 0 and sets finished. Neither this method nor
        // setSequence clears it.
        if (currentPart > frameCounts[seq] - 1)
        {
            currentPart = 0;
            finished = true;
        }
        currentFrame = getFrame(seq, currentPart);
        frameTick = 0;
    }

    public SpriteAnimation(String resourceName, boolean withAnimations, int imageCount)
    {
        try
        {
            loadData(resourceName, withAnimations, imageCount);
        }
        catch (Exception e)
        {
            System.out.println("name  : " + resourceName);
            e.printStackTrace();
        }
    }

    /**
     * Shares the loaded tables and images with other by reference. Playback and position state
     * start at their defaults.
     */
    public SpriteAnimation(SpriteAnimation other)
    {
        frameData = other.frameData;
        frameCounts = other.frameCounts;
        partData = other.partData;
        regions = other.regions;
        images = other.images;
    }

    public void loadImages(int imageCount, String resourceName) throws Exception
    {
        try {
        images = new Image[imageCount];
        // Only counts 1 and 2 load anything; a count of 3 or more leaves every slot null.
        if (imageCount < 3)
        {
            images[0] = GameCanvas.loadImage(resourceName);
        }
        if (imageCount == 2) // second image is a patched copy of the same PNG data
        {
            byte[] pngBytes = GameCanvas.readPngBytes(resourceName);
            GameCanvas.patchPng(pngBytes, 2);
            images[1] = Image.createImage(pngBytes, 0, pngBytes.length);
        }
        } catch (Exception e) { System.out.println(resourceName); e.printStackTrace(); }
    }

    public void loadData(String resourceName, boolean withAnimations, int imageCount)
    {
        name = resourceName;
        try
        {
            loadImages(imageCount, resourceName);
            // Tables are read in file order: regions, frames, then optional sequences. A read
            // failure is printed and leaves the later tables unset.
            DataInputStream stream = new DataInputStream(GameCanvas.openResource(resourceName + ".bin"));
            int count = stream.readUnsignedShort();
            regions = new short[count * REGION_STRIDE];
            for (int index = 0; index < count; index++)
            {
                // Bytes are masked to 0..255, so coordinates and sizes up to 255 stay positive.
                regions[REGION_STRIDE * index] = (short)(stream.readByte() & 0xff);
                regions[REGION_STRIDE * index + 1] = (short)(stream.readByte() & 0xff);
                regions[REGION_STRIDE * index + 2] = (short)(stream.readByte() & 0xff);
                regions[REGION_STRIDE * index + 3] = (short)(stream.readByte() & 0xff);
            }
            count = stream.readUnsignedShort();
            partData = new byte[count][];
            frameData = new byte[count][];
            for (int index = 0; index < count; index++)
            {
                int entryCount = stream.readUnsignedByte();
                partData[index] = new byte[PART_STRIDE * entryCount];
                stream.readFully(partData[index], 0, PART_STRIDE * entryCount);
            }
            // The sequence section is read only when requested, and always after the frame table.
            if (withAnimations)
            {
                count = stream.readUnsignedShort();
                frameCounts = new byte[count];
                frameData = new byte[count][];
                for (int index = 0; index < count; index++)
                {
                    int entryCount = stream.readUnsignedByte();
                    frameCounts[index] = (byte)entryCount;
                    frameData[index] = new byte[entryCount * 2];
                    stream.readFully(frameData[index], 0, entryCount * 2);
                }
            }
            stream.close();
            stream = null;
        }
        catch (Exception e)
        {
            System.out.println("name : " + name);
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 for an unknown sequence or step. Otherwise the frame index is read unsigned from
     * the even slot of the pair.
     */
    public int getFrame(int seq, int step)
    {
        if (seq < 0 || seq >= frameCounts.length)
        {
            return -1;
        }
        if (step < 0 || step >= frameCounts[seq])
        {
            return -1;
        }
        else
        {
            return frameData[seq][step << 1] & 0xff;
        }
    }

    public void drawParts(Graphics graphics, int x, int y, int frame)
    {
        try
        {
            byte[] parts = partData[frame];
            for (int index = 0; index < parts.length;)
            {
                // This is regionId times REGION_STRIDE; for example, region 3 starts at
                // regions[12].
                int regionOffset = (parts[index] & 0xff) << 2;
                int flags = parts[index + 1] & 0xff;
                short srcX = regions[regionOffset];
                short srcY = regions[regionOffset + 1];
                short width = regions[regionOffset + 2];
                short height = regions[regionOffset + 3];
                int flipX = (flags & 1) != 0 ? 1 : 0;
                int flipY = (flags & 2) != 0 ? 1 : 0;
                // Offsets are signed bytes, so a stored 0xFB moves the part 5 pixels left or up.
                int drawX = x + parts[index + 2];
                int drawY = y + parts[index + 3];
                // A flipped region ends at its offset instead of starting there. For example, dx
                // 10, width 16 and flipX give drawX = x - 6.
                drawX -= flipX != 0 ? width : 0;
                drawY -= flipY != 0 ? height : 0;
                if (!GameCanvas.noFullScreen)
                {
                    int transform;
                    // These are the MIDP Sprite transform values: 0 none, 2 mirror, 1 mirror plus
                    // rotate 180 (vertical flip), 3 rotate 180 (both flips). Anchor 20 is TOP |
                    // LEFT.
                    if (flipX == 0 && flipY == 0)
                    {
                        transform = 0;
                    }
                    else if (flipX != 0 && flipY == 0)
                    {
                        transform = 2;
                    }
                    else if (flipX == 0 && flipY != 0)
                    {
                        transform = 1;
                    }
                    else
                    {
                        transform = 3;
                    }
                    // imageIndex selects the image and must stay below images.length.
                    graphics.drawRegion(images[imageIndex], srcX, srcY, width, height, transform, drawX, drawY, 20);
                }
                else
                {
                    int transform;
                    if (flipX == 0 && flipY == 0)
                    {
                        transform = 6;
                    }
                    else if (flipX != 0 && flipY == 0)
                    {
                        transform = 4;
                    }
                    else if (flipX == 0 && flipY != 0)
                    {
                        transform = 5;
                    }
                    else
                    {
                        transform = 2;
                    }
                    GameCanvas.instance.drawSprite(drawX, drawY, width, height, srcX, srcY, transform, images[imageIndex], graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                index += PART_STRIDE;
            }

        }
        catch (Exception e)
        {
            System.out.println(":  " + frame + name);
            e.printStackTrace();
        }
    }

}
