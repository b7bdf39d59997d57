/*
 * Turns an SMS_RECEIVED broadcast into at most one overlay: it reads the PDU array from the
 * intent, checks the debug preference and then the car-mode test of the ActionManager it was built
 * with, decodes each PDU in order and passes the sender and joined text to SMSOverlay. When the
 * debug flag is on, the || short-circuits and inCarMode() is not called.
 */
package nl.hj200.carkitstart.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import nl.hj200.carkitstart.ActionManager;
import nl.hj200.carkitstart.MonitorService.Preference;
import nl.hj200.carkitstart.SMSOverlay;

/**
 * Shows a received SMS as an overlay while the car app is in front, or always while
 * DEBUG_SMSDIALOG is on. A message split over several PDUs is shown once, its parts joined.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    private ActionManager actionManager;

    public SMSBroadcastReceiver(ActionManager actionManager) {
        this.actionManager = actionManager;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        // An intent without a pdus extra, or with an empty array, shows nothing.
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        if (pdus == null || pdus.length == 0)
            return;

        boolean debug = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(Preference.DEBUG_SMSDIALOG.toString(), false);
        if (debug || actionManager.inCarMode()) {
            String sender = null;
            StringBuilder text = new StringBuilder();
            // Parts are appended in array order with no separator, so "Home at " and "six" show as
            // "Home at six". The sender comes from the first part only.
            for (Object pdu : pdus) {
                SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
                if (sender == null)
                    sender = message.getOriginatingAddress();
                text.append(message.getMessageBody());
            }
            SMSOverlay.inflate(context, sender, text.toString());
        }
    }

}
