/*
 * End-to-end tests of the screens under Robolectric. A JDK HttpServer gate on a free port relays
 * every request path to a SiteStub server dated 17 December 2026. For any path that hold matches,
 * the handler releases held and then waits on permits. A test can thus see a request in flight,
 * check the UI and then let the request finish. The main looper is idled by hand, and the page on
 * screen is read from the shadow WebView's last loadDataWithBaseURL call.
 */
package dalravan.mycalend.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dalravan.mycalend.app.parser.ParserService;
import dalravan.mycalend.app.ui.main.PlaceholderFragment;
import stubs.SiteStub;

/**
 * The app's jobs, from MainActivity on, against the site stand-in dated 2026-12-17. The app reaches
 * it through a gate that holds the requests whose path matches {@code hold} until a permit is given.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Gate address, also put into mycalend.site for the app.
     */
    private static String site;
    /**
     * Volatile because the gate's handler threads read it while the test thread swaps it; each
     * test that changes it sets the always-false predicate back.
     */
    private static volatile Predicate<String> hold = path -> false;
    /**
     * held counts requests caught by hold, and permits lets each one go on; both start at zero, so
     * a caught request blocks until a test releases a permit.
     */
    private static final Semaphore held = new Semaphore(0), permits = new Semaphore(0);

    @BeforeClass
    public static void startSite() throws Exception {
        // A fixed date keeps the holiday and day-of-year texts predictable.
        String stub = SiteStub.start(0, LocalDate.of(2026, 12, 17));
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // held is released before blocking, so a test's held.acquire returns only once the
            // request is parked here.
            if (hold.test(path)) {
                held.release();
                permits.acquireUninterruptibly();
            }
            byte[] page;
            // The stub's page is read whole and sent back with status 200 and its exact length.
            try (InputStream in = new URL(stub + path).openStream()) {
                page = in.readAllBytes();
            }
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        gate.start();
        site = "http://127.0.0.1:" + gate.getAddress().getPort();
        System.setProperty("mycalend.site", site);
    }

    /**
     * Runs the main looper until the condition holds, while background threads load pages.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 checks 50 ms apart, about 10 seconds; idling the main looper between checks
        // runs the runOnUiThread posts made by background loads.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that became true on the last idle still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Waits until showPage's loadDataWithBaseURL has run, checks that the loader was hidden, and
     * returns the HTML given to the WebView.
     */
    static String webContent(Activity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.item_webview);
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarItem).getVisibility());
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Reads holiday_title from each row in display order.
     */
    static List<String> rows(ViewGroup list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.holiday_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Clicks the view and returns the next intent the activity started, or null when none was, as
     * for a holiday without a page.
     */
    private static Intent tap(Activity activity, View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Takes the first PlaceholderFragment found and waits until its list holds 31 days and its
     * swipe refresh has stopped.
     */
    private static RecyclerView januaryList(Activity activity) throws InterruptedException {
        for (Fragment fragment : ((MainActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlaceholderFragment) {
                RecyclerView list = fragment.getView().findViewById(R.id.news_list);
                // Both checks matter: during a refresh the previous 31 rows stay in place while
                // the new load runs.
                waitFor(() -> list.getAdapter().getItemCount() == 31 && !((SwipeRefreshLayout) list.getParent()).isRefreshing());
                return list;
            }
        }
        throw new AssertionError("no month tab");
    }

    @Test
    public void startShowsTodayAndTwelveMonthTabs() {
        // setup runs create, start and resume, so the pager and its tab strip are laid out.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        assertEquals(Arrays.asList("Сегодня", "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль",
                "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"), titles);

        PagerTabStrip strip = activity.findViewById(R.id.tab_strip);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            shown.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        // Only the first titles are checked, since the strip shows the titles next to the current
        // page.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Сегодня", "Январь")));
    }

    @Test
    public void todayTabShowsTodaysHolidaysThenTheDay() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup list = activity.findViewById(R.id.holidays_list);

        String content = webContent(activity);
        assertEquals(Arrays.asList("День Ракетных войск стратегического назначения", "Варварин день"), rows(list));
        // 17 December 2026 is a Thursday and day 351 of the year, that is 334 days of January to
        // November plus 17.
        assertTrue(content, content.contains("17 декабря 2026, четверг") && content.contains("351-й день года"));
        // The site's day block contains a month link, so no href shows that the app removed links
        // before display.
        assertFalse(content, content.contains("href"));

        Intent intent = tap(activity, list.getChildAt(0));
        assertEquals(ItemViewActivity.class.getName(), intent.getComponent().getClassName());

        // The second holiday has no page in the site data, so the tap starts nothing and shows the
        // toast instead.
        assertEquals(null, tap(activity, list.getChildAt(1)));
        assertEquals("Нет данных о празднике", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holidayPageShowsTheArticleWithoutLinks() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup list = main.findViewById(R.id.holidays_list);
        waitFor(() -> list.getChildCount() > 0);

        // The intent produced by the tap launches ItemViewActivity, so the test covers the JSON
        // the app writes itself.
        Activity activity = Robolectric.buildActivity(ItemViewActivity.class, tap(main, list.getChildAt(0))).setup().get();

        assertEquals("День Ракетных войск стратегического назначения", activity.getTitle().toString());
        String content = webContent(activity);
        assertTrue(content, content.contains("17 декабря 1959 года были созданы") && content.startsWith("<!DOCTYPE html>"));
        // The breadcrumb and the related-holidays block on the site carry these words and links,
        // so their absence shows that both were removed.
        assertFalse(content, content.contains("href") || content.contains("Праздники России") || content.contains("Другие праздники"));
    }

    @Test
    public void monthTabListsItsDaysAndRefreshes() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = januaryList(activity);

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1 января", ((TextView) first.findViewById(R.id.day_title)).getText().toString());
        // 1 January 2026 is a Thursday, taken from the span after the day link.
        assertEquals("четверг", ((TextView) first.findViewById(R.id.day_info)).getText().toString());
        assertEquals("Новый год", ((TextView) first.findViewById(R.id.day_holidays)).getText().toString());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // SwipeRefreshLayout has no getter for its listener, so reflection reads mListener to fire
        // a refresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Parks the month's reload at the gate so the list can be checked mid-refresh.
        hold = path -> path.endsWith("/january");
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        held.acquire();
        // While the new page is held, the adapter still holds the previous 31 days, not an empty
        // or doubled list.
        assertEquals(31, list.getAdapter().getItemCount());
        hold = path -> false;
        permits.release();
        // After the release, januaryList again waits for 31 rows with refreshing off, so the
        // reload replaced the days rather than appending them.
        januaryList(activity);

        Intent intent = tap(activity, list.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(DayActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped day reaches DayActivity as JSON in the "json" extra.
        assertTrue(intent.getStringExtra("json").contains("1 января"));
    }

    @Test
    public void closingWhileTheTabsLoadDoesNotCrash() throws Exception {
        // Holding the January page keeps a month load in flight while the activity is destroyed.
        hold = path -> path.endsWith("/january");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup list = controller.get().findViewById(R.id.holidays_list);
        // Returns once the month request is parked at the gate.
        held.acquire();
        // Today's day page is now queued behind the held month page.
        waitFor(() -> list.getChildCount() > 0);
        controller.pause().stop().destroy();

        BlockingQueue<Throwable> crashes = new LinkedBlockingQueue<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on background threads go to the default handler, so collecting them
        // there lets the test see a crash that happens after destroy.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            hold = path -> false;
            permits.release();
            CountDownLatch done = new CountDownLatch(1);
            // AsyncTask.execute runs tasks one at a time on its serial executor, so this latch
            // opens only after the loads queued before it have run.
            AsyncTask.execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // Allows another half second for a late uncaught exception.
            assertEquals(null, crashes.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            // Restored so later tests keep the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void dayScreenShowsTheDaysHolidaysThenTheDay() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView days = januaryList(main);
        // Scrolls so that the seventh row is bound; a row that is off screen has no view holder to
        // tap.
        days.scrollToPosition(6);
        waitFor(() -> days.findViewHolderForAdapterPosition(6) != null);

        Activity activity = Robolectric.buildActivity(DayActivity.class, tap(main, days.findViewHolderForAdapterPosition(6).itemView)).setup().get();
        ViewGroup list = activity.findViewById(R.id.holidays_list);

        assertEquals("7 января", activity.getTitle().toString());
        assertEquals(Arrays.asList("Рождество Христово", "Начало Святок"), rows(list));
        String content = webContent(activity);
        // 7 January 2026 is a Wednesday and day 7 of the year.
        assertTrue(content, content.contains("7 января 2026, среда") && content.contains("7-й день года"));

        Intent intent = tap(activity, list.getChildAt(0));
        assertEquals(ItemViewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("json").contains("Рождество Христово"));

        // The second holiday of 7 January has no page, so its tap starts nothing and shows the
        // toast.
        assertEquals(null, tap(activity, list.getChildAt(1)));
        assertEquals("Нет данных о празднике", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsonPageIsParsedFromItsHtmlField() throws Exception {
        // The ?json query makes the site wrap the page as {"html": ...}; parseJson builds a
        // document from that field, which holds one row per January day.
        assertEquals(31, ParserService.getInstance().parseJson(site + "/holidays/russia/january?json", "january")
                .select(".holidays-month-items tr").size());
    }
}
