package dalravan.mycalend.app;

import java.util.ArrayList;

/**
 * Праздник: название, адрес его страницы (пустой, если страницы нет) и тексты его блоков
 */
public class HolidayPreviewModel {
    private String title;
    private String url;
    private ArrayList<String> names;

    public HolidayPreviewModel(String title, String url, ArrayList<String> names) {
        this.title = title;
        this.url = url;
        this.names = names;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
