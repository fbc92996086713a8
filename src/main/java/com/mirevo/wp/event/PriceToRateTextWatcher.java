package com.mirevo.wp.event;

import android.text.Editable;
import android.widget.EditText;

import java.text.DecimalFormat;

/**
 * On each edit of the agent price, writes the markup over the supply price, in whole percent,
 * into the rate field: supply 10, price 12.5 gives 25.
 */
public class PriceToRateTextWatcher extends SimpleTextWatcher {
    /** True while one of the two watchers writes the other's field, so that one stays still. */
    static boolean sSyncing;

    private final String mSupplyPrice;
    private final EditText mEtRate;

    /** etPrice is the field this watcher is added to. */
    public PriceToRateTextWatcher(String supplyPrice, EditText etPrice, EditText etRate) {
        mSupplyPrice = supplyPrice;
        mEtRate = etRate;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (sSyncing) {
            return;
        }
        double supply = parse(mSupplyPrice);
        double price = parse(s.toString());
        if (!(supply > 0) || Double.isNaN(price)) {
            return;
        }
        String rate = new DecimalFormat("0").format((price - supply) / supply * 100);
        setSynced(mEtRate, rate);
    }

    static double parse(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    static void setSynced(EditText et, String text) {
        if (text.equals(et.getText().toString())) {
            return;
        }
        sSyncing = true;
        try {
            et.setText(text);
        } finally {
            sSyncing = false;
        }
    }
}
