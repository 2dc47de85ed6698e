/*
 * Checks that Texts clamps the language index to 0–2 (5 acts as 2, −1 as 0), returns an unknown
 * key unchanged, and maps the default locale to 0, 1 or 2.
 */
package info.syvolix.freedoom;

import static org.junit.Assert.*;

import java.util.Locale;
import org.junit.Test;

public class TextsTest {
  @Test public void clampsTheLanguageAndReturnsUnknownKeys() {
    assertEquals("Resume", Texts.get(5, "resume"));
    assertEquals("Продовжити", Texts.get(-1, "resume"));
    assertEquals("Продолжить", Texts.get(1, "resume"));
    assertEquals("no_such_key", Texts.get(2, "no_such_key"));
  }

  @Test public void systemFollowsTheDefaultLocale() {
    Locale old = Locale.getDefault();
    // The finally restores the default locale so later tests in the same JVM see the old one.
    try {
      Locale.setDefault(new Locale("uk", "UA"));
      assertEquals(0, Texts.system());
      Locale.setDefault(new Locale("ru"));
      assertEquals(1, Texts.system());
      Locale.setDefault(Locale.GERMANY);
      assertEquals(2, Texts.system());
    } finally { Locale.setDefault(old); }
  }
}
