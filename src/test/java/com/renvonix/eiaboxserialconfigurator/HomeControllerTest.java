/*
 * Drives the configurator window end to end against a separate device process that speaks its
 * serial protocol over a pseudo-terminal. Every read or change of a control goes through fx, which
 * runs it on the JavaFX application thread and waits for it. waitFor polls a condition there until
 * it holds or 30 seconds pass. Results the controller reports as notifications are read from the
 * notificationArea box and cleared once matched, so each wait sees only new ones. Later tests lean
 * on state left by earlier ones: the connection opened in order 2, the settings saved in order 4
 * and the MAC read at connect.
 */
package com.renvonix.eiaboxserialconfigurator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs each job of the window as a user does: App.start with the real home.fxml and
 * HomeController, against the EIA BOX stand-in of stubs/ on a port of its own. The tests share
 * one window and one device and run in order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HomeControllerTest {

    /**
     * Name of the pseudo-terminal under /dev that the device process creates, and also the value
     * put in the port box to connect to it.
     */
    private static final String PORT = "ttyEIAtest";
    /**
     * Passed to the device process as its MAC; the tests expect the window to show and copy
     * exactly this string.
     */
    private static final String MAC = "02:EA:B0:12:34:56";
    /** Buttons that are on only while connected. */
    private static final String[] DEVICE_BUTTONS =
            {"disconnectBtn", "loadBtn", "saveBtn", "scanBtn", "readRtcBtn", "activateLicenseBtn"};

    /**
     * The device process, started once for all tests and destroyed after the last one.
     */
    private Process device;
    /**
     * The one window every test acts on, built by App.start during setup.
     */
    private Stage stage;

    /**
     * Starts the device, waits for its port, then starts JavaFX and opens the window; PER_CLASS
     * lets this run once without being static.
     */
    @BeforeAll
    void startDeviceAndWindow() throws Exception {
        // The device gets the port path, the file it reads its networks from and the MAC; its
        // standard output is discarded.
        device = new ProcessBuilder("stubs/eia-box", "/dev/" + PORT, "stubs/networks.txt", MAC)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 times at 100 ms, about 10 seconds, for the port to appear; if it never
        // does, setup goes on and the connect in order 2 is what fails.
        for (int i = 0; i < 100 && !Files.exists(Path.of("/dev/" + PORT)); i++) {
            Thread.sleep(100);
        }
        // Platform.startup starts the JavaFX runtime and may be called only once per JVM; a second
        // call throws IllegalStateException.
        Platform.startup(() -> { });
        // A Stage must be created and shown on the JavaFX thread, so both steps run through fx.
        fx(() -> {
            stage = new Stage();
            new App().start(stage);
            return null;
        });
    }

    @AfterAll
    void stopDevice() {
        // Only the device process is stopped; the window and the JavaFX runtime end with the JVM.
        device.destroy();
    }

    @Test
    @Order(1)
    void startShowsTheWindowInItsFirstState() throws Exception {
        assertEquals("🔧 EIA BOX Configuratore (Seriale)", fx(stage::getTitle));
        assertEquals(1, fx(() -> stage.getIcons().size()));
        assertTrue(fx(() -> stage.getScene().getStylesheets().get(0)).endsWith("/style.css"));
        assertFalse(fx(() -> node("loadingOverlay").isVisible()));
        // The scan panel must be unmanaged as well as hidden, so it takes no room in the layout.
        assertFalse(fx(() -> node("scanPanel").isVisible() || node("scanPanel").isManaged()));
        assertEquals("Non disponibile", text("deviceMacLabel"));
        // The PC time is expected in the form dd/MM/yyyy HH:mm:ss, two digits for each field
        // except the four-digit year.
        assertTrue(text("pcTimeLabel").matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    @Order(2)
    void connectFillsTheFormAndReadsMacAndLicence() throws Exception {
        // Asking for network info before connecting must warn, and the empty log shows that no
        // command was written.
        press("getNetworkInfoBtn");
        waitForNotification("Connetti prima alla porta seriale");
        assertEquals("", text("logArea"));

        // The port is set directly rather than picked from the list.
        fx(() -> this.<ComboBox<String>>node("portBox").setValue(PORT));
        press("connectBtn");
        // The copy button turning on is the first sign that the connection is open.
        waitFor("il pulsante copia MAC attivo", () -> !node("copyMacBtn").isDisabled());
        // Before GET_MAC answers the MAC is not known yet.
        press("copyMacBtn");
        waitForNotification("MAC non ancora rilevato");

        // STATUS|INACTIVE in the log is the reply to LICENSE_STATUS, the sign that connecting has
        // reached the licence step; the overlay wait then makes sure loading is over before the
        // form is read.
        waitFor("lo stato della licenza letto", () -> text("logArea").contains("◀ STATUS|INACTIVE"));
        waitFor("il caricamento finito", () -> !node("loadingOverlay").isVisible());
        assertEquals("eia-box", text("deviceNameField"));
        assertEquals(MAC, text("deviceMacLabel"));
        assertEquals("⚪ Non attiva", text("licenseStatusLabel"));
        // Every device button must be on and connect off while connected; the id is passed as the
        // failure message.
        for (String id : DEVICE_BUTTONS) {
            assertFalse(fx(() -> node(id).isDisabled()), id);
        }
        assertTrue(fx(() -> node("connectBtn").isDisabled()));
    }

    @Test
    @Order(3)
    void portListHoldsTheDeviceAndRefreshWaitsForDisconnect() throws Exception {
        assertTrue(fx(() -> this.<ComboBox<String>>node("portBox").getItems().contains(PORT)));
        // While a port is open, refresh is refused with a warning instead of rebuilding the list.
        press("refreshPortsBtn");
        waitForNotification("Disconnetti prima di aggiornare le porte");
    }

    @Test
    @Order(4)
    void savedSettingsComeBackOnLoad() throws Exception {
        // Values chosen to cross the protocol: a non-ASCII SSID and a password holding '=', which
        // the device keeps whole because it splits each field only at its first '='.
        fx(() -> {
            this.<TextField>node("ssidField").setText("Caffè Centrale");
            passwordField().setText("segreta=1");
            this.<TextField>node("deviceNameField").setText("box1");
            this.<CheckBox>node("useStaticIpCheck").setSelected(true);
            this.<TextField>node("ipField").setText("192.168.1.50");
            this.<TextField>node("gatewayField").setText("192.168.1.1");
            this.<TextField>node("subnetField").setText("255.255.255.0");
            this.<CheckBox>node("enableBeepCheck").setSelected(false);
        });
        // The exchange runs in the background, so pressing returns before the device answers.
        assertTrue(fx(() -> {
            // fire runs the button handler on this thread before returning, so a handler that
            // waited here for the device would exceed the 200 ms (200_000_000 ns) allowed.
            long start = System.nanoTime();
            this.<Button>node("saveBtn").fire();
            return System.nanoTime() - start < 200_000_000L;
        }), "il salvataggio blocca la finestra");
        waitForNotification("Configurazione salvata!");

        // Clearing every field and flipping both check boxes first means the values seen after
        // loading can only have come from the device.
        fx(() -> {
            for (String id : new String[] {"ssidField", "deviceNameField", "ipField", "gatewayField", "subnetField"}) {
                this.<TextField>node(id).clear();
            }
            passwordField().clear();
            this.<CheckBox>node("useStaticIpCheck").setSelected(false);
            this.<CheckBox>node("enableBeepCheck").setSelected(true);
        });
        press("loadBtn");
        waitForNotification("Configurazione caricata");
        assertEquals("Caffè Centrale", text("ssidField"));
        assertEquals("segreta=1", fx(() -> passwordField().getText()));
        assertEquals("box1", text("deviceNameField"));
        assertEquals("192.168.1.50", text("ipField"));
        assertEquals("192.168.1.1", text("gatewayField"));
        assertEquals("255.255.255.0", text("subnetField"));
        // Loading static IP as on must also enable the IP field, not just tick the box.
        assertTrue(fx(() -> this.<CheckBox>node("useStaticIpCheck").isSelected() && !node("ipField").isDisabled()));
        assertFalse(fx(() -> this.<CheckBox>node("enableBeepCheck").isSelected()));
    }

    @Test
    @Order(5)
    void scanListsNetworksStrongestFirstAndDoubleClickPicksOne() throws Exception {
        press("scanBtn");
        waitForNotification("Scansione completata");
        TableView<WiFiNetwork> table = fx(() -> node("networksTable"));
        // Rows are expected from strongest to weakest RSSI. The join looks like five entries but
        // holds four, since one SSID is Ufficio=2|Piano, which the device URL-encodes so its '|'
        // and '=' do not split the reply.
        assertEquals("Casa Rossi -48 dBm|Caffè Centrale -63 dBm|Ufficio=2|Piano -71 dBm|Ospiti -85 dBm",
                fx(() -> table.getItems().stream().map(n -> n.getSsid() + " " + n.getRssi())
                        .collect(Collectors.joining("|"))));
        assertEquals("Trovate 4 reti", text("scanStatus"));
        assertEquals("🔍 Scansiona", fx(() -> this.<Button>node("scanBtn").getText()));

        // Row cells exist only once the table has laid them out, so the test waits for at least
        // four before looking them up.
        waitFor("le righe della tabella", () -> table.lookupAll(".table-row-cell").size() >= 4);
        fx(() -> {
            for (Node cell : table.lookupAll(".table-row-cell")) {
                TableRow<?> row = (TableRow<?>) cell;
                if (row.getItem() instanceof WiFiNetwork n && n.getSsid().equals("Caffè Centrale")) {
                    // A synthetic primary-button MOUSE_CLICKED with click count 2 is fired at the
                    // row of the wanted network, in place of a real double click.
                    Event.fireEvent(row, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                            false, false, false, false, true, false, false, true, false, false, null));
                }
            }
        });
        assertEquals("Caffè Centrale", text("ssidField"));
        // The panel must end both hidden and unmanaged, as at start.
        waitFor("il pannello chiuso", () -> !node("scanPanel").isVisible() && !node("scanPanel").isManaged());
    }

    @Test
    @Order(6)
    void formHelpersFollowTheFields() throws Exception {
        // The toggle swaps the first child of passwordContainer between a PasswordField and a
        // plain TextField. Because PasswordField extends TextField, both instanceof tests are
        // needed, and the text must carry over each way.
        press("togglePassBtn");
        assertTrue(fx(() -> passwordField() instanceof TextField && !(passwordField() instanceof PasswordField)));
        assertEquals("segreta=1", fx(() -> passwordField().getText()));
        press("togglePassBtn");
        assertTrue(fx(() -> passwordField() instanceof PasswordField));
        assertEquals("segreta=1", fx(() -> passwordField().getText()));

        fx(() -> this.<CheckBox>node("useStaticIpCheck").setSelected(false));
        assertTrue(fx(() -> node("ipField").isDisabled() && node("gatewayField").isDisabled() && node("subnetField").isDisabled()));
        fx(() -> this.<CheckBox>node("useStaticIpCheck").setSelected(true));
        assertFalse(fx(() -> node("ipField").isDisabled() || node("gatewayField").isDisabled() || node("subnetField").isDisabled()));

        // The URL label trims the name, so ' box1 ' gives box1.local. A blank name falls back to
        // nome-dispositivo.local, which copying refuses.
        fx(() -> this.<TextField>node("deviceNameField").setText(" box1 "));
        assertEquals("box1.local", text("deviceUrlLabel"));
        press("copyUrlBtn");
        assertEquals("box1.local", fx(() -> Clipboard.getSystemClipboard().getString()));
        fx(() -> this.<TextField>node("deviceNameField").setText(" "));
        assertEquals("nome-dispositivo.local", text("deviceUrlLabel"));
        press("copyUrlBtn");
        waitForNotification("Inserisci prima un nome dispositivo valido");
        // Puts the saved name back so the form matches the device again.
        fx(() -> this.<TextField>node("deviceNameField").setText("box1"));
    }

    @Test
    @Order(7)
    void copyMacPutsItOnTheClipboard() throws Exception {
        // The MAC was read at connect in order 2, so copying now succeeds where it warned before.
        press("copyMacBtn");
        assertEquals(MAC, fx(() -> Clipboard.getSystemClipboard().getString()));
    }

    @Test
    @Order(8)
    void licenceIsCheckedRefusedAndDeleted() throws Exception {
        // Blanking the label first makes the wait prove that the check wrote the status again.
        fx(() -> this.<Label>node("licenseStatusLabel").setText(""));
        press("checkLicenseBtn");
        waitFor("lo stato della licenza", () -> text("licenseStatusLabel").equals("⚪ Non attiva"));

        // Log line count before activating; an unchanged count afterwards shows that a code of the
        // wrong shape is rejected without anything being sent.
        int sent = text("logArea").split("\n").length;
        fx(() -> this.<TextField>node("licenseCodeField").setText("20260316-12-A4CF1234567"));
        press("activateLicenseBtn");
        waitForNotification("Formato non valido");
        assertEquals(sent, text("logArea").split("\n").length);

        // This code has four dash-separated parts and is sent upper-cased. Its third part is 12
        // characters but differs from the device MAC without colons, so the device answers ERR|MAC
        // mismatch.
        fx(() -> this.<TextField>node("licenseCodeField").setText("20260316-12-a4cf12345678-3f8a2b1c"));
        press("activateLicenseBtn");
        confirm();
        waitForNotification("MAC non valido");
        assertTrue(text("logArea").contains("➜ LICENSE_ACTIVATE=20260316-12-A4CF12345678-3F8A2B1C"));

        // Deleting asks for confirmation, and the device always answers OK.
        press("deleteLicenseBtn");
        confirm();
        waitForNotification("Licenza rimossa");
    }

    @Test
    @Order(9)
    void rtcIsSetFromThePcAndReadBack() throws Exception {
        // No time has been set on the device yet, so reading reports it as not configured.
        press("readRtcBtn");
        waitForNotification("RTC non configurato");

        // Today's date in the form the labels use, to match both the synced clock and the clock
        // read back.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        press("setRtcFromPcBtn");
        confirm();
        waitForNotification("RTC Sincronizzato");
        assertTrue(text("rtcStatusLabel").startsWith("✅ " + today + " "));

        press("readRtcBtn");
        waitForNotification("RTC Letto: " + today);
    }

    @Test
    @Order(10)
    void networkInfoListsWhatTheDeviceReports() throws Exception {
        press("getNetworkInfoBtn");
        String info = waitForNotification("Info Rete");
        for (String line : new String[] {"IP Locale: 192.168.1.50", "Gateway: 192.168.1.1", "Subnet: 255.255.255.0",
                "Broadcast: 192.168.1.255", "Segnale WiFi: -63 dBm", "Latenza: timeout", "Ping verso: 192.168.1.1",
                "Nome dispositivo: box1"}) {
            assertTrue(info.contains(line), line);
        }
    }

    @Test
    @Order(11)
    void serialLogFollowsItsCheckBoxAndClears() throws Exception {
        // With logging on, a load must append the GET_WIFI command and its WIFI_CONFIG reply.
        press("clearLogBtn");
        assertEquals("", text("logArea"));
        press("loadBtn");
        waitForNotification("Configurazione caricata");
        assertTrue(text("logArea").contains("➜ GET_WIFI") && text("logArea").contains("◀ WIFI_CONFIG|"));

        press("clearLogBtn");
        // With the check box off, the same load must leave the log empty; logging is turned back
        // on for the later tests.
        fx(() -> this.<CheckBox>node("enableLogCheck").setSelected(false));
        press("loadBtn");
        waitForNotification("Configurazione caricata");
        assertEquals("", text("logArea"));
        fx(() -> this.<CheckBox>node("enableLogCheck").setSelected(true));
    }

    @Test
    @Order(12)
    void resetsSucceedAndResetAllRestoresTheFirstSettings() throws Exception {
        press("resetRemotesBtn");
        confirm();
        waitForNotification("Associazioni telecomandi eliminate");
        press("resetDestBtn");
        confirm();
        waitForNotification("Destinazioni eliminate");

        // A full reset returns the device to its first Wi-Fi settings, and the window disconnects,
        // which the re-enabled connect button shows.
        press("resetAllBtn");
        confirm();
        waitForNotification("Reset completo eseguito con successo");
        waitFor("la disconnessione", () -> !node("connectBtn").isDisabled());

        // The log is cleared before reconnecting so that the STATUS wait matches only the new
        // connect.
        press("clearLogBtn");
        press("connectBtn");
        waitFor("lo stato della licenza letto", () -> text("logArea").contains("◀ STATUS|INACTIVE"));
        assertEquals("eia-box", text("deviceNameField"));
        assertEquals("", text("ssidField"));
        assertFalse(fx(() -> this.<CheckBox>node("useStaticIpCheck").isSelected()));
        assertTrue(fx(() -> this.<CheckBox>node("enableBeepCheck").isSelected()));
    }

    @Test
    @Order(13)
    void disconnectTurnsTheDeviceButtonsOff() throws Exception {
        // Waits for the reconnect of order 12 to finish loading before disconnecting.
        waitFor("il caricamento finito", () -> !node("loadingOverlay").isVisible());
        press("disconnectBtn");
        waitForNotification("Disconnesso");
        for (String id : DEVICE_BUTTONS) {
            assertTrue(fx(() -> node(id).isDisabled()), id);
        }
        // Nothing is sent to the closed port after disconnecting, so no warning follows.
        Thread.sleep(1500);
        // notifications() is passed as the message, so a failure shows what was on screen.
        assertFalse(notifications().contains("Connetti prima"), notifications());

        // A confirmed reset while disconnected warns and leaves the window usable.
        press("resetDestBtn");
        confirm();
        waitForNotification("Connetti prima alla porta seriale");
        // The overlay must be hidden after the refused reset, so the window is not left blocked.
        assertFalse(fx(() -> node("loadingOverlay").isVisible()));
    }

    // ===== Helpers =====

    private static <T> T fx(Callable<T> action) throws Exception {
        // Running directly when already on the JavaFX thread avoids waiting on a task that this
        // same thread would have to run.
        if (Platform.isFxApplicationThread()) {
            return action.call();
        }
        // Otherwise the action is queued with runLater and the caller blocks for up to 30 seconds.
        // A timeout throws TimeoutException, and an exception from the action comes back wrapped
        // in ExecutionException.
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * Lambdas whose body gives no value resolve to this overload; those that return one pick the
     * Callable form.
     */
    private static void fx(Runnable action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Polls condition on the JavaFX thread every 100 ms until it is true; after 30 seconds it
     * fails, naming what was awaited and including the current serial log.
     */
    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("Atteso: " + what + "\nLog:\n" + text("logArea"));
            }
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String id) {
        // Looks up by CSS id in the scene, so it must run on the JavaFX thread. A missing id gives
        // null, and a wrong type fails with ClassCastException where the result is used, not here.
        return (T) stage.getScene().lookup("#" + id);
    }

    private String text(String id) throws Exception {
        return fx(() -> {
            Node n = node(id);
            // Only Labels and text input controls are handled; any other node type throws
            // ClassCastException.
            return n instanceof Label l ? l.getText() : ((TextInputControl) n).getText();
        });
    }

    private TextField passwordField() {
        // Child 0 is whichever of the two password fields the toggle is showing.
        return (TextField) this.<HBox>node("passwordContainer").getChildren().get(0);
    }

    private void press(String id) throws Exception {
        // Only the handler itself has run when this returns; results of device exchanges must be
        // waited for separately.
        fx(() -> this.<Button>node(id).fire());
    }

    /** Texts of the notifications and confirmation panels now shown, newest first. */
    private String notifications() throws Exception {
        // Plain notifications are Labels; confirmation panels are panes whose first child is the
        // Label holding their text.
        return fx(() -> this.<VBox>node("notificationArea").getChildren().stream()
                .map(n -> n instanceof Label l ? l.getText() : ((Label) ((Pane) n).getChildren().get(0)).getText())
                .collect(Collectors.joining("\n")));
    }

    /** Waits for a notification holding text, then clears the area and returns what it held. */
    private String waitForNotification(String text) throws Exception {
        // The area is cleared after a match so that a later wait for the same text cannot match
        // this notification again.
        waitFor("la notifica «" + text + "»", () -> notifications().contains(text));
        return fx(() -> {
            String shown = notifications();
            this.<VBox>node("notificationArea").getChildren().clear();
            return shown;
        });
    }

    private void confirm() throws Exception {
        // A confirmation panel is recognised as a VBox child of the area, unlike the Labels of
        // plain notifications.
        waitFor("il pannello di conferma", () -> this.<VBox>node("notificationArea").getChildren().stream()
                .anyMatch(n -> n instanceof VBox));
        // Fires every button in the area whose text is ✅ Conferma.
        fx(() -> node("notificationArea").lookupAll(".button").stream()
                .filter(n -> ((Button) n).getText().equals("✅ Conferma"))
                .forEach(n -> ((Button) n).fire()));
    }
}
