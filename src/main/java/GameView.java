import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Esta clase crea un plano en el cual dibujar todo lo necesario
public final class GameView extends GameCanvas implements Runnable {

    public PromoScreen controller;    // Esta variable apunta a la clase que tiene la lógica del programa
    public Engine renderer;          // La utilizaremos para dibujar
    public Graphics graphics;
    public static int screenWidth, screenHeight; // Para poder reconocer cuando hubo un cambio de orientación
    public static int offsetX, offsetY; // Desplazamiento aplicado al dibujar

    public final void keyPressed( int pressedKey ) {
      renderer.keyPressed( pressedKey );
    }

    public final void keyReleased( int releasedKey ) {
        renderer.keyReleased( releasedKey );
    }

    public final void pointerPressed(int x, int y){
        renderer.pointerPressed( x, y );
    }

    public final void pointerReleased(int x, int y){
        renderer.pointerReleased( x, y );
    }

    public final void pointerDragged(int x, int y){
        renderer.pointerDragged(x, y);
    }
        
    public GameView( Display display ){
        // Passing false lets key events reach keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        // Zero sizes make the first frame take the orientation branch, which loads resources and
        // computes the layout.
        screenWidth  = 0;
        screenHeight = 0;
    }
    
    /**
     * This is volatile so the old loop sees the thread set by a later startLoop and exits.
     */
    private volatile Thread gameThread;
    public final void startLoop() {
        gameThread = new Thread(this);
       
        gameThread.start();
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    public final void run() {
        // Usar el objeto grafico de esta clase
        this.graphics = getGraphics();
        
        // Iniciar loop
        while( gameThread == Thread.currentThread() ){
            renderer.tick();
            
            // Dibujar todo
            renderFrame();
        }
    }

    public final void renderFrame() {
        // Cuando se cambia de orientación
        int savedScreenWidth  = screenWidth; 
        int savedScreenHeight = screenHeight;

        // This is set every frame so static drawing helpers such as Sprite.draw draw on this
        // canvas.
        Engine.graphics = this.graphics; // Reasignar el objeto gráfico compartido
        this.screenWidth  = getWidth();
        this.screenHeight = getHeight();

        // Comprobando si se ha realizado un cambio de orientación, en cuyo caso procedemos a limpiar la pantalla y reiniciar el fondo o posiciones
        if( this.screenWidth != savedScreenWidth || this.screenHeight != savedScreenHeight )
        {
            // Limpiando
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

            // Reiniciando imágenes
            controller.engine.resetResources();

            // Reiniciando background
            controller.readScreenSize();
        }
        
        Engine.fill(0xA00000);
        // translate adds to the current offset, so the existing translation is subtracted first.
        // The net result is always offsetX, offsetY.
        graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
        Engine.drawBackground(0, 0, renderer.width, renderer.height);

        // Retardo entre frames
        renderer.frameDelay = 50;
        
        controller.paintFrame();
        
        // Nothing drawn appears until the offscreen buffer is flushed. endFrame runs only after
        // that.
        this.flushGraphics();
        
        renderer.endFrame();
    }
}
