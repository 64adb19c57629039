/*
 * Runs the MIDlet through three screens: a splash canvas at start, the game screen once the splash
 * ends, and a closing canvas when the platform or quit asks to destroy the app. The splash thread
 * calls showTime, which creates the GameScreen, starts its thread and makes it current. destroyApp
 * only switches to the closing canvas; exitGame does the teardown by stopping the game, clearing
 * the display and calling notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMidlet extends MIDlet
{
    public static GameScreen gameCanvas;
    public static Display display;
    private splashCanvas sc=null;
    private LastCanvas lc=null;
    
    public GameMidlet(){
        // The static gameCanvas is passed here before constructor_yangjianchanged assigns it, and
        // the splash constructor already makes itself current and starts its thread.
        sc=new splashCanvas(this,gameCanvas,240,320,-6,-7);
        lc=new LastCanvas(this, 240, 320,-6,-7);
    }

    public final void startApp_yangjianchanged( )
    {
        display.setCurrent( gameCanvas );
        GameScreen.canvasHidden = false;
    }

    public final void pauseApp( )
    {
        if( gameCanvas != null )
        {
            gameCanvas.hideNotify();
        }
        notifyPaused();
        GameScreen.canvasHidden = true;
    }

    public final void destroyApp_yangjianchanged( boolean unconditional )
    {
        if( gameCanvas != null )
        {
            GameScreen.stopGame();
        }
        gameCanvas = null;
        if ( display != null ) display.setCurrent( null );
        display = null;
        notifyDestroyed();
    }

    public final void quit( )
    {
        try
        {
            destroyApp( false );
        }
        catch( MIDletStateChangeException e )
        {
        }
    }

    public void constructor_yangjianchanged( )
    {
        /* ----------------------------------------
         * Game Initializtion.
         -----------------------------------------*/
        display = Display.getDisplay( this );

        try
        {
            gameCanvas = new GameScreen( this );
            gameCanvas.gameThread.start();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        /***********************
         *  Game Initializtion finish
         ***********************/
    }

    protected void startApp() throws MIDletStateChangeException {
        // When this flag is set, the app goes straight to the game screen instead of the splash.
        if (GameScreen.b4_yangjianadded){
            startApp_yangjianchanged();
        }
        else{
            Display.getDisplay(this).setCurrent(sc);
        }
    }
    
    
    void showTime(){

       constructor_yangjianchanged( );  	
	   startApp_yangjianchanged();
    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The closing canvas's soft keys later call exitGame to end the app.
        Display.getDisplay(this).setCurrent(lc);
    }
    
    void exitGame(){
        destroyApp_yangjianchanged(true);
    }
}
