/*
 * Holds the major and minor numbers and joins them into the dotted string "1.11".
 */
package com.bravoria.rjcb;

/*
 * Version information for Rational JCB.
 */

public interface RJCBVersion
{
   static final int    RJCB_MAJOR_VERSION = 1;
   static final int    RJCB_MINOR_VERSION = 11;
   static final String VERSION            = RJCB_MAJOR_VERSION + "." + RJCB_MINOR_VERSION;
}
