// Stand-in for the Kongzue dialog library's shared settings (README); the stand-in's dialogs are
// plain Android ones, so the style and themes are kept but change nothing.
package com.kongzue.dialog.util;

public class DialogSettings {

    public enum STYLE {STYLE_MATERIAL, STYLE_IOS, STYLE_MIUI}

    public enum THEME {LIGHT, DARK}

    public static STYLE style = STYLE.STYLE_MATERIAL;
    public static THEME theme = THEME.LIGHT;
    public static THEME tipTheme = THEME.DARK;

    public static void init() {
    }
}
