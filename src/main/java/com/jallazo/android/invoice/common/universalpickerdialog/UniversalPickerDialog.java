/*
 * Builds and shows a dialog of side-by-side NumberPicker columns, one per Input, each showing its
 * items and starting at its selected position. The Builder collects a title, a listener, the
 * inputs and a key. show() creates the pickers. On OK, it reads every picker's value in input
 * order and passes the values, together with the key, to the listener. Cancel closes the dialog
 * without calling the listener.
 */
package com.jallazo.android.invoice.common.universalpickerdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/** A dialog with one picker column per input; OK reports the chosen position of each column. */
public class UniversalPickerDialog {

    /**
     * positions[i] is the chosen index into inputs[i].items. key is the value given to setKey,
     * passed back unchanged.
     */
    public interface OnPickListener {
        void onPick(int[] positions, int key);
    }

    /**
     * selectedPosition is an index into items, and the picker opens on it.
     */
    public static class Input {
        final int selectedPosition;
        final String[] items;

        public Input(int selectedPosition, String[] items) {
            this.selectedPosition = selectedPosition;
            this.items = items;
        }
    }

    public static class Builder {
        private final Context context;
        private String title;
        private OnPickListener listener;
        /**
         * The default is an empty array, which gives a dialog with no columns and an empty
         * positions array on OK.
         */
        private Input[] inputs = new Input[0];
        /**
         * The key stays 0 when setKey is never called.
         */
        private int key;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setListener(OnPickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInputs(Input... inputs) {
            this.inputs = inputs;
            return this;
        }

        public Builder setKey(int key) {
            this.key = key;
            return this;
        }

        public AlertDialog show() {
            LinearLayout columns = new LinearLayout(context);
            columns.setOrientation(LinearLayout.HORIZONTAL);
            final NumberPicker[] pickers = new NumberPicker[inputs.length];
            for (int i = 0; i < inputs.length; i++) {
                NumberPicker picker = new NumberPicker(context);
                picker.setMinValue(0);
                // Picker values run from 0 to items.length - 1, so a picker's value is directly an
                // index into its items.
                picker.setMaxValue(inputs[i].items.length - 1);
                picker.setDisplayedValues(inputs[i].items);
                picker.setValue(inputs[i].selectedPosition);
                // Wrapping is off, so scrolling past the last item doesn't jump back to the first.
                picker.setWrapSelectorWheel(false);
                // A width of zero with weight 1 makes the columns share the row width equally.
                columns.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                pickers[i] = picker;
            }
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(columns)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // positions is filled in the same order as inputs, one entry per column.
                        int[] positions = new int[pickers.length];
                        for (int i = 0; i < pickers.length; i++) {
                            positions[i] = pickers[i].getValue();
                        }
                        // With no listener set, OK just closes the dialog.
                        if (listener != null) {
                            listener.onPick(positions, key);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
