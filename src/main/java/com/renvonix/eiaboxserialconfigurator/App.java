package com.renvonix.eiaboxserialconfigurator;

import javafx.application.Application;
import javafx.stage.Stage;

public class App extends Application {
    /**
     * Delegates to EiaBoxSerialConfigurator on the same stage; calling its start directly skips
     * that class's own init and stop.
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        // 1. Crea una nuova istanza della nostra finestra principale
        EiaBoxSerialConfigurator configurator = new EiaBoxSerialConfigurator();

        // 2. Chiama il suo metodo 'start' per costruire e mostrare la finestra
        configurator.start(primaryStage);
    }

    // Metodo main standard per lanciare l'applicazione
    public static void main(String[] args) {
        launch(args);
    }
}
