/*
 * Entry point that connects the display, the game canvas and the PromoScreen controller, then
 * starts the canvas loop and the engine when the platform starts the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MAIN CLASS
public class MainClass extends MIDlet {

    public Display display;
    
    // Screen
    public GameView gameView;
    
    // Otros
    public InputForm inputForm;
    
    public PromoScreen controller;
    
    public MainClass() {
        display = Display.getDisplay(this);
        
        gameView = new GameView(display);
        
        controller = new PromoScreen();
        controller.midlet = this;
        
        // Both links must be set before startLoop, because the canvas loop and its input handlers
        // call them.
        gameView.renderer = controller.engine;
        gameView.controller = controller;
    }

    public final void startApp() {
        display.setCurrent(gameView);
        gameView.startLoop();
        
        controller.engine.start();
    }

    public final void pauseApp() {
        controller.engine.pause();
    }

    /**
     * Called when MIDlet is terminated. Cleanup should be done here.
     */
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    /**
     * Display.getDisplay returns the single Display of this MIDlet, so this matches the display
     * field.
     */
    public final Display getDisplay(){
        return Display.getDisplay(this);
    }
}
