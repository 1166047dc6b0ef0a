package dalravan.mycalend.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dalravan.mycalend.app.parser.ParserService;
import dalravan.mycalend.app.ui.main.PlaceholderFragment;
import stubs.SiteStub;

/**
 * The app's jobs, from MainActivity on, against the site stand-in dated 2026-12-17.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static String site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = SiteStub.start(0, LocalDate.of(2026, 12, 17));
        System.setProperty("mycalend.site", site);
    }

    /**
     * Runs the main looper until the condition holds, while background threads load pages.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static String webContent(Activity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.item_webview);
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarItem).getVisibility());
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    static List<String> rows(ViewGroup list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.holiday_title)).getText().toString());
        }
        return titles;
    }

    private static Intent tap(Activity activity, View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static RecyclerView januaryList(Activity activity) throws InterruptedException {
        for (Fragment fragment : ((MainActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlaceholderFragment) {
                RecyclerView list = fragment.getView().findViewById(R.id.news_list);
                waitFor(() -> list.getAdapter().getItemCount() == 31 && !((SwipeRefreshLayout) list.getParent()).isRefreshing());
                return list;
            }
        }
        throw new AssertionError("no month tab");
    }

    @Test
    public void startShowsTodayAndTwelveMonthTabs() {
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
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Сегодня", "Январь")));
    }

    @Test
    public void todayTabShowsTodaysHolidaysThenTheDay() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup list = activity.findViewById(R.id.holidays_list);

        String content = webContent(activity);
        assertEquals(Arrays.asList("День Ракетных войск стратегического назначения", "Варварин день"), rows(list));
        assertTrue(content, content.contains("17 декабря 2026, четверг") && content.contains("351-й день года"));
        assertFalse(content, content.contains("href"));

        Intent intent = tap(activity, list.getChildAt(0));
        assertEquals(ItemViewActivity.class.getName(), intent.getComponent().getClassName());

        assertEquals(null, tap(activity, list.getChildAt(1)));
        assertEquals("Нет данных о празднике", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holidayPageShowsTheArticleWithoutLinks() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup list = main.findViewById(R.id.holidays_list);
        waitFor(() -> list.getChildCount() > 0);

        Activity activity = Robolectric.buildActivity(ItemViewActivity.class, tap(main, list.getChildAt(0))).setup().get();

        assertEquals("День Ракетных войск стратегического назначения", activity.getTitle().toString());
        String content = webContent(activity);
        assertTrue(content, content.contains("17 декабря 1959 года были созданы") && content.startsWith("<!DOCTYPE html>"));
        assertFalse(content, content.contains("href") || content.contains("Праздники России") || content.contains("Другие праздники"));
    }

    @Test
    public void monthTabListsItsDaysAndRefreshes() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = januaryList(activity);

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1 января", ((TextView) first.findViewById(R.id.day_title)).getText().toString());
        assertEquals("четверг", ((TextView) first.findViewById(R.id.day_info)).getText().toString());
        assertEquals("Новый год", ((TextView) first.findViewById(R.id.day_holidays)).getText().toString());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        januaryList(activity);

        Intent intent = tap(activity, list.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(DayActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("json").contains("1 января"));
    }

    @Test
    public void dayScreenShowsTheDaysHolidaysThenTheDay() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView days = januaryList(main);
        days.scrollToPosition(6);
        waitFor(() -> days.findViewHolderForAdapterPosition(6) != null);

        Activity activity = Robolectric.buildActivity(DayActivity.class, tap(main, days.findViewHolderForAdapterPosition(6).itemView)).setup().get();
        ViewGroup list = activity.findViewById(R.id.holidays_list);

        assertEquals("7 января", activity.getTitle().toString());
        assertEquals(Arrays.asList("Рождество Христово", "Начало Святок"), rows(list));
        String content = webContent(activity);
        assertTrue(content, content.contains("7 января 2026, среда") && content.contains("7-й день года"));

        Intent intent = tap(activity, list.getChildAt(0));
        assertEquals(ItemViewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("json").contains("Рождество Христово"));

        assertEquals(null, tap(activity, list.getChildAt(1)));
        assertEquals("Нет данных о празднике", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsonPageIsParsedFromItsHtmlField() throws Exception {
        assertEquals(31, ParserService.getInstance().parseJson(site + "/holidays/russia/january?json", "january")
                .select(".holidays-month-items tr").size());
    }
}
