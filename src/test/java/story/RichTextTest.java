package story;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;

import com.beltato.moooplus.RichTextView;

import org.junit.Test;

import testing.StubTest;

import static org.junit.Assert.assertEquals;

/** The story text markup that subtitles, credits and Spell's words use. */
public class RichTextTest extends StubTest {
    @Test
    public void boldAndSmallerTextAndLineBreaks() {
        Spannable text = RichTextView.format("Cow: [b]Hot![/b] \\n [size:-10](re)[/size]", Color.WHITE, 50);
        assertEquals("Cow: Hot!\n(re)", text.toString());
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Hot!", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
        AbsoluteSizeSpan[] sizes = text.getSpans(10, 14, AbsoluteSizeSpan.class);
        assertEquals(40, sizes[sizes.length - 1].getSize()); // the inner span is set last and wins
    }
}
