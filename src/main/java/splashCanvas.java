/*
 * Plays an intro before the game: a logo for two seconds, a sound prompt answered by soft key or
 * by touching a bottom corner, then a timed splash-image animation with an optional MIDI tune. The
 * constructor loads resources, makes the canvas current and starts its own thread. run steps
 * through the phases, while the static flags showGameLogo, showSoundAsk and showLogoEffect tell
 * paint which screen to draw. drawLogo advances its frames with the curTime timer and ends the
 * animation by clearing showLogoEffect. When run finishes, it releases resources and calls the
 * midlet's showTime.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class splashCanvas extends Canvas implements Runnable {
    
    /**
     * These flags are static, so their values outlive this instance; the input handlers write them
     * and run reads them to leave each phase.
     */
    public static boolean enableSoundEffect = false;
    public static boolean showGameLogo = true;
    public static boolean showLogoEffect = true;
    public static boolean showSoundAsk = true;
    /**
     * Counts animation-loop passes; only pass zero starts the sound and waits 500 ms.
     */
    public static int index = 0;
    public static int sleeptime = 40;
    private volatile java.lang.Thread sendThread;
    Displayable backCanvas;
    Image bg = null;
    Image gamelogo;
    Image soundask;
    long lastTime = 0;
    Image[] imageSplash = null;
    Player play;
    GameMidlet theMidlet;
    private int width,height;
    private int leftSoftKey,rightSoftKey;
    
    public splashCanvas(GameMidlet midlet, Displayable backDisplay,int w,int h,int left, int right){
        this.setFullScreenMode(true);
        theMidlet = midlet;
        backCanvas = backDisplay;
        
        width = w;
        height = h;
        leftSoftKey = left;
        rightSoftKey = right;
        
        // Resources load before the thread starts because its first repaint draws gamelogo.
        init();
        initSound();
        Display.getDisplay(theMidlet).setCurrent(this);
        sendThread = new Thread(this);
        sendThread.start();
    }
    
    public void clear(){
        gamelogo = null;
        
        soundask = null;
        
        // play may already be null here when sound was declined, because playSound closes and
        // drops it.
        if (play != null) {
            play.close();
        }
        play = null;
    }
    
    public void init(){
        // A failed load stops the rest of this block and leaves the later images null.
        try {
            gamelogo = Image.createImage("/cmgRes/gameLogo.png");
            soundask = Image.createImage("/cmgRes/soundAsk.png");
            imageSplash = new Image[5];
            for (int i = 0; i < 5; i++) {
                if (imageSplash[i] == null) {
                    imageSplash[i] = Image.createImage("/cmgRes/splashImage" + i + ".png");
                }
            }
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }
    
    public void initSound(){
        try{
            // Any failure here is ignored, which leaves play in whatever state it had reached.
            play = Manager.createPlayer(theMidlet.getClass().getResourceAsStream("/cmgRes/sound.mid"), "audio/midi");
            play.realize();
            VolumeControl vc = (VolumeControl)play.getControl("VolumeControl");
            if (vc != null){
                vc.setLevel(100);
            }
        }catch (Exception e){
        }
    }
    
    public void keyPressed(int keyCode)
    {
        // A key pressed while the first logo is still up already counts as the answer, because
        // showSoundAsk starts true; run then skips the prompt loop after the two-second logo.
        if (showSoundAsk){
            if(keyCode == leftSoftKey){
                enableSoundEffect = true;
                showLogoEffect = true;
                showSoundAsk = false;
            }
            else if(keyCode == rightSoftKey){
                enableSoundEffect = false;
                showLogoEffect = true;
                showSoundAsk = false;
            }
        }
    }
    
    protected void pointerPressed (int x, int y){
        if(showSoundAsk){
            // The hit boxes are fixed bottom-corner coordinates for a 240 by 320 screen, for
            // example x 2 to 33 and y 296 to 316 to accept sound, and they do not scale with width
            // and height.
            if(x>1 && x<34 && y>295 && y<317){
                enableSoundEffect = true;
                showLogoEffect = true;
                showSoundAsk = false;
            }
            else if(x>206 && x<240 && y>295 && y<317){
                enableSoundEffect = false;
                showLogoEffect = true;
                showSoundAsk = false;
            }
        }
    }
    
    public void keyReleased(int keyCode)
    {
        
    }
    
    public void paint(Graphics g)
    {
        // Setting the clip to the full canvas first makes getClipWidth and getClipHeight in the
        // last branch cover the whole screen.
        g.setClip(0,0,width,height);
        if(showGameLogo){
            g.setColor(0);
            g.fillRect(0,0,width,height);
            g.drawImage(gamelogo,width>>1,height>>1, Graphics.VCENTER | Graphics.HCENTER);
        }
        else if(showSoundAsk){
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.drawImage(gamelogo, width>>1, height>>1, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(soundask, width>>1, height, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if(showLogoEffect){
            drawLogo(g);
        }
        else{
            g.setColor(0x00000);
            g.fillRect(0,0,g.getClipWidth(),g.getClipHeight());
        } 
    }
    int splashIndex = 0;
    byte type = 0;
    private void drawLogo(Graphics g) {        
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        // Each case draws one frame and moves to the next once its time has passed: blank for 3 s,
        // background for 1 s, overlays 1, 2, 3, 1, 2, 3 at 80 ms each, overlay 4 for 2 s, then the
        // end state.
        switch (splashIndex) {
            case 0:                
                // curTime starts at 0, so the first frame only sets the timer, and the blank shows
                // for 3 s from there.
                if (curTime[type] == 0) {
                    beginDelay(type);
                } else if (isDelayed(3000, type)) {
                    beginDelay(type);
                    splashIndex++;
                }
                break;
            case 1:
                g.drawImage(imageSplash[0], 0, 0, g.TOP | g.LEFT);                
                if (isDelayed(1000, type)) {
                    beginDelay(type);
                    splashIndex++;
                }
                break;
            case 2:
                g.drawImage(imageSplash[0], 0, 0, g.TOP | g.LEFT);
                g.drawImage(imageSplash[1], width >> 1, height >> 1, g.HCENTER | g.VCENTER);
                if (isDelayed(80, type)) {
                    beginDelay(type);
                    splashIndex++;
                }
                break;
            case 3:
                g.drawImage(imageSplash[0], 0, 0, g.TOP | g.LEFT);
                g.drawImage(imageSplash[2], width >> 1, height >> 1, g.HCENTER | g.VCENTER);
                if (isDelayed(80, type)) {
                    beginDelay(type);
                    splashIndex++;
                }
                break;
            case 4:
                g.drawImage(imageSplash[0], 0, 0, g.TOP | g.LEFT);
                g.drawImage(imageSplash[3], width >> 1, height >> 1, g.HCENTER | g.VCENTER);
                if (isDelayed(80, type)) {
                    beginDelay(type);
                    splashIndex++;
                }
                break;
            case 5:
                g.drawImage(imageSplash[0], 0, 0, g.TOP | g.LEFT);
                g.drawImage(imageSplash[1], width >> 1, height >> 1, g.HCENTER | g.VCENTER);
                if (isDelayed(80, type)) {
                    beginDelay(type);
                    splashIndex++;
                }
                break;
            case 6:
                g.drawImage(imageSplash[0], 0, 0, g.TOP | g.LEFT);
                g.drawImage(imageSplash[2], width >> 1, height >> 1, g.HCENTER | g.VCENTER);
                if (isDelayed(80, type)) {
                    beginDelay(type);
                    splashIndex++;
                }
                break;
            case 7:
                g.drawImage(imageSplash[0], 0, 0, g.TOP | g.LEFT);
                g.drawImage(imageSplash[3], width >> 1, height >> 1, g.HCENTER | g.VCENTER);
                if (isDelayed(80, type)) {
                    beginDelay(type);
                    splashIndex++;
                }
                break;
            case 8:
                g.drawImage(imageSplash[0], 0, 0, g.TOP | g.LEFT);
                g.drawImage(imageSplash[4], width >> 1, height >> 1, g.HCENTER | g.VCENTER);             
                if (isDelayed(2000, type)) {
                    beginDelay(type);
                    splashIndex++;
                }
                break;
            case 9:
                g.drawImage(imageSplash[0], 0, 0, g.TOP | g.LEFT);
                g.drawImage(imageSplash[4], width >> 1, height >> 1, g.HCENTER | g.VCENTER);
                // With showLogoEffect false, paint falls back to the black fill and run's loop
                // exits after this pass.
                imageSplash = null;
                showLogoEffect = false;
                break;
            default:
                break;
        }

    }
    /**
     * A single timer slot; drawLogo always passes the type field, which starts at 0.
     */
    static long[] curTime = new long[1];

    /**
     * Returns true once the clock reaches curTime plus waitFor; with curTime 10000 and waitFor 80,
     * it stays false until 10080. A zero curTime counts as long past, so a call before beginDelay
     * returns true at once.
     */
    static boolean isDelayed(int waitFor, byte type) {        
        if (curTime[type] + waitFor > System.currentTimeMillis()) {
            return false;
        }
        curTime[type] = 0; //reset.
        return true;
    }
    static boolean beginDelay = false;
    static void beginDelay(byte type){        
        beginDelay = true;
        curTime[type] = System.currentTimeMillis();
    }
    
    public void playSound(){
        try{
            // When sound was declined, the player is closed and dropped here instead of started.
            if(enableSoundEffect){
                if (play != null) {
                    play.start();
                }
            }
            else{
               play.close();
               play = null;
            }
        }catch (Exception e){
        }
    }
    
    
    public void run() {
        try {
            if (showGameLogo) {
                repaint();
                serviceRepaints();
                Thread.sleep(2000);
                showGameLogo = false;
            }

            while (true) {
                // Polls every 200 ms until a key or touch clears showSoundAsk.
                if(showSoundAsk){
                    repaint();
                    serviceRepaints();
                    Thread.sleep(200);
                }
                else{
                    break;
                }
            }
            
            while(showLogoEffect){
                // On the first pass only, the tune starts and the loop waits 500 ms before the
                // first animation frame.
                if (index == 0) {
                    playSound();
                    Thread.sleep(500);
                } else {
                    Thread.sleep(sleeptime);
                }
                repaint();
                serviceRepaints();
                index++;
                if (lastTime == 0) {
                    lastTime = System.currentTimeMillis();
                    continue;
                }
                // Tops up the time since the previous frame to at least sleeptime; 25 ms elapsed
                // with sleeptime 40 adds a 15 ms sleep.
                long waitTime = System.currentTimeMillis() - lastTime;
                if (waitTime < sleeptime) {
                    Thread.sleep(sleeptime - waitTime);
                }
                lastTime = System.currentTimeMillis();


            }
        }catch (Exception e){
        }
        finally {
            // The loops may end normally or through a caught exception; in both cases this block
            // releases the splash resources and hands control to showTime, which builds and shows
            // the game screen.
            StopThread();
            clear();
            theMidlet.showTime();
            
        }
    }
    
    /**
     * Only drops the thread reference; run's finally block calls it as the thread ends.
     */
    public synchronized void StopThread(){
        if(sendThread!=null){
            sendThread = null;
            
            
        }
    }
}
