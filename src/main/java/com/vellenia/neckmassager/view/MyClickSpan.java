/*
 * Colours and optionally underlines the text it covers. updateDrawState applies both each time the
 * text is drawn, in place of the link colour and underline the base class would set.
 */
package com.vellenia.neckmassager.view;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span drawn in one colour, underlined or not.
 */
public class MyClickSpan extends ClickableSpan {
    private int color;
    private boolean underline;

    public MyClickSpan(Context context, int color, boolean underline) {
        this.color = color;
        this.underline = underline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }

    @Override
    public void onClick(View widget) {
    }
}
