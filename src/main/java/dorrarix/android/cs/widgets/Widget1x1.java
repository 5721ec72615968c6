/*
 * Reuses BasicWidget unchanged, binding its own provider class and the widget_1x1 layout.
 */
package dorrarix.android.cs.widgets;

import dorrarix.cloudskipper.R;

public class Widget1x1 extends BasicWidget {
    @Override
	public Class<?> getWidgetClass() {
		return Widget1x1.class;
	}

	@Override
	public int getLayout() {
		return R.layout.widget_1x1;
	}
}
