/*
 * Binds days to news_list_item rows and reports row taps and scrolling to the end through
 * NewsListListener. The list is the caller's own reference and is not copied, so days the caller
 * adds appear once the adapter is notified.
 */
package dalravan.mycalend.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import dalravan.mycalend.app.HolidayPreviewModel;
import dalravan.mycalend.app.NewsPreviewModel;
import dalravan.mycalend.app.R;

/**
 * Строка на каждый день: заголовок, текст из span и названия праздников. Прокрутка до последней
 * строки вызывает onLoadMore.
 */
public class NewsMiniRecyclerViewAdapter extends RecyclerView.Adapter<NewsMiniRecyclerViewAdapter.ViewHolder> {
    /**
     * Typed as Object, but onBindViewHolder casts every entry to NewsPreviewModel, so an entry of
     * another type fails when its row is bound.
     */
    private final ArrayList<Object> items;
    private final NewsListListener listener;
    private final Context context;

    public NewsMiniRecyclerViewAdapter(ArrayList<Object> items, RecyclerView recyclerView, NewsListListener listener, Context context) {
        this.items = items;
        this.listener = listener;
        this.context = context;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                // Fires only on a downward scroll (dy > 0) while the last row is visible; with 31
                // days that is position 30. Each such scroll event calls onLoadMore again, and the
                // layout manager must be a LinearLayoutManager for the cast.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() == getItemCount() - 1) {
                    listener.onLoadMore();
                }
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.news_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NewsPreviewModel item = (NewsPreviewModel) items.get(position);
        StringBuilder holidays = new StringBuilder();
        for (HolidayPreviewModel holiday : item.getHolidays()) {
            // A newline goes only between titles: two holidays give "A\nB", one gives "A" and none
            // gives an empty string.
            holidays.append(holidays.length() > 0 ? "\n" : "").append(holiday.getTitle());
        }

        holder.title.setText(item.getTitle());
        holder.info.setText(item.getSubtitle());
        holder.holidays.setText(holidays);
        holder.itemView.setOnClickListener(v -> listener.onListInteraction(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, info, holidays;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.day_title);
            info = view.findViewById(R.id.day_info);
            holidays = view.findViewById(R.id.day_holidays);
        }
    }
}
