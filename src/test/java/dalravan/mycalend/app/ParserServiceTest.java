/*
 * Checks ParserService's parsing rules on fixed HTML and JSON. A local HttpServer answers every
 * path with the static body and records the Referer header, so each test sets body before calling
 * the parser and may read referer afterwards. All tests share ParserService's single instance.
 */
package dalravan.mycalend.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalravan.mycalend.app.parser.ParserService;

/**
 * ParserService's rules on pages that a local server serves as given.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserServiceTest {
    /**
     * Static because the server's handler thread reads body and writes referer.
     */
    private static String url, body, referer;
    private final ParserService parser = ParserService.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            referer = exchange.getRequestHeaders().getFirst("Referer");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void daysSkipRowsWithoutLinkAndKeepLinkedPlainNonBlankHolidays() throws Exception {
        // The header row has no link in its first cell and is dropped. Of the day's four holiday
        // divs, the linked one and the plain one stay, while the blank div and the empty link are
        // dropped.
        body = "<table class=holidays-month-items><tr><td>Дата</td><td>Праздники</td></tr>"
                + "<tr><td><a href=/d/1>1 мая</a><span>пятница</span></td>"
                + "<td><div><a href=/h/1>Праздник Весны</a></div><div>Без страницы</div><div> </div><div><a></a></div></td></tr></table>";

        ArrayList<NewsPreviewModel> days = parser.parseDays(url, "may");

        assertEquals(1, days.size());
        NewsPreviewModel day = days.get(0);
        assertEquals(Arrays.asList("1 мая", "/d/1", "пятница"), Arrays.asList(day.getTitle(), day.getUrl(), day.getSubtitle()));
        assertEquals(2, day.getHolidays().size());
        assertEquals("/h/1", day.getHolidays().get(0).getUrl());
        // A holiday without a link gets an empty url, the value DayActivity tests before opening a
        // page.
        assertEquals(Arrays.asList("Без страницы", ""), Arrays.asList(day.getHolidays().get(1).getTitle(), day.getHolidays().get(1).getUrl()));
    }

    @Test
    public void holidaysOfAPageKeepLinkedAndPlainNonBlankItems() throws Exception {
        // The same rule holds for a page's list items: of four li, the linked one and the plain
        // one remain.
        body = "<ul class=holidays-items><li><a href=/h/2>День России</a></li><li>Без страницы</li><li></li><li><a href=/h/3></a></li></ul>";

        ArrayList<HolidayPreviewModel> holidays = parser.parseHolidayFromArticle(url);

        assertEquals(2, holidays.size());
        assertEquals(Arrays.asList("День России", "/h/2"), Arrays.asList(holidays.get(0).getTitle(), holidays.get(0).getUrl()));
        assertEquals("", holidays.get(1).getUrl());
    }

    @Test
    public void itemIsStrippedOfLinksAndSideBlocksInsideTheTemplate() throws Exception {
        // initData runs before parseItem, whose result is a full page with no {content}
        // placeholder left, so the article is placed into a template.
        parser.initData(RuntimeEnvironment.getApplication());
        body = "<div class=breadcrumbs>Крошки</div><div class=holidays-item><h2 class=h2>Заголовок</h2><p><a href=/x>Текст</a></p>"
                + "<iframe></iframe><div class=names-item-sub>Имена</div><div class=holidays-related>Похожие</div><div class=holidays-relink>Ещё</div></div>";

        String html = parser.parseItem(new HolidayPreviewModel("День", url, null));

        // Links keep their tag and text but lose href.
        assertTrue(html, html.startsWith("<!DOCTYPE html>") && html.contains("<a>Текст</a>") && !html.contains("{content}"));
        // Removed are the breadcrumbs outside the item, its h2, iframes, and the names, related
        // and relink blocks.
        for (String removed : new String[]{"href", "Крошки", "Заголовок", "iframe", "Имена", "Похожие", "Ещё"}) {
            assertFalse(removed, html.contains(removed));
        }

        body = "<p>Нет праздника</p>";
        // A page without .holidays-item ends in NullPointerException.
        assertThrows(NullPointerException.class, () -> parser.parseItem(new HolidayPreviewModel("День", url, null)));
    }

    @Test
    public void dayWithoutInfoBlockRendersAnEmptyTemplate() throws Exception {
        parser.initData(RuntimeEnvironment.getApplication());
        NewsPreviewModel day = new NewsPreviewModel();
        day.setUrl(url);

        body = "<p>Другое</p>";
        String html = parser.parseDay(day);
        // Without .holidays-day-info the template gets an empty body, not an error.
        assertTrue(html, html.contains("<body></body>"));
    }

    @Test
    public void jsonSendsTheTagAsRefererAndNeedsAnHtmlField() throws Exception {
        body = "{\"html\": \"<p>Праздник</p>\"}";
        // The tag is sent as the Referer header, and the markup in the html field is parsed.
        assertEquals("Праздник", parser.parseJson(url, "may").select("p").text());
        assertEquals("may", referer);

        body = "<p>Праздник</p>";
        // A body that is not JSON with an html field throws JSONException.
        assertThrows(JSONException.class, () -> parser.parseJson(url, "may"));
    }
}
