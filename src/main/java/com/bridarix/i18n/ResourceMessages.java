/*
 * Loads a locale-specific ResourceBundle for one BridarixBase area and looks up messages in it,
 * filling in placeholders with MessageFormat. Instances come only from the static getResource
 * factories, which get the bundle name from BridarixBase and use en-US when no locale is given.
 */
package com.bridarix.i18n;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceMessages {

  private static final boolean DEBUG = false;

  private final ResourceBundle currentBundle;

  public static final Locale DEFAULT_LOCALE = new Locale("en", "US");
  
  private ResourceMessages(String bundle, Locale locale) { 
    // ResourceBundle.getBundle throws MissingResourceException when no bundle for the name exists,
    // so construction can fail.
    currentBundle = ResourceBundle.getBundle(bundle, locale);
  }
  
  public static ResourceMessages getResource(BridarixBase base) {
	  return new ResourceMessages(base.getResourceName(), DEFAULT_LOCALE); 
  }
  
  public static ResourceMessages getResource(BridarixBase base, Locale locale) {
    // Falls back to the default locale when none is given
	  return new ResourceMessages(base.getResourceName(), (locale != null ? locale : DEFAULT_LOCALE)); 
  }

  public Enumeration<String> getKeys() {
    return currentBundle.getKeys();
  }
  
  /**
   * A missing key returns the key between exclamation marks, e.g. !title!, instead of throwing. A
   * call with no params passes an empty array, not null, so MessageFormat still runs and a single
   * quote in the text starts a quoted section.
   */
  public String getString(String key, Object... params) {
    try {
      String rawMsg = currentBundle.getString(key);
      return (params == null ? rawMsg : MessageFormat.format(rawMsg, params));
    } catch (MissingResourceException ex) {
      return "!" + key + "!";
    }
  }
  
  @Override
  public int hashCode() {
    return currentBundle.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return( (obj != null && obj instanceof ResourceMessages) && 
    		(((ResourceMessages)obj).currentBundle.equals(currentBundle)) );
  }

}
