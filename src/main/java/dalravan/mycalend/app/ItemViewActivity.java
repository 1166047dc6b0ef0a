/*
 * Shows one holiday page. It decodes the holiday from the "json" extra and sets its title, then
 * renders the page with ParserService.parseItem on a background thread and switches to the WebView
 * on the UI thread. DayActivity calls showPage too, and both rely on the progressBarItem and
 * item_webview ids in their layout.
 */
package dalravan.mycalend.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import dalravan.mycalend.app.parser.ParserService;

/**
 * Страница праздника из extra "json": загрузчик, пока parseItem не вернёт страницу, затем WebView
 */
public class ItemViewActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_today);

        HolidayPreviewModel holiday = new Gson().fromJson(getIntent().getStringExtra("json"), HolidayPreviewModel.class);
        setTitle(holiday.getTitle());

        // Any exception is logged with the holiday's URL and the loader keeps spinning, so a
        // failed fetch or parse never reaches the worker thread's uncaught handler.
        AsyncTask.execute(() -> {
            try {
                String content = ParserService.getInstance().parseItem(holiday);
                runOnUiThread(() -> showPage(this, content));
            } catch (Exception e) {
                // parseItem also throws NullPointerException when the page has no .holidays-item.
                Log.e("ItemViewActivity", "Holiday page not loaded: " + holiday.getUrl(), e);
            }
        });
    }

    /**
     * Прячет загрузчик и показывает content в WebView так же, как вкладка «Сегодня»
     */
    static void showPage(Activity activity, String content) {
        activity.findViewById(R.id.progressBarItem).setVisibility(View.GONE);
        WebView webView = activity.findViewById(R.id.item_webview);
        webView.setVisibility(View.VISIBLE);
        // A plain WebViewClient keeps link loads inside this WebView instead of passing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }
}
