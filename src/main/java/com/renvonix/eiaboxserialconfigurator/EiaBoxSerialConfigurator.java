package com.renvonix.eiaboxserialconfigurator;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class EiaBoxSerialConfigurator extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Percorsi alle risorse necessarie
        String fxmlPath = "/com/renvonix/eiaboxserialconfigurator/home.fxml";
        // Absolute classpath paths; a missing stylesheet makes getResource return null, so
        // toExternalForm below throws.
        String cssPath = "/com/renvonix/eiaboxserialconfigurator/style.css";

        // Carica il file FXML che descrive l'interfaccia
        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
        // The controller exists only after load(), so setupScanPanel must come after this call.
        Parent root = loader.load();

        // Ottieni il controller associato all'FXML
        HomeController controller = loader.getController();

        // Inizializza il pannello di scansione
        controller.setupScanPanel();

        // Configura la scena con dimensioni iniziali e minime
        Scene scene = new Scene(root, 1300, 750);
        // The 1300x750 window can shrink to 1100x650 but no further.
        primaryStage.setMinWidth(1100);
        primaryStage.setMinHeight(650);

        // Applica il foglio di stile
        scene.getStylesheets().add(getClass().getResource(cssPath).toExternalForm());

        // Imposta l'icona della finestra
        Image icon = new Image(getClass().getResourceAsStream("/icons/settings.png"));
        // A missing icon gives a null stream, which the Image constructor rejects.
        primaryStage.getIcons().add(icon);

        // Configura e mostra la finestra principale
        primaryStage.setTitle("🔧 EIA BOX Configuratore (Seriale)");
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /**
     * Metodo principale che lancia l'applicazione.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
