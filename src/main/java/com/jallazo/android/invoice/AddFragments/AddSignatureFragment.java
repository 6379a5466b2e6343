/*
 * Hosts a SignaturePadView, which is seeded with the decoded currentSignatureBase64 when that is
 * non-blank. Clear empties the pad and tells the invoice editor at once that the signature was
 * deleted. Save encodes the pad as base64 through CommonLib and hands it to the editor, or reports
 * a deletion when nothing was drawn, then pops back to the editor. The editor is found by tag in
 * the parent fragment's child manager.
 */
package com.jallazo.android.invoice.AddFragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;

/**
 * A drawing area for the signature, showing the current one. Save hands the drawing to the
 * invoice as a base64 PNG; Clear empties the area and deletes the invoice's signature.
 */
public class AddSignatureFragment extends Fragment {

    /**
     * Set by the creator before the view is built; it is cleared here when Clear is pressed.
     */
    public String currentSignatureBase64;

    private Activity parentActivity;
    private SignaturePadView signaturePad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_signature_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.signature_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();

        // A new pad is built each time, so strokes from an earlier view are not kept.
        signaturePad = new SignaturePadView(parentActivity);
        if (CommonLib.fetchFilteredString(currentSignatureBase64).length() > 0) {
            signaturePad.setSignature(CommonLib.convertBase64ToBitmap(currentSignatureBase64));
        }
        FrameLayout container = parentActivity.findViewById(R.id.signature_pad_container);
        container.addView(signaturePad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Clear reports the deletion at once, with no save and no pop.
        parentActivity.findViewById(R.id.signature_clear_button).setOnClickListener(v -> {
            signaturePad.clear();
            currentSignatureBase64 = null;
            AddInvoiceFragment addInvoiceFragment = addInvoiceFragment();
            if (addInvoiceFragment != null) {
                addInvoiceFragment.signatureWasDeleted();
            }
        });
        parentActivity.findViewById(R.id.signature_save_button).setOnClickListener(v -> {
            AddInvoiceFragment addInvoiceFragment = addInvoiceFragment();
            // With no editor on the stack, Save does nothing and the screen stays.
            if (addInvoiceFragment == null) {
                return;
            }
            // An empty pad saves as a deletion, not as a blank image.
            if (signaturePad.hasSignature()) {
                addInvoiceFragment.signatureWasSaved(CommonLib.convertBitmapToBase64(signaturePad.toBitmap()));
            } else {
                addInvoiceFragment.signatureWasDeleted();
            }
            getParentFragment().getChildFragmentManager().popBackStack(Constants.TAG_FRAGMENT_ADD_INVOICE, 0);
        });
    }

    private AddInvoiceFragment addInvoiceFragment() {
        FragmentManager fm = getParentFragment().getChildFragmentManager();
        return (AddInvoiceFragment) fm.findFragmentByTag(Constants.TAG_FRAGMENT_ADD_INVOICE);
    }

    /** Draws the finger's strokes in black over the current signature. */
    static class SignaturePadView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Drawn at its own size from the top-left corner, without scaling, under the strokes.
         */
        private Bitmap shownSignature;
        /**
         * Set by a loaded signature or by any move or lift. A single tap with no movement does not
         * set it.
         */
        private boolean hasSignature;

        SignaturePadView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            setBackgroundColor(Color.WHITE);
        }

        void setSignature(Bitmap signature) {
            shownSignature = signature;
            // Clearing the bitmap also resets the flag, so clear() resets the path first to keep
            // the two in step.
            hasSignature = signature != null;
            invalidate();
        }

        void clear() {
            path.reset();
            setSignature(null);
        }

        boolean hasSignature() {
            return hasSignature;
        }

        Bitmap toBitmap() {
            // createBitmap needs a positive size, so a view that is not yet laid out yields a 1 by
            // 1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            // draw() paints the white background before onDraw, so the image is opaque white
            // behind the strokes.
            draw(new Canvas(bitmap));
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (shownSignature != null) {
                canvas.drawBitmap(shownSignature, 0, 0, null);
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only down, move and up are handled. Other actions, such as cancel, return false and
            // draw nothing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each touch starts a new subpath, so separate strokes are not joined by a
                    // line.
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    hasSignature = true;
                    break;
                default:
                    return false;
            }
            invalidate();
            // Returning true for a down event is what makes the view receive the following move
            // and up events.
            return true;
        }
    }
}
