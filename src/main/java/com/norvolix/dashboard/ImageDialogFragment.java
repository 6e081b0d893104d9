/*
 * Shows an image, passed as encoded bytes, in a cancelable dialog that closes when the image is
 * tapped. onCreateDialog decodes the "bitmap" argument, colours the dialog view with the current
 * theme's alert colour, and enlarges small images before showing them.
 */
package com.norvolix.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.norvolix.Norvolix;
import com.norvolix.model.Theme;
import com.obnomex.norvolix.R;

public class ImageDialogFragment extends DialogFragment implements View.OnClickListener {
    private Theme theme;
    private Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick (View v) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a "bitmap" byte array argument nothing is decoded, so the scaling step below is
        // skipped for a null bitmap.
        if (getArguments() != null && getArguments().getByteArray("bitmap") != null) {
            bitmap = BitmapFactory.decodeByteArray(getArguments().getByteArray("bitmap"), 0, getArguments().getByteArray("bitmap").length);
        }

        // Falls back to a default Theme when the settings or their theme are not set, so the alert
        // colour lookup has a theme.
        theme = Norvolix.settings != null && Norvolix.settings.currentTheme != null ? Norvolix.settings.currentTheme : new Theme();

        if (Norvolix.tracker != null) {
            Norvolix.tracker.setScreenName("Popup");
            Norvolix.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dashboard_image_dialog, null);
        view.setBackgroundColor(getResources().getColor(theme.alertColor));

        ImageView image = (ImageView)view.findViewById(R.id.image);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(true);

        AlertDialog alertDialog = builder.create();

        image.setImageBitmap(bitmap);

        // scale small images up to fit 500px
        if (bitmap != null && bitmap.getHeight() < 500 && bitmap.getWidth() < 500) {
            int oldWidth = bitmap.getWidth(), oldHeight = bitmap.getHeight();
            float scaleWidth = ((float) 500) / oldWidth;
            float scaleHeight = ((float) 500) / oldHeight;
            // The smaller ratio wins so both sides fit within 500 and the aspect ratio is kept; a
            // 250 by 100 image gives ratios 2 and 5, so it scales by 2 to 500 by 200.
            float scaleFactor = scaleWidth <= scaleHeight ? scaleWidth : scaleHeight;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleFactor, scaleFactor);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
        }

        // Sets the image again so the scaled copy replaces the decoded one; an image with either
        // side of 500 or more keeps its own size.
        image.setImageBitmap(bitmap);
        // The image is the click target, so tapping it calls onClick, which dismisses the dialog.
        image.setOnClickListener(this);

        return alertDialog;
    }
}
