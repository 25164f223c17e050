/*
 * Declares notification drawable resource identifiers as public static final ints for this
 * package, with the same twelve names and values as the other packages' classes and no state or
 * behaviour beyond them.
 */
package androidx.vectordrawable;

public final class R$drawable {
   /**
    * The values are consecutive, so 0x7f07008b through 0x7f070096 cover the twelve entries with no
    * gaps.
    */
   public static final int notification_action_background = 0x7f07008b;
   public static final int notification_bg = 0x7f07008c;
   public static final int notification_bg_low = 0x7f07008d;
   public static final int notification_bg_low_normal = 0x7f07008e;
   public static final int notification_bg_low_pressed = 0x7f07008f;
   public static final int notification_bg_normal = 0x7f070090;
   public static final int notification_bg_normal_pressed = 0x7f070091;
   public static final int notification_icon_background = 0x7f070092;
   public static final int notification_template_icon_bg = 0x7f070093;
   public static final int notification_template_icon_low_bg = 0x7f070094;
   public static final int notification_tile_bg = 0x7f070095;
   public static final int notify_panel_notification_icon_bg = 0x7f070096;

   /**
    * Private so that instances of this constants holder cannot be made.
    */
   private R$drawable() {}
}
