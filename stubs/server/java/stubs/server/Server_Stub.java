/*
 * Stand-in for the company server (stubs/server): a small HTTP server on 127.0.0.1, on a free port,
 * that answers the app's API from dati_server.json beside it. The JVM's http.proxyHost/http.proxyPort
 * point the app at it, so the URLs in the code stay as they are. It is also the sign-in stand-in:
 * username and licenza are taken as given. Lists are filtered by company_id_cliente, credit changes
 * are applied to its data in memory and the messages sent to __controllo_internet.php are recorded.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server_Stub {

    public final JSONObject dati;
    /** Messages received by __controllo_internet.php, as request targets. */
    public final List<String> messaggi = Collections.synchronizedList(new ArrayList<String>());
    private final ServerSocket serverSocket;

    public Server_Stub() throws IOException, JSONException {
        dati = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/dati_server.json")), StandardCharsets.UTF_8));
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try (Socket socket = serverSocket.accept()) {
                        rispondi(socket);
                    } catch (IOException e) {
                        // connection ended or server stopped
                    }
                }
            }
        }, "Server_Stub");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void rispondi(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String line = in.readLine();
        if (line == null) return;
        String target = line.split(" ")[1];
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not used
        }
        String status = "200 OK";
        String body;
        try {
            body = risposta(target);
            if (body == null) {
                status = "404 Not Found";
                body = "{}";
            }
        } catch (RuntimeException | JSONException e) {
            status = "500 Internal Server Error";
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    synchronized String risposta(String target) throws JSONException {
        int start = target.indexOf("://");
        if (start >= 0) {
            target = target.substring(target.indexOf('/', start + 3));
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> p = new HashMap<String, String>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        if (path.endsWith("/api/__controllo_internet.php")) {
            messaggi.add(target);
            return "OK";
        } else if (path.endsWith("/reikago/api/index.php")) {
            return new JSONObject().put("esito", new JSONArray().put(esito(p))).toString();
        } else if (path.endsWith("/api/index2.php")) {
            String api = String.valueOf(p.get("api"));
            String cliente = p.get("company_id_cliente");
            if (api.equals("check_flag_sezioni_app")) {
                return new JSONObject().put("flag_sezione_anagrafica", dati.getInt("flag_sezione_anagrafica"))
                        .put("flag_sezione_offline", dati.getInt("flag_sezione_offline")).toString();
            } else if (api.equals("check_api_clienti")) {
                return new JSONObject().put("clienti", dati.getJSONArray("clienti")).toString();
            } else if (api.equals("send_modelli_macchine")) {
                return new JSONObject().put("modelli_macchine", dati.getJSONArray("modelli_macchine")).toString();
            } else if (api.equals("check_api_moduli")) {
                return new JSONObject().put("moduli", delCliente("moduli", cliente)).toString();
            } else if (api.equals("check_api_ddt")) {
                return new JSONObject().put("ddt", delCliente("ddt", cliente)).toString();
            } else if (api.equals("check_api_fatture")) {
                return new JSONObject().put("fatture", delCliente("fatture", cliente)).toString();
            }
        }
        return null;
    }

    private JSONArray delCliente(String lista, String cliente) throws JSONException {
        JSONArray all = dati.getJSONArray(lista);
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("company_id_cliente").equals(cliente)) out.put(all.getJSONObject(i));
        }
        return out;
    }

    public JSONObject modulo(String telefono) throws JSONException {
        JSONArray moduli = dati.getJSONArray("moduli");
        for (int i = 0; i < moduli.length(); i++) {
            if (moduli.getJSONObject(i).getString("telefono").equals(telefono)) return moduli.getJSONObject(i);
        }
        return null;
    }

    // ADD_BAT_MAG / ADD_BAT add to the credit, MOD_BAT_MAG / MOD_BS set it (MOD_BS also the understock);
    // the magazzino commands act on the group's stock
    private JSONObject esito(Map<String, String> p) throws JSONException {
        String api = p.get("api");
        String comando = String.valueOf(p.get("comando"));
        String telefono = p.get("telefono");
        JSONObject modulo = modulo(telefono);
        boolean magazzino = "magazzino_module".equals(api) && (comando.equals("ADD_BAT_MAG") || comando.equals("MOD_BAT_MAG"));
        boolean singolo = "comandi_module".equals(api) && (comando.equals("ADD_BAT") || comando.equals("MOD_BS"));
        if (modulo == null || !(magazzino || singolo)) {
            return new JSONObject().put("status", "error").put("message", "Richiesta non valida per il modulo " + telefono);
        }
        if (magazzino) {
            // the stock of a group is its macchina_gruppo "1" module, else the module itself
            JSONArray moduli = delCliente("moduli", modulo.getString("company_id_cliente"));
            for (int i = 0; i < moduli.length(); i++) {
                if (moduli.getJSONObject(i).getString("macchina_gruppo").equals("1")) modulo = moduli.getJSONObject(i);
            }
            telefono = modulo.getString("telefono");
        }
        int battute = Integer.parseInt(p.get("battute"));
        if (comando.startsWith("ADD")) battute += Integer.parseInt(modulo.getString("battute"));
        modulo.put("battute", String.valueOf(battute));
        if (comando.equals("MOD_BS")) modulo.put("battute_sottoscorta", p.get("battute_sottoscorta"));
        return new JSONObject().put("status", "success").put("message", "Erogazioni modulo " + telefono + ": " + battute);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return value;
        }
    }
}
