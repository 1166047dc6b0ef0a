/*
 * Plain WebView with only the two-argument constructor that layout inflation calls.
 */
package dalravan.mycalend.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView, который создаётся из разметки
 */
public class ObservableWebView extends WebView {
    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
