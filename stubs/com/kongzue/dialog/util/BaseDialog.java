// Stand-in for the Kongzue dialog library (README): the dialog handed to button listeners.
package com.kongzue.dialog.util;

public abstract class BaseDialog {
}
