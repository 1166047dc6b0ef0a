// Stand-in for the holiday site, which can't be reached here. From stubs/holidays.txt (a line a
// holiday: MM-DD|title|article, an empty article for a holiday without a page) and its date (today,
// or the one given) it computes the pages that ParserService reads:
//   /holidays/russia                today's holidays (.holidays-items li) and .holidays-day-info
//   /holidays/russia/MONTH          .holidays-month-items, a tr per day of that month
//   /holidays/russia/MONTH/DAY      that day's holidays and .holidays-day-info
//   /holidays/russia/holiday/N      the page (.holidays-item) of the N-th line of holidays.txt
// Any of them with the query ?json comes as {"html": "<the page>"}.
// Run: java stubs/SiteStub.java PORT [YYYY-MM-DD]; tests call SiteStub.start in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

public class SiteStub {
    private static final Locale RU = new Locale("ru");

    private final List<String> holidays;
    private final LocalDate date;
    private String base;

    private SiteStub(LocalDate date) throws IOException {
        this.holidays = Files.readAllLines(Paths.get("stubs/holidays.txt"), StandardCharsets.UTF_8);
        this.date = date;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Serving " + start(Integer.parseInt(args[0]), args.length > 1 ? LocalDate.parse(args[1]) : null));
    }

    /**
     * Serves on 127.0.0.1:port (0 takes a free port) until the JVM ends; date null means today.
     * Returns the site's address.
     */
    public static String start(int port, LocalDate date) throws IOException {
        SiteStub stub = new SiteStub(date);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        stub.base = "http://127.0.0.1:" + server.getAddress().getPort();
        return stub.base;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String page;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/holidays/russia")) {
                throw new IllegalArgumentException(path);
            }
            String[] parts = path.substring("/holidays/russia".length()).replaceFirst("^/", "").split("/");
            LocalDate today = date != null ? date : LocalDate.now();
            if (parts[0].isEmpty()) {
                page = day(today);
            } else if (parts[0].equals("holiday")) {
                page = holiday(Integer.parseInt(parts[1]));
            } else if (parts.length == 1) {
                page = month(LocalDate.of(today.getYear(), Month.valueOf(parts[0].toUpperCase(Locale.ROOT)), 1));
            } else {
                page = day(LocalDate.of(today.getYear(), Month.valueOf(parts[0].toUpperCase(Locale.ROOT)), Integer.parseInt(parts[1])));
            }
        } catch (RuntimeException e) {
            status = 404;
            page = "<h1>Страница не найдена</h1>";
        }
        page = "<div class=\"breadcrumbs\"><a href=\"" + base + "/holidays/russia\">Праздники России</a></div>" + page;
        if ("json".equals(exchange.getRequestURI().getQuery())) {
            page = "{\"html\": \"" + page.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        } else {
            page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + page + "</body></html>";
        }
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String monthPath(LocalDate day) {
        return base + "/holidays/russia/" + day.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase(Locale.ROOT);
    }

    /**
     * The day's holidays, each in the given tag: a link to its page where it has an article.
     */
    private String holidaysOf(LocalDate day, String tag) {
        StringBuilder html = new StringBuilder();
        String key = day.format(DateTimeFormatter.ofPattern("MM-dd"));
        for (int i = 0; i < holidays.size(); i++) {
            String[] holiday = holidays.get(i).split("\\|", -1);
            if (holiday[0].equals(key)) {
                html.append('<').append(tag).append('>')
                        .append(holiday[2].isEmpty() ? holiday[1] : "<a href=\"" + base + "/holidays/russia/holiday/" + i + "\">" + holiday[1] + "</a>")
                        .append("</").append(tag).append('>');
            }
        }
        return html.toString();
    }

    private String day(LocalDate day) {
        return "<h1 class=\"h2\">Праздники " + day.format(DateTimeFormatter.ofPattern("d MMMM", RU)) + "</h1>"
                + "<ul class=\"holidays-items\">" + holidaysOf(day, "li") + "</ul>"
                + "<div class=\"holidays-day-info\"><p>" + day.format(DateTimeFormatter.ofPattern("d MMMM yyyy, EEEE", RU)) + "</p>"
                + "<p>" + day.getDayOfYear() + "-й день года, до конца года " + (day.lengthOfYear() - day.getDayOfYear()) + " дн.</p>"
                + "<p><a href=\"" + monthPath(day) + "\">Все праздники месяца</a></p></div>";
    }

    private String month(LocalDate first) {
        StringBuilder html = new StringBuilder("<table class=\"holidays-month-items\">");
        for (LocalDate day = first; day.getMonth() == first.getMonth(); day = day.plusDays(1)) {
            html.append("<tr><td><a href=\"").append(monthPath(day)).append('/').append(day.getDayOfMonth()).append("\">")
                    .append(day.format(DateTimeFormatter.ofPattern("d MMMM", RU))).append("</a> <span>")
                    .append(day.format(DateTimeFormatter.ofPattern("EEEE", RU))).append("</span></td><td>")
                    .append(holidaysOf(day, "div")).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    private String holiday(int index) {
        String[] holiday = holidays.get(index).split("\\|", -1);
        LocalDate day = LocalDate.parse("2000-" + holiday[0]);
        return "<div class=\"holidays-item\"><h1>" + holiday[1] + "</h1><p>" + holiday[2] + "</p>"
                + "<p>Дата: <a href=\"" + monthPath(day) + "/" + day.getDayOfMonth() + "\">"
                + day.format(DateTimeFormatter.ofPattern("d MMMM", RU)) + "</a></p></div>"
                + "<div class=\"holidays-related\"><a href=\"" + monthPath(day) + "\">Другие праздники месяца</a></div>";
    }
}
