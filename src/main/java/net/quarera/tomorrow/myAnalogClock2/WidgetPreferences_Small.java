/*
 * Small-size settings: index 1 and the small layout, set before super.onCreate reads them.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.os.Bundle;

public class WidgetPreferences_Small extends WidgetPreferences
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        ms_nSizeType = 1;
        ms_nPreferencesXml = R.xml.preferences_small;
		super.onCreate(savedInstanceState);
	}
}
