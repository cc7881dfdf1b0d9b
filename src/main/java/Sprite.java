import java.io.IOException;

import javax.microedition.lcdui.Image;

// Esta clase la haremos para manejar archivos PNG
public final class Sprite {
    
    // Convertiremos el PNG a objeto Image
    public Image image;
    
    // Indica que la carga falló; en ese caso la imagen no se usa
    public boolean loadFailed = false;
    
    // Constructor sin parámetros
    public Sprite(){
        
    }
    
    // Crear el objeto a partir de la ubicación
    // Con manejo de error
    public Sprite(String location) {
        // A null location is not caught here, so its NullPointerException reaches the caller.
        try {
            image = Image.createImage( location );
        } catch (IOException e) {
            // If the resource is missing or unreadable, image stays null. Then draw does nothing
            // and both sizes report 0, so layout still runs.
            loadFailed = true;
        }
    }
     
    // Dibuja la imagen en la posición y con el anclaje indicados
    public final void draw(int x, int y, int anchor) {
        if (loadFailed) {
          return;
        }
        Engine.graphics.drawImage(image, x, y, anchor);
    }

    public final int getWidth() {
        if (loadFailed) {
          return 0;
        }
        return image.getWidth();
    }

    public final int getHeight() {
        if (loadFailed) {
          return 0;
        }
        return image.getHeight();
    }
}
