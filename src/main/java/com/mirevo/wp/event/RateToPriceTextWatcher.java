package com.mirevo.wp.event;

import android.text.Editable;
import android.widget.EditText;

import java.text.DecimalFormat;

/**
 * On each edit of the markup rate (percent), writes supply * (1 + rate / 100) into the agent
 * price field: supply 10, rate 25 gives 12.50.
 */
public class RateToPriceTextWatcher extends SimpleTextWatcher {
    private final String mSupplyPrice;
    private final EditText mEtPrice;

    public RateToPriceTextWatcher(String supplyPrice, EditText etPrice) {
        mSupplyPrice = supplyPrice;
        mEtPrice = etPrice;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (PriceToRateTextWatcher.sSyncing) {
            return;
        }
        double supply = PriceToRateTextWatcher.parse(mSupplyPrice);
        double rate = PriceToRateTextWatcher.parse(s.toString());
        if (Double.isNaN(supply) || Double.isNaN(rate)) {
            return;
        }
        String price = new DecimalFormat("0.00").format(supply * (1 + rate / 100));
        PriceToRateTextWatcher.setSynced(mEtPrice, price);
    }
}
