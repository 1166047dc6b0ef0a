package dalravan.mycalend.app.utils;

import java.util.ArrayList;

/**
 * Stand-in for the ad service, which is not rebuilt here: it has no ads to mix in, so the list is
 * left as it is.
 */
public class AdHelper {
    private static AdHelper instance = null;

    public static AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }

        return instance;
    }

    public void insertAdsInListItems(ArrayList<Object> items) {
    }
}
