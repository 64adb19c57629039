import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
This canvas shows just before the midlet exits
 */
public class LastCanvas extends Canvas implements Runnable{
    
    private static final int FPS = 5;
    private long sleepTime;
    private volatile boolean runnable=false;
    private volatile Thread thread=null;
    private GameMidlet midlet;
    private Image bgImg;
    private Font font;
    private int width,height;
    private int leftSoftKey,rightSoftKey;
    
    public LastCanvas(GameMidlet parent,int w,int h,int left, int right) {
        midlet = parent;
        width = w;
        height = h;
        
        leftSoftKey = left;
        rightSoftKey = right;
        
        try {
            bgImg = Image.createImage("/cmgRes/last.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setFullScreenMode(true);
    }

    public void run() {
        // The loop stops when hideNotify clears runnable, or when showNotify has started a newer
        // thread, since it starts one each time the canvas is shown.
        while(runnable && thread == Thread.currentThread()){
            long startTime = System.currentTimeMillis();
            
            repaint();
            serviceRepaints();
            
            long endTime = System.currentTimeMillis();
            // Frame budget is 1000/FPS = 200 ms; the time spent painting is taken off, so a 30 ms
            // paint sleeps 170 ms, and a paint longer than 200 ms skips the sleep.
            sleepTime = (1000/FPS) - (endTime - startTime);
            
            if(sleepTime>0){
                try{
                    Thread.sleep(sleepTime);
                }
                catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }
    
    protected void paint(Graphics g) {
        g.setFont(font);
        // If the image failed to load in the constructor, bgImg is null here.
        g.drawImage(bgImg, 0, 0,  Graphics.TOP | Graphics.LEFT);
        
        // The three lines are centred on the middle of the screen, one font height plus 2 px
        // apart.
        drawString(g,"更多精彩游戏",width/2,height/2-font.getHeight()-2,Graphics.BASELINE | Graphics.HCENTER);
        drawString(g,"尽在游戏频道",width/2,height/2,Graphics.BASELINE | Graphics.HCENTER);
        drawString(g,"wap.gameportal.example",width/2,height/2+font.getHeight()+2,Graphics.BASELINE | Graphics.HCENTER);
        
        drawString(g,"确认",1,height-1,Graphics.BOTTOM | Graphics.LEFT);
        drawString(g,"退出",width-1,height-1,Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    protected void keyPressed( int keyCode ) {
        if (keyCode == leftSoftKey){
            openWap();
        }
        else if (keyCode == rightSoftKey){
            midlet.exitGame();
        }
    }
    
    protected void pointerPressed (int x, int y){
        // These touch areas are fixed for a 240x320 screen around the two soft-key labels and do
        // not scale with width and height.
        if(x>1 && x<34 && y>295 && y<317){
            openWap();
        }
        else if(x>206 && x<240 && y>295 && y<317){
            midlet.exitGame();
        }
    }
    
    private void openWap(){
        String wap = "http://go.gameportal.example/gcomm1/portal/spchannel.do?url=http://games.gameportal.example/wap/s.do?j=3channel";
        try {
            // The midlet exits whether or not the platform can open the link, so both paths end in
            // exitGame.
            midlet.platformRequest(wap);
            midlet.exitGame();
        } catch ( ConnectionNotFoundException ex ) {
            midlet.exitGame();
        }
    }
    
    /**
     * draws a string with a one pixel border (4 pixels in total)
     * @param g graphics to draw on
     * @param str string to draw
     * @param x the x position where to draw
     * @param y the y position where to draw
     * @param anchor  to draw the font to the wanted direction
     */
    private void drawString( Graphics g, String str, int x, int y, int anchor ) {
        
        //remember the font color to set it back to this value
        int lastColor = g.getColor();
        //now set the color to the border color
        g.setColor( 0x4A5563 );
        //draw the border of the string
        g.drawString( str, x - 1, y , anchor );
        g.drawString( str, x, y - 1 , anchor );
        g.drawString( str, x + 1, y , anchor );
        g.drawString( str, x, y + 1 , anchor );
        //set the color to the string's color to draw the final string in the actual color
        g.setColor( 0xFFFFFF );
        //draw the final string
        g.drawString( str, x, y, anchor );
        //reset the color
        g.setColor( lastColor );
    }

    /**
     * Stops the repaint loop; the running thread finishes its current frame and then exits.
     */
    protected void hideNotify (){
        runnable=false;
    }
    
    protected void showNotify (){
        runnable=true;
        //start the thread
        thread = new Thread( this );
        thread.start();
    }
}
