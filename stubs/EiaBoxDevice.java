// Stand-in for the EIA BOX (an ESP32 device), not the device itself: a plain program that answers
// the serial protocol that HomeController speaks, one reply line for each command line read on its
// standard input, from state kept in memory. stubs/eia-box puts it behind a pseudo-terminal.
// It has no radio: the networks in range come from the file named by EIA_NETWORKS, one network a
// line as "<rssi> <ssid>". Its MAC is EIA_MAC. Its licence is never active: it refuses every code.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Main passes each trimmed, non-empty input line to answer and prints one reply line for it.
 * Answer checks the prefixed commands SET_WIFI, LICENSE_ACTIVATE and SET_RTC before the
 * exact-match switch. The wifi map keeps insertion order, so GET_WIFI lists the keys in
 * resetWifi's order, followed by any new keys that SET_WIFI adds. GET_RTC adds the monotonic time
 * elapsed since SET_RTC to the date that was set. DELETE_LICENSE, RESET_REMOTES and
 * RESET_DESTINATIONS reply OK without changing any state. Latency is always reported as timeout.
 * GET_NETWORK_INFO rereads the networks file and succeeds only when the stored SSID is listed
 * there, taking the RSSI from the last matching line.
 */
public class EiaBoxDevice {

    private static final DateTimeFormatter RTC_IN =
            DateTimeFormatter.ofPattern("uuuuMMdd,HHmmss").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter RTC_OUT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    private final Path networksFile;
    private final String mac;
    private final Map<String, String> wifi = new LinkedHashMap<>();
    private LocalDateTime rtcSetTo;
    private long rtcSetAtNanos;

    EiaBoxDevice(Path networksFile, String mac) {
        this.networksFile = networksFile;
        this.mac = mac;
        resetWifi();
    }

    public static void main(String[] args) throws Exception {
        EiaBoxDevice device = new EiaBoxDevice(Path.of(System.getenv("EIA_NETWORKS")), System.getenv("EIA_MAC"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                out.print(device.answer(line) + "\n");
            }
        }
    }

    private void resetWifi() {
        wifi.clear();
        wifi.put("ssid", "");
        wifi.put("pass", "");
        wifi.put("device_name", "eia-box");
        wifi.put("use_static", "0");
        wifi.put("ip", "");
        wifi.put("gateway", "");
        wifi.put("subnet", "");
        wifi.put("enable_beep", "1");
    }

    String answer(String cmd) throws Exception {
        if (cmd.startsWith("SET_WIFI|")) {
            for (String part : cmd.substring("SET_WIFI|".length()).split("\\|")) {
                String[] kv = part.split("=", 2);
                if (kv.length == 2) {
                    wifi.put(kv[0], kv[1]);
                }
            }
            return "OK|Configurazione salvata";
        }
        if (cmd.startsWith("LICENSE_ACTIVATE=")) {
            String[] code = cmd.substring("LICENSE_ACTIVATE=".length()).split("-");
            if (code.length == 4 && code[2].length() == 12 && !code[2].equalsIgnoreCase(mac.replace(":", ""))) {
                return "ERR|MAC mismatch";
            }
            return "ERR|Codice non valido";
        }
        if (cmd.startsWith("SET_RTC=")) {
            try {
                rtcSetTo = LocalDateTime.parse(cmd.substring("SET_RTC=".length()), RTC_IN);
            } catch (Exception e) {
                return "ERR|Formato data non valido";
            }
            rtcSetAtNanos = System.nanoTime();
            return "OK|RTC configurato. Nuova data: " + rtcSetTo.format(RTC_OUT);
        }
        switch (cmd) {
            case "GET_WIFI": {
                StringBuilder reply = new StringBuilder("WIFI_CONFIG");
                wifi.forEach((key, value) -> reply.append('|').append(key).append('=').append(value));
                return reply.toString();
            }
            case "SCAN_WIFI": {
                List<String[]> networks = networks();
                StringBuilder reply = new StringBuilder("SCAN_DONE|count=" + networks.size());
                for (String[] network : networks) {
                    reply.append('|').append(URLEncoder.encode(network[1], StandardCharsets.UTF_8))
                            .append('=').append(network[0]);
                }
                return reply.toString();
            }
            case "GET_MAC":
                return "MAC|" + mac;
            case "LICENSE_STATUS":
                return "STATUS|INACTIVE|MAC=" + mac;
            case "DELETE_LICENSE":
                return "OK|Licenza eliminata";
            case "GET_RTC":
                if (rtcSetTo == null) {
                    return "RTC|NOT_INITIALIZED";
                }
                return "RTC|OK|" + rtcSetTo.plus(Duration.ofNanos(System.nanoTime() - rtcSetAtNanos)).format(RTC_OUT);
            case "RESET_ALL":
                resetWifi();
                return "RESET_DONE";
            case "RESET_REMOTES":
            case "RESET_DESTINATIONS":
                return "RESET_DONE";
            case "GET_NETWORK_INFO":
                return networkInfo();
            default:
                return "ERR|Comando sconosciuto";
        }
    }

    /** Each line of the networks file is "<rssi> <ssid>"; the SSID is the rest of the line. */
    private List<String[]> networks() throws Exception {
        return Files.readAllLines(networksFile, StandardCharsets.UTF_8).stream()
                .map(String::strip)
                .filter(l -> !l.isEmpty() && !l.startsWith("#"))
                .map(l -> l.split("\\s+", 2))
                .filter(p -> p.length == 2)
                .toList();
    }

    private String networkInfo() throws Exception {
        String rssi = null;
        for (String[] network : networks()) {
            if (network[1].equals(wifi.get("ssid"))) {
                rssi = network[0];
            }
        }
        if (wifi.get("ssid").isEmpty() || rssi == null) {
            return "ERR|WiFi non connesso";
        }
        StringBuilder reply = new StringBuilder("NETWORK_INFO");
        if ("1".equals(wifi.get("use_static"))) {
            reply.append("|ip=").append(wifi.get("ip"))
                    .append("|gateway=").append(wifi.get("gateway"))
                    .append("|subnet=").append(wifi.get("subnet"))
                    .append("|ping_target=").append(wifi.get("gateway"));
            try {
                int broadcast = ipv4(wifi.get("ip")) | ~ipv4(wifi.get("subnet"));
                reply.append("|broadcast=").append(String.format("%d.%d.%d.%d",
                        broadcast >>> 24, broadcast >>> 16 & 255, broadcast >>> 8 & 255, broadcast & 255));
            } catch (IllegalArgumentException e) {
                // Indirizzo o subnet non validi: nessun broadcast
            }
        }
        reply.append("|rssi=").append(rssi).append("|latency_ms=timeout");
        return reply.append("|device_name=").append(wifi.get("device_name")).toString();
    }

    private static int ipv4(String text) {
        String[] octets = text.split("\\.");
        if (octets.length != 4) {
            throw new IllegalArgumentException(text);
        }
        int value = 0;
        for (String octet : octets) {
            int n = Integer.parseInt(octet);
            if (n < 0 || n > 255) {
                throw new IllegalArgumentException(text);
            }
            value = value << 8 | n;
        }
        return value;
    }
}
