/*
 * Plain compatibility dialog that other dialogs can extend, built from a context.
 */
package telrevo.maps.dialog.base;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;

public class BaseDialog extends AppCompatDialog {
	public BaseDialog(Context context) {
		super(context);
	}
}
