import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Classe Principale del MIDlet
public class S extends MIDlet {
    // Gestore del gioco
    private static h game;
    
    // Display principale del sistema
    public static Display display;
    
    // Metodo chiamato quando l'app viene avviata
    public void startApp() {
        // Imposta il gestore come schermata attiva
        display.setCurrent(game);
        
        // Segnala che l'app non è in pausa
        h.a = false;
    }
    
    // Metodo chiamato quando l'app viene messa in pausa
    public void pauseApp() {
        // Notifica al gestore che l'app è nascosta
        game.hideNotify();
        
        // Segnala a MIDlet che l'app è in pausa
        notifyPaused();
        
        // Aggiorna lo stato di pausa
        h.a = true;
    }
    
    // Metodo chiamato quando l'app viene distrutta
    public void destroyApp(boolean unconditional) {
        // Skips the shutdown call when construction failed or an earlier destroyApp already
        // cleared game.
        if(game != null) {
            h.a();
        }
        
        // Static fields outlive this call, so clearing them makes a repeated destroyApp skip both
        // guarded steps.
        game = null;
        
        // Rilascia il display
        if(display != null) {
            display.setCurrent(null);
        }
        
        display = null;
        
        // Notifica all'app che è stata distrutta
        notifyDestroyed();
    }
    
    // Costruttore della classe principale
    public S() {
        // Ottiene il display del sistema
        display = Display.getDisplay(this);
        
        // An exception here is only printed, so game can stay null and the thread may never start.
        try {
            // Crea il gestore del gioco
            game = new h(this);
            
            // Avvia il thread del gioco
            h.b.start();
        } catch(Exception e) {
            // Stampa eventuali errori
            e.printStackTrace();
        }
    }
}
