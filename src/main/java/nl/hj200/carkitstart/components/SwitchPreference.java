/*
 * Lets the preference layout inflate the platform switch preference under this package's own class
 * name; it adds no behaviour.
 */
package nl.hj200.carkitstart.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The service switch of the preference screen, inflated from res/layout/preferences.xml.
 */
public class SwitchPreference extends android.preference.SwitchPreference
{
	public SwitchPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
