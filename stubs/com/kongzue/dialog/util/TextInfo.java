// Stand-in for the Kongzue dialog library's text style (README): a colour and a gravity.
package com.kongzue.dialog.util;

public class TextInfo {

    public Integer fontColor;
    public Integer gravity;

    public TextInfo setFontColor(int fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public TextInfo setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }
}
