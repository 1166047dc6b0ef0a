/*
 * Runs the app once under Robolectric against a SiteStub server dated today. It prints the tab
 * titles, the today tab's holiday rows and the text of the day page, reusing AppTest's helpers to
 * wait for the background load.
 */
package dalravan.mycalend.app;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SiteStub;

/**
 * The start: serves the site stand-in dated today, points mycalend.site at it, starts MainActivity
 * and prints what the screen shows. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // Port 0 takes a free port and a null date means today; the property is set before
        // MainActivity is built and starts loading.
        System.setProperty("mycalend.site", SiteStub.start(0, null));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewPager pager = activity.findViewById(R.id.view_pager);
        StringBuilder tabs = new StringBuilder("Вкладки:");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.append(' ').append(pager.getAdapter().getPageTitle(i));
        }
        System.out.println(tabs);

        String content = AppTest.webContent(activity);
        System.out.println("Сегодня:");
        for (String row : AppTest.rows((ViewGroup) activity.findViewById(R.id.holidays_list))) {
            System.out.println("  " + row);
        }
        System.out.println("О дне: " + Jsoup.parse(content).text());
    }
}
