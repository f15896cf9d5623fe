// Stand-in for the weather server (weather-portal.example and its mirror weather-mirror.example/a),
// which can't be had here. It serves every request the app makes, on this machine: HTTPS on
// 127.0.0.1:443 and plain HTTP on :80 (the domain probe), the same paths with and without the /a
// prefix. Replies are computed from the requested city and the current time. The JVM reaches it
// through -Djdk.net.hosts.file=stubs/hosts and a trust store that holds its certificate; its key
// store is named by -Dserver.keystore (both made at build time by build/link.sh).
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeatherServer {

    /** name with region and country, station code or "x", latitude, longitude */
    public static final String[][] CITIES = {
            {"Киев, Киевская обл., Украина", "UKBB", "50.45", "30.52"},
            {"Одесса, Одесская обл., Украина", "UKOO", "46.48", "30.73"},
            {"Львов, Львовская обл., Украина", "UKLL", "49.84", "24.03"},
            {"Харьков, Харьковская обл., Украина", "UKHH", "49.99", "36.23"},
            {"Днепр, Днепропетровская обл., Украина", "UKDD", "48.46", "35.04"},
            {"Ужгород, Закарпатская обл., Украина", "x", "48.62", "22.30"},
            {"Полтава, Полтавская обл., Украина", "x", "49.59", "34.55"},
            {"Кишинёв, Кишинёв, Молдова", "LUKK", "47.01", "28.86"},
            {"Минск, Минская обл., Беларусь", "UMMS", "53.90", "27.57"},
    };
    static final String[] SEA = {"Одесса", "Черноморск", "Скадовск", "Бердянск", "Ялта", "Измаил"};
    static final String[] DIRECTIONS = {"С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ"};

    private static boolean started;
    private static HttpServer probe;

    public static synchronized void start() throws Exception {
        if (started) return;
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            serve(https);
            probe(true);
        } catch (BindException e) {
            // Another class loader of this JVM already serves these ports.
        }
        started = true;
    }

    /** Opens or closes port 80, which the app probes to choose between the host and its mirror. */
    public static synchronized void probe(boolean open) throws Exception {
        if (!open && probe != null) probe.stop(0);
        probe = open ? serve(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0)) : null;
    }

    private static HttpServer serve(HttpServer server) {
        server.createContext("/", WeatherServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "weather-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("weather server stand-in on 127.0.0.1:443 and :80");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("server.keystore", "target/server/server.jks"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        // Sets up the JDK's TLS classes now, while its own providers come first.
        context.createSSLEngine();
        return context;
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/a/")) path = path.substring(2);
            // Every body is worked out on request from the path, the query and the current UTC
            // time, with no stored observations, so calls within the same UTC hour get the same
            // numbers, where the server this stands in for reports real weather.
            String body = reply(path, query(exchange.getRequestURI().getRawQuery()), LocalDateTime.now(ZoneOffset.UTC));
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The body for a request, or null for an unknown path or city. */
    public static String reply(String path, Map<String, String> q, LocalDateTime now) {
        boolean ua = "ua".equals(q.get("ln"));
        switch (path) {
            case "/Android/status1.php":
            case "/Android/status.php":
                return String.valueOf(issued(now));
            case "/Android/test.php":
                return search(q.getOrDefault("x", ""));
            case "/Android/water-an.txt":
                return seaTemperatures(now);
            case "/Android/hilo.php":
                return pressureCentres(now);
            case "/Android/list.php":
                return temperatureLabels(now);
            case "/Android/kmllev.php":
                return levels(q.getOrDefault("kml", ""));
            case "/Android/ts.php":
                return kml("wind " + now.getHour(), 44 + now.getHour() % 6, 30, 4);
        }
        if (path.startsWith("/load/fcstMap/") && path.endsWith(".kml")) {
            String[] name = path.substring(14, path.length() - 4).split("-");
            int step = Integer.parseInt(name[0]);
            if (step < 3 || step > 38 || name.length != 2 || !"gtop".contains(name[1])) return null;
            return kml(step + "-" + name[1], 44 + step % 8, 22 + "gtop".indexOf(name[1]) * 4, 3 + step % 3);
        }
        String[] city = city(q);
        if (city == null) return null;
        if (path.equals("/Android/mgr1.php")) {
            return "all".equals(q.get("type")) ? hourly(city, now, ua) : daily(city, now, ua);
        }
        if (path.equals("/Android/metars.php")) {
            return "2".equals(q.get("type")) ? metar24(city, now) : metar(city, now, ua);
        }
        return null;
    }

    /** The server's forecast time: the start of the current three-hour run, in epoch seconds. */
    static long issued(LocalDateTime now) {
        return now.withHour(now.getHour() / 3 * 3).withMinute(0).withSecond(0).withNano(0).toEpochSecond(ZoneOffset.UTC);
    }

    static String search(String text) {
        StringBuilder out = new StringBuilder();
        String needle = text.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return "";
        for (String[] c : CITIES) {
            if (c[0].toLowerCase(Locale.ROOT).contains(needle)) out.append(c[0]).append('=').append(c[1]).append('=').append(c[2]).append(',').append(c[3]).append(';');
        }
        return out.toString();
    }

    /** The city asked for by station code, or the nearest one to lat/lon. */
    static String[] city(Map<String, String> q) {
        String code = q.getOrDefault("city", "");
        if (!code.isEmpty()) {
            for (String[] c : CITIES) if (c[1].equals(code)) return c;
            return null;
        }
        if (!q.containsKey("lat") || !q.containsKey("lon")) return null;
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        String[] best = nearest(lat, lon, false);
        // A coordinate is answered only within 300 km of one of the nine table rows, under that
        // row's name with station "x" and the coordinates as sent; farther away, the reply is null
        // and the request gets a 404.
        return distance(best, lat, lon) < 300 ? new String[]{best[0], "x", q.get("lat"), q.get("lon")} : null;
    }

    /** The table's city nearest to lat/lon, among those with a station code when stationsOnly. */
    static String[] nearest(double lat, double lon, boolean stationsOnly) {
        String[] best = null;
        for (String[] c : CITIES) {
            if ((!stationsOnly || !c[1].equals("x")) && (best == null || distance(c, lat, lon) < distance(best, lat, lon))) best = c;
        }
        return best;
    }

    static double distance(String[] c, double lat, double lon) {
        double dLat = Double.parseDouble(c[2]) - lat, dLon = (Double.parseDouble(c[3]) - lon) * Math.cos(Math.toRadians(lat));
        return Math.sqrt(dLat * dLat + dLon * dLon) * 111.2;
    }

    /** A repeatable number in 0..1 for a city and an hour. */
    static double noise(String[] c, long hour, int salt) {
        long h = (c[2] + c[3]).hashCode() * 31L + hour * 7919L + salt * 104729L;
        h ^= (h << 13); h ^= (h >>> 7); h ^= (h << 17);
        return (h >>> 11) % 10000 / 10000.0;
    }

    /**
     * A formula, not measured data: 12 degrees at latitude 46 and 0.8 colder per degree north, a
     * yearly swing of ±14 lowest around day 20, a daily swing of ±4 peaking at 15:00, and up to
     * ±1.5 of noise that changes once a day.
     */
    static double temperature(String[] c, LocalDateTime t) {
        double lat = Double.parseDouble(c[2]);
        double season = -Math.cos(2 * Math.PI * (t.getDayOfYear() - 20) / 365.0);
        double day = Math.sin(2 * Math.PI * (t.getHour() - 9) / 24.0);
        return 12 - (lat - 46) * 0.8 + 14 * season + 4 * day + 3 * (noise(c, hours(t) / 24, 1) - 0.5);
    }

    static long hours(LocalDateTime t) {
        return t.toEpochSecond(ZoneOffset.UTC) / 3600;
    }

    static String weekday(LocalDateTime t, boolean ua) {
        String[] ru = {"пн", "вт", "ср", "чт", "пт", "сб", "вс"}, uk = {"пн", "вт", "ср", "чт", "пт", "сб", "нд"};
        return (ua ? uk : ru)[t.getDayOfWeek().getValue() - 1];
    }

    static String daily(String[] c, LocalDateTime now, boolean ua) {
        List<String> rows = new ArrayList<>();
        for (int d = 0; d < 16; d++) {
            LocalDateTime day = now.plusDays(d).withHour(12);
            long h = hours(day);
            int max = (int) Math.round(temperature(c, day.withHour(15)));
            int min = (int) Math.round(temperature(c, day.withHour(4)));
            int cloud = (int) (noise(c, h, 2) * 100);
            if (noise(c, h, 9) > 0.93) cloud = 110;
            double precip = cloud > 60 && cloud <= 100 ? Math.round((cloud - 60) * noise(c, h, 3) * 3) / 10.0 : 0;
            int wind = 1 + (int) (noise(c, h, 4) * 12);
            int rain = precip > 0 && max > 0 ? (precip > 6 ? 2 : 1) : 0;
            int snow = precip > 0 && max <= 0 ? 1 : 0;
            int thunder = precip > 5 && max > 15 ? 1 : 0;
            int gust = wind > 7 ? wind + 5 : 0;
            int pressure = pressure(c, h);
            String row = String.format(Locale.ROOT, "%02d.%02d %s,%d,%d,%s,%d,%d,%d,%d,%d,%d,%d,%d", day.getDayOfMonth(), day.getMonthValue(),
                    weekday(day, ua), max, min, number(precip), wind, cloud, rain, snow, thunder, gust, pressure - 3, pressure + 2);
            if (max <= 0) row += "," + (int) (noise(c, h, 6) * 30);
            rows.add(row);
        }
        return String.join("<br>", rows);
    }

    static String hourly(String[] c, LocalDateTime now, boolean ua) {
        String[][] months = {{"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"},
                {"січня", "лютого", "березня", "квітня", "травня", "червня", "липня", "серпня", "вересня", "жовтня", "листопада", "грудня"}};
        List<String> rows = new ArrayList<>();
        for (int d = 0; d < 16; d++) {
            for (int hour = 0; hour < 24; hour += 3) {
                LocalDateTime t = now.plusDays(d).withHour(hour);
                long h = hours(t);
                int temp = (int) Math.round(temperature(c, t));
                int cloud = (int) (noise(c, h, 2) * 100);
                boolean night = hour < 6 || hour > 19;
                String icon = cloud <= 5 ? "0" : cloud <= 30 ? "3" : cloud <= 80 ? "4" : "5";
                if (night && cloud <= 80) icon += "_n";
                double precip = cloud > 70 ? Math.round((cloud - 70) * noise(c, h, 3) * 2) / 10.0 : 0;
                String kind = precip == 0 ? "-" : temp <= 0 ? "s" : precip > 4 ? "f" : "r";
                if (precip > 3 && temp > 15) icon = "ts";
                int wind = (int) (noise(c, h, 4) * 12);
                int direction = (int) (noise(c, h, 7) * 8) * 45;
                String risk = icon.equals("ts") ? "3" : wind > 9 ? "1" : precip > 0 ? "0" : "-";
                int gust = wind > 7 ? wind + 5 : 0;
                String time = String.format(Locale.ROOT, "%02d:00", hour);
                if (hour == 0) time = t.getDayOfMonth() + " " + months[ua ? 1 : 0][t.getMonthValue() - 1] + " " + weekday(t, ua) + ";" + time;
                rows.add(String.format(Locale.ROOT, "%d,%s,%d,%s,%s,%s,%d,%d,%d,%d,%s,%d,%d", d, time, temp, icon, number(precip), kind, wind, direction,
                        cloud, pressure(c, h), risk, gust, 50 + (int) (noise(c, h, 8) * 50)));
            }
        }
        return String.join("<br>", rows);
    }

    static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((int) value) : String.valueOf(value);
    }

    /** The station that reports for a city: itself, or the nearest city with a station code. */
    static String[] station(String[] c) {
        return nearest(Double.parseDouble(c[2]), Double.parseDouble(c[3]), true);
    }

    /** Sea-level pressure in mm for a place and an hour. */
    static int pressure(String[] c, long hour) {
        return 745 + (int) (noise(c, hour, 5) * 20);
    }

    static String weatherCode(String[] s, LocalDateTime t) {
        long h = hours(t);
        int cloud = (int) (noise(s, h, 2) * 100);
        boolean night = t.getHour() < 6 || t.getHour() > 19;
        if (cloud > 90) return temperature(s, t) <= 0 ? "SN" : "RA";
        if (cloud > 85) return "FG";
        return (cloud <= 5 ? "0" : cloud <= 30 ? "3" : "4") + (night ? "n" : "");
    }

    static String metar(String[] c, LocalDateTime now, boolean ua) {
        String[] s = station(c);
        LocalDateTime t = now.withMinute(0);
        long h = hours(t);
        double temp = Math.round(temperature(s, t) * 10) / 10.0;
        int humidity = 50 + (int) (noise(s, h, 8) * 50);
        double wind = Math.round(noise(s, h, 4) * 120) / 10.0;
        String code = weatherCode(s, t);
        String phenomena = code.equals("RA") ? (ua ? "дощ" : "дождь") : code.equals("SN") ? (ua ? "сніг" : "снег") : code.equals("FG") ? "туман" : (ua ? "немає" : "нет");
        int pressure = pressure(s, h);
        return String.join("*", s[1], String.valueOf(Math.round(distance(s, Double.parseDouble(c[2]), Double.parseDouble(c[3])))), s[0].split(",")[0],
                String.format(Locale.ROOT, "%02d:00", t.getHour()), number(temp), number(Math.round((temp - wind / 2) * 10) / 10.0),
                number(Math.round((temp - (100 - humidity) / 5.0) * 10) / 10.0), String.valueOf(humidity), String.valueOf(pressure - 8),
                String.valueOf(pressure), DIRECTIONS[(int) (noise(s, h, 7) * 8)], number(wind), phenomena,
                (code.equals("FG") ? "0.4" : "10") + " км", code.startsWith("0") ? "SKC" : "BKN", code, s[2] + "," + s[3]);
    }

    static String metar24(String[] c, LocalDateTime now) {
        String[] s = station(c);
        List<String> times = new ArrayList<>(), temps = new ArrayList<>(), hums = new ArrayList<>(), press = new ArrayList<>(),
                dirs = new ArrayList<>(), speeds = new ArrayList<>(), codes = new ArrayList<>();
        for (int i = 23; i >= 0; i--) {
            LocalDateTime t = now.withMinute(0).minusHours(i);
            long h = hours(t);
            times.add(String.format(Locale.ROOT, "%02d:00", t.getHour()));
            temps.add(number(Math.round(temperature(s, t) * 10) / 10.0));
            hums.add(String.valueOf(50 + (int) (noise(s, h, 8) * 50)));
            press.add(s[1].equals("LUKK") ? "?" : String.valueOf(pressure(s, h)));
            dirs.add(String.valueOf((int) (noise(s, h, 7) * 8) * 45));
            speeds.add(String.valueOf((int) Math.round(noise(s, h, 4) * 12)));
            String code = weatherCode(s, t);
            codes.add(code.equals("RA") ? "0" : code.equals("SN") ? "1" : code.equals("FG") ? "2" : code.equals("4n") ? "4_n" : "-");
        }
        return String.join("<br>", String.join(",", times), String.join(",", temps), String.join(",", hums), String.join(",", press),
                String.join(",", dirs), String.join(",", speeds), String.join(",", codes));
    }

    static String seaTemperatures(LocalDateTime now) {
        StringBuilder out = new StringBuilder(String.format(Locale.ROOT, "Температура воды на %02d.%02d", now.getDayOfMonth(), now.getMonthValue()));
        for (int i = 0; i < SEA.length; i++) {
            String[] place = {SEA[i], "", String.valueOf(46 - i * 0.3), "31"};
            double season = -Math.cos(2 * Math.PI * (now.getDayOfYear() - 35) / 365.0);
            String value = i == 5 ? "?" : i == 2 && now.getDayOfMonth() % 2 == 0 ? "" : String.valueOf((int) Math.round(15 + 10 * season + 2 * noise(place, hours(now) / 24, 1)));
            out.append(';').append(SEA[i]).append(',').append(value).append(String.format(Locale.ROOT, ",%02d:00", now.getHour()));
        }
        return out.toString();
    }

    static String pressureCentres(LocalDateTime now) {
        List<String> steps = new ArrayList<>();
        for (int step = 3; step <= 38; step++) {
            steps.add(String.format(Locale.ROOT, "L,%.2f,%.2f,%d;H,%.2f,%.2f,%d", 52 + step * 0.05, 18 + step * 0.6, 985 + (step + now.getDayOfYear()) % 15,
                    45 - step * 0.04, 35 - step * 0.3, 1020 + (step + now.getDayOfYear()) % 12));
        }
        return String.join("<br>", steps);
    }

    static String temperatureLabels(LocalDateTime now) {
        List<String> fields = new ArrayList<>();
        LocalDateTime base = now.withHour(now.getHour() / 3 * 3);
        for (int step = 3; step <= 38; step++) {
            LocalDateTime t = base.plusHours(3L * (step - 3));
            String[] kyiv = CITIES[0];
            int min = (int) Math.round(temperature(kyiv, t)) - 8, max = min + 14;
            fields.add(String.format(Locale.ROOT, "%02d.%02d %02d:00 %d..%d°", t.getDayOfMonth(), t.getMonthValue(), t.getHour(), min, max));
            fields.add(String.valueOf(min));
            fields.add(String.valueOf(max));
            fields.add(String.valueOf(step));
            fields.add(String.valueOf(3 * (step - 3)));
        }
        return String.join(",", fields);
    }

    static String levels(String kml) {
        boolean wind = kml.endsWith("-g.kml");
        String[] colours = {"0000ff", "3399ff", "66ccff", "ffcc00", "ff6600", "cc0000"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < colours.length; i++) {
            if (i > 0) out.append(';');
            out.append(colours[i]).append(',').append(wind ? i * 4 + " м/с" : (i * 8 - 20) + "°");
        }
        return out.toString();
    }

    static String kml(String name, double lat, double lon, int count) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>")
                .append(name).append("</name>");
        for (int i = 0; i < count; i++) {
            double a = lat + i * 0.8, b = lon + i * 1.5;
            out.append(String.format(Locale.ROOT, "<Placemark><name>%s %d</name><Polygon><outerBoundaryIs><LinearRing><coordinates>"
                    + "%.2f,%.2f %.2f,%.2f %.2f,%.2f %.2f,%.2f</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>",
                    name, i, b, a, b + 1, a, b + 1, a + 1, b, a));
        }
        return out.append("</Document></kml>").toString();
    }
}
