/*
 * Drives a JavaFX form that configures a device over a serial link: the user picks a port, and
 * device actions send one newline-terminated text command and turn the pipe-separated reply into
 * field values, license and clock labels, a scan table or a notification. The open SerialPort in
 * serialPort is the shared state. Actions check ensurePortOpen, show the loading overlay, run
 * sendCommandWithLog in a CompletableFuture, and return to the FX thread with Platform.runLater
 * before touching controls. sendCommand is synchronized, so overlapping actions reach the device
 * one at a time. A successful connect enables the controls, loads the WiFi settings and reads the
 * MAC, which then triggers a license check.
 */
package com.renvonix.eiaboxserialconfigurator;

import com.fazecast.jSerialComm.SerialPort;

import java.net.URL;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class HomeController implements Initializable {

    @FXML
    private ComboBox<String> portBox;
    @FXML
    private TextField ssidField;
    @FXML
    private PasswordField passField;
    @FXML
    private TextField deviceNameField;
    @FXML
    private CheckBox useStaticIpCheck;
    @FXML
    private TextField ipField;
    @FXML
    private TextField gatewayField;
    @FXML
    private TextField subnetField;
    @FXML
    private TextField udpPortField;
    @FXML
    private CheckBox enableBeepCheck;
    @FXML
    private Button scanBtn;
    @FXML
    private Button loadBtn;
    @FXML
    private Button saveBtn;
    @FXML
    private Button connectBtn;
    @FXML
    private Button disconnectBtn;
    @FXML
    private VBox notificationArea;
    @FXML
    private Button resetAllBtn;
    @FXML
    private Button resetRemotesBtn;
    @FXML
    private Button resetDestBtn;
    @FXML
    private Button rebootBtn;
    @FXML
    private TableView<WiFiNetwork> networksTable;
    @FXML
    private TableColumn<WiFiNetwork, String> ssidColumn;
    @FXML
    private TableColumn<WiFiNetwork, String> rssiColumn;
    @FXML
    private Label scanStatus;
    @FXML
    private VBox scanPanel;

    @FXML
    private StackPane scanPanelContainer;

    /**
     * The one open port, or null. It is assigned inside Platform.runLater only after connectToPort
     * succeeds, and cleared after closePort, while sendCommand reads it from worker threads.
     * isConnected also requires isOpen, so a port that is closed but not yet cleared already
     * counts as disconnected.
     */
    private SerialPort serialPort;

    @FXML
    private TextArea logArea;
    @FXML
    private CheckBox enableLogCheck;
    @FXML
    private Button clearLogBtn;
    /**
     * Upper bound on lines kept in logArea. After each append the oldest lines are dropped: with
     * 200 lines present, a new entry makes 201 and the first one is cut.
     */
    private final int MAX_LOG_LINES = 200;

    @FXML
    private Label deviceMacLabel;
    @FXML
    private Label licenseStatusLabel;
    @FXML
    private Label licenseExpiryLabel;
    @FXML
    private TextField licenseCodeField;
    @FXML
    private Button activateLicenseBtn;
    @FXML
    private Button checkLicenseBtn;
    @FXML
    private Button copyMacBtn;
    @FXML
    private VBox licenseSection;

    @FXML
    private Label rtcStatusLabel;
    @FXML
    private Label pcTimeLabel;        // Mostra l'ora corrente del PC
    @FXML
    private Button readRtcBtn;
    @FXML
    private Button setRtcFromPcBtn;
    private Timeline pcClockTimeline; // Per aggiornare l'ora del PC ogni secondo

    @FXML
    private Button togglePassBtn;
    @FXML
    private Label deviceUrlLabel;

    @FXML
    private StackPane loadingOverlay;
    @FXML
    private Label loadingMessage;

    @FXML
    private HBox passwordContainer;   // Contenitore per i due campi
    /**
     * Two password controls share one slot in passwordContainer. initPasswordFields creates them
     * and keeps their text equal, onTogglePassword swaps which one is shown, and getPassword reads
     * whichever one passwordVisible selects.
     */
    private TextField visiblePassField;
    private PasswordField hiddenPassField;
    
    /**
     * Sets the label once right away, because the first KeyFrame fires only after one second. The
     * Timeline repeats with no end and its handler runs on the FX thread, so it can write the
     * label directly.
     */
    private void setupRTCClock() {
        // Aggiorna l'ora del PC ogni secondo
        pcTimeLabel.setText(getFormattedPCTime());
        
        pcClockTimeline = new Timeline(new KeyFrame(
            Duration.seconds(1),
            e -> pcTimeLabel.setText(getFormattedPCTime())
        ));
        pcClockTimeline.setCycleCount(Animation.INDEFINITE);
        pcClockTimeline.play();
    }

    private String getFormattedPCTime() {
        // Uses the system default time zone, unlike timestampToReadable, which fixes Europe/Rome.
        // The same text also appears in the SET_RTC confirmation message.
        return LocalDateTime.now().format(
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
        );
    }

   
    /**
     * Sends GET_RTC and expects RTC|<status>|<date time>. A reply with three or more fields and a
     * status other than NOT_INITIALIZED or INVALID_DATE shows the third field. A shorter RTC
     * reply, or one of those two statuses, gives the warning. Null or any other reply marks a
     * communication error on the label and posts no notification.
     */
    @FXML
    private void onReadRTC() {
        if (!ensurePortOpen()) {
            return;
        }
        
        showLoading("Lettura RTC...");
        
        // supplyAsync runs the blocking serial exchange on the common ForkJoinPool, and thenAccept
        // continues on that worker thread, so every UI change here is wrapped in
        // Platform.runLater.
        CompletableFuture.supplyAsync(() -> sendCommandWithLog("GET_RTC"))
            .thenAccept(response -> Platform.runLater(() -> {
                hideLoading();
                
                if (response != null && response.startsWith("RTC|")) {
                    // String.split takes a regex, so the pipe must be escaped; unescaped it would
                    // split between every character. RTC|OK|X gives the parts RTC, OK and X.
                    String[] parts = response.split("\\|");
                    if (parts.length >= 3 && !parts[1].equals("NOT_INITIALIZED") && !parts[1].equals("INVALID_DATE")) {
                        String datetime = parts[2].trim();
                        rtcStatusLabel.setText("✅ " + datetime);
                        rtcStatusLabel.setStyle("-fx-text-fill: #198754; -fx-font-weight: bold;");
                        showNotification("✅ RTC Letto", datetime, "success");
                    } else {
                        rtcStatusLabel.setText("⚠️ Non inizializzato o batteria scarica");
                        rtcStatusLabel.setStyle("-fx-text-fill: #ffc107; -fx-font-weight: bold;");
                        showNotification("⚠️ Attenzione", "RTC non configurato. Sincronizza con il PC.", "warning");
                    }
                } else {
                    rtcStatusLabel.setText("❌ Errore comunicazione");
                    rtcStatusLabel.setStyle("-fx-text-fill: #dc3545;");
                }
            }));
    }

    @FXML
    private void onSetRTCFromPC() {
        if (!ensurePortOpen()) {
            return;
        }
        
        // Ottieni l'ora corrente del PC nel formato richiesto: YYYYMMDD,HHMMSS
        String formatted = LocalDateTime.now().format(
            DateTimeFormatter.ofPattern("yyyyMMdd,HHmmss")
        );
        // The command carries the PC time read when the button is pressed, as SET_RTC= followed by
        // the current yyyyMMdd,HHmmss digits. That same string is sent even if Confirm is clicked
        // seconds later.
        String cmd = "SET_RTC=" + formatted;
        
        // Conferma all'utente
        showConfirmationDialog(
            "⏰ Imposta Orario RTC",
            "Verrà impostato l'orario corrente del PC:\n" +
            getFormattedPCTime() + "\n\n" +
            "Formato inviato al dispositivo: " + formatted + "\n\n" +
            "Confermi?",
            () -> {
                // Runs on the FX thread when Confirm is clicked. The port was checked only before
                // the dialog, so if it is closed in between, sendCommand returns null and the
                // timeout error branch below is taken.
                showLoading("Impostazione RTC...");
                
                CompletableFuture.supplyAsync(() -> sendCommandWithLog(cmd))
                    .thenAccept(response -> Platform.runLater(() -> {
                        hideLoading();
                        
                        // Any one marker counts as success, and contains matches anywhere in the
                        // line. A reply such as ✅ RTC configurato passes just as one containing OK
                        // does.
                        boolean success = response != null && 
                            (response.contains("OK") || response.contains("RTC configurato") || 
                            response.contains("Nuova data") || response.startsWith("✅"));
                        
                        if (success) {
                            // Estrai la data formattata dalla risposta se presente
                            String extractedDate = "";
                            if (response.contains("Nuova data:")) {
                                // Takes everything after the label to the end of the text.
                                // sendCommand returns a single line, so Nuova data: X gives X.
                                int idx = response.indexOf("Nuova data:") + "Nuova data:".length();
                                extractedDate = response.substring(idx).trim();
                            }
                            
                            // Without an extracted date, the label falls back to the compact
                            // string that was sent to the device.
                            rtcStatusLabel.setText("✅ " + (extractedDate.isEmpty() ? formatted : extractedDate));
                            rtcStatusLabel.setStyle("-fx-text-fill: #198754; -fx-font-weight: bold;");
                            showNotification("✅ RTC Sincronizzato", "Orario impostato con successo", "success");
                        } else {
                            rtcStatusLabel.setText("❌ Impostazione fallita");
                            rtcStatusLabel.setStyle("-fx-text-fill: #dc3545;");
                            showNotification("❌ Errore", "Risposta: " + (response != null ? response : "timeout"), "error");
                        }
                    }));
            }
        );
    }

    /**
     * Accepts MAC|<mac>, taking what follows the four-character prefix, or any reply containing
     * DEVICE_MAC=. In the second case the value is used only if it is six upper-case hex pairs
     * joined by colons; otherwise nothing changes and nothing is shown. This method does not hide
     * the loading overlay itself. It always ends by calling onCheckLicenseStatus, whose callback
     * hides it.
     */
    @FXML
    private void onGetDeviceMac() {
        if (!ensurePortOpen()) {
            return;
        }
        showLoading("Lettura MAC dispositivo...");
        CompletableFuture.supplyAsync(() -> sendCommandWithLog("GET_MAC"))
                .thenAccept(response -> Platform.runLater(() -> {
                    if (response != null) {
                        if (response.startsWith("MAC|")) {
                            String mac = response.substring(4).trim();
                            safeSetText(deviceMacLabel, mac);
                            showNotification("✅ MAC rilevato", mac, "success");
                        } else if (response.contains("DEVICE_MAC=")) {
                            // Estrai MAC da risposta multi-riga
                            int idx = response.indexOf("DEVICE_MAC=");
                            // 11 is the length of DEVICE_MAC=, so the substring starts at the
                            // value, and trim removes any trailing line ending.
                            String mac = response.substring(idx + 11).trim();
                            // Verifica se è un MAC valido
                            if (mac.matches("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")) {
                                safeSetText(deviceMacLabel, mac);
                                showNotification("✅ MAC (da LICENSE_STATUS)", mac, "success");
                            }
                        } else {
                            showNotification("❌ Errore", "Risposta inattesa: " + response, "error");
                        }
                    } else {
                        showNotification("❌ Timeout", "Nessuna risposta dal dispositivo", "error");
                    }
                    // Ora controlla lo stato della licenza
                    onCheckLicenseStatus();
                }));
    }

    /**
     * Sends LICENSE_STATUS and hands the raw reply, including null, to parseLicenseStatus on the
     * FX thread.
     */
    @FXML
    private void onCheckLicenseStatus() {
        if (!ensurePortOpen()) {
            return;
        }

        showLoading("Verifica licenza in corso...");

        CompletableFuture.supplyAsync(() -> sendCommandWithLog("LICENSE_STATUS"))
                .thenAccept(response -> {
                    Platform.runLater(() -> {
                        hideLoading();
                        parseLicenseStatus(response);
                    });
                });
    }

    /**
     * The code is trimmed and upper-cased before the regex check, so lower-case hex is accepted.
     * The pattern is eight digits, two digits, twelve hex and eight hex, joined by hyphens. Only
     * the format is checked here: the device decides whether the code is accepted, and
     * parseLicenseActivation reads its verdict.
     */
    @FXML
    private void onActivateLicense() {
        if (!ensurePortOpen()) {
            return;
        }

        String licenseCode = safeGetText(licenseCodeField).trim().toUpperCase();
        // Validazione regex: YYYYMMDD-DD-MAC12-SIGN
        if (!licenseCode.matches("^[0-9]{8}-[0-9]{2}-[0-9A-F]{12}-[0-9A-F]{8}$")) {
            showNotification("❌ Formato non valido",
                    "Usa: YYYYMMDD-DD-MAC12-SIGN (35 caratteri)\nEs: 20260316-12-A4CF12345678-3F8A2B1C", "error");
            return;
        }

        // Conferma all'utente (la validazione vera avviene sul dispositivo)
        showConfirmationDialog(
                "⚠️ Attivazione Licenza",
                "Stai per attivare la licenza:\n\n" + licenseCode + "\n\nConfermi?",
                () -> {
                    showLoading("Attivazione licenza in corso...");
                    // licenseCode is captured when Activate is pressed, so edits to the field
                    // while the dialog is open do not change what is sent.
                    String cmd = "LICENSE_ACTIVATE=" + licenseCode;
                    CompletableFuture.supplyAsync(() -> sendCommandWithLog(cmd))
                            .thenAccept(response -> {
                                Platform.runLater(() -> {
                                    hideLoading();
                                    parseLicenseActivation(response, licenseCode);
                                });
                            });
                }
        );
    }

    @FXML
    private void onCopyMac() {
        // A missing label or null text becomes empty. The placeholder Non disponibile, written by
        // setupLicenseSection, is treated the same as empty, so only a MAC actually read reaches
        // the clipboard.
        String mac = (deviceMacLabel != null && deviceMacLabel.getText() != null)
                ? deviceMacLabel.getText().trim() : "";

        if (!mac.isEmpty() && !mac.equals("Non disponibile")) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(mac);
            clipboard.setContent(content);
            showNotification("📋 Copiato", "MAC copiato: " + mac, "success");
        } else {
            showNotification("⚠️ Attenzione", "MAC non ancora rilevato", "warning");
        }
    }

    /**
     * Sends DELETE_LICENSE after confirmation. Any reply containing OK counts as success, and the
     * labels are reset locally without asking the device for its new status.
     */
    @FXML
    private void onResetLicense() {
        if (!ensurePortOpen()) {
            return;
        }

        showConfirmationDialog(
                "🗑️ Elimina Licenza",
                "Questa azione rimuoverà la licenza attuale.\nIl dispositivo tornerà in modalità AP.\nConfermi?",
                () -> {
                    showLoading("Eliminazione licenza...");
                    CompletableFuture.supplyAsync(() -> sendCommandWithLog("DELETE_LICENSE"))
                            .thenAccept(response -> {
                                Platform.runLater(() -> {
                                    hideLoading();
                                    if (response != null && response.contains("OK")) {
                                        showNotification("✅ Licenza rimossa", "Riavvia il dispositivo per applicare", "success");
                                        safeSetText(licenseStatusLabel, "Non attiva");
                                        licenseStatusLabel.setStyle("-fx-text-fill: #6c757d;");
                                        safeSetText(licenseExpiryLabel, "-");
                                    } else {
                                        showNotification("❌ Errore", "Eliminazione fallita", "error");
                                    }
                                });
                            });
                }
        );
    }

    /**
     * The checks run in a fixed order: empty or null, then the STATUS|INACTIVE prefix, then
     * PREMIUM anywhere in the text, then the STATUS|ACTIVE prefix, and otherwise a read error.
     * Because PREMIUM is tested first, a premium reply that also starts with STATUS|ACTIVE shows
     * no expiry date. STATUS|INACTIVE does not start with STATUS|ACTIVE, so the two prefixes never
     * both match.
     */
    private void parseLicenseStatus(String response) {

        if (response == null || response.isEmpty()) {
            safeSetText(licenseStatusLabel, "Errore comunicazione");
            licenseStatusLabel.setStyle("-fx-text-fill: #dc3545;");
            return;
        }
        if (response.startsWith("STATUS|INACTIVE")) {
            safeSetText(licenseStatusLabel, "⚪ Non attiva");
            licenseStatusLabel.setStyle("-fx-text-fill: #6c757d; -fx-font-weight: bold;");
            safeSetText(licenseExpiryLabel, "-");
            return;
        }
        if (response.contains("PREMIUM")) {
            safeSetText(licenseStatusLabel, "🌟 PREMIUM");
            licenseStatusLabel.setStyle("-fx-text-fill: #198754; -fx-font-weight: bold;");
            safeSetText(licenseExpiryLabel, "Nessuna scadenza");
            return;
        }
        if (response.startsWith("STATUS|ACTIVE")) {

            // Fields are matched by key prefix, not by position.
            // STATUS|ACTIVE|MAC=<mac>|EXPIRY=<seconds> yields both values. A missing key leaves
            // its string empty, and timestampToReadable then returns that empty string unchanged.
            String[] parts = response.split("\\|");
            String mac = "";
            String expiry = "";

            for (String part : parts) {
                if (part.startsWith("MAC=")) {
                    mac = part.substring(4);
                } else if (part.startsWith("EXPIRY=")) {
                    expiry = part.substring(7);
                }

            }
            String readableDate = timestampToReadable(expiry);
            safeSetText(licenseStatusLabel, "✅ Attiva");
            licenseStatusLabel.setStyle("-fx-text-fill: #198754; -fx-font-weight: bold;");
            safeSetText(licenseExpiryLabel, readableDate);

            // The MAC from the license reply fills the label only while it is empty or still shows
            // the placeholder, so a MAC already read through GET_MAC is kept.
            if (!mac.isEmpty() && deviceMacLabel != null) {
                String currentMac = deviceMacLabel.getText();

                if (currentMac == null || currentMac.isEmpty() || currentMac.equals("Non disponibile")) {
                    safeSetText(deviceMacLabel, mac);
                }
            }

            // The warning colour replaces the style of the expiry label only. isExpiringSoon
            // returns false for an empty or non-numeric expiry, so no warning appears then.
            if (isExpiringSoon(expiry)) {
                licenseExpiryLabel.setStyle("-fx-text-fill: #ffc107; -fx-font-weight: bold;");
                showNotification("⚠️ Scadenza imminente", "La licenza scade il " + readableDate, "warning");
            }
        } else {
            safeSetText(licenseStatusLabel, "❌ Errore lettura");
            licenseStatusLabel.setStyle("-fx-text-fill: #dc3545;");
        }
    }

    /**
     * Matches the device reply against fixed phrases in this order: the success prefix OK|Licenza
     * attivata, then MAC mismatch text, then invalid-code or format text, then expiry text. The
     * first match wins, so a reply containing both non valido and scaduta is reported as an
     * invalid code.
     */
    private void parseLicenseActivation(String response, String submittedCode) {

        if (response == null) {
            showNotification("❌ Errore", "Nessuna risposta dal dispositivo", "error");
            return;
        }
        if (response.startsWith("OK|Licenza attivata")) {
            // Estrai data scadenza dalla risposta se presente
            String expiry = "-";
            if (response.contains("EXPIRY|")) {
                String[] parts = response.split("\\|");
                for (String part : parts) {
                    if (part.startsWith("EXPIRY|")) {
                        expiry = timestampToReadable(part.substring(7));
                        break;
                    }
                }
            }
            safeSetText(licenseStatusLabel, "✅ Attiva");
            licenseStatusLabel.setStyle("-fx-text-fill: #198754; -fx-font-weight: bold;");
            safeSetText(licenseExpiryLabel, expiry);
            showNotification("✅ Successo!", "Licenza attivata con successo\nScadenza: " + expiry, "success");
            // The code field is cleared only on success; on every error branch the typed code
            // stays in place so it can be corrected.
            if (licenseCodeField != null) {
                licenseCodeField.clear();
            }
        } else if (response.contains("MAC mismatch") || response.contains("non corrisponde")) {
            showNotification("❌ MAC non valido",
                    "Il MAC nella licenza non corrisponde a questo dispositivo\n"
                    + "Verifica di usare il codice prodotto corretto",
                    "error");
        } else if (response.contains("non valido") || response.contains("formato")) {
            showNotification("❌ Codice non valido",
                    "Verifica il formato: YYYYMMDD-DD-MAC12-SIGN",
                    "error");
        } else if (response.contains("scaduta")) {
            showNotification("❌ Licenza scaduta",
                    "Questa licenza è già scaduta alla data corrente\n"
                    + "Richiedi una nuova licenza",
                    "error");
        } else {
            // The fallback shows the second pipe field when there is one, so ERR|bad signature|X
            // shows bad signature. A reply with no pipe is shown whole.
            String errorMsg = response.contains("|") ? response.split("\\|")[1] : response;
            showNotification("❌ Attivazione fallita", errorMsg, "error");
        }
    }

    /**
     * Converts a decimal epoch-seconds string to dd/MM/yyyy HH:mm in Europe/Rome time, so the
     * result does not depend on the PC time zone. Zero becomes Non impostata. Anything that fails
     * to parse, including an empty string, is returned as given, because the catch returns the
     * input.
     */
    private String timestampToReadable(String timestampStr) {
        try {
            long timestamp = Long.parseLong(timestampStr.trim());

            // Se è 0
            if (timestamp == 0) {
                return "Non impostata";
            }

            // Converti da epoch seconds a ZonedDateTime (fuso orario Italiano)
            Instant instant = Instant.ofEpochSecond(timestamp);
            ZonedDateTime zdt = instant.atZone(ZoneId.of("Europe/Rome"));

            // Formatta in italiano: dd/MM/yyyy HH:mm
            return zdt.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        } catch (Exception e) {
            // Se non è un numero, restituisci il valore originale
            return timestampStr;
        }
    }

    /**
     * Whole days left are computed with integer division, which truncates toward zero. 7.5 days
     * ahead is 648000 s, giving 7 and true, while 8 days gives false. An expiry one hour past is
     * -3600 s, giving 0 and still true; more than a day past gives a negative count and false.
     * Non-numeric input returns false.
     */
    private boolean isExpiringSoon(String timestamp) {
        try {
            long expiry = Long.parseLong(timestamp.trim());
            long now = System.currentTimeMillis() / 1000; // epoch seconds
            long daysUntilExpiry = (expiry - now) / 86400; // secondi in giorni
            return daysUntilExpiry <= 7 && daysUntilExpiry >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends GET_WIFI; only a reply starting with WIFI_CONFIG| is parsed. sendCommand stops reading
     * as soon as that marker arrives, instead of waiting the full four seconds.
     */
    @FXML
    private void onLoadConfig() {
        if (!ensurePortOpen()) {
            return;
        }

        showLoading("Caricamento configurazione...");
        CompletableFuture.supplyAsync(() -> sendCommandWithLog("GET_WIFI"))
                .thenAccept(response -> {
                    Platform.runLater(() -> {
                        hideLoading();
                        if (response != null && response.startsWith("WIFI_CONFIG|")) {
                            parseConfig(response);
                            showNotification("✅ Configurazione caricata", "Dati recuperati dall'EIA BOX", "success");
                        } else {
                            showNotification("❌ Errore", "Impossibile caricare la configurazione", "error");
                        }
                    });
                });
    }

    /**
     * Shows an inline confirm panel at the top of notificationArea instead of a modal window. The
     * caller returns at once, and onConfirm runs later on the FX thread, only when Confirm is
     * clicked. Cancel, Confirm and a 15-second PauseTransition each remove the panel; the contains
     * check makes the timed removal do nothing after a click. Calls are not merged, so two quick
     * clicks stack two panels, each able to run its own action.
     */
    private void showConfirmationDialog(String title, String message, Runnable onConfirm) {
        Platform.runLater(() -> {
            VBox confirmPanel = new VBox(10);
            confirmPanel.setStyle(
                    "-fx-background-color: #fff3cd; "
                    + "-fx-padding: 15px; "
                    + "-fx-border-radius: 10px; "
                    + "-fx-border-color: #ffc107; "
                    + "-fx-border-width: 2px;"
            );

            Label titleLabel = new Label("• " + title);
            titleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #856404;");

            Label msgLabel = new Label(message);
            msgLabel.setStyle("-fx-text-fill: #856404; -fx-wrap-text: true;");
            msgLabel.setMaxWidth(350);

            HBox buttons = new HBox(10);
            Button confirmBtn = new Button("✅ Conferma");
            confirmBtn.setStyle("-fx-background-color: #28a745; -fx-text-fill: white; -fx-font-weight: bold;");
            // onConfirm runs before the panel is removed. The callbacks in this file only queue
            // work on the FX thread or a worker, so the panel disappears right after the click.
            confirmBtn.setOnAction(e -> {
                onConfirm.run();
                notificationArea.getChildren().remove(confirmPanel);
            });

            Button cancelBtn = new Button("❌ Annulla");
            cancelBtn.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white; -fx-font-weight: bold;");
            cancelBtn.setOnAction(e -> notificationArea.getChildren().remove(confirmPanel));

            buttons.getChildren().addAll(confirmBtn, cancelBtn);
            confirmPanel.getChildren().addAll(titleLabel, msgLabel, buttons);
            notificationArea.getChildren().add(0, confirmPanel);

            // Auto-rimuovi dopo 15 secondi se non confermato
            PauseTransition autoClose = new PauseTransition(Duration.seconds(15));
            autoClose.setOnFinished(e -> {
                if (notificationArea.getChildren().contains(confirmPanel)) {
                    notificationArea.getChildren().remove(confirmPanel);
                }
            });
            autoClose.play();
        });
    }

    /**
     * Can be called from any thread. Formatting happens on the caller, and only the TextArea
     * update is posted with Platform.runLater. Nothing is logged when the checkbox exists and is
     * unchecked; with no checkbox in the view, logging stays on.
     */
    private void logSerial(String direction, String message) {
        if (enableLogCheck != null && !enableLogCheck.isSelected()) {
            return;
        }

        String timestamp = LocalTime.now().format(
                DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
        );
        String prefix = direction.equals("TX") ? "📤 ➜ " : "📥 ◀ ";
        // Pulisci caratteri di controllo per evitare problemi di visualizzazione
        String cleanMessage = message.replaceAll("[\r\n\t]", " ").replaceAll(" +", " ").trim();
        // Tronca messaggi troppo lunghi per non bloccare il log
        if (cleanMessage.length() > 300) {
            // Cuts the text to 297 characters plus three dots, so an entry body is at most 300
            // characters. A 450-character reply keeps its first 297.
            cleanMessage = cleanMessage.substring(0, 297) + "...";
        }
        // Produces lines such as [HH:mm:ss.SSS] followed by the arrow prefix. TX selects the send
        // arrow, and any other direction gets the receive arrow.
        String logEntry = String.format("[%s] %s%s", timestamp, prefix, cleanMessage);

        Platform.runLater(() -> {
            if (logArea != null) {
                logArea.appendText(logEntry + "\n");
                // Mantieni solo ultime X linee per evitare freeze UI
                String[] lines = logArea.getText().split("\n");
                // The text is split again after every append. Over the limit it is rewritten with
                // only the last MAX_LOG_LINES lines plus a final newline, so after each update the
                // area holds at most that many entries.
                if (lines.length > MAX_LOG_LINES) {
                    String truncated = String.join("\n",
                            Arrays.copyOfRange(lines, lines.length - MAX_LOG_LINES, lines.length)
                    );
                    logArea.setText(truncated + "\n");
                }
                // Double.MAX_VALUE scrolls to the end, keeping the newest entry in view.
                logArea.setScrollTop(Double.MAX_VALUE);
            }
        });
    }

    private String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#x27;");
    }

    /**
     * Every device command in this file goes through here, always from a CompletableFuture worker,
     * because sendCommand blocks. The TX entry is logged before sending so it appears ahead of the
     * reply. A null or empty reply is logged as a placeholder but returned unchanged, so callers
     * still see null.
     */
    private String sendCommandWithLog(String cmd) {
        // Logga la richiesta
        logSerial("TX", cmd);

        // Invia il comando
        String response = sendCommand(cmd);

        // Logga la risposta
        if (response != null && !response.isEmpty()) {
            logSerial("RX", response);
        } else {
            logSerial("RX", "[NESSUNA RISPOSTA]");
        }

        return response;
    }

    @FXML
    private void onClearLog() {
        if (logArea != null) {
            logArea.clear();
            showNotification("🧹 Log pulito", "Cronologia comunicazione seriale cancellata", "success");
        }
    }

    /**
     * Which password control is shown. It starts false, matching the hidden field that
     * initPasswordFields places first.
     */
    private boolean passwordVisible = false;
    @FXML
    private Button getNetworkInfoBtn;

    /**
     * Both overlay helpers post to the FX thread, so they work from any thread. runLater keeps
     * posting order, so a show queued before a hide is applied first.
     */
    private void showLoading(String message) {
        Platform.runLater(() -> {
            if (loadingMessage != null) {
                loadingMessage.setText(message);
            }

            if (loadingOverlay != null) {
                loadingOverlay.setVisible(true);
            }
        });
    }

    private void hideLoading() {
        Platform.runLater(() -> {
            if (loadingOverlay != null) {
                loadingOverlay.setVisible(false);
            }
        });
    }

    /**
     * Only swaps the control in passwordContainer. The listeners from initPasswordFields have
     * already copied each edit into the other field, so the text carries over without any copying
     * here.
     */
    @FXML
    private void onTogglePassword() {
        passwordVisible = !passwordVisible;

        passwordContainer.getChildren().clear();

        if (passwordVisible) {
            passwordContainer.getChildren().add(visiblePassField);
            togglePassBtn.setText("🙈");
            togglePassBtn.setStyle(
                    "-fx-background-color: #c8e6c9; "
                    + "-fx-border-color: #81c784; "
                    + "-fx-border-width: 1px; "
                    + "-fx-border-radius: 0 8px 8px 0; "
                    + "-fx-min-width: 40px;"
            );
        } else {
            passwordContainer.getChildren().add(hiddenPassField);
            togglePassBtn.setText("👁️");
            togglePassBtn.setStyle(
                    "-fx-background-color: #e0e0e6; "
                    + "-fx-border-color: #d0d0d0; "
                    + "-fx-border-width: 1px; "
                    + "-fx-border-radius: 0 8px 8px 0; "
                    + "-fx-min-width: 40px;"
            );
        }
        // Focus sul campo attivo
        (passwordVisible ? visiblePassField : hiddenPassField).requestFocus();
    }

    /**
     * Runs once after FXML injection. updateConnectionState queues its changes with
     * Platform.runLater, so they apply after this method returns, by which time
     * setupLicenseSection has attached its listener to connectBtn. initPasswordFields uses
     * passwordContainer without a null test, so the view has to provide it.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        if (loadingOverlay != null) {
            System.out.println("ciccio");
            loadingOverlay.setVisible(false);
        }
        // These defaults show until a config is loaded; parseConfig then overwrites the device
        // name. The UDP port field is made read-only.
        safeSetText(deviceNameField, "joy");
        safeSetText(udpPortField, "8888");
        if (udpPortField != null) {
            udpPortField.setEditable(false);
        }

        // Disabilita campi IP all'avvio
        setIpFieldsDisabled(true);

        // Listener per abilitare/disabilitare campi IP
        if (useStaticIpCheck != null) {
            // IP, gateway and subnet are editable only while static IP is checked. A change made
            // by parseConfig through setSelected fires this listener too.
            useStaticIpCheck.selectedProperty().addListener((obs, old, newVal) -> {
                setIpFieldsDisabled(!newVal);
            });
        }

        // Popola ComboBox porte seriali
        if (portBox != null) {
            refreshPorts();
        }

        // Stato iniziale: disconnesso
        updateConnectionState(false);

        if (logArea != null) {
            logArea.getStyleClass().add("log-area");
        }

        if (deviceNameField != null && deviceUrlLabel != null) {
            // Keeps the label as <name>.local, or a placeholder for a blank name. The listener is
            // added after the default name is set, so it reacts only to later changes, including
            // names written by parseConfig.
            deviceNameField.textProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null && !newVal.trim().isEmpty()) {
                    deviceUrlLabel.setText(newVal.trim() + ".local");
                } else {
                    deviceUrlLabel.setText("nome-dispositivo.local");
                }
            });
        }

        initPasswordFields();
        
        setupLicenseSection();
        
        setupRTCClock();
        if (rtcStatusLabel != null) {
            rtcStatusLabel.setText("⚪ Non letto");
            rtcStatusLabel.setStyle("-fx-text-fill: #666;");
        }
    }

    private void setLicenseControlsDisabled(boolean disabled) {
        if (licenseCodeField != null) {
            licenseCodeField.setDisable(disabled);
        }
        if (activateLicenseBtn != null) {
            activateLicenseBtn.setDisable(disabled);
        }
        if (checkLicenseBtn != null) {
            checkLicenseBtn.setDisable(disabled);
        }
        if (copyMacBtn != null) {
            copyMacBtn.setDisable(disabled);
        }
    }

    private void showLicenseLoading(String message) {
        Platform.runLater(() -> {
            if (licenseStatusLabel != null) {
                licenseStatusLabel.setText("⏳ " + message);
                licenseStatusLabel.setStyle("-fx-text-fill: #0d6efd;");
            }
            if (activateLicenseBtn != null) {
                activateLicenseBtn.setDisable(true);
            }
        });
    }

    private void hideLicenseLoading() {
        Platform.runLater(() -> {
            if (activateLicenseBtn != null) {
                activateLicenseBtn.setDisable(false);
            }
        });
    }

    private void resetLicenseUI() {
        Platform.runLater(() -> {
            safeSetText(deviceMacLabel, "Non disponibile");
            safeSetText(licenseStatusLabel, "⚪ Non attiva");
            licenseStatusLabel.setStyle("-fx-text-fill: #6c757d; -fx-font-weight: bold;");
            safeSetText(licenseExpiryLabel, "-");
            if (licenseCodeField != null) {
                licenseCodeField.clear();
            }
        });
    }

    /**
     * Starts the license area in the disconnected state. The listener follows connectBtn's disable
     * flag and copies it onto the three license buttons. updateConnectionState also sets those
     * buttons directly with the same values, so both routes agree.
     */
    private void setupLicenseSection() {
        // Inizializza stato
        safeSetText(deviceMacLabel, "Non disponibile");
        safeSetText(licenseStatusLabel, "⚪ Non attiva");
        licenseStatusLabel.setStyle("-fx-text-fill: #6c757d; -fx-font-weight: bold;");
        safeSetText(licenseExpiryLabel, "-");

        // Disabilita controlli licenza finché non siamo connessi
        if (activateLicenseBtn != null) {
            activateLicenseBtn.setDisable(true);
        }
        if (checkLicenseBtn != null) {
            checkLicenseBtn.setDisable(true);
        }
        if (copyMacBtn != null) {
            copyMacBtn.setDisable(true);
        }

        // Abilita i controlli licenza quando connesso
        if (connectBtn != null) {
            connectBtn.disableProperty().addListener(
                    (obs, wasDisabled, isNowDisabled) -> {
                        // connectBtn is disabled while connected; updateConnectionState reads the MAC.
                        boolean connected = isNowDisabled;

                        if (activateLicenseBtn != null) {
                            activateLicenseBtn.setDisable(!connected);
                        }
                        if (checkLicenseBtn != null) {
                            checkLicenseBtn.setDisable(!connected);
                        }
                        if (copyMacBtn != null) {
                            copyMacBtn.setDisable(!connected);
                        }
                    });
        }
    }

    /**
     * Reads whichever control is on screen. The listeners keep both controls equal, so either one
     * would give the same text after any edit.
     */
    private String getPassword() {
        return passwordVisible ? visiblePassField.getText() : hiddenPassField.getText();
    }

    /**
     * Builds the two password controls in code and places the hidden one first. Each listener
     * copies only while its own field is the one shown, which stops an echo: a keystroke in the
     * hidden field sets the visible field, whose listener then sees passwordVisible false and
     * copies nothing back.
     */
    private void initPasswordFields() {
        // Crea i due componenti
        hiddenPassField = new PasswordField();
        hiddenPassField.setPromptText("Password rete WiFi");
        hiddenPassField.setStyle(
                "-fx-background-color: #fcfcfc; "
                + "-fx-border-color: #d0d0d0; "
                + "-fx-border-radius: 8px; "
                + "-fx-padding: 10px 14px;"
        );
        hiddenPassField.setPrefHeight(30);

        visiblePassField = new TextField();
        visiblePassField.setPromptText("Password rete WiFi");
        visiblePassField.setStyle(
                "-fx-background-color: #fcfcfc; "
                + "-fx-border-color: #d0d0d0; "
                + "-fx-border-radius: 8px; "
                + "-fx-padding: 10px 14px;"
        );
        visiblePassField.setPrefHeight(30);

        // Aggiungi il campo nascosto inizialmente
        passwordContainer.getChildren().add(hiddenPassField);

        // Sincronizza l'input tra i due campi
        hiddenPassField.textProperty().addListener((obs, old, newVal) -> {
            if (!passwordVisible) {
                visiblePassField.setText(newVal);
            }
        });
        visiblePassField.textProperty().addListener((obs, old, newVal) -> {
            if (passwordVisible) {
                hiddenPassField.setText(newVal);
            }
        });
    }

    /**
     * Builds the same <name>.local string as the label listener, from the trimmed name. A blank or
     * missing name gives a warning instead.
     */
    @FXML
    private void onCopyDeviceUrl() {
        if (deviceNameField != null && deviceNameField.getText() != null
                && !deviceNameField.getText().trim().isEmpty()) {

            String url = deviceNameField.getText().trim() + ".local";

            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(url);
            clipboard.setContent(content);

            showNotification("📋 Copiato", "URL copiato negli appunti: " + url, "success");
        } else {
            showNotification("⚠️ Attenzione", "Inserisci prima un nome dispositivo valido", "warning");
        }
    }

    /**
     * Binds the table columns to the WiFiNetwork ssid and rssi properties and installs a row
     * factory. Each row sets its background from getQualityColor with 15 appended whenever it
     * receives a non-null item. A double-click on a filled row copies the SSID into ssidField and
     * closes the panel. The panel starts hidden and unmanaged, so it takes no layout space. If any
     * of the three table controls is missing, nothing is set up.
     */
    public void setupScanPanel() {
        if (networksTable == null || ssidColumn == null || rssiColumn == null) {
            System.out.println("⚠️ Scan panel components missing in FXML - skipping setup");
            return;
        }
        ssidColumn.setCellValueFactory(cell -> cell.getValue().ssidProperty());
        rssiColumn.setCellValueFactory(cell -> cell.getValue().rssiProperty());

        // Personalizza rendering righe (colora per segnale)
        networksTable.setRowFactory(tv -> {
            TableRow<WiFiNetwork> row = new TableRow<>();
            row.itemProperty().addListener((obs, prev, curr) -> {
                if (curr != null) {
                    // Applica colore di sfondo leggero in base alla qualità del segnale
                    row.setStyle("-fx-background-color: " + curr.getQualityColor() + "15;");
                }
            });
            // Doppio click per selezionare rete
            row.setOnMouseClicked(event -> {
                // A click count of 2 picks out a double-click, and isEmpty excludes the blank rows
                // below the last network.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    WiFiNetwork network = row.getItem();
                    if (ssidField != null) {
                        ssidField.setText(network.getSsid());
                    }
                    onCloseScanPanel();
                    showNotification("✅ Rete selezionata", "SSID: " + network.getSsid(), "success");
                }
            });

            return row;
        });

        // Il pannello parte nascosto
        if (scanPanel != null) {
            scanPanel.setVisible(false);
            scanPanel.setManaged(false);
        }
    }

    /**
     * Slides the panel right by its own width over 300 ms, and only then hides and unmanages it,
     * so the animation plays before layout reclaims the space.
     */
    @FXML
    private void onCloseScanPanel() {
        if (scanPanel == null) {
            return;
        }
        TranslateTransition slide = new TranslateTransition(Duration.millis(300), scanPanel);
        slide.setToX(scanPanel.getWidth()); // Scorri verso fuori
        slide.setOnFinished(e -> {
            scanPanel.setVisible(false);
            scanPanel.setManaged(false);
        });
        slide.play();
    }

    /**
     * While connected, the list is left alone, because refreshPorts clears the items and selects
     * the first port.
     */
    @FXML
    private void onRefreshPorts() {
        if (portBox != null && !isConnected()) {
            refreshPorts();
        } else if (isConnected()) {
            showNotification("ℹ️ Info", "Disconnetti prima di aggiornare le porte", "warning");
        }
    }

    /**
     * Uses the combo selection, or else the first port the system reports. connectToPort blocks
     * for at least three seconds, so it runs in runAsync, and serialPort is assigned on the FX
     * thread only after the port is open. onLoadConfig and the MAC read queued by
     * updateConnectionState both go through the synchronized sendCommand, so their exchanges do
     * not interleave.
     */
    @FXML
    private void onConnect() {
        if (isConnected()) {
            return;
        }
        String selectedPort = (portBox != null && portBox.getValue() != null)
                ? portBox.getValue()
                : getFirstAvailablePort();

        if (selectedPort == null || selectedPort.isEmpty()) {
            showNotification("❌ Errore", "Nessuna porta seriale disponibile", "error");
            return;
        }

        // Mostra loading
        showLoading("Connessione alla porta " + selectedPort + "...");

        CompletableFuture.runAsync(() -> {
            SerialPort port = connectToPort(selectedPort);

            Platform.runLater(() -> {
                hideLoading();

                if (port != null && port.isOpen()) {
                    serialPort = port;
                    updateConnectionState(true);
                    showNotification("✅ Connesso", "Porta " + selectedPort + " aperta con successo", "success");
                    onLoadConfig(); // Auto-load configurazione
                } else {
                    showNotification("❌ Errore", "Impossibile aprire " + selectedPort, "error");
                }
            });
        });
    }

    /**
     * closePort runs on a worker, and serialPort is cleared afterwards on the FX thread. In
     * between, isConnected already returns false because it also checks isOpen.
     */
    @FXML
    private void onDisconnect() {
        if (!isConnected()) {
            return;
        }
        showLoading("Disconnessione in corso...");
        CompletableFuture.runAsync(() -> {
            if (serialPort != null && serialPort.isOpen()) {
                serialPort.closePort();
            }
            Platform.runLater(() -> {
                hideLoading();
                serialPort = null;
                updateConnectionState(false);
                showNotification("🔌 Disconnesso", "Connessione seriale terminata", "success");
            });
        });
    }

    /**
     * Builds one pipe-separated SET_WIFI line from the form. With static IP off, beep on, SSID
     * Home, password pw and name joy, it is
     * SET_WIFI|ssid=Home|pass=pw|device_name=joy|use_static=0|enable_beep=1. ip, gateway and
     * subnet are added before enable_beep only when static IP is on. Values go in as typed, and
     * any reply containing OK is taken as success.
     */
    @FXML
    private void onSaveConfig() {
        if (!ensurePortOpen()) {
            return;
        }

        showLoading("Salvataggio configurazione...");

        StringBuilder cmd = new StringBuilder("SET_WIFI|");
        cmd.append("ssid=").append(safeGetText(ssidField)).append("|");
        cmd.append("pass=").append(getPassword()).append("|");
        cmd.append("device_name=").append(safeGetText(deviceNameField)).append("|");
        cmd.append("use_static=").append((useStaticIpCheck != null && useStaticIpCheck.isSelected()) ? "1" : "0").append("|");

        if (useStaticIpCheck != null && useStaticIpCheck.isSelected()) {
            cmd.append("ip=").append(safeGetText(ipField)).append("|");
            cmd.append("gateway=").append(safeGetText(gatewayField)).append("|");
            cmd.append("subnet=").append(safeGetText(subnetField)).append("|");
        }

        cmd.append("enable_beep=").append((enableBeepCheck != null && enableBeepCheck.isSelected()) ? "1" : "0");

        CompletableFuture.supplyAsync(() -> sendCommandWithLog(cmd.toString()))
                .thenAccept(response -> Platform.runLater(() -> {
            hideLoading();
            if (response != null && response.contains("OK")) {
                showNotification("✅ Successo", "Configurazione salvata! L'EIA BOX si riavvierà.", "success");
            } else {
                showNotification("❌ Errore", "Salvataggio fallito: " + (response != null ? response : "nessuna risposta"), "error");
            }
        }));
    }

    /**
     * Checks the port, then the panel controls, before anything is shown. The panel slides in, the
     * table is cleared and the scan button is disabled, and sendCommand gives SCAN_WIFI a
     * seven-second read limit. Only a reply starting with SCAN_DONE| is parsed; anything else,
     * null included, is reported as no networks.
     */
    @FXML
    private void onScanWiFi() {
        if (!ensurePortOpen()) {
            return;
        }

        // Se i componenti non esistono, avvisa l'utente
        if (scanPanel == null || networksTable == null || scanStatus == null || scanBtn == null) {
            showNotification("⚠️ Funzionalità non disponibile", "Aggiorna l'FXML con il pannello scan", "warning");
            return;
        }

        showLoading("Scansione reti WiFi in corso...");

        // Mostra il pannello laterale
        Platform.runLater(() -> {
            scanPanel.setVisible(true);
            scanPanel.setManaged(true);
            // Starts one panel width to the right, so the slide to zero moves the panel in from
            // that side.
            scanPanel.setTranslateX(scanPanel.getWidth()); // Reset posizione
            TranslateTransition slide = new TranslateTransition(Duration.millis(300), scanPanel);
            slide.setToX(0); // Scorri verso dentro
            slide.play();

            networksTable.getItems().clear();
            safeSetText(scanStatus, "Scansione in corso...");
            if (scanBtn != null) {
                scanBtn.setDisable(true);
                scanBtn.setText("Scansione...");
            }
        });

        // sendCommand already turns its own errors into null. This catch covers exceptions raised
        // outside it, and both paths restore the scan button text and state.
        CompletableFuture.runAsync(() -> {
            try {
                String result = sendCommandWithLog("SCAN_WIFI");

                Platform.runLater(() -> {
                    hideLoading();
                    if (scanBtn != null) {
                        scanBtn.setDisable(false);
                        scanBtn.setText("🔍 Scansiona");
                    }
                    if (result != null && result.startsWith("SCAN_DONE|")) {
                        parseScanResults(result);
                        if (scanStatus != null) {
                            // Counts the rows parseScanResults kept, after empty and hidden SSIDs
                            // were dropped.
                            scanStatus.setText("Trovate " + networksTable.getItems().size() + " reti");
                        }
                    } else {
                        if (scanStatus != null) {
                            scanStatus.setText("❌ Nessuna rete trovata");
                        }
                        showNotification("⚠️ Scansione", "Nessuna rete WiFi rilevata", "warning");
                    }
                });

            } catch (Exception e) {
                Platform.runLater(() -> {
                    hideLoading();
                    if (scanBtn != null) {
                        scanBtn.setDisable(false);
                        scanBtn.setText("🔍 Scansiona");
                    }
                    if (scanStatus != null) {
                        scanStatus.setText("❌ Errore durante la scansione");
                    }
                    showNotification("❌ Errore", "Impossibile scansionare: " + e.getMessage(), "error");
                });
            }
        });
    }

    /**
     * Asks first and only then shows the overlay. The port check happens inside sendResetCommand,
     * which hides that overlay again when there is no connection.
     */
    @FXML
    private void onResetAll() {
        showConfirmationDialog(
                "⚠️ Reset Completo",
                "Questa azione cancellerà:\n• Configurazione WiFi\n• Tutti i telecomandi\n• Tutte le destinazioni\nConfermi?",
                () -> {
                    showLoading("Esecuzione reset completo...");
                    sendResetCommand("RESET_ALL", "Reset completo eseguito con successo");
                }
        );
    }

    @FXML
    private void onResetRemotes() {
        // Same flow as onResetAll with RESET_REMOTES. No disconnect follows, because
        // sendResetCommand disconnects only for RESET_ALL or RESET.
        showConfirmationDialog(
                "🎮 Reset Telecomandi",
                "Eliminerai tutte le associazioni RF salvate.\nLa configurazione WiFi rimarrà intatta.\nConfermi?",
                () -> {
                    showLoading("Reset associazioni in corso...");
                    sendResetCommand("RESET_REMOTES", "Associazioni telecomandi eliminate");
                }
        );
    }

    @FXML
    private void onResetDestinations() {
        // Same flow as onResetRemotes, sending RESET_DESTINATIONS instead.
        showConfirmationDialog(
                "🌍 Reset Destinazioni",
                "Eliminerai tutte le destinazioni IP/Porta configurate.\nI telecomandi manterranno la modalità broadcast.\nConfermi?",
                () -> {
                    showLoading("Reset destinazioni in corso...");
                    sendResetCommand("RESET_DESTINATIONS", "Destinazioni eliminate");
                }
        );
    }

    // ===== METODO CONDIVISO PER I RESET =====
    private void sendResetCommand(String command, String successMessage) {
        // Shared by the three reset buttons. The port is checked here, after confirmation, so on
        // failure the overlay the caller already showed is hidden. A reply containing RESET_DONE,
        // Riavvio or OK counts as success. RESET_DONE is also one of the markers that ends
        // sendCommand's read early.
        if (!ensurePortOpen()) {
            hideLoading();
            return;
        }

        CompletableFuture.runAsync(() -> {
            String response = sendCommandWithLog(command);

            Platform.runLater(() -> {
                hideLoading();

                boolean success = response != null &&
                        (response.contains("RESET_DONE") || response.contains("Riavvio") || response.contains("OK"));

                if (success) {
                    showNotification("✅ Successo", successMessage, "success");
                    // Per RESET_ALL, disconnetti dopo successo
                    if (command.equals("RESET_ALL") || command.equals("RESET")) {
                        // After a successful full reset, waits two seconds and then closes the
                        // port through onDisconnect, which also disables the controls.
                        PauseTransition pause = new PauseTransition(Duration.seconds(2));
                        pause.setOnFinished(e -> onDisconnect());
                        pause.play();
                    }
                } else {
                    showNotification("❌ Errore",
                            "Operazione fallita: " + (response != null ? response : "nessuna risposta"),
                            "error");
                }
            });
        });
    }

    /**
     * Uses the same order in which refreshPorts lists the ports. Returns null when the system
     * reports no ports, which onConnect turns into an error.
     */
    private String getFirstAvailablePort() {
        SerialPort[] ports = SerialPort.getCommPorts();
        return ports.length > 0 ? ports[0].getSystemPortName() : null;
    }

    /**
     * Finds the port by system name and opens it at 115200 baud, with a semi-blocking read timeout
     * of 2000 ms. After opening, it raises DTR and RTS, waits three seconds, then drains whatever
     * arrived, so the first command's reply is not mixed with earlier output. Returns null when no
     * port has that name or openPort fails. Interrupts during the waits are ignored.
     */
    private SerialPort connectToPort(String portName) {
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort port : ports) {
            if (port.getSystemPortName().equals(portName)) {
                port.setBaudRate(115200);
                port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 2000, 0);

                if (port.openPort()) {
                    // Reset ESP32 con DTR/RTS
                    port.setDTR();
                    port.setRTS();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {
                    }

                    // Drena buffer residuo
                    byte[] junk = new byte[1024];
                    // Reads up to 1024 bytes per pass with a 10 ms pause, and loops until nothing
                    // is available, so output that keeps arriving extends the wait.
                    while (port.bytesAvailable() > 0) {
                        port.readBytes(junk, Math.min(1024, port.bytesAvailable()));
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    return port;
                }
            }
        }
        return null;
    }

    /**
     * Unlike most actions, it shows no loading overlay. Only a reply starting with NETWORK_INFO|
     * is parsed.
     */
    @FXML
    private void onGetNetworkInfo() {
        if (!ensurePortOpen()) {
            return;
        }
        CompletableFuture.runAsync(() -> {
            String response = sendCommandWithLog("GET_NETWORK_INFO");
            Platform.runLater(() -> {
                if (response != null && response.startsWith("NETWORK_INFO|")) {
                    parseNetworkInfo(response);
                    showNotification("✅ Rete", "Informazioni di rete recuperate", "success");
                } else {
                    showNotification("❌ Errore", "Impossibile ottenere info di rete", "error");
                }
            });
        });
    }

    /**
     * Splits each field at the first =, so a value may itself contain =. Known keys become one
     * labelled line each, in the order the device sends them; unknown keys and fields without =
     * are skipped. A reply with no known key still shows the notification, with an empty body.
     */
    private void parseNetworkInfo(String response) {
        // Esempio: NETWORK_INFO|ip=192.168.1.50|gateway=192.168.1.1|...
        String[] parts = response.substring("NETWORK_INFO|".length()).split("\\|");
        StringBuilder info = new StringBuilder();
        for (String part : parts) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2) {
                switch (kv[0]) {
                    case "ip" ->
                        info.append("IP Locale: ").append(kv[1]).append("\n");
                    case "gateway" ->
                        info.append("Gateway: ").append(kv[1]).append("\n");
                    case "subnet" ->
                        info.append("Subnet: ").append(kv[1]).append("\n");
                    case "broadcast" ->
                        info.append("Broadcast: ").append(kv[1]).append("\n");
                    case "rssi" ->
                        info.append("Segnale WiFi: ").append(kv[1]).append(" dBm\n");
                    case "latency_ms" -> {
                        // A latency of timeout is printed without the ms unit; any other value is
                        // shown as received, followed by ms.
                        if (!kv[1].equals("timeout")) {
                            info.append("Latenza: ").append(kv[1]).append(" ms\n");
                        } else {
                            info.append("Latenza: timeout\n");
                        }
                    }
                    case "ping_target" ->
                        info.append("Ping verso: ").append(kv[1]).append("\n");
                    case "device_name" ->
                        info.append("Nome dispositivo: ").append(kv[1]).append("\n");
                }
            }
        }
        // Mostra in una notifica
        showNotification("📶 Info Rete", info.toString(), "info");
    }

    /**
     * Blocking request and reply over the serial line. It sends cmd plus a newline and returns one
     * line of the reply. It returns null when not connected, when nothing arrives before the
     * timeout, or on any exception. Each call sleeps at least 300 ms, so keep it off the FX
     * application thread. Calls run one at a time, so none drains the reply of another.
     */
    private synchronized String sendCommand(String cmd) {
        // Checked again here because the caller's check ran on the FX thread, and the port may
        // have been closed before this worker got the lock.
        if (!isConnected()) {
            return null;
        }

        try {
            // 1. Svuota buffer residuo (con limite di tempo)
            byte[] junk = new byte[512];
            long drainStart = System.currentTimeMillis();
            // Drains stale input for at most 500 ms, in reads of up to 512 bytes with 5 ms pauses,
            // so bytes left from an earlier exchange are not taken as this reply.
            while (serialPort.bytesAvailable() > 0 && System.currentTimeMillis() - drainStart < 500) {
                serialPort.readBytes(junk, Math.min(512, serialPort.bytesAvailable()));
                Thread.sleep(5);
            }

            // 2. Invia comando
            byte[] data = (cmd + "\n").getBytes();
            // getBytes uses the platform default charset; the newline ends the command line.
            serialPort.writeBytes(data, data.length);

            // 3. Lettura con timeout
            int timeoutMs = cmd.equals("SCAN_WIFI") ? 7000 : 4000;
            // SCAN_WIFI may take up to 7000 ms and other commands up to 4000 ms, measured from
            // after this 300 ms pause. Adding the drain, a SCAN_WIFI call can take close to 7.8 s
            // in the worst case.
            Thread.sleep(300); // Piccolo delay prima di iniziare a leggere

            StringBuilder response = new StringBuilder();
            long start = System.currentTimeMillis();

            // Polls every 50 ms and appends whatever is available. Only WIFI_CONFIG|, SCAN_DONE|,
            // OK| and RESET_DONE end the loop early. Replies such as RTC|, MAC| or STATUS| are
            // collected until the full timeout runs out unless they contain one of those markers,
            // so a GET_RTC answered after 100 ms still returns after about four seconds.
            while (System.currentTimeMillis() - start < timeoutMs) {
                if (serialPort.bytesAvailable() <= 0) {
                    Thread.sleep(50);
                    continue;
                }

                // Leggi tutto quello che c'è, max 256 byte
                byte[] buf = new byte[256];
                int n = serialPort.readBytes(buf, Math.min(256, serialPort.bytesAvailable()));
                if (n <= 0) {
                    continue;
                }

                // new String decodes with the platform default charset.
                String chunk = new String(buf, 0, n);
                response.append(chunk);

                // Stop anticipato: se abbiamo una risposta riconosciuta
                if (response.toString().contains("WIFI_CONFIG|")
                        || response.toString().contains("SCAN_DONE|")
                        || response.toString().contains("OK|")
                        || response.toString().contains("RESET_DONE")) {
                    break;
                }
            }

            // 4. Pulizia e estrazione riga valida
            String fullResponse = response.toString().trim();
            // An empty buffer after the timeout gives null, which callers report as a timeout or
            // as no reply.
            if (fullResponse.isEmpty()) {
                return null;
            }

            // Walks the lines from last to first and returns the first one that is not blank and
            // does not start with a boot or [SERIAL] prefix. trim also removes the carriage return
            // that splitting on newline leaves behind. For example, [SERIAL] received followed by
            // OK|saved returns OK|saved.
            String[] lines = fullResponse.split("\n");
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i].trim();
                if (line.isEmpty() || line.startsWith("ESP-ROM:")
                        || line.startsWith("Build:") || line.startsWith("rst:")
                        || line.startsWith("[SERIAL]")) {
                    continue;
                }

                return line;
            }

            // Reached only when every line was skipped; the whole trimmed text is returned then.
            return fullResponse;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each field splits at the first =, so a password containing = stays whole. use_static changes
     * the checkbox, whose listener then enables or disables the IP fields. pass is written into
     * both password controls directly, so they match whichever one is shown. Unknown keys and
     * fields without = are ignored, and keys absent from the reply leave their controls unchanged.
     */
    private void parseConfig(String response) {
        // Esempio: WIFI_CONFIG|ssid=MyWiFi|pass=secret|device_name=eia-box|...
        String[] parts = response.substring("WIFI_CONFIG|".length()).split("\\|");
        for (String part : parts) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2) {
                switch (kv[0]) {
                    case "ssid" ->
                        safeSetText(ssidField, kv[1]);
                    case "pass" -> {
                        hiddenPassField.setText(kv[1]);
                        visiblePassField.setText(kv[1]);
                    }
                    case "device_name" ->
                        safeSetText(deviceNameField, kv[1]);
                    case "use_static" -> {
                        if (useStaticIpCheck != null) {
                            useStaticIpCheck.setSelected("1".equals(kv[1]));
                        }
                    }
                    case "ip" ->
                        safeSetText(ipField, kv[1]);
                    case "gateway" ->
                        safeSetText(gatewayField, kv[1]);
                    case "subnet" ->
                        safeSetText(subnetField, kv[1]);
                    case "enable_beep" -> {
                        if (enableBeepCheck != null) {
                            enableBeepCheck.setSelected("1".equals(kv[1]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Each field after SCAN_DONE| is <URL-encoded SSID>=<RSSI>, and the first = ends the name;
     * count= and blank fields are skipped. URLDecoder turns %XX escapes and + into the real
     * characters, so A+B%21 becomes A B!. Empty names and the literal <hidden> are dropped. A name
     * that fails to decode is logged and skipped while the rest continue.
     */
    private void parseScanResults(String response) {
        if (networksTable == null) {
            return; // Sicurezza extra
        }

        // Cleared again here, so the table holds only this scan's results.
        networksTable.getItems().clear();

        // The prefix is stripped only when present; a reply without it is parsed whole.
        String raw = response.startsWith("SCAN_DONE|") ? response.substring("SCAN_DONE|".length()) : response;
        String[] parts = raw.split("\\|");

        for (String part : parts) {
            if (part.trim().isEmpty() || part.startsWith("count=")) {
                continue;
            }
            String[] kv = part.split("=", 2);
            if (kv.length == 2) {
                try {
                    String ssid = URLDecoder.decode(kv[0], "UTF-8");
                    String rssi = kv[1].trim();
                    if (!ssid.isEmpty() && !ssid.equals("<hidden>")) {
                        networksTable.getItems().add(new WiFiNetwork(ssid, rssi));
                    }
                } catch (Exception e) {
                    System.err.println("Errore decodifica SSID: " + kv[0]);
                }
            }
        }

        // Ordina per qualità segnale (più forte prima)
        networksTable.getItems().sort((a, b) -> {
            // Sorts strongest first: an RSSI of -40 comes before -70 because Integer.compare is
            // called with b before a. The text dBm is stripped before parsing. If either value
            // fails to parse, the pair compares as equal.
            try {
                int rssiA = Integer.parseInt(a.getRssi().replace(" dBm", ""));
                int rssiB = Integer.parseInt(b.getRssi().replace(" dBm", ""));
                return Integer.compare(rssiB, rssiA);
            } catch (Exception e) {
                return 0;
            }
        });

        // This notification comes in addition to the status label that onScanWiFi sets.
        showNotification("✅ Scansione completata",
                "Trovate " + networksTable.getItems().size() + " reti", "success");
    }

    private boolean isConnected() {
        return serialPort != null && serialPort.isOpen();
    }

    /**
     * Shows the warning itself, so callers only need to return on false. It is called on the FX
     * thread.
     */
    private boolean ensurePortOpen() {
        if (!isConnected()) {
            showNotification("⚠️ Attenzione", "Connetti prima alla porta seriale", "warning");
            return false;
        }
        return true;
    }

    /**
     * Only blocks editing; the values already in the fields stay and are still sent when static IP
     * is on.
     */
    private void setIpFieldsDisabled(boolean disabled) {
        if (ipField != null) {
            ipField.setDisable(disabled);
        }
        if (gatewayField != null) {
            gatewayField.setDisable(disabled);
        }
        if (subnetField != null) {
            subnetField.setDisable(disabled);
        }
    }

    /**
     * Applies the whole enabled/disabled set on the FX thread, so it can be called from initialize
     * or from a callback. connectBtn and portBox are disabled while connected, and the other
     * controls while disconnected. Changing connectBtn also fires the listener from
     * setupLicenseSection. On connect it queues a further task that reads the MAC, which then
     * checks the license. On disconnect the IP fields are disabled, while the static IP checkbox
     * keeps its tick.
     */
    private void updateConnectionState(boolean connected) {
        Platform.runLater(() -> {
            if (connectBtn != null) {
                connectBtn.setDisable(connected);
            }
            if (disconnectBtn != null) {
                disconnectBtn.setDisable(!connected);
            }
            if (loadBtn != null) {
                loadBtn.setDisable(!connected);
            }
            if (saveBtn != null) {
                saveBtn.setDisable(!connected);
            }

            if (scanBtn != null) {
                scanBtn.setDisable(!connected);
            }
            if (portBox != null) {
                portBox.setDisable(connected);
            }
            if (useStaticIpCheck != null) {
                useStaticIpCheck.setDisable(!connected);
            }

            if (activateLicenseBtn != null) {
                activateLicenseBtn.setDisable(!connected);
            }
            if (checkLicenseBtn != null) {
                checkLicenseBtn.setDisable(!connected);
            }
            if (copyMacBtn != null) {
                copyMacBtn.setDisable(!connected);
            }
            if (readRtcBtn != null) {
                readRtcBtn.setDisable(!connected);
            }
            if (setRtcFromPcBtn != null) {
                setRtcFromPcBtn.setDisable(!connected);
            }

            if (connected) {
                Platform.runLater(() -> {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    onGetDeviceMac();          // Verifica automatica se già attiva
                });
            }

            // Aggiorna stato campi IP
            if (!connected) {
                setIpFieldsDisabled(true);
            }
        });
    }

    /**
     * These helpers let callers use optional controls without their own null checks. The getter
     * below gives an empty string for a missing control or null text.
     */
    private void safeSetText(TextField field, String text) {
        if (field != null) {
            field.setText(text);
        }
    }

    private void safeSetText(Label label, String text) {
        if (label != null) {
            label.setText(text);
        }
    }

    private String safeGetText(TextField field) {
        return field != null && field.getText() != null ? field.getText() : "";
    }

    /**
     * Lists every port the system reports and selects the first, which onConnect then uses. With
     * no ports the list stays empty.
     */
    private void refreshPorts() {
        if (portBox == null) {
            return;
        }
        portBox.getItems().clear();
        for (SerialPort port : SerialPort.getCommPorts()) {
            portBox.getItems().add(port.getSystemPortName());
        }
        if (!portBox.getItems().isEmpty()) {
            portBox.setValue(portBox.getItems().get(0));
        }
    }

    /**
     * Posted to the FX thread, so it can be called from workers. The newest notification goes on
     * top at index 0. It fades in over 300 ms, stays four seconds, fades out over 500 ms and is
     * then removed. type selects the style class notification-<type>; this file uses success,
     * warning, error and info.
     */
    private void showNotification(String title, String message, String type) {
        Platform.runLater(() -> {
            if (notificationArea == null) {
                return;

            }

            Label notification = new Label("• " + title + ": " + message);
            notification.getStyleClass().add("notification-" + type);
            notification.setPadding(new Insets(8, 12, 8, 12));
            notification.setOpacity(0);

            notificationArea.getChildren().add(0, notification);

            // Animazione fade-in
            FadeTransition ft = new FadeTransition(Duration.millis(300), notification);
            ft.setToValue(1);
            ft.play();

            // Scale animation
            ScaleTransition st = new ScaleTransition(Duration.millis(300), notification);
            st.setToY(1);
            st.play();

            // Rimuovi dopo 4 secondi
            PauseTransition pause = new PauseTransition(Duration.seconds(4));
            pause.setOnFinished(e -> {
                FadeTransition fadeOut = new FadeTransition(Duration.millis(500), notification);
                fadeOut.setToValue(0);
                fadeOut.setOnFinished(ev -> notificationArea.getChildren().remove(notification));
                fadeOut.play();
            });
            pause.play();
        });
    }

}
