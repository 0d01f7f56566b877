/*
 * Plays frame-timed sprite animations. The constructor and setAnimation pick a sequence from
 * frameData, and computeDurations turns its frame durations into start and end times. findFrame
 * maps a clock time, measured from startTime, to a frame index. drawFrame then draws each part of
 * that frame through drawPart, which clips one cell out of the normal or mirrored sheet.
 */
package unnamed;

import com.veldator.sbullet.SBulletMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
    public Image mirroredImage;
    public Image normalImage;
	public int spriteId;
    public int currentFrame;
    public int animationIndex;
    /**
     * One {start, end} pair of elapsed milliseconds per frame of the current sequence.
     */
    public long frameTimes[][];
    public long lastFrameTime;
    public long totalDuration;
    public boolean looping;
    public long startTime;
    public int offsetX, offsetY;
	public int facing;
	public int playMode;
	public int[][] clipRects;
	public short[][] anchors;
	public byte[][][][] frameData;
	
    public Animation(Image normalImage, Image mirroredImage, int spriteId, boolean looping, int[][] clipRects, short[][] anchors, byte[][][][] frameData)
    {
        currentFrame = 0;
        animationIndex = 0;
        totalDuration = 0L;
        startTime = 0L;
        facing = 1;
        playMode = 2;
        this.normalImage = normalImage;
        this.mirroredImage = mirroredImage;
        this.spriteId = spriteId;
        this.looping = looping;
        this.clipRects = clipRects;
        this.anchors = anchors;
        this.frameData = frameData;
        computeDurations();
    }

    private final void computeDurations()
    {
        // Each frame row holds its duration in tenths of a second at index 0, a draw position at 1
        // and 2, and part indices from 3 on. Durations 1 and 2 give {0,100}, {100,300} and
        // totalDuration 300.
        byte seq[][] = frameData[spriteId][animationIndex];
        frameTimes = new long[seq.length][];
        long time = 0L;
        long lastTime = 0L;
        for(int i = 0; i < seq.length; i++)
        {
            lastTime = time;
            time += seq[i][0] * 100;
            long d[] = new long[2];
            d[0] = lastTime;
            d[1] = time;
            frameTimes[i] = d;
        }

        totalDuration = time;
    }

    public final void drawAtTime(Graphics g, long t)
    {
        int frame = findFrame(t);
        drawFrame(g, frame);
    }

    /**
     * Extracts byte k of value, with 0 as the lowest byte. The cast makes it signed, so 0xF0
     * returns -16, which lets anchors hold negative offsets.
     */
    public static final byte toByte(int value, int k)
    {
        int shift = k << 3;
        return (byte)((value & 0xff << shift) >> shift);
    }

    /**
     * Same as toByte without the cast, so for k 0 to 2 the result runs from 0 to 255.
     */
    public static final int toInt(int value, int k)
    {
        int shift = k << 3;
        return (value & 0xff << shift) >> shift;
    }

    public final void drawFrame(Graphics g, int frame)
    {
        if(frame == -1)
            return;
        byte arr[] = frameData[spriteId][animationIndex][frame];
        for(int i = 3; i < arr.length; i++)
		{
			byte part = arr[i];
			// blinking: playMode toggles between 0 and 1 every 50 ms, parts are hidden while it is 1
			if (playMode <= 1 && System.currentTimeMillis() - lastFrameTime > 50) { 
				lastFrameTime = System.currentTimeMillis();
				playMode = (playMode + 1) % 2;
			}
			if (playMode != 3 && playMode != 1)
				drawPart(g, part, facing, arr[1], arr[2]);
        }
    }

	/**
	 * Anchors pack the x and y offsets in bytes 0 and 1. clipRects pack source x, source y, width
	 * and height in bytes 0 to 3. Facing 1 subtracts the x anchor and draws the normal sheet
	 * left-anchored; other facings add it and draw the mirrored sheet right-anchored.
	 */
	public final void drawPart(Graphics g, int part, int direction, int x, int y) {
		short anchors[] = this.anchors[spriteId];
        int finalX, finalY;
        if (direction==1) {
        	finalX = x + offsetX - toByte(anchors[part], 0);
        }
        else {
        	finalX = x + offsetX + toByte(anchors[part], 0);
        }
        finalY = y + offsetY - toByte(anchors[part], 1);
		
		int clipX = (finalX);
		int clipWidth = (toInt(clipRects[spriteId][part], 2));
		
		// With direction 3 the clip extends left of finalX, matching the right-edge anchor used
		// below.
		if (direction==3) {
			clipX = finalX-toInt(clipRects[spriteId][part], 2);
		}
		// keep the clip inside the screen width
		if (clipX + clipWidth > SBulletMIDlet.screenWidth) clipWidth = SBulletMIDlet.screenWidth-clipX;

        g.setClip(clipX, 
                  finalY, 
                  clipWidth,
                  toInt(clipRects[spriteId][part], 3));
        if (direction==1) {
        	g.drawImage(normalImage,
			            finalX - toInt(clipRects[spriteId][part], 0),
			            finalY - toInt(clipRects[spriteId][part], 1),
			            0);
        }
        else {
        	g.drawImage(mirroredImage, finalX + toInt(clipRects[spriteId][part], 0), finalY - 
					toInt(clipRects[spriteId][part], 1), Graphics.RIGHT | Graphics.TOP);
        }
	
	}
    
    public final void setAnimation(int sequence, int direction)
    {
        animationIndex = sequence;
        facing = direction;
        resetStartTime();
        // Must come after animationIndex changes, since durations are read from the newly selected
        // sequence.
        computeDurations();
        lastFrameTime = System.currentTimeMillis();
    }

    public final void resetStartTime()
    {
        startTime = System.currentTimeMillis();
    }

    public final int findFrame(long t)
    {
        long teff = t - startTime;
        // A time equal to totalDuration is not wrapped and lands on the last frame. A non-looping
        // sequence returns -1 past its end, and drawFrame then draws nothing.
        if(teff > totalDuration)
            if(looping)
                teff %= totalDuration;
            else
                return -1;
        // Stops at the first frame whose end is at least teff. With ends 100 and 300, teff 250
        // gives frame 1; a looping teff of 350 wraps to 50 and gives frame 0.
        for(currentFrame = 0; teff > frameTimes[currentFrame][1]; currentFrame++);
        return currentFrame;
    }
}
