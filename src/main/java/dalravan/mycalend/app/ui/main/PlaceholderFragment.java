/*
 * Shows one month tab as a pull-to-refresh list of days. The tab's url and tag come from the
 * arguments set in newInstance. Creating the view starts a refresh at once, which calls
 * ParserService.parseDays on a background thread, passes the result to AdHelper and copies it into
 * the list the adapter was built on. Tapping a day turns its NewsPreviewModel into JSON and opens
 * DayActivity with it.
 */
package dalravan.mycalend.app.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;

import dalravan.mycalend.app.DayActivity;
import dalravan.mycalend.app.MenuItem;
import dalravan.mycalend.app.NewsPreviewModel;
import dalravan.mycalend.app.R;
import dalravan.mycalend.app.adapter.NewsListListener;
import dalravan.mycalend.app.adapter.NewsMiniRecyclerViewAdapter;
import dalravan.mycalend.app.parser.ParserService;
import dalravan.mycalend.app.utils.AdHelper;

public class PlaceholderFragment extends Fragment implements NewsListListener {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_TITLE = "section_title";
    private static final String ARG_URL = "section_url";
    private static final String ARG_TAG = "section_tag";

    private PageViewModel pageViewModel;
    private boolean isLoading = false;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * The adapter holds this same list instance. Refreshes change its contents in place instead of
     * assigning a new list, so the adapter keeps seeing the current items. Its element type is
     * Object so the same list can be passed to AdHelper.insertAdsInListItems.
     */
    private ArrayList<Object> news = new ArrayList<>();

    private String url, tag;

    /**
     * index becomes the section number. SectionsPagerAdapter passes position + 1.
     */
    public static PlaceholderFragment newInstance(int index, MenuItem tab) {
        PlaceholderFragment fragment = new PlaceholderFragment();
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
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        // Without arguments the index stays 1, and url and tag stay null. The first refresh then
        // fails inside parseDays and the list comes up empty.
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
        View root = inflater.inflate(R.layout.fragment_main, container, false);


        SwipeRefreshLayout.OnRefreshListener onRefreshListener = () -> {
            // The days are fetched on a background thread; the adapter's list is replaced and the
            // adapter notified on the UI thread. If parsing throws, the list is emptied and the
            // spinner is still cleared. A fragment that was detached meanwhile is left alone.
            AsyncTask.execute(() -> {
                ArrayList<Object> days = new ArrayList<>();
                try {
                    days.addAll(ParserService.getInstance().parseDays(url, tag));
                    // Ads are inserted into the freshly fetched list before it replaces the shown
                    // one.
                    AdHelper.getInstance().insertAdsInListItems(days);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    news.clear();
                    news.addAll(days);
                    adapter.notifyDataSetChanged();
                    swipeLayout.setRefreshing(false);
                });
            });
        };

        swipeLayout = root.findViewById(R.id.news_container);
        swipeLayout.setOnRefreshListener(onRefreshListener);

        // setRefreshing(true) does not call the OnRefreshListener, so the spinner is turned on and
        // the listener is called by hand. post delays this until the layout is attached.
        swipeLayout.post(() -> {
            swipeLayout.setRefreshing(true);
            onRefreshListener.onRefresh();
        });

        recyclerView = root.findViewById(R.id.news_list);
        // While a refresh is running, every touch on the list is intercepted and dropped. Taps and
        // scrolls cannot reach items whose contents are about to be replaced.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return swipeLayout.isRefreshing();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Runs on the list before the adapter is created. On the first view that list is still
        // empty; when the view is rebuilt, the list still holds the previous items.
        AdHelper.getInstance().insertAdsInListItems(news);

        adapter = new NewsMiniRecyclerViewAdapter(news, recyclerView, this, getContext());
        recyclerView.setAdapter(adapter);

        return root;
    }

    /**
     * Left empty, so the list only ever holds what one parseDays call returned.
     */
    @Override
    public void onLoadMore() {

    }

    @Override
    public void onListInteraction(NewsPreviewModel p) {
        Intent intent = new Intent(getContext(), DayActivity.class);
        Bundle b = new Bundle();
        // The whole model, including its holiday list, goes to DayActivity as a JSON string under
        // the key "json".
        b.putString("json", new Gson().toJson(p, NewsPreviewModel.class));
        intent.putExtras(b);
        startActivity(intent);
    }
}
