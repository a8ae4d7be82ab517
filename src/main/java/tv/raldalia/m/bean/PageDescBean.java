/*
 * Read-only rectangle that a page reports through JavaScriptInterface.pageDesc; Gson sets the
 * private fields directly, since there are no setters.
 */
package tv.raldalia.m.bean;

//页面区域描述 (单位dp，由页面通过JS传入，Gson填充)
public class PageDescBean {

    private float left;
    private float top;
    private float width;
    private float height;

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

}
