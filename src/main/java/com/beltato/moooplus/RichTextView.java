package com.beltato.moooplus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text view for story text with markup: [b]..[/b] is bold, [size:-n]..[/size] is n pixels smaller
 * (or larger with a positive n), and a literal "\n" is a line break. The static helpers build the
 * same Spannable for other views.
 */
public class RichTextView extends TextView {
    private static final Pattern TAG = Pattern.compile("\\[(/?)(b|size)(?::([-+]?\\d+))?\\]");

    public int textColor = Color.BLACK;
    public int fontSize = 30;
    /** Chinese text: the view given by setChineseView is shown with it. */
    public boolean isChinese;
    /** The project and scene whose text is shown. */
    public WeakReference<app.project.Project> projectRef;
    public WeakReference<StoryModel.Scene> clipRef;
    private View chineseView;

    public RichTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setChineseView(View view) {
        chineseView = view;
    }

    /** Shows the markup in textColor and fontSize. */
    public void setText(String markup) {
        super.setText(format(markup, textColor, fontSize));
        if (chineseView != null) chineseView.setVisibility(isChinese ? View.VISIBLE : View.GONE);
    }

    /** Shows the markup with the translation, if any, below it in parentheses and smaller. */
    public void showText(String markup, String translation) {
        if (translation != null && translation.length() > 0) {
            markup = markup + "\\n[size:-" + fontSize / 3 + "](" + translation + ")[/size]";
        }
        setText(markup);
    }

    /** The markup as text in the given colour and pixel size, with its bold and size spans. */
    public static Spannable format(String text, int color, int size) {
        text = text.replaceAll(" *\\\\n *", "\n");
        SpannableStringBuilder sb = new SpannableStringBuilder();
        ArrayList<Object[]> open = new ArrayList<>();
        ArrayList<Object[]> spans = new ArrayList<>();
        Matcher m = TAG.matcher(text);
        int last = 0;
        while (m.find()) {
            sb.append(text, last, m.start());
            last = m.end();
            if (m.group(1).isEmpty()) {
                Object span = m.group(2).equals("b") ? new StyleSpan(Typeface.BOLD)
                        : new AbsoluteSizeSpan(size + (m.group(3) == null ? 0 : Integer.parseInt(m.group(3))));
                open.add(new Object[] {m.group(2), sb.length(), span});
            } else {
                for (int i = open.size() - 1; i >= 0; i--) {
                    if (open.get(i)[0].equals(m.group(2))) {
                        Object[] tag = open.remove(i);
                        spans.add(new Object[] {tag[2], tag[1], sb.length()});
                        break;
                    }
                }
            }
        }
        sb.append(text, last, text.length());
        // A tag left open runs to the end.
        for (Object[] tag : open) spans.add(new Object[] {tag[2], tag[1], sb.length()});
        // The whole-text spans come first, so the inner spans set later win where they overlap.
        sb.setSpan(new ForegroundColorSpan(color), 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new AbsoluteSizeSpan(size), 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        for (Object[] span : spans) {
            sb.setSpan(span[0], (Integer) span[1], (Integer) span[2], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }
}
