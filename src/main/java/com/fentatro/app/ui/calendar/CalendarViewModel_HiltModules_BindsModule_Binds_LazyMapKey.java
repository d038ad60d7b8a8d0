/*
 * Holds the class name that serves as the lazy map key for the calendar binds entry.
 */
package com.fentatro.app.ui.calendar;

public final class CalendarViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CalendarViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.calendar.CalendarViewModel";
}
