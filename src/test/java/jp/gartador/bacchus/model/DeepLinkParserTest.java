/*
 * Checks DeepLinkParser against a RootActivityImpl on which the partner-app flag is set. The
 * parsed helper builds a parser, parses a URI and hands it back, so a test can call handle() and
 * read the fields it set.
 */
package jp.gartador.bacchus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import jp.gartador.bacchus.RootActivityImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkParserTest {

    private RootActivityImpl activity;

    @Before
    public void setUp() {
        // The activity is only built, not created; the parser needs only the object and its
        // isSanAiOilApp flag.
        activity = Robolectric.buildActivity(RootActivityImpl.class).get();
        activity.isSanAiOilApp = true;
    }

    private DeepLinkParser parsed(String link) {
        DeepLinkParser parser = new DeepLinkParser(activity);
        parser.parse(Uri.parse(link));
        return parser;
    }

    /** The partner's password and mail reset links open the matching reset page with the link's token. */
    @Test
    public void resetLinksOpenTheResetPageWithTheToken() {
        // A password link gets the password reset URL on localhost and keeps only the token.
        DeepLinkParser password = parsed("https://partner.example/account/password?token=abc");
        assertTrue(password.handle());
        assertTrue(password.passwordReset);
        assertEquals("https://localhost/sanaioil/password/reset?token=abc", password.resultUrl);

        // view=1 goes into the view field and is left out of resultUrl.
        DeepLinkParser mail = parsed("https://partner.example/account/mail?token=xyz&view=1");
        assertTrue(mail.handle());
        assertFalse(mail.passwordReset);
        assertEquals("https://localhost/sanaioil/mail/reset?token=xyz", mail.resultUrl);
        assertEquals("1", mail.view);
    }

    @Test
    public void otherHostsPathsOrDisabledLinksAreNotHandled() {
        // The same path is not handled on another host.
        assertFalse(parsed("https://localhost/account/password?token=abc").handle());
        // /account alone is not one of the reset paths.
        assertFalse(parsed("https://partner.example/account").handle());
        // With the flag off, even a valid reset link is refused.
        activity.isSanAiOilApp = false;
        assertFalse(parsed("https://partner.example/account/password?token=abc").handle());
    }
}
