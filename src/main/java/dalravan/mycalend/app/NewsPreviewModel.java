/*
 * Mutable record of one day, used by the month list, DayActivity and ParserService. Gson fills it
 * through the no-argument constructor when DayActivity decodes its extra.
 */
package dalravan.mycalend.app;

import java.util.ArrayList;

/**
 * День: заголовок, адрес его страницы, текст из span первой ячейки и праздники дня
 */
public class NewsPreviewModel {
    private String title;
    private String url;
    private String subtitle;
    private ArrayList<HolidayPreviewModel> holidays;

    /**
     * Leaves every field null; the parser tests set only url before calling parseDay.
     */
    public NewsPreviewModel() {
    }

    public NewsPreviewModel(String title, String url, String subtitle, ArrayList<HolidayPreviewModel> holidays) {
        this.title = title;
        this.url = url;
        this.subtitle = subtitle;
        this.holidays = holidays;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ArrayList<HolidayPreviewModel> getHolidays() {
        return holidays;
    }

    public void setHolidays(ArrayList<HolidayPreviewModel> holidays) {
        this.holidays = holidays;
    }
}
