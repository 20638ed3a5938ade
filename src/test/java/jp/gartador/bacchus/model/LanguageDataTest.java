/*
 * Robolectric test of LanguageData: parse reads the nested languages element of a GET_LANGUAGE
 * answer into a list, and reset is called before each parse.
 */
package jp.gartador.bacchus.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageDataTest {

    /** GET_LANGUAGE gives the codes comma separated; a new answer replaces the old list. */
    @Test
    public void codesAreSplitAndResetReplacesThem() throws Exception {
        LanguageData data = new LanguageData();
        data.reset();
        data.parse("<root><languages><languages>ja,en,zh_TW</languages></languages></root>");
        assertEquals(Arrays.asList("ja", "en", "zh_TW"), data.getLanguages());

        // After this reset the second assertion expects only th, with none of the three earlier
        // codes left.
        data.reset();
        data.parse("<root><languages><languages>th</languages></languages></root>");
        assertEquals(Arrays.asList("th"), data.getLanguages());
    }
}
