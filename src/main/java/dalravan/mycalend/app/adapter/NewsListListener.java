/*
 * Callbacks from the day list: reached the end, or row tapped.
 */
package dalravan.mycalend.app.adapter;

import dalravan.mycalend.app.NewsPreviewModel;

public interface NewsListListener {
    void onLoadMore();

    void onListInteraction(NewsPreviewModel item);
}
