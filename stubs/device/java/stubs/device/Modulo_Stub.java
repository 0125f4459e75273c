/*
 * Stand-in for the REIKA telemetry module (stubs/device): the far end of the app's Bluetooth SPP
 * link. It reads what the app writes, splits it into messages and answers each one from its own
 * state (signature, status, dispensing counters, slot parameters, lock, alarm, activation, position)
 * and takes a firmware upgrade page by page, checking the end frame's CRC-16 (poly 0x1021, init 0).
 * Replies to "*1+...#" commands come as "&phone=<phone>&comando=<cmd>&stringa=*2+<cmd>+...*".
 */
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Modulo_Stub {

    public String firma;
    public String telefono = "393331112222";
    public String firmware = "REIKA-SW2.0.09";
    public int attivo = 1;
    public int bloccato = 0;
    public int lavaggio = 5;
    public int sottoscorta = 10;
    public int erogazioni = 0;
    public int errori = 0;
    public int segnale = 20;
    public int prepagato = 1;
    public int hardware = 7;
    public int allarme = 0;
    public String longitudine = "9.19";
    public String latitudine = "45.4642";
    public final int[] contatori = new int[8];
    public final int[][] slot = new int[64][10];
    /** Page whose first data byte is altered on arrival, as a transfer fault; -1 for none. */
    public int pagina_corrotta = -1;
    public final ByteArrayOutputStream firmware_ricevuto = new ByteArrayOutputStream();
    /** Every message received, in order (firmware pages as their header). */
    public final List<String> ricevuti = Collections.synchronizedList(new ArrayList<String>());

    private static final int FRAME = 600;
    private final InputStream dallApp;
    private final OutputStream versoApp;
    private final Thread thread;
    private byte[] pending = new byte[0];

    public Modulo_Stub(String firma, InputStream dallApp, OutputStream versoApp) {
        this.firma = firma;
        this.dallApp = dallApp;
        this.versoApp = versoApp;
        for (int n = 0; n < slot.length; n++) {
            for (int i = 0; i < 10; i++) slot[n][i] = 10 * n + i;
        }
        thread = new Thread(new Runnable() {
            public void run() {
                ascolta();
            }
        }, "Modulo_Stub");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the link: the app's reader sees the end of the stream. */
    public void stop() {
        thread.interrupt();
        try {
            versoApp.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void ascolta() {
        byte[] buffer = new byte[1024];
        try {
            int n;
            while (!Thread.currentThread().isInterrupted() && (n = dallApp.read(buffer)) != -1) {
                byte[] joined = new byte[pending.length + n];
                System.arraycopy(pending, 0, joined, 0, pending.length);
                System.arraycopy(buffer, 0, joined, pending.length, n);
                pending = joined;
                int used;
                while ((used = messaggio(pending)) > 0) {
                    byte[] rest = new byte[pending.length - used];
                    System.arraycopy(pending, used, rest, 0, rest.length);
                    pending = rest;
                }
            }
        } catch (IOException e) {
            // link closed
        }
    }

    // Handles the first complete message of data; returns the bytes it took, 0 if incomplete
    private int messaggio(byte[] data) throws IOException {
        String s = new String(data, StandardCharsets.ISO_8859_1);
        int end;
        if (s.isEmpty()) {
            return 0;
        } else if (s.startsWith("REIKA_PAGE:")) {
            if (data.length < FRAME) return 0;
            end = s.indexOf(';');
            String[] h = s.substring(11, end).split(",");
            int pagina = Integer.parseInt(h[0]);
            int len = Integer.parseInt(h[1]);
            ricevuti.add(s.substring(0, end + 1));
            byte[] page = new byte[len];
            System.arraycopy(data, end + 1, page, 0, len);
            if (pagina == pagina_corrotta) page[0] ^= 0x5A;
            firmware_ricevuto.write(page);
            invia("REIKA_OK");
            return FRAME;
        } else if (s.startsWith("REIKA_END:")) {
            if ((end = s.indexOf(';')) < 0) return 0;
            ricevuti.add(s.substring(0, end + 1));
            String[] h = s.substring(10, end).split(",");
            byte[] ricevuto = firmware_ricevuto.toByteArray();
            boolean ok = Integer.parseInt(h[0]) == ricevuto.length && Integer.parseInt(h[1]) == crc16(ricevuto);
            invia(ok ? "REIKA_OK" : "REIKA_FAIL");
            return end + 1;
        } else if (s.startsWith("*1+")) {
            if ((end = s.indexOf('#')) < 0) return 0;
            comando(s.substring(3, end));
            return end + 1;
        }
        for (String fisso : new String[] {"SIMCOMSPPFORAPP", "FIRMWARE_UPGRADE"}) {
            if (s.startsWith(fisso)) {
                ricevuti.add(fisso);
                if (fisso.startsWith("SIM")) {
                    invia(firma);
                } else {
                    firmware_ricevuto.reset();
                    invia("REIKA_UPGRADE");
                }
                return fisso.length();
            } else if (fisso.startsWith(s)) {
                return 0;
            }
        }
        return 1; // not a message: skip one byte
    }

    private synchronized void comando(String testo) throws IOException {
        ricevuti.add("*1+" + testo + "#");
        String[] f = testo.split("\\+");
        String cmd = f[0];
        String payload = testo.length() > cmd.length() ? testo.substring(cmd.length() + 1) : "1";
        switch (Integer.parseInt(cmd)) {
            case 101:
                payload = firmware + "+" + attivo + "+" + bloccato + "+" + lavaggio + "+" + sottoscorta + "+"
                        + erogazioni + "+" + errori + "+" + segnale;
                break;
            case 30:
                payload = f[1];
                for (int v : contatori) payload += "+" + v;
                break;
            case 33:
                java.util.Arrays.fill(contatori, 0);
                break;
            case 804: {
                int n = Integer.parseInt(f[1]);
                if (f[2].equals("1")) {
                    for (int i = 0; i < 10; i++) slot[n][i] = Integer.parseInt(f[3 + i]);
                }
                payload = f[1];
                for (int v : slot[n]) payload += "+" + v;
                break;
            }
            case 37:
                payload = prepagato + "+" + hardware;
                break;
            case 41:
                payload = longitudine + "+" + latitudine;
                break;
            case 6:
                lavaggio = Integer.parseInt(f[1]);
                sottoscorta = Integer.parseInt(f[2]);
                break;
            case 4:
            case 5:
                bloccato = cmd.equals("004") ? 1 : 0;
                break;
            case 880:
            case 881:
                allarme = cmd.equals("881") ? 1 : 0;
                break;
            case 882:
                payload = String.valueOf(allarme);
                break;
            case 999:
                attivo = 0;
                break;
            case 121: case 122: case 131: case 132: case 821: case 822: case 831: case 832:
                // activation: prepaid when the code ends in 1
                attivo = 1;
                prepagato = cmd.endsWith("1") ? 1 : 2;
                telefono = f[1];
                break;
            default:
                break;
        }
        invia("&phone=" + telefono + "&comando=" + cmd + "&stringa=*2+" + cmd + "+" + payload + "*");
    }

    private void invia(String risposta) throws IOException {
        versoApp.write(risposta.getBytes(StandardCharsets.ISO_8859_1));
        versoApp.flush();
    }

    public static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
