package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Glyph {
    public BitmapFont font;
    public int advance;
    public int offsetX, offsetY;


    public Glyph(BitmapFont font, int offsetX, int offsetY, int advance) {
        this.font = font;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.advance = advance;
    }

    public final int drawGlyph(Graphics g, int x, int y, boolean doClip) {
    	if (!doClip) return x + advance;
        g.setClip(x, y, advance, font.lineHeight);
        // The whole sheet is drawn, shifted by this glyph's offset, and the clip keeps only its
        // cell.
        g.drawImage(font.sheet.image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        return x + advance;
    }
}
