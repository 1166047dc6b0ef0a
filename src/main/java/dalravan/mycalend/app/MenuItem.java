/*
 * Holds one menu entry, which is never changed after construction; id is stored but has no getter,
 * while text, url and tag are read through getters.
 */
package dalravan.mycalend.app;

/**
 * Пункт меню: вкладка с заголовком, адресом страницы и тегом
 */
public class MenuItem {
    private int id;
    private String text;
    private String url;
    private String tag;

    public MenuItem(int id, String text, String url, String tag) {
        this.id = id;
        this.text = text;
        this.url = url;
        this.tag = tag;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getTag() {
        return tag;
    }
}
