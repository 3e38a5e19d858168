/*
 * Text layer that splits its lines evenly over duration seconds and shows them one after another
 * with fades. addTo formats each line once into a span whose font size is scaled to the container.
 * showTextAt then picks the span and alpha for a given time.
 */
package norvibex;

import android.text.Spannable;
import android.widget.FrameLayout;

import com.beltato.moooplus.RichTextView;

import java.util.ArrayList;

public class SubtitleLayer extends TextLayer
{
    String animStyle;
    public float duration;

    ArrayList<String> lines;
    private ArrayList<Spannable> spans;

    /**
     * For example duration 6 with 3 spans gives 2 s per span and 0.5 s fades; time 2.25 picks span
     * int(3 * 0.375) = 1, 0.25 s into it, so alpha is 0.5. Spans shorter than 1 s fade over half
     * their length. The first span never fades in and the last never fades out. Times at or past
     * duration show the last span fully, and with no spans nothing changes.
     */
    void showTextAt(float time)
    {
        int nSpans = spans.size();

        if(nSpans > 0)
        {
            float t = time / duration;
            float subDuration = duration / (float)nSpans;

            float af = 1.0f;

            float fadeDuration = 0.5f;
            if(subDuration < 1.0f)
                fadeDuration = subDuration / 2.0f;

            int spanIndex = (int)(nSpans * t);
            if(spanIndex >= nSpans)
                spanIndex = nSpans -1;

            if(time < duration)
            {
                float timeInSpan = time - ((int)(time / subDuration)) * subDuration;

                if( (timeInSpan < fadeDuration) && (spanIndex != 0) )
                    af = (timeInSpan / fadeDuration);
                else if((timeInSpan > (subDuration - fadeDuration)) && (spanIndex != (nSpans -1)))
                    af = ((subDuration - timeInSpan) / fadeDuration);
            }

            if(textView != null) {
                textView.setAlpha(af);
                textView.setText( spans.get(spanIndex));
            }
        }
    }

    @Override
    public void addTo(FrameLayout container, int index)
    {
        // super.addTo runs first so scaleY is known before the font size is scaled.
        super.addTo(container, index);

        spans = new ArrayList<Spannable>();

        if(lines != null)
        {
            for (String line : lines)
            {
                spans.add(RichTextView.format(line, this.textColor, (int)(this.fontSize * scaleY)));
            }
        }
        showTextAt(0);
    }
}
