/*
 * Shows one day passed as Gson JSON in the "json" extra. It sets the screen title, inflates one
 * clickable row per holiday into holidays_list, then fetches the day page with
 * ParserService.parseDay off the main thread and hands the HTML to ItemViewActivity.showPage on
 * the UI thread. It reuses the fragment_today layout, so the rows, the loader and the WebView
 * share one screen.
 */
package dalravan.mycalend.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import java.io.IOException;

import dalravan.mycalend.app.parser.ParserService;

/**
 * Экран дня из extra "json": строка на каждый праздник дня, затем описание дня в WebView
 */
public class DayActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_today);

        final Gson gson = new Gson();
        // Expects the "json" extra; Gson returns null for a null string, and setTitle below would
        // then fail.
        NewsPreviewModel day = gson.fromJson(getIntent().getStringExtra("json"), NewsPreviewModel.class);
        setTitle(day.getTitle());

        ViewGroup holidaysList = findViewById(R.id.holidays_list);
        for (HolidayPreviewModel holiday : day.getHolidays()) {
            View view = getLayoutInflater().inflate(R.layout.holiday_list_item, holidaysList, false);
            ((TextView) view.findViewById(R.id.holiday_title)).setText(holiday.getTitle());
            view.findViewById(R.id.holiday_wrap).setOnClickListener((v) -> {
                // As on the "today" tab, a plain-text holiday has no page and shows a toast.
                if (!holiday.getUrl().isEmpty()) {
                    // The holiday is serialised back to JSON so ItemViewActivity can rebuild it
                    // from its own "json" extra.
                    startActivity(new Intent(this, ItemViewActivity.class).putExtra("json", gson.toJson(holiday, HolidayPreviewModel.class)));
                } else {
                    Toast.makeText(this, "Нет данных о празднике", Toast.LENGTH_SHORT).show();
                }
            });
            holidaysList.addView(view);
        }

        // parseDay does network I/O, so it runs on AsyncTask's pool; on IOException the loader
        // stays visible and no page is shown.
        AsyncTask.execute(() -> {
            try {
                String content = ParserService.getInstance().parseDay(day);
                runOnUiThread(() -> ItemViewActivity.showPage(this, content));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }
}
