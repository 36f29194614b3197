package com.renvonix.eiaboxserialconfigurator;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

// ==========================================================
// Questa classe rappresenta una singola rete WiFi (SSID e RSSI)
// ==========================================================
public class WiFiNetwork {
    private final StringProperty ssid;
    private final StringProperty rssi;

    public WiFiNetwork(String ssid, String rssi) {
        this.ssid = new SimpleStringProperty(ssid);
        // The " dBm" suffix is stored with the value, and getQualityColor strips exactly this
        // text, so both must change together.
        this.rssi = new SimpleStringProperty(rssi + " dBm");
    }

    // Getter per JavaFX
    public String getSsid() { return ssid.get(); }
    public String getRssi() { return rssi.get(); }
    public StringProperty ssidProperty() { return ssid; }
    public StringProperty rssiProperty() { return rssi; }

    /**
     * Restituisce un colore (in formato esadecimale) in base alla qualità del segnale.
     * @return una stringa con il codice colore.
     */
    public String getQualityColor() {
        // A null or non-numeric RSSI becomes text like "null dBm", fails to parse and returns
        // grey.
        try {
            // Converte la stringa RSSI (es. "-45 dBm") in un numero intero.
            int rssiValue = Integer.parseInt(rssi.get().replace(" dBm", ""));
            // Un valore piu' alto (meno negativo) significa segnale migliore.
            if (rssiValue >= -50) return "#28a745"; // Verde: Eccellente
            if (rssiValue >= -65) return "#ffc107"; // Giallo: Buono
            // The checks run in order: -50 and above is green, -51 to -65 yellow, -66 to -80
            // orange, below -80 red. For example, -80 is orange.
            if (rssiValue < -80)  return "#dc3545"; // Rosso: Debole

            return "#fd7e14"; // Arancione: Discreto

        } catch (Exception e) {
            return "#6c757d"; // Grigio: Sconosciuto
        }
    }
}
