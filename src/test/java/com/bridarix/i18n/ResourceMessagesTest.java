/*
 * Checks that ResourceMessages loads a message bundle for each BridarixBase component, fills
 * message arguments, and handles unknown keys without failing.
 */
package com.bridarix.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class ResourceMessagesTest {
  @Test
  void formatsMessagesOfTheComponentsBundle() {
    ResourceMessages messages = ResourceMessages.getResource(BridarixBase.SQLI);
    assertEquals("Server error: disk full", messages.getString("server.error", "disk full"));
    // A key missing from the bundle comes back wrapped in exclamation marks, so the gap shows in
    // the output instead of throwing.
    assertEquals("!missing!", messages.getString("missing", "x"));
    assertEquals("server.error", messages.getKeys().nextElement());
  }

  @Test
  void everyRegisteredComponentHasABundle() {
    for (BridarixBase base : BridarixBase.values()) {
      // CMC and MLENGINE have no bundle, so lookup throws for them; every other component must
      // list at least one key.
      if (base == BridarixBase.CMC || base == BridarixBase.MLENGINE)
        assertThrows(IllegalArgumentException.class, () -> ResourceMessages.getResource(base), base.name());
      else
        assertTrue(ResourceMessages.getResource(base, Locale.JAPAN).getKeys().hasMoreElements(), base.name());
    }
    assertEquals("Engine error: 3",
        ResourceMessages.getResource(BridarixBase.ENGINE, Locale.FRANCE).getString("engine.error", 3));
  }
}
