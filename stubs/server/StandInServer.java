// Stand-in for the image server behind https://isee.ssec.valdezo.edu/api/... and
// https://realearth.ssec.valdezo.edu/api/..., for running and testing the app on this machine.
// Run from the repo root: java stubs/server/StandInServer.java <keystore.p12> <password> [products.tsv]
// It listens on 127.0.0.1:443 and answers both host names the same; stubs/with-server.sh starts it.
import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * Loads products from a tab-separated file into PRODUCTS, then answers every HTTPS request with
 * one handler on a pool of eight threads. handle chooses by path: hand-built JSON for the product
 * list or per-product times, a PNG frame or tile coloured from the id and time step, or a PNG
 * legend. Unknown paths, and images or legends that cannot be made, give 404. Runtime errors such
 * as a bad number give 400 with the exception text. Frame times come from the clock, so the newest
 * count interval multiples are the ones offered.
 */
public class StandInServer {
    // one line of products.tsv; step is the time interval in ms
    record Product(String id, String name, String[] cats, long step, int count, String range, String desc) {}

    static final Map<String, Product> PRODUCTS = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String tsv = args.length > 2 ? args[2] : "stubs/server/products.tsv";
        for (String line : Files.readAllLines(Path.of(tsv))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            PRODUCTS.put(f[0], new Product(f[0], f[1], f[2].split(","),
                    Long.parseLong(f[3]) * 60000, Integer.parseInt(f[4]), f[5], f[6]));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = args[1].toCharArray();
        try (InputStream in = new FileInputStream(args[0])) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("StandInServer: " + PRODUCTS.size() + " products on https://127.0.0.1:443");
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 404;
        byte[] body = "not found\n".getBytes();
        String type = "text/plain";
        try {
            ex.getRequestBody().readAllBytes();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            Object out = switch (path) {
                case "/api/products" -> products(q);
                case "/api/image" -> image(q);
                case "/api/legend" -> legend(PRODUCTS.get(q.get("products")));
                default -> null;
            };
            if (out instanceof String s) {
                status = 200;
                body = s.getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (out instanceof BufferedImage img) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                status = 200;
                body = png.toByteArray();
                type = "image/png";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = (e + "\n").getBytes();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
        System.out.println(new Date() + " " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI() + " -> " + status + " " + body.length + "B");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static SimpleDateFormat fmt(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    // the last count multiples of the interval at or before now, oldest first
    static List<Long> times(Product p) {
        long last = System.currentTimeMillis() / p.step * p.step;
        List<Long> t = new ArrayList<>();
        for (int i = p.count - 1; i >= 0; i--) t.add(last - i * p.step);
        return t;
    }

    static String str(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    // products=ID[,ID...] gives id, name and times; otherwise every product without times
    static String products(Map<String, String> q) {
        StringJoiner arr = new StringJoiner(",", "[", "]");
        String ids = q.get("products");
        if (ids == null) {
            for (Product p : PRODUCTS.values()) {
                StringJoiner cats = new StringJoiner(",", "[", "]");
                for (String c : p.cats) cats.add(str(c));
                arr.add("{\"id\":" + str(p.id) + ",\"name\":" + str(p.name) + ",\"description\":"
                        + str(p.desc) + ",\"categories\":" + cats + "}");
            }
        } else for (String id : ids.split(",")) {
            Product p = PRODUCTS.get(id);
            if (p == null) continue;
            StringJoiner times = new StringJoiner(",", "[", "]");
            SimpleDateFormat f = fmt("yyyyMMdd.HHmmss");
            for (long t : times(p)) times.add(str(f.format(new Date(t))));
            arr.add("{\"id\":" + str(p.id) + ",\"name\":" + str(p.name) + ",\"times\":" + times + "}");
        }
        return arr + "\n";
    }

    // products=ID_yyyyMMdd_HHmmss; a time one step older than the window is still served
    static BufferedImage image(Map<String, String> q) {
        String[] pt = q.getOrDefault("products", "").split("_", 2);
        Product p = PRODUCTS.get(pt[0]);
        if (p == null || pt.length < 2) return null;
        long t;
        try {
            t = fmt("yyyyMMdd_HHmmss").parse(pt[1]).getTime();
        } catch (java.text.ParseException e) {
            return null;
        }
        List<Long> times = times(p);
        if (t % p.step != 0 || t > times.get(times.size() - 1) || t < times.get(0) - p.step) return null;
        boolean tile = q.containsKey("x") && q.containsKey("y") && q.containsKey("z");
        int w = tile ? 256 : Math.min(4096, Integer.parseInt(q.getOrDefault("width", "256")));
        int h = tile ? 256 : Math.min(4096, Integer.parseInt(q.getOrDefault("height", "256")));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // hue from the id; hue and brightness shift with the time step so frames differ
        long k = t / p.step;
        g.setColor(Color.getHSBColor(hue(p) + k % 8 * 0.07f, 0.55f, 0.95f - k % 3 * 0.15f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, w - 1, h - 1);
        if ("labels".equals(q.get("lines"))) {
            for (int i = 32; i < Math.max(w, h); i += 64) {
                g.drawLine(i, 0, i, h);
                g.drawLine(0, i, w, i);
            }
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        g.drawString(p.id, 8, 20);
        g.drawString(fmt("yyyy-MM-dd HH:mm").format(new Date(t)) + " UTC", 8, 38);
        if (tile) g.drawString("x=" + q.get("x") + " y=" + q.get("y") + " z=" + q.get("z"), 8, 56);
        g.dispose();
        return img;
    }

    static float hue(Product p) {
        return (p.id.hashCode() & 0xff) / 256f;
    }

    // a colour ramp with the range text
    static BufferedImage legend(Product p) {
        if (p == null) return null;
        BufferedImage img = new BufferedImage(256, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 256, 64);
        for (int x = 0; x < 256; x++) {
            g.setColor(Color.getHSBColor(hue(p) + x / 512f, 0.8f, 0.9f));
            g.drawLine(x, 0, x, 36);
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.drawString(p.range, 8, 56);
        g.dispose();
        return img;
    }
}
