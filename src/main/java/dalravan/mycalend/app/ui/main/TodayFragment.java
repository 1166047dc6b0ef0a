/*
 * Shows the "today" tab in two stages, both fetched from the tab's url. First, a background task
 * reads the holiday list with parseHolidayFromArticle, and fillPage adds one tappable row per
 * holiday on the UI thread. Then fillPage starts a second task that gets the day's HTML from
 * parseDay and loads it into the WebView. previewModel is written by the first task and read by
 * fillPage and the second task, so it carries data between the stages. parseDay depends on
 * ParserService.initData having loaded the template.
 */
package dalravan.mycalend.app.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.Gson;

import java.io.IOException;

import dalravan.mycalend.app.HolidayPreviewModel;
import dalravan.mycalend.app.ItemViewActivity;
import dalravan.mycalend.app.MenuItem;
import dalravan.mycalend.app.NewsPreviewModel;
import dalravan.mycalend.app.R;
import dalravan.mycalend.app.parser.ParserService;
import dalravan.mycalend.app.utils.ObservableWebView;

public class TodayFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_TITLE = "section_title";
    private static final String ARG_URL = "section_url";
    private static final String ARG_TAG = "section_tag";

    private PageViewModel pageViewModel;

    ObservableWebView webView;

    ViewGroup holidays_list;

    ProgressBar loader;

    NewsPreviewModel previewModel;

    private String url, tag;

    public static TodayFragment newInstance(int index, MenuItem tab) {
        TodayFragment fragment = new TodayFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        bundle.putString(ARG_TITLE, tab.getText());
        bundle.putString(ARG_URL, tab.getUrl());
        bundle.putString(ARG_TAG, tab.getTag());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The section index passed to the view model is not read back anywhere in this class.
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);

            url = getArguments().getString(ARG_URL);
            tag = getArguments().getString(ARG_TAG);
        }
        pageViewModel.setIndex(index);
    }

    @Override
    public View onCreateView(
                    LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_today, container, false);
        webView = root.findViewById(R.id.item_webview);
        holidays_list = root.findViewById(R.id.holidays_list);
        loader = root.findViewById(R.id.progressBarItem);

        // fillPage runs only after the holiday list was fetched, and not once the fragment is
        // detached. If that fetch throws, no rows appear and the WebView stays hidden.
        AsyncTask.execute(() -> {
            // Only the url is set, which is the one field parseDay reads. The holidays are added
            // on the next line.
            previewModel = new NewsPreviewModel();
            previewModel.setUrl(url);

            try {
                previewModel.setHolidays(ParserService.getInstance().parseHolidayFromArticle(url));

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    fillPage();
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        return root;
    }

    private void fillPage() {
        // With no holidays, no rows are added, but the day content is still fetched and shown.
        if (previewModel.getHolidays() != null && !previewModel.getHolidays().isEmpty()) {
            final Gson gson = new Gson();

            for (HolidayPreviewModel holidayPreviewModel : previewModel.getHolidays()) {
                // Inflating with a null parent ignores the layout_ attributes of the row's root,
                // so addView gives the row default layout parameters.
                View view = getLayoutInflater().inflate(R.layout.holiday_list_item, null);
                ((TextView) view.findViewById(R.id.holiday_title)).setText(holidayPreviewModel.getTitle());
                view.findViewById(R.id.holiday_wrap).setOnClickListener((v) -> {
                    // Holidays parsed without a link carry an empty url, so tapping them shows a
                    // toast instead of opening ItemViewActivity.
                    if (!holidayPreviewModel.getUrl().isEmpty() && holidayPreviewModel.getUrl() != null) {
                        Intent intent = new Intent(getActivity(), ItemViewActivity.class);
                        Bundle b = new Bundle();
                        // Each click listener captures its own holiday, so a tap sends the holiday
                        // shown in that row as JSON under "json".
                        b.putString("json", gson.toJson(holidayPreviewModel, HolidayPreviewModel.class));
                        intent.putExtras(b);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "Нет данных о празднике", Toast.LENGTH_SHORT).show();
                    }

                });
                holidays_list.addView(view);
            }

        }

        // The loader stays visible if parseDay throws an IOException, because the UI update below
        // never runs and the WebView stays hidden.
        loader.setVisibility(View.VISIBLE);
        AsyncTask.execute(() -> {

            try {
                String content = ParserService.getInstance().parseDay(previewModel);


                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    loader.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // A plain WebViewClient keeps any navigation inside this WebView instead of
                    // handing it to another app.
                    webView.setWebViewClient(new WebViewClient());

                    // This setting is static, so it applies to every WebView in the app's process,
                    // not only this one.
                    WebView.setWebContentsDebuggingEnabled(true);
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(true);

                    // With a null base URL, relative resource paths in the content are not
                    // resolved against the site. The page text is read as UTF-8 HTML.
                    webView.loadDataWithBaseURL(
                                    null,
                                    content,
                                    "text/html",
                                    "UTF-8",
                                    null
                    );
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }


}
