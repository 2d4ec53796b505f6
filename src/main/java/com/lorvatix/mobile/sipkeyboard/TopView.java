/*
 * Holds one element of the keyboard's top area: its content type, a content string, and a fixed
 * rectangle given by x, y, width and height.
 */
package com.lorvatix.mobile.sipkeyboard;

/**
 * 键盘顶部区域的元素: 标题(logo)或完成按钮. 内容是文字, 或者图片的base64数据.
 */
public class TopView {

    /**
     * 内容类型
     */
    public enum Type {
        /**
         * icon是图片的base64数据, 画在(x, y, width, height)中
         */
        IMAGE,
        /**
         * icon是文字
         */
        TEXT
    }

    private final Type type;
    /**
     * Only the content can change after construction. Type and rectangle are final, so a new
     * position needs a new instance.
     */
    private String icon;
    private final float x, y;
    private final float width, height;

    public TopView(Type type, String icon, float x, float y, float width, float height) {
        this.type = type;
        this.icon = icon;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Type getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
