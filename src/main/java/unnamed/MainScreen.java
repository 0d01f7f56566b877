package unnamed;

import com.veldator.sbullet.SBulletMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen
        extends Scene {
    private final SBulletMIDlet midlet;

    public static final int[][] eyeRects =
            {
                    {0x09170000,
                            0x07170900,
                            0x01010a06}};

    public String[] lines;
    public int scrollIndex;

    public static final int iconLeftY = SBulletMIDlet.screenHeight - 10; 
    public static final int iconRightX = (SBulletMIDlet.screenWidth - 13);
    public static final int iconSideX = (SBulletMIDlet.screenWidth - 13);
    public static final int iconSideY = SBulletMIDlet.screenHeight - 10;    
    public static final int iconRightY = SBulletMIDlet.screenHeight - 10; 

    public static final int arrowLeftX = (SBulletMIDlet.screenWidth >> 1) - 4; 
    public static final int arrowRightX = (SBulletMIDlet.screenWidth >> 1) - 4; 
    public static final int arrowY = SBulletMIDlet.screenHeight - 15;

    public static final int textWidth = SBulletMIDlet.screenWidth - 40; 
    
	public static final int wrapWidth = SBulletMIDlet.screenWidth - 60;
	public static final int pageTextWidth = SBulletMIDlet.screenWidth - 40;    
    
    public static final short[][] eyeAnchors = 
    {
            {0, 0, 0}
    };
    
   private static final int[] cheatCode = { 3, 1, 4, 1, 6 };    
    
    public static final byte[][][][] eyeFrames =
    {
            {
                    {
                            {1, 0, 0, 1}, 
                            {2, 0, 0, 0},
                            {1, 0, 0, 1}, 
                            {40, 0, 0, 2} 
                    }
            }
    };
 
    private Vector items;
    private boolean running = true;

    private int selectedItem = 0;

    private long startWaitTime;
    public int angle = 0;
    public int shake = 0;
    public int amplitude = 0; 
    public int cheatIndex = 0;
    
    private boolean titleShown = false;
 
    private Image imgToDraw = null;
    private int imageY, imageX;
    private long menuOpenTime;
    
    public MainScreen(SBulletMIDlet midlet) {
        this.midlet = midlet;
        setupScreen();
    }
    

	public final void setupScreen() {
        if (midlet.soundEnabled) {
            if (midlet.phase == 6) midlet.playMusic(midlet.cutsceneThemeId);
            else midlet.playMusic(midlet.menuThemeId);
        }

        if (midlet.phase == 1 && midlet.cheatsEnabled)
            midlet.bestLevel = 2;

        scrollIndex = 0;
        selectedItem = 0;

        items = new Vector();
		buildMenu(midlet.phase);

        switch (midlet.phase) {
            case 0:
            	if (!titleShown) { 
            		imageY = 45;
            		imageX = 30;
            		imgToDraw = midlet.titleImage;
            	}
                break;

            case 1:
            case 2:
            case 7:
            	imageY = 0;
            	imageX = 0;
            	imgToDraw = midlet.menuBackgroundImage;
            	break;
            		
            case 3:
                scrollIndex = 0;
                startWaitTime = System.currentTimeMillis();
                splitLines(GameUtils.replace(GameUtils.replace(GameUtils.lines[14 - 1], "\\n", "\n"), "\\t", "\t"), '\t');
                break;

            case 4:
                splitLines(GameUtils.replace(GameUtils.replace(GameUtils.lines[21 - 1], "\\n", "\n"), "\\t", "\t"), '\t');
                break;

            case 6:
                splitLines(GameUtils.replace(GameUtils.lines[15 - 1 + midlet.introPage], "\\n", "\n"), '\n');
                switch (midlet.introPage)
                {
                	case 0:
                		imageX = 69;
                		imageY = 38;
                		imgToDraw =  midlet.introImages[0];
                		break;
                		
                	case 1:
                		imageX = 10;
                		imageY = 0;
                		imgToDraw =  midlet.introImages[1];
                		break;

                	case 2:
                		imageX = 10;
                		imageY = 0;
                		imgToDraw =  midlet.introImages[2];
                		break;
                		
                	case 3:
                		imageX = 10;
                		imageY = 0;
                		imgToDraw =  midlet.introImages[3];
                		break;
                		
                	case 4:
                		imageX = 69;
                		imageY = 38;
                		imgToDraw =  midlet.introImages[0];
                		break;                		
                        		
                	case 5:
                	imageX = 52;
                	imageY = 0;
                	imgToDraw =  midlet.introImages[4];
                	break;
                }
              
                break;

            case 8:
                String msg;
                if (midlet.heroWon) msg = GameUtils.lines[28 - 1];
                else msg = GameUtils.lines[29 - 1];
                splitLines(new StringBuffer(GameUtils.replace(msg, "\\n", "\n")).append("\n").append(GameUtils.replace(GameUtils.lines[33 - 1], "\\n", "\n")).append(": ").append(midlet.score).append("\n").append(GameUtils.replace(GameUtils.lines[34 - 1], "\\n", "\n")).toString(), '\n');
            	imageX = 10;
            	imageY = 0;
            	imgToDraw = midlet.finishImage;

                break;
        }
    }

    public final void onPause() {
        midlet.suspendGame();
    }

    public final void onResume() {
        midlet.playTheme();
    }

    // splits text at delim into lines, skipping empty pieces
    public final void splitLines(String text, char delim) {
        int start = 0;
        int count = 0;

        int end = 0;
        while (end < text.length()) {
            end = text.indexOf(delim, start);
            while (end == start) {
                start++;
                end = text.indexOf(delim, start);
            }

            if (end < 0)
                end = text.length();

            count++;
            start = end + 1;
        }

        lines = new String[count];


        start = 0;
        int index = 0;

        end = 0;
        while (end < text.length()) {
            end = text.indexOf(delim, start);
            while (end == start) {
                start++;
                end = text.indexOf(delim, start);
            }

            if (end < 0)
                end = text.length();

            lines[index] = text.substring(start, end);
            index++;
            start = end + 1;
        }
    }

    private void addCameraItem() {
		StringBuffer sb = new StringBuffer(GameUtils.lines[36 - 1]).append(" ");		
		if (midlet.cameraEnabled) sb.append(GameUtils.lines[3 - 1]);
		else sb.append(GameUtils.lines[4 - 1]);
		items.addElement(sb.toString());
	}

    private void addMusicItem() {
        StringBuffer sb = new StringBuffer(GameUtils.lines[2 - 1]).append(" ");		
		if (midlet.soundEnabled) sb.append(GameUtils.lines[3 - 1]);
		else sb.append(GameUtils.lines[4 - 1]);
		items.addElement(sb.toString());
	}
    
    public final void buildMenu(int menu)
    {
        switch (midlet.phase) {
            case 0:
                items.addElement(GameUtils.lines[0]);
                addMusicItem();
                if (midlet.snapshotSupported) addCameraItem();
                items.addElement(GameUtils.lines[5 - 1]);
                items.addElement(GameUtils.lines[6 - 1]);
                items.addElement(GameUtils.lines[7 - 1]);
                items.addElement(GameUtils.lines[8 - 1]);
                break;

            case 1:
                for (int i = 0; i <= midlet.bestLevel; i++) {
                    items.addElement(GameUtils.lines[9 - 1 + i]);
                }
                break;

            case 2:
                items.addElement(GameUtils.lines[13 - 1]);
                addMusicItem();
                items.addElement(GameUtils.lines[8 - 1]);
                break;

            case 5:
                {
                    for(int i = 0; i < 5; i++)items.addElement(new StringBuffer().append((i + 1)).append("....").append(midlet.highScores[i]).toString());
                }
                break;

            case 7:
                if(!(midlet.cameraEnabled && midlet.snapshotSupported))
                {
                    items.addElement(GameUtils.lines[23 - 1]);
                    items.addElement(GameUtils.lines[24 - 1]);
                    break;
                }

                break;
        }
    }


    public final void onKey(int keyCode) {
        SBulletMIDlet.keyInput.pressKey(keyCode);
    }

	
    public final void handleInput()
    {
        if (midlet.phase == 0) {
            if ((System.currentTimeMillis() - menuOpenTime) < 2000) {
            	SBulletMIDlet.keyInput.clear();
            	return;
            }
        }
        
        while (SBulletMIDlet.keyInput.hasPending) {
            char keyChar = SBulletMIDlet.keyInput.next();
            if (SBulletMIDlet.keyInput.lastMode != 0){
            	continue;
            }

            switch (keyChar) {
                case '\0':
                case '\u0002':
                case '5':
                    select();
                    break;

                case '\u0004':
                case '\u0005':
                case '2':
                    if (midlet.phase == 4 && scrollIndex > 0) {
                        scrollIndex--;
                        break;
                    }

                    selectedItem--;
                    if (selectedItem < 0)
                        selectedItem = items.size() - 1;
                    break;

                case '\u0006':
                case '8':
                	if (midlet.phase == 4 && scrollIndex < lines.length - 1) {
                		scrollIndex++;
                		break;
                	}

                	selectedItem++;
                	if (selectedItem >= items.size()) {
                		selectedItem = 0;
                	}
                	break;
                	
                case '\u0001':
                    if (midlet.phase != 0 && midlet.phase != 2 && midlet.phase != 7) {
                        if (midlet.phase == 6) menuOpenTime = System.currentTimeMillis();
                        midlet.phase= 0;
                        setupScreen();
                    }
                    break;

                case '1':
                case '3':
                case '4':
                case '6':
                	if (midlet.cheatsEnabled || midlet.phase != 0) break;
                	if ((cheatCode[cheatIndex] == (keyChar - '0'))) {
                		cheatIndex++;
                		if (cheatIndex == cheatCode.length) 
                			midlet.cheatsEnabled = true;
                	}
                	else { 
                		cheatIndex = 0;
                	}
                	break;
                
            }
        }
    }

    public final void toggleSound() {
        midlet.soundEnabled = !midlet.soundEnabled;
        if (midlet.soundEnabled)
            midlet.playMusic(midlet.menuThemeId);
        else
            SoundManager.getInstance().stopAll();

        setupScreen();
    }

    public final void select() {
    	if (shake != 0) return;
        switch (midlet.phase) {
            case 0:
                switch (selectedItem) {

                    default:
                        break;

                    case 0:
                        midlet.phase = 1;
                        setupScreen();
                        break;

                    case 1:
                        toggleSound();
                        break;

                    case 2:
                        {
                            if (midlet.snapshotSupported) {
                            	midlet.cameraEnabled = !midlet.cameraEnabled;
                                setupScreen();
                                break;
                            }
                            midlet.phase = 5;
                            setupScreen();
                            break;
                        }

                    case 3:
                        {
                            if (midlet.snapshotSupported) {
                                midlet.phase = 5;
                                setupScreen();
                                break;
                            }
                            midlet.phase = 4;
                            setupScreen();
                            break;
                        }

                    case 4:
                        {
                            if (midlet.snapshotSupported) {
                            midlet.phase = 4;
                            setupScreen();
                            break;
                            }
                            midlet.phase = 3;
                            setupScreen();
                            break;
                        }
                    case 5:
                        {
                            if (midlet.snapshotSupported) {
                                midlet.phase = 3;
                                setupScreen();
                                break;
                            }
                            midlet.state = -1;
                            running = false;
                            break;
                        }
                        
                    case 6:
                        {
                            if (midlet.snapshotSupported) {
                                midlet.state = -1;
                                running = false;
                                break;
                            }
                            break;
                        }

                }
                break;

            case 1:
                midlet.phase = 7;
                midlet.level = selectedItem;
                midlet.subLevel = -1;
                setupScreen();
                break;

            case 2:
                switch (selectedItem) {
                    case 0:
                        midlet.needsReload = false;
                        midlet.state = 2;
                        running = false;
                        break;

                    default:
                        break;

                    case 1:
                        toggleSound();
                        break;

                    case 2:
                        midlet.needsReload = true;
                        midlet.state = 6;
                        running = false;
                        break;
                }
                break;

            case 5:
                midlet.phase = 0;
                setupScreen();
                break;

            case 6:
                confirmPage();
                break;

            case 7:             
                if (midlet.cameraEnabled && midlet.snapshotSupported) {
					midlet.state = 3;
					running = false;
                }
                else {
                	if (selectedItem == 0) 
                		midlet.nightForm = false;
                	else 
                		midlet.nightForm = true;
                	midlet.advanceLevel();
                    running = false;
                }
                break;


            case 8:
                scrollIndex++;
                if (scrollIndex >= lines.length) {
                    midlet.state = 7;
                    running = false;
                }
                break;

        }
        selectedItem = 0;
    }

    public final void confirmPage() {
    	if (shake == 0 && (midlet.introPage == 0 || midlet.introPage == 3) && scrollIndex == lines.length-1) { 
    		shake = 1;
    		return;
    	}
    	
    	nextPage();
    }
    
	private void nextPage() {
		scrollIndex++;
        if (scrollIndex >= lines.length) {
            midlet.introPage++;
            if (midlet.introPage > 5) {
                midlet.phase = 0;
                menuOpenTime = System.currentTimeMillis();
            }
            setupScreen();
        }
	}

    public final void drawMenu(Graphics g)
    {
    	int y = (midlet.phase == 0 || midlet.phase == 5) ? 70 : 110;
       for(int i = 0; i < items.size(); i++)
        {
           BitmapFont font = SBulletMIDlet.smallFont;
           if (i == selectedItem) font = SBulletMIDlet.smallFontRed; 
          
            font.drawWrapped((String) items.elementAt(i), g, 0, y, SBulletMIDlet.screenWidth, 1);
            y += 15;
        }
    }

    public final void drawEyes(Graphics g)
    {
    	midlet.eyesSprite.drawAtTime(g, System.currentTimeMillis());
    }
    
    public final boolean autoAdvance()
    {
        if(System.currentTimeMillis() - startWaitTime >= 3000L)
        {
            startWaitTime = System.currentTimeMillis();
            scrollIndex++;
            if (scrollIndex >= lines.length)
                return false;
        }
        return true;
    }

    public final void drawLeftIcon(Graphics g)
    {
        g.setClip(2, iconLeftY, 11, 9);
        g.drawImage(midlet.buttonsImage, 2, iconLeftY, 0);
    }

    public final void drawRightIcon(Graphics g) {
        g.setClip(iconRightX, iconRightY, 11, 9);
        g.drawImage(midlet.buttonsImage, iconRightX - 10, iconRightY, 0);
    }
    
    public final void drawSideIcon(Graphics g) {
        g.setClip(iconSideX, iconSideY, 11, 9);
        g.drawImage(midlet.buttonsImage, iconSideX - 22, iconSideY, 0);
    }
    
    public final void drawLeftArrow(Graphics g) {
        g.setClip(arrowLeftX, 10, 7, 4);
        g.drawImage(midlet.arrowsImage, arrowLeftX - 7, 10, 0);  
    }

    public final void drawRightArrow(Graphics g)
    {
        g.setClip(arrowRightX, arrowY, 7, 4);
        g.drawImage(midlet.arrowsImage, arrowRightX, arrowY, 0);
    }
    
    public final void drawArrows(Graphics g) {
        if (scrollIndex > 0)
            drawLeftArrow(g);
        if (scrollIndex < (lines.length - 1)) 
        	drawRightArrow(g);
    }
 
    // draws the image in horizontal strips, each shifted sideways by a sine offset
    public static final void drawWave(Graphics g, Image img, int x1, int y1, int step, int degrees, int amp, int range)
	{
		int clip[] = new int[4];
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = g.getClipHeight();
				
		for (int i = 0; i < img.getHeight(); i += step) {
			int x2 = (x1 * 1000 + BattleScene.sinDeg((i + degrees) * range) * amp) / 1000;
			g.setClip(x2, y1 + i, img.getWidth(), step);
			g.drawImage(img, x2, y1, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}
     
	public final void paint(Graphics g)
	{
		if (!running) {
			SBulletMIDlet.drawWaitMessage(g);
			return;
		}
		Scene.fillBackground(g, 0x000000);

       switch (midlet.phase) {
           case 0:
           case 2:
           case 7:
			   // menu
               g.drawImage(imgToDraw, imageX, imageY, 0);

            if (midlet.phase == 0 && (System.currentTimeMillis() - menuOpenTime) <= 2000) 
            	   break;
            
            if (!titleShown) { 
	       		 imgToDraw = midlet.menuBackgroundImage;
            	 imageY = 0;
            	 imageX = 0;
            	 titleShown = true;
           	}
            
            if (midlet.phase == 7)
            {
				if (midlet.cameraEnabled && midlet.snapshotSupported) {
					String str = GameUtils.replace(GameUtils.lines[22 - 1], "\\n", "\n");
	                SBulletMIDlet.smallFont.drawWrapped(str, g, 30, 70, wrapWidth, 1);
				}
				else {
					String str = GameUtils.replace(GameUtils.lines[35 - 1], "\\n", "\n");
	                SBulletMIDlet.smallFont.drawWrapped(str, g, 30, 70, wrapWidth, 1);
				}
            }

            drawMenu(g);
            drawEyes(g);
            drawLeftIcon(g);
            break;

           case 1:
           case 5:
				g.drawImage(imgToDraw, imageX, imageY, 0);
				drawMenu(g);
				drawEyes(g);
				drawRightIcon(g);
				if (midlet.phase == 1) {
					drawLeftIcon(g);
				}
				
				break;

           case 3:
                SBulletMIDlet.smallFont.drawWrapped(lines[scrollIndex], g, 20, 50, pageTextWidth, 1);
                drawRightIcon(g);
                break;

           case 4:
                SBulletMIDlet.smallFont.drawWrapped(lines[scrollIndex], g, 20, 20, textWidth, 1);
                drawArrows(g);
                drawRightIcon(g);
                break;

           case 6:
           case 8:
                int y = 120;
                if (midlet.phase == 8) y -= 20;

				SBulletMIDlet.smallFont.drawWrapped(lines[scrollIndex], g, 20, y, textWidth, 1);
				
				if (imgToDraw != null) {
	            	if (shake != 0) drawWave(g, imgToDraw, imageX, imageY, 3, angle, amplitude, 10);
					else g.drawImage(imgToDraw, imageX, imageY, 0);
				}
                drawLeftIcon(g);
                drawSideIcon(g);
                break;
       }

    }

    public final void runLoop()
    {

		long ts = System.currentTimeMillis();
        running = true;
        while (running) {
        	if (shake != 0 && (System.currentTimeMillis() - ts) >= 150) {
            	ts = System.currentTimeMillis();
            	angle = (angle + 10) % 360;
            	
                if (shake == 1) {
                	amplitude++;
                	if (amplitude >= 15) {
                		if (midlet.introPage == 0 || midlet.introPage == 3) { 
                			shake = -1;
                			nextPage();
                		}
                		else shake = 0;
                	}
                } else {
                	amplitude--;
                	if (amplitude <= 0) {
                		shake = 0;
                	}
                }
        	}
            
            handleInput();

            if(midlet.phase == 3)
            {
                if(!autoAdvance())
                {
                    midlet.phase = 0;
                    setupScreen();
                }
            } else if (midlet.phase == 6) { 
            	if (shake != 0) {
            		startWaitTime = System.currentTimeMillis();
            	} else { 
            		 if (System.currentTimeMillis() - startWaitTime >= 1000*5) {
            		 	confirmPage();
            		 	startWaitTime = System.currentTimeMillis();
            		 }
            	}
            }
            requestRepaint();
            display.serviceRepaints();      
            try{ Thread.sleep(10); } catch (InterruptedException ie) { ie.printStackTrace(); }
        }
    }

}
