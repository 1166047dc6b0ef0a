/*
 * Builds the main screen. initData is called with this activity before getMenuItems is read, and
 * SectionsPagerAdapter turns those items into the ViewPager's pages; the tests see a today tab and
 * twelve month tabs.
 */
package dalravan.mycalend.app;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import dalravan.mycalend.app.parser.ParserService;
import dalravan.mycalend.app.ui.main.SectionsPagerAdapter;

/**
 * Главный экран: вкладка «Сегодня» и вкладки месяцев
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ParserService.getInstance().initData(this);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new SectionsPagerAdapter(this, getSupportFragmentManager(), ParserService.getInstance().getMenuItems()));
    }
}
