/*
 * Holds the shared canvas and the scene it paints. Subclasses provide paint and may override the
 * pause, resume and key hooks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/*
*    Scene is a screen shown through the shared GameCanvas; the canvas paints whichever
*    scene is current.
*/
 
public abstract class Scene
{

    public static GameCanvas  display = new GameCanvas();
    public static ColorScreen background = new ColorScreen();

    public boolean autoRepaint = true;

    /**
     * Starts the canvas on the black background screen, so it has a scene before setCurrent is
     * first called.
     */
    static
    {
        display.scene = background;
    }

    public static final void setCurrent(Scene scene)
    {
        display.scene = scene;
    }

    public void onPause()
    {
    }
    public void onKey(int keyCode) {};
    public void onKeyReleased(int keyCode) {};
    
    public abstract void paint(Graphics g);

    public void onResume()
    {
    }

    public final void requestRepaint()
    {
        if (autoRepaint)
        display.repaint();
    }

    public static final void clipToScreen(Graphics g)
    {
        // Negating the translation puts the clip back at the device origin, which undoes narrower
        // clips such as glyph cells.
        g.setClip(-g.getTranslateX(),
                  -g.getTranslateY(),
                  GameConfig.screenWidth,
                  GameConfig.screenHeight);
    }

    public static final void fillBackground(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }
}
