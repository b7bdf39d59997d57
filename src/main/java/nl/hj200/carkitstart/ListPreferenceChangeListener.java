/*
 * Looks up a list preference's new value among its entry values and, on a match, shows the
 * matching entry label as the summary. It then passes the value and label to extraAction, which
 * subclasses override.
 */
package nl.hj200.carkitstart;

import android.preference.ListPreference;
import android.preference.Preference;

public class ListPreferenceChangeListener implements Preference.OnPreferenceChangeListener
{
	protected ListPreference listPreference;

	public ListPreferenceChangeListener(ListPreference listPref)
	{
		this.listPreference = listPref;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		CharSequence[] entryValues = listPreference.getEntryValues();

		for (int i = 0; i < entryValues.length; i++)
		{
			if (newValue != null && entryValues[i].equals(newValue.toString()))
			{
				listPreference.setSummary(listPreference.getEntries()[i]);
				extraAction(newValue.toString(), listPreference.getEntries()[i].toString());
				break;
			}
		}
		// Always accepts the change, so a value not found among the entries is still saved.
		return true;
	}
	
	/**
	 * Does nothing by default; it is called only when a matching entry was found.
	 */
	public void extraAction(String value, String text)
	{
		
	}
}
