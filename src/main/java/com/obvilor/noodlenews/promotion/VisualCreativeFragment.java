package com.obvilor.noodlenews.promotion;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvilor.noodlenews.R;

/**
 * Dialog that shows a creative over the game, with a get button in the campaign's brand colour.
 */
public abstract class VisualCreativeFragment extends DialogFragment {

    String storeUrl;
    String brandColor;
    protected ViewGroup _dialog;

    protected void parseBundle(Bundle savedInstanceState) {
        storeUrl = savedInstanceState.getString("store_url");
        brandColor = savedInstanceState.getString("brand_color");
    }

    /**
     * Inflates the dialog layout into _dialog and shows the view viewId, which starts out gone.
     */
    protected View setupDialog(LayoutInflater inflater, int viewId) {
        _dialog = (ViewGroup) inflater.inflate(R.layout.noodlenews_dialog, null);
        _dialog.findViewById(viewId).setVisibility(View.VISIBLE);
        return _dialog;
    }

    protected void applyBranding(View content) {
        content.findViewById(R.id.get_button).setBackgroundColor(Color.parseColor(brandColor));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("store_url", storeUrl);
        savedInstanceState.putString("brand_color", brandColor);
        super.onSaveInstanceState(savedInstanceState);
    }
}
