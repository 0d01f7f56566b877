/*
 * Draws text from a bitmap glyph sheet. defineGlyphs fills a 255-slot table indexed by charIndex,
 * measure sums glyph advances, and drawAligned places a string left, centered or right before each
 * Glyph draws itself. drawWrappedLines splits text at newlines, wraps each piece by word width and
 * draws the lines one lineHeight apart. Characters without a glyph add no width.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {
    private Glyph[] glyphs;
    private int spaceWidth;
    public GameImage sheet;
    public int lineHeight;

    public BitmapFont(GameImage sheetImage, int lineHeight) {
        this.sheet = sheetImage;
        this.lineHeight = lineHeight;
        init();
    }
	
	
	public final void init() {
		glyphs = new Glyph[255];
	}
							
	
	public final void defineGlyph(int charIdx, int xOffset, int yOffset, int width) {
		glyphs[charIdx] = new Glyph(this, xOffset, yOffset, width);
	}

	
	public final void defineGlyphs(int[][] glyphData) {
		for (int i = 0; i < glyphData.length; i++)
			defineGlyph(charIndex((char)glyphData[i][0]), glyphData[i][1], glyphData[i][2], glyphData[i][3]);
		// The space is measured once its glyph exists.
		spaceWidth = measure(" ");
	}

	/**
	 * Moves 0 to 127 into slots 128 to 255, and moves 128 to 255 into slots 0 to 127 through the
	 * signed cast. For example, 'A' gives 193 and character 233 gives 105.
	 */
	public static final int charIndex(char c) {
		if (c == '\u20ac') return 0x60;		
		if (c == '\u00AC') return 0x68;

		return (byte)c + 0x80;
	}

	
	public final int measure(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) 
			try {
				// A missing glyph or an out-of-range slot throws here, and the catch adds nothing.
				width += glyphs[charIndex(text.charAt(i))].advance;
			}
			catch (Exception e) { }
		return width;
	}

	
	public final int drawText(String text, Graphics g, int x, int y) {
		return drawAligned(text, g, x, y, 0, 0);
	}

	
	public final int drawAligned(String text, Graphics g, int x, int y, int width, int align) {
		int startX = x;

		// Align 1 centers, 2 right-aligns and anything else stays at x. With width 100 and text
		// width 60, centered text starts at x + 20.
		if (align == 1) 		
			startX = x + (width- measure(text)) / 2;
		else if (align == 2) 
			startX = x + (width - measure(text));

		for (int i = 0; i < text.length(); i++) 
			try {
				startX = glyphs[charIndex(text.charAt(i))].drawGlyph(g, startX, y, true);  	
			} 
			catch (Exception e) { }
		
		Scene.clipToScreen(g);
		return startX;
	}


	
	public final int drawWrappedLines(String text, Graphics g, int x, int y, int lineWidth, int maxLines, int align) {
		Vector lines = new Vector(16);
		Tokenizer lineTokens = new Tokenizer(text, '\n');
		
		while (lineTokens.hasMoreTokens()) 
			wrapWords(lines, lineTokens.nextToken(), lineWidth);
		
		int currentY = y;		
		Enumeration lineEnum = lines.elements();
		while (lineEnum.hasMoreElements()) {
			drawAligned((String)lineEnum.nextElement(), g, x, currentY, lineWidth, align);
			currentY += lineHeight;
		}
		
		return currentY;
	}

	private void wrapWords(Vector lines, String line, int lineWidth) {
		int currentWidth = 0;
		boolean firstWord = true;
		StringBuffer sb = new StringBuffer();


		Tokenizer wordTokens = new Tokenizer(line, ' ');
		while (wordTokens.hasMoreTokens()) {
			String word = wordTokens.nextToken();
			int wordWidth = measure(word);

			// Every word is charged one space width, the first word included. With width 50, space
			// 4 and three 20-wide words, the third word reaches 72 and starts a new line.
			currentWidth += (spaceWidth + wordWidth);
			if (currentWidth > lineWidth && !firstWord) 
			{
				lines.addElement(sb.toString());
				sb = new StringBuffer(word);
				currentWidth = wordWidth;
				continue;
			}

			if (!firstWord) sb.append(" ");

			sb.append(word);
			firstWord = false;
		} 

		lines.addElement(sb.toString());
	}

	public final int drawWrapped(String text, Graphics g, int x, int y, int lineWidth, int align) {
		return drawWrappedLines(text, g, x, y, lineWidth, 0, align);	
	}
}
