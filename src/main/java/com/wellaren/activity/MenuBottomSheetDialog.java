package com.wellaren.activity;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class MenuBottomSheetDialog extends BottomSheetDialog {

    public MenuBottomSheetDialog(Context context) {
        super(context);
    }
}
