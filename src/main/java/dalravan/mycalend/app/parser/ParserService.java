/*
 * Builds the app's menu of tabs, downloads pages of the holiday site and turns their HTML into
 * preview models or into a ready HTML string for a WebView. One shared instance comes from
 * getInstance, and initData must run first because parseItem and parseDay call replace on the
 * template it loads. parseDays and parseHolidayFromArticle fetch a page with parse, walk its rows
 * with Jsoup selectors and return new lists. parseItem and parseDay fetch a page, strip links and
 * side blocks, and put one block of it into the template in place of {content}. parseJson fetches
 * a JSON reply and parses the HTML in its "html" field.
 */
package dalravan.mycalend.app.parser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import dalravan.mycalend.app.HolidayPreviewModel;
import dalravan.mycalend.app.MenuItem;
import dalravan.mycalend.app.NewsPreviewModel;

public class ParserService {
    /**
     * Created on the first getInstance call, and every later call returns that same object. This
     * is how the menu, template and map loaded by initData reach every caller.
     */
    private static ParserService instance = null;

    public static ParserService getInstance() {
        if (instance == null) {
            instance = new ParserService();
        }

        return instance;
    }

    /**
     * True only while initData runs. It is set before the menu is built and cleared after the map
     * is created, even when reading the template failed.
     */
    private boolean loading = false;

    public boolean isLoading() {
        return loading;
    }

    /**
     * Keyed by tab tag. initData creates it empty each time it runs, so it is null before the
     * first initData call and getItems depends on that call.
     */
    private ConcurrentHashMap<String, ArrayList<NewsPreviewModel>> itemsPreview;

    public synchronized ConcurrentHashMap<String, ArrayList<NewsPreviewModel>> getItemsPreview() {
        return itemsPreview;
    }

    private MenuItem[] menuItems;

    public MenuItem[] getMenuItems() {
        return menuItems;
    }

    /**
     * Формирует список пунктов меню
     */
    private void prepareMenu(Context context) {
        // Order matters. Index 0 is the "today" tab, which SectionsPagerAdapter shows with
        // TodayFragment. The section number passed to fragments is position + 1, so it equals
        // these ids (position 0 gives id 1, position 12 gives id 13). The site's address is the
        // system property mycalend.site.
        String site = System.getProperty("mycalend.site", "https://my-calend.ru");
        menuItems = new MenuItem[]{
                new MenuItem(1, "Сегодня", site + "/holidays/russia", "today"),
                new MenuItem(2, "Январь", site + "/holidays/russia/january", "january"),
                new MenuItem(3, "Февраль", site + "/holidays/russia/february", "february"),
                new MenuItem(4, "Март", site + "/holidays/russia/march", "march"),
                new MenuItem(5, "Апрель", site + "/holidays/russia/april", "april"),
                new MenuItem(6, "Май", site + "/holidays/russia/may", "may"),
                new MenuItem(7, "Июнь", site + "/holidays/russia/june", "june"),
                new MenuItem(8, "Июль", site + "/holidays/russia/july", "july"),
                new MenuItem(9, "Август", site + "/holidays/russia/august", "august"),
                new MenuItem(10, "Сентябрь", site + "/holidays/russia/september", "september"),
                new MenuItem(11, "Октябрь", site + "/holidays/russia/october", "october"),
                new MenuItem(12, "Ноябрь", site + "/holidays/russia/november", "november"),
                new MenuItem(13, "Декабрь", site + "/holidays/russia/december", "december")
        };
    }

    /**
     * Whole text of assets/template.html with its line breaks dropped. parseItem and parseDay put
     * page content where it contains {content}.
     */
    private String htmlTemplate;

    /**
     * Готовит меню и загружает HTML-шаблон из ресурсов
     */
    public void initData(Context context) {
        loading = true;
        prepareMenu(context);

        // readLine strips line endings and the loop adds none back, so a template whose lines are
        // "<p>a" and "b</p>" becomes "<p>ab</p>". If opening or reading fails, the template keeps
        // its previous value (null on the first run), but the map is still created and loading is
        // still reset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("template.html"), StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();

            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            htmlTemplate = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        itemsPreview = new ConcurrentHashMap<>();
        loading = false;
    }

    private HashMap<String, Integer> pages = new HashMap<>();

    /**
     * Returns one NewsPreviewModel per table row whose first cell holds a link. Each model holds
     * the link text and href, the text of the first span in that cell, and the holidays parsed
     * from the row's last cell.
     */
    public ArrayList<NewsPreviewModel> parseDays(String url, String tag) throws IOException {
        ArrayList<NewsPreviewModel> items = new ArrayList<>();

        // Sets this tag's entry to 2 on every call, replacing any earlier value.
        pages.put(tag, 2);
        Document doc = parse(url);
        // Each tr is one day: the first td holds the date link and span, and the last td holds one
        // div per holiday.
        Elements source = doc.select(".holidays-month-items tr");


        for (Element el : source) {

            Element month = el.selectFirst("td");
            Element holidays = el.select("td").last();

            // Rows whose first cell has no link are skipped and add nothing to the result.
            Element title = month.selectFirst("a");

            if (title == null) {
                continue;
            }

            ArrayList<HolidayPreviewModel> holidaysList = new ArrayList<>();
            // select searches all descendants, so nested divs are visited here as holidays of
            // their own, not only the top-level ones.
            for (Element holiday : holidays.select("div")) {
                ArrayList<String> names = new ArrayList<>();
                // Jsoup's select also matches the element it is called on, so names begins with
                // the whole text of this holiday div, followed by the text of each nested div.
                for (Element text : holiday.select("div")) {
                    names.add(text.text());
                }

                // A linked holiday takes its title and url from the first link. An unlinked one
                // takes the div's full text and an empty url, which TodayFragment reads as "no
                // page". Entries with empty text are dropped in both cases.
                if (holiday.selectFirst("a") != null) {
                    if (holiday.selectFirst("a").text() != null && !holiday.selectFirst("a").text().isEmpty()) {
                        holidaysList.add(new HolidayPreviewModel(
                                holiday.selectFirst("a").text(),
                                holiday.selectFirst("a").attr("href"),
                                names
                        ));
                    }
                } else {
                    if (holiday.text() != null && !holiday.text().isEmpty()) {
                        holidaysList.add(new HolidayPreviewModel(
                                holiday.text(),
                                "",
                                names
                        ));
                    }
                }
            }

            items.add(new NewsPreviewModel(
                    title.text(),
                    title.attr("href"),
                    month.selectFirst("span").text(),
                    holidaysList
            ));
        }

        return items;
    }

    /**
     * Reads each li under .holidays-items with the same rule as the day cells: the first link
     * gives the title and href, otherwise the item's text with an empty url. The names list is
     * left null.
     */
    public ArrayList<HolidayPreviewModel> parseHolidayFromArticle(String url) throws IOException {
        Document doc = parse(url);
        Elements source = doc.select(".holidays-items li");

        ArrayList<HolidayPreviewModel> items = new ArrayList<>();

        for (Element el : source) {
            if (el.selectFirst("a") != null) {
                if (el.selectFirst("a").text() != null && !el.selectFirst("a").text().isEmpty()) {
                    items.add(new HolidayPreviewModel(
                            el.selectFirst("a").text(),
                            el.selectFirst("a").attr("href"),
                            null
                    ));
                }
            } else {
                if (el.text() != null && !el.text().isEmpty()) {
                    items.add(new HolidayPreviewModel(
                            el.text(),
                            "",
                            null
                    ));
                }
            }
        }

        return items;
    }

    /**
     * Получить преобразованное содержимое праздника для отображения в WebView
     */
    public String parseItem(HolidayPreviewModel item) throws IOException {
        // Only the item's url is used, and the page is fetched again on every call.
        Document doc = parse(item.getUrl());
        // Removing every href leaves the links as plain text, so nothing in the WebView can
        // navigate away from the inserted content.
        doc.select("a").removeAttr("href");

        Elements elements = doc.select("iframe");

        if (elements != null) {
            elements.remove();
        }
        elements = doc.select(".names-item-sub");
        if (elements != null) {
            elements.remove();
        }
        elements = doc.select(".breadcrumbs");
        if (elements != null) {
            elements.remove();
        }
        elements = doc.select(".h2");
        if (elements != null) {
            elements.remove();
        }
        elements = doc.select(".holidays-related");
        if (elements != null) {
            elements.remove();
        }
        elements = doc.select(".holidays-relink");
        if (elements != null) {
            elements.remove();
        }

        // Only the inner HTML of the first .holidays-item is kept. If the page has none,
        // selectFirst returns null and this line throws instead of returning an empty page.
        String html = doc.selectFirst(".holidays-item").html();


        // String.replace swaps every occurrence of {content}, so a template with the placeholder
        // twice shows the content twice.
        return htmlTemplate.replace("{content}", html);
    }

    /**
     * Получить преобразованное содержимое дня для отображения в WebView
     */
    public String parseDay(NewsPreviewModel item) throws IOException {
        // Cleans the page the same way as parseItem, but keeps the .holidays-day-info block
        // instead.
        Document doc = parse(item.getUrl());
        doc.select("a").removeAttr("href");

        Elements elements = doc.select("iframe");

        if (elements != null) {
            elements.remove();
        }
        elements = doc.select(".names-item-sub");
        if (elements != null) {
            elements.remove();
        }
        elements = doc.select(".breadcrumbs");
        if (elements != null) {
            elements.remove();
        }
        elements = doc.select(".h2");
        if (elements != null) {
            elements.remove();
        }
        elements = doc.select(".holidays-related");
        if (elements != null) {
            elements.remove();
        }
        elements = doc.select(".holidays-relink");
        if (elements != null) {
            elements.remove();
        }

        String html = "";

        try {
            // A missing block makes selectFirst return null. The exception is caught here, so the
            // template comes back with empty content rather than an error.
            html = doc.selectFirst(".holidays-day-info").html();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return htmlTemplate.replace("{content}", html);
    }

    public ArrayList<NewsPreviewModel> getItems(String tag) {
        return itemsPreview.get(tag);
    }

    /**
     * @param url адрес страницы которую нужно загрузить
     * @return возвращает DOM представление заданной страницы
     */
    public Document parse(String url) throws IOException {

        // Sends a plain GET with a mobile browser User-Agent and the X-Requested-With header.
        HttpURLConnection httpcon = (HttpURLConnection) new URL(url).openConnection();

        httpcon.setRequestMethod("GET");
        httpcon.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.97 Mobile Safari/537.36");
        httpcon.setRequestProperty("X-Requested-With", "XMLHttpRequest");

        // getInputStream throws an IOException for error statuses such as 404, and that goes to
        // the caller. The reader uses the platform default charset, not one taken from the
        // response.
        BufferedReader in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));

        String line;
        StringBuilder result = new StringBuilder();
        try {
            // As in initData, lines are joined without their line breaks; HTML parsing treats the
            // lost breaks as missing whitespace.
            while ((line = in.readLine()) != null) {
                result.append(line);
            }
        } finally {
            in.close();
            httpcon.disconnect();
        }

        // No base URI is given, so attr("href") later returns hrefs exactly as written, relative
        // ones included.
        return Jsoup.parse(result.toString());
    }

    /**
     * @param url  адрес страницы которую нужно загрузить
     * @param tag  значение заголовка Referer
     * @return возвращает DOM представление HTML из поля "html" ответа
     */
    public Document parseJson(String url, String tag) throws IOException, JSONException {
        // Same request and reading steps as parse, plus a Referer header.
        HttpURLConnection httpcon = (HttpURLConnection) new URL(url).openConnection();

        httpcon.setRequestMethod("GET");
        httpcon.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.97 Mobile Safari/537.36");
        httpcon.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        // The tag argument is sent unchanged as the Referer value.
        httpcon.setRequestProperty("Referer", tag);

        BufferedReader in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));

        String line;
        StringBuilder result = new StringBuilder();
        try {
            while ((line = in.readLine()) != null) {
                result.append(line);
            }
        } finally {
            in.close();
            httpcon.disconnect();
        }

        // Throws JSONException when the body is not a JSON object or has no string field "html".
        JSONObject json = new JSONObject(result.toString());
        return Jsoup.parse(json.getString("html"));
    }
}
